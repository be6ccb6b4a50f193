/*
 * Keeps one user's lighting data (nodes keyed by network address, groups and objects keyed by
 * local IDs, errors and pending events), reads and writes it inside a shared JSON document, and
 * mirrors it to a REST cloud. checkForUploads rebuilds per-kind queues from the entities' flags.
 * Each nextUpload call then walks those queues in a fixed priority and calls one start method,
 * which moves the entry into an uploading map stamped with getDate and builds a RestRequest. That
 * request's callback runs on the reply and calls a finish method, which releases the entry and
 * either marks the entity uploaded or queues it again. Encoders and decoders translate between the
 * entities and the cloud's JSON, finding a node's project through the first non-special group
 * holding it or, failing that, the object listing that group; deleted nodes, groups and objects
 * wait in Deleting maps, which the getters search first, until their cloud delete succeeds.
 */
package lordetro.rpbluetoothcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class object to send cloud data in background
 *
 * Syncs groups, floor plans and objects with the cloud API. Each call builds one request into
 * requestToDo together with a Runnable that runs on the reply; the callbacks read
 * requestToDo.reply, so they expect requestToDo to still hold the request that created them.
 *
 * Converts local buildings and projects to and from cloud json, and prepares cloud delete
 * requests.
 *
 * Builds the JSON strings for single lights and for light groups. Every custom field carries the
 * same nodeId, projectId and timestamps as the light itself.
 *
 * Holds the cloud sync state for objects and events. Each kind of upload moves an ID from a
 * to-upload list into an uploading map, stamped with the start time, and takes it out again when
 * the reply callback runs. requestToDo holds the one request built most recently.
 *
 * Builds the REST requests that sync events, status flags, tickets, terms, floorplans, nodes and
 * buildings with the cloud. Each request method stores one request in requestToDo and replaces the
 * one before it. Each parsing runnable reads its reply through requestToDo when it runs, so a
 * request's runnable must run before another method replaces requestToDo.
 *
 * This class handles all functions and data needed to display stuff and handles some interaction easily.
 */
public class BackgroundDataHandler {
    /**
     * Base addresses for environment numbers 0 to 2 in setEnvironment; base_cloud_url starts at
     * the production one. Every request URL is built by plain concatenation of the base and a path
     * such as "Node/" plus a cloud ID, so each base has to end with a slash, otherwise the first
     * path segment would be glued onto the last segment of the base.
     */
    private static final String BASE_CLOUD_URL_PROD = "https://cloud-prod.example/api/";
    private static final String BASE_CLOUD_URL_STA = "https://cloud-staging.example/api/";
    private static final String BASE_CLOUD_URL_DEV = "https://cloud-dev.example/api/";

    /**
     * Further bases, selected by environment numbers 3 and 4 in setEnvironment; they follow the
     * same trailing-slash rule as the three above, since request paths are appended to them
     * unchanged.
     */
    private static final String BASE_CLOUD_URL_LINX_DE = "https://brand-de.example/api/";
    private static final String BASE_CLOUD_URL_LINX_COM = "https://brand-com.example/api/";

    /**
     * Read by loadEverything from the top level of the stored document, next to the per-user
     * entries; when it is absent or JSON null the environment falls back to DEFAULT_ENVIRONMENT.
     * saveEverything does not write this key, so whatever value the content already carries is
     * kept across saves.
     */
    private static final String JSON_KEY_DATA_STORAGE_ENVIRONMENT = "dataStorage_Environment";
    /**
     * Keys inside one user's entry. loadEverything reads the node, group, object, error and event
     * keys with getJSONArray, the settings key with getString and the two ID keys with getInt. A
     * user entry lacking any of them throws JSONException, and loading stops at that step; the
     * plans-deleting key is the only one checked for presence first.
     */
    private static final String JSON_KEY_DATA_STORAGE_NODES = "dataStorage_Nodes";
    private static final String JSON_KEY_DATA_STORAGE_GROUPS = "dataStorage_Groups";
    private static final String JSON_KEY_DATA_STORAGE_OBJECTS = "dataStorage_Objects";
    private static final String JSON_KEY_DATA_STORAGE_KEYS = "dataStorage_Keys";
    private static final String JSON_KEY_DATA_STORAGE_ERRORS = "dataStorage_Errors";
    private static final String JSON_KEY_DATA_STORAGE_SETTINGS = "dataStorage_Settings";
    /**
     * Written by saveEverything at the top level, outside every user entry, with the current
     * settings each time a save gets that far; loadEverything never reads it back.
     */
    private static final String JSON_KEY_DATA_STORAGE_LAST_SETTINGS = "dataStorage_Last_Settings";
    private static final String JSON_KEY_DATA_STORAGE_EVENTS = "dataStorage_Events";
    /**
     * Outer key for the pending plan deletions. Each array element is an object holding the plan's
     * own JSON text under the inner PLAN key, rather than the plan text itself, and loadEverything
     * unwraps it the same way.
     */
    private static final String JSON_KEY_DATA_STORAGE_PLANS_DELETE = "dataStorage_PlansDeleting";
    private static final String JSON_KEY_DATA_STORAGE_PLANS_DELETE_PLAN = "dataStorage_PlansDeletingPlan";
    /**
     * Hold mGroupID and mObjectID, so local IDs handed out by newGroup and newObject keep counting
     * from where they were after a reload instead of starting at zero again.
     */
    private static final String JSON_KEY_DATA_STORAGE_GROUP_ID = "dataStorage_GroupID";
    private static final String JSON_KEY_DATA_STORAGE_OBJECT_ID = "dataStorage_ObjectID";

    /**
     * Environment used when the stored document has no environment key; setEnvironment maps 2 to
     * BASE_CLOUD_URL_PROD.
     */
    private static final int DEFAULT_ENVIRONMENT = 2;

    /**
     * Name of the setting (a system property) with the address of the cloud to use instead of the
     * environments' own, e.g. "http://127.0.0.1:8080". Empty means the environments' hosts.
     */
    public static final String CLOUD_URL_SETTING = "rp.cloud.url";

    /**
     * These carry the same numbers as the Tag argument of postProject and putProject. uploadObject
     * passes 7 when it posts the project of a new object, and 8 when it posts or updates the
     * project of an existing object. putProject's reply handler also has a branch for 5, which
     * only stores the new row version.
     */
    public static final int CLOUD_TAG_NEW_OBJECT = 7;
    public static final int CLOUD_TAG_UPDATE_OBJECT = 8;
    public static final int CLOUD_TAG_UPDATE_GROUP = 5;

    /**
     * Each new request overwrites this field, and the reply callbacks read their reply from
     * whatever request it holds when they run.
     * Holds only the most recently built request. Fetch it with getRequestToDo before calling
     * another request method.
     */
    RestRequest requestToDo;

    /**
     * Replaced as a whole by loadEverything. checkForUploads reads its two agreement-uploaded
     * flags to queue terms, and startTermsUpload reads the agreement values and versions.
     * finishTermsUpload sets the uploaded flags on success, so later passes stop queueing the
     * terms.
     */
    private RPSettings mSettings;
    // flag used to determine which objects are in the queue and to upload
    private LinkedHashMap<Integer, Node> mNodes; //id -> node
    /**
     * Live groups keyed by GroupID, live objects keyed by ObjectID. deleteGroup and deleteObject
     * move entries known to the cloud into the matching Deleting map, and getGroup and getObject
     * look there first, so pending deletions can still be reached by ID.
     */
    private LinkedHashMap<Integer, NodeGroup> mGroups; //id -> Group
    private LinkedHashMap<Integer, RPObject> mObjects; //id -> Object
    /**
     * Plans waiting for a cloud DELETE. saveEverything persists this list and loadEverything
     * restores it. An entry leaves only through finishPlanDelete after a successful reply, so a
     * failed delete is tried again on a later pass.
     */
    private ArrayList<ObjectPlan> mPlansDeleting = new ArrayList<>();
    /**
     * Rebuilt on every checkForUploads pass from mPlansDeleting, skipping plans already present
     * here or in mObjectPlansDeleting; nextUpload takes its first element.
     */
    private ArrayList<ObjectPlan> mObjectPlansToDelete = new ArrayList<>();
    /**
     * Plans whose DELETE request has been built, with the time it started. While this map is
     * non-empty, nextUpload starts no object, symbol, plan, floor, event, flag or ticket upload.
     */
    private LinkedHashMap<ObjectPlan, Date> mObjectPlansDeleting = new LinkedHashMap<>();
    // Private member for term upload control
    private boolean mTermsMarketingToUpload = false; //The marketing term was yet not uploaded to cloud
    private boolean mTermsUsageToUpload = false; //The usage term was yet not uploaded to cloud

    /**
     * Next candidates for local IDs: newGroup hands out mGroupID as it stands, while newObject
     * skips 0 and IDs already taken. Both are saved and reloaded with the rest of the user entry.
     */
    private int mGroupID = 0;
    private int mObjectID = 0;

    /**
     * Nodes, groups and objects taken out of the live maps but still present in the cloud.
     * checkForUploads queues each of them ahead of live entries of the same kind, and the finish
     * methods remove an entry once its delete succeeds.
     */
    private LinkedHashMap<Integer, Node> mNodesDeleting; //id -> Node to delete
    private LinkedHashMap<Integer, NodeGroup> mGroupsDeleting;
    private LinkedHashMap<Integer, RPObject> mObjectsDeleting;
    /**
     * Errors keyed by errorID. loadEverything leaves out entries whose code is ERROR_TESTLOG, so
     * such entries disappear from the stored document at the next save; getErrors hands out this
     * map itself.
     */
    private LinkedHashMap<Integer, NodeError> mErrors;
    /**
     * Used only for localized event messages: each place that builds a CloudEvent checks it for
     * null and keeps the English default text when it is null.
     */
    private Context mContext;
    /**
     * Set by loadEverything; it names the user entry that is read and is passed to every
     * RestRequest built here.
     */
    private String mUserId;

    /**
     * The ToUpload lists are rebuilt on each checkForUploads pass. The matching Uploading maps are
     * checked before adding so that an entry is not queued twice.
     * A failed upload is appended again at the tail, so an ID can come back into this list after
     * it has been started.
     */
    private ArrayList<Integer> mNodesToUpload;
    private ArrayList<Integer> mGroupsToUpload;
    private ArrayList<Integer> mObjectsToUpload;
    private ArrayList<Integer> mObjectSymbolsToUpload;
    private ArrayList<Integer> mObjectPlansToUpload;
    private ArrayList<Integer> mObjectFloorToUpload;
    /**
     * Events are persisted: saveEverything writes this list together with the keys of
     * mEventsUploading, and loadEverything reads them all back into this list, so an event is kept
     * until an upload reply confirms it.
     */
    private ArrayList<CloudEvent> mEventsToUpload;
    /**
     * Flags and tickets are collected only from nodes already uploaded, and checkForUploads copies
     * the node's cloud database ID onto each one as it is queued.
     */
    private ArrayList<StatusFlag> mStatusFlagsToUpload;
    private ArrayList<CloudTicket> mTicketsToUpload;

    // Entries currently uploading, with the time their upload started
    private LinkedHashMap<Integer, Date> mNodesUploading;
    private LinkedHashMap<Integer, Date> mNodeConfigsUploading;
    private LinkedHashMap<Integer, Date> mGroupsUploading;
    /**
     * Objects whose upload is in flight, keyed to the time the upload started, in start order.
     * Object IDs with an upload in progress, mapped to a Date.
     */
    private LinkedHashMap<Integer, Date> mObjectsUploading;
    private LinkedHashMap<Integer, Date> mStatusUploading;
    private LinkedHashMap<Integer, Date> mObjectSymbolsUploading;
    private LinkedHashMap<Integer, Date> mObjectPlansUploading;
    private LinkedHashMap<Integer, Date> mObjectFloorsUploading;
    /**
     * Keyed by the event, flag or ticket object itself, so membership tests here and in the
     * matching ToUpload lists rely on those classes' equals and hashCode.
     */
    private LinkedHashMap<CloudEvent, Date> mEventsUploading;
    private LinkedHashMap<StatusFlag, Date> mStatusFlagsUploading;
    private LinkedHashMap<CloudTicket, Date> mTicketsUploading;

    /**
     * Non-null from startTermsUpload until finishTermsUpload runs. nextUpload treats a non-null
     * date as a running upload and returns true without starting anything else, and
     * finishTermsUpload ignores a reply when the date is already null.
     */
    private Date mTermsMarketingUploading; //This variable is currently uploading this version to the cloud
    private Date mTermsUsageUploading; //This variable is currently uploading this version to the cloud

    /**
     * ID most recently passed to a node, group, object, symbol, plan or floor start or upload
     * method, or to getProject; event, flag, ticket and terms uploads leave it unchanged. Read
     * through getRelevantID.
     */
    private int mRelevantID = 0;

    /**
     * Set by the reply handler of getProject to the decoded project and read through
     * getTempObject; it stays null until such a reply has been handled.
     */
    private RPObject tempObject;

    /**
     * Set by uploadTicket and uploadStatusFlag to the entry whose request was just built, before
     * any reply arrives.
     */
    private CloudTicket mRelevantTicket;
    private StatusFlag mRelevantFlag;

    // instance of REST
    private String base_cloud_url = BASE_CLOUD_URL_PROD; //path to the cloud API

    /**
     * Creates every map and queue empty, along with default settings. Nothing is loaded or queued
     * until loadEverything and checkForUploads run, and the base URL stays at production until
     * setEnvironment is called. The context may be null, since event builders check it before
     * looking up strings.
     */
    public BackgroundDataHandler(Context context){
        mContext = context;
        mSettings = new RPSettings();
        mNodes = new LinkedHashMap<>();
        mGroups = new LinkedHashMap<>();
        mObjects = new LinkedHashMap<>();
        mNodesDeleting = new LinkedHashMap<>();
        mGroupsDeleting = new LinkedHashMap<>();
        mObjectsDeleting = new LinkedHashMap<>();
        mErrors = new LinkedHashMap<>();
        mNodesToUpload = new ArrayList<>();
        mGroupsToUpload = new ArrayList<>();
        mObjectsToUpload = new ArrayList<>();
        mObjectSymbolsToUpload = new ArrayList<>();
        mObjectPlansToUpload = new ArrayList<>();
        mObjectFloorToUpload = new ArrayList<>();
        mEventsToUpload = new ArrayList<>();
        mStatusFlagsToUpload = new ArrayList<>();
        mTicketsToUpload = new ArrayList<>();
        mNodesUploading = new LinkedHashMap<>();
        mNodeConfigsUploading = new LinkedHashMap<>();
        mGroupsUploading = new LinkedHashMap<>();
        mObjectsUploading = new LinkedHashMap<>();
        mStatusUploading = new LinkedHashMap<>();
        mObjectSymbolsUploading = new LinkedHashMap<>();
        mObjectPlansUploading = new LinkedHashMap<>();
        mObjectFloorsUploading = new LinkedHashMap<>();
        mEventsUploading = new LinkedHashMap<>();
        mStatusFlagsUploading = new LinkedHashMap<>();
        mTicketsUploading = new LinkedHashMap<>();
    }

