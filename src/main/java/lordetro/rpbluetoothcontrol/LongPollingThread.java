/*
 * Keeps a SignalR connection to the project hub open for one project and feeds its messages to a
 * CloudListener. The constructor picks the base URL and hub method name from an environment index.
 * run() builds the connection, registers its handlers and starts it, and the hub method is invoked
 * with the project id once the start succeeds. Pushed receiveCommand payloads go to getCommandRes,
 * raw messages carrying a result array go to getCommandsRes, and a failed call of the hub method
 * is retried. Stopping is cooperative: requestStop sets a volatile flag that the connect,
 * reconnect and message handlers also check, and every close is reported through
 * longPollDisconnected.
 */
package lordetro.rpbluetoothcontrol;

import com.google.gson.JsonElement;

import com.github.signalr4j.client.Action;
import com.github.signalr4j.client.Credentials;
import com.github.signalr4j.client.ErrorCallback;
import com.github.signalr4j.client.LogLevel;
import com.github.signalr4j.client.Logger;
import com.github.signalr4j.client.MessageReceivedHandler;
import com.github.signalr4j.client.http.Request;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.hubs.SubscriptionHandler1;
import com.github.signalr4j.client.transport.LongPollingTransport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongPollingThread extends Thread {

    private static final String BASE_CLOUD_URL_STAGING = "https://staging.cloud.example";
    private static final String BASE_CLOUD_URL_PROD = "https://prod.cloud.example";
    private static final String BASE_CLOUD_URL_DEV = "https://dev.cloud.example";
    private static final String BASE_CLOUD_URL_LINX_DE = "https://cloud-de.example";
    private static final String BASE_CLOUD_URL_LINX_COM = "https://cloud-com.example";

    private static final String FUNCTION_NAME_STAGING = "projectLoadedAsync";
    private static final String FUNCTION_NAME_PROD = "projectLoadedAsync";
    private static final String FUNCTION_NAME_DEV = "projectLoadedAsync";
    private static final String FUNCTION_NAME_LINX_DE = "projectLoadedAsync";
    private static final String FUNCTION_NAME_LINX_COM = "projectLoadedAsync";

    private ActivityController mController;
    private CloudListener mListener;
    private String mProjectId;
    /**
     * Set in run() to the bit pattern of a random double, written in hex.
     */
    private String mRandomId = "";
    /**
     * This default and the production URL below stay in effect only when the environment index is
     * outside 0 to 4.
     */
    private String function_name = "projectLoaded";
    private String base_cloud_url = BASE_CLOUD_URL_PROD;
    private HubConnection mLongPollConnection;
    /**
     * Written by connection callbacks and read by synchronized methods, hence volatile.
     */
    private volatile boolean mLongPollConnected = false;
    private volatile boolean mLongPollStop = false;
    /**
     * Selects the start call in run(): true uses the no-argument start, false forces the
     * long-polling transport.
     */
    private boolean mUseWebSocketInstead = true;


    public LongPollingThread(ActivityController controller, CloudListener listener, String projectId, int environment) {
        mController = controller;
        mListener = listener;
        mProjectId = projectId;
        // Example: environment 1 selects the staging URL with "projectLoadedAsync"; environment 7
        // matches no branch and keeps the production URL with the default "projectLoaded". A
        // non-empty system property then overrides the URL for any environment, but never the
        // method name.
        if (environment == 0) {
            base_cloud_url = BASE_CLOUD_URL_DEV;
            function_name = FUNCTION_NAME_DEV;
        } else if (environment == 1) {
            base_cloud_url = BASE_CLOUD_URL_STAGING;
            function_name = FUNCTION_NAME_STAGING;
        } else if (environment == 2) {
            base_cloud_url = BASE_CLOUD_URL_PROD;
            function_name = FUNCTION_NAME_PROD;
        } else if (environment == 3) {
            base_cloud_url = BASE_CLOUD_URL_LINX_DE;
            function_name = FUNCTION_NAME_LINX_DE;
        } else if (environment == 4) {
            base_cloud_url = BASE_CLOUD_URL_LINX_COM;
            function_name = FUNCTION_NAME_LINX_COM;
        }
        String cloudUrl = System.getProperty(BackgroundDataHandler.CLOUD_URL_SETTING, "");
        if (!cloudUrl.isEmpty()) {
            base_cloud_url = cloudUrl;
        }
    }

    @Override
    public void run() {
        try {
            mRandomId = Long.toHexString(Double.doubleToLongBits(Math.random()));

            // Discards all log output from the library.
            Logger logger = new Logger() {
                @Override
                public void log(String message, LogLevel level) {
                }
            };

            // Assigned only inside run(), so a requestStop before this point only sets the flag,
            // which the connected handler then honors.
            mLongPollConnection = new HubConnection(base_cloud_url, "", true, logger);
            // prepareRequest runs for each request, so every request carries the controller's
            // token as it is at that moment.
            mLongPollConnection.setCredentials(new Credentials() {
                @Override
                public void prepareRequest(Request request) {
                    request.addHeader("Authorization", "Bearer " + mController.getToken());
                }
            });

            // The same proxy serves the receiveCommand subscription, the retry in the message
            // handler and the invocation after start.
            final HubProxy proxy = mLongPollConnection.createHubProxy("ProjectHub");

            SubscriptionHandler1<JsonElement> subscription_handler = new SubscriptionHandler1<JsonElement>() {
                public void run(JsonElement msg) {
                    try {
                        if (msg != null) {
                            // The payload is parsed into a JSONObject and serialized again before
                            // forwarding, so only JSON objects reach getCommandRes; any other
                            // payload throws JSONException, which is only printed.
                            JSONObject rObject = new JSONObject(msg.toString());
                            mListener.getCommandRes(rObject.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            proxy.on("receiveCommand", subscription_handler, JsonElement.class);

            mLongPollConnection.error(new ErrorCallback() {
                @Override
                public void onError(Throwable error) {
                    error.printStackTrace();
                }
            });

            // A stop requested before the connection came up is carried out as soon as it
            // connects; the reconnected handler below does the same.
            mLongPollConnection.connected(new Runnable() {
                @Override
                public void run() {
                    mLongPollConnected = true;
                    if(mLongPollStop) {
                        mLongPollConnection.stop();
                    }
                }
            });

            // Reports every close to the listener, whether it came from requestStop or from the
            // connection dropping.
            mLongPollConnection.closed(new Runnable() {
                @Override
                public void run() {
                    mLongPollConnected = false;
                    mListener.longPollDisconnected();
                }
            });

            mLongPollConnection.reconnected(new Runnable() {
                @Override
                public void run() {
                    mLongPollConnected = true;
                    if(mLongPollStop) {
                        mLongPollConnection.stop();
                    }
                }
            });

            mLongPollConnection.received(new MessageReceivedHandler() {
                @Override
                public void onMessageReceived(JsonElement msg) {
                    try {
                        if (msg != null) {
                            JSONObject rObject = new JSONObject(msg.toString());

                            // A message with a non-null "R" is forwarded as its array text.
                            // Otherwise a non-null "E" naming this hub method triggers a new
                            // invocation with the same project id. Parse failures are swallowed,
                            // and the stop check below runs for every message either way.
                            if (!rObject.isNull("R")) {
                                JSONArray cArray = rObject.getJSONArray("R");
                                mListener.getCommandsRes(cArray.toString());
                            } else if (!rObject.isNull("E")) {
                                String errorString = rObject.getString("E");

                                // retry the hub call that failed
                                if (errorString.contains("ProjectHub." + function_name)) {
                                    proxy.invoke(function_name, mProjectId);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        //Fail
                    }
                    if(mLongPollStop) {
                        mLongPollConnection.stop();
                    }
                }
            });

            // In both branches the hub method is invoked only when the start completes
            // successfully; no handler is registered for a failed start.
            if (mUseWebSocketInstead) {
                mLongPollConnection.start().done(new Action<Void>() {
                    @Override
                    public void run(Void obj) throws Exception {
                        proxy.invoke(function_name, mProjectId);
                    }
                });
            } else {
                mLongPollConnection.start(new LongPollingTransport(logger)).done(new Action<Void>() {
                    @Override
                    public void run(Void obj) throws Exception {
                        proxy.invoke(function_name, mProjectId);
                    }
                });
            }

        } catch (java.lang.Exception e) {
            //Fail
        }

    }

    public synchronized void requestStop() {
        // Stops at once only when a connection exists and is connected; otherwise the stop is
        // carried out on connect, reconnect or the next message.
        mLongPollStop = true;
        if (mLongPollConnection != null & mLongPollConnected) {
            // With the long-polling transport, a connected session is not stopped here; the flag
            // alone makes the next message, connect or reconnect stop it.
            if (mUseWebSocketInstead) {
                mLongPollConnection.stop();
            } else {
                mLongPollStop = true;
            }
        }
    }

    /**
     * Reflects the last connected, reconnected or closed callback; it is false until the
     * connection first comes up.
     */
    public synchronized boolean isConnected() {
        return mLongPollConnected;
    }

}
