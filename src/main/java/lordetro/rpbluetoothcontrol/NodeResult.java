/*
 * Snapshot of one node's name fields, last test result, test log size and error flag, built from a
 * Node and refreshed by update. The three update-status flags start false, and update never
 * changes them.
 */
package lordetro.rpbluetoothcontrol;

public class NodeResult
{
	public int nodeID;
	public String nodeName;
	public boolean useName;
	public TestResult lastResult;
	public int currentEntry;
	public boolean activeUpdate;
	public boolean failedUpdate;
	public boolean canceledUpdate;
	public boolean hasErrors;
	
	public NodeResult(Node inNode)
	{
		update(inNode);
		activeUpdate = false;
		failedUpdate = false;
		canceledUpdate = false;
		hasErrors = false;
		// Repeats the error scan that update already ran at the start of the constructor, so
		// hasErrors ends up the same.
		for (Boolean e: inNode.NodeErrorsKnown.values())
		{
			if (e)
			{
				hasErrors = true;
				break;
			}
		}
	}
	
	public void update(Node inNode)
	{
		nodeID = inNode.NodeNetworkAddress;
		useName = inNode.NodeDisplayName;
		nodeName = inNode.NodeCustomName;
		lastResult = inNode.NodeLastTest;
		currentEntry = inNode.NodeTestLog.TestLogSize;
		// hasErrors is reset and rescanned, so a cleared error is no longer flagged.
		hasErrors = false;
		for (Boolean e: inNode.NodeErrorsKnown.values())
		{
			if (e)
			{
				hasErrors = true;
				break;
			}
		}
	}
}
