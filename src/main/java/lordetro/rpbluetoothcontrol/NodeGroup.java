/*
 * Holds one group of nodes, stored as integer network addresses, together with cloud sync
 * metadata, folders, a planned-nodes GUID and a backup snapshot. fromJson and toJson convert it to
 * and from "group_"-prefixed JSON keys, and toJson needs GroupBackup to be non-null first.
 * syncGroup merges a cloud copy. When GroupUploaded is set it takes the cloud values; otherwise it
 * keeps any field that differs from the backup. It then always calls makeBackup, so the next merge
 * compares against the merged state. getState and recheck work out status from the GroupToDelete,
 * GroupNew and GroupUploaded flags and the ID strings.
 */
package lordetro.rpbluetoothcontrol;

import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeGroup
{
	private static final boolean mDebugLog = false;
	
	private static final String TAG = NodeGroup.class.getSimpleName();

	public String GroupName;
	public Integer GroupID;
	public Integer GroupSpecialID;
	public boolean GroupPermanent;
	public boolean GroupSpecial;
	public Integer GroupAddress;
	/**
	 * Node network addresses. The add methods keep this list free of duplicates, but fromJson and
	 * the uploaded branch of syncGroup take whatever list they are given.
	 */
	public ArrayList<Integer> GroupNodes;
	/**
	 * True once local changes count as uploaded. It selects the branch in syncGroup, and when
	 * false (with no new or delete flag) getState reports "Modified".
	 */
	public boolean GroupUploaded;
	public boolean GroupNew;
	/**
	 * Checked first in getState, so it wins over GroupNew and GroupUploaded.
	 */
	public boolean GroupToDelete = false;
	
	/**
	 * Saved and loaded by toJson and fromJson, but no other method here reads or changes it, and
	 * makeBackup does not copy it.
	 */
	public ArrayList<Integer> GroupNodesToDelete;
	
	/**
	 * An empty value makes recheck flag the group as new and not uploaded.
	 */
	public String GroupNodesID = "";
	/**
	 * An empty value makes recheck return false.
	 */
	public String GroupProjectID = "";
	public String GroupBuildingID = "";
	public String GroupCustomID = "";
	public String GroupCreated = "";
	public String GroupModified = "";
	public String GroupRowVersion = "";
	/**
	 * Always taken from the cloud copy in syncGroup, whatever the upload state, and not part of
	 * the backup.
	 */
	public String GroupCustomRowVersion = "";

	public ArrayList<Folder> GroupFolders = new ArrayList<Folder>();
	
	/**
	 * Snapshot of the last synced state, set by makeBackup or fromJson. syncGroup compares against
	 * it to spot local edits. Both constructors leave it null.
	 */
	public NodeGroup GroupBackup;
	
	// Planned group nodes
	public String PlannedGroupNodesID = "";
	
	// Constructors
	public NodeGroup()
	{
		// Leaves GroupName, GroupID and GroupBackup null and PlannedGroupNodesID empty. fromJson
		// relies on that empty value when the planned-ID key is absent.
		GroupNodes = new ArrayList<Integer>();
		GroupNodesToDelete = new ArrayList<Integer>();
		GroupUploaded = false;
		GroupSpecialID = 0;
		GroupPermanent = false;
		GroupAddress = 0;
		GroupSpecial = false;
	}
	
	/**
	 * Unlike the no-argument constructor, this one also creates a planned-nodes GUID at once.
	 */
	public NodeGroup(String newName, int newID, boolean special)
	{
		GroupName = newName;
		GroupID = newID;
		GroupSpecialID = 0;
	    GroupPermanent = false;
	    GroupAddress = 0;
		GroupNodes = new ArrayList<Integer>();
		GroupNodesToDelete = new ArrayList<Integer>();
	    GroupSpecial = special;
		GroupUploaded = false;
		
		// Create new planned ID
		reshufflePlannedIDs();
	}
	
	// Create a random lower case hex char
	public String createRandomChar()
	{
		// Random generator
		Random random = new Random();
		
		// Create tmp var
		String Char = "";
		
		// Create random number
		int rand = random.nextInt(16);
		
		// Create char
		if (rand == 0) Char = "0";              else if (rand == 1) Char = "1";
		else if (rand == 2) Char = "2";         else if (rand == 3) Char = "3";
		else if (rand == 4) Char = "4";         else if (rand == 5) Char = "5";
		else if (rand == 6) Char = "6";         else if (rand == 7) Char = "7";
		else if (rand == 8) Char = "8";         else if (rand == 9) Char = "9";
		else if (rand == 10) Char = "a";         else if (rand == 11) Char = "b";
		else if (rand == 12) Char = "c";         else if (rand == 13) Char = "d";
		else if (rand == 14) Char = "e";         else if (rand == 15) Char = "f";
		
		// nextInt(16) gives 0 to 15, and the chain maps 0 to 9 to digits and 10 to 15 to "a" to
		// "f". For example, 11 gives "b". All 16 values have a branch, so the result is never
		// empty.
		return Char;
	}
	
	
	// Create a randon GUID
	public String createRandomId()
	{
		// Create a temp var
		String id = "";
		
		// Begin creating ID (xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx)
		id += createRandomChar();
		// Builds groups of 8, 4, 4, 4 and 12 random hex chars joined by dashes, 36 chars in all.
		// Every hex position is random, with no fixed version digit.
		id += createRandomChar();
		id += createRandomChar();
		id += createRandomChar();
		id += createRandomChar();
		id += createRandomChar();
		id += createRandomChar();
		id += createRandomChar();
		id += "-";
		
		// XXXX
		id += createRandomChar();
		id += createRandomChar();
		id += createRandomChar();
		id += createRandomChar();
		id += "-";
		
		// XXXX
		id += createRandomChar();
		id += createRandomChar();
		id += createRandomChar();
		id += createRandomChar();
		id += "-";
		
		// XXXX
		id += createRandomChar();
		id += createRandomChar();
		id += createRandomChar();
		id += createRandomChar();
		id += "-";
		
		// XXXXXXXXXXXX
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
		
		// The result has the form "3f9a0c1e-7b2d-4e01-9c5a-0d1e2f3a4b5c", in lower case.
		return id;
	}
	
	// Create new planned group nodes ID and destroy the old one
	public void reshufflePlannedIDs()
	{
		// Create new random GUID
		PlannedGroupNodesID = createRandomId();
	}
	
	
	// Create object from JSON string
	public static NodeGroup fromJson(String JSONString) throws JSONException
	{
		// Create empty object
		NodeGroup result = new NodeGroup();
		
		// Every key read with a get method is required. A missing key or a wrong type throws
		// JSONException, which is printed and then rethrown, so the caller never gets a
		// half-filled object.
		try
		{
			// Convert string to object
			JSONObject jdata = new JSONObject(JSONString);
			
			// Write data to object
			result.GroupName = jdata.getString("group_GroupName");
			result.GroupID = jdata.getInt("group_GroupID");
			result.GroupSpecialID = jdata.getInt("group_GroupSpecialID");
			result.GroupAddress = jdata.getInt("group_GroupAddress");
			result.GroupPermanent = jdata.getBoolean("group_GroupPermanent");
			result.GroupSpecial = jdata.getBoolean("group_GroupSpecial");
			result.GroupUploaded = jdata.getBoolean("group_GroupUploaded");
			result.GroupNew = jdata.getBoolean("group_GroupNew");

			// Recreate group nodes
			result.GroupNodes = new ArrayList<Integer>();
			JSONArray jarray = jdata.getJSONArray("group_GroupNodes");
		    for (int i = 0; i < jarray.length(); i++)
		    {
		    	result.GroupNodes.add(jarray.getInt(i));
		    }
		    
			// Recreate group nodes to delete
		    result.GroupNodesToDelete = new ArrayList<Integer>();
			// Restored from its own key. The backup further down gets no such list, so it keeps
			// the empty one from the default constructor.
			JSONArray jarray3 = jdata.getJSONArray("group_GroupNodesToDelete");
		    for (int i = 0; i < jarray3.length(); i++)
		    {
		    	result.GroupNodesToDelete.add(jarray3.getInt(i));
		    }
			result.GroupProjectID = jdata.getString("group_GroupPID");
			result.GroupNodesID = jdata.getString("group_GroupNID");
			result.GroupBuildingID = jdata.getString("group_GroupBID");
			result.GroupCreated = jdata.getString("group_GroupCreated");
			result.GroupModified = jdata.getString("group_GroupModified");
			result.GroupRowVersion = jdata.getString("group_GroupRowVersion");
			result.GroupCustomRowVersion = jdata.getString("group_GroupCustomRowVersion");
			result.GroupToDelete = jdata.getBoolean("group_GroupToDelete");
			result.GroupCustomID = jdata.getString("group_GroupCustomID");

			// Recreate folders
			result.GroupFolders.clear();
			// Each array element is read as a string and handed to Folder.fromJson. clear()
			// removes nothing here, because the new object starts with an empty folder list.
			JSONArray folderArray = jdata.getJSONArray("group_GroupFolders");
		    for (int i = 0; i < folderArray.length(); i++)
		    {
		    	result.GroupFolders.add(Folder.fromJson(folderArray.getString(i)));
		    }
		    
			// Backup
			JSONObject jdata2 = jdata.getJSONObject("group_GroupBackup");
			// The backup is rebuilt from the same subset of keys that toJson writes for it: no
			// folders, nodes-to-delete, custom ID, custom row version or delete flag.
			result.GroupBackup = new NodeGroup();
			result.GroupBackup.GroupName = jdata2.getString("group_GroupName");
			result.GroupBackup.GroupID = jdata2.getInt("group_GroupID");
			result.GroupBackup.GroupSpecialID = jdata2.getInt("group_GroupSpecialID");
			result.GroupBackup.GroupAddress = jdata2.getInt("group_GroupAddress");
			result.GroupBackup.GroupPermanent = jdata2.getBoolean("group_GroupPermanent");
			result.GroupBackup.GroupSpecial = jdata2.getBoolean("group_GroupSpecial");
			result.GroupBackup.GroupUploaded = jdata2.getBoolean("group_GroupUploaded");
			result.GroupBackup.GroupNew = jdata2.getBoolean("group_GroupNew");
			
			// Recreate group nodes
			result.GroupBackup.GroupNodes = new ArrayList<Integer>();
			JSONArray jarray2 = jdata2.getJSONArray("group_GroupNodes");
		    for (int i = 0; i < jarray2.length(); i++)
		    {
		    	result.GroupBackup.GroupNodes.add(jarray2.getInt(i));
		    }
		    
			result.GroupBackup.GroupProjectID = jdata2.getString("group_GroupPID");
			result.GroupBackup.GroupNodesID = jdata2.getString("group_GroupNID");
			result.GroupBackup.GroupBuildingID = jdata2.getString("group_GroupBID");
			result.GroupBackup.GroupCreated = jdata2.getString("group_GroupCreated");
			result.GroupBackup.GroupModified = jdata2.getString("group_GroupModified");
			result.GroupBackup.GroupRowVersion = jdata2.getString("group_GroupRowVersion");
			
			// Planned group nodes ID
			if (!jdata.isNull("group_PlannedGroupNodesID"))
			{
				// Optional key: isNull is true both when the key is missing and when it holds JSON
				// null, and in either case the empty default stays.
				result.PlannedGroupNodesID = jdata.getString("group_PlannedGroupNodesID");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			throw e;
		}
		
		return result;
	}
	

	
	// Create JSON String from object
	public String toJson()
	{
		// Create return object
		JSONObject that = new JSONObject();
		
		try
		{
			// Write data to object
			that.put("group_GroupName", GroupName);
			that.put("group_GroupID", GroupID);
			that.put("group_GroupSpecialID", GroupSpecialID);
			that.put("group_GroupAddress", GroupAddress);
			that.put("group_GroupPermanent", GroupPermanent);
			that.put("group_GroupSpecial", GroupSpecial);
			that.put("group_GroupUploaded", GroupUploaded);
			that.put("group_GroupNew", GroupNew);
			
			// Conver group nodes
		    JSONArray jarray = new JSONArray();
			for (Integer item: GroupNodes)
			{
				jarray.put(item);
			}
			that.put("group_GroupNodes", jarray);

			// Conver group nodes to delete
		    JSONArray jarray3 = new JSONArray();
			for (Integer item: GroupNodesToDelete)
			{
				jarray3.put(item);
			}
			that.put("group_GroupNodesToDelete", jarray3);

		    
			that.put("group_GroupPID", GroupProjectID);
			that.put("group_GroupNID", GroupNodesID);
			that.put("group_GroupBID", GroupBuildingID);
			that.put("group_GroupCreated", GroupCreated);
			that.put("group_GroupModified", GroupModified);
			that.put("group_GroupRowVersion", GroupRowVersion);
			that.put("group_GroupCustomRowVersion", GroupCustomRowVersion);
			that.put("group_GroupToDelete", GroupToDelete);
			that.put("group_GroupCustomID", GroupCustomID);

		    JSONArray jarray2 = new JSONArray();
			for (Folder item: GroupFolders)
			{
				jarray2.put(item.toJson());
			}
			that.put("group_GroupFolders", jarray2);

			
			// Reads GroupBackup directly, so a group that has never had makeBackup or fromJson run
			// on it throws NullPointerException here, and the catch below does not handle that.
			JSONObject that2 = new JSONObject();
		    
			that2.put("group_GroupName", GroupBackup.GroupName);
			that2.put("group_GroupID", GroupBackup.GroupID);
			that2.put("group_GroupSpecialID", GroupBackup.GroupSpecialID);
			that2.put("group_GroupAddress", GroupBackup.GroupAddress);
			that2.put("group_GroupPermanent", GroupBackup.GroupPermanent);
			that2.put("group_GroupSpecial", GroupBackup.GroupSpecial);
			that2.put("group_GroupUploaded", GroupBackup.GroupUploaded);
			that2.put("group_GroupNew", GroupBackup.GroupNew);

		    JSONArray jarray4 = new JSONArray();
			for (Integer item: GroupBackup.GroupNodes)
			{
				jarray4.put(item);
			}
			that2.put("group_GroupNodes", jarray4);
		    
		    that2.put("group_GroupPID", GroupBackup.GroupProjectID);
		    that2.put("group_GroupNID", GroupBackup.GroupNodesID);
		    that2.put("group_GroupBID", GroupBackup.GroupBuildingID);
			that2.put("group_GroupCreated", GroupBackup.GroupCreated);
			that2.put("group_GroupModified", GroupBackup.GroupModified);
			that2.put("group_GroupRowVersion", GroupBackup.GroupRowVersion);

			that.put("group_GroupBackup", that2);
		    			
			// Planned group Nodes ID
			that.put("group_PlannedGroupNodesID", PlannedGroupNodesID);
		}
		catch (JSONException e)
		{
			// Unlike fromJson, a JSON error gives null instead of an exception, so callers have to
			// check the result.
			return null;
		}
		
		// Return convert string
		return that.toString();
	}
	
	
	// Node coupling
	public void addNode(Node inNode)
	{
		// Do not add node is it already exists
		if (!GroupNodes.contains(inNode.NodeNetworkAddress))
		{
			// Stores the node's network address, not the Node. The contains check is a linear scan
			// that keeps each address only once.
			GroupNodes.add(inNode.NodeNetworkAddress);
		}
	}
	
	// Node coupling
	public void addNodeId(Integer nodeID)
	{
		// Do not add node is it already exists
		if (!GroupNodes.contains(nodeID))
		{
			GroupNodes.add(nodeID);
		}
	}
	
	public void addNodes(ArrayList<Node> inNodes)
	{
		// Iterate throuh array
		for (Node item: inNodes)
		{
			// Do not add node is it already exists
			if (!GroupNodes.contains(item.NodeNetworkAddress))
			{
				GroupNodes.add(item.NodeNetworkAddress);
			}
		}
	}
	
	public void addNodesIds(ArrayList<Integer> nodeIDs)
	{
		// Iterate throuh array
		for (Integer item: nodeIDs)
		{
			// Do not add node is it already exists
			if (!GroupNodes.contains(item))
			{
				// The list grows during the loop, so duplicates inside nodeIDs are also added only
				// once.
				GroupNodes.add(item);
			}
		}
	}
	
	
	// Rename
	public void renameGroup(String newName)
	{
		// Leaves the upload flags as they are. syncGroup finds the rename by comparing against
		// GroupBackup.GroupName.
		GroupName = newName;
	}

	
	// Partially uncouple nodes
	public void deleteAll()
	{
		// Clears only GroupNodes; GroupNodesToDelete and the backup keep their contents.
		GroupNodes.clear();
	}
	
	// Partially uncouple nodes
	public void deleteNode(Node inNode)
	{
		// Remove node from group
		GroupNodes.remove(Integer.valueOf(inNode.NodeNetworkAddress));
	}
	
	// Partially uncouple nodes
	public void deleteNodeId(Integer nodeID)
	{
		// Remove node from group
		GroupNodes.remove(nodeID);
	}
	
	public void deleteNodes(ArrayList<Node> inNodes)
	{
		// Iterate throuh array
		for (Node item: inNodes)
		{
			// Integer.valueOf picks remove(Object), which removes the first entry equal to the
			// address rather than the entry at that index. Without it, address 3 would remove the
			// fourth element.
			GroupNodes.remove(Integer.valueOf(item.NodeNetworkAddress));
		}
	}

	/**
	 * removeAll drops every occurrence of each given ID, not just the first.
	 */
	public void deleteNodesIds(ArrayList<Integer> nodeIDs)
	{
	    // Remove all given IDs
	    GroupNodes.removeAll(nodeIDs);
	}
	
	// Check if group is special
	public boolean isSpecial()
	{
		return (GroupSpecial);
	}
	
	
	// Check if group is permanent
	public boolean isPermanent()
	{
		return (GroupPermanent);
	}
	
	
	/**
	 * GroupNodes is copied into a new list so that later edits do not change the snapshot.
	 * Folders, nodes-to-delete, custom ID, custom row version, delete flag and planned ID are not
	 * copied.
	 */
	public void makeBackup()
	{
		GroupBackup = new NodeGroup();
	    
		GroupBackup.GroupName = GroupName;
		GroupBackup.GroupID = GroupID;
		GroupBackup.GroupSpecialID = GroupSpecialID;
		GroupBackup.GroupPermanent = GroupPermanent;
		GroupBackup.GroupSpecial = GroupSpecial;
		GroupBackup.GroupAddress = GroupAddress;
		GroupBackup.GroupNodes = new ArrayList<Integer>(GroupNodes);
		GroupBackup.GroupUploaded = GroupUploaded;
		GroupBackup.GroupNew = GroupNew;
		GroupBackup.GroupNodesID = GroupNodesID;
		    
		GroupBackup.GroupProjectID = GroupProjectID;
		GroupBackup.GroupBuildingID = GroupBuildingID;
	    
		GroupBackup.GroupCreated = GroupCreated;
		GroupBackup.GroupModified = GroupModified;
		GroupBackup.GroupRowVersion = GroupRowVersion;
	}
	
	/**
	 * Needs GroupBackup and its compared strings to be non-null, because the not-uploaded branch
	 * calls matches on them.
	 */
	public void syncGroup(NodeGroup inGroup)
	{
		GroupFolders.clear();
		// Folder objects are shared with inGroup, not copied.
		GroupFolders.addAll(inGroup.GroupFolders);
		GroupCustomRowVersion = inGroup.GroupCustomRowVersion;

		if (GroupUploaded)		// If changes are already uploaded, take cloud data and delete all changes.
		{
			// Take over cloud data
			GroupName = inGroup.GroupName;
			// Assigns the same list object, so after this line later node edits on either group
			// show in both.
			GroupNodes = inGroup.GroupNodes;
			
			GroupNodesID = inGroup.GroupNodesID;
		    
			GroupProjectID = inGroup.GroupProjectID;
			GroupBuildingID = inGroup.GroupBuildingID;
		    
			GroupCreated = inGroup.GroupCreated;
			GroupModified = inGroup.GroupModified;
			GroupRowVersion = inGroup.GroupRowVersion;
		}
		else
		{
			// If changes are not uploaded take only data, that have not been changed since last backup
			
			// Otherwise if name differs from backup, it was renamed on the device and local name should take precedence.
			if (GroupName.matches(Pattern.quote(GroupBackup.GroupName)))
			{
				// Pattern.quote turns matches into an exact string comparison. For example, with
				// backup "Hall" and cloud "Lobby", a local "Hall" becomes "Lobby", while a locally
				// renamed "Stairs" stays.
				GroupName = inGroup.GroupName;
			}
			
			// Merge new nodes from cloud into local group, but do not delete locally added nodes (local changes are not uploaded)
			for (Integer item: inGroup.GroupNodes)
			{
				// Do not add node is it already exists
				if (!GroupNodes.contains(item))
				{
					// Merges as a union. Cloud additions arrive, nodes removed only in the cloud
					// stay, and nodes removed locally but still in the cloud come back.
					GroupNodes.add(item);
				}
			}
			
			// Same rule as the name: a field is taken from the cloud only when it still equals its
			// backup value.
			if (GroupNodesID.matches(Pattern.quote(GroupBackup.GroupNodesID)))
			{
				GroupNodesID = inGroup.GroupNodesID;
			}
		    
			if (GroupProjectID.matches(Pattern.quote(GroupBackup.GroupProjectID)))
			{
				GroupProjectID = inGroup.GroupProjectID;
			}
			if (GroupBuildingID.matches(Pattern.quote(GroupBackup.GroupBuildingID)))
			{
				GroupBuildingID = inGroup.GroupBuildingID;
			}
		    
			if (GroupCreated.matches(Pattern.quote(GroupBackup.GroupCreated)))
			{
				GroupCreated = inGroup.GroupCreated;
			}
			if (GroupModified.matches(Pattern.quote(GroupBackup.GroupModified)))
			{
				GroupModified = inGroup.GroupModified;
			}
			// The row version is always taken from the cloud, even when the other fields keep
			// their local edits.
			GroupRowVersion = inGroup.GroupRowVersion;
		}

		// Create new backup
		makeBackup();
	}
	
	
	// Retval: Added, Deleted, Modified, Unchanged
	public String getState()
	{
		// Return right text, depending on state
		if (GroupToDelete)
		{
			// The order of checks sets priority. For example, a group that is both new and marked
			// for deletion reports "Deleted".
			return "Deleted";
		}
		else if (GroupNew)
		{
			return "Added";
		}
		else if (GroupUploaded == false)
		{
			// Reached only when the group is neither marked for deletion nor new, but is not
			// uploaded.
			return "Modified";
		}
		else
		{
			return "Unchanged";
		}
	}
	
	
	// Check integrity of object
	public boolean recheck()
	{
		// After this line, getState reports "Added" unless GroupToDelete is set.
		if (GroupNodesID.isEmpty()) { GroupNew = true; GroupUploaded = false; }
		// Returns false only for an empty project ID. Flags changed by the previous line stay
		// changed either way.
		if (GroupProjectID.isEmpty()) return false;

		return true;
	}
}
