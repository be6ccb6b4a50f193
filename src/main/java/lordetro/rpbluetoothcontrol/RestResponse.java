/*
 * Outcome of a REST request: the caller's ID and a success flag that starts true.
 */
package lordetro.rpbluetoothcontrol;

//==========================================
public class RestResponse
{
    int ID;
    boolean rrSuccess;

    //-----------------------------------
    public RestResponse() {ID = 0;rrSuccess = true;}
}
