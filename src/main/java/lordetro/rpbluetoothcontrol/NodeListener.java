/*
 * Callback interface that reports node updates, the start, result, finish, cancel and failure
 * steps of netstate and testlog downloads, and two file uploads together with their RestReply.
 */
package lordetro.rpbluetoothcontrol;

import java.io.File;

public interface NodeListener
{
	void nodeUpdateReceived();
	void netstateDownloadStarted();
	void testlogDownloadStarted();
	void netstateResultReceived();
	void testlogResultReceived(int oldAlloverResult, int newAlloverResult);
	void netstateDownloadFinished(boolean success, boolean firstrun);
	void testlogDownloadFinished(boolean success, boolean firstrun, int eventsSync);
	void netstateRequestCanceled();
	void testlogRequestCanceled();
	void netstateRequestFailed();
	void testlogRequestFailed();
	void statusEntryBookUploaded(boolean success, RestReply reply, File backup);
	void logbookPdfUploaded(boolean success, RestReply reply, File file);
}
