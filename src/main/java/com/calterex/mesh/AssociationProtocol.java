package com.calterex.mesh;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Dispatcher for the association protocol (MASP). Association payloads are obfuscated with a static pad,
 * and pending authorisation codes are tracked per new device ID.
 */
final class AssociationProtocol extends MeshDispatcher {

    /**
     * Default nonce for use in association protocol.
     */
    static final byte[] DEFAULT_NONCE = new byte[]{0, 0, 0, 0, 0, 0, 0, 1};

    /**
     * Pad used to obfuscate association payloads. Placeholder value.
     */
    private static final byte[] PAD = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};
    
    /**
     * An all-zero nonce.
     */
    static final byte[] EMPTY_NONCE = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    private static AssociationProtocol INSTANCE;
    static {
        INSTANCE = new AssociationProtocol();
    }
    
    /**
     * Map holding authorisation code in use with pending association requests.
     */
    private ConcurrentHashMap<Integer, Long> pendingAuthCodes;
    
    {
        pendingAuthCodes = new ConcurrentHashMap<Integer, Long>();
    }

    private AssociationProtocol() {
        super(false);
    }

    /**
     * @return The singleton instance.
     */
    static AssociationProtocol awaitWorkerHandler() {
        return INSTANCE;
    }

    /**
     * Create a worker node.
     *
     * @param sharedHandler the identifier passed to the node.
     * @return the new node.
     */
    @Override
    Node createWorker(int sharedHandler) {
        return new AssociationNode(sharedHandler, workerHandler);
    }

    @Override
    int getDeviceId(Packet packet) {
        return parseStatus(packet);
    }

    @Override
    int resolveDeviceId(Packet packet) {
        return parseStatus(packet);
    }

    @Override
    boolean shouldDrop(Packet packet) {
        // Association packets are never dropped
        return false;
    }
    
    /**
     * Send association request to a device.
     * 
     * @param newDeviceId The device ID to assign.
     * @param authCode The authorisation code, or 0 if none is used.
     * @return The result of sending the request.
     * @throws com.calterex.mesh.AssociationFailedException if an association with the same device ID is already pending.
     */
    int requestAssociation(int newDeviceId, long authCode) throws AssociationFailedException {        
        Packet packet = new Packet(Packet.ProtocolId.MASP, 15);
        packet.putByte((byte) 2, 0);
        packet.putValue(newDeviceId, 1, 4, true);
        if (authCode != 0) {
            if (pendingAuthCodes.putIfAbsent(newDeviceId, authCode) != null) {
                throw new AssociationFailedException("Association already in progress with a device with the same authorisation code");
            }
            packet.putByte((byte) 1, 5);
        } else {
            packet.putByte((byte) 0, 5);
        }
        packet.putBytes(DEFAULT_NONCE, 0, 6, 8, true);
        packet.putByte((byte) 0, 14);
        return sendStateRequest(packet, 3, null, 102);
    }

    /**
     * Get the authorisation code of a pending association request.
     *
     * @return the authorisation code, or 0 if none is pending for the device ID.
     */
    long getAuthCode(int newDeviceId) {
        Long code = pendingAuthCodes.get(newDeviceId);
        if (code == null) {
            return 0;
        } else {
            return code;
        }
    }
    
    void clearAuthCode(int newDeviceId) {
        pendingAuthCodes.remove(newDeviceId);
    }

    /**
     * Obfuscate a copy of the payload before sending it.
     *
     * @param output The payload to format.
     * @return The pre-processed response
     */
    @Override
    byte[] preprocess(byte[] output) {
        byte[] outData = new byte[output.length];
        System.arraycopy(output, 0, outData, 0, outData.length);
        xorPad(outData);

        return outData;
    }

    /**
     * De-obfuscate the payload in place.
     *
     * @param input The payload to process
     */
    @Override
    void consume(byte[] input) {
        xorPad(input);
    }

    /**
     * The the status and extract a device ID if appropriate.
     *
     * @param packet The packet to scan.
     * @return The device ID or error code.
     */
    private int parseStatus(Packet packet) {
        if (packet.getByte(0) == 0) {
            return 0;
        } else if (packet.getByte(0) == 1) {
            return CryptoKeys.toDeviceId(packet.getBytes(1, 16, false), true);
        } else {
            return packet.getValue(1, 4, false);
        }
    }

    /**
     * Performs XOR of data array with the static pad.
     *
     * @param data The payload to use.
     */
    private void xorPad(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ PAD[Math.min(i, PAD.length - 1)]);
        }
    }
}
