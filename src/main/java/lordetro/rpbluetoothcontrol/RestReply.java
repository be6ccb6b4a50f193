/*
 * Result holder for one REST call; text fields start empty, Code at 0, bytes unset.
 */
package lordetro.rpbluetoothcontrol;

public class RestReply
{
    public String Status;
    public String Response;
    public int    Code = 0;
    public byte[] bytes;

    //-----------------------------------
    public RestReply()
    {
        Status = "";
        Response = "";
        Code = 0;
    }
}
