package lordetro.rpbluetoothcontrol;

import java.util.ArrayList;

/**
 * Třída s charakteristikou uzlu a jeho error logy.
 */

public class NodeErrorData {

	public int nodeID;
	public String nodeName;
	public String nodeAddress;
	public int nodeSymbol;
	public ArrayList<NodeError> errors;

	public NodeErrorData(Node node) {
		// The node's network address serves as nodeID.
		this.nodeID = node.NodeNetworkAddress;
		this.nodeName = node.getEffectiveName();
		this.nodeAddress = node.NodeAddress;
		// The error list starts empty. IL is checked before KMB, so a node flagged as both gets
		// the IL logo.
		this.errors = new ArrayList<>();
		// according to node type, set node symbol
		if (node.NodeTypeIL)
			this.nodeSymbol = R.drawable.logo_light_il;
		else if (node.NodeTypeKMB)
			this.nodeSymbol = R.drawable.logo_light_kmb;
		else
			this.nodeSymbol = R.drawable.logo_light;
	}
}
