package com.calterex.mesh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Bearer over a Bluetooth LE GATT connection. Outgoing PDUs are written to the control point
 * characteristics, split into at most two fragments, and incoming notifications are reassembled
 * and delivered as MTL packets.
 * 
 * The bearer is a singleton.
 */
final class GattBearer extends Bearer {
    // The service and data characteristic for the Mesh service
    private static final UUID PROXY_SERVICE_UUID = UUID.fromString("0000FEF1-0000-1000-8000-00805f9b34fb");
    private static final UUID PROXY_DATA_OUT_UUID = UUID.fromString("C4EDC000-9DAF-11E3-8004-00025B000B00");
    private static final UUID PROXY_DATA_IN_UUID = UUID.fromString("C4EDC000-9DAF-11E3-8003-00025B000B00");
    // Substitute characteristics for provisioning
    private static final UUID PROV_DATA_IN_UUID = UUID.fromString("0000D011-D102-11E1-9B23-00025B00A5A5");
    private static final UUID PROV_DATA_OUT_UUID = UUID.fromString("0000D012-D102-11E1-9B23-00025B00A5A5");
    // The CCC descriptor for notifications
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    // A singleton instance of this class. Private so that only this class can use it.
    private static GattBearer INSTANCE = new GattBearer();

    // Handler receiving bearer state messages
    private Handler callbackHandler;

    // Bluetooth connectivity constructs
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothGatt gatt;

    private boolean connected = false;
    private boolean servicesReady = false;
    private boolean scanning = false;

    // Structures to manage BLE message sending
    private Queue<PendingWrite> writeQueue = new ConcurrentLinkedQueue<GattBearer.PendingWrite>();
    private PendingWrite currentWrite = null;

    // Whether the packets are layered onto the provisioning characteristics
    private boolean usesProvisioningChar = false;
    private boolean notificationsEnabled = false;
    
    /**
     * See <code>setAutoEnableNotifications</code> for a description of this field.
     */
    private boolean autoEnableNotifications = true;

    // Buffering for receive operations
    private byte[] receiveBuffer;

    // A context for use with this instance of the bearer
    private WeakReference<Context> contextRef;
    // Scanning requests counter
    private int scanCount;