    /**
     * Reads one user's data from a stored JSON document whose top level holds one entry per user.
     * mUserId is set before anything else, so even empty content, or content without this user,
     * changes which user later requests carry. The node, group, object and error maps are added to
     * without being cleared, so a second load merges entries and a repeated key takes the newer
     * value. The event list and the plans-deleting list are cleared before being refilled.
     */
    public void loadEverything(String content, String user){
        mUserId = user;
        if (!content.isEmpty()){
            try {
                JSONObject main = new JSONObject(content);
                // isNull is true both for an absent key and for an explicit JSON null, so either
                // case skips the whole load, the environment included.
                if (!main.isNull(mUserId)){
                    int st_env = DEFAULT_ENVIRONMENT;
                    if (!main.isNull(JSON_KEY_DATA_STORAGE_ENVIRONMENT)){
                        st_env = main.getInt(JSON_KEY_DATA_STORAGE_ENVIRONMENT);
                    }
                    // The environment is applied only inside this branch, so content lacking this
                    // user's entry leaves the current base URL as it is.
                    setEnvironment(st_env);
                    JSONObject jso = main.getJSONObject(user);
                    // Settings are stored as a JSON string inside the user entry, so getString is
                    // used rather than getJSONObject.
                    mSettings = RPSettings.fromJson(jso.getString(JSON_KEY_DATA_STORAGE_SETTINGS));
                    JSONArray jsa = jso.getJSONArray(JSON_KEY_DATA_STORAGE_NODES);
                    for (int i = 0; i < jsa.length(); i++){
                        Node n = Node.fromJson(jsa.getString(i));
                        // Entries are keyed by their own fields, so an entry whose key already
                        // exists, from an earlier load or from a duplicate in the array, replaces
                        // the older one; the same holds for groups, objects and errors below.
                        mNodes.put(n.NodeNetworkAddress, n);
                    }
                    jsa = jso.getJSONArray(JSON_KEY_DATA_STORAGE_GROUPS);
                    for (int i = 0; i < jsa.length(); i++){
                        NodeGroup n = NodeGroup.fromJson(jsa.getString(i));
                        mGroups.put(n.GroupID, n);
                    }
                    jsa = jso.getJSONArray(JSON_KEY_DATA_STORAGE_OBJECTS);
                    for (int i = 0; i < jsa.length(); i++){
                        RPObject n = RPObject.fromJson(jsa.getString(i));
                        mObjects.put(n.ObjectID, n);
                    }
                    jsa = jso.getJSONArray(JSON_KEY_DATA_STORAGE_ERRORS);
                    for (int i = 0; i < jsa.length(); i++){
                        NodeError n = NodeError.fromJson(jsa.getString(i));
                        // Test-log errors are skipped, so they are not in mErrors and are not
                        // written back by saveEverything.
                        if (n.errorCode!=NodeError.ERROR_TESTLOG)
                            mErrors.put(n.errorID, n);
                    }
                    // The only optional array: when it is absent, mPlansDeleting keeps whatever it
                    // already held; when present, it replaces the list.
                    if (!jso.isNull(JSON_KEY_DATA_STORAGE_PLANS_DELETE)){
                        mPlansDeleting.clear();
                        jsa = jso.getJSONArray(JSON_KEY_DATA_STORAGE_PLANS_DELETE);
                        for (int i = 0; i < jsa.length(); i++){
                            JSONObject x = jsa.getJSONObject(i);
                            ObjectPlan op = ObjectPlan.fromJson(x.getString(JSON_KEY_DATA_STORAGE_PLANS_DELETE_PLAN));
                            mPlansDeleting.add(op);
                        }
                    }
                    // Cleared first so loading twice does not duplicate events. The saved array
                    // includes events that were in flight at save time, so those are queued and
                    // sent again from here.
                    mEventsToUpload.clear();
                    jsa = jso.getJSONArray(JSON_KEY_DATA_STORAGE_EVENTS);
                    for (int i = 0; i < jsa.length(); i++){
                        CloudEvent ce = CloudEvent.fromJson(jsa.getString(i));
                        mEventsToUpload.add(ce);
                    }
                    // Read last: a failure in any earlier step leaves both ID counters at their
                    // previous values.
                    mGroupID =  jso.getInt(JSON_KEY_DATA_STORAGE_GROUP_ID);
                    mObjectID = jso.getInt(JSON_KEY_DATA_STORAGE_OBJECT_ID);

                }
            } catch (JSONException e) {
                // A JSONException ends the load at the failing step. Maps already filled stay
                // filled, later steps are skipped and the method returns normally, so a caller
                // cannot tell a partial load from a complete one.
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the live state into the user's entry of content and returns the new document text.
     * Empty content is returned unchanged, and so is content that cannot be parsed or has no entry
     * for user, since getJSONObject(user) then throws and the catch falls through to return
     * content. Only the live maps are written: nodes, groups and objects waiting in the Deleting
     * maps are not saved, and neither are any queues except events and plan deletions.
     */
    public String saveEverything(String content, String user){
        if (content.isEmpty())
            return content;
        try{
            JSONObject main = new JSONObject(content);
            JSONArray nodArray = new JSONArray();
            JSONArray grpArray = new JSONArray();
            JSONArray objArray = new JSONArray();
            JSONArray errArray = new JSONArray();
            Node n; NodeGroup g; RPObject o;
            NodeError e;
            for (Map.Entry<Integer, Node> entry : mNodes.entrySet()){
                n = entry.getValue();
                nodArray.put(n.toJson());
            }
            for (Map.Entry<Integer, NodeGroup> entry : mGroups.entrySet()){
                g = entry.getValue();
                grpArray.put(g.toJson());
            }
            for (Map.Entry<Integer, RPObject> entry : mObjects.entrySet()){
                o = entry.getValue();
                objArray.put(o.toJson());
            }
            for (Map.Entry<Integer, NodeError> entry : mErrors.entrySet()){
                e = entry.getValue();
                errArray.put(e.toJson());
            }
            // Written at the top level, beside the user entries, each time a save gets this far.
            main.put(JSON_KEY_DATA_STORAGE_LAST_SETTINGS, mSettings.toJson());
            // Throws when content has no entry for this user, so saving never creates a user
            // entry; the document must already contain one.
            JSONObject jso = main.getJSONObject(user);
            jso.put(JSON_KEY_DATA_STORAGE_SETTINGS, mSettings.toJson());
            jso.put(JSON_KEY_DATA_STORAGE_NODES, nodArray);
            jso.put(JSON_KEY_DATA_STORAGE_GROUPS, grpArray);
            jso.put(JSON_KEY_DATA_STORAGE_OBJECTS, objArray);
            jso.put(JSON_KEY_DATA_STORAGE_ERRORS, errArray);
            jso.put(JSON_KEY_DATA_STORAGE_GROUP_ID, mGroupID);
            jso.put(JSON_KEY_DATA_STORAGE_OBJECT_ID, mObjectID);
            // In-flight events are saved after queued ones, so an event whose upload started but
            // was not yet confirmed is restored into mEventsToUpload on the next load and sent
            // again.
            JSONArray evArr = new JSONArray();
            for (CloudEvent ev : mEventsToUpload){
                evArr.put(ev.toJson());
            }
            for (Map.Entry<CloudEvent, Date> entry : mEventsUploading.entrySet()) {
                CloudEvent ev = entry.getKey();
                evArr.put(ev.toJson());
            }
            jso.put(JSON_KEY_DATA_STORAGE_EVENTS, evArr);
            JSONArray plArr = new JSONArray();
            for (ObjectPlan op : mPlansDeleting){
                JSONObject jsx = new JSONObject();
                jsx.put(JSON_KEY_DATA_STORAGE_PLANS_DELETE_PLAN, op.toJson());
                plArr.put(jsx);
            }
            jso.put(JSON_KEY_DATA_STORAGE_PLANS_DELETE, plArr);
            // jso is the object already stored under user, so this put keeps the same entry in
            // place.
            main.put(user, jso);
            return main.toString();
        } catch (JSONException e){
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Draws 0..15 from a new Random and returns the matching lowercase hexadecimal digit, e.g. 11
     * gives "b" and 15 gives "f". Every value in range has a branch, so the empty initial string
     * is never returned.
     */
    public String createRandomChar(){
        String Char = "";
        int rand = new Random().nextInt(16);
        if (rand == 0)
            Char = "0";
        else if (rand == 1)
            Char = "1";
        else if (rand == 2)
            Char = "2";
        else if (rand == 3)
            Char = "3";
        else if (rand == 4)
            Char = "4";
        else if (rand == 5)
            Char = "5";
        else if (rand == 6)
            Char = "6";
        else if (rand == 7)
            Char = "7";
        else if (rand == 8)
            Char = "8";
        else if (rand == 9)
            Char = "9";
        else if (rand == 10)
            Char = "a";
        else if (rand == 11)
            Char = "b";
        else if (rand == 12)
            Char = "c";
        else if (rand == 13)
            Char = "d";
        else if (rand == 14)
            Char = "e";
        else if (rand == 15)
            Char = "f";

        return Char;
    }

    /**
     * Builds a 36-character identifier from 32 random hex digits in groups of 8, 4, 4, 4 and 12
     * joined by hyphens, the textual layout of a UUID. Every digit is random, including those a
     * UUID reserves for version and variant, and nothing here compares the result with existing
     * IDs.
     */
    public String createRandomId(){
        String id = "";
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += "-";
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += "-";
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += "-";
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += "-";
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        id += createRandomChar();
        return id;
    }

    /**
     * Returns mRelevantID, the last ID a start or upload method or getProject worked on; it does
     * not change when a reply arrives.
     */
    public int getRelevantID() {
        return mRelevantID;
    }

    /**
     * Returns the project decoded by the latest handled getProject reply, or null before any such
     * reply.
     */
    public RPObject getTempObject() {
        return tempObject;
    }

    /**
     * Return the flag or ticket most recently handed to uploadStatusFlag or uploadTicket. The
     * field is set when the request is built, so it may point to an entry whose reply is still
     * pending.
     */
    public StatusFlag getRelevantFlag() {
        return mRelevantFlag;
    }

    public CloudTicket getRelevantTicket(){
        return mRelevantTicket;
    }

    /**
     * Resets upload bookkeeping. Every queue and uploading map is emptied and both terms dates are
     * cleared, so replies arriving later find no uploading entry and their finish methods change
     * nothing. Events are the exception: queued ones stay and in-flight ones are moved back into
     * the queue. The terms ToUpload flags and mPlansDeleting are not touched, so pending terms and
     * plan deletions survive.
     */
    public void clearUploads() {
        mNodesToUpload.clear();
        mGroupsToUpload.clear();
        mObjectsToUpload.clear();
        mObjectSymbolsToUpload.clear();
        mObjectFloorToUpload.clear();
        mObjectPlansToUpload.clear();
        mObjectPlansToDelete.clear();
        // Has to run before mEventsUploading is cleared below; in the other order every in-flight
        // event would be lost.
        mEventsToUpload.addAll(mEventsUploading.keySet());
        mStatusFlagsToUpload.clear();
        mTicketsToUpload.clear();
        mNodesUploading.clear();
        mNodeConfigsUploading.clear();
        mGroupsUploading.clear();
        mObjectsUploading.clear();
        mStatusUploading.clear();
        mObjectSymbolsUploading.clear();
        mObjectPlansUploading.clear();
        mObjectFloorsUploading.clear();
        mObjectPlansDeleting.clear();
        mEventsUploading.clear();
        mStatusFlagsUploading.clear();
        mTicketsUploading.clear();
        mTermsMarketingUploading = null;
        mTermsUsageUploading = null;
    }

    /**
     * Rebuilds every upload queue from the entities' flags. It starts with clearUploads, so all
     * queues and uploading maps are empty when the checks below run, and an entity whose request
     * is still in flight is judged by its flags alone. Within each kind, entries are queued in map
     * order with deletions first. nextUpload always takes index 0, so that is also the order in
     * which it starts them.
     */
    public void checkForUploads() {
        clearUploads();
        // Terms are queued while the settings say they are not uploaded; finishTermsUpload sets
        // that setting on success, which is what stops them being queued again.
        if (!mSettings.SettingsUserAgreementUploaded &&
                mTermsUsageUploading == null)
            mTermsUsageToUpload = true;
        if (!mSettings.SettingsDataAgreementUploaded &&
                mTermsMarketingUploading == null)
            mTermsMarketingToUpload = true;
        // Deleted nodes are queued before live ones, so their DELETE requests go first.
        for (Node n : mNodesDeleting.values()){
            if (!mNodesToUpload.contains(n.NodeNetworkAddress) && !mNodesUploading.containsKey(
                    n.NodeNetworkAddress))
                mNodesToUpload.add(n.NodeNetworkAddress);
        }
        for (NodeGroup g : mGroupsDeleting.values()){
            if (!mGroupsToUpload.contains(g.GroupID) && !mGroupsUploading.containsKey(g.GroupID))
                mGroupsToUpload.add(g.GroupID);
        }
        for (RPObject o : mObjectsDeleting.values()){
            if (!mObjectsToUpload.contains(o.ObjectID) && !mObjectsUploading.containsKey(o.ObjectID))
                mObjectsToUpload.add(o.ObjectID);
        }
        // A live node is queued when it is not already queued, recheck() returns true and
        // NodeUploaded is false; recheck() is called only for nodes that pass the first test.
        for (Node n : mNodes.values()){
            if (!mNodesToUpload.contains(n.NodeNetworkAddress) &&
                    !mNodesUploading.containsKey(n.NodeNetworkAddress)) {
                if (n.recheck() && !n.NodeUploaded) {
                    // A new node waits for its group: it is queued only when the first non-special
                    // group listing it is no longer GroupNew. If no such group lists it, or that
                    // group is still new, the node is skipped this pass. It is looked at again on
                    // the next pass, by which time finishGroupUpload may have cleared GroupNew.
                    if (n.NodeNew) {
                        // A new node is only uploaded once its (non-special) group is known to the cloud
                        ArrayList<NodeGroup> groupsToCheck = new ArrayList<>(mGroups.values());
                        for (NodeGroup g : groupsToCheck){
                            if (!g.isSpecial() && g.GroupNodes.contains(n.NodeNetworkAddress)){
                                if (!g.GroupNew){
                                    mNodesToUpload.add(n.NodeNetworkAddress);
                                }
                                break;
                            }
                        }
                    } else {
                        if (!mNodesToUpload.contains(n.NodeNetworkAddress) &&
                                !mNodesUploading.containsKey(n.NodeNetworkAddress)) {
                            mNodesToUpload.add(n.NodeNetworkAddress);
                        }
                    }
                }
            }
            // Runs for every live node, including ones queued just above. Flags and tickets go
            // only with nodes already uploaded, because each is given the node's cloud database ID
            // here. A flag or ticket is picked up while it is new or not yet uploaded.
            if (n.NodeUploaded) {
                for (StatusFlag f : n.NodeFlags) {
                    if ((f.SFNew || !f.SFUploaded)
                            && !mStatusFlagsToUpload.contains(f)
                            && !mStatusFlagsUploading.containsKey(f)) {
                        f.SFNodeDID = n.NodeDatabaseID;
                        mStatusFlagsToUpload.add(f);
                    }
                }
                for (CloudTicket t : n.NodeTickets) {
                    if ((t.CTNew || !t.CTUploaded) && !mTicketsToUpload.contains(t)
                            && !mTicketsUploading.containsKey(t)){
                        t.CTNodeDID = n.NodeDatabaseID;
                        mTicketsToUpload.add(t);
                    }
                }
            }
        }
        // A group is queued when recheck() returns true and the group is neither uploaded nor
        // special; a new group must also wait until the first object listing it is no longer new.
        // When recheck() returns false, the group instead copies the project and building IDs of
        // the first object listing it, where those are non-empty, so encoders that read
        // GroupProjectID find a value.
        for (NodeGroup g : mGroups.values()){
            if (!mGroupsToUpload.contains(g.GroupID) && !mGroupsUploading.containsKey(g.GroupID)) {
                if (g.recheck()) {
                    if (!g.GroupUploaded && !g.isSpecial()) {
                        if (g.GroupNew) {
                            // A new group waits while the first object listing it is still new;
                            // uploadGroup builds a request only when such an object has a project
                            // ID. A group listed by no object is never queued by this branch.
                            ArrayList<RPObject> objectsToCheck = new ArrayList<>(mObjects.values());
                            for (RPObject o : objectsToCheck) {
                                if (o.ObjectGroups.contains(g.GroupID)) {
                                    if (!o.ObjectNew) {
                                        mGroupsToUpload.add(g.GroupID);
                                    }
                                    break;
                                }
                            }
                        } else {
                            if (!mGroupsToUpload.contains(g.GroupID) && !mGroupsUploading.containsKey(g.GroupID))
                                mGroupsToUpload.add(g.GroupID);
                        }
                    }
                } else {
                    ArrayList<RPObject> objectsToCheck = new ArrayList<>(mObjects.values());
                    for (RPObject o : objectsToCheck) {
                        if (o.ObjectGroups.contains(g.GroupID)) {
                            if (!o.ObjectProjectID.isEmpty())
                                g.GroupProjectID = o.ObjectProjectID;
                            if (!o.ObjectBuildingID.isEmpty())
                                g.GroupBuildingID = o.ObjectBuildingID;
                            break;
                        }
                    }
                }
            }
        }
        // Plans awaiting deletion are copied into the delete queue unless already queued or
        // already being deleted.
        for (ObjectPlan op : mPlansDeleting){
            boolean contains = mObjectPlansToDelete.contains(op);
            if (!contains && !mObjectPlansDeleting.containsKey(op))
                mObjectPlansToDelete.add(op);
        }
        // recheck() runs only for objects not already queued. An object with both project and
        // building uploaded goes on to the symbol, plan-image and floor checks; any other object
        // goes into the object queue, where uploadObject picks the request it needs.
        for (RPObject o : mObjects.values()){
            if (!mObjectsToUpload.contains(o.ObjectID) && !mObjectsUploading.containsKey(o.ObjectID))
                o.recheck();
            if (o.ObjectProjectUploaded && o.ObjectBuildingUploaded){
                boolean specialSign = false;
                if (!specialSign) {
                    // A symbol without a cloud name is uploaded before anything else of the
                    // object, and while it waits, plans and floors are not checked at all in this
                    // pass. Once the symbol has a cloud name, or if the object has no local
                    // symbol, the else branch checks plans and floors, and both can be queued in
                    // the same pass.
                    if (!o.ObjectSymbolString.isEmpty() && o.ObjectSymbolCloudName.isEmpty()
                            && !mObjectSymbolsToUpload.contains(o.ObjectID) &&
                            !mObjectSymbolsUploading.containsKey(o.ObjectID))
                        mObjectSymbolsToUpload.add(o.ObjectID);
                    else {
                        // One plan with a local graphic and no cloud name is enough to queue the
                        // object once, and the break stops at the first such plan.
                        for (ObjectPlan p : o.ObjectPlans.values()) {
                            if (!p.ObjectPlanGraphicString.isEmpty() && p.ObjectPlanCloudName.isEmpty()
                                    && !mObjectPlansToUpload.contains(o.ObjectID)
                                    && !mObjectPlansUploading.containsKey(o.ObjectID)) {
                                if (!mObjectPlansToUpload.contains(o.ObjectID) && !mObjectPlansUploading.containsKey(o.ObjectID))
                                    mObjectPlansToUpload.add(o.ObjectID);
                                break;
                            }
                        }
                        // An object goes to the floor queue when any plan is new, changed, or has
                        // device locations to delete. uploadObjectFloor then sends one request for
                        // the first such plan, so several pending changes take several passes.
                        for (ObjectPlan p : o.ObjectPlans.values()){
                            if (p.ObjectPlanNew || !p.ObjectPlanUploaded
                                    || !p.ObjectDeviceLocationsToDelete.isEmpty()){
                                if (!mObjectFloorToUpload.contains(o.ObjectID) &&
                                        !mObjectFloorsUploading.containsKey(o.ObjectID))
                                    mObjectFloorToUpload.add(o.ObjectID);
                                break;
                            }
                        }
                    }
                }
            } else {
                // Objects whose project or building is not uploaded go through the object queue;
                // uploadObject then chooses between building and project requests from the
                // object's IDs and flags.
                if (!mObjectsToUpload.contains(o.ObjectID) && !mObjectsUploading.containsKey(o.ObjectID))
                    mObjectsToUpload.add(o.ObjectID);
            }
        }
    }

    /**
     * Starts at most one request per call, through a start method that replaces requestToDo, so
     * the caller has to take that request before calling again. The first non-empty queue decides
     * the result: the call returns true whether or not anything was started, and lower queues are
     * not looked at. Example: with one group queued and a node upload running, it returns true
     * having started nothing, and after finishNodeUpload empties mNodesUploading the next call
     * starts the group. False means every queue is empty and no terms upload is pending, though
     * other replies may still be outstanding.
     */
    public boolean nextUpload() {
        // searches for the next upload to be started with the following priority:
        // 1st usage terms
        // 2nd marketing terms
        // 3rd Nodes
        // 4th Groups
        // 5th ObjectPlans to be deleted
        // 6th Objects
        // 7th ObjectSymbols
        // 8th ObjectPlans to be uploaded
        // 9th ObjectFloors
        // 10th Events
        // 11th Status Flags
        // 12th Tickets
        // an upload is only started if no upload of a higher priority and none of the same kind is running
        // returns false if there is nothing to upload, true otherwise

        // if there are any usage terms to upload, these get the highest priority
        if (mTermsUsageToUpload || mTermsUsageUploading != null) {
            // start uploading if not already doing so
            if (mTermsUsageUploading == null) {
                // startTermsUpload acts only while the ToUpload flag is set; when only the
                // uploading date is set, this block just reports work in progress until
                // finishTermsUpload clears it.
                startTermsUpload(true);
            }
            return true;
        }

        if (mTermsMarketingToUpload || mTermsMarketingUploading != null) {
            // start uploading if not already doing so
            if (mTermsMarketingUploading == null) {
                startTermsUpload(false);
            }
            return true;
        }

        // Nodes are held back only by the terms above; a running group or object upload does not
        // stop a node upload from starting.
        if (!mNodesToUpload.isEmpty()) {
            // skip if there is already a Node being uploaded
            // it only allows nodes to be uploaded one at a time
            if (mNodesUploading.isEmpty()) {
                // start upload of first element of queue
                startNodeUpload(mNodesToUpload.get(0));
                return true;
            } else
                return true;
        }

        if (!mGroupsToUpload.isEmpty()) {
            // From here on, each kind also checks the uploading maps of every kind above it, so a
            // queued group, for example, waits until no node upload is running.
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty())
                // a node still now is on uploading
                return true;
            // skip if there is already a Group being uploaded
            if (mGroupsUploading.isEmpty()) {
                // start upload of first element of queue
                startGroupUpload(mGroupsToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there is anything to delete, do this after all nodes and groups are uploaded
        if (!mObjectPlansToDelete.isEmpty()) {
            // Plan deletions wait for node and group uploads but go ahead of object uploads;
            // objects below also wait while a plan delete is running.
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty())
                // a node or group still now is on uploading
                return true;
            // skip if there is already ObjectPlans being deleted
            if (mObjectPlansDeleting.isEmpty()) {
                // start upload of first element of queue
                startPlanDelete(mObjectPlansToDelete.get(0));
                return true;
            } else
                return true;
        }

        // if there are objects to upload, do this after all uploads of a higher priority are done
        if (!mObjectsToUpload.isEmpty()) {
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already Objects being uploaded
            if (mObjectsUploading.isEmpty()) {
                // start upload of first element of queue
                startObjectUpload(mObjectsToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there are object symbols that need to be uploaded
        if (!mObjectSymbolsToUpload.isEmpty()) {
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty()
                    || !mObjectsUploading.isEmpty() || !mStatusUploading.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already object symbols being uploaded
            if (mObjectSymbolsUploading.isEmpty()) {
                // start upload of first element of queue
                startObjectSymbolUpload(mObjectSymbolsToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there are object plans that need to be uploaded
        if (!mObjectPlansToUpload.isEmpty()) {
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty()
                    || !mObjectsUploading.isEmpty() || !mStatusUploading.isEmpty()
                    || !mObjectSymbolsUploading.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already object plans being uploaded
            if (mObjectPlansUploading.isEmpty()) {
                // start upload of first element of queue
                startObjectPlanUpload(mObjectPlansToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there are object floors that need to be uploaded
        if (!mObjectFloorToUpload.isEmpty()) {
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty()
                    || !mObjectsUploading.isEmpty() || !mStatusUploading.isEmpty()
                    || !mObjectSymbolsUploading.isEmpty() || !mObjectPlansUploading.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already object floors being uploaded
            if (mObjectFloorsUploading.isEmpty()) {
                // start upload of first element of queue
                startObjectFloorUpload(mObjectFloorToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there are events to be uploaded
        if (!mEventsToUpload.isEmpty()) {
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty()
                    || !mObjectsUploading.isEmpty() || !mStatusUploading.isEmpty()
                    || !mObjectSymbolsUploading.isEmpty() || !mObjectPlansUploading.isEmpty()
                    || !mObjectFloorsUploading.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already events being uploaded
            if (mEventsUploading.isEmpty()) {
                // start upload of first element of queue
                startEventUpload(mEventsToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there are status flags (updated events in the database) to be uploaded
        if (!mStatusFlagsToUpload.isEmpty()) {
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty()
                    || !mObjectsUploading.isEmpty() || !mStatusUploading.isEmpty()
                    || !mObjectSymbolsUploading.isEmpty() || !mObjectPlansUploading.isEmpty()
                    || !mObjectFloorsUploading.isEmpty() || !mEventsUploading.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already status flags being uploaded
            if (mStatusFlagsUploading.isEmpty()) {
                // start upload of first element of queue
                startStatusFlagUpload(mStatusFlagsToUpload.get(0));
                return true;
            } else
                return true;
        }

        // if there are tickets to be uploaded
        if (!mTicketsToUpload.isEmpty()) {
            if (!mNodesUploading.isEmpty() || !mNodeConfigsUploading.isEmpty()
                    || !mGroupsUploading.isEmpty() || !mObjectPlansDeleting.isEmpty()
                    || !mObjectsUploading.isEmpty() || !mStatusUploading.isEmpty()
                    || !mObjectSymbolsUploading.isEmpty() || !mObjectPlansUploading.isEmpty()
                    || !mObjectFloorsUploading.isEmpty() || !mEventsUploading.isEmpty()
                    || !mStatusFlagsUploading.isEmpty())
                // an upload of a higher priority is still running
                return true;
            // skip if there is already tickets being uploaded
            if (mTicketsUploading.isEmpty()) {
                // start upload of first element of queue
                startTicketUpload(mTicketsToUpload.get(0));
                return true;
            } else
                return true;
        }
        return false;
    }

    /**
     * Does nothing unless ID is queued, so calling it twice for the same ID starts only one
     * upload. The ID moves from the queue into mNodesUploading, with the start time, before the
     * request is built, so nextUpload treats the node as busy from this point on.
     */
    public void startNodeUpload(int ID) {
        // sends node to upload task

        if (mNodesToUpload.contains(ID)) {
            // remove from queue
            mRelevantID = ID;
            // remove(indexOf(ID)) removes by position; passing the int ID directly would select
            // remove(int index) and drop whatever sits at that position.
            mNodesToUpload.remove(mNodesToUpload.indexOf(ID));
            mNodesUploading.put(ID, getDate());
            uploadNode(ID);
        }
    }


    /**
     * Chooses the request: POST for a new node, DELETE for one marked to delete, PUT otherwise.
     * NodeNew is tested first, so a node that is both new and marked for deletion is posted.
     * getNode searches mNodesDeleting before mNodes. When the ID is in neither, the upload is
     * finished as a failure, which puts the ID back at the end of the queue.
     */
    public void uploadNode(int ID) {
        // decides if the node needs a post, delete or put request

        try {
            // gets the relevant Node
            Node node = getNode(ID);
            // puts the ID of the node to be uploaded in the variable
            mRelevantID = ID;

            if (node.NodeNew) {
                // post a new node
                postLight(node);
            } else if (node.NodeToDelete) {
                // node needs to be deleted
                deleteLight(node);
            } else {
                // update relevant node
                putLight(ID);
            }
        } catch (NodeNotFoundError nodeNotFoundError) {
            nodeNotFoundError.printStackTrace();
            // causes the Node to be deleted from the uploading list
            finishNodeUpload(ID, false);
        }
    }

    /**
     * Builds a PUT of codeLight(node, false, true) to the node's cloud record. codeLight returns
     * null when a containing group or object has no project ID; building the entity then throws,
     * the catch prints it, and the request is left without a body. The callback syncs the node
     * with a decoded luminaire reply and clears NodeUpdated, and the status code alone decides
     * success.
     */
    public void putLight(int ID) {
        //********************************************************************************************************************************************************************************************************
        //put a light (dimnpower...) to the cloud
        //********************************************************************************************************************************************************************************************************
        // get node with the given id
        try {
            final Node node = getNode(ID);
            // start the http put request
            HttpPut request = new HttpPut(base_cloud_url + "Node/" + node.NodeDatabaseID);

            StringEntity se = null;
            // json stringentity
            try {
                se = new StringEntity(codeLight(node, false, true), "UTF8");
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                request.setEntity(se);

            } catch (Exception e3) {
                e3.printStackTrace();
            }

            // create empty reply
            RestReply reply = new RestReply();
            // Read before the reply is applied, because syncNode in the callback may change the
            // node's fields; the finish call must release the same queue entry that
            // startNodeUpload created.
            final int nodeId = node.NodeNetworkAddress;
            Runnable pe = new Runnable() {
                public void run() {
                    // gets reply inside
                    RestReply reply = requestToDo.reply;
                    Node cloudNode = decodeLight(reply.Response);
                    // decodeLight returns null for a reply that is not a luminaire or that lacks a
                    // field; the node is then left as it was, and only the status code below
                    // decides success.
                    if (cloudNode != null) {
                        // put was successful
                        cloudNode.NodeUploaded = true;
                        // clear the remove flag if the node has no parent in the cloud
                        if (cloudNode.NodeGroupNodesID.isEmpty()) {
                            node.NodeToRemove = false;
                        }
                        node.NodeUpdated = false;
                        node.syncNode(cloudNode);
                    }

                    // finish upload with success if status code is as expected
                    finishNodeUpload(nodeId, (reply.Code == 200 || reply.Code == 201));
                }
            };

            // upload and directly retrieve answer of the server
            requestToDo = new RestRequest(request, reply, pe, null, 5, mUserId);

        } catch (NodeNotFoundError nodeNotFoundError) {
            nodeNotFoundError.printStackTrace();
            // causes the Node to be deleted from the uploading list
            finishNodeUpload(ID, false);
        }
    }

    /**
     * Builds a DELETE for the node's cloud record. 404 counts as success together with 204, so a
     * node already gone from the cloud is dropped from mNodesDeleting instead of being queued
     * again; any other code, 200 included, counts as failure.
     */
    public void deleteLight(final Node node) {
        //********************************************************************************************************************************************************************************************************
        // delete node in the cloud
        //********************************************************************************************************************************************************************************************************

        // start http delete request to the given light in the database
        HttpDelete request = new HttpDelete(base_cloud_url + "Node/" + node.NodeDatabaseID);
        // create empty reply
        RestReply reply = new RestReply();

        Runnable pe = new Runnable() {
            public void run() {
                // get reply inside
                RestReply reply = requestToDo.reply;

                finishNodeUpload(node.NodeNetworkAddress, (reply.Code == 404 || reply.Code == 204));
            }
        };

        // upload and directly retrieve answer of the server
        requestToDo = new RestRequest(request, reply, pe, null, 1, mUserId);
    }

    /**
     * Builds a POST of createLight(node), which carries the node's planned IDs. On a luminaire
     * reply, the node is synced with the cloud copy and a node-created event is queued. A reply
     * that does not decode leaves the node untouched, and in both cases the status code alone
     * decides success.
     */
    public void postLight(final Node node) {
        //********************************************************************************************************************************************************************************************************
        // posts a light in the cloud
        //********************************************************************************************************************************************************************************************************
        // needs a single node
        // start the http post request
        HttpPost request = new HttpPost(base_cloud_url + "Node");

        // json stringentity
        StringEntity se = null;
        try {
            // createLight returns null when a containing group and its object both lack a project
            // ID; the entity then fails to build, the catch prints it and the POST is left without
            // a body.
            se = new StringEntity(createLight(node), "UTF8");
            se.setContentType(new BasicHeader("Content-Type", "application/json"));

            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.setEntity(se);
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        // create empty reply
        RestReply reply = new RestReply();

        final int nodeId = node.NodeNetworkAddress;
        Runnable pe = new Runnable() {
            public void run() {
                // get reply inside
                RestReply reply = requestToDo.reply;
                Node cloudNode = decodeLight(reply.Response);
                if (cloudNode != null) {
                    // post was successful
                    cloudNode.NodeUploaded = true;
                    cloudNode.NodeNew = false;
                    node.NodeUpdated = false;
                    node.syncNode(cloudNode);

                    // Defaults for the event: when no object contains the node, the project stays
                    // empty and the object ID stays 0, and checkEvent tries again to fill the
                    // project before upload.
                    String project_id = "";
                    int object_id = 0;

                    // get object for the new event field
                    for (RPObject object : getAllObjects()) {
                        ArrayList<Integer> objectNodes = getObjectNodeIDs(object.ObjectID);
                        for (Integer NodeID : objectNodes) {
                            if (NodeID == node.NodeNetworkAddress) {
                                project_id = object.ObjectProjectID;
                                object_id = object.ObjectID;
                                break;
                            }
                        }
                        if (!project_id.isEmpty()) break;
                    }

                    CloudEvent event = new CloudEvent();
                    event.CELogLevel = 0;
                    event.CEDefaultMessage = "Node " + node.getEffectiveName() + " Created";
                    if (mContext != null) {
                        event.CEDefaultMessage = mContext.getString(R.string.event_created_node, node.getEffectiveName());
                    }

                    // Whole seconds are taken and multiplied back, so the timestamp has no
                    // milliseconds, e.g. 1 234 567 ms becomes 1 234 000 ms. Formatting with a GMT
                    // zone writes the UTC time without a zone suffix, and both event timestamps
                    // get the same value.
                    Date st = new Date(getCurrentUnixTime() * 1000);
                    SimpleDateFormat stF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    stF.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String xsdDateTimeString = stF.format(st);

                    event.CETimeStampUTC = xsdDateTimeString;
                    event.CETimeStampGatewayUTC = xsdDateTimeString;

                    event.CEProjectDID = project_id;

                    event.CENodeDID = node.NodeDatabaseID;
                    event.CENodeId = node.NodeNetworkAddress;
                    event.CENodeEvent = true;

                    event.CEObjectId = object_id;

                    // upload new event created
                    createEvent(event);
                }

                // finish upload with success if status code is as expected
                finishNodeUpload(nodeId, (reply.Code == 200 || reply.Code == 201));
            }
        };

        // upload and directly retrieve answer of the server
        requestToDo = new RestRequest(request, reply, pe, null, 0, mUserId);
    }

    /**
     * Ignores IDs not in mNodesUploading, so a reply arriving after clearUploads changes nothing.
     * On success, a live node is marked uploaded and not new, then backed up, while a node found
     * only in mNodesDeleting is dropped for good. On failure the ID goes to the end of the queue,
     * behind other queued nodes, so one failing node does not block the rest.
     */
    public void finishNodeUpload(int ID, boolean success) {
        // after an unsuccessful upload, sends the ID to the end of the queue
        if (mNodesUploading.containsKey(ID)) {
            mNodesUploading.remove(ID);
            // if this was successful
            if (success) {
                if (mNodes.containsKey(ID)) {
                    // turn off update flag in database
                    Node node = mNodes.get(ID);
                    node.NodeUploaded = true;
                    node.NodeNew = false;
                    node.makeBackup();
                    // Re-putting an existing key keeps its position in the LinkedHashMap.
                    mNodes.put(ID, node);
                } else if (mNodesDeleting.containsKey(ID)) {
                    // this was a complete deletion
                    mNodesDeleting.remove(ID);
                }
            } else {
                // add node to be uploaded later
                mNodesToUpload.add(ID);
            }
        }
    }

    /**
     * Collects the network addresses of the nodes in every group the object lists, each once, in
     * the order of mGroups. The object is looked up in mObjects only, so ObjectID must name a live
     * object; a deleted or unknown ID gives null there.
     */
    public ArrayList<Integer> getObjectNodeIDs(int ObjectID) {
        // gets all nodes that are within one object
        RPObject object = mObjects.get(ObjectID);
        // get a list of all groups
        ArrayList<NodeGroup> all_groups = new ArrayList<>(mGroups.values());
        // create a list for the node networkaddresses that will be returned
        ArrayList<Integer> nodeIDs = new ArrayList<>();
        // go through all groups
        for (NodeGroup group : all_groups) {
            // check if the group is part of the given object
            if (object.ObjectGroups.contains(group.GroupID)) {
                // go through all nodes of the group
                for (Integer id : group.GroupNodes) {
                    // check if already contained in
                    if (!nodeIDs.contains(id)) {
                        // no, add to list
                        nodeIDs.add(id);
                    }
                }
            }
        }

        // return list containing all relevant nodes
        return nodeIDs;
    }

    /**
     * Turns a cloud node record into a new Node. It returns null when type is not
     * WirelessBasicLuminaire or a required key is missing, since getString, getInt and getBoolean
     * throw JSONException on a missing key. Custom fields are matched by exact key, and unknown
     * keys are skipped. For accumulator, backup time, operation hours, control input, temperature
     * and removed, only the field's ID and row version are kept, not its value.
     */
    public Node decodeLight(String string) {
        //********************************************************************************************************************************************************************************************************
        // decode light from webservice answer to a standard light object
        //********************************************************************************************************************************************************************************************************

        Node node = new Node();

        try {
            // puts the response into json structure
            JSONObject jsonData = new JSONObject(string);
            // matches with a literal that has no regular-expression metacharacters is a
            // whole-string equality test, as with the custom-field keys below.
            if (jsonData.getString("type").matches("WirelessBasicLuminaire")) {
                // get status of node into object of class
                node.NodeNew = false;
                node.NodeUploaded = true;
                node.NodeDisplayName = true;
                node.NodeCustomName = jsonData.getString("name");
                node.NodeLight = jsonData.getBoolean("isSwitchedOn");
                node.NodeDimmPower = jsonData.getBoolean("isDimmed");
                node.NodeDimmLevel = jsonData.getInt("dimmingLevel");
                node.NodeSoftwareVersion = jsonData.getString("radioModuleSWVersion");
                node.NodeHardwareVersion = jsonData.getString("radioModuleHWVersion");
                node.NodeLuminaireSoftwareVersion = jsonData.getString("luminaireModuleSWVersion");
                node.NodeLuminaireHardwareVersion = jsonData.getString("luminaireModuleHWVersion");
                node.NodeSerialNumber = jsonData.getString("serialNumber");
                node.NodeNetworkAddress = jsonData.getInt("networkAddress");
                node.NodeAddress = jsonData.getString("deviceAddress");
                node.NodeGroupNodesID = jsonData.getString("parentId");
                node.NodeUUIDHash = jsonData.getInt("nodeUuidHash");
                node.NodeProductType = jsonData.getInt("productTypeCode");
                node.NodeLastSeen = jsonData.getString("lastSeenUtc");
                node.NodeDatabaseID = jsonData.getString("id");
                node.NodeModified = jsonData.getString("dateModified");
                node.NodeCreated = jsonData.getString("dateCreated");
                node.NodeRowVersion = jsonData.getString("rowVersion");

                // gets the status, and returns true if it is anything other than "Ok"
                node.NodeLastError = !jsonData.getString("status").matches("Ok");

                // get the custom field array
                JSONArray customArray = jsonData.getJSONArray("customFields");
                // put fields into variables
                for (int i = 0; i < customArray.length(); i++) {
                    // get the current JSONObject
                    JSONObject customField = customArray.getJSONObject(i);
                    // get the value of the key field
                    String key = customField.getString("key");
                    if (key.matches("dimLevelReal")) {
                        // Integer.parseInt throws NumberFormatException on a non-numeric value,
                        // which the JSONException catch does not handle, so that exception leaves
                        // this method.
                        node.NodeDimmLevelReal = Integer.parseInt(customField.getString("value"));
                        node.NodeDimmLevelRealRowVersion = customField.getString("rowVersion");
                        node.NodeDimmLevelRealId = customField.getString("id");
                    } else if (key.matches("dimPowerReal")) {
                        node.NodeDimmPowerReal = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeDimmPowerRealRowVersion = customField.getString("rowVersion");
                        node.NodeDimmPowerRealId = customField.getString("id");
                    } else if (key.matches("lightPowerReal")) {
                        node.NodeLightReal = Boolean.parseBoolean(customField.getString("value"));
                        node.NodePowerRealRowVersion = customField.getString("rowVersion");
                        node.NodePowerRealId = customField.getString("id");
                    } else if (key.matches("shortIntervalSet")) {
                        node.NodeShortIntervalSet = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeShortIntervalSetRowVersion = customField.getString("rowVersion");
                        node.NodeShortIntervalSetId = customField.getString("id");
                    } else if (key.matches("shortIntervalReduced")) {
                        node.NodeShortIntervalReduced = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeShortIntervalReducedRowVersion = customField.getString("rowVersion");
                        node.NodeShortIntervalReducedId = customField.getString("id");
                    } else if (key.matches("shortDateSet")) {
                        node.NodeShortDateSet = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeShortDateSetRowVersion = customField.getString("rowVersion");
                        node.NodeShortDateSetId = customField.getString("id");
                    } else if (key.matches("longIntervalSet")) {
                        node.NodeLongIntervalSet = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeLongIntervalSetRowVersion = customField.getString("rowVersion");
                        node.NodeLongIntervalSetId = customField.getString("id");
                    } else if (key.matches("longIntervalReduced")) {
                        node.NodeLongIntervalReduced = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeLongIntervalReducedRowVersion = customField.getString("rowVersion");
                        node.NodeLongIntervalReducedId = customField.getString("id");
                    } else if (key.matches("longDateSet")) {
                        node.NodeLongDateSet = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeLongDateSetRowVersion = customField.getString("rowVersion");
                        node.NodeLongDateSetId = customField.getString("id");
                    } else if (key.matches("AccumulatorCapacity")) {
                        node.NodeAccumulatorCapacityRowVersion = customField.getString("rowVersion");
                        node.NodeAccumulatorCapacityId = customField.getString("id");
                    } else if (key.matches("BackupTime")) {
                        node.NodeAutonomieRowVersion = customField.getString("rowVersion");
                        node.NodeAutonomieId = customField.getString("id");
                    } else if (key.matches("OperationHours")) {
                        node.NodeRunTimeRowVersion = customField.getString("rowVersion");
                        node.NodeRunTimeId = customField.getString("id");
                    } else if (key.matches("ControlInputStatus")) {
                        node.NodeControlInputStatusRowVersion = customField.getString("rowVersion");
                        node.NodeControlInputStatusId = customField.getString("id");
                    } else if (key.matches("Temperature")) {
                        node.NodeTemperatureRowVersion = customField.getString("rowVersion");
                        node.NodeTemperatureId = customField.getString("id");
                    } else if (key.matches("NetworkKey")) {
                        node.NodeNetworkKey = customField.getString("value");
                        node.NodeNetworkKeyRowVersion = customField.getString("rowVersion");
                        node.NodeNetworkKeyID = customField.getString("id");
                    } else if (key.matches("Removed")) {
                        node.NodeToRemoveRowVersion = customField.getString("rowVersion");
                        node.NodeToRemoveId = customField.getString("id");
                    } else if (key.matches("Intended")) {
                        node.NodeIntendedPower = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeIntendedPowerRowVersion = customField.getString("rowVersion");
                        node.NodeIntendedPowerId = customField.getString("id");
                    } else if (key.matches("ManualPower")) {
                        node.NodeManualPower = Boolean.parseBoolean(customField.getString("value"));
                        node.NodeManualPowerRowVersion = customField.getString("rowVersion");
                        node.NodeManualPowerId = customField.getString("id");
                    }
                }
            } else {
                // not a light
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return node;
    }

    /**
     * Same pattern as startNodeUpload: a queued group moves into mGroupsUploading with its start
     * time before uploadGroup builds the request.
     */
    public void startGroupUpload(int GroupID) {

        if (mGroupsToUpload.contains(GroupID)) {
            mRelevantID = GroupID;
            mGroupsToUpload.remove(mGroupsToUpload.indexOf(GroupID));
            mGroupsUploading.put(GroupID, getDate());
            uploadGroup(GroupID);
        }
    }

    /**
     * Searches mGroupsDeleting first, so a group waiting for its cloud delete is still found by
     * ID; returns null when neither map has the ID.
     */
    public NodeGroup getGroup(Integer ID) {
        if (mGroupsDeleting.containsKey(ID))
            return mGroupsDeleting.get(ID);
        return mGroups.get(ID);
    }

    /**
     * A group marked for deletion is deleted through an object whose ObjectGroupsToDelete lists
     * it, and only when that object has a project ID. Any other group uses the first live object
     * listing it: POST when the group is new, PUT otherwise, again only with a project ID. When no
     * case applies, no request is built, requestToDo keeps its previous value, and the group stays
     * in mGroupsUploading.
     */
    public void uploadGroup(int GroupID) {
        NodeGroup group = getGroup(GroupID);
        mRelevantID = GroupID;
        if (group.GroupToDelete) {

            // Deleted objects are searched first, then live ones; in both loops the group is found
            // through ObjectGroupsToDelete, not ObjectGroups.
            for (RPObject object : getAllObjectsToDelete()) {
                if (!object.ObjectGroupsToDelete.contains(group.GroupID))
                    continue;

                RPObject planned = object;

                if (!planned.ObjectProjectID.isEmpty()) {
                    deleteProjectNode(group.GroupID, planned.ObjectID);
                }

                break;
            }

            for (RPObject object : getAllObjects()) {
                if (!object.ObjectGroupsToDelete.contains(group.GroupID))
                    continue;

                RPObject planned = object;

                if (!planned.ObjectProjectID.isEmpty()) {
                    deleteProjectNode(group.GroupID, planned.ObjectID);
                }

                return;
            }
        } else {

            // Only the first live object listing the group is used; the return ends the search
            // whether or not that object has a project ID.
            for (RPObject object : getAllObjects()) {
                if (!object.ObjectGroups.contains(group.GroupID))
                    continue;

                RPObject planned = object;

                if (!planned.ObjectProjectID.isEmpty()) {

                    if (group.GroupNew) {
                        postProjectNode(group.GroupID, planned.ObjectID);
                    } else {
                        putGroup(group.GroupID, planned.ObjectID);
                    }
                }

                return;
            }
        }
    }

    /**
     * Updates an existing group's cloud record. Nothing is built when the group or object is
     * unknown, and requestToDo then keeps its previous value.
     */
    public void putGroup(final int GroupID, int ObjectID) {
        NodeGroup group = getGroup(GroupID);
        RPObject object = getObject(ObjectID);

        if (group == null || object == null) {
            return;
        }

        // The group is stored in the cloud as a node record, addressed here by its GroupNodesID.
        final HttpPut request = new HttpPut(base_cloud_url + "node/" + group.GroupNodesID);

        // Set before encoding because codeLightGroup writes GroupProjectID into both
        // parentProjectId and projectId.
        group.GroupProjectID = object.ObjectProjectID;

        try {
            StringEntity se = new StringEntity(codeLightGroup(group, false, false), "UTF8");
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.setEntity(se);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final RestReply reply = new RestReply();

        Runnable pe = new Runnable() {
            @Override
            public void run() {
                RestReply element = requestToDo.reply;

                try {

                    JSONObject replyObject = new JSONObject(element.Response);

                    // The reply is applied only when it is a Node record with the same cloud ID as
                    // this group. In that case the group's row version is updated, along with
                    // those of its members whose cloud ID matches a luminaire child, so later
                    // requests carry current row versions. A parse failure only skips this part,
                    // since the status code alone decides success.
                    if (replyObject.getString("type").matches("Node")) {

                        NodeGroup Group;

                        Group = getGroup(GroupID);

                        // Pattern.quote turns the matches call into an exact whole-string
                        // comparison, so cloud IDs containing characters such as '-' or '.'
                        // compare literally.
                        if (Group.GroupNodesID.matches(Pattern.quote(replyObject.getString("id")))) {

                            Group.GroupRowVersion = replyObject.getString("rowVersion");

                            JSONArray cArray = replyObject.getJSONArray("children");

                            for (int j = 0; j < cArray.length(); j++) {

                                JSONObject child = cArray.getJSONObject(j);

                                if (child.getString("type").matches("WirelessBasicLuminaire")) {

                                    for (Node node : getNodes(Group.GroupNodes)) {

                                        if (node.NodeDatabaseID.matches(Pattern.quote(child.getString("id")))) {

                                            node.NodeRowVersion = child.getString("rowVersion");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                finishGroupUpload(GroupID, element.Code == 200 || element.Code == 201);
            }
        };

        requestToDo = new RestRequest(request, reply, pe, null, 4, mUserId);
    }

    /**
     * Builds the body for posting a new luminaire. Unlike codeLight, it uses the planned node ID
     * and the planned IDs of the custom fields, marks every field Added and gives each the same
     * fixed timestamps. The project ID comes from the first non-special group listing the node,
     * falling back to the first object that lists that group. null is returned when both are
     * empty, while a node in no such group gets an empty project ID.
     */
    public String createLight(Node node) {

        try {

            JSONObject nodeObject = new JSONObject();

            String plannedID = node.PlannedNodeDatabaseID;

            String project_id = "";

            // Special groups are skipped, and only the first other group listing the node is used,
            // even when its project ID has to come from an object.
            for (NodeGroup group : getAllGroups()) {

                if (group.GroupSpecial)
                    continue;

                if (!group.GroupNodes.contains(node.NodeNetworkAddress))
                    continue;

                project_id = group.GroupProjectID;

                if (project_id.isEmpty()) {

                    for (RPObject object : getAllObjects()) {

                        if (object.ObjectGroups.contains(group.GroupID)) {

                            RPObject planned = object;

                            project_id = planned.ObjectProjectID;
                            break;
                        }
                    }

                    if (project_id.isEmpty()) {
                        return null;
                    }
                }

                break;
            }

            nodeObject.put("parentProjectId", JSONObject.NULL);
            nodeObject.put("name", node.getEffectiveName());
            nodeObject.put("isSwitchedOn", node.NodeLight);
            nodeObject.put("isDimmed", node.NodeDimmPower);
            nodeObject.put("dimmingLevel", node.NodeDimmLevel);

            nodeObject.put("luminaireModuleSWVersion", node.NodeLuminaireSoftwareVersion);
            nodeObject.put("luminaireModuleHWVersion", node.NodeLuminaireHardwareVersion);

            nodeObject.put("serialNumber", node.NodeSerialNumber);
            nodeObject.put("radioModuleSWVersion", node.NodeSoftwareVersion);
            nodeObject.put("radioModuleHWVersion", node.NodeHardwareVersion);

            nodeObject.put("networkAddress", node.NodeNetworkAddress);
            nodeObject.put("deviceAddress", node.NodeAddress);
            nodeObject.put("nodeUuidHash", node.NodeUUIDHash);
            nodeObject.put("productTypeCode", node.NodeProductType);
            nodeObject.put("productionNumber", node.NodeProductionNumber);

            try {
                // NodeLastSeen is parsed in the device's default time zone and written back in
                // GMT, turning a local time into UTC; e.g. 14:00:00 on a device at UTC+2 is sent
                // as 12:00:00. An unparsable value is sent as an empty string.
                Date nodeDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(node.NodeLastSeen);

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("GMT"));

                nodeObject.put("lastSeenUtc", df.format(nodeDate));
            } catch (ParseException e) {
                e.printStackTrace();
                nodeObject.put("lastSeenUtc", "");
            }

            nodeObject.put("type", "WirelessBasicLuminaire");
            nodeObject.put("parentId", node.NodeGroupNodesID);


            JSONArray customArray = new JSONArray();
            JSONObject customField;

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "lightPowerReal");
            customField.put("value", Boolean.toString(node.NodeLightReal));
            customField.put("sortOrder", 1);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodePowerRealId);
            // Each field's creation and modification times are a fixed literal, not the node's own
            // NodeCreated and NodeModified, which are used only at the top level.
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodePowerRealRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "dimPowerReal");
            customField.put("value", Boolean.toString(node.NodeDimmPowerReal));
            customField.put("sortOrder", 2);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeDimmPowerRealId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeDimmPowerRealRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "dimLevelReal");
            customField.put("value", Integer.toString(node.NodeDimmLevelReal));
            customField.put("sortOrder", 3);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeDimmLevelRealId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeDimmLevelRealRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "shortIntervalSet");
            customField.put("value", Boolean.toString(node.NodeShortIntervalSet));
            customField.put("sortOrder", 4);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeShortIntervalSetId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeShortIntervalSetRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "shortIntervalReduced");
            customField.put("value", Boolean.toString(node.NodeShortIntervalReduced));
            customField.put("sortOrder", 5);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeShortIntervalReducedId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeShortIntervalReducedRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "shortDateSet");
            customField.put("value", Boolean.toString(node.NodeShortDateSet));
            customField.put("sortOrder", 6);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeShortDateSetId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeShortDateSetRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "longIntervalSet");
            customField.put("value", Boolean.toString(node.NodeLongIntervalSet));
            customField.put("sortOrder", 7);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeLongIntervalSetId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeLongIntervalSetRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "longIntervalReduced");
            customField.put("value", Boolean.toString(node.NodeLongIntervalReduced));
            customField.put("sortOrder", 8);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeLongIntervalReducedId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeLongIntervalReducedRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "longDateSet");
            customField.put("value", Boolean.toString(node.NodeLongDateSet));
            customField.put("sortOrder", 9);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeLongDateSetId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeLongDateSetRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "Temperature");
            // Temperature, operation hours, backup time and accumulator capacity go out as JSON
            // numbers here, while codeLight sends them as strings.
            customField.put("value", node.NodeTemperature);
            customField.put("sortOrder", 10);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeTemperatureId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeTemperatureRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "OperationHours");
            // The run time is divided by 3600 with integer division, so 7199 becomes 1 and 7200
            // becomes 2.
            customField.put("value", node.NodeRunTime / 60L / 60L);
            customField.put("sortOrder", 11);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeRunTimeId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeRunTimeRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "BackupTime");
            // Backup time is sent in three steps: up to 11 gives 1, 12 to 35 gives 3, and anything
            // above gives 8; e.g. 20 gives 3 and 36 gives 8. Values at or below zero also give 1.
            if (node.NodeAutonomieReal <= 11) {
                customField.put("value", 1);
            } else if (node.NodeAutonomieReal <= 35) {
                customField.put("value", 3);
            } else {
                customField.put("value", 8);
            }
            customField.put("sortOrder", 12);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeAutonomieId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeAutonomieRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "ControlInputStatus");
            customField.put("value", Boolean.toString(node.NodeControlInputStatus));
            customField.put("sortOrder", 13);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeControlInputStatusId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeControlInputStatusRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "AccumulatorCapacity");
            // NodeLastTest has to be set; a null one throws NullPointerException here, which the
            // JSONException catch does not handle.
            customField.put("value", node.NodeLastTest.TestBatteryAfter);
            customField.put("sortOrder", 14);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeAccumulatorCapacityId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeAccumulatorCapacityRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "Removed");
            customField.put("value", Boolean.toString(node.NodeToRemove));
            customField.put("sortOrder", 15);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeToRemoveId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeToRemoveRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "Intended");
            customField.put("value", Boolean.toString(node.NodeIntendedPower));
            customField.put("sortOrder", 16);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeIntendedPowerId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeIntendedPowerRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "ManualPower");
            customField.put("value", Boolean.toString(node.NodeManualPower));
            customField.put("sortOrder", 17);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeManualPowerId);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeManualPowerRowVersion);

            customArray.put(customField);

            customField = new JSONObject();

            customField.put("nodeId", plannedID);
            customField.put("key", "NetworkKey");
            customField.put("value", node.NodeNetworkKey);
            customField.put("sortOrder", 18);
            customField.put("projectId", project_id);
            customField.put("id", node.PlannedNodeNetworkKeyID);
            customField.put("dateModified", "2016-07-05T23:22:21");
            customField.put("dateCreated", "2016-07-05T23:22:21");
            customField.put("state", "Added");
            customField.put("rowVersion", node.NodeNetworkKeyRowVersion);

            customArray.put(customField);

            nodeObject.put("customFields", customArray);

            // Events, status flags and tickets are sent as empty strings, not as empty arrays.
            nodeObject.put("events", "");
            nodeObject.put("statusFlags", "");
            nodeObject.put("tickets", "");


            boolean withError = false;

            // Status is Error when any value in NodeErrorsKnown is true, and Ok otherwise,
            // including for an empty map.
            for (Boolean b : node.NodeErrorsKnown.values()) {
                if (b) {
                    withError = true;
                    break;
                }
            }

            if (withError) {
                nodeObject.put("status", "Error");
            } else {
                nodeObject.put("status", "Ok");
            }

            nodeObject.put("projectId", project_id);
            // The record is created under the planned ID chosen on this side, the same ID each
            // custom field carries as nodeId.
            nodeObject.put("id", plannedID);
            nodeObject.put("dateModified", node.NodeModified);
            nodeObject.put("dateCreated", node.NodeCreated);
            nodeObject.put("state", "Added");
            nodeObject.put("rowVersion", node.NodeRowVersion);

            return nodeObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the body for posting a new group as a cloud node record, with no children, the
     * planned group ID, the group's own state and a constant row version. An empty string is
     * returned when encoding fails, which posts an empty body.
     */
    public String createProjectNode(NodeGroup group) {

        try {

            JSONObject groupObject = new JSONObject();

            groupObject.put("parentProjectId", group.GroupProjectID);
            groupObject.put("name", group.GroupName);
            groupObject.put("type", "Node");
            groupObject.put("parentId", "");

            JSONArray childArray = new JSONArray();

            groupObject.put("children", childArray);

            groupObject.put("customFields", "null");

            groupObject.put("events", "");
            groupObject.put("statusFlags", "");
            groupObject.put("tickets", "");
            groupObject.put("status", "Ok");
            groupObject.put("projectId", group.GroupProjectID);
            groupObject.put("id", group.PlannedGroupNodesID);
            groupObject.put("dateModified", group.GroupModified);
            groupObject.put("dateCreated", group.GroupCreated);
            groupObject.put("state", group.getState());
            // A constant row version, the same one that createObjectProject and
            // createObjectBuilding send for new records.
            groupObject.put("rowVersion", "AAAAAAAAAAA=");

            return groupObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Fills the passed group in place from a cloud Node record and returns that same object, or
     * null when the type differs or a key is missing; fields set before a failure stay on the
     * group. GroupID starts at 0 and is then taken from a matching local group, so a result with
     * GroupID 0 means no match was found, which getProject treats as a new group.
     */
    public NodeGroup decodeLightGroup(String string, final NodeGroup group)
    {
        try
        {
            JSONObject jsonData = new JSONObject(string);
            if (jsonData.getString("type").matches("Node"))
            {
                int parent = 0;

                group.GroupUploaded = true;
                group.GroupNew = false;
                group.GroupSpecial = false;
                group.GroupPermanent = false;
                // parent is always 0 here. GroupAddress keeps it, and GroupID keeps it unless a
                // match below replaces it.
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
                    if (deviceData.getString("type").matches("WirelessBasicLuminaire"))
                    {
                        // Luminaire children without a networkAddress are skipped, since the
                        // network address is the local node key.
                        if (!deviceData.isNull("networkAddress"))
                        {
                            group.addNodeId(deviceData.getInt("networkAddress"));
                        }
                    }
                }

                // Reuse the local ID of an existing group that matches by cloud ID, or by name if it has no cloud ID yet
                boolean projectfound = false;

                // First search: the first live object with the same project ID. Its groups are
                // compared in turn, by cloud ID or, for a group without one, by name, and the
                // first group matching either way wins. Only that object is searched. If none of
                // its groups matches, projectfound is still true, so the searches below are
                // skipped and GroupID stays 0.
                for (RPObject object : getAllObjects())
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
                        break;
                    }
                }

                // Second search, among deleted objects. getObjectGroupIDs reads mObjects only, so
                // for a deleted object the first loop usually finds nothing and the match comes
                // from ObjectGroupsToDelete; a match in that second loop overrides one from the
                // first.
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

                // Last resort when no object has this project: any live group with the same cloud
                // ID, or with the same name and no cloud ID.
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

    /**
     * Posts a new group built by createProjectNode, after giving it the object's project ID.
     * decodeLightGroup writes the reply into finalGroup itself and returns it, and its search for
     * a local match may change GroupID, so the ID is set back before syncing. Member nodes then
     * get the group's cloud ID as their parent and are marked not uploaded, a group-created event
     * is queued, and the status code decides success.
     */
    public void postProjectNode(final int GroupID, final int ObjectID)
    {
        NodeGroup group = getGroup(GroupID);
        RPObject object = getObject(ObjectID);
        if (group != null &&
                object != null)
        {
            HttpPost request = new HttpPost(base_cloud_url +
                    "node/");
            // Set before encoding, because createProjectNode writes GroupProjectID into
            // parentProjectId and projectId.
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
                    NodeGroup cloudGroup = decodeLightGroup(reply.Response, finalGroup);
                    // A reply that is not a Node record, or that fails to parse, counts as failure
                    // and re-queues the group; fields decoded before the failure remain on it.
                    if (cloudGroup == null)
                    {
                        finishGroupUpload(GroupID, false);
                        return;
                    }
                    cloudGroup.GroupID = GroupID;
                    finalGroup.syncGroup(cloudGroup);
                    finalGroup.GroupNew = false;
                    finalGroup.GroupUploaded = true;
                    for (Node node : getNodes(finalGroup.GroupNodes))
                    {
                        // checkForUploads queues a node only while NodeUploaded is false, so
                        // clearing it lets every member be sent again with its new parent ID.
                        node.NodeGroupNodesID = finalGroup.GroupNodesID;
                        node.NodeUploaded = false;
                    }
                    CloudEvent event = new CloudEvent();
                    event.CELogLevel = 0;
                    event.CEDefaultMessage = "Group " + finalGroup.GroupName + " Created";
                    if (mContext != null)
                    {
                        event.CEDefaultMessage = mContext.getString(R.string.event_created_group, finalGroup.GroupName);
                    }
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
                    createEvent(event);
                    finishGroupUpload(GroupID, reply.Code == 200 || reply.Code == 201);
                }
            };

            requestToDo = new RestRequest(request, reply, pe, null, 0, mUserId);
        }
    }

    /**
     * Builds a DELETE for the group's cloud record. Nothing is built when the group or object is
     * unknown, and requestToDo then keeps its previous value.
     */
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
                    // The group leaves the object's ObjectGroupsToDelete on any reply, before the
                    // status code is checked.
                    if (object.ObjectGroupsToDelete.contains(GroupID))
                    {
                        // Removal by position; remove(GroupID) would take the int as an index.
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
     * Moves a queued plan into mObjectPlansDeleting with its start time; remove here takes the
     * plan object itself, not an index.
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

    /**
     * Builds a DELETE for the plan's cloud record. 404 counts as success together with 204, so a
     * plan already gone from the cloud leaves mPlansDeleting.
     */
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
     * Ignores plans that are not being deleted. Success removes the plan from the persisted
     * mPlansDeleting. On failure the plan stays there, and instead of being re-queued here, it is
     * queued again by the next checkForUploads.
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
     * Same pattern as startNodeUpload for the object queue; uploadObject then decides which
     * building or project request the object needs.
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
     * Chooses one request per call. A new object gets its building first, then its project, and
     * once it has both IDs it is treated as existing. A deleted object loses its project first,
     * then its building. An existing object without a project ID has one posted; otherwise its
     * project is updated, or its building once the project is uploaded. Example: a new object with
     * no IDs posts its building; success clears ObjectNew, so the next pass posts a project with
     * tag 8, whose reply clears ObjectBuildingUploaded, and the pass after that updates the
     * building.
     */
    public void uploadObject(int ID)
    {
        RPObject object = getObject(ID);
        mRelevantID = ID;

        if (object.ObjectNew)
        {
            // The building is posted before the project, since a posted project carries the
            // object's building ID.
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
                // The object already has both cloud IDs, so the flag is cleared and it is
                // uploaded as an existing object.
                object.ObjectNew = false;
                // Recurses at most once, since ObjectNew is now false and the object takes the
                // existing-object branch.
                uploadObject(ID);
            }
        }
        else if (object.ObjectToDelete)
        {
            // An object with no project, or whose project delete already succeeded, goes straight
            // to the building delete. Otherwise finishObjectProjectUpload sets
            // ObjectProjectDeleted and queues the object again, so the building follows on a later
            // call.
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
            // Tag 8 with update true sends the reply through uploadProjectOnlyCallback instead of
            // finishObjectBuildingUpload.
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

    /**
     * Builds a PUT of the object's project without its groups. For tag 5 the reply only updates
     * the project row version. For tag 8 it also marks the project uploaded, merges the returned
     * floor maps into the object's plans, and clears ObjectBuildingUploaded so the building is
     * updated next. The status code alone decides success.
     */
    public void putProject(final int Tag, final int id)
    {
        final RPObject object = getObject(id);
        if (object != null)
        {
            HttpPut request = new HttpPut(base_cloud_url +
                    "Project/" + object.ObjectProjectID);

            try
            {
                // withNodes false sends nodes as JSON null, so a project update leaves the groups
                // out.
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
                    // 5 and 8 are the only tags handled; any other tag only finishes the upload by
                    // status code.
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
                            // A null or absent floorMaps skips plan merging.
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
                                        // Local plans are matched first by cloud ID, then by name.
                                        // A local plan without a cloud ID only compares equal to
                                        // an empty cloud ID, so a plan created here and never
                                        // uploaded is matched by name below.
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
                                        // A cloud plan with no local match is added under a new
                                        // local ID from newPlanId and counts as uploaded.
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
                        // Cleared after every tag 8 reply, whether or not parsing succeeded, so
                        // checkForUploads queues the object again and uploadObject, seeing the
                        // project uploaded, updates the building.
                        object.ObjectBuildingUploaded = false;
                    }
                    finishObjectProjectUpload(objectId,
                            reply.Code == 200 || reply.Code == 201, false);
                }
            };

            requestToDo = new RestRequest(request, reply, pe, null, 3, mUserId);
        }
    }

    /**
     * Builds a PUT of codeObjectBuilding, which embeds the project of every live object sharing
     * this building ID. The reply's row version is copied to every live object with the returned
     * building ID, since several objects can share one building record.
     */
    public void putBuilding(final int id)
    {
        final RPObject object = getObject(id);
        if (object != null)
        {
            HttpPut request = new HttpPut(base_cloud_url + "Building/" +
                    object.ObjectBuildingID);

            try
            {
                // codeObjectBuilding returns an empty string when encoding fails, and that is then
                // sent as an empty body.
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
                        // Every object with the returned building ID takes the row version, not
                        // only the one being uploaded.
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
                    finishObjectBuildingUpload(objectId,(reply.Code == 200 || reply.Code == 201), false);
                }
            };

            requestToDo = new RestRequest(request, reply, pe, null, 3, mUserId);
        }
    }

    //Encodes a project as json for the cloud; the light groups are only added as nodes when withNodes is set
    public String codeObjectProject(RPObject project, boolean withStatus, boolean withFolders, boolean withNodes) {
        // Encodes an existing project for a PUT. Each custom field is marked Added while its cloud
        // ID is empty and takes the project's state otherwise, so a field the cloud has not
        // assigned yet is created by this update. withStatus is passed through to codeLightGroup
        // when groups are included.
        try {
            JSONObject jo2 = new JSONObject();
            jo2.put("name", project.ObjectProjectName);

            if (withNodes) {
                JSONArray nodes = new JSONArray();
                //new groups are left out
                for (NodeGroup g : getGroups(project.ObjectGroups)) {
                    if (!g.GroupNew) {
                        nodes.put(new JSONObject(codeLightGroup(g, withStatus, false)));
                    }
                }
                jo2.put("nodes", nodes);
            } else {
                // JSONObject.NULL writes a JSON null, unlike the empty strings used below for
                // events and statusEntryBooks.
                jo2.put("nodes", JSONObject.NULL);
            }

            jo2.put("defaultConfigId", "");
            jo2.put("buildingId", project.ObjectBuildingID);
            jo2.put("projectType", "WirelessBasic");
            JSONArray customfields = new JSONArray();

            JSONObject customfield = new JSONObject();
            customfield.put("key", "intervalShort");
            customfield.put("value", project.ObjectShortInterval);
            customfield.put("sortOrder", 0);
            customfield.put("projectId", project.ObjectProjectID);
            customfield.put("id", project.ObjectShortIntervalID);
            customfield.put("dateModified", project.ObjectModified);
            customfield.put("dateCreated", project.ObjectCreated);
            if (project.ObjectShortIntervalID.isEmpty()) {
                customfield.put("state", "Added");
            } else {
                customfield.put("state", project.getProjectState());
            }
            customfield.put("rowVersion", project.ObjectShortIntervalRowVersion);
            customfields.put(customfield);
            JSONObject customfield1 = new JSONObject();
            customfield1.put("key", "intervalLong");
            customfield1.put("value", project.ObjectLongInterval);
            customfield1.put("sortOrder", 1);
            customfield1.put("projectId", project.ObjectProjectID);
            customfield1.put("id", project.ObjectLongIntervalID);
            customfield1.put("dateModified", project.ObjectModified);
            customfield1.put("dateCreated", project.ObjectCreated);
            if (project.ObjectLongIntervalID.isEmpty()) {
                customfield1.put("state", "Added");
            } else {
                customfield1.put("state", project.getProjectState());
            }
            customfield1.put("rowVersion", project.ObjectLongIntervalRowVersion);
            customfields.put(customfield1);
            JSONObject customfield2 = new JSONObject();
            customfield2.put("key", "intervalReducedShort");
            customfield2.put("value", project.ObjectShortIntervalReduced);
            customfield2.put("sortOrder", 2);
            customfield2.put("projectId", project.ObjectProjectID);
            customfield2.put("id", project.ObjectShortIntervalReducedID);
            customfield2.put("dateModified", project.ObjectModified);
            customfield2.put("dateCreated", project.ObjectCreated);
            if (project.ObjectShortIntervalReducedID.isEmpty()) {
                customfield2.put("state", "Added");
            } else {
                customfield2.put("state", project.getProjectState());
            }
            customfield2.put("rowVersion", project.ObjectShortIntervalReducedRowVersion);
            customfields.put(customfield2);
            JSONObject customfield3 = new JSONObject();
            customfield3.put("key", "intervalReducedLong");
            customfield3.put("value", project.ObjectLongIntervalReduced);
            customfield3.put("sortOrder", 3);
            customfield3.put("projectId", project.ObjectProjectID);
            customfield3.put("id", project.ObjectLongIntervalReducedID);
            customfield3.put("dateModified", project.ObjectModified);
            customfield3.put("dateCreated", project.ObjectCreated);
            if (project.ObjectLongIntervalReducedID.isEmpty()) {
                customfield3.put("state", "Added");
            } else {
                customfield3.put("state", project.getProjectState());
            }
            customfield3.put("rowVersion", project.ObjectLongIntervalReducedRowVersion);
            customfields.put(customfield3);
            JSONObject customfield4 = new JSONObject();
            customfield4.put("key", "dateDaysShort");
            customfield4.put("value", project.ObjectShortDateDays);
            customfield4.put("sortOrder", 4);
            customfield4.put("projectId", project.ObjectProjectID);
            customfield4.put("id", project.ObjectShortDateDaysID);
            customfield4.put("dateModified", project.ObjectModified);
            customfield4.put("dateCreated", project.ObjectCreated);
            if (project.ObjectShortDateDaysID.isEmpty()) {
                customfield4.put("state", "Added");
            } else {
                customfield4.put("state", project.getProjectState());
            }
            customfield4.put("rowVersion", project.ObjectShortDateDaysRowVersion);
            customfields.put(customfield4);
            JSONObject customfield5 = new JSONObject();
            customfield5.put("key", "dateHoursShort");
            customfield5.put("value", project.ObjectShortDateHours);
            customfield5.put("sortOrder", 5);
            customfield5.put("projectId", project.ObjectProjectID);
            customfield5.put("id", project.ObjectShortDateHoursID);
            customfield5.put("dateModified", project.ObjectModified);
            customfield5.put("dateCreated", project.ObjectCreated);
            if (project.ObjectShortDateHoursID.isEmpty()) {
                customfield5.put("state", "Added");
            } else {
                customfield5.put("state", project.getProjectState());
            }
            customfield5.put("rowVersion", project.ObjectShortDateHoursRowVersion);
            customfields.put(customfield5);
            JSONObject customfield6 = new JSONObject();
            customfield6.put("key", "dateMinutesShort");
            customfield6.put("value", project.ObjectShortDateMinutes);
            customfield6.put("sortOrder", 6);
            customfield6.put("projectId", project.ObjectProjectID);
            customfield6.put("id", project.ObjectShortDateMinutesID);
            customfield6.put("dateModified", project.ObjectModified);
            customfield6.put("dateCreated", project.ObjectCreated);
            if (project.ObjectShortDateMinutesID.isEmpty()) {
                customfield6.put("state", "Added");
            } else {
                customfield6.put("state", project.getProjectState());
            }
            customfield6.put("rowVersion", project.ObjectShortDateMinutesRowVersion);
            customfields.put(customfield6);
            JSONObject customfield7 = new JSONObject();
            customfield7.put("key", "dateMonthsLong");
            customfield7.put("value", project.ObjectLongDateMonths);
            customfield7.put("sortOrder", 7);
            customfield7.put("projectId", project.ObjectProjectID);
            customfield7.put("id", project.ObjectLongDateMonthsID);
            customfield7.put("dateModified", project.ObjectModified);
            customfield7.put("dateCreated", project.ObjectCreated);
            if (project.ObjectLongDateMonthsID.isEmpty()) {
                customfield7.put("state", "Added");
            } else {
                customfield7.put("state", project.getProjectState());
            }
            customfield7.put("rowVersion", project.ObjectLongDateMonthsRowVersion);
            customfields.put(customfield7);
            JSONObject customfield8 = new JSONObject();
            customfield8.put("key", "dateDaysLong");
            customfield8.put("value", project.ObjectLongDateDays);
            customfield8.put("sortOrder", 8);
            customfield8.put("projectId", project.ObjectProjectID);
            customfield8.put("id", project.ObjectLongDateDaysID);
            customfield8.put("dateModified", project.ObjectModified);
            customfield8.put("dateCreated", project.ObjectCreated);
            if (project.ObjectLongDateDaysID.isEmpty()) {
                customfield8.put("state", "Added");
            } else {
                customfield8.put("state", project.getProjectState());
            }
            customfield8.put("rowVersion", project.ObjectLongDateDaysRowVersion);
            customfields.put(customfield8);
            JSONObject customfield9 = new JSONObject();
            customfield9.put("key", "dateHoursLong");
            customfield9.put("value", project.ObjectLongDateHours);
            customfield9.put("sortOrder", 9);
            customfield9.put("projectId", project.ObjectProjectID);
            customfield9.put("id", project.ObjectLongDateHoursID);
            customfield9.put("dateModified", project.ObjectModified);
            customfield9.put("dateCreated", project.ObjectCreated);
            if (project.ObjectLongDateHoursID.isEmpty()) {
                customfield9.put("state", "Added");
            } else {
                customfield9.put("state", project.getProjectState());
            }
            customfield9.put("rowVersion", project.ObjectLongDateHoursRowVersion);
            customfields.put(customfield9);
            JSONObject customfield10 = new JSONObject();
            customfield10.put("key", "dateMinutesLong");
            customfield10.put("value", project.ObjectLongDateMinutes);
            customfield10.put("sortOrder", 10);
            customfield10.put("projectId", project.ObjectProjectID);
            customfield10.put("id", project.ObjectLongDateMinutesID);
            customfield10.put("dateModified", project.ObjectModified);
            customfield10.put("dateCreated", project.ObjectCreated);
            if (project.ObjectLongDateMinutesID.isEmpty()) {
                customfield10.put("state", "Added");
            } else {
                customfield10.put("state", project.getProjectState());
            }
            customfield10.put("rowVersion", project.ObjectLongDateMinutesRowVersion);
            customfields.put(customfield10);
            JSONObject customfield11 = new JSONObject();
            customfield11.put("key", "networkKey");
            customfield11.put("value", project.ObjectNetworkKey);
            customfield11.put("sortOrder", 11);
            customfield11.put("projectId", project.ObjectProjectID);
            customfield11.put("id", project.ObjectNetworkKeyID);
            customfield11.put("dateModified", project.ObjectModified);
            customfield11.put("dateCreated", project.ObjectCreated);
            if (project.ObjectNetworkKeyID.isEmpty()) {
                customfield11.put("state", "Added");
            } else {
                customfield11.put("state", project.getProjectState());
            }
            customfield11.put("rowVersion", project.ObjectNetworkKeyRowVersion);
            customfields.put(customfield11);
            jo2.put("customFields", customfields);

            jo2.put("events", "");
            jo2.put("statusEntryBooks", "");
            jo2.put("status", "Ok");


            jo2.put("id", project.ObjectProjectID);
            jo2.put("dateModified", project.ObjectModified);
            jo2.put("dateCreated", project.ObjectCreated);
            jo2.put("state", project.getProjectState());
            jo2.put("rowVersion", project.ObjectProjectRowVersion);

            return jo2.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Encodes a building for a PUT, embedding every live object with the same building ID as a
     * project without groups. A location of exactly 0.0, 0.0 counts as unknown and is sent as
     * nulls; a single zero is sent as a number, e.g. latitude 0.0 with longitude 12.5 goes out as
     * two numbers. An empty string is returned when encoding fails.
     */
    public String codeObjectBuilding(RPObject building) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", building.ObjectName);
            if (building.ObjectLatitude == 0.0 && building.ObjectLongitude == 0.0) {
                jsonObject.put("longitude", JSONObject.NULL);
                jsonObject.put("latitude", JSONObject.NULL);
            } else {
                jsonObject.put("longitude", building.ObjectLongitude);
                jsonObject.put("latitude", building.ObjectLatitude);
            }

            JSONArray jsonArray = new JSONArray();

            // Pattern.quote makes this an exact comparison; with an empty building ID, every
            // object with an empty building ID is embedded.
            for (RPObject project : getAllObjects()) {
                if (project.ObjectBuildingID.matches(Pattern.quote(building.ObjectBuildingID))) {
                    jsonArray.put(new JSONObject(codeObjectProject(project, false, false, false)));
                }
            }
            jsonObject.put("projects", jsonArray);
            jsonObject.put("line1", building.ObjectAddress);
            jsonObject.put("line2", "");
            jsonObject.put("region", building.ObjectRegion);
            jsonObject.put("postalCode", building.ObjectPostal);
            jsonObject.put("city", building.ObjectCity);
            jsonObject.put("country", building.ObjectCountry);
            jsonObject.put("timeZone", 1);
            jsonObject.put("logoFileName", building.ObjectSymbolCloudName);
            jsonObject.put("id", building.ObjectBuildingID);
            jsonObject.put("dateModified", building.ObjectModified);
            jsonObject.put("dateCreated", building.ObjectCreated);
            jsonObject.put("state", building.getBuildingState());
            jsonObject.put("rowVersion", building.ObjectBuildingRowVersion);
            return jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds a DELETE for the object's project. Any reply re-queues the deleted object through
     * finishObjectProjectUpload, and a success marks ObjectProjectDeleted so the building delete
     * follows.
     */
    public void deleteProject(final int ObjectID) {
        RPObject project = getObject(ObjectID);
        if (project != null) {
            HttpDelete method = new HttpDelete(base_cloud_url + "Project/" + project.ObjectProjectID);
            RestReply rr = new RestReply();

            final int objectId = project.ObjectID;

            final Runnable pe = new Runnable() {
                public void run() {

                    RestReply rr = requestToDo.reply;
                    //404 means the project is already gone in the cloud, which counts as deleted
                    finishObjectProjectUpload(objectId, rr.Code == 404 || rr.Code == 204, true);
                }
            };

            requestToDo = new RestRequest(method, rr, pe, null, 1, mUserId);

        }
    }

    /**
     * Builds a DELETE for the object's building. 404 counts as success together with 204, and
     * finishObjectBuildingUpload drops the object from mObjectsDeleting only when the delete
     * succeeded.
     */
    public void deleteBuilding(final int ObjectID) {
        RPObject building = getObject(ObjectID);
        if (building != null) {
            HttpDelete method = new HttpDelete(base_cloud_url + "Building/" + building.ObjectBuildingID);
            RestReply rr = new RestReply();

            final int objectId = building.ObjectID;

            final Runnable pe = new Runnable() {
                public void run() {
                    RestReply rr = requestToDo.reply;
                    //404 means the building is already gone in the cloud, which counts as deleted
                    finishObjectBuildingUpload(objectId, rr.Code == 404 || rr.Code == 204, true);
                }
            };

            requestToDo = new RestRequest(method, rr, pe, null, 1, mUserId);

        }
    }

    /**
     * Decodes a cloud project into a new RPObject, or returns null when projectType is not
     * WirelessBasic or a key is missing. Floor plans get local IDs equal to their position. Groups
     * are attached when their GroupProjectID equals the project ID, and custom fields are matched
     * by exact key, with unknown keys skipped.
     */
    public RPObject decodeObjectProject(String decode) {
        RPObject project = new RPObject();
        try {
            JSONObject jsonobject = new JSONObject(decode);

            String type = jsonobject.getString("projectType");
            if (!type.matches("WirelessBasic")) {
                return null;
            }

            project.ObjectProjectID = jsonobject.getString("id");
            project.ObjectProjectName = jsonobject.getString("name");
            project.ObjectBuildingID = jsonobject.getString("buildingId");
            project.ObjectCreated = jsonobject.getString("dateCreated");
            project.ObjectModified = jsonobject.getString("dateModified");

            if (!jsonobject.isNull("floorMaps")) {
                JSONArray folders = jsonobject.getJSONArray("floorMaps");
                for (int i = 0; i < folders.length(); i++) {
                    JSONObject plan = folders.getJSONObject(i);

                    ObjectPlan plan_dec = decodeFloorPlan(plan.toString());
                    // The plan's local ID is its index in floorMaps, e.g. the third plan gets 2;
                    // putProject instead uses newPlanId for the plans it adds.
                    plan_dec.ObjectPlanID = i;

                    project.ObjectPlans.put(i, plan_dec);
                }
            }

            // Groups are found by project ID among live groups only, so a group whose project ID
            // has not been set yet is not attached.
            for (NodeGroup group_old : getAllGroups()) {
                if (project.ObjectProjectID.matches(Pattern.quote(group_old.GroupProjectID))) {
                    project.ObjectGroups.add(group_old.GroupID);
                }
            }


            JSONArray custom_fields = jsonobject.getJSONArray("customFields");
            for (int i = 0; i < custom_fields.length(); i++) {
                JSONObject customfield = custom_fields.getJSONObject(i);

                String key = customfield.getString("key");

                if (key.matches("intervalShort")) {
                    project.ObjectShortInterval = Integer.parseInt(customfield.getString("value"));
                    project.ObjectShortIntervalRowVersion = customfield.getString("rowVersion");
                    project.ObjectShortIntervalID = customfield.getString("id");
                } else if (key.matches("intervalLong")) {
                    project.ObjectLongInterval = Integer.parseInt(customfield.getString("value"));
                    project.ObjectLongIntervalRowVersion = customfield.getString("rowVersion");
                    project.ObjectLongIntervalID = customfield.getString("id");
                } else if (key.matches("intervalReducedShort")) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text, including an empty string, gives false.
                    project.ObjectShortIntervalReduced = Boolean.parseBoolean(customfield.getString("value"));
                    project.ObjectShortIntervalReducedRowVersion = customfield.getString("rowVersion");
                    project.ObjectShortIntervalReducedID = customfield.getString("id");
                } else if (key.matches("intervalReducedLong")) {
                    project.ObjectLongIntervalReduced = Boolean.parseBoolean(customfield.getString("value"));
                    project.ObjectLongIntervalReducedRowVersion = customfield.getString("rowVersion");
                    project.ObjectLongIntervalReducedID = customfield.getString("id");
                } else if (key.matches("dateDaysShort")) {
                    project.ObjectShortDateDays = Integer.parseInt(customfield.getString("value"));
                    project.ObjectShortDateDaysRowVersion = customfield.getString("rowVersion");
                    project.ObjectShortDateDaysID = customfield.getString("id");
                } else if (key.matches("dateHoursShort")) {
                    project.ObjectShortDateHours = Integer.parseInt(customfield.getString("value"));
                    project.ObjectShortDateHoursRowVersion = customfield.getString("rowVersion");
                    project.ObjectShortDateHoursID = customfield.getString("id");
                } else if (key.matches("dateMinutesShort")) {
                    project.ObjectShortDateMinutes = Integer.parseInt(customfield.getString("value"));
                    project.ObjectShortDateMinutesRowVersion = customfield.getString("rowVersion");
                    project.ObjectShortDateMinutesID = customfield.getString("id");
                } else if (key.matches("dateMonthsLong")) {
                    project.ObjectLongDateMonths = Integer.parseInt(customfield.getString("value"));
                    project.ObjectLongDateMonthsRowVersion = customfield.getString("rowVersion");
                    project.ObjectLongDateMonthsID = customfield.getString("id");
                } else if (key.matches("dateDaysLong")) {
                    project.ObjectLongDateDays = Integer.parseInt(customfield.getString("value"));
                    project.ObjectLongDateDaysRowVersion = customfield.getString("rowVersion");
                    project.ObjectLongDateDaysID = customfield.getString("id");
                } else if (key.matches("dateHoursLong")) {
                    project.ObjectLongDateHours = Integer.parseInt(customfield.getString("value"));
                    project.ObjectLongDateHoursRowVersion = customfield.getString("rowVersion");
                    project.ObjectLongDateHoursID = customfield.getString("id");
                } else if (key.matches("dateMinutesLong")) {
                    project.ObjectLongDateMinutes = Integer.parseInt(customfield.getString("value"));
                    project.ObjectLongDateMinutesRowVersion = customfield.getString("rowVersion");
                    project.ObjectLongDateMinutesID = customfield.getString("id");
                } else if (key.matches("networkKey")) {
                    project.ObjectNetworkKey = customfield.getString("value");
                    project.ObjectNetworkKeyRowVersion = customfield.getString("rowVersion");
                    project.ObjectNetworkKeyID = customfield.getString("id");
                }
            }

            // Every decoded project counts as uploaded, since its data came from the cloud.
            project.ObjectProjectRowVersion = jsonobject.getString("rowVersion");
            project.ObjectProjectUploaded = true;

        } catch (JSONException e) {
            e.printStackTrace();

            return null;

        }

        return project;
    }

	/**
	 * Builds a POST of createObjectProject, which carries the planned IDs and the groups that are
	 * not new. With tag 7 the reply is decoded in full and copied onto the object, its groups and
	 * its plans, and a project-created event is queued. With tag 8 only the project ID and row
	 * versions are taken over. update routes the result through uploadProjectOnlyCallback,
	 * otherwise through finishObjectBuildingUpload; either way the status code decides success.
	 */
	public void postProject(final int Tag, final RPObject object, final boolean update){
	     final String req = base_cloud_url + "Project";
	     final HttpPost request = new HttpPost(req);
	     StringEntity se;
	     
	     try {
	    	 String data = createObjectProject(object);   
	    	 
		     se = new StringEntity(data, "UTF8");
		     se.setContentType(new BasicHeader("Content-Type", "application/json"));		
	
		     request.setHeader("Accept","application/json");
		     request.setHeader("Content-type", "application/json");
		     request.setEntity(se);
		     
	     } catch (Exception e) {
	    	  e.printStackTrace();
	     }

	     RestReply reply = new RestReply();

         final int objectId = object.ObjectID;
	     Runnable pe = new Runnable(){

			@Override
			public void run() {
				RestReply reply = requestToDo.reply;
                // 7 is the value of CLOUD_TAG_NEW_OBJECT; uploadObject uses it for a new object
                // that has a building but no project.
                if (Tag == 7) {
                    RPObject cloudObject = decodeObjectProject(reply.Response);
                    if (cloudObject != null) {
                        object.ObjectProjectID = cloudObject.ObjectProjectID;
                        object.ObjectNew = false;
                        object.ObjectProjectUploaded = true;
                        object.ObjectProjectName = cloudObject.ObjectProjectName;
                        object.ObjectProjectRowVersion = cloudObject.ObjectProjectRowVersion;
                        object.ObjectProjectCustomRowVersion = cloudObject.ObjectProjectCustomRowVersion;
                        object.ObjectProjectCustomID = cloudObject.ObjectProjectCustomID;

                        // Both live groups and groups waiting for deletion take the new project
                        // ID, so codeLight and uploadGroup find it for either.
                        for (NodeGroup group : getGroups(object.ObjectGroups)) {
                            group.GroupProjectID = object.ObjectProjectID;
                        }
                        for (NodeGroup group : getGroups(object.ObjectGroupsToDelete)) {
                            group.GroupProjectID = object.ObjectProjectID;
                        }

                        for (ObjectPlan plan : object.ObjectPlans.values()) {
                            for (ObjectPlan cloudPlan : cloudObject.ObjectPlans.values()) {
                                // Local plans are matched to cloud plans by exact name, and device
                                // locations within a matched plan are then matched by node ID.
                                if (plan.ObjectPlanName.matches(Pattern.quote(cloudPlan.ObjectPlanName))) {
                                    plan.ObjectPlanCloudID = cloudPlan.ObjectPlanCloudID;
                                    plan.ObjectPlanRowVersion = cloudPlan.ObjectPlanRowVersion;
                                    plan.ObjectPlanUploaded = true;
                                    plan.ObjectPlanNew = false;
                                    for (ObjectPlan.NodeCoordinates nc : plan.ObjectDeviceLocations.values()) {
                                        for (ObjectPlan.NodeCoordinates cloudNc : cloudPlan.ObjectDeviceLocations.values()) {
                                            if (cloudNc.mNodeId == nc.mNodeId) {
                                                nc.mNCCloudID = cloudNc.mNCCloudID;
                                                nc.mNodeCloudID = cloudNc.mNodeCloudID;
                                                nc.mNCRowVersion = cloudNc.mNCRowVersion;
                                                nc.mNCNew = false;
                                                nc.mNCUploaded = true;

                                            }
                                        }
                                    }
                                    break;
                                }

                            }
                        }

                        object.ObjectNew = false;
                        object.ObjectProjectUploaded = true;
                        // The backup is taken before syncObject applies the cloud copy.
                        object.makeBackup();
                        object.syncObject(cloudObject);
                        CloudEvent event = new CloudEvent();
                        event.CELogLevel = 0;
                        event.CEDefaultMessage = "Project " + object.ObjectProjectName + " Created";
                        if (mContext != null)
                            event.CEDefaultMessage = mContext.getString(R.string.event_created_object, object.ObjectProjectName);
                        Date st = new Date(getCurrentUnixTime() * 1000);
                        SimpleDateFormat stF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        stF.setTimeZone(TimeZone.getTimeZone("GMT"));
                        event.CETimeStampUTC = stF.format(st);
                        event.CETimeStampGatewayUTC = stF.format(st);
                        event.CEProjectDID = object.ObjectProjectID;
                        event.CENodeEvent = false;
                        event.CEObjectId = objectId;
                        createEvent(event);
                    }
                }
                else if (Tag == 8) {

                    try {
                        JSONObject jsonObject = new JSONObject(reply.Response);
                        object.ObjectProjectID = jsonObject.getString("id");
                        object.ObjectProjectRowVersion = jsonObject.getString("rowVersion");
                        object.ObjectProjectUploaded = true;

                        JSONArray array = jsonObject.getJSONArray("nodes");
                        for(int i = 0; i < array.length(); i++){
                            JSONObject jsonGroup = array.getJSONObject(i);

                            // Only entries of type WirelessBasicNode are applied, and only to the
                            // first local group with the same cloud ID; that group's luminaire
                            // children then update the row versions of matching member nodes.
                            if(jsonGroup.getString("type").matches("WirelessBasicNode")) {
                                // only the first group matching the cloud id is updated
                                for (NodeGroup group : getGroups(object.ObjectGroups)) {
                                    if (group.GroupNodesID.matches(Pattern.quote(jsonGroup.getString("id")))) {
                                        group.GroupRowVersion = jsonGroup.getString("rowVersion");

                                        JSONArray childrenArray = jsonGroup.getJSONArray("children");
                                        for (int j = 0; j < childrenArray.length(); j++) {
                                            JSONObject jsonNode = childrenArray.getJSONObject(j);
                                            if (jsonNode.getString("type").matches("WirelessBasicLuminaire")) {
                                                for (Node node : getNodes(group.GroupNodes)) {
                                                    if (node.NodeDatabaseID.matches(Pattern.quote(jsonNode.getString("id")))) {
                                                        node.NodeRowVersion = jsonNode.getString("rowVersion");
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        // Cleared so the next pass queues the object and uploadObject updates its
                        // building.
                        object.ObjectBuildingUploaded = false;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // update is true only when uploadObject posts a project for an existing object,
                // which it does with tag 8.
                if (update)uploadProjectOnlyCallback(objectId, reply.Code == 200 || reply.Code == 201);
                else finishObjectBuildingUpload(objectId, reply.Code == 200 || reply.Code == 201, false);
			}
	     };

	     requestToDo = new RestRequest(request, reply, pe, null, 0, mUserId);
	}

    /**
     * Finishes the upload of every group the object lists, then the object's project upload.
     * finishGroupUpload ignores groups that are not in mGroupsUploading, so only a group with its
     * own upload running is affected.
     */
    public void uploadProjectOnlyCallback(int ID, boolean success){
        for(int groupID : getObjectGroupIDs(ID)){
            finishGroupUpload(groupID, success);
        }
        finishObjectProjectUpload(ID, success, false);
    }

    /**
     * Ignores IDs not in mGroupsUploading. Success marks a live group uploaded and not new, then
     * backs it up, or drops a group that exists only in mGroupsDeleting. Failure appends the ID to
     * the end of the group queue.
     */
    public void finishGroupUpload(int ID, boolean success){
        if(mGroupsUploading.containsKey(ID)){
            mGroupsUploading.remove(ID);
            if(success){
                if(mGroups.containsKey(ID)) {
                    NodeGroup group = mGroups.get(ID);
                    group.GroupUploaded = true;
                    group.GroupNew = false;
                    group.makeBackup();
                    mGroups.put(ID, group);
                }else if(mGroupsDeleting.containsKey(ID)){
                    mGroupsDeleting.remove(ID);
                }
            }
            else{
                mGroupsToUpload.add(ID);
            }
        }

    }

    /**
     * Deleted objects are always queued again here, because deleting takes two requests; a
     * successful project delete sets ObjectProjectDeleted so uploadObject deletes the building
     * next. For live objects, every entry of mObjectsUploading is released and handled with this
     * reply's outcome: stored under ID on success, or queued again as ID on failure. nextUpload
     * runs one object upload at a time, so normally that entry is this object.
     */
    public void finishObjectProjectUpload(int ID, boolean success, boolean delete){
        if(mObjectsDeleting.containsKey(ID)){
            if(mObjectsUploading.containsKey(ID)){
                if(success && delete){
                    RPObject object = mObjectsDeleting.get(ID);
                    object.ObjectProjectDeleted = true;
                }
                mObjectsUploading.remove(ID);
                mObjectsToUpload.add(ID);

            }
        }else{
            for(RPObject object : getAllObjects()){
                if(mObjectsUploading.containsKey(object.ObjectID)){
                    mObjectsUploading.remove(object.ObjectID);
                    if(success){
                        object.ObjectProjectUploaded = true;
                        object.ObjectNew = false;
                        object.makeBackup();
                        mObjects.put(ID, object);
                    }else{
                        mObjectsToUpload.add(ID);
                    }
                }
            }
        }
    }

    /**
     * Returns the object's own group list, not a copy, so changes made by the caller affect the
     * object. An ID not in mObjects, deleted objects included, gives a new empty list.
     */
    public ArrayList<Integer> getObjectGroupIDs(int ObjectID){
        if(mObjects.containsKey(ObjectID)){
            RPObject object = mObjects.get(ObjectID);
            return object.ObjectGroups;
        }
        return new ArrayList<>();
    }

    /**
     * Appends without checking for duplicates. The event is sent later by nextUpload and kept in
     * the stored document until a reply confirms it.
     */
    public void createEvent(CloudEvent event){
        mEventsToUpload.add(event);
    }

    /**
     * Integer division drops the milliseconds, e.g. 1 234 567 ms gives 1234.
     */
    public long getCurrentUnixTime(){
        return System.currentTimeMillis()/1000L;
    }

    /**
     * Returns the live nodes for the given addresses, in the same order, skipping any address not
     * in mNodes, including nodes waiting for deletion.
     */
    public ArrayList<Node> getNodes(ArrayList<Integer> ids){
        ArrayList<Node> nodes = new ArrayList<>();
        for(int i = 0; i < ids.size(); i++){
            if(mNodes.containsKey(ids.get(i))){
                nodes.add(mNodes.get(ids.get(i)));
            }
        }
        return nodes;
    }

    /* Serialize data */

    public String codeLight(Node node, boolean withStatus, boolean withFolders){
        // Encodes an existing luminaire for a PUT or inside a group, using the cloud IDs and
        // per-field states, where createLight uses planned IDs. For a node that is not marked to
        // remove, the project comes from its first non-special group or from the object listing
        // that group. null is returned when the source found has no project ID, while a node found
        // nowhere gets an empty project ID.
        JSONObject json = new JSONObject();
        try {
            String projectID = "";
            // For a node to remove, groups are not consulted: the first object recording it in
            // ObjectRemovedNodes supplies the project, and with no such object the project stays
            // empty.
            if(node.NodeToRemove){
                for (RPObject entry : getAllObjects()) {
                    if(entry.ObjectRemovedNodes.contains(node.NodeNetworkAddress)){
                        projectID = entry.ObjectProjectID;
                        if (projectID.isEmpty()){
                            return null;
                        }
                        break;
                    }
                }
            }else {
                for (NodeGroup group : getAllGroups()) {
                    if (!group.GroupSpecial && group.GroupNodes.contains(node.NodeNetworkAddress)) {
                        projectID = group.GroupProjectID;
                        if (projectID.isEmpty()) {
                            // Fall back to the project ID of the object containing the group
                            for (RPObject entry : getAllObjects()) {
                                if(entry.ObjectGroups.contains(group.GroupID)){
                                    projectID = entry.ObjectProjectID;
                                    break;
                                }
                            }
                            if (projectID.isEmpty()){
                                return null;
                            }
                        }
                        break;
                    }
                }
            }

            json.put("parentProjectId", JSONObject.NULL);
            json.put("name", node.getEffectiveName());
            json.put("isSwitchedOn", node.NodeLight);
            json.put("isDimmed", node.NodeDimmPower);
            json.put("dimmingLevel", node.NodeDimmLevel);
            json.put("luminaireModuleSWVersion", node.NodeLuminaireSoftwareVersion);
            json.put("luminaireModuleHWVersion", node.NodeLuminaireHardwareVersion);
            json.put("serialNumber", node.NodeSerialNumber);
            json.put("radioModuleSWVersion", node.NodeSoftwareVersion);
            json.put("radioModuleHWVersion", node.NodeHardwareVersion);
            json.put("networkAddress", node.NodeNetworkAddress);
            json.put("deviceAddress", node.NodeAddress);
            json.put("nodeUuidHash", node.NodeUUIDHash);
            json.put("productTypeCode", node.NodeProductType);
            json.put("productionNumber", node.NodeProductionNumber);
            // Same conversion as in createLight: parsed in the default time zone, written in GMT,
            // and empty when unparsable.
            try {
                Date lastSeen = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(node.NodeLastSeen);
                SimpleDateFormat lastSeenFormatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                lastSeenFormatted.setTimeZone(TimeZone.getTimeZone("GMT"));
                json.put("lastSeenUtc", lastSeenFormatted.format(lastSeen));
            } catch (ParseException e) {
                e.printStackTrace();
                json.put("lastSeenUtc", "");
            }
            json.put("type", "WirelessBasicLuminaire");
            json.put("parentId", node.NodeGroupNodesID);

            // Custom Fields
            JSONArray arrayCustomFields = new JSONArray();

            JSONObject customfield_lightPowerReal = new JSONObject();
            customfield_lightPowerReal.put("nodeId", node.NodeDatabaseID);
            customfield_lightPowerReal.put("key", "lightPowerReal");
            customfield_lightPowerReal.put("value", Boolean.toString(node.NodeLightReal));
            customfield_lightPowerReal.put("sortOrder", 1);
            customfield_lightPowerReal.put("projectId", projectID);
            customfield_lightPowerReal.put("id", node.NodePowerRealId);
            customfield_lightPowerReal.put("dateModified", node.NodeModified);
            customfield_lightPowerReal.put("dateCreated", node.NodeCreated);
            customfield_lightPowerReal.put("state", node.getPowerState());
            customfield_lightPowerReal.put("rowVersion", node.NodePowerRealRowVersion);

            JSONObject customfield_dimmPowerReal = new JSONObject();
            customfield_dimmPowerReal.put("nodeId", node.NodeDatabaseID);
            customfield_dimmPowerReal.put("key", "dimPowerReal");
            customfield_dimmPowerReal.put("value", Boolean.toString(node.NodeDimmPowerReal));
            customfield_dimmPowerReal.put("sortOrder", 2);
            customfield_dimmPowerReal.put("projectId", projectID);
            customfield_dimmPowerReal.put("id", node.NodeDimmPowerRealId);
            customfield_dimmPowerReal.put("dateModified", node.NodeModified);
            customfield_dimmPowerReal.put("dateCreated", node.NodeCreated);
            customfield_dimmPowerReal.put("state", node.getDimmPowerState());
            customfield_dimmPowerReal.put("rowVersion", node.NodeDimmPowerRealRowVersion);

            JSONObject customfield_dimmLevelReal = new JSONObject();
            customfield_dimmLevelReal.put("nodeId", node.NodeDatabaseID);
            customfield_dimmLevelReal.put("key", "dimLevelReal");
            customfield_dimmLevelReal.put("value", Integer.toString(node.NodeDimmLevelReal));
            customfield_dimmLevelReal.put("sortOrder", 3);
            customfield_dimmLevelReal.put("projectId", projectID);
            customfield_dimmLevelReal.put("id", node.NodeDimmLevelRealId);
            customfield_dimmLevelReal.put("dateModified", node.NodeModified);
            customfield_dimmLevelReal.put("dateCreated", node.NodeCreated);
            customfield_dimmLevelReal.put("state", node.getDimmLevelState());
            customfield_dimmLevelReal.put("rowVersion", node.NodeDimmLevelRealRowVersion);

            JSONObject customfield_shortIntervalSet = new JSONObject();
            customfield_shortIntervalSet.put("nodeId", node.NodeDatabaseID);
            customfield_shortIntervalSet.put("key", "shortIntervalSet");
            customfield_shortIntervalSet.put("value", Boolean.toString(node.NodeShortIntervalSet));
            customfield_shortIntervalSet.put("sortOrder", 4);
            customfield_shortIntervalSet.put("projectId", projectID);
            customfield_shortIntervalSet.put("id", node.NodeShortIntervalSetId);
            customfield_shortIntervalSet.put("dateModified", node.NodeModified);
            customfield_shortIntervalSet.put("dateCreated", node.NodeCreated);
            customfield_shortIntervalSet.put("state", node.getShortIntervalSetState());
            customfield_shortIntervalSet.put("rowVersion", node.NodeShortIntervalSetRowVersion);

            JSONObject customfield_shortIntervalReduced = new JSONObject();
            customfield_shortIntervalReduced.put("nodeId", node.NodeDatabaseID);
            customfield_shortIntervalReduced.put("key", "shortIntervalReduced");
            customfield_shortIntervalReduced.put("value", Boolean.toString(node.NodeShortIntervalReduced));
            customfield_shortIntervalReduced.put("sortOrder", 5);
            customfield_shortIntervalReduced.put("projectId", projectID);
            customfield_shortIntervalReduced.put("id", node.NodeShortIntervalReducedId);
            customfield_shortIntervalReduced.put("dateModified", node.NodeModified);
            customfield_shortIntervalReduced.put("dateCreated", node.NodeCreated);
            customfield_shortIntervalReduced.put("state", node.getShortIntervalReducedState());
            customfield_shortIntervalReduced.put("rowVersion", node.NodeShortIntervalReducedRowVersion);

            JSONObject customfield_shortDateSet = new JSONObject();
            customfield_shortDateSet.put("nodeId", node.NodeDatabaseID);
            customfield_shortDateSet.put("key", "shortDateSet");
            customfield_shortDateSet.put("value", Boolean.toString(node.NodeShortDateSet));
            customfield_shortDateSet.put("sortOrder", 6);
            customfield_shortDateSet.put("projectId", projectID);
            customfield_shortDateSet.put("id", node.NodeShortDateSetId);
            customfield_shortDateSet.put("dateModified", node.NodeModified);
            customfield_shortDateSet.put("dateCreated", node.NodeCreated);
            customfield_shortDateSet.put("state", node.getShortDateSetState());
            customfield_shortDateSet.put("rowVersion", node.NodeShortDateSetRowVersion);

            JSONObject customfield_longIntervalSet = new JSONObject();
            customfield_longIntervalSet.put("nodeId", node.NodeDatabaseID);
            customfield_longIntervalSet.put("key", "longIntervalSet");
            customfield_longIntervalSet.put("value", Boolean.toString(node.NodeLongIntervalSet));
            customfield_longIntervalSet.put("sortOrder", 7);
            customfield_longIntervalSet.put("projectId", projectID);
            customfield_longIntervalSet.put("id", node.NodeLongIntervalSetId);
            customfield_longIntervalSet.put("dateModified", node.NodeModified);
            customfield_longIntervalSet.put("dateCreated", node.NodeCreated);
            customfield_longIntervalSet.put("state", node.getLongIntervalSetState());
            customfield_longIntervalSet.put("rowVersion", node.NodeLongIntervalSetRowVersion);

            JSONObject customfield_longIntervalReduced = new JSONObject();
            customfield_longIntervalReduced.put("nodeId", node.NodeDatabaseID);
            customfield_longIntervalReduced.put("key", "longIntervalReduced");
            customfield_longIntervalReduced.put("value", Boolean.toString(node.NodeLongIntervalReduced));
            customfield_longIntervalReduced.put("sortOrder", 8);
            customfield_longIntervalReduced.put("projectId", projectID);
            customfield_longIntervalReduced.put("id", node.NodeLongIntervalReducedId);
            customfield_longIntervalReduced.put("dateModified", node.NodeModified);
            customfield_longIntervalReduced.put("dateCreated", node.NodeCreated);
            customfield_longIntervalReduced.put("state", node.getLongIntervalReducedState());
            customfield_longIntervalReduced.put("rowVersion", node.NodeLongIntervalReducedRowVersion);

            JSONObject customfield_longDateSet = new JSONObject();
            customfield_longDateSet.put("nodeId", node.NodeDatabaseID);
            customfield_longDateSet.put("key", "longDateSet");
            customfield_longDateSet.put("value", Boolean.toString(node.NodeLongDateSet));
            customfield_longDateSet.put("sortOrder", 9);
            customfield_longDateSet.put("projectId", projectID);
            customfield_longDateSet.put("id", node.NodeLongDateSetId);
            customfield_longDateSet.put("dateModified", node.NodeModified);
            customfield_longDateSet.put("dateCreated", node.NodeCreated);
            customfield_longDateSet.put("state", node.getLongDateSetState());
            customfield_longDateSet.put("rowVersion", node.NodeLongDateSetRowVersion);

            JSONObject customfield_temperature = new JSONObject();
            customfield_temperature.put("nodeId", node.NodeDatabaseID);
            customfield_temperature.put("key", "Temperature");
            customfield_temperature.put("value", Integer.toString(node.NodeTemperature));
            customfield_temperature.put("sortOrder", 10);
            customfield_temperature.put("projectId", projectID);
            customfield_temperature.put("id", node.NodeTemperatureId);
            customfield_temperature.put("dateModified", node.NodeModified);
            customfield_temperature.put("dateCreated", node.NodeCreated);
            customfield_temperature.put("state", node.getTemperatureState());
            customfield_temperature.put("rowVersion", node.NodeTemperatureRowVersion);

            JSONObject customfield_runTime = new JSONObject();
            customfield_runTime.put("nodeId", node.NodeDatabaseID);
            customfield_runTime.put("key", "OperationHours");
            // Values are sent as strings here; e.g. a run time of 7200 becomes "2".
            customfield_runTime.put("value", Long.toString(node.NodeRunTime / 60L / 60L));
            customfield_runTime.put("sortOrder", 11);
            customfield_runTime.put("projectId", projectID);
            customfield_runTime.put("id", node.NodeRunTimeId);
            customfield_runTime.put("dateModified", node.NodeModified);
            customfield_runTime.put("dateCreated", node.NodeCreated);
            customfield_runTime.put("state", node.getRunTimeState());
            customfield_runTime.put("rowVersion", node.NodeRunTimeRowVersion);

            JSONObject customfield_autonomie = new JSONObject();
            customfield_autonomie.put("nodeId", node.NodeDatabaseID);
            customfield_autonomie.put("key", "BackupTime");
            // Same three steps as createLight, sent as the strings "1", "3" or "8".
            if(node.NodeAutonomieReal <= 11){
                customfield_autonomie.put("value", Integer.toString(1));
            }else if (node.NodeAutonomieReal <= 35){
                customfield_autonomie.put("value", Integer.toString(3));
            }else{
                customfield_autonomie.put("value", Integer.toString(8));
            }
            customfield_autonomie.put("sortOrder", 12);
            customfield_autonomie.put("projectId", projectID);
            customfield_autonomie.put("id", node.NodeAutonomieId);
            customfield_autonomie.put("dateModified", node.NodeModified);
            customfield_autonomie.put("dateCreated", node.NodeCreated);
            customfield_autonomie.put("state", node.getAutonomieState());
            customfield_autonomie.put("rowVersion", node.NodeAutonomieRowVersion);

            JSONObject customfield_controlInputStatus = new JSONObject();
            customfield_controlInputStatus.put("nodeId", node.NodeDatabaseID);
            customfield_controlInputStatus.put("key", "ControlInputStatus");
            customfield_controlInputStatus.put("value", Boolean.toString(node.NodeControlInputStatus));
            customfield_controlInputStatus.put("sortOrder", 13);
            customfield_controlInputStatus.put("projectId", projectID);
            customfield_controlInputStatus.put("id", node.NodeControlInputStatusId);
            customfield_controlInputStatus.put("dateModified", node.NodeModified);
            customfield_controlInputStatus.put("dateCreated", node.NodeCreated);
            customfield_controlInputStatus.put("state", node.getControlInputStatusState());
            customfield_controlInputStatus.put("rowVersion", node.NodeControlInputStatusRowVersion);

            JSONObject customfield_accumulatorCapacity = new JSONObject();
            customfield_accumulatorCapacity.put("nodeId", node.NodeDatabaseID);
            customfield_accumulatorCapacity.put("key", "AccumulatorCapacity");
            customfield_accumulatorCapacity.put("value", Integer.toString(node.NodeLastTest.TestBatteryAfter));
            customfield_accumulatorCapacity.put("sortOrder", 14);
            customfield_accumulatorCapacity.put("projectId", projectID);
            customfield_accumulatorCapacity.put("id", node.NodeAccumulatorCapacityId);
            customfield_accumulatorCapacity.put("dateModified", node.NodeModified);
            customfield_accumulatorCapacity.put("dateCreated", node.NodeCreated);
            customfield_accumulatorCapacity.put("state", node.getAccumulatorCapacityState());
            customfield_accumulatorCapacity.put("rowVersion", node.NodeAccumulatorCapacityRowVersion);

            JSONObject customfield_removed = new JSONObject();
            customfield_removed.put("nodeId", node.NodeDatabaseID);
            customfield_removed.put("key", "Removed");
            customfield_removed.put("value", Boolean.toString(node.NodeToRemove));
            customfield_removed.put("sortOrder", 15);
            customfield_removed.put("projectId", projectID);
            customfield_removed.put("id", node.NodeToRemoveId);
            customfield_removed.put("dateModified", node.NodeModified);
            customfield_removed.put("dateCreated", node.NodeCreated);
            customfield_removed.put("state", node.getToRemoveState());
            customfield_removed.put("rowVersion", node.NodeToRemoveRowVersion);

            JSONObject customfield_intended = new JSONObject();
            customfield_intended.put("nodeId", node.NodeDatabaseID);
            customfield_intended.put("key", "Intended");
            customfield_intended.put("value", Boolean.toString(node.NodeIntendedPower));
            customfield_intended.put("sortOrder", 16);
            customfield_intended.put("projectId", projectID);
            customfield_intended.put("id", node.NodeIntendedPowerId);
            customfield_intended.put("dateModified", node.NodeModified);
            customfield_intended.put("dateCreated", node.NodeCreated);
            customfield_intended.put("state", node.getIntendedState());
            customfield_intended.put("rowVersion", node.NodeIntendedPowerRowVersion);

            JSONObject customfield_manual = new JSONObject();
            customfield_manual.put("nodeId", node.NodeDatabaseID);
            customfield_manual.put("key", "ManualPower");
            customfield_manual.put("value", Boolean.toString(node.NodeManualPower));
            customfield_manual.put("sortOrder", 17);
            customfield_manual.put("projectId", projectID);
            customfield_manual.put("id", node.NodeManualPowerId);
            customfield_manual.put("dateModified", node.NodeModified);
            customfield_manual.put("dateCreated", node.NodeCreated);
            customfield_manual.put("state", node.getManualState());
            customfield_manual.put("rowVersion", node.NodeManualPowerRowVersion);

            arrayCustomFields.put(customfield_lightPowerReal);
            arrayCustomFields.put(customfield_dimmPowerReal);
            arrayCustomFields.put(customfield_dimmLevelReal);
            arrayCustomFields.put(customfield_shortIntervalSet);
            arrayCustomFields.put(customfield_shortIntervalReduced);
            arrayCustomFields.put(customfield_shortDateSet);
            arrayCustomFields.put(customfield_longIntervalSet);
            arrayCustomFields.put(customfield_longIntervalReduced);
            arrayCustomFields.put(customfield_longDateSet);
            arrayCustomFields.put(customfield_temperature);
            arrayCustomFields.put(customfield_runTime);
            arrayCustomFields.put(customfield_autonomie);
            arrayCustomFields.put(customfield_controlInputStatus);
            arrayCustomFields.put(customfield_accumulatorCapacity);
            arrayCustomFields.put(customfield_removed);
            arrayCustomFields.put(customfield_intended);
            arrayCustomFields.put(customfield_manual);

            // The network key field is appended after the others, last in the array with sortOrder
            // 18.
            JSONObject customfield_networkKey = new JSONObject();
            customfield_networkKey.put("nodeId", node.NodeDatabaseID);
            customfield_networkKey.put("key", "NetworkKey");
            customfield_networkKey.put("value", node.NodeNetworkKey);
            customfield_networkKey.put("sortOrder", 18);
            customfield_networkKey.put("projectId", projectID);
            customfield_networkKey.put("id", node.NodeNetworkKeyID);
            customfield_networkKey.put("dateModified", node.NodeModified);
            customfield_networkKey.put("dateCreated", node.NodeCreated);
            customfield_networkKey.put("state", node.getNetworkKeyState());
            customfield_networkKey.put("rowVersion", node.NodeNetworkKeyRowVersion);

            arrayCustomFields.put(customfield_networkKey);

            json.put("customFields", arrayCustomFields);

            json.put("events", "");
            json.put("statusFlags", "");
            json.put("tickets", "");

            boolean errorDetected = false;
            for (Boolean node_status: node.NodeErrorsKnown.values()) {
                if(node_status){
                    errorDetected = true;
                    break;
                }
            }
            if(errorDetected){
                json.put("status", "Error");
            }else{
                json.put("status", "Ok");
            }
            // A changed error status requires the node to be uploaded again
            if(errorDetected != node.NodeLastError){
                node.NodeUploaded = false;
            }

            json.put("projectId", projectID);
            json.put("id", node.NodeDatabaseID);
            json.put("dateModified", node.NodeModified);
            json.put("dateCreated", node.NodeCreated);
            json.put("state", node.getState());
            json.put("rowVersion", node.NodeRowVersion);

            String result = json.toString();

            return result;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encodes a group as a cloud node record with its member luminaires as children. As a side
     * effect, every member node's parent ID is set to the group's cloud ID, including members that
     * are left out. Members that are still new are left out, but their errors still count toward
     * the group's status.
     */
    public String codeLightGroup(NodeGroup group, boolean withStatus, boolean withFolders) {

        try {
            JSONObject json = new JSONObject();
            boolean errorDetected = false;

            json.put("parentProjectId", group.GroupProjectID);
            json.put("name", group.GroupName);
            json.put("type", "Node");
            json.put("parentId", "");

            JSONArray array = new JSONArray();
            ArrayList<Node> groupNodes = getNodes(group.GroupNodes);
            for (Node node : groupNodes) {
                node.NodeGroupNodesID = group.GroupNodesID;
                // Nodes that are still new are not serialized
                if (!node.NodeNew) {
                    JSONObject nodeSerialization = new JSONObject(codeLight(node, withStatus, false));
                    array.put(nodeSerialization);
                }
                // Once one member reports an error, the remaining members are not checked.
                if(!errorDetected) {
                    for (Boolean node_status: node.NodeErrorsKnown.values()) {
                        if(node_status){
                            errorDetected = true;
                            break;
                        }
                    }
                }
            }
            json.put("children", array);
            json.put("customFields", "null");
            json.put("events", "");
            json.put("statusFlags", "");
            json.put("tickets", "");
            if(errorDetected){
                json.put("status", "Error");
            }else{
                json.put("status", "Ok");
            }
            json.put("projectId", group.GroupProjectID);
            json.put("id", group.GroupNodesID);
            json.put("dateModified", group.GroupModified);
            json.put("dateCreated", group.GroupCreated);
            json.put("state", group.getState());
            json.put("rowVersion", group.GroupRowVersion);

            String result = json.toString();

            return result;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return "";
    }

/*************************************************************************
 * Upload Project to cloud
 *************************************************************************/
    public String createObjectProject(RPObject item) {
        // Builds the body for posting a project, with the planned project and field IDs, the
        // groups that are not new, and the same fixed timestamps on every field. Each field also
        // carries an empty "project" key, which codeObjectProject leaves out. An empty string is
        // returned when encoding fails.
        JSONObject jsonObject = null;
        String output = "";
        try {
            jsonObject = new JSONObject();

            String plannedProjectID = item.PlannedObjectProjectID;
            jsonObject.put("name", item.ObjectProjectName);

            //Einzelne Gruppen
            JSONArray nodes = new JSONArray();
            // Groups that are still new are left out; postProjectNode posts them separately once
            // the object has a project ID.
            for (NodeGroup ng:getGroups(item.ObjectGroups)) {
                if (!(ng.GroupNew)) {
                    JSONObject node = new JSONObject(codeLightGroup(ng, false, true));
                    nodes.put(node);
                }
            }
            jsonObject.put("nodes", nodes);
            jsonObject.put("defaultConfigId", "");
            jsonObject.put("buildingId", item.ObjectBuildingID);
            jsonObject.put("projectType", "WirelessBasic");

            //CustomFields
            JSONArray customFields = new JSONArray();
            JSONObject customFieldElement = new JSONObject();
            customFieldElement.put("project", "");
            customFieldElement.put("key", "intervalShort");
            customFieldElement.put("value", item.ObjectShortInterval);
            customFieldElement.put("sortOrder", 0);
            customFieldElement.put("projectId", plannedProjectID);
            customFieldElement.put("id", item.PlannedObjectShortIntervalID);
            customFieldElement.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement.put("dateCreated", "2016-07-05T23:22:21");
            // The state tests the field's cloud ID, not the planned ID sent as id, so a field
            // without a cloud ID is Added.
            if (item.ObjectShortIntervalID.isEmpty()) {
                customFieldElement.put("state", "Added");
            } else {
                customFieldElement.put("state", item.getProjectState());
            }
            customFieldElement.put("rowVersion", item.ObjectShortIntervalRowVersion);

            JSONObject customFieldElement2 = new JSONObject();
            customFieldElement2.put("project", "");
            customFieldElement2.put("key", "intervalLong");
            customFieldElement2.put("value", item.ObjectLongInterval);
            customFieldElement2.put("sortOrder", 1);
            customFieldElement2.put("projectId", plannedProjectID);
            customFieldElement2.put("id", item.PlannedObjectLongIntervalID);
            customFieldElement2.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement2.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectLongIntervalID.isEmpty()) {
                customFieldElement2.put("state", "Added");
            } else {
                customFieldElement2.put("state", item.getProjectState());
            }
            customFieldElement2.put("rowVersion", item.ObjectLongIntervalRowVersion);

            JSONObject customFieldElement3 = new JSONObject();
            customFieldElement3.put("project", "");
            customFieldElement3.put("key", "intervalReducedShort");
            customFieldElement3.put("value", item.ObjectShortIntervalReduced);
            customFieldElement3.put("sortOrder", 2);
            customFieldElement3.put("projectId", plannedProjectID);
            customFieldElement3.put("id", item.PlannedObjectShortIntervalReducedID);
            customFieldElement3.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement3.put("dateCreated", "2016-07-05T23:22:21");
                if (item.ObjectShortIntervalReducedID.isEmpty()) {
                customFieldElement3.put("state", "Added"); //keine ID = neuer Eintrag
            } else {
                customFieldElement3.put("state", item.getProjectState());
            }
            customFieldElement3.put("rowVersion", item.ObjectShortIntervalReducedRowVersion);

            JSONObject customFieldElement4 = new JSONObject();
            customFieldElement4.put("project", "");
            customFieldElement4.put("key", "intervalReducedLong");
            customFieldElement4.put("value", item.ObjectLongIntervalReduced);
            customFieldElement4.put("sortOrder", 3);
            customFieldElement4.put("projectId", plannedProjectID);
            customFieldElement4.put("id", item.PlannedObjectLongIntervalReducedID);
            customFieldElement4.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement4.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectLongIntervalReducedID.isEmpty()) {
                customFieldElement4.put("state", "Added");
            } else {
                customFieldElement4.put("state", item.getProjectState());
            }
            customFieldElement4.put("rowVersion", item.ObjectLongIntervalReducedRowVersion);

            JSONObject customFieldElement5 = new JSONObject();
            customFieldElement5.put("project", "");
            customFieldElement5.put("key", "dateDaysShort");
            customFieldElement5.put("value", item.ObjectShortDateDays);
            customFieldElement5.put("sortOrder", 4);
            customFieldElement5.put("projectId", plannedProjectID);
            customFieldElement5.put("id", item.PlannedObjectShortDateDaysID);
            customFieldElement5.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement5.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectShortDateDaysID.isEmpty()) {
                customFieldElement5.put("state", "Added");
            } else {
                customFieldElement5.put("state", item.getProjectState());
            }
            customFieldElement5.put("rowVersion", item.ObjectShortDateDaysRowVersion);

            JSONObject customFieldElement6 = new JSONObject();
            customFieldElement6.put("project", "");
            customFieldElement6.put("key", "dateHoursShort");
            customFieldElement6.put("value", item.ObjectShortDateHours);
            customFieldElement6.put("sortOrder", 5);
            customFieldElement6.put("projectId", plannedProjectID);
            customFieldElement6.put("id", item.PlannedObjectShortDateHoursID);
            customFieldElement6.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement6.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectShortDateHoursID.isEmpty()) {
                customFieldElement6.put("state", "Added");
            } else {
                customFieldElement6.put("state", item.getProjectState());
            }
            customFieldElement6.put("rowVersion", item.ObjectShortDateHoursRowVersion);

            JSONObject customFieldElement7 = new JSONObject();
            customFieldElement7.put("project", "");
            customFieldElement7.put("key", "dateMinutesShort");
            customFieldElement7.put("value", item.ObjectShortDateMinutes);
            customFieldElement7.put("sortOrder", 6);
            customFieldElement7.put("projectId", plannedProjectID);
            customFieldElement7.put("id", item.PlannedObjectShortDateMinutesID);
            customFieldElement7.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement7.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectShortDateMinutesID.isEmpty()) {
                customFieldElement7.put("state", "Added");
            } else {
                customFieldElement7.put("state", item.getProjectState());
            }
            customFieldElement7.put("rowVersion", item.ObjectShortDateMinutesRowVersion);

            JSONObject customFieldElement8 = new JSONObject();
            customFieldElement8.put("project", "");
            customFieldElement8.put("key", "dateMonthsLong");
            customFieldElement8.put("value", item.ObjectLongDateMonths);
            customFieldElement8.put("sortOrder", 7);
            customFieldElement8.put("projectId", plannedProjectID);
            customFieldElement8.put("id", item.PlannedObjectLongDateMonthsID);
            customFieldElement8.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement8.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectLongDateMonthsID.isEmpty()) {
                customFieldElement8.put("state", "Added");
            } else {
                customFieldElement8.put("state", item.getProjectState());
            }
            customFieldElement8.put("rowVersion", item.ObjectLongDateMonthsRowVersion);

            JSONObject customFieldElement9 = new JSONObject();
            customFieldElement9.put("project", "");
            customFieldElement9.put("key", "dateDaysLong");
            customFieldElement9.put("value", item.ObjectLongDateDays);
            customFieldElement9.put("sortOrder", 8);
            customFieldElement9.put("projectId", plannedProjectID);
            customFieldElement9.put("id", item.PlannedObjectLongDateDaysID);
            customFieldElement9.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement9.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectLongDateDaysID.isEmpty()) {
                customFieldElement9.put("state", "Added");
            } else {
                customFieldElement9.put("state", item.getProjectState());
            }
            customFieldElement9.put("rowVersion", item.ObjectLongDateDaysRowVersion);

            JSONObject customFieldElement10 = new JSONObject();
            customFieldElement10.put("project", "");
            customFieldElement10.put("key", "dateHoursLong");
            customFieldElement10.put("value", item.ObjectLongDateHours);
            customFieldElement10.put("sortOrder", 9);
            customFieldElement10.put("projectId", plannedProjectID);
            customFieldElement10.put("id", item.PlannedObjectLongDateHoursID);
            customFieldElement10.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement10.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectLongDateHoursID.isEmpty()) {
                customFieldElement10.put("state", "Added");
            } else {
                customFieldElement10.put("state", item.getProjectState());
            }
            customFieldElement10.put("rowVersion", item.ObjectLongDateHoursRowVersion);

            JSONObject customFieldElement11 = new JSONObject();
            customFieldElement11.put("project", "");
            customFieldElement11.put("key", "dateMinutesLong");
            customFieldElement11.put("value", item.ObjectLongDateMinutes);
            customFieldElement11.put("sortOrder", 10);
            customFieldElement11.put("projectId", plannedProjectID);
            customFieldElement11.put("id", item.PlannedObjectLongDateMinutesID);
            customFieldElement11.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement11.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectLongDateMinutesID.isEmpty()) {
                customFieldElement11.put("state", "Added");
            } else {
                customFieldElement11.put("state", item.getProjectState());
            }
            customFieldElement11.put("rowVersion", item.ObjectLongDateMinutesRowVersion);

            customFields.put(customFieldElement);
            customFields.put(customFieldElement2);
            customFields.put(customFieldElement3);
            customFields.put(customFieldElement4);
            customFields.put(customFieldElement5);
            customFields.put(customFieldElement6);
            customFields.put(customFieldElement7);
            customFields.put(customFieldElement8);
            customFields.put(customFieldElement9);
            customFields.put(customFieldElement10);
            customFields.put(customFieldElement11);

            JSONObject customFieldElement12 = new JSONObject();
            customFieldElement12.put("project", "");
            customFieldElement12.put("key", "networkKey");
            customFieldElement12.put("value", item.ObjectNetworkKey);
            customFieldElement12.put("sortOrder", 11);
            customFieldElement12.put("projectId", plannedProjectID);
            customFieldElement12.put("id", item.PlannedObjectNetworkKeyID);
            customFieldElement12.put("dateModified", "2016-07-05T23:22:21");
            customFieldElement12.put("dateCreated", "2016-07-05T23:22:21");
            if (item.ObjectNetworkKeyID.isEmpty()) {
                customFieldElement12.put("state", "Added");
            } else {
                customFieldElement12.put("state", item.getProjectState());
            }
            customFieldElement12.put("rowVersion", item.ObjectNetworkKeyRowVersion);
            customFields.put(customFieldElement12);

            jsonObject.put("customFields", customFields);
            jsonObject.put("events", "");
            jsonObject.put("statusEntryBooks", "");
            jsonObject.put("status", "Ok");
            jsonObject.put("id", plannedProjectID);
            jsonObject.put("dateModified", item.ObjectModified);
            jsonObject.put("dateCreated", item.ObjectCreated);
            jsonObject.put("state", item.getProjectState());
            // Same constant row version as createProjectNode and createObjectBuilding.
            jsonObject.put("rowVersion", "AAAAAAAAAAA=");

            output = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Builds the body for posting a building, with the planned building ID, no projects, and the
     * same rule as codeObjectBuilding that a location of 0, 0 is unknown. An empty string is
     * returned when encoding fails.
     */
    public String createObjectBuilding(RPObject item) {
        JSONObject jsonObject = null;
        String output = "";
        try {
            jsonObject = new JSONObject();
            jsonObject.put("name", item.ObjectName);
            if (item.ObjectLatitude == 0 && item.ObjectLongitude == 0) {
                //Keine Koordinate vorhanden
                jsonObject.put("longitude", JSONObject.NULL);
                jsonObject.put("latitude", JSONObject.NULL);
            } else {
                jsonObject.put("longitude", item.ObjectLongitude); //xx.xxxxxxx
                jsonObject.put("latitude", item.ObjectLatitude);     //xx.xxxxxxx
            }
            jsonObject.put("projects", JSONObject.NULL);
            jsonObject.put("line1", item.ObjectAddress);
            jsonObject.put("line2", "");
            jsonObject.put("region", item.ObjectRegion);
            jsonObject.put("postalCode", item.ObjectPostal);
            jsonObject.put("city", item.ObjectCity);
            jsonObject.put("country", item.ObjectCountry);
            jsonObject.put("timeZone", 1);
            jsonObject.put("logoFileName", item.ObjectSymbolCloudName);
            // The building is created under its planned ID.
            jsonObject.put("id", item.PlannedObjectBuildingID);
            jsonObject.put("dateModified", item.ObjectModified);
            jsonObject.put("dateCreated", item.ObjectCreated);
            jsonObject.put("state", item.getBuildingState());
            jsonObject.put("rowVersion", "AAAAAAAAAAA=");
            output = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Builds a POST of createObjectBuilding. A reply that decodes as a building gives the object
     * its building ID and row version and stamps that ID on its live and to-delete groups. It also
     * marks every live object with the same building ID uploaded, with the reply's row version. A
     * reply that does not decode finishes the upload as a failure.
     */
    public void postBuilding(int lastID) {
        final RPObject object = getObject(lastID);

        if (object!=null) {
            HttpPost httpPost = new HttpPost(base_cloud_url + "Building");
            try {
                //Hochzuladende Daten in JSON schreiben
                StringEntity entity = new StringEntity(createObjectBuilding(object), "UTF8");
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final RestReply reply = new RestReply();
            final int objectId = object.ObjectID;
            //Runable für Upload-Ausführung definiert
            Runnable finishedTask = new Runnable() {
                @Override
                public void run() {
                    RestReply reply = requestToDo.reply;

                    //Rückgabewert der Cloud mit Daten für Building (und weiteren Daten) aufrufen
                    RPObject tempRPObject = decodeObjectBuildingOnly(reply.Response); //Nur für Building
                    // A reply that does not decode as a building counts as failure and queues the
                    // object again, whatever the status code.
                    if (tempRPObject == null) {
                        finishObjectBuildingUpload(objectId, false, false);
                        return;
                    }

                    //Cloud INFOS für Building übernehmen
                    object.ObjectBuildingID = tempRPObject.ObjectBuildingID;
                    object.ObjectBuildingRowVersion = tempRPObject.ObjectBuildingRowVersion;

                    // Both live groups and groups waiting for deletion take the building ID.
                    for (NodeGroup group : getGroups(object.ObjectGroups)) {
                        group.GroupBuildingID = object.ObjectBuildingID;
                    }

                    for (NodeGroup group : getGroups(object.ObjectGroupsToDelete)) {
                        group.GroupBuildingID = object.ObjectBuildingID;
                    }

                    object.ObjectBuildingUploaded = true;

                    //Alle Objekte mit derselben Building-ID aktualisieren
                    try {
                        final JSONObject jsonReply = new JSONObject(reply.Response);
                        String buildingId = jsonReply.getString("id");

                        Iterator it = getAllObjects().iterator();
                        while (it.hasNext()) {
                            RPObject tempRPObject2 = (RPObject)it.next();
                            // Every object sharing the returned building ID takes the new row
                            // version and uploaded state, not only the one being uploaded.
                            if (tempRPObject2.ObjectBuildingID.matches(Pattern.quote(buildingId))) {
                                tempRPObject2.ObjectBuildingRowVersion = jsonReply.getString("rowVersion");
                                tempRPObject2.ObjectBuildingUploaded = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //Building-Hochladen wird beendet
                    boolean upSuccess = (reply.Code == 200 || reply.Code == 201);
                    finishObjectBuildingUpload(objectId, upSuccess, false);
                }
            };

            //Upload-Anfrage mit FinishedTask anlegen
            requestToDo = new RestRequest(httpPost, reply, finishedTask, null, 0, mUserId);
        }
    }

    /**
     * Releases every live object in mObjectsUploading with this reply's outcome. On success the
     * object is marked uploaded and not new, backed up and stored under ID; on failure, ID is
     * queued again. nextUpload runs one object upload at a time, so normally only this object is
     * affected. A deleted object leaves for good only after a successful delete; any other reply
     * queues it again.
     */
    public void finishObjectBuildingUpload(int ID, boolean success, boolean delete) {
        Iterator it = getAllObjects().iterator();
        while (it.hasNext()) {
            RPObject tempRPObject = (RPObject)it.next();

            if (mObjectsUploading.containsKey(tempRPObject.ObjectID)) {
                mObjectsUploading.remove(tempRPObject.ObjectID);
                if (success) {
                    tempRPObject.ObjectBuildingUploaded = true;
                    tempRPObject.ObjectNew = false; //Neues Objekt wurde in der Cloud erstellt

                    // Backup machen, damit die Infos vom Cloud drin sind
                    tempRPObject.makeBackup();

                    mObjects.put(ID, tempRPObject);

                } else {
                    mObjectsToUpload.add(ID);
                }
            }
        }

        // Deleted objects are not in getAllObjects, so they are handled only here.
        if (mObjectsDeleting.containsKey(ID)) { //Objekt ist in der Liste für Löschen

            //Objekt wird deleted also nicht mehr in mObjectsUploading aufgeführt
            if (mObjectsUploading.containsKey(ID)) {
                mObjectsUploading.remove(Integer.valueOf(ID));
            }

            if ((success) && (delete)) { //Objekt gelöscht
                mObjectsDeleting.remove(Integer.valueOf(ID));
            } else {

                mObjectsToUpload.add(ID);
            }
        }

    }

    /**
     * Decodes a building reply into a new RPObject with empty project fields, or returns null when
     * a key is missing. The local ID is found by full name, first among live objects, then among
     * deleted ones, with a deleted match overriding a live one; with no match it stays 0. Both
     * uploaded flags are false on the result.
     */
    public RPObject decodeObjectBuildingOnly(String Reply) {
        RPObject newObject = new RPObject();
        try {
            //Rückgabewert in JSON umwandeln
            JSONObject jObject = new JSONObject(Reply);

            newObject.ObjectName = jObject.getString("name");
            newObject.ObjectProjectName = "";

            if (!jObject.isNull("longitude")) {
                newObject.ObjectLongitude = jObject.getDouble("longitude");
            } else {
                newObject.ObjectLongitude = 0;
            }
            if (!jObject.isNull("latitude")) {
                newObject.ObjectLatitude = jObject.getDouble("latitude");
            } else {
                newObject.ObjectLatitude = 0;
            }
            newObject.ObjectAddress = jObject.getString("line1");
            newObject.ObjectCreated = jObject.getString("dateCreated");
            newObject.ObjectModified = jObject.getString("dateModified");

            //Logo (optional)
            if (!jObject.isNull("logoFileName")) {
                newObject.ObjectSymbolCloudName = jObject.getString("logoFileName");
            }

            //Adressfelder
            newObject.ObjectPostal = jObject.getString("postalCode");
            newObject.ObjectCity = jObject.getString("city");
            newObject.ObjectCountry = jObject.getString("country");
            newObject.ObjectRegion = jObject.getString("region");

            //Ids
            newObject.ObjectBuildingID = jObject.getString("id");
            newObject.ObjectProjectID = "";
            newObject.ObjectID = 0;

            //Lokale ID über den vollen Namen zuordnen, sonst bleibt die ID 0
            Iterator it = getAllObjects().iterator();
            while (it.hasNext()) {
                RPObject tempRPObject = (RPObject)it.next();
                // Pattern.quote makes this an exact comparison of the two full names.
                if (newObject.getFullName().matches(Pattern.quote(tempRPObject.getFullName()))) {
                    newObject.ObjectID = tempRPObject.ObjectID;
                    break;
                }
            }

            Iterator id = getAllObjectsToDelete().iterator();
            while (id.hasNext()) {
                RPObject tempRPObject = (RPObject)id.next();
                if (newObject.getFullName().matches(Pattern.quote(tempRPObject.getFullName()))) {
                    newObject.ObjectID = tempRPObject.ObjectID;
                    break;
                }
            }

            newObject.ObjectBuildingUploaded = false;
            newObject.ObjectProjectUploaded = false;

            newObject.ObjectBuildingRowVersion = jObject.getString("rowVersion");

            return newObject;


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

/*************************************************************************
 * /Upload Project to cloud
 *************************************************************************/

    public ArrayList<RPObject> getAllObjectsToDelete() {

        // Returns a copy of the deleted objects, so the caller may change mObjectsDeleting while
        // iterating.
        return new ArrayList<>(mObjectsDeleting.values());
    }

    /**
     * Looks each ID up in mGroups only and keeps one entry per ID, so an unknown ID, or a group
     * waiting for deletion, adds a null entry to the result.
     */
    public ArrayList<NodeGroup> getGroups(ArrayList<Integer> groupArray) {
        ArrayList<NodeGroup> tempGroups = new ArrayList<>();
        for (Integer groupID : groupArray) {
            tempGroups.add(mGroups.get(groupID));

        }
        return tempGroups;
    }

    /**
     * Loads a drawable from a file path: the given name, or, when it is empty, a path built from
     * the default logo's resource ID. Drawable.createFromPath returns null when nothing can be
     * decoded from the path.
     */
    public Drawable getSymbol(String nodeSepcName) {

        Drawable pic = null;

        if (nodeSepcName.isEmpty()) {
            //Pfad 1: Default Symbol
            String imageUri = "drawable://" + R.drawable.wblogo_kurz;
            pic = Drawable.createFromPath(imageUri);
        } else {
            //Pfad 2: User Symbol
            pic = Drawable.createFromPath(nodeSepcName);

        }

        return pic;
    }

    /**
     * Uploads the object's symbol as a JPEG at quality 100 in a multipart body. The reply is a
     * JSON array whose first element gives the file name and URL, and ObjectBuildingUploaded is
     * then cleared so the building is updated with the new logo name. The callback releases the
     * uploading entry whatever the status and does not queue the object again; checkForUploads
     * does so while the symbol still has no cloud name.
     */
    public void startObjectSymbolUpload(int ID) {
        // Get RPObject from ID, get symbol, put on HTTPPost, send to Cloud, Delete from List
        if(mObjectSymbolsToUpload.contains(ID)) {
            mRelevantID = ID;

            mObjectSymbolsToUpload.remove(mObjectSymbolsToUpload.indexOf(ID));

            mObjectSymbolsUploading.put(ID,getDate());

            final RPObject object = getObject(ID);

            HttpPost request = new HttpPost(base_cloud_url + "Blob");
            try {

                byte[] imageBytes;
                Bitmap bitmap;

                Drawable symbol = getSymbol(object.ObjectSymbolString);

                bitmap = drawableToBitmap(symbol);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // If getSymbol returned null, drawableToBitmap throws before this point; the catch
                // prints it and the request goes out without an entity.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                imageBytes = baos.toByteArray();


                // The same boundary is set in the header and in the builder, and the two must
                // agree for the server to split the parts.
                String boundary = "-------------" + System.currentTimeMillis();
                request.setHeader("Content-type", "multipart/form-data; boundary=" + boundary);

                HttpEntity entity = MultipartEntityBuilder.create()
                        .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                        .setBoundary(boundary)
                        .addBinaryBody("image", imageBytes, ContentType.create("image/jpeg"), "pic.jpg")
                        .build();

                request.setEntity(entity);


            } catch (Exception e) {
                e.printStackTrace();
            }

            RestReply reply = new RestReply();

            final int ObjectID = object.ObjectID;
            Runnable pe = new Runnable() {
                public void run() {

                    RestReply reply = requestToDo.reply;

                    try {
                        JSONArray jsarray = new JSONArray(reply.Response);
                        JSONObject jobj = jsarray.getJSONObject(0);
                        object.ObjectSymbolCloudName = jobj.getString("fileName");
                        object.ObjectSymbolCloudUrl = jobj.getString("fileUrl");
                        // Cleared so the next pass queues the object and putBuilding sends the new
                        // logoFileName.
                        object.ObjectBuildingUploaded = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                    // ID is the method parameter, the same object ID. The object is backed up only
                    // while its uploading entry still exists, so a reply arriving after
                    // clearUploads changes only the cloud fields.
                    if(mObjectSymbolsUploading.containsKey(ID)) {
                        mObjectSymbolsUploading.remove(ID);

                        object.makeBackup();
                        mObjects.put(ID,object);
                    }

                }
            };

            requestToDo = new RestRequest(request,reply,pe,null,0,mUserId);
        }
    }

    /**
     * Same pattern as startNodeUpload for the plan-image queue.
     */
    public void startObjectPlanUpload(int ID) {
        // gets objects plans, sends to cloud, deletes ID from list
        if(mObjectPlansToUpload.contains(ID)) {
            mRelevantID = ID;
            mObjectPlansToUpload.remove(mObjectPlansToUpload.indexOf(ID));
            mObjectPlansUploading.put(ID,getDate());

            uploadObjectPlan(ID);
        }
    }

    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable holding one. Otherwise it
     * draws the drawable onto a new ARGB_8888 bitmap of its intrinsic size, or onto a 1x1 bitmap
     * when either size is zero or negative, e.g. for a drawable reporting -1 by -1.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {

        // special case for BitmapDrawable as it has its own method
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        // check on size, create 1x1 if undefined
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        // paint image on a canvas
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the full canvas so the drawable fills the bitmap; this changes the
        // drawable's own bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Uploads plan images as JPEG at quality 70. The loop does not stop after the first plan: each
     * plan without a cloud name gets its own request, and requestToDo ends up holding the one
     * built for the last such plan. Each callback stores the returned file name and URL on its own
     * plan and finishes the object's upload by status code.
     */
    public void uploadObjectPlan(int ObjectID) {
        final RPObject object = getObject(ObjectID);

        mRelevantID = ObjectID;

        boolean found = false;

        for(final ObjectPlan plan : object.ObjectPlans.values()) {
            if(plan.ObjectPlanCloudName.isEmpty()) {

                found = true;
                plan.ObjectPlanUploaded = false;

                HttpPost request = new HttpPost(base_cloud_url + "Blob");
                try {

                    byte[] imageBytes;
                    Bitmap bitmap;

                    Drawable symbol = getSymbol(plan.ObjectPlanGraphicString);

                    bitmap = drawableToBitmap(symbol);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Plan images use quality 70, while symbols use 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);

                    imageBytes = baos.toByteArray();


                    String boundary = "-------------" + System.currentTimeMillis();
                    request.setHeader("Content-type", "multipart/form-data; boundary=" + boundary);

                    HttpEntity entity = MultipartEntityBuilder.create()
                            .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                            .setBoundary(boundary)
                            .addBinaryBody("image", imageBytes, ContentType.create("image/jpeg"), "pic.jpg")
                            .build();

                    request.setEntity(entity);


                } catch (Exception e) {
                    e.printStackTrace();
                }

                RestReply reply = new RestReply();

                final int objectId = object.ObjectID;

                Runnable pe = new Runnable() {
                    public void run() {

                        RestReply reply = requestToDo.reply;

                        boolean success = false;

                        try {
                            JSONArray resultarray = new JSONArray(reply.Response);
                            JSONObject jsonObject = resultarray.getJSONObject(0);
                            plan.ObjectPlanCloudName = jsonObject.getString("fileName");
                            plan.ObjectPlanCloudUrl = jsonObject.getString("fileUrl");
                            plan.ObjectPlanUploaded = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        success = (reply.Code == 200 || reply.Code == 201);

                        finishObjectPlanUpload(objectId,success);

                    }
                };

                requestToDo = new RestRequest(request, reply, pe, null, 0,mUserId);
            }
        }

        // When no plan lacks a cloud name, the upload is finished as a failure, which queues the
        // object again.
        if(!found) {
            // If no uploading started
            finishObjectPlanUpload(ObjectID, false);
        }

    }

    /**
     * Same pattern for the floor queue; uploadObjectFloor sends at most one request.
     */
    public void startObjectFloorUpload(int ID) {
        if(mObjectFloorToUpload.contains(ID)) {
            mRelevantID = ID;
            mObjectFloorToUpload.remove(mObjectFloorToUpload.indexOf(ID));
            mObjectFloorsUploading.put(ID,getDate());

            uploadObjectFloor(ID);
        }
    }

    /**
     * Searches mObjectsDeleting first, so an object waiting for its cloud delete is still found;
     * returns null for an unknown ID.
     */
    public RPObject getObject(int ObjectID) {
        if (mObjectsDeleting.containsKey(ObjectID)) return mObjectsDeleting.get(ObjectID);
        else return mObjects.get(ObjectID);
    }

    /**
     * Encodes one device location. The state follows the location's flags: Added while new,
     * Modified while not uploaded, Unchanged otherwise. The local mX and mY are sent, while
     * decodeDeviceCoordinate stores cloud values in mCloudX and mCloudY.
     */
    public String codeDeviceCoordinate(ObjectPlan.NodeCoordinates nc, RPObject object, boolean override, String PlanCloudId) {
        String result = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("x", nc.mX);
            jsonObject.put("y", nc.mY);
            jsonObject.put("floorPlanId", PlanCloudId);
            jsonObject.put("deviceId", nc.mNodeCloudID);
            jsonObject.put("id", nc.mNCCloudID);
            jsonObject.put("dateModified", "2016-07-05T23:22:21");
            jsonObject.put("dateCreated", "2016-07-05T23:22:21");

            // A new location is Added whatever its uploaded flag; Modified needs mNCNew false and
            // mNCUploaded false.
            if(nc.mNCNew) {
                jsonObject.put("state","Added");
            } else if (!nc.mNCUploaded) {
                jsonObject.put("state","Modified");
            } else {
                jsonObject.put("state","Unchanged");
            }

            jsonObject.put("rowVersion",nc.mNCRowVersion);


            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Encodes a floor plan with its device locations. A location whose node has no cloud ID is
     * left out, and looking the node up also stores its cloud ID on the location. Example: a plan
     * with three locations, one of whose nodes is not uploaded yet, is sent with two. The plan's
     * state follows the same new, not uploaded, unchanged rule as the locations.
     */
    public String codeFloorPlan(ObjectPlan plan, RPObject object, boolean override) {
        String result = "";

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("name", plan.ObjectPlanName);
            jsonObject.put("imageFileName", plan.ObjectPlanCloudName);

            JSONArray deviceCoordinates = new JSONArray();


            for(ObjectPlan.NodeCoordinates nc : plan.ObjectDeviceLocations.values()) {
                boolean result2 = true;

                // Only locations without a node cloud ID are looked up; once filled in, the ID
                // stays on the location.
                if(nc.mNodeCloudID.isEmpty()) {
                    try {
                        Node node = getNode(nc.mNodeId);

                        if(node.NodeDatabaseID.isEmpty()) {
                            result2 = false;
                        } else {
                            nc.mNodeCloudID = node.NodeDatabaseID;
                        }
                    } catch (NodeNotFoundError nodeNotFoundError) {
                        nodeNotFoundError.printStackTrace();
                        result2 = false;
                    }
                }



                if(result2) {
                    JSONObject ncObject = new JSONObject(codeDeviceCoordinate(nc, object, false, plan.ObjectPlanCloudID));

                    deviceCoordinates.put(ncObject);
                }
            }

            jsonObject.put("deviceCoordinates", deviceCoordinates);

            jsonObject.put("project", "");
            jsonObject.put("projectId", object.ObjectProjectID);
            jsonObject.put("id", plan.ObjectPlanCloudID);
            jsonObject.put("dateModified", "2016-07-05T23:22:21");
            jsonObject.put("dateCreated", "2016-07-05T23:22:21");

            if(plan.ObjectPlanNew) {
                jsonObject.put("state","Added");
            } else if (!plan.ObjectPlanUploaded) {
                jsonObject.put("state","Modified");
            } else {
                jsonObject.put("state","Unchanged");
            }

            jsonObject.put("rowVersion",plan.ObjectPlanRowVersion);

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public ArrayList<Node> getAllNodes() {
        ArrayList<Node> nodelist = new ArrayList<>(mNodes.values());

        return nodelist;
    }

    /**
     * Decodes one device location. The local node is found by its cloud ID among live nodes, and
     * with no match mNodeId stays 0. null is returned when a key is missing.
     */
    public ObjectPlan.NodeCoordinates decodeDeviceCoordinate(String DeviceCoordinate) {
        ObjectPlan.NodeCoordinates nc = new ObjectPlan.NodeCoordinates(0f,0f,0,"");

        try {
            JSONObject jsonObject = new JSONObject(DeviceCoordinate);

            // getDouble keeps the fraction of cloud coordinates, so 12.7 stays 12.7f.
            nc.mCloudX = BigDecimal.valueOf(jsonObject.getDouble("x")).floatValue();
            nc.mCloudY = BigDecimal.valueOf(jsonObject.getDouble("y")).floatValue();

            nc.mNodeCloudID = jsonObject.getString("deviceId");


            // The match is an exact comparison of cloud IDs, and the first live node with that ID
            // wins.
            for(Node node : getAllNodes()) {
                if(node.NodeDatabaseID.matches(Pattern.quote(nc.mNodeCloudID))) {
                    nc.mNodeId = node.NodeNetworkAddress;
                    break;
                }
            }

            nc.mNCCloudID = jsonObject.getString("id");
            nc.mNCModified = jsonObject.getString("dateModified");
            nc.mNCCreated = jsonObject.getString("dateCreated");
            nc.mNCRowVersion = jsonObject.getString("rowVersion");

            nc.mNCUploaded = true;
            nc.mNCNew = false;
            nc.mNCCloudBased = true;

        } catch (JSONException e) {
            e.printStackTrace();
            nc = null;
        }



        return nc;
    }

    /**
     * Decodes a floor plan with its locations, keyed by local node ID. Locations whose node is not
     * found locally all share key 0, so only the last of them is kept. null is returned when a key
     * is missing.
     */
    public ObjectPlan decodeFloorPlan(String Plan) {
        ObjectPlan plan = new ObjectPlan();


        try {
            JSONObject jsonObject = new JSONObject(Plan);



            plan.ObjectPlanName = jsonObject.getString("name");
            plan.ObjectPlanCloudName = jsonObject.getString("imageFileName");

            plan.ObjectPlanCloudID = jsonObject.getString("id");
            plan.ObjectPlanModified = jsonObject.getString("dateModified");
            plan.ObjectPlanCreated = jsonObject.getString("dateCreated");


            plan.ObjectPlanNew = false;
            plan.ObjectPlanUploaded = true;

            plan.ObjectPlanRowVersion = jsonObject.getString("rowVersion");

            JSONArray devices = jsonObject.getJSONArray("deviceCoordinates");
            for (int i=0; i < devices.length(); i++) {
                JSONObject deviceObject = devices.getJSONObject(i);

                ObjectPlan.NodeCoordinates nc = decodeDeviceCoordinate(deviceObject.toString());

                plan.ObjectDeviceLocations.put(nc.mNodeId,nc);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            plan = null;
        }

        return plan;
    }

    /**
     * Builds at most one request, for the first plan that needs one. Each plan is tested in this
     * order: new plans are posted, then one pending location delete is sent, then a changed plan
     * is updated. Example: a plan with two locations to delete takes two passes, one DELETE each.
     * Callbacks release the uploading entry but never queue the object again; checkForUploads does
     * so while a plan's flags still call for it.
     */
    public void uploadObjectFloor(int ObjectID) {
        final RPObject object = getObject(ObjectID);

        mRelevantID = ObjectID;

        boolean found = false;

        for(final ObjectPlan plan : object.ObjectPlans.values()) {
            // A new plan is handled before any location deletes or changes of later plans, and the
            // break ends the search after it.
            if(plan.ObjectPlanNew) {

                found = true;

                if(object != null && plan != null) {
                // upload new floor plan
                    HttpPost request = new HttpPost(base_cloud_url + "FloorPlan");
                    try {
                        StringEntity params =new StringEntity(codeFloorPlan(plan, object, false),"UTF8");
                        params.setContentType(new BasicHeader("Content-Type", "application/json"));

                        request.setHeader("Accept", "application/json");
                        request.setHeader("Content-type", "application/json");
                        request.setEntity(params);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    RestReply reply = new RestReply();

                    final int objectId = object.ObjectID;


                    Runnable pe = new Runnable() {
                        public void run() {

                            RestReply reply = requestToDo.reply;

                            // A reply that does not decode only releases the uploading entry; the
                            // plan stays new and is posted again on a later pass.
                            ObjectPlan cloudPlan = decodeFloorPlan(reply.Response);
                            if (cloudPlan == null) {
                                mObjectFloorsUploading.remove(objectId);
                                return;
                            }

                            // take over the IDs assigned by the cloud
                            plan.ObjectPlanCloudID = cloudPlan.ObjectPlanCloudID;
                            plan.ObjectPlanRowVersion = cloudPlan.ObjectPlanRowVersion;
                            plan.ObjectPlanUploaded = true;
                            plan.ObjectPlanNew = false;

                            plan.syncCoordinates(cloudPlan);

                            if (mObjectFloorsUploading.containsKey(objectId)) {
                                mObjectFloorsUploading.remove(objectId);

                                object.makeBackup();
                                mObjects.put(objectId, object);
                            }


                        }
                    };

                    requestToDo = new RestRequest(request, reply, pe, null, 0, mUserId);
                }
            break;
            }

            if(!plan.ObjectDeviceLocationsToDelete.isEmpty()) {

                found = true;

                ArrayList<Integer> ncs = new ArrayList<>(plan.ObjectDeviceLocationsToDelete.keySet());

                // Only the first location to delete is sent in each call.
                final Integer NodeId = ncs.get(0);
                final ObjectPlan.NodeCoordinates nc = plan.ObjectDeviceLocationsToDelete.get(NodeId);

                HttpDelete request = new HttpDelete(base_cloud_url + "DeviceCoordinate/" + nc.mNCCloudID);

                RestReply reply = new RestReply();

                final int objectId = object.ObjectID;

                Runnable pe = new Runnable() {
                    public void run() {

                        RestReply deleteReply = requestToDo.reply;

                        // The location leaves the delete list on any reply, with no status check.
                        plan.ObjectDeviceLocationsToDelete.remove(NodeId);

                        if (mObjectFloorsUploading.containsKey(objectId)) {
                            mObjectFloorsUploading.remove(objectId);

                            object.makeBackup();
                            mObjects.put(objectId, object);
                        }
                    }
                };

                requestToDo = new RestRequest(request, reply, pe, null, 2, mUserId);

                break;
            }

            // A plan that reaches this point is not new and has no pending location deletes.
            if (!plan.ObjectPlanUploaded) {
            // upload changed floor plan

                found = true;

                HttpPut request = new HttpPut(base_cloud_url + "FloorPlan/" + plan.ObjectPlanCloudID);
                try {
                    StringEntity params =new StringEntity(codeFloorPlan(plan, object, false),"UTF8");
                    params.setContentType(new BasicHeader("Content-Type", "application/json"));

                    request.setHeader("Accept", "application/json");
                    request.setHeader("Content-type", "application/json");
                    request.setEntity(params);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                RestReply reply = new RestReply();

                final int ID = object.ObjectID;


                Runnable pe = new Runnable() {
                    public void run() {

                        RestReply reply = requestToDo.reply;

                        ObjectPlan cloudPlan = decodeFloorPlan(reply.Response);
                        if (cloudPlan == null) {
                            mObjectFloorsUploading.remove(ObjectID);
                            return;
                        }

                        plan.ObjectPlanUploaded = true;
                        plan.ObjectPlanRowVersion = cloudPlan.ObjectPlanRowVersion;
                        plan.syncCoordinates(cloudPlan);

                        if (mObjectFloorsUploading.containsKey(ObjectID)) {
                            mObjectFloorsUploading.remove(ObjectID);

                            object.makeBackup();
                            mObjects.put(ObjectID, object);
                        }

                    }
                };

                requestToDo = new RestRequest(request, reply, pe, null, 2, mUserId);

                break;
            }
        }

        // When nothing needed sending, the entry is released without re-queueing.
        if(!found) {
            // If not uploading started
                if(mObjectFloorsUploading.containsKey(ObjectID)) mObjectFloorsUploading.remove(ObjectID);
        }



    }

    /**
     * Ignores objects not in mObjectPlansUploading. A failure, or an object no longer found,
     * queues the ID again; success backs the object up and stores it in mObjects.
     */
    public void finishObjectPlanUpload(int ID, boolean success) {
        if(mObjectPlansUploading.containsKey(ID)) {
            mObjectPlansUploading.remove(ID);

            RPObject object = getObject(ID);

            if(!success || object == null) {
                mObjectPlansToUpload.add(ID);
            } else {
                object.makeBackup();
                mObjects.put(ID,object);
            }


        }
    }

    /**
     * Fills in what an event needs before upload. A missing project ID is taken from the node's
     * first non-special group or from that group's object, and the method returns false when
     * neither has one. A node event without a node cloud ID takes it from the node, returning
     * false if the node is unknown. An event for node 0, or for a node in no group, keeps an empty
     * project ID and still passes.
     */
    public boolean checkEvent(CloudEvent event) {

        // make event suitable for upload to cloud

        if(event.CEProjectDID.isEmpty() && !(event.CENodeId == 0)) {
            // Find the project of the node's group

            String projectID = "";

            for(NodeGroup nodeGroup : getAllGroups()) {

                if(!nodeGroup.GroupSpecial) {

                    if(nodeGroup.GroupNodes.contains(event.CENodeId)) {

                        projectID = nodeGroup.GroupProjectID;

                        if(projectID.isEmpty()) {

                            // Search objects for group, use that object's project

                            for(RPObject object : getAllObjects()) {
                                if(object.ObjectGroups.contains(nodeGroup.GroupID)) {
                                    projectID = object.ObjectProjectID;
                                    break;
                                }
                            }

                            if(projectID.isEmpty()) {
                                return false;
                            }
                        }

                        break;
                    }
                }
            }

            event.CEProjectDID = projectID;
        }

        if(event.CENodeEvent && event.CENodeDID.isEmpty()) {
            // Add Node Id if Node event

            try {
                event.CENodeDID = getNode(event.CENodeId).NodeDatabaseID;
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
                return false;
            }
        }

        return true;

    }

    /**
     * A queued event that passes checkEvent moves into mEventsUploading. One that fails is dropped
     * from the queue for good and is not saved again.
     */
    public void startEventUpload(CloudEvent event) {
        if(mEventsToUpload.contains(event)) {
                if(checkEvent(event)) {
                    mEventsToUpload.remove(event);
                    mEventsUploading.put(event, getDate());
                    uploadEvent(event);
                }
            else {
                mEventsToUpload.remove(event);
            }
        }
    }

    /**
     * Encodes an event; nodeId is included only for node events, so project-level events carry no
     * node key.
     */
    public String codeEvent(CloudEvent entry) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("logLevel",entry.getLogLevelString());
            jsonObject.put("defaultMessage",entry.CEDefaultMessage);
            jsonObject.put("userMessage",entry.CEUserMessage);
            jsonObject.put("timeStampUtc",entry.CETimeStampUTC);
            jsonObject.put("timeStampGatewayUtc",entry.CETimeStampGatewayUTC);

            jsonObject.put("projectId",entry.CEProjectDID);

            // Node events also need CENodeDID, which checkEvent fills in before upload.
            if(entry.CENodeEvent) {
                jsonObject.put("nodeId",entry.CENodeDID);
            }

            jsonObject.put("id",entry.CEDatabaseId);
            jsonObject.put("dateModified",entry.CEModified);
            jsonObject.put("dateCreated",entry.CECreated);
            jsonObject.put("state",entry.getState());
            jsonObject.put("rowVersion",entry.CERowVersion);

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Posts a single event. The reply body is not inspected: the event counts as done on a 200 or
     * 201 reply and is queued again otherwise.
     */
    public void uploadEvent(final CloudEvent entry)
    {

        // Define the address and provide header info
        HttpPost request = new HttpPost (base_cloud_url + "event");

        // Code the event to a JSON object and then encode it in the request entity
        try {
            // The cloud ID is cleared before encoding, so every event, a retried one included, is
            // sent with an empty id.
            entry.CEDatabaseId = "";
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
                // An event no longer in the uploading map, for example after clearUploads moved it
                // back to the queue, is ignored here, so it is not queued twice.
                if (mEventsUploading.containsKey(entry)) {
                    mEventsUploading.remove(entry);
                    if (reply.Code != 200 && reply.Code != 201) mEventsToUpload.add(entry);
                }
            }
        };

        // Construct the request
        requestToDo = new RestRequest(request, reply, pe, null, 0, mUserId);
    }

    /**
     * Returns the current instant, used as the start time in every uploading map and for the terms
     * dates.
     */
    public Date getDate()
    {
        // Fetch the current date and time
        Calendar c = Calendar.getInstance();
        return c.getTime();
    }

    /**
     * Returns the request built most recently by any method here, or null before the first one.
     */
    public RestRequest getRequestToDo()
    {
        return requestToDo;
    }

    /**
     * Launches an upload of the specified terms if they are marked to be uploaded.
     */
    public void startTermsUpload(boolean user)
    {
        // user true means the usage agreement, which uploadTerms knows as marketing false, so the
        // boolean's meaning flips between the two methods. Nothing happens unless the matching
        // ToUpload flag is set, so a second call while one upload is running builds nothing.
        if (user)
        {
            if (mTermsUsageToUpload)
            {
                mTermsUsageToUpload = false;
                mTermsUsageUploading = getDate();
                // Usage terms are sent with marketing false.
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
     * Same filling as checkEvent, for a status flag: the project ID comes from the node's first
     * non-special group or that group's object, and the node cloud ID from the node. It returns
     * false when a group is found but neither it nor its object has a project ID, or when the node
     * is unknown.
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
                if (!group.GroupSpecial && group.GroupNodes.contains(flag.SFNodeId))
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
                        if (id.isEmpty())
                        {
                            return false;
                        }
                    }
                    break;
                }
            }
            flag.SFProjectDID = id;
        }

        // A flag that already carries a node cloud ID keeps it; only an empty one is looked up.
        if (flag.SFNodeDID.isEmpty())
        {
            try {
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
        // A flag that fails checkFlag is dropped from the queue, but it stays new or not uploaded
        // on its node, so the next checkForUploads pass queues it again.
        if (mStatusFlagsToUpload.contains(flag))
        {
            if (checkFlag(flag))
            {
                mStatusFlagsToUpload.remove(flag);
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
     * Encodes a status flag. The project ID is looked up again each time and overwrites
     * SFProjectDID, even when one was already set. null is returned when a group is found without
     * a project ID or the node is unknown.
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
            // A node in no group gives an empty project ID here.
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
     * A new flag is posted in full; an existing one is updated with a PUT whose body is empty and
     * whose activeUntil value travels in the query string. In both callbacks the flag counts as
     * uploaded only when the cloud's isActive equals the local SFActive, so a mismatch queues it
     * again on the next pass. The uploading entry is released whatever the status code.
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
                    try {
                        data = new JSONObject(reply.Response);
                        entry.SFDatabaseId = data.getString("id");
                        entry.SFRowVersion = data.getString("rowVersion");
                        entry.SFNew = false;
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
                // The PUT sends no body; the new end of activity is carried only by the query
                // string.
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
        // Same as startStatusFlagUpload, for tickets: a ticket failing checkTicket leaves the
        // queue but is picked up again on the next pass while its flags call for it.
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
     * A new ticket is posted, and an existing one updated with a PUT to its cloud ID, both with
     * the full codeTicket body. A ticket counts as uploaded when the cloud's severity text matches
     * the local one, so a differing severity queues it again on the next pass. The uploading entry
     * is released whatever the status code.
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
                    RestReply reply = requestToDo.reply;
                    JSONObject data;
                    try {
                        data = new JSONObject(reply.Response);
                        // Store supplied cloud ID and rowversion
                        entry.CTDatabaseId = data.getString("id");
                        entry.CTRowVersion = data.getString("rowVersion");
                        entry.CTCreated = data.getString("dateCreated");
                        entry.CTModified = data.getString("dateModified");
                        entry.CTNew = false;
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
        // Nothing is built for an unknown object. Cloud plans without an image file name are
        // dropped, and only local plans with the same cloud ID are updated; cloud plans without a
        // local match are not added.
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

                        // matches uses the stored cloud ID as a pattern here; an ID made only of
                        // letters, digits and hyphens matches only itself.
                        if (item.getString("id").matches(entry.CTDatabaseId))
                        {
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
     * Fetches every status flag of the node and applies the one with this flag's cloud ID: its row
     * version, and its uploaded state, which is true only when the cloud's isActive equals
     * SFActive.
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
     * Fetches a node by its cloud or planned ID and syncs it with a luminaire reply; queues and
     * uploading maps are not touched. Nothing is built for an unknown node.
     */
    public void getLight(final int id, boolean usePlannedId)
    {
        try {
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
     * Fetches a group's cloud record by its cloud or planned ID and updates the row versions of
     * the group and its members. This happens only when the reply's id equals GroupNodesID, so a
     * fetch by planned ID changes nothing unless the group already carries that ID.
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
                        if(array1.getString("type").matches("Node") && group.GroupNodesID.matches(Pattern.quote(array1.getString("id")))) {
                            group.GroupRowVersion = array1.getString("rowVersion");
                            JSONArray array2 = array1.getJSONArray("children");

                            for (int j = 0; j < array2.length(); j++) {
                                JSONObject array3 = array2.getJSONObject(j);

                                // Light type has been found
                                if (array3.getString("type").matches("WirelessBasicLuminaire")) {

                                    for(Node node : getNodes(group.GroupNodes))
                                    {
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
     * Fills the passed object from a building reply and returns it, or returns null when a key is
     * missing, with fields set before the failure left on it. The local ID is found by comparing
     * the passed object's ObjectProjectID, which the reply does not set, against live and then
     * deleted objects, with a deleted match overriding. So the caller has to set the project ID
     * first; an empty one matches the first object with an empty project ID.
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
            if (!object.isNull("logoFileName"))
            {
                building.ObjectSymbolCloudName = object.getString("logoFileName");
            }

            building.ObjectPostal = object.getString("postalCode");
            building.ObjectCity = object.getString("city");
            building.ObjectCountry = object.getString("country");
            building.ObjectRegion = object.getString("region");
            building.ObjectBuildingID = object.getString("id");
            // 0 marks a building with no local match; getBuilding creates a new object for it.
            building.ObjectID = 0;

            // Check if the object references a row in the buildings database and set the objectID if it exists
            for (RPObject object_old : getAllObjects())
            {
                if (building.ObjectProjectID.matches(Pattern.quote(object_old.ObjectProjectID)))
                {
                    building.ObjectID = object_old.ObjectID;
                    break;
                }
            }

            for (RPObject object_old : getAllObjectsToDelete())
            {
                if (building.ObjectProjectID.matches(Pattern.quote(object_old.ObjectProjectID)))
                {
                    building.ObjectID = object_old.ObjectID;
                    break;
                }
            }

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

    /**
     * Fetches a building by its cloud or planned ID and decodes it into the passed object; the
     * parameter named tempObject hides the field of that name. A reply with no local match is
     * added as a new object, and otherwise the existing object is synced. Nothing is built for an
     * unknown object.
     */
    public void getBuilding(int ObjectID, RPObject tempObject, boolean usePlannedBuilding){
        RPObject object = getObject(ObjectID);
        if(object == null){
            return;
        }
        HttpGet request;
        if(usePlannedBuilding) {
            request = new HttpGet(base_cloud_url + "Building/" + object.PlannedObjectBuildingID);
        } else {
            request = new HttpGet(base_cloud_url + "Building/" + object.ObjectBuildingID);
        }
        RestReply reply = new RestReply();
        Runnable onReply = new Runnable() {
            public void run() {
                RestReply reply = requestToDo.reply;
                RPObject cloudObject = decodeObjectBuilding(reply.Response, tempObject);
                if (cloudObject == null) return;
                if(cloudObject.ObjectID == 0){//new object
                    cloudObject.makeBackup();
                    cloudObject.ObjectNew = false;
                    cloudObject.ObjectBuildingUploaded = true;
                    newObject(cloudObject);
                } else { //update existing object
                    RPObject sync = getObject(cloudObject.ObjectID);
                    sync.syncObject(cloudObject);
                }
            }
        };
        requestToDo = new RestRequest(request, reply, onReply, null, 8, mUserId);
    }

    /**
     * Hands out the next free local object ID, never 0. Example: with the counter at 0, 0 is
     * skipped, the object gets 1 and the counter moves to 2; with the counter at 3 and 3 taken,
     * the object gets 4 and the counter 5. Keeping 0 free matters because the building decoders
     * use ObjectID 0 to mean no local match.
     */
    public RPObject newObject(RPObject object){
        int newID = mObjectID;
        mObjectID ++;
        if(newID == 0){
            newID = mObjectID;
            mObjectID++;
        }
        while(mObjects.containsKey(newID)){
            newID = mObjectID;
            mObjectID++;
        }
        object.ObjectID = newID;
        mObjects.put(newID, object);
        return object;
    }

    /**
     * Fetches a project. It first copies row versions onto the project, its WirelessBasicNode
     * groups and their member luminaires, then creates or syncs local groups from the reply's
     * nodes, and last stores the decoded project in the tempObject field. A JSON failure in the
     * first part does not stop the later parts.
     */
    public void getProject(final int ObjectID, boolean usePlannedProject) {
        RPObject object = getObject(ObjectID);
        if(object == null){
            return;
        }
        HttpGet request;
        if(usePlannedProject) {
            request = new HttpGet(base_cloud_url + "Project/" + object.PlannedObjectProjectID);
        } else {
            request = new HttpGet(base_cloud_url + "Project/" + object.ObjectProjectID);
        }
        RestReply reply = new RestReply();
        Runnable onReply = new Runnable() {
            public void run() {
                RestReply reply = requestToDo.reply;
                //get row versions
                try {
                    JSONObject projectJSON = new JSONObject(reply.Response);
                    object.ObjectProjectRowVersion = projectJSON.getString("rowVersion");
                    JSONArray groups = projectJSON.getJSONArray("nodes");
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject group = groups.getJSONObject(i);
                        if (!group.getString("type").matches("WirelessBasicNode")) continue; //it's not what we want to update
                        for (NodeGroup tocheck : getGroups(object.ObjectGroups)){
                            if(tocheck.GroupNodesID.matches(Pattern.quote(group.getString("id")))){
                                tocheck.GroupRowVersion = group.getString("rowVersion");
                                JSONArray children = group.getJSONArray("children");
                                for(int j = 0; j < children.length(); j++){
                                    JSONObject child = children.getJSONObject(j);
                                    if(!child.getString("type").matches("WirelessBasicLuminaire")) continue; //it's not what we want to update
                                    for(Node innerTocheck : getNodes(tocheck.GroupNodes)){
                                        if(innerTocheck.NodeDatabaseID.matches(Pattern.quote(child.getString("id")))){
                                            innerTocheck.NodeRowVersion = child.getString("rowVersion");
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //now lets create/update groups
                ArrayList<NodeGroup> cloudGroups = decodeLightGroupsSingle(reply.Response);
                // A project reply that fails to parse at the top level gives no groups here.
                if (cloudGroups == null) cloudGroups = new ArrayList<>();
                for (NodeGroup cloudGroup : cloudGroups) {
                    if (cloudGroup != null) {
                        // GroupID 0 means decodeLightGroup found no local match, so the group is
                        // added through newGroup.
                        if (cloudGroup.GroupID == 0) { //new group
                            cloudGroup.makeBackup();
                            cloudGroup.GroupNew = false;
                            cloudGroup.GroupUploaded = true;
                            newGroup(cloudGroup);
                        } else { //update existing group
                            NodeGroup sync = getGroup(cloudGroup.GroupID);
                            sync.syncGroup(cloudGroup);
                        }
                    }
                }
                RPObject result = decodeObjectProject(reply.Response);
                if (result != null) {
                    // This is the field, since this method has no parameter of that name;
                    // getTempObject returns it.
                    tempObject = result;
                }
            }
        };
        // Set before the request is stored, as the start methods do, so getRelevantID names the
        // fetched object.
        mRelevantID = ObjectID;
        requestToDo = new RestRequest(request, reply, onReply, null, 9, mUserId);
    }

    /**
     * Hands out mGroupID as it stands and increments it; unlike newObject, it does not skip 0 or
     * IDs already in mGroups. Example: with the counter at 0, the group gets 0 and the counter
     * becomes 1.
     */
    public NodeGroup newGroup(NodeGroup group){
        int newID = mGroupID;
        mGroupID ++;
        group.GroupID = newID;
        mGroups.put(newID, group);
        return group;
    }
    /**
     * Decodes every entry of the project's nodes array as a group, pre-filled with the project's
     * id and building ID; decodeLightGroup then overwrites the project ID with the entry's own.
     * Entries that are not Node records, or that fail to decode, are dropped, and a failure at the
     * top level returns null.
     */
    public ArrayList<NodeGroup> decodeLightGroupsSingle(String string){
        ArrayList<NodeGroup> result = new ArrayList<>();
        try {
            JSONObject overall = new JSONObject(string);
            String projectID = overall.getString("id");
            String buildingID = overall.getString("buildingId");
            JSONArray groups = overall.getJSONArray("nodes");
            for (int i = 0; i < groups.length(); i ++) {
                NodeGroup temp = new NodeGroup();
                temp.GroupProjectID = projectID;
                temp.GroupBuildingID = buildingID;
                temp = decodeLightGroup(groups.get(i).toString(), temp);
                if(temp != null){
                    result.add(temp);
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Encodes a ticket. The project ID is looked up again from the node's group or that group's
     * object and overwrites CTProjectDID. null is returned when a group is found without a project
     * ID, a node in no group gets an empty project ID, and the node cloud ID is sent as stored.
     */
    public String codeTicket(CloudTicket input) {
        String result = "";
        try {
            JSONObject decoded = new JSONObject();
            String projectID = "";
            for (NodeGroup group : getAllGroups()) {
                if (group.GroupSpecial) continue;
                if (group.GroupNodes.contains(input.CTNodeId)) {
                    projectID = group.GroupProjectID;
                    if (projectID.isEmpty()) {
                        for (RPObject object : getAllObjects()) {
                            if (object.ObjectGroups.contains(group.GroupID)) {
                                projectID = object.ObjectProjectID;
                                break;
                            }
                        }
                        if (projectID.isEmpty()) {
                            return null;
                        }
                    }
                    break;
                }
            }
            input.CTProjectDID = projectID;
            decoded.put("title", input.CTTitle);
            decoded.put("description", input.CTDescription);
            decoded.put("severity", input.getSeverityString());
            decoded.put("ticketState", input.getStateString());
            decoded.put("nodeId", input.CTNodeDID);
            decoded.put("eventId", input.CTEventDID);
            decoded.put("projectId", input.CTProjectDID);
            decoded.put("id", input.CTDatabaseId);
            decoded.put("dateModified", input.CTModified);
            decoded.put("dateCreated", input.CTCreated);
            decoded.put("state", input.getState());
            decoded.put("rowVersion", input.CTRowVersion);
            result = decoded.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a copy of the live objects, so callers may add objects, as newObject does, while
     * iterating.
     */
    public ArrayList<RPObject> getAllObjects() {
        return new ArrayList<>(mObjects.values());
    }

    public ArrayList<NodeGroup> getAllGroups(){
        return new ArrayList<>(mGroups.values());
    }

    /**
     * Searches mNodesDeleting first, then mNodes, and throws NodeNotFoundError when neither has
     * the address.
     */
    public Node getNode(int ID) throws NodeNotFoundError {
        if(mNodesDeleting.containsKey(ID)){
            return mNodesDeleting.get(ID);
        }
        Node result = mNodes.get(ID);
        if(result == null) throw new NodeNotFoundError();
        return result;
    }

    /**
     * Same filling as checkFlag, for a ticket: it returns false when the found group and its
     * object both lack a project ID, or when the node is unknown.
     */
    public boolean checkTicket(CloudTicket ticket){
        if(ticket.CTProjectDID.isEmpty()){
            String projectID = "";
            for(NodeGroup group : getAllGroups()){
                if(group.GroupSpecial) continue;
                if(group.GroupNodes.contains(ticket.CTNodeId)){
                    projectID = group.GroupProjectID;
                    if(projectID.isEmpty()){
                        for(RPObject object : getAllObjects()){
                            if(object.ObjectGroups.contains(group.GroupID)){
                                projectID = object.ObjectProjectID;
                                break;
                            }
                        }
                        if(projectID.isEmpty()){
                            return false;
                        }
                    }
                    break;
                }
            }
            ticket.CTProjectDID = projectID;
        }
        if(ticket.CTNodeDID.isEmpty()){
            try {
                ticket.CTNodeDID = getNode(ticket.CTNodeId).NodeDatabaseID;
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a PUT with an empty body whose query carries the action, version and type; e.g. usage
     * terms approved at version 3 give "user/terms?action=Approval&version=3&type=Usage".
     * marketing selects the type and approval selects the action.
     */
    public void uploadTerms(final boolean marketing, final boolean approval, int version){
        String toAdd = "user/terms";
        if(approval){
            toAdd += "?action=Approval";
        } else {
            toAdd += "?action=Revoke";
        }
        toAdd += "&version=" + Integer.toString(version);
        if(marketing){
            toAdd += "&type=Marketing";
        } else {
            toAdd += "&type=Usage";
        }
        HttpPut request = new HttpPut(base_cloud_url + toAdd);
        try {
            StringEntity params = new StringEntity("", "UTF8");
            params.setContentType(new BasicHeader("Content-Type", "application/json"));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.setEntity(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RestReply reply = new RestReply();
        Runnable onReply = new Runnable() {
            public void run() {
                RestReply reply = requestToDo.reply;
                finishTermsUpload(marketing,reply.Code == 200 || reply.Code == 201);
            }
        };
        requestToDo = new RestRequest(request, reply, onReply, null, 0, mUserId);
    }
    /**
     * A reply for terms not marked as uploading is ignored, so a reply arriving after clearUploads
     * changes nothing. Success records the upload in the settings, and failure sets the ToUpload
     * flag so nextUpload sends the terms again.
     */
    public void finishTermsUpload(boolean marketing, boolean success){
        if(marketing){
            if(mTermsMarketingUploading == null) return;
            mTermsMarketingUploading = null;
            if(success){
                mSettings.SettingsDataAgreementUploaded = true;
            } else {
                mTermsMarketingToUpload = true;
            }
        } else {
            if(mTermsUsageUploading == null) return;
            mTermsUsageUploading = null;
            if(success){
                mSettings.SettingsUserAgreementUploaded = true;
            } else {
                mTermsUsageToUpload = true;
            }
        }
    }

    /**
     * Maps environment numbers 0 to 4 to the bases; any other number keeps the current base.
     */
    public void setEnvironment(int env){
        if(env == 0){
            base_cloud_url = BASE_CLOUD_URL_DEV;
        } else if (env == 1){
            base_cloud_url = BASE_CLOUD_URL_STA;
        } else if (env == 2){
            base_cloud_url = BASE_CLOUD_URL_PROD;
        } else if (env == 3){
            base_cloud_url = BASE_CLOUD_URL_LINX_DE;
        } else if (env == 4){
            base_cloud_url = BASE_CLOUD_URL_LINX_COM;
        }
        // The setting rp.cloud.url points every environment at one server, such as a stand-in.
        String cloudUrl = System.getProperty(CLOUD_URL_SETTING, "");
        // A non-empty rp.cloud.url replaces the chosen base, for every environment number, with
        // the value followed by "/api/", so a value ending in a slash yields two slashes in a row.
        if (!cloudUrl.isEmpty()) {
            base_cloud_url = cloudUrl + "/api/";
        }
    }

    public RPSettings getSettings() {
        return mSettings;
    }

    /**
     * Takes an object out of the live data. One that the cloud knows waits in mObjectsDeleting
     * until uploadObject has deleted it there.
     */
    public void deleteObject(int ObjectID) {
        RPObject object = mObjects.remove(ObjectID);
        // An object with neither a building ID nor a project ID never reached the cloud, so it is
        // dropped outright; an unknown ID does nothing.
        if (object != null && !(object.ObjectBuildingID.isEmpty() && object.ObjectProjectID.isEmpty())) {
            object.ObjectToDelete = true;
            mObjectsDeleting.put(ObjectID, object);
        }
    }

    /**
     * Takes a group out of the live data. One that the cloud knows waits in mGroupsDeleting until
     * uploadGroup has deleted it there.
     */
    public void deleteGroup(int GroupID) {
        NodeGroup group = mGroups.remove(GroupID);
        // A group without a cloud ID is dropped outright.
        if (group != null && !group.GroupNodesID.isEmpty()) {
            group.GroupToDelete = true;
            mGroupsDeleting.put(GroupID, group);
        }
    }

    /**
     * Queues the cloud delete of a floor plan.
     */
    public void deletePlan(ObjectPlan plan) {
        // contains uses the plan's equals, so the same plan is queued only once.
        if (!mPlansDeleting.contains(plan)) {
            mPlansDeleting.add(plan);
        }
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public LinkedHashMap<Integer, NodeError> getErrors() {
        return mErrors;
    }

    /**
     * Keyed by network address, so a node with the same address replaces the one stored.
     */
    public void addNode(Node node) {
        mNodes.put(node.NodeNetworkAddress, node);
    }

    /**
     * Takes a node out of the live data. One that the cloud knows waits in mNodesDeleting until
     * uploadNode has deleted it there.
     */
    public void deleteNode(int ID) {
        Node node = mNodes.remove(ID);
        // A node without a cloud database ID is dropped outright; one with an ID waits in
        // mNodesDeleting for its DELETE.
        if (node != null && !node.NodeDatabaseID.isEmpty()) {
            node.NodeToDelete = true;
            mNodesDeleting.put(ID, node);
        }
    }

    /**
     * The REST base of the cloud in use, ending in "/api/".
     */
    public String getCloudUrl() {
        return base_cloud_url;
    }
}
