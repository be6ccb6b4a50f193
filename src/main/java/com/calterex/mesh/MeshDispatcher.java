/*
 * Funnels outgoing send requests and incoming packets through one dedicated looper thread, which
 * assigns each device to at most one worker at a time from a pool of at most ten. Callers post
 * messages through the sendX methods, which block until the looper's handler exists. The handler
 * then routes each message by its what code: 1 for a received packet, 2 for a send request, 3 when
 * a worker releases its device, and any other code is forwarded to replyHandler. The worker pool,
 * the device-to-worker map and the pending list are only touched from that handler, so they need
 * no locking. Subclasses supply device-id resolution, drop filtering and worker creation.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dispatches packets to per-device worker threads from its own looper thread.
 */
abstract class MeshDispatcher extends Thread {
    /**
     * Target for messages with unrecognised what codes; set on each call to startWithReplyHandler,
     * even when the thread is already running.
     */
    Handler replyHandler = null;
    /**
     * Created on the looper thread inside run and published under the object's monitor, so callers
     * must obtain it through awaitWorkerHandler.
     */
    Handler workerHandler;
    private boolean acceptUnknown = false;
    /**
     * Workers that finished a device and can be reassigned; together with activeWorkers they hold
     * every worker created so far.
     */
    private ArrayList<Worker> idleWorkers = new ArrayList<>(10);
    /**
     * Maps a device id to the worker currently handling it; a device present here gets no second
     * worker.
     */
    private HashMap<Integer, Worker> activeWorkers = new HashMap<>(10);
    private ArrayList<PendingRequest> pendingRequests = new ArrayList<>();
    /**
     * Counts workers ever created; it is never decremented, so the pool tops out at ten.
     */
    private int workerCount = 0;
    /**
     * Static, so request ids are unique across all dispatcher instances.
     */
    private static AtomicInteger requestIdCounter = new AtomicInteger(1);
    /**
     * Guards against starting the thread twice, since Thread.start throws if called again.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Creates a dispatcher.
     *
     * @param ignoreUnregisteredDevices <code>true</code> to dispatch requests for a device even while other devices have active workers
     */
    MeshDispatcher(boolean ignoreUnregisteredDevices) {
        acceptUnknown = ignoreUnregisteredDevices;
    }

    /**
     * Hook to transform raw data; by default the data is returned unchanged.
     *
     * @param data the raw data
     * @return an optionally transformed byte array
     * @throws MeshException if there was a problem with the data
     */
    byte[] preprocess(byte data[]) throws MeshException {
        return data;
    }

    /**
     * Hook to consume raw data; does nothing by default.
     *
     * @param data the raw data
     * @throws MeshException if there was a problem with the data
     */
    void consume(byte data[]) throws MeshException {
    }

    abstract int resolveDeviceId(Packet packet);

    abstract int getDeviceId(Packet packet);

    abstract boolean shouldDrop(Packet packet);

    abstract Worker createWorker(int id);

    void startWithReplyHandler(Handler replyHandler) {
        this.replyHandler = replyHandler;
        if (started.compareAndSet(false, true)) {
            super.start();
        }
    }

    @Override
    public void run() {
        // The looper must be prepared on this thread before a Handler bound to it can be
        // constructed.
        Looper.prepare();
        synchronized (this) {
            // Creating the handler and notifying under the same monitor that awaitWorkerHandler
            // waits on wakes any caller already blocked there.
            workerHandler = new IncomingHandler(this);
            notifyAll();
        }
        Looper.loop();
    }

    /**
     * Blocks the caller until run has created the handler; interrupts are swallowed and the wait
     * simply resumes.
     */
    private synchronized Handler awaitWorkerHandler() {
        while (workerHandler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                // ignored
            }
        }