    /**
     * The callback handler for scanning operations.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * The callback handler for GATT event notifications.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt iGatt, int status, int newState) {
            // If connected, call discover services, otherwise report the bearer closed
            if (newState == BluetoothProfile.STATE_CONNECTED && gatt != null) {
                connected = true;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                sendSimpleMessage(callbackHandler, 2);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt iGatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Check that the service is the one that we want
                BluetoothGattService service = gatt.getService(PROXY_SERVICE_UUID);
                if (service == null) {
                    disconnect();
                } else {
                    // Discover characteristics
                    if (service.getCharacteristic(PROV_DATA_IN_UUID) != null) {
                        usesProvisioningChar = true;
                    } else {
                        usesProvisioningChar = false;
                    }              
                    servicesReady = true;
                    // Deliver a bearer opened message to indicate that the bearer is now open
                    sendSimpleMessage(callbackHandler, 1);
                    if(autoEnableNotifications)
                    {
                    	setNotifications(true);
                    }
                }
            } else {
                disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt iGatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic charac = descriptor.getCharacteristic();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (usesProvisioningChar) {
                    if (charac.getUuid().compareTo(PROV_DATA_IN_UUID) == 0) {
                        // Chain a write to the provisioning data out
                        BluetoothGattCharacteristic outC =
                                gatt.getService(PROXY_SERVICE_UUID).getCharacteristic(PROV_DATA_OUT_UUID);

                        // Notification state should be the same for the out characteristic
                        boolean enablingNotifications = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.setCharacteristicNotification(outC, enablingNotifications);

                        BluetoothGattDescriptor outD = outC.getDescriptor(CCC_DESCRIPTOR_UUID);
                        outD.setValue(enablingNotifications ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(outD);

                    } else if (charac.getUuid().compareTo(PROV_DATA_OUT_UUID) == 0) {
                        // Send a message to report the resulting notification state
                        notificationsEnabled = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        Bundle data = new Bundle();
                        data.putBoolean("ENABLED", notificationsEnabled);
                        sendMessage(callbackHandler, 218, data);
                    }
                } else {
                    // The response when writing CCC of a mesh data out characteristic
                    if (charac.getUuid().compareTo(PROXY_DATA_OUT_UUID) == 0) {
                        // Chain a write to the data in
                        BluetoothGattCharacteristic ccc =
                                gatt.getService(PROXY_SERVICE_UUID).getCharacteristic(PROXY_DATA_IN_UUID);

                        boolean enablingNotifications = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.setCharacteristicNotification(ccc, enablingNotifications);

                        BluetoothGattDescriptor descInNotify = ccc.getDescriptor(CCC_DESCRIPTOR_UUID);
                        descInNotify.setValue(enablingNotifications ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descInNotify);

                    } else if (charac.getUuid().compareTo(PROXY_DATA_IN_UUID) == 0) {
                        // Send a message to report the resulting notification state
                        notificationsEnabled = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        Bundle data = new Bundle();
                        data.putBoolean("ENABLED", notificationsEnabled);
                        sendMessage(callbackHandler, 218, data);
                    }
                }
            } else {
                Log.e("Mesh:LeBearer", "CCC write for " + charac.getUuid() + " Failed ");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (currentWrite != null) {
                    if (currentWrite.isSent()) {
                        // Since that's all the fragments, and the write was just confirmed, the write is now complete
                        currentWrite = writeQueue.poll();
                        if (currentWrite != null) {
                            currentWrite.advance();
                        }
                    } else {
                        currentWrite.advance(); // Proceed with the next write
                    }
                }
            } else {
                Log.e("Mesh:LeBearer", "Characteristic write failed!");
                // Drop the failed write and continue with the next one
                currentWrite = writeQueue.poll();
                if (currentWrite != null) {
                    currentWrite.advance();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().compareTo(PROXY_DATA_OUT_UUID) == 0) {
                if (receiveBuffer == null) {
                    // No fragments received yet
                    receiveBuffer = characteristic.getValue();
                    deliverMtl(receiveBuffer, 0);
                    receiveBuffer = null;
                } else {
                    // End of two packet MTL packet
                    byte[] newData = characteristic.getValue();
                    byte[] paddedData = new byte[receiveBuffer.length + newData.length];
                    System.arraycopy(receiveBuffer, 0, paddedData, 0, receiveBuffer.length);
                    System.arraycopy(newData, 0, paddedData, receiveBuffer.length, newData.length);
                    deliverMtl(paddedData, 0);
                    receiveBuffer = null;
                }
            } else if (characteristic.getUuid().compareTo(PROXY_DATA_IN_UUID) == 0) {
                // First fragment of a two packet MTL packet
                if (receiveBuffer == null) {
                    receiveBuffer = characteristic.getValue();
                } // If not null, there are malformed packets. Ignore them
            } else if (characteristic.getUuid().compareTo(PROV_DATA_IN_UUID) == 0) {
                // A single packet, or the first fragment when it fills the characteristic
                byte[] newData = characteristic.getValue();
                if (newData.length < 20) {
                    deliverMtl(newData, 0);
                    receiveBuffer = null;
                } else {
                    receiveBuffer = newData;
                }
            } else if (characteristic.getUuid().compareTo(PROV_DATA_OUT_UUID) == 0) {
                // Second fragment of a two packet MTL packet, possibly empty
                if (receiveBuffer != null) {
                    byte[] newData = characteristic.getValue();
                    byte[] paddedData = new byte[receiveBuffer.length + newData.length];
                    System.arraycopy(receiveBuffer, 0, paddedData, 0, receiveBuffer.length);
                    System.arraycopy(newData, 0, paddedData, receiveBuffer.length, newData.length);
                    deliverMtl(paddedData, 0);
                    receiveBuffer = null;
                }
            }
        }
    };

    /**
     * Receives notifications about state change of the Bluetooth Adapter.
     * 
     * When the adapter reports that it is on, the GATT connection is ended and the bearer is reported closed.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        /**
         * See class description.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                disconnect();
                close();
                sendSimpleMessage(callbackHandler, 2);
            }
        }
    };

    /**
     * The private constructor of this singleton class. 
     * 
     * This protects the class from being instantiated other than as a singleton.
     */
    private GattBearer() {
    }

    /**
     * Call to obtain the singleton instance of the bearer.
     * @return The singleton instance.
     */
    static GattBearer getInstance() {
        return INSTANCE;
    }

