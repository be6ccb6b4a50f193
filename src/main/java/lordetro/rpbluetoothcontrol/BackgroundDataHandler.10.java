package lordetro.rpbluetoothcontrol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the REST requests that sync events, status flags, tickets, terms, floorplans, nodes and
 * buildings with the cloud. Each request method stores one request in requestToDo and replaces the
 * one before it. Each parsing runnable reads its reply through requestToDo when it runs, so a
 * request's runnable must run before another method replaces requestToDo.
 */
public class BackgroundDataHandler
{

    private String base_cloud_url = "https://cloud-service.example/api/";
    /**
     * Holds only the most recently built request. Fetch it with getRequestToDo before calling
     * another request method.
     */
    RestRequest requestToDo;

    private RPSettings mSettings;
    private ArrayList<StatusFlag> mStatusFlagsToUpload;
    private ArrayList<CloudTicket> mTicketsToUpload;
    /**
     * Each map holds an item with the time its upload started. The reply runnables remove the
     * entry again.
     */
    private LinkedHashMap<CloudEvent, Date> mEventsUploading;
    private LinkedHashMap<StatusFlag, Date> mStatusFlagsUploading;
    private LinkedHashMap<CloudTicket, Date> mTicketsUploading;
    private StatusFlag mRelevantFlag;
    private CloudTicket mRelevantTicket;

    // Private member for term upload control
    private boolean mTermsMarketingToUpload = false;
    private boolean mTermsUsageToUpload = false;
    private Date mTermsMarketingUploading;
    private Date mTermsUsageUploading;

    private String mUserId;


    /**
     * Posts a single event. The reply body is not inspected: the event counts as done as soon as
     * the runnable runs.
     */
    public void uploadEvent(final CloudEvent entry)
    {

        // Define the address and provide header info
        HttpPost request = new HttpPost (base_cloud_url + "event");

        // Code the event to a JSON object and then encode it in the request entity
        try {
            // The stored cloud ID is cleared on every upload attempt, before the event is coded
            // into the body.
            entry.CEDatabaseId = "";
            // If coding or building the entity throws, the exception is only printed and the
            // request is still built without a body.
            StringEntity se = new StringEntity(codeEvent(entry), "UTF8");
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.setEntity(se);
        } catch (Exception e) {e.printStackTrace();}

        // Define a reply object so the request can be filled with information
        RestReply reply = new RestReply();

        // Define the parsing event (if any), a generic runnable for filling information from the rest request is sufficient
        Runnable pe = new Runnable()
        {
            @Override
            public void run()
            {
                RestReply reply = requestToDo.reply;
                if (mEventsUploading.containsKey(entry)) mEventsUploading.remove(entry);
            }
        };

        // Construct the request
        requestToDo = new RestRequest(request, reply, pe, null, 0, mUserId);
    }

    public Date getDate()
    {
        // Fetch the current date and time
        Calendar c = Calendar.getInstance();
        return c.getTime();
    }

    public RestRequest getRequestToDo()
    {
        return requestToDo;
    }

    /**
     * Launches an upload of the specified terms if they are marked to be uploaded.
     */
    public void startTermsUpload(boolean user)
    {
        if (user)
        {
            if (mTermsUsageToUpload)
            {
                // The pending marker is cleared before the upload is started, so a second call
                // does not launch a duplicate upload. To send the terms again, set the marker
                // again.
                mTermsUsageToUpload = false;
                mTermsUsageUploading = getDate();
                uploadTerms(false, mSettings.SettingsUserAgreement, mSettings.SettingsUserAgreementVersion);
            }
        }
        else
        {
            if (mTermsMarketingToUpload)
            {
                mTermsMarketingToUpload = false;
                mTermsMarketingUploading = getDate();
                uploadTerms(true, mSettings.SettingsDataAgreement, mSettings.SettingsDataAgreementVersion);
            }
        }
    }

