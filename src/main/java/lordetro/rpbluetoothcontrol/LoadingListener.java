/*
 * Callback contract for a loading sequence: progress messages, completion, cancellation and a
 * boolean error query.
 */
package lordetro.rpbluetoothcontrol;

public interface LoadingListener {
    void networkFound();

    void updateLoadingMessage(String s, boolean continuing);

    void finishedLoading();

    void canceledLoading();

    void cancelDone();

    boolean errorLoading();
}
