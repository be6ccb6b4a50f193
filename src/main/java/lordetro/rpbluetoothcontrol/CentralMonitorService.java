/*
 * Android foreground service that shows the central status as one colored notification.
 * onStartCommand reads status flags and optional custom texts from the intent, picks a state and
 * text in updateStatusString, builds the foreground notification and restarts a background
 * HandlerThread. updateCentralGUI, called by CentralMonitor, sets the flags and posts a refresh to
 * that thread, which reissues the notification only when the state changes. A sticky ACTION_STOP
 * broadcast or onDestroy stops the tasks, removes the foreground notification and cancels
 * notifications, and the wake lock is held from onCreate until onDestroy.
 */
package lordetro.rpbluetoothcontrol;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public class CentralMonitorService extends Service implements CentralMonitorListener {
    private static final String TAG = CentralMonitorService.class.getSimpleName();
    /**
     * This single id is used for both startForeground and notify, so each update replaces the same
     * notification.
     */
    public static final int CHANNEL_NUMBER = 22436;
    public static final String CHANNEL_ID = "WirelessBasicCentralMode";

    public static final String INTENT_NO_LIGHTS_FLAG = "centralStatusNoLights";
    public static final String INTENT_ERROR_FLAG = "centralStatusError";
    public static final String INTENT_WARN_FLAG = "centralStatusWarn";

    /**
     * Only the presence of INTENT_TEXT_RED causes all of the custom texts to be read.
     */
    public static final String INTENT_TEXT_RED = "centralStatusRed";
    public static final String INTENT_TEXT_YELLOW = "centralStatusYellow";
    public static final String INTENT_TEXT_GREEN = "centralStatusGreen";
    public static final String INTENT_TEXT_GREY = "centralStatusGrey";
    public static final String INTENT_TEXT_EXTRA = "centralStatusExtra";

    private static final boolean mUseReminderNotification = false;
    private static final boolean mUseAlarm = false;
    private static final boolean mUseWakeLock = true;
    private static final boolean mDebugLog = false;
    private static final boolean mExtraDebugLog = false;
    /**
     * State codes are 0 off, 1 OK, 2 warning, 3 error and 4 no lights. notificationColour and
     * change detection in updateStatusString both use them.
     */
    public int state = 0;
    public boolean running = false;
    public boolean receivedUpdate = false;
    public boolean serviceIsAlive = false;
    /**
     * This chooses between the texts from the intent and the string resources.
     */
    public boolean gotCustomTexts=false;
    protected PowerManager.WakeLock mWakeLock;
    private boolean centralStatusNoLights = false;
    private boolean centralStatusError = false;
    private boolean centralStatusWarn = false;
    public String noLightsMsg="No Lights";
    public String errorMsg="Error";
    public String warnMsg="Warning";
    public String okMsg="OK";
    public String extraMsg="Wireless Basic Central Status";
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    private PendingIntent contentIntent;
    private Handler mHandler;
    private HandlerThread mThread;
    public String notifyMsg= "OK";
    public String notifyExtra = "Wireless Basic Central Status";
    private long alarmInterval = 60 * 1000;
    private static final String ACTION_STOP = "lordetro.rpbluetoothcontrol.CentralMonitorService.ACTION_STOP";
    /**
     * The sticky broadcast is removed first so that it is not delivered again to a later
     * registration; the service is then stopped with stopSelf forced.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.removeStickyBroadcast(intent);
            stopService(true);
        }
    };

    public CentralMonitorService() {
    }

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is acquired here
        // without a timeout and released in onDestroy.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, CentralMonitor.class.getSimpleName());

        //acquire wakelock
        if (mUseWakeLock) {
            mWakeLock.acquire();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()

        //check the intent, if its a central status update
        if(intent != null) {
            // Each flag changes only when its extra is present; otherwise the previous value is
            // kept.
            if(intent.hasExtra(INTENT_WARN_FLAG)) {
                centralStatusWarn = intent.getBooleanExtra(INTENT_WARN_FLAG, false);
            }
            if(intent.hasExtra(INTENT_ERROR_FLAG)) {
                centralStatusError = intent.getBooleanExtra(INTENT_ERROR_FLAG, false);
            }
            if(intent.hasExtra(INTENT_TEXT_RED)) {
                // When the red text is present, the other texts are read too, and any of them that
                // are missing become null.
                errorMsg = intent.getStringExtra(INTENT_TEXT_RED);
                warnMsg = intent.getStringExtra(INTENT_TEXT_YELLOW);
                okMsg = intent.getStringExtra(INTENT_TEXT_GREEN);
                extraMsg = intent.getStringExtra(INTENT_TEXT_EXTRA);
                gotCustomTexts=true;
            }
            if(intent.hasExtra(INTENT_WARN_FLAG)) {
                // The no-lights flag and grey text are read whenever the warn extra is present.
                centralStatusNoLights = intent.getBooleanExtra(INTENT_NO_LIGHTS_FLAG, false);
                noLightsMsg = intent.getStringExtra(INTENT_TEXT_GREY);
            }
            // Any non-null intent marks an update as received.
            receivedUpdate=true;
        }
        //set the status msg before building service
        updateStatusString();

        //build and start background service
        buildService();
        // The handler thread is stopped and then restarted, so repeated start commands do not
        // leave several worker chains.
        startService();

        // Don't restart service if the app has been closed
        return START_NOT_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        return null;
    }

    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        super.onDestroy();
        // stopService(false) calls stopSelf only below Android O.
        unregisterReceiver(stopReceiver);
        stopService(false);
        //release wakelock
        mWakeLock.release();
    }
    /**
     * Priority is no lights, then error, then warning, then OK. For example, with both error and
     * warning set, the state is 3 and the red text is shown. The method returns true only when the
     * state differs from the previous one.
     */
    private boolean updateStatusString() {
        boolean isNew=true;
        int prevState = state;
        if (getFlagNoLights() ) {
            state = 4;
            if(gotCustomTexts){
                notifyMsg = noLightsMsg;
            }else {
                notifyMsg = getString(R.string.central_status_grey);
            }
        } else if (getFlagError() ) {
            state = 3;
            if(gotCustomTexts){
                notifyMsg = errorMsg;
            }else {
                notifyMsg = getString(R.string.central_status_red);
            }
        } else if (getFlagWarn() ) {
            state = 2;
            if(gotCustomTexts){
                notifyMsg = warnMsg;
            }else {
                notifyMsg = getString(R.string.central_status_yellow);
            }
        } else {
            state = 1;
            if(gotCustomTexts){
                notifyMsg = okMsg;
            }else {
                notifyMsg = getString(R.string.central_status_green);
            }
        }

        if( gotCustomTexts){
            notifyExtra = extraMsg ;
        }else {
            notifyExtra = getString(R.string.central_notification_extra);
        }

        if (prevState == state) {
            isNew = false;
        }

        return isNew;
    }

    // the scheduled service task
    public void doServiceTask() {
        //DO NOTHING
    }

    /**
     * Creates the channel and a tap intent that brings the app forward, posts the foreground
     * notification colored by the current state, and registers the stop receiver.
     */
    private void buildService() {
        // create the notification channel on version 8+
        createNotificationChannel();

        // Create a PendingIntent for the activity
        // get the launch intent
        Intent intent = getPackageManager().getLaunchIntentForPackage("lordetro.rpbluetoothcontrol");
        // fall back to the main activity intent
        if (intent == null) {
            intent = new Intent(this, MainActivity.class);
        }

        // bring an existing activity to the front (reorder to front flag)
        // and don't create a new one if it's already on top (single top flag)
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent;
        // store the intent in a pending intent,
        // which is put on the notification and fired when it is tapped
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The request code comes from the current time cast to int, and FLAG_CANCEL_CURRENT
        // cancels any earlier matching PendingIntent. The stored intent is reused by
        // notifyMessage.
        contentIntent = pendingIntent;

        int notifcol = notificationColour();

        Notification notification =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(notifyMsg)
                        .setContentText(notifyExtra)
                        .setSmallIcon(R.drawable.rplogo_blue)
                        .setContentIntent(pendingIntent)
                        .setSound(null) //don't reserve sound, not being used
                        .setColor(notifcol)
                        .setColorized(true).build();
        startForeground(CHANNEL_NUMBER, notification);
        serviceIsAlive=true;
        registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP));
    }

    /**
     * The null checks let this run before startTasks has ever been called. Clearing mHandler also
     * ends the worker chain.
     */
    private void stopTasks() {
        running = false;

        state = 0; //OFF

        //cancel the worker tasks on the background handler thread
        if (mHandler != null) {
            mHandler.removeCallbacks(serviceWatchdog);
            mHandler.removeCallbacks(serviceWorker);

            mHandler.removeCallbacks(updateNotification);

            mHandler = null;

        }

        if (mThread != null) {
            // Terminates the Thread.
            mThread.quitSafely();

            mThread = null;

        }

    }
    /**
     * Each call creates a new background thread. The worker first runs 1 s later and then
     * reschedules itself.
     */
    private void startTasks() {
        //Setup handler thread
        mThread = new HandlerThread("Thread name", Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();

        // Now get the Handler for that thread.
        // This is where you will send the Runnable to later on execute it through the Handler
        Looper serviceLooper = mThread.getLooper();
        mHandler = new Handler(serviceLooper);

        //initialise values
        state = 0; //OFF

        //now we can start, set running as true and kick off the handler main runnable
        running = true;

        mHandler.postDelayed(serviceWorker, 1000);
    }

    private void startService() {
        stopTasks();
        startTasks();
    }

    /**
     * serviceIsAlive makes a second call do nothing. Exceptions are printed, not rethrown.
     */
    private void stopService(boolean forceStopSelf) {
        try {
            if (serviceIsAlive) {
                stopTasks();
                stopForeground(true);

                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) || forceStopSelf) {
                    stopSelf();
                }

                //cancel all notifications
                NotificationManager n = getSystemService(NotificationManager.class);
                n.cancelAll();

                serviceIsAlive = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the handler thread and reissues the notification only when the state has changed.
     */
    private Runnable updateNotification = new Runnable() {
        @Override
        public void run() {
            boolean isNew=updateStatusString();
            if(isNew){
                notifyMessage(notifyMsg);
            }
        }
    };

    /**
     * If no update arrived since the last run, the error state is forced and shown. receivedUpdate
     * is then cleared and the check repeats every 10 s.
     */
    private Runnable serviceWatchdog = new Runnable() {
        @Override
        public void run() {
            if (running && !getUpdateReceived()) {
                // no update arrived, notify on the background thread
                setFlagError(true);
                updateStatusString();
                notifyMessage(notifyMsg);
            }
            setUpdateReceived(false);
            mHandler.postDelayed(serviceWatchdog, 10000);
        }
    };

    /**
     * The worker reschedules itself only while running and only on the current handler's own
     * looper, so the chain stops after stopTasks.
     */
    private Runnable serviceWorker = new Runnable() {
        @Override
        public void run() {
            Handler h = mHandler;
            if (running && h != null && h.getLooper() == Looper.myLooper()) {
                doServiceTask();
                h.postDelayed(serviceWorker, 1000);
            }
        }
    };

    /**
     * The channel has high importance and no sound.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Wireless Basic Central Service Channel", importance);
            channel.setDescription("Central Monitoring Service for Wireless Basic");

            //do not play notification sound
            channel.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviours after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * States 0 and 1 both use the green default.
     */
    private int notificationColour() {
        int notifcol = getResources().getColor(R.color.CentralGreen);

        if (state == 3)
            notifcol = getResources().getColor(R.color.CentralRed);

        if (state == 2)
            notifcol = getResources().getColor(R.color.CentralYellow);

        if (state == 4)
            notifcol = getResources().getColor(R.color.CentralGrey);
        return notifcol;
    }

    /**
     * Uses the same id as the foreground notification, so it replaces that notification, keeping
     * the stored tap intent and extra text.
     */
    public void notifyMessage(String message) {
        NotificationManager n = getSystemService(NotificationManager.class);
        int notifcol = notificationColour();
        Notification notification =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(message)
                        .setContentText(notifyExtra)
                        .setSmallIcon(R.drawable.rplogo_blue)
                        .setContentIntent(contentIntent)
                        .setSound(null) //don't reserve sound, not being used
                        .setColor(notifcol)
                        .setColorized(true)
                        .build();

        n.notify(CHANNEL_NUMBER, notification);
    }

    /**
     * Called from the monitor thread. The flags are set under the service lock and the refresh
     * runs on the handler thread; the no-lights flag is left unchanged.
     */
    @Override
    public void updateCentralGUI(final boolean centralWarn, final boolean centralError) {
        setFlagWarn(centralWarn);
        setFlagError(centralError);
        setUpdateReceived(true);
        mHandler.post(updateNotification);
    }

    /**
     * These synchronized accessors share flags between the monitor thread, the handler thread and
     * the main thread.
     */
    public synchronized boolean getFlagNoLights() {
        return centralStatusNoLights;
    }

    public synchronized boolean getFlagError() {
        return centralStatusError;
    }

    public synchronized boolean getFlagWarn() {
        return centralStatusWarn;
    }

    public synchronized boolean getUpdateReceived() {
        return receivedUpdate;
    }

    public synchronized void setFlagNoLights(boolean set) {

        centralStatusNoLights = set;
    }

    public synchronized void setFlagError(boolean set) {

        centralStatusError = set;
    }

    public synchronized void setFlagWarn(boolean set) {

        centralStatusWarn = set;
    }

    public synchronized void setUpdateReceived(boolean set) {

        receivedUpdate = set;
    }

    /**
     * The stop broadcast is sticky, so a receiver registered later still receives it; clear
     * removes it.
     */
    public static void stop(Context context) {
        context.sendStickyBroadcast(new Intent(ACTION_STOP));
    }

    public static void clear(Context context) {
        context.removeStickyBroadcast(new Intent(ACTION_STOP));
    }
}
