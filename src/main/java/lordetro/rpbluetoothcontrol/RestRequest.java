/*
 * Bundles an HTTP request with the reply object to fill, callbacks for after success and after
 * failure, a user id, and flags for octet-stream data and long timeout. Each request gets its own
 * RestResponse carrying the caller's ID.
 */
package lordetro.rpbluetoothcontrol;

import org.apache.http.client.methods.HttpUriRequest;

//==========================================
public class RestRequest
{
    HttpUriRequest request;
    RestReply reply;
    RestResponse response;
    Runnable postExecute;
    Runnable postFailure;
    String userId;
    boolean octetStream;
    boolean longTimeout;

    //-----------------------------------
    public RestRequest(HttpUriRequest req, RestReply res, Runnable postEx, Runnable postFail, int ID, String user)
    {
        longTimeout = false;
        octetStream = false;
        response = new RestResponse();
        request = req;
        reply = res;
        postExecute = postEx == null ? null : postEx;
        postFailure = postFail == null ? null : postFail;
        response.ID = ID;
        userId = user;
    }

    //-----------------------------------
    public RestRequest(RestRequest rest)
    {
        // The copy shares the request and callbacks but gets a fresh reply and response with the
        // same ID; longTimeout starts false whatever the source held.
        longTimeout = false;
        request = rest.request;
        reply = new RestReply();
        postExecute = rest.postExecute;
        postFailure = rest.postFailure;
        userId = rest.userId;
        response = new RestResponse();
        response.ID = rest.response.ID;
        octetStream = rest.octetStream;
    }
}
