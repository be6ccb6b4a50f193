package lordetro.rpbluetoothcontrol;

import java.util.UUID;

// Class for information about a present node in the network.
public class NodeInfo
{
	// UUID and node
	public UUID NIuuid;
	public Node NInode;
	
	// Connection information
	public boolean NIconnected = false;
	/**
	 * All three connection flags start false for a new entry.
	 */
	public boolean NIinitialised = false;
	public boolean NItested = false;
	
}