    /**
     * Connect to a device over GATT.
     * @param context The context used to register for adapter state changes and to connect.
     * @param device the Bluetooth Device to connect to.
     */
    @Override
    void connect(Context context, BluetoothDevice device) {
        if (context == null || device == null) {
            throw new IllegalArgumentException("Null parameter passed.");
        }

        notificationsEnabled = false;
        currentWrite = null;
        writeQueue.clear();
        unregisterStateReceiver();
        contextRef = new WeakReference<Context>(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        context.registerReceiver(stateReceiver, filter);
        if (bluetoothAdapter == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Close a previous connection that may not have been closed properly
        if (gatt != null) {
            gatt.close();
        }

        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * Disconnects the peripheral device GATT associated with this node.
     */
    @Override
    void disconnect() {
        bluetoothAdapter.stopLeScan(leScanCallback);
        scanning = false;
        if (connected) {
            connected = false;
            if (gatt != null) {
                gatt.disconnect();
            }
        }
        unregisterStateReceiver();
    }

    /**
     * Turn scanning mode on or off and inform the calling method whether scanner is currently scanning or not.
     * @param enable <code>true</code> to request scanning, <code>false</code> to release a request.
     * @return <code>true</code> if currently scanning.
     */
    synchronized boolean setScanning(boolean enable) {
        if (leScanCallback != null)
        {
            if (enable) {
                scanCount++;
                if (!scanning) {
                    if (bluetoothAdapter == null) {
                        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    }
                    bluetoothAdapter.startLeScan(leScanCallback);
                    scanning = true;
                }
            } else if (scanning) {
                if (scanCount > 0) {
                    scanCount--;
                }
                if (scanCount == 0) {
                    try
                    {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                        scanning = false;
                    }
                    catch(NullPointerException ex)
                    {
                        // Adapter failure, report the bearer closed
                        sendSimpleMessage(callbackHandler, 2);
                        unregisterStateReceiver();
                    }
                }
            }
        }
        return scanning;
    }

    /**
     * See {@link #leScanCallback leScanCallback}
     * @param callback The scan callback.
     */
    void setScanCallback(BluetoothAdapter.LeScanCallback callback) {
        this.leScanCallback = callback;
    }

    /**
     * Set the Handler for this bearer. This allows state change notifications to be sent.
     * @param handler The handler for this bearer.
     */
    void setHandler(Handler handler) {
        callbackHandler = handler;
    }

    /**
     * Wrap a received PDU in an MTL packet and pass it on.
     */
    void deliverMtl(byte[] pdu, int proxyRxHandle) {
        if (pdu != null) {
            receivePacket(new Packet(Packet.ProtocolId.MTL, pdu, proxyRxHandle));
        }
    }

    /**
     * Close the GATT connection.
     */
    @Override
    void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }

        // Unregister the receiver for Bluetooth Adapter state changes
        unregisterStateReceiver();
    }

    @Override
    void send(byte[] data) { 
        // If message exceeds maximum for legacy bearer, return
        if (data.length > 40) {
            return;
        }

        // Create a new PendingWrite
        PendingWrite newWrite;

        // Split into fragments
        if (data.length <= 20) {
            newWrite = new PendingWrite(data, null);
        } else {
            byte[] first = new byte[20];
            System.arraycopy(data, 0, first, 0, first.length);
            byte[] last = new byte[data.length - 20];
            System.arraycopy(data, 20, last, 0, last.length);
            newWrite = new PendingWrite(first, last);
        }

        if (currentWrite == null) {
            // Nothing in progress, start this one now
            currentWrite = newWrite;
            currentWrite.advance();
        } else {
            writeQueue.add(newWrite);
        }
    }
    
    public void onPduReceived(byte[] pdu, int proxyRxHandle) {
        if (servicesReady) {
        	deliverMtl(pdu, proxyRxHandle);
        }
    }

    /**
     * Send a Message to the specified Handler if it is not null.
     * @param handler The handler to receive the message.
     * @param what The code of the message.
     * @param data Any data to send with the message.
     */
    private void sendMessage(Handler handler, int what, Bundle data) {
        if (handler != null) {
            Message msg = Message.obtain(handler, what);
            if (data != null) {
                msg.setData(data);
            }

            msg.sendToTarget();
        }
    }

    private void sendSimpleMessage(Handler handler, int what) {
        sendMessage(handler, what, null);
    }

    /**
     * Write a PDU to the control point of the device.
     * @param data The data to be written.
     * @param outCount The control point index, 0 or 1.
     */
    private void writeControlPoint(byte[] data, int outCount) {
        BluetoothGattCharacteristic charac = null;
        // Must be 0 or 1.
        if (outCount != 0 && outCount != 1) {
            throw new IndexOutOfBoundsException("Control point index must be 0 or 1");
        }

        if (gatt != null) {
            BluetoothGattService service = gatt.getService(PROXY_SERVICE_UUID);
            if (service != null) {
                if (usesProvisioningChar) {
                    if (outCount == 0) {
                        charac = service.getCharacteristic(PROV_DATA_IN_UUID);
                    } else if (outCount == 1) {
                        charac = service.getCharacteristic(PROV_DATA_OUT_UUID);
                    }
                } else {
                    // If it's a mesh characteristic
                    if (outCount == 0) {
                        charac = service.getCharacteristic(PROXY_DATA_OUT_UUID);
                    } else if (outCount == 1) {
                        charac = service.getCharacteristic(PROXY_DATA_IN_UUID);
                    }
                }

                if (charac != null) {
                    charac.setValue(data);
                    if (!gatt.writeCharacteristic(charac)) {
                        Log.e("Mesh:LeBearer", "Failed to write control point characteristic!");
                    }
                }
            }
        }
    }

    private class PendingWrite {
        private byte[][] chunks = new byte[2][];
        private int step;
        private boolean sent;

        public PendingWrite(byte[] first, byte[] last) {
            chunks[0] = first;
            chunks[1] = last;
            step = 0;
            sent = false;
        }

        public void advance() {
            if (usesProvisioningChar) {
                switch (step) {
                    case 0: // Send the first chunk over the characteristic 0
                        step++;
                        sent = chunks[1] == null && chunks[0].length < 20;
                        writeControlPoint(chunks[0], 0);
                        break;
                    case 1: // Send the second chunk, or an empty one after a full first chunk
                        if (chunks[1] == null) {
                            if (chunks[0].length == 20) {
                                byte[] pad = new byte[0];
                                sent = true;
                                step++;
                                writeControlPoint(pad, 1);
                            }
                        } else {
                            step++;
                            sent = true;
                            writeControlPoint(chunks[1], 1);
                        }
                        break;
                }
            } else {
                switch (step) {
                    case 0: // A fragmented write starts on characteristic 1, a single one goes to characteristic 0
                        step++;
                        if (chunks[1] != null) {
                            writeControlPoint(chunks[0], 1);
                        } else {
                            sent = true;
                            writeControlPoint(chunks[0], 0);
                        }
                        break;
                    case 1: // Send the second chunk over characteristic 0
                        if (chunks[1] != null) {
                            step++;
                            sent = true;
                            writeControlPoint(chunks[1], 0);
                        }
                        break;
                }
            }
        }

        public boolean isSent() {
            return sent;
        }
    }

    /**
     * Unregister the receiver for Bluetooth Adapter state changes for this bearer.
     */
    private void unregisterStateReceiver() {
        try {
            if (contextRef != null && contextRef.get() != null) {
                contextRef.get().unregisterReceiver(stateReceiver);
            }
        } catch (IllegalArgumentException e) {
            // Unregistering a receiver when it isn't registered is a legitimate operation so simply ignore the exception
        }
    }
    
    /**
     * Register or deregister notifications for a GATT characteristic depending on the "enable" argument.
     * @param enable <code>true</code> to enable notifications, <code>false</code> to disable them.
     */
    private void setNotifications(boolean enable)
    {
    	if (gatt != null && notificationsEnabled != enable) {
            BluetoothGattService service = gatt.getService(PROXY_SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic inCharac;

                // If using provisioning, register for notifications from PROV_DATA_IN
                if (usesProvisioningChar) {
                    inCharac = service.getCharacteristic(PROV_DATA_IN_UUID);
                } else {
                    inCharac = service.getCharacteristic(PROXY_DATA_OUT_UUID);
                }

                // Register for notifications
                gatt.setCharacteristicNotification(inCharac, enable);
                BluetoothGattDescriptor desc = inCharac.getDescriptor(CCC_DESCRIPTOR_UUID);
                desc.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(desc);
            }
    	}
    }
    
    /**
     * Set whether notifications are enabled automatically once services are discovered, and
     * immediately enable or disable notifications accordingly.
     * 
     * @param enable  <code>true</code> to automatically register for notifications, <code>false</code> otherwise.
     */
    void setAutoEnableNotifications(boolean enable)
    {
    	autoEnableNotifications = enable;
    	setNotifications(enable);
    }
}
