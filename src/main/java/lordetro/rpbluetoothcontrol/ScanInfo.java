/*
 * One scanned device with name, address, signal strength and device id, ordered by signal
 * strength.
 */
package lordetro.rpbluetoothcontrol;

//==========================================
public class ScanInfo implements Comparable<ScanInfo>
{
    public String name;
    public String address;
    public int rssi;
    public int devId;

    //-----------------------------------
    public ScanInfo(String name, String address, int rssi, int devId)
    {
        this.name=name;
        this.address=address;
        this.rssi=rssi;
        this.devId=devId;
    }

    //-----------------------------------
    @Override
    public int compareTo(ScanInfo scanInfo)
    {
        // Orders by descending rssi, so a sort puts the strongest signal first: -40 comes before
        // -70, and equal values compare as 0.
        if(this.rssi == scanInfo.rssi)
        {
            return 0;
        }
        else if(this.rssi < scanInfo.rssi)
        {
            return 1;
        }
        else if(this.rssi > scanInfo.rssi)
        {
            return -1;
        }
        return 0;
    }
}
