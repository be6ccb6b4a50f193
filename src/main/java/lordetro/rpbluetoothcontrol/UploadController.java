package lordetro.rpbluetoothcontrol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Background thread driving the uploads of an {@link lordetro.rpbluetoothcontrol.ActivityController}.
 *
 * <p>While a user above guest level is logged in and the cloud load has finished, this thread
 * periodically checks upload timeouts, uploads pending items and checks for commands, provided
 * a network connection is available.</p>
 */
public class UploadController extends Thread {

    private static final String TAG = UploadController.class.getSimpleName();
    private final static boolean mDebugLog = false;
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration", "UnusedAssignment"})
    private final static boolean mExtraDebugLog = false;

    private volatile boolean running = true;
    /**
     * Starts paused, so the loop does nothing until requestRun is called.
     */
    private volatile boolean pausing = true;
    private volatile boolean skipping = false;
    private ActivityController mController;

    /**
     * Constructs a new UploadController for the given activity controller.
     * @param controller Activity controller for which to construct the thread.
     */
    public UploadController(ActivityController controller){
        super();
        mController = controller;
    }


    @Override
    public void run() {
        // Any exception, including an InterruptedException from a sleep, ends the loop and the
        // thread for good.
        try{
            while (running){    //Main loop
                // Polled every 100 ms. A paused thread also stops sleeping once requestStop is
                // called, and then ends.
                while (pausing && running){    //Sleep if thread is paused.
                    Thread.sleep(100);
                }
                if (!running) break;
                // With no user or only a guest logged in, the loop polls every 2 s and skips all
                // upload work.
                if (mController.getLoginLevel() == MainActivity.LoginLevel.NONE || mController.getLoginLevel() == MainActivity.LoginLevel.GUEST){
                    //If guest/noone is logged in, no need to spam the client until something happens.
                    Thread.sleep(2000)
                    ;
                    continue;
                }
                // A skip is cleared at once and costs one 5 s cycle, so one requestSkip suppresses
                // exactly one iteration.
                if (skipping){
                    finishSkip();
                    Thread.sleep(5000);
                    continue;
                }
                if (mController.cloudLoadFinished()){
                    // Assumes the controller is also a Context; otherwise the cast throws and ends
                    // the thread.
                    ConnectivityManager cm = (ConnectivityManager) ((Context) mController).getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
                    if (isConnected) {  // Only carry out following if connected
                        // Order: expire stale uploads, recheck them, start the next upload, then
                        // check for commands.
                        mController.checkUploadTimeouts();
                        mController.recheckUploads();
                        mController.nextUpload();
                        mController.checkCommand();
                    }
                    Thread.sleep(5000);
                }
                else{
                    // While the cloud load is unfinished, the loop polls every 1 s.
                    Thread.sleep(1000);
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Halts running of Thread after current iteration.
     */
    public synchronized void requestStop(){
        this.running = false;
    }

    /**
     * Requests pause of Thread. Will take effect immediately after current iteration.
     */
    public synchronized void requestPause(){
        this.pausing = true;
    }

    /**
     * Requests run of Thread. Will take effect immediately after current iteration.
     */
    public synchronized void requestRun(){
        this.pausing = false;
    }

    /**
     * Requests that the next upload iteration is skipped.
     */
    public synchronized void requestSkip() { skipping = true; }

    /**
     * Clears the skip request.
     */
    public synchronized void finishSkip() { skipping = false; }
}
