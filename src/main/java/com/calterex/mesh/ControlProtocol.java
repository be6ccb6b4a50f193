package com.calterex.mesh;

import android.util.SparseArray;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dispatcher for the mesh control protocol (MCP). This class handles the obfuscation
 * of packets and the replay validation of incoming messages.
 */
final class ControlProtocol extends MeshDispatcher {

    /**
     * The zero pad used in message obfuscation.
     */
    static final byte[] ZERO_PAD = new byte[8];
    
    private static ControlProtocol INSTANCE;
    
    static {
        INSTANCE = new ControlProtocol();
        FieldRegistry.define((byte) 10, 202)
                .addField(FieldRegistry.FieldType.LONG, 8, 8, "UUIDHASH64")
                ;
        FieldRegistry.define((byte) 14, 204)
                .addField(FieldRegistry.FieldType.BYTE, 8, 1, "MODELNO")
                .addField(FieldRegistry.FieldType.BYTE, 9, 1, "NUMGROUPIDS")
                ;
        FieldRegistry.define((byte) 17, 205)
                .addField(FieldRegistry.FieldType.BYTE, 8, 1, "MODELNO")
                .addField(FieldRegistry.FieldType.BYTE, 9, 1, "GROUPINDEX")
                .addField(FieldRegistry.FieldType.INT, 11, 2, "GROUPID")
                ;
        FieldRegistry.define((byte) 121, 207)
                .addField(FieldRegistry.FieldType.INT, 8, 2, "FWVERMAJ")
                .addField(FieldRegistry.FieldType.INT, 10, 2, "FWVERMIN")
                ;  
        FieldRegistry.defineExtended((byte) -119, (byte) 5, 209)
                .addField(FieldRegistry.FieldType.BYTE, 9, 1, "POWERSTATE")
                ;
        FieldRegistry.defineExtended((byte) -118, (byte) 8, 208)
                .addField(FieldRegistry.FieldType.BYTE, 9, 1, "POWERSTATE")
                .addField(FieldRegistry.FieldType.BYTE, 10, 1, "LEVEL")
                .addField(FieldRegistry.FieldType.BYTE, 11, 1, "RED")
                .addField(FieldRegistry.FieldType.BYTE, 12, 1, "GREEN")
                .addField(FieldRegistry.FieldType.BYTE, 13, 1, "BLUE")
                .addField(FieldRegistry.FieldType.INT, 14, 2, "COLORTEMP")
                .addField(FieldRegistry.FieldType.BYTE, 16, 1, "SUPPORTS")
                ;
        FieldRegistry.defineExtended((byte) -126, (byte) 1, 211)
                .addField(FieldRegistry.FieldType.INT, 9, 4, "PINGAB")
                .addField(FieldRegistry.FieldType.BYTE, 13, 1, "PINGTTL")
                .addField(FieldRegistry.FieldType.BYTE, 14, 1, "PINGRSSI")
                ;
        FieldRegistry.defineExtended((byte) -124, (byte) 1, 212)
                .addField(FieldRegistry.FieldType.BOOLEAN, 9, 1, "ATTRACTATT")
                ;
        FieldRegistry.defineExtended((byte) -127, (byte) 2, 206)
		        .addField(FieldRegistry.FieldType.INT, 9, 2, "RELAYENABLED")
		        .addField(FieldRegistry.FieldType.INT, 11, 2, "BEARERENABLED")
		        .addField(FieldRegistry.FieldType.BOOLEAN, 13, 1, "PROMISCUOUS")
		        ;
    }

    /**
     * The local address device ID of this device.
     */
    private short localAddress = -32768;

    /**
     * The next available device ID for this device.
     */
    private AtomicInteger nextAddress;

    /**
     * The sequence number for outgoing packets.
     */
    private AtomicInteger seqCounter;

    /**
     * The transaction ID for packets.
     */
    private AtomicInteger transactionCounter;

    /**
     * A record of the last know sequence number for each device.
     */
    private SparseArray<Long> lastSeqByAddress;

    {
        nextAddress = new AtomicInteger(32768);
        seqCounter = new AtomicInteger(0);
        transactionCounter = new AtomicInteger(0);
        lastSeqByAddress = new SparseArray<Long>();
    }

    private ControlProtocol() {
        super(true);
        // Initialise sequence number counter
        seqCounter.set((new SecureRandom()).nextInt() & 0xffffff);
    }

    /**
     * @return The singleton instance.
     */
    static ControlProtocol awaitWorkerHandler() {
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
        return new ControlNode(sharedHandler, workerHandler);
    }

    @Override
    int getDeviceId(Packet packet) {
        int error = parseStatus(packet);
        if (error != 0)
        {
            return error;
        }
        return packet.getValue(5, 2, true);
    }

    @Override
    int resolveDeviceId(Packet packet) {
        int error = parseStatus(packet);
        if (error != 0)
        {
            return error;
        }
        return packet.getValue(3, 2, true);
    }

    @Override
    boolean shouldDrop(Packet packet) {
    	int address = packet.getValue(5, 2, true);
        return (((address != (getLocalAddress() & 0xFFFF)) && address != 0));
    }
    
