package lordetro.rpbluetoothcontrol;

import android.content.Context;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs groups, floor plans and objects with the cloud API. Each call builds one request into
 * requestToDo together with a Runnable that runs on the reply; the callbacks read
 * requestToDo.reply, so they expect requestToDo to still hold the request that created them.
 */
public class BackgroundDataHandler
{
    private ArrayList<ObjectPlan> mPlansDeleting = new ArrayList<>();

    private ArrayList<ObjectPlan> mObjectPlansToDelete = new ArrayList<>();

    /**
     * Plans whose cloud delete is in flight, keyed to the time the delete started, in start order.
     */
    private LinkedHashMap<ObjectPlan, Date> mObjectPlansDeleting = new LinkedHashMap<>();

    private ArrayList<Integer> mObjectsToUpload;

    /**
     * Objects whose upload is in flight, keyed to the time the upload started, in start order.
     */
    private LinkedHashMap<Integer, Date> mObjectsUploading;

    private int mRelevantID = 0;

    RestRequest requestToDo;

    private String base_cloud_url = "https://cloud-api.example/api/";

    private String mUserId;

    private Context mContext;

    public NodeGroup decodeLightGroup(String string, final NodeGroup group)
    {
        try
        {
            JSONObject jsonData = new JSONObject(string);
            // matches() needs the whole string to match, so type must be exactly "Node"; any other
            // type, or a JSON error, returns null.
            if (jsonData.getString("type").matches("Node"))
            {
                int parent = 0;

                group.GroupUploaded = true;
                group.GroupNew = false;
                group.GroupSpecial = false;
                group.GroupPermanent = false;
                // Both the address and the local ID start at 0. The ID stays 0 unless one of the
                // searches below finds an existing group.
                group.GroupAddress = parent;
                group.GroupID = parent;
                group.GroupName = jsonData.getString("name");
                group.GroupProjectID = jsonData.getString("projectId");
                group.GroupNodesID = jsonData.getString("id");
                group.GroupCreated = jsonData.getString("dateCreated");
                group.GroupModified = jsonData.getString("dateModified");
                group.GroupRowVersion = jsonData.getString("rowVersion");
                JSONArray jsonArray2 = jsonData.getJSONArray("children");
                for (int i = 0; i < jsonArray2.length(); i++)
                {
                    JSONObject deviceData = jsonArray2.getJSONObject(i);
                    // Only luminaire children with a non-null networkAddress add a node ID; other
                    // children are ignored.
                    if (deviceData.getString("type").matches("WirelessBasicLuminaire"))
                    {
                        if (!deviceData.isNull("networkAddress"))
                        {
                            group.addNodeId(deviceData.getInt("networkAddress"));
                        }
                    }
                }

                // Reuse the local ID of an existing group that matches by cloud ID, or by name if it has no cloud ID yet
                boolean projectfound = false;

                for (RPObject object : getAllObjects())
                {
                    // Pattern.quote makes this a literal whole-string comparison, so regex
                    // characters in IDs or names cannot change the result.
                    if (object.ObjectProjectID.matches(Pattern.quote(group.GroupProjectID)))
                    {
                        projectfound = true;
                        for (Integer group_old_id : getObjectGroupIDs(object.ObjectID))
                        {
                            NodeGroup group_old = getGroup(group_old_id);

                            if (group.GroupNodesID.matches(Pattern.quote(group_old.GroupNodesID)))
                            {
                                group.GroupID = group_old.GroupID;
                                break;
                            }
                            else if ((group_old.GroupNodesID.isEmpty()) && (group.GroupName.matches(Pattern.quote(group_old.GroupName))))
                            {
                                group.GroupID = group_old.GroupID;
                                break;
                            }
                        }
                        // Only the first object with this project ID is searched, whether or not
                        // one of its groups matched.
                        break;
                    }
                }

                // If no live object owns the project, objects pending deletion are searched,
                // including groups already queued for deletion.
                if (!projectfound)
                {
                    for (RPObject object : getAllObjectsToDelete())
                    {
                        if (object.ObjectProjectID.matches(Pattern.quote(group.GroupProjectID)))
                        {
                            projectfound = true;
                            for (Integer group_old_id : getObjectGroupIDs(object.ObjectID))
                            {
                                NodeGroup group_old = getGroup(group_old_id);

                                if (group.GroupNodesID.matches(Pattern.quote(group_old.GroupNodesID)))
                                {
                                    group.GroupID = group_old.GroupID;
                                    break;
                                }
                                else if ((group_old.GroupNodesID.isEmpty()) && (group.GroupName.matches(Pattern.quote(group_old.GroupName))))
                                {
                                    group.GroupID = group_old.GroupID;
                                    break;
                                }
                            }
                            for (Integer group_old_id : object.ObjectGroupsToDelete)
                            {
                                NodeGroup group_old = getGroup(group_old_id);

                                if (group.GroupNodesID.matches(Pattern.quote(group_old.GroupNodesID)))
                                {
                                    group.GroupID = group_old.GroupID;
                                    break;
                                }
                                else if ((group_old.GroupNodesID.isEmpty()) && (group.GroupName.matches(Pattern.quote(group_old.GroupName))))
                                {
                                    group.GroupID = group_old.GroupID;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }

                // If no object owns the project at all, every group is searched regardless of
                // project.
                if (!projectfound)
                {
                    for (NodeGroup group_old : getAllGroups())
                    {
                        if ((group.GroupNodesID.matches(Pattern.quote(group_old.GroupNodesID))) ||
                                ((group.GroupName.matches(Pattern.quote(group_old.GroupName))) && (group_old.GroupNodesID.isEmpty())))
                        {
                            group.GroupID = group_old.GroupID;
                            break;
                        }
                    }
                }

                return group;
            }
            else
            {
                return null;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public void postProjectNode(final int GroupID, final int ObjectID)
    {
        NodeGroup group = getGroup(GroupID);
        RPObject object = getObject(ObjectID);
        if (group != null &&
                object != null)
        {
            HttpPost request = new HttpPost(base_cloud_url +
                    "node/");
            // Assigned before the body is built from the group.
            group.GroupProjectID = object.ObjectProjectID;
            final NodeGroup finalGroup = group;
            try
            {
                StringEntity se = new StringEntity(createProjectNode(group), "UTF8");
                se.setContentType(new BasicHeader("Content-Type", "application/json"));

                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                request.setEntity(se);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            RestReply reply = new RestReply();

            final int objectId = object.ObjectID;

            Runnable pe = new Runnable()
            {
                @Override
                public void run()
                {
                    RestReply reply = requestToDo.reply;
                    // decodeLightGroup fills finalGroup in place, so cloudGroup is that same
                    // object. GroupID is then set back to the local ID, because the decode resets
                    // it to 0 or to a matched ID.
                    NodeGroup cloudGroup = decodeLightGroup(reply.Response, finalGroup);
                    cloudGroup.GroupID = GroupID;
                    finalGroup.syncGroup(cloudGroup);
                    finalGroup.GroupNew = false;
                    finalGroup.GroupUploaded = true;
                    for (Node node : getNodes(finalGroup.GroupNodes))
                    {
                        node.NodeGroupNodesID = finalGroup.GroupNodesID;
                        // Nodes are flagged for re-upload so they are sent again with the group's
                        // new cloud node ID.
                        node.NodeUploaded = false;
                    }
                    CloudEvent event = new CloudEvent();
                    event.CELogLevel = 0;
                    event.CEDefaultMessage = "Group " + finalGroup.GroupName + " Created";
                    if (mContext != null)
                    {
                        event.CEDefaultMessage = mContext.getString(R.string.event_created_group, finalGroup.GroupName);
                    }
                    // The Unix time is in seconds and Date takes milliseconds, so 1,700,000,000 s
                    // becomes 1,700,000,000,000 ms. It is formatted in GMT without a zone suffix.
                    Date st = new Date(getCurrentUnixTime() * 1000);
                    SimpleDateFormat stF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    stF.setTimeZone(TimeZone.getTimeZone("GMT"));
                    event.CETimeStampUTC = stF.format(st);
                    event.CETimeStampGatewayUTC = stF.format(st);
                    RPObject object = getObject(objectId);
                    event.CEProjectDID = object.ObjectProjectID;
                    event.CENodeDID = finalGroup.GroupNodesID;
                    event.CENodeEvent = true;
                    event.CEObjectId = objectId;
                    // The event is created before the status check, whatever the reply code.
                    createEvent(event);
                    // The upload only succeeds on 200 or 201.
                    finishGroupUpload(GroupID, reply.Code == 200 || reply.Code == 201);
                }
            };

            requestToDo = new RestRequest(request, reply, pe, null, 0, mUserId);
        }
    }

    public void deleteProjectNode(final int GroupID, final int ObjectID)
    {
        final NodeGroup group = getGroup(GroupID);
        final RPObject object = getObject(ObjectID);
        if (object != null &&
                group != null)
        {
            HttpDelete request = new HttpDelete(base_cloud_url + "Node/" +
                    group.GroupNodesID);

            RestReply reply = new RestReply();

            int objectId = object.ObjectID;

            Runnable pe = new Runnable()
            {
                @Override
                public void run()
                {
                    RestReply reply = requestToDo.reply;
                    if (object.ObjectGroupsToDelete.contains(GroupID))
                    {
                        // The element is removed by its index from indexOf. On a List,
                        // remove(GroupID) with an int would remove by position, not by value.
                        object.ObjectGroupsToDelete.remove(object.ObjectGroupsToDelete.indexOf(GroupID));
                    }
                    // A missing node (404) also counts as deleted
                    finishGroupUpload(GroupID, (reply.Code == 404 || reply.Code == 204));
                }
            };

            requestToDo = new RestRequest(request, reply, pe, null, 1, mUserId);
        }
    }

    /**
     * Only plans queued in mObjectPlansToDelete are started. The plan enters the in-flight map
     * before the request is made, so finishPlanDelete can find it.
     */
    public void startPlanDelete(final ObjectPlan plan)
    {
        if (mObjectPlansToDelete.contains(plan))
        {
            mObjectPlansToDelete.remove(plan);
            mObjectPlansDeleting.put(plan, getDate());
            deleteCloudPlan(plan);
        }
    }

    public void deleteCloudPlan(final ObjectPlan plan)
    {
        HttpDelete request = new HttpDelete(base_cloud_url + "floorplan/" +
                plan.ObjectPlanCloudID);

        RestReply reply = new RestReply();

        Runnable pe = new Runnable()
        {
            @Override
            public void run()
            {
                RestReply reply = requestToDo.reply;
                finishPlanDelete(plan, (reply.Code == 404 || reply.Code == 204));
            }
        };

        requestToDo = new RestRequest(request, reply, pe, null, 1,mUserId);
    }

    /**
     * Replies for plans that are not in flight are ignored. On failure the plan leaves the
     * in-flight map, stays in mPlansDeleting and is not queued again.
     */
    public void finishPlanDelete(ObjectPlan plan, boolean success)
    {
        if (mObjectPlansDeleting.containsKey(plan))
        {
            mObjectPlansDeleting.remove(plan);
            if (success)
            {
                mPlansDeleting.remove(plan);
            }
        }
    }

    /**
     * Only queued IDs are uploaded; each one moves from the queue to the in-flight map with its
     * start time.
     */
    public void startObjectUpload(int ID)
    {
        if (mObjectsToUpload.contains(ID))
        {
            mRelevantID = ID;
            mObjectsToUpload.remove(mObjectsToUpload.indexOf(ID));
            mObjectsUploading.put(ID, getDate());
            uploadObject(ID);
        }
    }

    /**
     * Sends at most one request per call. A new object posts its building first, then its project.
     * A deleted object deletes its project first and then its building, unless it has no project
     * or the project is already deleted. Any other object posts its project if it has no project
     * ID, puts the project until it is uploaded, and then puts the building.
     */
    public void uploadObject(int ID)
    {
        RPObject object = getObject(ID);
        mRelevantID = ID;

        if (object.ObjectNew)
        {
            if (object.ObjectBuildingID.isEmpty())
            {
                postBuilding(ID);
            }
            else if (object.ObjectProjectID.isEmpty())
            {
                postProject(7, object, false);
            }
            else
            {
                // The object already has both cloud IDs, so no request is sent and only the flag
                // is cleared.
                object.ObjectNew = false;
            }
        }
        else if (object.ObjectToDelete)
        {
            if ((object.ObjectProjectID.isEmpty()) || ( object.ObjectProjectDeleted))
            {
                deleteBuilding(ID);
            }
            else
            {
                deleteProject(ID);
            }
        }
        else
        {
            if (object.ObjectProjectID.isEmpty())
            {
                postProject(8, object, true);
            }
            else if (object.ObjectProjectUploaded)
            {
                putBuilding(ID);
            }
            else
            {
                putProject(8, ID);
            }
        }
    }

    public void putProject(final int Tag, final int id)
    {
        final RPObject object = getObject(id);
        if (object != null)
        {
            HttpPut request = new HttpPut(base_cloud_url +
                    "Project/" + object.ObjectProjectID);

            try
            {
                StringEntity se = new StringEntity(codeObjectProject(object, false, true, false), "UTF8");
                se.setContentType(new BasicHeader("Content-Type", "application/json"));

                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                request.setEntity(se);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            RestReply reply = new RestReply();

            final int objectId = object.ObjectID;

            Runnable pe = new Runnable()
            {
                @Override
                public void run()
                {
                    RestReply reply = requestToDo.reply;
                    // Tag 5 only stores the new row version. Tags other than 5 and 8 leave the
                    // object unchanged and go straight to finishing the upload.
                    if (Tag == 5)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(reply.Response);
                            object.ObjectProjectRowVersion = jsonObject.getString("rowVersion");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if (Tag == 8)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(reply.Response);
                            object.ObjectProjectRowVersion = jsonObject.getString("rowVersion");
                            object.ObjectProjectUploaded = true;
                            if (!jsonObject.isNull("floorMaps"))
                            {
                                JSONArray array2 = jsonObject.getJSONArray("floorMaps");

                                for (int j = 0; j < array2.length(); j++)
                                {
                                    JSONObject planData = array2.getJSONObject(j);
                                    ObjectPlan cloudPlan = decodeFloorPlan(planData.toString());
                                    ArrayList<ObjectPlan> plans = new ArrayList<>(object.ObjectPlans.values());
                                    boolean planFound = false;

                                    // Match local plans by cloud ID first, then by name; otherwise add the cloud plan
                                    for (ObjectPlan plan : plans)
                                    {
                                        // A local plan with an empty cloud ID only matches an
                                        // empty cloud ID, so such plans fall through to the name
                                        // match below.
                                        if (plan.ObjectPlanCloudID.matches(Pattern.quote(cloudPlan.ObjectPlanCloudID)))
                                        {
                                            planFound = true;
                                            plan.ObjectPlanCloudID = cloudPlan.ObjectPlanCloudID;
                                            plan.ObjectPlanRowVersion = cloudPlan.ObjectPlanRowVersion;
                                            plan.ObjectPlanCreated = cloudPlan.ObjectPlanCreated;
                                            plan.ObjectPlanModified = cloudPlan.ObjectPlanModified;
                                            plan.ObjectPlanNew = false;
                                            plan.ObjectPlanUploaded = true;
                                            break;
                                        }
                                    }

                                    if (!planFound)
                                    {
                                        for (ObjectPlan plan : plans)
                                        {
                                            if (plan.ObjectPlanName.matches(Pattern.quote(cloudPlan.ObjectPlanName)))
                                            {
                                                planFound = true;
                                                plan.ObjectPlanCloudID = cloudPlan.ObjectPlanCloudID;
                                                plan.ObjectPlanRowVersion = cloudPlan.ObjectPlanRowVersion;
                                                plan.ObjectPlanCreated = cloudPlan.ObjectPlanCreated;
                                                plan.ObjectPlanModified = cloudPlan.ObjectPlanModified;
                                                plan.ObjectPlanNew = false;
                                                plan.ObjectPlanUploaded = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!planFound)
                                    {
                                        // A cloud plan with no local match gets a new local ID
                                        // from the object and is stored as already uploaded.
                                        cloudPlan.ObjectPlanID = object.newPlanId();
                                        cloudPlan.ObjectPlanNew = false;
                                        cloudPlan.ObjectPlanUploaded = true;
                                        object.ObjectPlans.put(cloudPlan.ObjectPlanID, cloudPlan);
                                    }
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        // This runs outside the try, so the building is flagged for re-upload even
                        // if parsing the reply failed. ObjectProjectUploaded is only set when the
                        // row version was parsed.
                        object.ObjectBuildingUploaded = false;
                    }
                    // Success depends only on the reply code, not on whether the body parsed.
                    finishObjectProjectUpload(objectId,
                            reply.Code == 200 || reply.Code == 201, false);
                }
            };

            requestToDo = new RestRequest(request, reply, pe, null, 3, mUserId);
        }
    }

    public void putBuilding(final int id)
    {
        final RPObject object = getObject(id);
        if (object != null)
        {
            HttpPut request = new HttpPut(base_cloud_url + "Building/" +
                    object.ObjectBuildingID);

            try
            {
                StringEntity se = new StringEntity(codeObjectBuilding(object), "UTF8");
                se.setContentType(new BasicHeader("Content-Type", "application/json"));

                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                request.setEntity(se);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            RestReply reply = new RestReply();

            final int objectId = object.ObjectID;

            Runnable pe = new Runnable()
            {
                @Override
                public void run()
                {
                    RestReply reply = requestToDo.reply;
                    try
                    {
                        JSONObject jsonObject = new JSONObject(reply.Response);
                        String id = jsonObject.getString("id");
                        // The returned row version is written to every object that shares this
                        // building ID, not only to the uploaded one. The loop variable shadows the
                        // outer object.
                        for (RPObject object : getAllObjects())
                        {
                            if (object.ObjectBuildingID.matches(Pattern.quote(id)))
                            {
                                object.ObjectBuildingRowVersion = jsonObject.getString("rowVersion");
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // Success depends only on the reply code, so a body that fails to parse still
                    // counts as success on 200 or 201.
                    finishObjectBuildingUpload(objectId,(reply.Code == 200 || reply.Code == 201), false);
                }
            };

            requestToDo = new RestRequest(request, reply, pe, null, 3, mUserId);
        }
    }

}
