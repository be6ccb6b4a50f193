/*
 * Data holder for one command record: identifiers, payload, timing strings, delivery and execution
 * flags, and folders, with fields defaulting to empty, zero or false.
 */
package lordetro.rpbluetoothcontrol;

import java.util.ArrayList;

public class CloudCommand {

    String CCId = "";
    String CCRowVersion = "";
    String CCPayload = "";
    String CCExpiryDate = "";
    String CCLockedUntil = "";
    int CCObjectId = 0;
    String CCProjectId = "";
    String CCCommandState = "";
    String CCUser = "";
    boolean CCDelivered = false;
    boolean CCExecuting = false;
    boolean CCExecuted = false;
    boolean CCSuccess = false;
    ArrayList<Folder> CCFolders = new ArrayList<>();

}
