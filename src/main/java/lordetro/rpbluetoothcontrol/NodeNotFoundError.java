/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package lordetro.rpbluetoothcontrol;

public class NodeNotFoundError extends Exception
{
	public NodeNotFoundError()
	{
	}
}