    /**
     * Fills in a missing project DID and node DID before upload. Returns false when neither the
     * group nor any object gives a project ID, or when the node is unknown. If no non-special
     * group contains the node, the project DID is set to "" and the check still passes as long as
     * the node is found.
     */
    public boolean checkFlag(StatusFlag flag)
    {
        // In case a status flag was made for an invalid or beacon flag is measured, this code ensures
        // it is filled with the correct project ID and node DID to allow upload to occur
        // First check if the Project DID is present in the flag
        if (flag.SFProjectDID.isEmpty())
        {
            // Search the groups for the correct group ID
            String id = "";
            for (NodeGroup group : getAllGroups())
            {
                // Special groups are skipped. Only the first matching group is used, because of
                // the break below.
                if (!group.GroupSpecial && group.GroupNodes.contains(flag.SFNodeId))
                {
                    id = group.GroupProjectID;
                    // A group without its own project ID falls back to the first object that lists
                    // the group.
                    if (id.isEmpty())
                    {
                        for (RPObject object : getAllObjects())
                        {
                            if (object.ObjectGroups.contains(group.GroupID))
                            {
                                id = object.ObjectProjectID;
                                break;
                            }
                        }
                        if (id.isEmpty())
                        {
                            // Returns with SFProjectDID still empty. The node DID is not looked
                            // up.
                            return false;
                        }
                    }
                    break;
                }
            }
            flag.SFProjectDID = id;
        }

        if (flag.SFNodeDID.isEmpty())
        {
            try {
                // A project DID written above stays on the flag even when this lookup fails.
                flag.SFNodeDID = getNode(flag.SFNodeId).NodeDatabaseID;
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Launches an async upload of the specified flag and transfers it from the upload queue to the currently uploading.
     */
    public void startStatusFlagUpload(StatusFlag flag)
    {
        // Only queued flags are started. A flag that fails checkFlag is dropped from the queue
        // without being uploaded.
        if (mStatusFlagsToUpload.contains(flag))
        {
            if (checkFlag(flag))
            {
                mStatusFlagsToUpload.remove(flag);
                // Marked as uploading before the request is built, so the reply runnable can
                // remove it.
                mStatusFlagsUploading.put(flag, getDate());
                uploadStatusFlag(flag);
            }
            else
            {
                mStatusFlagsToUpload.remove(flag);
            }
        }
    }

    /**
     * Returns the flag as JSON. Returns null when no project ID can be found or the node is
     * unknown, and "" on a JSONException.
     */
    public String codeStatusFlag(StatusFlag entry)
    {
        String string = "";
        try
        {
            // Fill the flag with the project ID of the group containing its node,
            // or of the object containing that group
            // Search the groups for the correct group ID
            String id = "";
            for (NodeGroup group : getAllGroups())
            {
                if (!group.GroupSpecial && group.GroupNodes.contains(entry.SFNodeId))
                {
                    id = group.GroupProjectID;
                    if (id.isEmpty())
                    {
                        for (RPObject object : getAllObjects())
                        {
                            if (object.ObjectGroups.contains(group.GroupID))
                            {
                                id = object.ObjectProjectID;
                                break;
                            }
                        }
                        if (id.isEmpty()) return null;
                    }
                    break;
                }
            }
            // SFProjectDID is overwritten on every call, even when checkFlag already set it. If no
            // group matches, it becomes "".
            entry.SFProjectDID = id;

            // Create the JSON object and store the data in it
            JSONObject dataTicket = new JSONObject();

            if (entry.SFNodeDID.isEmpty())
            {
                try {
                    Node node = getNode(entry.SFNodeId);
                    entry.SFNodeDID = node.NodeDatabaseID;
                } catch (NodeNotFoundError nodeNotFoundError) {
                    nodeNotFoundError.printStackTrace();
                    return null;
                }
            }

            // The keys are the field names the cloud expects.
            dataTicket.put("nodeId", entry.SFNodeDID);
            dataTicket.put("severity", entry.getSeverityString());
            dataTicket.put("description", entry.SFDescription);
            dataTicket.put("isActive", entry.SFActive);
            dataTicket.put("activeFrom", entry.SFActiveFrom);
            dataTicket.put("activeUntil", entry.SFActiveUntil);
            dataTicket.put("projectId", entry.SFProjectDID);
            dataTicket.put("id",entry.SFDatabaseId);
            dataTicket.put("dateModified", entry.SFModified);
            dataTicket.put("dateCreated", entry.SFCreated);
            dataTicket.put("state", entry.getState());
            dataTicket.put("rowVersion", entry.SFRowVersion);
            dataTicket.put("flagTypeID", entry.SFTypeId);
            string = dataTicket.toString();
        }
        catch (JSONException e) {e.printStackTrace();}

        return string;
    }

    /**
     * New flags are POSTed with the full JSON body. Existing flags are PUT by cloud ID.
     */
    public void uploadStatusFlag(final StatusFlag entry) {
        // Set relevant flag
        mRelevantFlag = entry;

        // Check if the flag is new
        if (entry.SFNew)
        {
            // Define the address and provide header info
            HttpPost request = new HttpPost(base_cloud_url + "statusflag");

            // Code the flag to a JSON object and then encode it in the request entity
            try {
                StringEntity se = new StringEntity(codeStatusFlag(entry), "UTF8");
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                request.setEntity(se);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Define a reply object so the request can be filled with information
            RestReply reply = new RestReply();

            // Define the parsing event (if any), a generic runnable for filling information from the rest request is sufficient
            Runnable pe = new Runnable()
            {
                @Override
                public void run()
                {
                    RestReply reply = requestToDo.reply;
                    JSONObject data;
                    // The removal below also runs when the reply fails to parse, so a parse
                    // failure still ends the uploading state.
                    try {
                        data = new JSONObject(reply.Response);
                        // The cloud ID stored here becomes the path of later PUTs.
                        entry.SFDatabaseId = data.getString("id");
                        entry.SFRowVersion = data.getString("rowVersion");
                        // Clearing SFNew sends the next upload of this flag down the PUT path.
                        entry.SFNew = false;
                        // SFUploaded is true only when the cloud's isActive equals the local
                        // active state.
                        entry.SFUploaded =  (data.getBoolean("isActive") == entry.SFActive);
                    } catch (JSONException e) {e.printStackTrace();}

                    // Remove the flag from the currently uploading flags
                    if (mStatusFlagsUploading.containsKey(entry)) mStatusFlagsUploading.remove(entry);
                }
            };

            // Construct the request
            requestToDo = new RestRequest(request, reply, pe, null, 0, mUserId);
        }
        else
        {
            // Define the address and provide header info
            HttpPut request = new HttpPut(base_cloud_url + "statusflag/" + entry.SFDatabaseId + "?activeUntil=" + entry.SFActiveUntil);

            // Provide an empty request entity
            try {
                // On this path only activeUntil is sent, in the query string. Other local changes
                // to the flag are not transmitted.
                StringEntity se = new StringEntity("", "UTF8");
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                request.setEntity(se);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Define a reply object so the request can be filled with information
            RestReply reply = new RestReply();

            // Define the parsing event (if any), a generic runnable for filling information from the rest request is sufficient
            Runnable pe = new Runnable()
            {
                @Override
                public void run()
                {
                    RestReply reply = requestToDo.reply;
                    JSONObject data;
                    try {
                        data = new JSONObject(reply.Response);
                        entry.SFRowVersion = data.getString("rowVersion");
                        entry.SFUploaded =  (data.getBoolean("isActive") == entry.SFActive);
                    } catch (JSONException e) {e.printStackTrace();}

                    // Remove the flag from the currently uploading flags
                    if (mStatusFlagsUploading.containsKey(entry)) mStatusFlagsUploading.remove(entry);
                }
            };

            // Construct the request
            requestToDo = new RestRequest(request, reply, pe, null, 6, mUserId);
        }
    }

    /**
     * Launches an async upload of the specified ticket and transfers it from the upload queue to the currently uploading.
     */
    public void startTicketUpload(CloudTicket ticket)
    {
        // Only queued tickets are started. A ticket that fails checkTicket is dropped from the
        // queue without being uploaded.
        if (mTicketsToUpload.contains(ticket))
        {
            if (checkTicket(ticket))
            {
                mTicketsToUpload.remove(ticket);
                mTicketsUploading.put(ticket, getDate());
                uploadTicket(ticket);
            }
            else
            {
                mTicketsToUpload.remove(ticket);
            }
        }
    }

    /**
     * New tickets are POSTed. Existing tickets are PUT to their cloud ID with the full JSON body.
     */
    public void uploadTicket(final CloudTicket entry) {
        // Set relevant ticket
        mRelevantTicket = entry;

        // Check if the ticket is new
        if (entry.CTNew)
        {
            // Define the address and provide header info
            HttpPost request = new HttpPost(base_cloud_url + "ticket");

            // Code the ticket to a JSON object and then encode it in the request entity
            try {
                StringEntity se = new StringEntity(codeTicket(entry), "UTF8");
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                request.setEntity(se);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Define a reply object so the request can be filled with information
            RestReply reply = new RestReply();

            // Define the parsing event (if any), a generic runnable for filling information from the rest request is sufficient
            Runnable pe = new Runnable()
            {
                @Override
                public void run()
                {
                    // The removal at the end runs even if the reply fails to parse.
                    RestReply reply = requestToDo.reply;
                    JSONObject data;
                    try {
                        data = new JSONObject(reply.Response);
                        // Store supplied cloud ID and rowversion
                        entry.CTDatabaseId = data.getString("id");
                        entry.CTRowVersion = data.getString("rowVersion");
                        entry.CTCreated = data.getString("dateCreated");
                        entry.CTModified = data.getString("dateModified");
                        // Clearing CTNew sends the next upload of this ticket down the PUT path.
                        entry.CTNew = false;
                        // CTUploaded reflects whether the cloud returned the local severity
                        // string.
                        entry.CTUploaded =  data.getString("severity").matches(entry.getSeverityString());
                    } catch (JSONException e) {e.printStackTrace();}
                    if (mTicketsUploading.containsKey(entry)) mTicketsUploading.remove(entry);

                }
            };

            // Construct the request
            requestToDo = new RestRequest(request, reply, pe, null, 0, mUserId);
        }
        else
        {
            // Define the address and provide header info
            HttpPut request = new HttpPut(base_cloud_url + "ticket/" + entry.CTDatabaseId);

            // Code the ticket to a JSON object and then encode it in the request entity
            try {
                StringEntity se = new StringEntity(codeTicket(entry), "UTF8");
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                request.setEntity(se);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Define a reply object so the request can be filled with information
            RestReply reply = new RestReply();

            // Define the parsing event (if any), a generic runnable for filling information from the rest request is sufficient
            Runnable pe = new Runnable()
            {
                @Override
                public void run()
                {
                    RestReply reply = requestToDo.reply;
                    JSONObject data;
                    try {
                        data = new JSONObject(reply.Response);
                        entry.CTRowVersion = data.getString("rowVersion");
                        entry.CTCreated = data.getString("dateCreated");
                        entry.CTModified = data.getString("dateModified");
                        entry.CTUploaded =  data.getString("severity").matches(entry.getSeverityString());
                    } catch (JSONException e) {e.printStackTrace();}

                    // Remove the ticket from the currently uploading tickets
                    if (mTicketsUploading.containsKey(entry)) mTicketsUploading.remove(entry);
                }
            };

            // Construct the request
            requestToDo = new RestRequest(request, reply, pe, null, 7, mUserId);
        }
    }

    /**
     * Fetches the floorplans from the cloud and compares them to the local database building floorplans
     * Local plans that match a cloud plan are updated to the cloud version
     */
    public void getFloorPlans(final int id)
    {
        final RPObject object = getObject(id);

        if (object != null)
        {
            // Define the address and provide header info
            HttpGet request = new HttpGet(base_cloud_url + "project/" + object.ObjectProjectID + "/floorplans");

            // Define a reply object so the request can be filled with information
            final RestReply reply = new RestReply();

            // Define the parsing event (if any), a generic runnable for filling information from the rest request is sufficient
            Runnable pe = new Runnable() {
                @Override
                public void run() {
                    RestReply reply = requestToDo.reply;
                    // A JSON array is created containing the reply contents
                    JSONArray data;
                    try {
                        if (object != null)
                        {
                            data = new JSONArray(reply.Response);
                            // Create a list of cloud floorplans and fill it with the result from the cloud
                            ArrayList<ObjectPlan> cloudPlans = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject JSONPlan = data.getJSONObject(i);
                                ObjectPlan plan = decodeFloorPlan(JSONPlan.toString());

                                // Avoid adding invalid plans with no cloud name
                                if (!plan.ObjectPlanCloudName.isEmpty()) cloudPlans.add(plan);
                            }

                            // Cycle through all plans and check if one in the cloud corresponds to the local version, if so the local version is updated to match the cloud
                            for (ObjectPlan cloudPlan : cloudPlans) {
                                for (ObjectPlan plan : object.ObjectPlans.values()) {
                                    // Pattern.quote makes this an exact comparison of the cloud
                                    // IDs. Only the first matching local plan is updated. Local
                                    // plans without a cloud counterpart are left alone, and cloud
                                    // plans with no local plan are not added.
                                    if (plan.ObjectPlanCloudID.matches(Pattern.quote(cloudPlan.ObjectPlanCloudID))) {
                                        plan.ObjectPlanRowVersion = cloudPlan.ObjectPlanRowVersion;
                                        // Synchronize the local plan coordinates with the cloud plan
                                        plan.syncCoordinates(cloudPlan);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {e.printStackTrace();}
                }
            };

            // Construct the request
            requestToDo = new RestRequest(request, reply, pe, null, 8, mUserId);
        }
    }

    /**
     * Fetches every ticket of the node and applies the one whose id matches this ticket.
     */
    public void getTicket(final CloudTicket entry)
    {
        // Define the address and provide header info
        HttpGet request = new HttpGet(base_cloud_url + "node/" + entry.CTNodeDID + "/tickets");

        // Define a reply object so the request can be filled with information
        RestReply reply = new RestReply();

        // Define the parsing event (if any), a generic runnable for filling information from the rest request is sufficient
        Runnable pe = new Runnable()
        {
            @Override
            public void run()
            {
                RestReply reply = requestToDo.reply;
                // A JSON array is created containing the reply contents
                JSONArray data;
                JSONObject item;
                try {
                    data = new JSONArray(reply.Response);

                    for(int i=0;i<data.length();i++)
                    {
                        item = new JSONObject(data.getString(i));

                        // There is no break, so if several items match, the last one wins.
                        if (item.getString("id").matches(entry.CTDatabaseId))
                        {
                            // The row version is taken even when the state is unchanged.
                            entry.CTRowVersion = item.getString("rowVersion");
                            if(!item.getString("ticketState").matches(entry.getStateString()))
                            {
                                // Measured state differs from current
                                if (item.getString("ticketState").matches("Todo"))
                                {
                                    entry.CTState = 0;
                                }
                                else if (item.getString("ticketState").matches("Doing"))
                                {
                                    entry.CTState = 1;
                                }
                                else
                                {
                                    entry.CTState = 2;
                                }
                            }
                            entry.CTUploaded = item.getString("severity").matches(entry.getSeverityString());
                            entry.CTCreated = item.getString("dateCreated");
                            entry.CTModified = item.getString("dateModified");
                        }
                    }
                } catch (JSONException e) {e.printStackTrace();}
            }
        };

        // Construct the request
        requestToDo = new RestRequest(request, reply, pe, null, 8, mUserId);
    }

    /**
     * Fetches every status flag of the node. Only the row version and SFUploaded are taken from
     * the matching item. The local active state itself is never changed here.
     */
    public void getStatusFlag(final StatusFlag entry)
    {
        // Define the address and provide header info
        HttpGet request = new HttpGet(base_cloud_url + "node/" + entry.SFNodeDID + "/statusflags");

        // Define a reply object so the request can be filled with information
        RestReply reply = new RestReply();

        // Define the parsing event (if any), a generic runnable for filling information from the rest request is sufficient
        Runnable pe = new Runnable()
        {
            @Override
            public void run()
            {
                RestReply reply = requestToDo.reply;
                // A JSON array is created containing the reply contents
                JSONArray data;
                JSONObject item;
                try {
                    data = new JSONArray(reply.Response);

                    for(int i=0;i<data.length();i++)
                    {
                        item = new JSONObject(data.getString(i));

                        if (item.getString("id").matches(entry.SFDatabaseId))
                        {
                            entry.SFRowVersion = item.getString("rowVersion");
                            entry.SFUploaded = (item.getBoolean("isActive") == entry.SFActive);
                        }
                    }
                } catch (JSONException e) {e.printStackTrace();}
            }
        };

        // Construct the request
        requestToDo = new RestRequest(request, reply, pe, null, 8, mUserId);
    }

    /**
     * usePlannedId selects PlannedNodeDatabaseID instead of NodeDatabaseID for the request path.
     */
    public void getLight(final int id, boolean usePlannedId)
    {
        try {
            // If the node is unknown, no request is built and requestToDo keeps the previous
            // request.
            final Node node = getNode(id);

            // Define the address and provide header info
            HttpGet request;

            if (usePlannedId)
            {
                request = new HttpGet(base_cloud_url + "Node/" + node.PlannedNodeDatabaseID);
            }
            else
            {
                request = new HttpGet(base_cloud_url + "Node/" + node.NodeDatabaseID);
            }

            // Define a reply object so the request can be filled with information
            RestReply reply = new RestReply();

            // Define the parsing event (if any), a generic runnable for filling information from the rest request is sufficient
            Runnable pe = new Runnable() {
                @Override
                public void run() {
                    RestReply reply = requestToDo.reply;
                    Node cloudNode = decodeLight(reply.Response);
                    // An undecodable reply leaves the local node unchanged.
                    if (cloudNode != null)
                        node.syncNode(cloudNode);
                }
            };

            // Construct the request
            requestToDo = new RestRequest(request, reply, pe, null, 8, mUserId);
        } catch (NodeNotFoundError nodeNotFoundError) {
            nodeNotFoundError.printStackTrace();
        }
    }

    /**
     * No request is built for an unknown group, and requestToDo keeps the previous request.
     */
    public void getGroupCloud(final int GroupID, boolean usePlannedId)
    {
        final NodeGroup group = getGroup(GroupID);

        if (group!= null)
        {
            // Define the address and provide header info
            HttpGet request;
            if (usePlannedId)
            {
                request = new HttpGet(base_cloud_url + "Node/" + group.PlannedGroupNodesID);
            }
            else {
                request = new HttpGet(base_cloud_url + "Node/" + group.GroupNodesID);
            }

            // Define a reply object so the request can be filled with information
            RestReply reply = new RestReply();

            // Define the parsing event (if any), a generic runnable for filling information from the rest request is sufficient
            Runnable pe = new Runnable()
            {
                @Override
                public void run()
                {
                    RestReply reply = requestToDo.reply;
                    JSONObject array1;
                    try {
                        array1 = new JSONObject(reply.Response);
                        // The reply is applied only when its type is "Node" and its id equals
                        // GroupNodesID exactly.
                        if(array1.getString("type").matches("Node") && group.GroupNodesID.matches(Pattern.quote(array1.getString("id")))) {
                            group.GroupRowVersion = array1.getString("rowVersion");
                            JSONArray array2 = array1.getJSONArray("children");

                            for (int j = 0; j < array2.length(); j++) {
                                JSONObject array3 = array2.getJSONObject(j);

                                // Light type has been found
                                if (array3.getString("type").matches("WirelessBasicLuminaire")) {

                                    for(Node node : getNodes(group.GroupNodes))
                                    {
                                        // Only the first group node with an exactly equal database
                                        // ID gets the row version.
                                        if (node.NodeDatabaseID.matches(Pattern.quote(array3.getString("id"))))
                                        {
                                            node.NodeRowVersion = array3.getString("rowVersion");
                                            break;
                                        }

                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {e.printStackTrace();}
                }
            };

            // Construct the request
            requestToDo = new RestRequest(request, reply, pe, null, 8, mUserId);
        }
    }

    /**
     * Fills the supplied building in place and returns it. On a JSONException it returns null,
     * although fields read before the failure are already written.
     */
    public RPObject decodeObjectBuilding(String string, RPObject building)
    {
        // General purpose JSON object to fill in the information
        JSONObject object;

        // Try to process the supplied JSON string and return a valid rp object if this succeeds
        try
        {
            // Turn the building data string to a JSON object
            object = new JSONObject(string);

            // Get building data
            building.ObjectName = object.getString("name");

            // isNull is true for both a missing key and a JSON null, and either case gives 0.
            if(!object.isNull("longitude"))
            {
                building.ObjectLongitude = object.getDouble("longitude");
            }
            else
            {
                building.ObjectLongitude = 0;
            }

            if(!object.isNull("latitude"))
            {
                building.ObjectLatitude = object.getDouble("latitude");
            }
            else
            {
                building.ObjectLatitude = 0;
            }

            building.ObjectAddress = object.getString("line1");
            building.ObjectCreated = object.getString("dateCreated");
            building.ObjectModified = object.getString("dateModified");
            // A null logo name leaves the previous ObjectSymbolCloudName unchanged.
            if (!object.isNull("logoFileName"))
            {
                building.ObjectSymbolCloudName = object.getString("logoFileName");
            }

            building.ObjectPostal = object.getString("postalCode");
            building.ObjectCity = object.getString("city");
            building.ObjectCountry = object.getString("country");
            building.ObjectRegion = object.getString("region");
            building.ObjectBuildingID = object.getString("id");
            // 0 means no local row. It stays 0 if neither loop below finds a match.
            building.ObjectID = 0;

            // Check if the object references a row in the buildings database and set the objectID if it exists
            for (RPObject object_old : getAllObjects())
            {
                // Matching uses ObjectProjectID, which this method never reads from the JSON. The
                // caller must set it beforehand.
                if (building.ObjectProjectID.matches(Pattern.quote(object_old.ObjectProjectID)))
                {
                    building.ObjectID = object_old.ObjectID;
                    break;
                }
            }

            // Objects pending deletion are searched second, so a match here overrides a match from
            // the active objects.
            for (RPObject object_old : getAllObjectsToDelete())
            {
                if (building.ObjectProjectID.matches(Pattern.quote(object_old.ObjectProjectID)))
                {
                    building.ObjectID = object_old.ObjectID;
                    break;
                }
            }

            // rowVersion is read last. If it is missing, the lookups above have already run and
            // the method still returns null.
            building.ObjectBuildingRowVersion = object.getString("rowVersion");
        }
        catch (JSONException e)
        {
            // Print out exception if failure occurs
            e.printStackTrace();
            building = null;
        }

        // Return the decoded building
        return building;
    }
}