    /**
     * Get the next device ID for unassociated devices.
     * @return A device ID to be assigned within a message.
     */
    synchronized int allocateDeviceId() {
        int iAddress = nextAddress.getAndIncrement();
        // Skip local Address if necessary.
        if (iAddress == (getLocalAddress() & 0xFFFF)) {
            iAddress = nextAddress.getAndIncrement();
        }

        return iAddress;
    }

    /**
     * Release a device ID for unassociated devices if the device fails to associate.
     * This method should be called if the device ID allocated for a device is not used.
     */
    synchronized void releaseDeviceId() {
        int iAddress = nextAddress.decrementAndGet();
        if (iAddress == (getLocalAddress() & 0xFFFF)) {
            nextAddress.decrementAndGet();
        }
    }

    /**
     * Set the next device ID for unassociated devices.
     * 
     * @param iAddress The address to set as the next available address.
     */
    synchronized void setNextDeviceId(int iAddress) {
        if (iAddress == (getLocalAddress() & 0xFFFF)) {
            throw new IllegalArgumentException("Next device ID must be different to the local address");
        }
        nextAddress.set(iAddress);
    }

    /**
     * Get the next sequence number to be used for this node.
     *
     * @return The next available sequence number
     */
    long nextSequence() {
        return seqCounter.incrementAndGet() & 0xffffffL;
    }

    /**
     * Get the transaction ID to be used for this node.
     * @return The next available transaction ID
     */
    byte nextTransactionId() {
        return (byte)(transactionCounter.incrementAndGet() & 0xff);
    }

    /**
     * Get the local node address.
     *
     * @return The device ID allocated to the local node.
     */
    synchronized short getLocalAddress() {
        return localAddress;
    }

    /**
     * Set the local node address for this device.
     *
     * @param localAddress The device ID for this device.
     */
    synchronized void setLocalAddress(short localAddress) {
        this.localAddress = localAddress;
    }

    /**
     * Build an empty MCP packet. This helper method sets the sequence number, source and destination IDs
     * and opcode of the PDU.
     *
     * @param pktSize The packet size.
     * @param opcode  The message opcode.
     * @return The newly created packet.
     */
    Packet buildPacket(int pktSize, byte opcode, int srcAddr, int dstAddr) {
        Packet packet = new Packet(Packet.ProtocolId.MCP, pktSize);
        packet.putValue(nextSequence(), 0, 3, true);
        packet.putValue(srcAddr, 3, 2, true);
        packet.putValue(dstAddr, 5, 2, true);
        packet.putByte(opcode, 7);
        return packet;
    }

    /**
     * The the status and extract a device ID if appropriate.
     *
     * @param packet The packet to scan.
     * @return The device ID or error code.
     */
    private int parseStatus(Packet packet) {
        if (packet.getByte(7) == 10) {
            return packet.getValue(12, 4, false);
        }
        else if (packet.getByte(7) == 5) {
            return packet.getValue(12, 4, false);
        }
        else if (isAcceptedOpcode(packet.getByte(7))) {
            return packet.getValue(packet.length() - 1, 1, false);
        } else {
            return 0;
        }
    }

    /**
     * Check whether the opcode is one which this protocol handles the status of.
     *
     * @param opCode The opcode to check.
     * @return <code>true</code> is the protocol should interpret the opcode.
     */
    private boolean isAcceptedOpcode(int opCode) {
    	return false;
    }

    /**
     * Perform obfuscating of the payload before sending it to a device through the bearer.
     *
     * @param output The data to obfuscate.
     * @return The obfuscated PDU
     * @throws CryptoException if encryption failed.
     */
    @Override
    protected byte[] preprocess(byte[] output) throws CryptoException {
        return AesObfuscation.obfuscate(output, CryptoKeys.getKey("NETKEY"));
    }

    /**
     * De-obfuscate the packet before processing the data.
     *
     * @param input The payload to process
     * @throws CryptoException if decryption failed.
     */
    @Override
    protected void consume(byte[] input) throws CryptoException {
        byte[] deObfPdu = AesObfuscation.deobfuscate(input, CryptoKeys.getKey("NETKEY"));
        System.arraycopy(deObfPdu, 0, input, 0, input.length);
    }

    /**
     * Check whether the packet is a replay or not.
     *
     * @param unobfuscated The packet to check
     * @return <code>true</code> if the packet is accepted.
     */
    boolean isFreshSequence(byte[] unobfuscated) {
        // returns true if the sequence number is fresh, false otherwise
        long seqNo = ByteUtils.readLong(unobfuscated, 0, 3, true);
        int addrSrc = ByteUtils.readInt(unobfuscated, 3, 2, true);
        int addrDst = ByteUtils.readInt(unobfuscated, 5, 2, true);

        // No sequence checks on association
        if (addrSrc == 0 || addrDst == 0) {
            return true;
        }

        Long last = lastSeqByAddress.get(addrSrc);
        if (last != null) {
            long seqDelta = seqNo - last;
            if (seqDelta < 0) { // To account for a roll-over
                seqDelta = 0xffffffL - last + seqNo + 1;
            }
            if (seqDelta > 512 || seqDelta < 1) {
                return false;
            }
        }

        lastSeqByAddress.put(addrSrc, seqNo);
        return true;
    }
}
