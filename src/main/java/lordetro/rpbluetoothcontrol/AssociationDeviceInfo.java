package lordetro.rpbluetoothcontrol;

/**
 * One entry for the association pages. Which constructor built it decides which fields carry
 * meaning.
 */
public class AssociationDeviceInfo {
    /**
     * This default of 1 stays for the scan-result constructor, which never assigns id.
     */
    public int id = 1;
    public boolean associated;
    public String uuid;
    public int rssi;
    public int uuidHash;
    public String base32_address;
    /**
     * No constructor sets tempAdd, so it changes only through direct field access.
     */
    public boolean tempAdd = false;
    public boolean specialAllButton = false;

    /*
    this is the search&add page,
    0 is for special all button
    base32_address contains the text for the button!
     */
    public AssociationDeviceInfo(String allText) {
        this.associated = false;
        // id 0 together with specialAllButton marks the all-button entry.
        this.id = 0;
        this.uuid = "";
        this.rssi = 0;
        this.uuidHash = 0;
        this.base32_address = allText;
        this.specialAllButton = true;
    }
    /*
    this is the search&add page
     */
    public AssociationDeviceInfo(String uuid, int rssi, int uuidHash, String base32_address) {
        this.associated = false;
        this.uuid = uuid;
        this.rssi = rssi;
        this.uuidHash = uuidHash;
        this.base32_address = base32_address;
        this.specialAllButton = false;
    }

    /*
    this is the associated devices page
     */
    public AssociationDeviceInfo(int id) {
        // Only id carries data here. The strings are empty rather than null.
        this.associated = true;
        this.id = id;
        this.uuid = "";
        this.rssi = 0;
        this.uuidHash = 0;
        this.base32_address = "";
        this.specialAllButton = false;
    }

}
