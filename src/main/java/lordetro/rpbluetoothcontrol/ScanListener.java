/*
 * Callback interface for Bluetooth stages: bridge scanning and connection, the init-data transfer
 * steps, and association scanning with its progress and result. An implementer receives each stage
 * as a separate call.
 */
package lordetro.rpbluetoothcontrol;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

//==========================================
public interface ScanListener
{
    void scanBridgeDevice(BluetoothDevice dev, int rssi, byte[] scanRecord);
    void scanBridgeStarted();
    void scanBridgeStopped();
    void BridgeConnecting();
    void BridgeConnected(boolean state);
    void BridgeDisconnected();
    void InitDataReceived(boolean LastPacket, int handling);
    void InitDateIntStep(boolean LastPacket, int firstPacket, int lastPacket);
    void InitDateIntDone(boolean state, int handling);
    void InitDataStep(int done, int handlingState);
    /**
     * Association scan results identify devices by UUID, not by BluetoothDevice.
     */
    void scanAssociationDevice(UUID dev, int rssi, int type);
    void scanAssociationStarted();
    void scanAssociationStopped();
    void AssociationStarted();
    void AssociationProgress(int progress, String message);
    void AssociationFinished(boolean updateDone, int errorState);
}
