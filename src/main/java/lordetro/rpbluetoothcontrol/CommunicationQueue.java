/*
 * Runs a background thread that sends Command objects one at a time through a CommandSender. It
 * takes the head of priorityCommands first, then commands, then opportuneCommands. Callers enqueue
 * with addCommand, which for light-power, dimm-power and dimm-level commands merges a new command
 * into a pending one of the same type from the same sender, unless that one is being sent, and
 * tracks pending senders in the receiver lists. After each send the thread blocks until
 * acknowledgeTransmission or cancelTransmission clears messageSending; an acknowledged command is
 * popped and may post its finishRunner to the main thread, while a canceled one stays queued.
 * Pauses and lost bridge connections are polled in 120 ms steps, followed by a one-second delay
 * before sending resumes.
 */
package lordetro.rpbluetoothcontrol;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * The queue lists and the receiver lists are guarded by this object's lock, which addCommand and
 * the selection and pop steps of run both take; the wait for an acknowledgement uses the separate
 * static monitor instead.
 */
public class CommunicationQueue extends Thread {
    @SuppressWarnings("FieldCanBeLocal")
    private static final String TAG = CommunicationQueue.class.getSimpleName();
    /**
     * Must also be a Context: the constructor casts it to get the main looper, and run asks it
     * whether the bridge is connected and, after an uncaught error, to restart communication.
     */
    private ActivityController mController;
    private CommandSender sender;
    /**
     * Bound to the main looper, so finishRunner callbacks posted by run execute on the UI thread.
     */
    public Handler mainHandler;
    /**
     * True from just before sendCommand until acknowledgeTransmission or cancelTransmission clears
     * it; run blocks on monitor while it is true.
     */
    public boolean messageSending;
    /**
     * Set by cancelTransmission so that run leaves the current command at the head of its list
     * instead of popping it; run clears it again.
     */
    private boolean messageCanceled;
    /**
     * Set while paused or disconnected; the next pass that finds the bridge usable clears it and
     * sleeps one second before anything is selected.
     */
    private boolean firstTransmission = false;
    /**
     * Both flags are written under this lock by caller threads and read by the run thread without
     * a lock, hence volatile.
     */
    private volatile boolean running = true;
    private volatile boolean pausing = false;
    /**
     * Wall-clock time in milliseconds taken right before the most recent sendCommand call.
     */
    public long transmissionStart = 0;
    /**
     * run sends the head of the first non-empty list in the order priorityCommands, commands,
     * opportuneCommands, and removes it only after an acknowledgement.
     */
    public ArrayList<Command> commands;
    public ArrayList<Command> opportuneCommands;
    public ArrayList<Command> priorityCommands;
    /**
     * addCommand adds a sender entry here when it appends a new command for that sender to
     * commands or priorityCommands, and run removes one entry per popped command of the matching
     * type, so a sender can appear twice while a second command waits behind one in flight.
     */
    public ArrayList<Integer> lightPowerReceivers;
    public ArrayList<Integer> dimmPowerReceivers;
    public ArrayList<Integer> dimmLevelReceivers;
    /**
     * Same bookkeeping for opportuneCommands; addCommand moves an entry from these lists to the
     * normal ones when it promotes a pending opportune command.
     */
    public ArrayList<Integer> lightPowerReceiversOpportune;
    public ArrayList<Integer> dimmPowerReceiversOpportune;
    public ArrayList<Integer> dimmLevelReceiversOpportune;
    /**
     * Command being transmitted, written by run under this lock; addCommand compares against it by
     * identity and never alters or removes a match, so the command in flight stays at the head of
     * its list for run to pop.
     */
    private Command active;
    /**
     * Static, so it is shared by every instance: notifyAll from one queue wakes the waiting run
     * threads of all queues, and each rechecks its own messageSending.
     */
    private static final Object monitor = new Object();
    /**
     * Only allocates the lists and the main-thread handler; nothing is sent until start() runs the
     * thread.
     */
    public CommunicationQueue(ActivityController controller, CommandSender sndr) {
        mController = controller;
        mainHandler = new Handler(((Context) mController).getMainLooper());
        commands = new ArrayList<>();
        opportuneCommands = new ArrayList<>();
        priorityCommands = new ArrayList<>();
        lightPowerReceivers = new ArrayList<>();
        dimmPowerReceivers = new ArrayList<>();
        dimmLevelReceivers = new ArrayList<>();
        lightPowerReceiversOpportune = new ArrayList<>();
        dimmPowerReceiversOpportune = new ArrayList<>();
        dimmLevelReceiversOpportune = new ArrayList<>();
        sender = sndr;
    }
    @Override
    public void run() {
        try {
            // Flags are reset each time run begins, so a stop requested before the loop starts is
            // overwritten.
            messageSending = false;
            messageCanceled = false;
            running = true;
            while(running) {
                // While paused, poll every 120 ms and arm the one-second delay for when sending
                // resumes.
                if (pausing) {
                    firstTransmission = true;
                    Thread.sleep(120);
                    continue;
                }
                // A lost bridge connection is handled like a pause, so commands stay queued until
                // it returns.
                if (!mController.isBridgeConnected()) {
                    firstTransmission = true;
                    Thread.sleep(120);
                    continue;
                }
                // The first usable pass after a pause or disconnect only sleeps one second, then
                // rechecks pause and connection before selecting anything.
                if (firstTransmission) {
                    firstTransmission = false;
                    Thread.sleep(1000);
                    continue;
                }
                boolean priority = false;
                boolean opportune = false;
                // Selection runs under this lock so addCommand cannot change the lists while the
                // head is read.
                synchronized (this) {
                if (priorityCommands.size() > 0) {
                    active = priorityCommands.get(0);
                    priority = true;
                } else if (commands.size() > 0) {
                    active = commands.get(0);
                } else if (opportuneCommands.size() > 0) {
                    // Opportune commands are chosen only when both other lists were empty at this
                    // check; wait releases the lock for up to 120 ms so addCommand can run, and
                    // the size is rechecked because addCommand may have moved the pending
                    // opportune command into another list meanwhile.
                    wait(120);
                    if (opportuneCommands.size() == 0) {
                        continue;
                    }
                    active = opportuneCommands.get(0);
                    opportune = true;
                } else {
                    // Nothing queued: wait up to 120 ms with the lock released, then poll again.
                    wait(120);
                    continue;
                }
                }
                // Set before the send so that an acknowledgement arriving while sendCommand is
                // still running already clears it and the wait below is skipped.
                messageSending = true;
                transmissionStart = System.currentTimeMillis();
                sender.sendCommand(active);
                // Blocks outside this lock, so addCommand and acknowledgeTransmission can take it
                // meanwhile; the loop guards against spurious wakeups and against notifyAll from
                // another instance sharing monitor, and an interrupt is only printed before
                // waiting resumes.
                synchronized (monitor) {
                    while (messageSending) {
                        try {
                            monitor.wait();
                        } catch (InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                }
                // A canceled command is not popped: it stays at the head and is sent again on a
                // later pass unless the thread was stopped, after the one-second delay when the
                // cancel came from requestPause.
                if(messageCanceled) {
                    messageCanceled = false;
                    continue;
                }
                // The queue to pop is taken from the flags captured at selection, because
                // addCommand may have filled a higher queue since then. The lock keeps addCommand
                // from appending while an entry is removed.
                synchronized (this) {
                // One receiver entry for the sent command's sender is dropped before the command
                // is removed; remove(indexOf(...)) removes by position, so only the first matching
                // entry goes and a duplicate for a command appended during the send remains.
                if (opportune) {
                    switch (opportuneCommands.get(0).type){
                        case Command.COMMAND_TYPE_GENERIC:
                            break;
                        case Command.COMMAND_TYPE_LIGHT_POWER:
                            if(lightPowerReceiversOpportune.contains(opportuneCommands.get(0).sender)){
                                lightPowerReceiversOpportune.remove(lightPowerReceiversOpportune.indexOf(opportuneCommands.get(0).sender));
                            }
                            break;
                        case Command.COMMAND_TYPE_DIMM_POWER:
                            if(dimmPowerReceiversOpportune.contains(opportuneCommands.get(0).sender)){
                                dimmPowerReceiversOpportune.remove(dimmPowerReceiversOpportune.indexOf(opportuneCommands.get(0).sender));
                            }
                            break;
                        case Command.COMMAND_TYPE_DIMM_LEVEL:
                            if(dimmLevelReceiversOpportune.contains(opportuneCommands.get(0).sender)){
                                dimmLevelReceiversOpportune.remove(dimmLevelReceiversOpportune.indexOf(opportuneCommands.get(0).sender));
                            }
                            break;
                    }
                    opportuneCommands.remove(0);
                } else {
                    // Priority and normal commands share the receiver lists.
                    ArrayList<Command> queue = priority ? priorityCommands : commands;
                    // queue.get(0) is still the command just sent, since addCommand only appends
                    // behind the command in flight and never removes it.
                    switch (queue.get(0).type){
                        case Command.COMMAND_TYPE_GENERIC:
                            break;
                        case Command.COMMAND_TYPE_LIGHT_POWER:
                            if(lightPowerReceivers.contains(queue.get(0).sender)){
                                lightPowerReceivers.remove(lightPowerReceivers.indexOf(queue.get(0).sender));
                            }
                            break;
                        case Command.COMMAND_TYPE_DIMM_POWER:
                            if(dimmPowerReceivers.contains(queue.get(0).sender)){
                                dimmPowerReceivers.remove(dimmPowerReceivers.indexOf(queue.get(0).sender));
                            }
                            break;
                        case Command.COMMAND_TYPE_DIMM_LEVEL:
                            if(dimmLevelReceivers.contains(queue.get(0).sender)){
                                dimmLevelReceivers.remove(dimmLevelReceivers.indexOf(queue.get(0).sender));
                            }
                            break;
                    }
                    queue.remove(0);
                }
                }
                // Posted after the pop through mainHandler, so the callback runs on the main
                // thread once the command is gone from its list.
                if(active.runAfterFinish) {
                    mainHandler.post(active.finishRunner);
                }
            }
        } catch (Throwable t) {
            // Any uncaught error, including an interrupt during the sleeps or the 120 ms waits,
            // ends this thread and asks the controller to restart communication.
            mController.restartCommunication();
            t.printStackTrace();
        }
    }

    /**
     * Queues c and, for the three typed commands, merges it with a pending command of the same
     * type from the same sender instead of adding another. A pending command equal to active is
     * never touched: c is appended behind it with its own receiver entry. The switch has no
     * default, so a command of any other type is not queued.
     */
    public synchronized void addCommand(Command c, boolean priority, boolean opportune){
        boolean contained;
        switch (c.type){
            // Generic commands are never merged; priority takes precedence over opportune.
            case Command.COMMAND_TYPE_GENERIC:
                if(priority) {
                    priorityCommands.add(c);
                } else if(opportune) {
                    opportuneCommands.add(c);
                } else {
                    commands.add(c);
                }
                break;
            case Command.COMMAND_TYPE_LIGHT_POWER:
                // Sender already has a light-power command in commands or priorityCommands: look
                // for it in commands first, then in priorityCommands.
                if(lightPowerReceivers.contains(c.sender)){
                    contained = false;
                    boolean delete = false;
                    int deleteInt = 0;
                    // Only the first match is handled; the loop breaks right after any append to
                    // commands so the for-each iterator is not advanced over a modified list, and
                    // removal is deferred until after the loop for the same reason.
                    for (Command comm : commands){
                        if(comm.sender == c.sender && comm.type == Command.COMMAND_TYPE_LIGHT_POWER){
                            contained = true;
                            if(comm == active){
                                // Example: while sender 5's command is being sent, another
                                // light-power call for 5 appends c and lightPowerReceivers becomes
                                // [5, 5]; popping the sent one removes one 5, leaving [5] for c.
                                lightPowerReceivers.add(c.sender);
                                if(priority) {
                                    priorityCommands.add(c);
                                } else {
                                    commands.add(c);
                                }
                            } else {
                                // Not in flight: a priority request moves it to priorityCommands
                                // by replacing it with c, otherwise name and payload are
                                // overwritten so it keeps its place. Example: sender 5 queued with
                                // payload A, a normal call with B leaves one command carrying B; a
                                // priority call with C then removes it from commands and appends C
                                // to priorityCommands, with still one 5 in lightPowerReceivers.
                                if(priority) {
                                    delete = true;
                                    deleteInt = commands.indexOf(comm);
                                } else {
                                    comm.name = c.name;
                                    comm.payload = c.payload;
                                }
                            }
                            break;
                        }
                    }
                    // A move replaces one queued command with another, so the receiver entry count
                    // stays the same; break leaves the switch.
                    if(contained && delete){
                        commands.remove(deleteInt);
                        priorityCommands.add(c);
                        break;
                    }
                    // Not found in commands, so it may be in priorityCommands, where the roles
                    // flip: a priority request overwrites in place and a normal one demotes it to
                    // commands.
                    if (!contained) {
                        for (Command comm : priorityCommands){
                            if(comm.sender == c.sender && comm.type == Command.COMMAND_TYPE_LIGHT_POWER){
                                contained = true;
                                if(comm == active){
                                    lightPowerReceivers.add(c.sender);
                                    if(priority) {
                                        priorityCommands.add(c);
                                    } else {
                                        commands.add(c);
                                    }
                                } else {
                                    if(priority) {
                                        comm.name = c.name;
                                        comm.payload = c.payload;
                                    } else {
                                        delete = true;
                                        deleteInt = priorityCommands.indexOf(comm);
                                    }
                                }
                                break;
                            }
                        }
                        if(contained && delete){
                            priorityCommands.remove(deleteInt);
                            commands.add(c);
                            break;
                        }
                    }
                    // No pending command found in either list: c is appended to the list its
                    // priority flag selects.
                    if(!contained){
                        if(priority) {
                            priorityCommands.add(c);
                        } else {
                            commands.add(c);
                        }
                    }
                } else if(lightPowerReceiversOpportune.contains(c.sender)) {
                        contained = false;
                        boolean delete = false;
                        int deleteInt = 0;
                        for (Command comm : opportuneCommands) {
                            if (comm.sender == c.sender && comm.type == Command.COMMAND_TYPE_LIGHT_POWER) {
                                contained = true;
                                // In flight: c is appended to the list its flags select, priority
                                // before opportune, and gets an entry in the matching receiver
                                // list.
                                if (comm == active) {
                                    if (priority) {
                                        lightPowerReceivers.add(c.sender);
                                        priorityCommands.add(c);
                                    } else if(opportune) {
                                        lightPowerReceiversOpportune.add(c.sender);
                                        opportuneCommands.add(c);
                                    } else {
                                        lightPowerReceivers.add(c.sender);
                                        commands.add(c);
                                    }
                                } else {
                                    if (priority) {
                                        delete = true;
                                        deleteInt = opportuneCommands.indexOf(comm);
                                    } else if(opportune) {
                                        comm.name = c.name;
                                        comm.payload = c.payload;
                                    } else {
                                        delete = true;
                                        deleteInt = opportuneCommands.indexOf(comm);
                                    }
                                }
                                break;
                            }
                        }
                        if (contained && delete) {
                            opportuneCommands.remove(deleteInt);
                            if (priority) {
                                priorityCommands.add(c);
                            } else {
                                commands.add(c);
                            }
                            // The promoted sender leaves the opportune receiver list and joins the
                            // normal one.
                            lightPowerReceiversOpportune.remove(lightPowerReceiversOpportune.indexOf(c.sender));
                            lightPowerReceivers.add(c.sender);
                            break;
                        }
                        // No pending opportune command found: an opportune c is appended as is;
                        // any other is appended to its list and the sender entry is moved, as in a
                        // promotion.
                        if (!contained) {
                            if(opportune) {
                                opportuneCommands.add(c);
                            } else {
                                if (priority) {
                                    priorityCommands.add(c);
                                } else {
                                    commands.add(c);
                                }
                                lightPowerReceiversOpportune.remove(lightPowerReceiversOpportune.indexOf(c.sender));
                                lightPowerReceivers.add(c.sender);
                            }
                        }
                    } else {
                    // New sender: opportune is checked before priority here, so a call with both
                    // flags queues c as opportune.
                    if(opportune) {
                        lightPowerReceiversOpportune.add(c.sender);
                        opportuneCommands.add(c);
                    } else {
                        lightPowerReceivers.add(c.sender);
                        if (priority) {
                            priorityCommands.add(c);
                        } else {
                            commands.add(c);
                        }
                    }
                }
                break;
            // Dimm-power commands follow the same merge rules as light-power ones, using
            // dimmPowerReceivers and dimmPowerReceiversOpportune.
            case Command.COMMAND_TYPE_DIMM_POWER:
                if(dimmPowerReceivers.contains(c.sender)){
                    contained = false;
                    boolean delete = false;
                    int deleteInt = 0;
                    for (Command comm : commands){
                        if(comm.sender == c.sender && comm.type == Command.COMMAND_TYPE_DIMM_POWER){
                            contained = true;
                            if(comm == active){
                                dimmPowerReceivers.add(c.sender);
                                if(priority) {
                                    priorityCommands.add(c);
                                } else {
                                    commands.add(c);
                                }
                            } else {
                                if(priority) {
                                    delete = true;
                                    deleteInt = commands.indexOf(comm);
                                } else {
                                    comm.name = c.name;
                                    comm.payload = c.payload;
                                }
                            }
                            break;
                        }
                    }
                    if(contained && delete){
                        commands.remove(deleteInt);
                        priorityCommands.add(c);
                        break;
                    }
                    if (!contained) {
                        for (Command comm : priorityCommands){
                            if(comm.sender == c.sender && comm.type == Command.COMMAND_TYPE_DIMM_POWER){
                                contained = true;
                                if(comm == active){
                                    dimmPowerReceivers.add(c.sender);
                                    if(priority) {
                                        priorityCommands.add(c);
                                    } else {
                                        commands.add(c);
                                    }
                                } else {
                                    if(priority) {
                                        comm.name = c.name;
                                        comm.payload = c.payload;
                                    } else {
                                        delete = true;
                                        deleteInt = priorityCommands.indexOf(comm);
                                    }
                                }
                                break;
                            }
                        }
                        if(contained && delete){
                            priorityCommands.remove(deleteInt);
                            commands.add(c);
                            break;
                        }
                    }
                    if(!contained){
                        if(priority) {
                            priorityCommands.add(c);
                        } else {
                            commands.add(c);
                        }
                    }
                } else if(dimmPowerReceiversOpportune.contains(c.sender)) {
                    contained = false;
                    boolean delete = false;
                    int deleteInt = 0;
                    for (Command comm : opportuneCommands) {
                        if (comm.sender == c.sender && comm.type == Command.COMMAND_TYPE_DIMM_POWER) {
                            contained = true;
                            if (comm == active) {
                                if (priority) {
                                    dimmPowerReceivers.add(c.sender);
                                    priorityCommands.add(c);
                                } else if(opportune) {
                                    dimmPowerReceiversOpportune.add(c.sender);
                                    opportuneCommands.add(c);
                                } else {
                                    commands.add(c);
                                    dimmPowerReceivers.add(c.sender);
                                }
                            } else {
                                if (priority) {
                                    delete = true;
                                    deleteInt = opportuneCommands.indexOf(comm);
                                } else if (opportune) {
                                    comm.name = c.name;
                                    comm.payload = c.payload;
                                } else {
                                    delete = true;
                                    deleteInt = opportuneCommands.indexOf(comm);
                                }
                            }
                            break;
                        }
                    }
                    if (contained && delete) {
                        if (priority) {
                            opportuneCommands.remove(deleteInt);
                            priorityCommands.add(c);
                        } else {
                            opportuneCommands.remove(deleteInt);
                            commands.add(c);
                        }
                        dimmPowerReceiversOpportune.remove(dimmPowerReceiversOpportune.indexOf(c.sender));
                        dimmPowerReceivers.add(c.sender);
                        break;
                    }
                    if (!contained) {
                        if(opportune) {
                            opportuneCommands.add(c);
                        } else {
                            if (priority) {
                                priorityCommands.add(c);
                            } else {
                                commands.add(c);
                            }
                            dimmPowerReceiversOpportune.remove(dimmPowerReceiversOpportune.indexOf(c.sender));
                            dimmPowerReceivers.add(c.sender);
                        }
                    }
                } else {
                    if(opportune) {
                        dimmPowerReceiversOpportune.add(c.sender);
                        opportuneCommands.add(c);
                    } else {
                        dimmPowerReceivers.add(c.sender);
                        if (priority) {
                            priorityCommands.add(c);
                        } else {
                            commands.add(c);
                        }
                    }
                }
                break;
            // Dimm-level commands follow the same rules again, with the dimm-level receiver lists.
            case Command.COMMAND_TYPE_DIMM_LEVEL:
                if(dimmLevelReceivers.contains(c.sender)){
                    contained = false;
                    boolean delete = false;
                    int deleteInt = 0;
                    for (Command comm : commands){
                        if(comm.sender == c.sender && comm.type == Command.COMMAND_TYPE_DIMM_LEVEL){
                            contained = true;
                            if(comm == active){
                                dimmLevelReceivers.add(c.sender);
                                if(priority) {
                                    priorityCommands.add(c);
                                } else {
                                    commands.add(c);
                                }
                            } else {
                                if(priority) {
                                    delete = true;
                                    deleteInt = commands.indexOf(comm);
                                } else {
                                    comm.name = c.name;
                                    comm.payload = c.payload;
                                }
                            }
                            break;
                        }
                    }
                    if(contained && delete){
                        commands.remove(deleteInt);
                        priorityCommands.add(c);
                        break;
                    }
                    if (!contained) {
                        for (Command comm : priorityCommands){
                            if(comm.sender == c.sender && comm.type == Command.COMMAND_TYPE_DIMM_LEVEL){
                                contained = true;
                                if(comm == active){
                                    dimmLevelReceivers.add(c.sender);
                                    if(priority) {
                                        priorityCommands.add(c);
                                    } else {
                                        commands.add(c);
                                    }
                                } else {
                                    if(priority) {
                                        comm.name = c.name;
                                        comm.payload = c.payload;
                                    } else {
                                        delete = true;
                                        deleteInt = priorityCommands.indexOf(comm);
                                    }
                                }
                                break;
                            }
                        }
                        if(contained && delete){
                            priorityCommands.remove(deleteInt);
                            commands.add(c);
                            break;
                        }
                    }
                    if(!contained){
                        if(priority) {
                            priorityCommands.add(c);
                        } else {
                            commands.add(c);
                        }
                    }
                } else if(dimmLevelReceiversOpportune.contains(c.sender)) {
                    contained = false;
                    boolean delete = false;
                    int deleteInt = 0;
                    for (Command comm : opportuneCommands) {
                        if (comm.sender == c.sender && comm.type == Command.COMMAND_TYPE_DIMM_LEVEL) {
                            contained = true;
                            if (comm == active) {
                                if (priority) {
                                    dimmLevelReceivers.add(c.sender);
                                    priorityCommands.add(c);
                                } else if(opportune) {
                                    dimmLevelReceiversOpportune.add(c.sender);
                                    opportuneCommands.add(c);
                                } else {
                                    commands.add(c);
                                    dimmLevelReceivers.add(c.sender);
                                }
                            } else {
                                if (priority) {
                                    delete = true;
                                    deleteInt = opportuneCommands.indexOf(comm);
                                } else if (opportune) {
                                    comm.name = c.name;
                                    comm.payload = c.payload;
                                } else {
                                    delete = true;
                                    deleteInt = opportuneCommands.indexOf(comm);
                                }
                            }
                            break;
                        }
                    }
                    if (contained && delete) {
                        if (priority) {
                            opportuneCommands.remove(deleteInt);
                            priorityCommands.add(c);
                        } else {
                            opportuneCommands.remove(deleteInt);
                            commands.add(c);
                        }
                        dimmLevelReceiversOpportune.remove(dimmLevelReceiversOpportune.indexOf(c.sender));
                        dimmLevelReceivers.add(c.sender);
                        break;
                    }
                    if (!contained) {
                        if(opportune) {
                            opportuneCommands.add(c);
                        } else {
                            if (priority) {
                                priorityCommands.add(c);
                            } else {
                                commands.add(c);
                            }
                            dimmLevelReceiversOpportune.remove(dimmLevelReceiversOpportune.indexOf(c.sender));
                            dimmLevelReceivers.add(c.sender);
                        }
                    }
                } else {
                    if(opportune) {
                        dimmLevelReceiversOpportune.add(c.sender);
                        opportuneCommands.add(c);
                    } else {
                        dimmLevelReceivers.add(c.sender);
                        if (priority) {
                            priorityCommands.add(c);
                        } else {
                            commands.add(c);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Confirms the current command so run pops it. Taking this before monitor cannot deadlock with
     * run, which never holds this while it waits on monitor.
     */
    public synchronized void acknowledgeTransmission(){
        messageSending = false;
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }

    /**
     * Does nothing unless a send is in progress; otherwise run wakes, skips the pop and later
     * resends the same head command.
     */
    public synchronized void cancelTransmission(){
        if(messageSending){
            messageCanceled = true;
            messageSending = false;
            synchronized (monitor) {
                monitor.notifyAll();
            }
        }
    }

    /**
     * A transmission in progress is canceled so run is not left waiting for an acknowledgement;
     * run then leaves the loop at its next check of running.
     */
    public synchronized void requestStop(){
        running = false;
        cancelTransmission();
    }

    /**
     * The canceled command stays queued and is resent after requestRun, following run's one-second
     * delay.
     */
    public synchronized void requestPause(){
        pausing =true;
        cancelTransmission();
    }

    /**
     * Sending resumes after run's one-second delay, and only while the bridge is connected.
     */
    public synchronized void requestRun(){
        pausing =false;
    }
}