        return workerHandler;
    }

    private enum Direction {SEND, RECEIVE}

    /**
     * Uses resolveDeviceId rather than getDeviceId, so the subclass decides separately how
     * incoming packets map to devices.
     */
    void sendPacket(Packet packet) {
        Message queueMessage = Message.obtain(awaitWorkerHandler(), 1);
        Bundle data = new Bundle();
        data.putInt("DEVICEID", resolveDeviceId(packet));
        data.putParcelable("PACKET", packet);
        queueMessage.setData(data);
        queueMessage.sendToTarget();
    }

    /**
     * Queues a send request with state 0 and no expected response.
     */
    void sendDefaultState(Packet p) {
        // No request id is stored, so the handler reads the missing key as 0, the value
        // nextRequestId never hands out.
        Message queueMessage = Message.obtain(awaitWorkerHandler(), 2);
        Bundle data = new Bundle();
        data.putInt("DEVICEID", getDeviceId(p));
        data.putParcelable("PACKET", p);
        data.putInt("STATEID", 0);
        queueMessage.setData(data);
        queueMessage.sendToTarget();
    }

    /**
     * The handler reads the expected client response only when state is not 1; state 1 makes it
     * read a processor response instead.
     */
    int sendStateRequest(Packet p, int state, Bundle stateDetails, int expectedClientResponse) {
        Message queueMessage = Message.obtain(awaitWorkerHandler(), 2);
        Bundle data = new Bundle();
        int deviceId = getDeviceId(p);
        int requestId = nextRequestId();
        data.putInt("DEVICEID", deviceId);
        data.putParcelable("PACKET", p);
        data.putInt("STATEID", state);
        data.putInt("UNIQUEREQUESTID", requestId);
        data.putInt("EXPECTEDCLIENTRESPONSED", expectedClientResponse);
        data.putBundle("STATEDATA", stateDetails);
        queueMessage.setData(data);
        queueMessage.sendToTarget();
        return requestId;
    }

    /**
     * State 1 tells the handler to read EXPECTEDPROCESSORRSP rather than the client response.
     */
    int sendProcessorRequest(Packet p, int expectedProcessorResponse) {
        Message queueMessage = Message.obtain(awaitWorkerHandler(), 2);
        Bundle data = new Bundle();
        int deviceId = getDeviceId(p);
        int requestId = nextRequestId();
        data.putInt("DEVICEID", deviceId);
        data.putParcelable("PACKET", p);
        data.putInt("UNIQUEREQUESTID", requestId);
        data.putInt("STATEID", 1);
        data.putInt("EXPECTEDPROCESSORRSP", expectedProcessorResponse);
        queueMessage.setData(data);
        queueMessage.sendToTarget();
        return requestId;
    }

    int sendCommand(Packet p, byte commandMsb, byte commandLsb) {
        int expected = 0;
        // Masking with 0xff stops sign extension: commandMsb 0x80 and commandLsb 0x34 give 0x8034,
        // not a negative int.
        expected = (commandMsb & 0xff) << 8;
        expected |= (commandLsb & 0xff);
        return sendProcessorRequest(p, expected);
    }

    /**
     * Returns increasing ids starting at 1; after the counter overflows through the negatives and
     * reaches 0, that value is skipped, keeping 0 free as the "no request" id.
     */
    public static int nextRequestId() {
        int requestId = requestIdCounter.getAndIncrement();
        if (requestId == 0) {
            requestId = requestIdCounter.getAndIncrement();
        }
        return requestId;
    }

    /**
     * Snapshot of a request that could not be dispatched yet, held until a type-3 message frees
     * capacity.
     */
    private class PendingRequest {
        Direction mode;
        int deviceId;
        Packet packet;
        int stateId;
        int expectedProcessorResponse;
        int expectedClientResponse;
        int requestId;
        Bundle stateData;

        public PendingRequest(Direction mode, int deviceId, Packet packet, int stateId, int expectedProcessorResponse, int expectedClientResponse, int requestId, Bundle stateData) {
            this.mode = mode;
            this.deviceId = deviceId;
            this.packet = packet;
            this.stateId = stateId;
            this.expectedProcessorResponse = expectedProcessorResponse;
            this.expectedClientResponse = expectedClientResponse;
            this.requestId = requestId;
            if (stateData != null) {
                this.stateData = stateData;
            }
        }
    }

    /**
     * Appends to the end, so the release scan tries older requests first.
     */
    private void queueRequest(Direction mode, int deviceId, Packet packet, int stateId, int expectedProcessorResponse, int expectedClientResponse, int requestId, Bundle stateData) {
        PendingRequest pr = new PendingRequest(mode, deviceId, packet, stateId, expectedProcessorResponse, expectedClientResponse, requestId, stateData);
        pendingRequests.add(pr);
    }

    /**
     * Picks a worker in order: the first idle one, reassigned to this device; else a new one while
     * fewer than ten exist; else the request is parked in pendingRequests.
     */
    private void dispatchRequest(Direction mode, int deviceId, Packet packet, int stateId, int expectedProcessorResponse, int expectedClientResponse, int requestId, Bundle stateData) {
        Worker worker2Dispatch;
        if (!idleWorkers.isEmpty()) {
            worker2Dispatch = idleWorkers.get(0);
            idleWorkers.remove(0);
            worker2Dispatch.assignDevice(deviceId);
        } else if (workerCount < 10) {
            worker2Dispatch = createWorker(deviceId);
            worker2Dispatch.start();
            workerCount++;
        } else {
            queueRequest(mode, deviceId, packet, stateId, expectedProcessorResponse, expectedClientResponse, requestId, stateData);
            return;
        }

        // Recorded before handing over work, so further packets for this device are routed to this
        // worker and further sends are queued.
        activeWorkers.put(deviceId, worker2Dispatch);

        if (mode == Direction.SEND) {
            // This is a packet we need to send, so queue it
            worker2Dispatch.queueSend(packet, stateId, expectedProcessorResponse, expectedClientResponse, requestId, stateData);
        } else if (mode == Direction.RECEIVE) {
            worker2Dispatch.receive(packet);
        }
    }

    /**
     * Holds the dispatcher weakly so the posted messages and the looper do not keep it reachable
     * on their own.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<MeshDispatcher> owner;

        IncomingHandler(MeshDispatcher d) {
            owner = new WeakReference<>(d);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data;
            int deviceId;

            switch (msg.what) {
                // Received packet: goes to the device's active worker if there is one, otherwise
                // starts a new dispatch only when acceptUnknown is set or no worker is active; in
                // any other case it is discarded.
                case 1:

                    deviceId = msg.getData().getInt("DEVICEID");
                    Packet p = msg.getData().getParcelable("PACKET");
                    if (p != null) {
                        if (owner.get().shouldDrop(p)) {
                            break;
                        }
                        if (owner.get().activeWorkers.containsKey(deviceId)) {
                            // Pass the packet to the worker already handling this device
                            Worker w = owner.get().activeWorkers.get(deviceId);
                            w.receive(p);
                        } else if (owner.get().acceptUnknown || owner.get().activeWorkers.isEmpty()) {
                            // Receive dispatches carry no state or request id, so zeros are
                            // passed.
                            owner.get().dispatchRequest(Direction.RECEIVE, deviceId, p, 0, 0, 0, 0, null);
                        }
                    }
                    break;
                // Send request: if the device already has a worker it waits in pendingRequests, so
                // one device never has two concurrent requests.
                case 2:
                    // Handle a request to send data
                    deviceId = msg.getData().getInt("DEVICEID");
                    Packet packet = msg.getData().getParcelable("PACKET");
                    int state = msg.getData().getInt("STATEID");
                    int requestId = msg.getData().getInt("UNIQUEREQUESTID");
                    int expectedProcessor = 0;
                    int expectedClient = 0;
                    // Example: a request from sendProcessorRequest carries state 1, so only
                    // expectedProcessor is filled and expectedClient stays 0.
                    if (state == 1) {
                        expectedProcessor = msg.getData().getInt("EXPECTEDPROCESSORRSP");
                    } else {
                        expectedClient = msg.getData().getInt("EXPECTEDCLIENTRESPONSED");
                    }
                    Bundle stateData = null;

                    if (msg.getData().containsKey("STATEDATA")) {
                        stateData = msg.getData().getBundle("STATEDATA");
                    }

                    // A send for an unknown device while other workers are busy and acceptUnknown
                    // is false is neither queued nor dispatched.
                    if (packet != null) {
                        if (owner.get().activeWorkers.containsKey(deviceId)) {
                            // Queue this request for when the worker is free
                            owner.get().queueRequest(Direction.SEND, deviceId, packet, state, expectedProcessor, expectedClient, requestId, stateData);
                        } else if (owner.get().acceptUnknown || owner.get().activeWorkers.isEmpty()) {
                            // Create a worker for this or use an idle one
                            owner.get().dispatchRequest(Direction.SEND, deviceId, packet, state, expectedProcessor, expectedClient, requestId, stateData);
                        }
                    }
                    break;
                // Worker released its device: it moves to the idle pool, then at most one pending
                // request is dispatched.
                case 3:
                    deviceId = msg.getData().getInt("DEVICEID");

                    if (owner.get().activeWorkers.containsKey(deviceId)) {
                        Worker w = owner.get().activeWorkers.remove(deviceId);
                        owner.get().idleWorkers.add(w);
                    }

                    // Check for pending requests to dispatch
                    if (!owner.get().pendingRequests.isEmpty()) {
                        // i tracks the position of pr so it can be removed by index.
                        int i = 0;
                        for (PendingRequest pr : owner.get().pendingRequests) {
                            if (pr.mode == Direction.SEND) {
                                // Send requests for devices that still have a worker are skipped
                                // and stay queued in their original order.
                                if (!owner.get().activeWorkers.containsKey(pr.deviceId)) {
                                    // This packet needs to be dealt with

                                    owner.get().pendingRequests.remove(i);
                                    owner.get().dispatchRequest(Direction.SEND, pr.deviceId, pr.packet, pr.stateId, pr.expectedProcessorResponse, pr.expectedClientResponse, pr.requestId, pr.stateData);
                                    // Stop here: the list was modified while iterating.
                                    break;
                                }
                            } else if (pr.mode == Direction.RECEIVE) {
                                // Received packets are dispatched straight away.
                                owner.get().pendingRequests.remove(i);
                                // A pending receive is dispatched whatever its device's state; the
                                // loop exits right after removal because continuing the for-each
                                // over a modified ArrayList would throw
                                // ConcurrentModificationException.
                                owner.get().dispatchRequest(Direction.RECEIVE, pr.deviceId, pr.packet, pr.stateId, pr.expectedProcessorResponse, pr.expectedClientResponse, pr.requestId, pr.stateData);
                                break;
                            }
                            i++;
                        }
                    }

                    break;
                // Forwards the original what code and bundle unchanged to replyHandler.
                default:
                    Message deliverMessage = Message.obtain(owner.get().replyHandler, msg.what);

                    data = msg.getData();
                    deliverMessage.setData(data);

                    deliverMessage.sendToTarget();
                    break;
            }
        }
    }
}
