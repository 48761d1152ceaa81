/*
 * Runs an interactive auto-attendant call, walking a caller through states built from the
 * profile's auto-attendant tag and carrying out each state's tasks: playing prompts, recording,
 * transferring, jumping to other items, copying or deleting files, and running programs or
 * fetching URLs whose output can supply new tasks. start builds the root state, processState loads
 * that state's task list, processCurrentTask advances the shared iterator, and processTask
 * dispatches on the task type. File tasks chain straight on to the next task. Play, silence,
 * record and transfer tasks pause until a callback resumes them: treatmentDoneNotification,
 * RecordingTimerTask, a DTMF end key, or the transfer listener methods. Keypresses gather in
 * dialedKeys and are matched against the current state's DTMF conditions to pick the next state,
 * while state timeouts and busy transfers pick next states through their own conditions.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.ICallEndListener;
import com.garvovia.echovoicemail.configuration.AutoAttendantTag;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.configuration.actions.conditions.BusyCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.Condition;
import com.garvovia.echovoicemail.configuration.actions.conditions.DtmfCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.TimeoutCondition;
import com.garvovia.echovoicemail.configuration.actions.tasks.CallUrlTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.CopyFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.DeleteFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.GoToTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.PlayFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RecordFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RunExecutableTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.SilenceTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.Task;
import com.garvovia.echovoicemail.configuration.actions.tasks.TransferTask;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.echovoicemail.utilities.ActionParser;
import com.garvovia.echovoicemail.utilities.FileUtilities;
import com.garvovia.echovoicemail.utilities.Mp3Codec;
import com.garvovia.echovoicemail.utilities.RunExecutable;
import com.garvovia.echovoicemail.utilities.WavFileProcessor;
import com.sun.voip.DtmfListener;
import com.sun.voip.TreatmentManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.sdp.SdpException;
import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.AllowHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ReferToHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The call is its own DTMF listener and transfer-state listener, so keypresses and transfer
 * outcomes feed straight back into the state machine held in currentState, tasks and
 * taskListIterator.
 */
public class AutoAttendantCall extends Call implements DtmfListener, ITransferStateListener {

    /**
     * Debounce window in milliseconds: a key equal to the previous one that arrives less than this
     * long after it is ignored as a repeat of the same press.
     */
    private static final int DTMF_THRESHOLD = 250;
    /**
     * Upper limit used only when a recording ends on a DTMF key; it is multiplied by 1000 when the
     * timer is scheduled, so such a recording stops after 60000 ms even if the key never comes.
     */
    private static final int MAX_RECORDING_TIME = 60; // seconds
    private static final int DEFAULT_CROP_TIME = 1500; // milliseconds

    private AutoAttendantTag autoAttendantTag;
    private String lameDestination;
    private String path;

    /**
     * State whose conditions are matched against DTMF, timeout and busy events; it is replaced on
     * each GoTo task and on each matched transition.
     */
    private AutoAttendantState currentState;
    private Task currentTask;
    /**
     * Tasks of the running state, or of a parsed action tag; taskListIterator is the shared cursor
     * that processCurrentTask advances one task per call.
     */
    private LinkedList<Task> tasks = new LinkedList<Task>();
    private ListIterator<Task> taskListIterator;

    private DtmfCondition currentDtmfCondition; // last matched DTMF condition, used for variable replacement
    private TimeoutCondition currentTimeoutCondition; // used when the state timeout fires

    /**
     * Name of the treatment last started; treatmentDoneNotification advances only when the
     * finished treatment has this same name, so a late notice from an earlier prompt is ignored.
     */
    private String currentTreatment;
    private ClientTransaction referTransaction;
    /**
     * Debounce bookkeeping. lastTimeDtmfDetected starts at 0, so the first key is always far
     * outside the window and lastDtmfDetected is never read before it has been set.
     */
    private long lastTimeDtmfDetected;
    private String lastDtmfDetected;
    private int lastTypeDtmfDetected;
    private int firstTypeDtmfDetected;
    /**
     * Counts how many repeats were swallowed by the debounce; it is reset to 0 when a key sequence
     * leads to a new state.
     */
    private int timesDetected;

    /**
     * Recording of the current call, set by a record task; both endCall overloads delete it
     * together with its ".stamp" companion.
     */
    private String recordingPath;

    private Set<DtmfCondition> dtmfConditions;
    /**
     * Keys gathered since the last reset; they are matched as a whole string, and every task that
     * processTask runs clears them.
     */
    private String dialedKeys;
    private CallTransferer callTransferer;
    private Call.CallTimeTimerTask callTimerTask;
    private RecordingTimerTask recordingTimerTask;

    /**
     * True only when every DTMF condition of the current state is exactly one key long; in that
     * case an unmatched key is thrown away instead of being kept as the start of a longer code.
     */
    private boolean forgetPastDTMFkeys;
    /**
     * Item ids visited, with the newest last, so that a "%previous%" GoTo can step back one level.
     */
    private LinkedList<String> pastItems;

    /**
     * Creates object containing information about a new call
     *
     * @param profile
     * @param sipLayer
     * @param messageUtils
     * @param st
     * @param request
     * @param localIP
     * @param username
     * @param listener
     * @param lameDestination
     * @param path
     * @throws SipException
     * @throws SdpException
     */
    public AutoAttendantCall(ProfileTag profile, SipLayer sipLayer, MessageUtilities messageUtils, ServerTransaction st, Request request, String localIP, String username,
            ICallEndListener listener, String lameDestination, String path) throws SipException, SdpException {
        // Only the configuration is stored here; the state machine is built later in start, and
        // forgetPastDTMFkeys is worked out for each state by fillDTMFConditionSet.
        super(profile, sipLayer, messageUtils, st, request, localIP, username, listener);
        this.autoAttendantTag = profile.getAutoAttendantTag();
        this.lameDestination = lameDestination;
        this.path = path;
        this.dialedKeys = "";
        this.forgetPastDTMFkeys = false;
        this.pastItems = new LinkedList<String>();
    }

    /**
     * Resumes the task list once a played treatment ends. The error prompt "not_configured.wav"
     * ends the call instead. For the current treatment, the state timeout is armed before the next
     * task runs, so the caller has that many seconds to press a key after the prompt stops.
     */
    public void treatmentDoneNotification(TreatmentManager treatmentManager) {
        String treatment = treatmentManager.getId();
        log.info("treatmentDoneNotification with source id " + treatment);
        if (treatment.equalsIgnoreCase("not_configured.wav")) {
            log.info("End of error treatment, ending the call");
            callEndListener.endCall(key);
        } else if (treatment.equalsIgnoreCase(currentTreatment)) {
            // The timer starts only after playback, not while the prompt is still playing, because
            // processTask cancels any pending timer when a task starts.
            if (currentState.hasTimeOut()) {
                scheduleTimer();
            }
            try {
                processCurrentTask();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start call - initialize all the stuff, the dedicated ports, call the method to process the rules
     */
    public void start() throws IOException {
        // The DTMF listener is registered before media starts so that no early keypress is lost;
        // the root id goes into the history so that "%previous%" can return to it.
        log.info("call started");
        mediaManager.addDtmfListener(this);
        mediaManager.start();
        timesDetected = 0;
        currentState = new AutoAttendantState(autoAttendantTag);
        pastItems.add(currentState.getItemId());
        // The condition set must be filled before processState runs, because tasks of the root
        // state may already read the DTMF settings.
        fillDTMFConditionSet();
        processState(currentState);
    }

    /**
     * Handles the expiry of the state timeout
     *
     * @throws IOException
     */
    public void timerFired() throws IOException {
        // A pending transfer is dropped first so that its later callbacks find callTransferer set
        // to null; then the state's timeout condition, built by scheduleTimer, chooses the next
        // state. If none is defined, the call stays where it is.
        log.debug("timer fired");
        if (currentTask instanceof TransferTask && callTransferer != null) {
            try {
                callTransferer.stop();
            } catch (InvalidArgumentException e) {
                log.error("Error while creating SIP message", e);
            } catch (SipException e) {
                log.error("Error while sending SIP message", e);
            } catch (ParseException e) {
                log.error("Error while creating SIP message", e);
            }
            callTransferer = null;
        }

        AutoAttendantState aas = null;
        try {
            aas = currentState.getNext(currentTimeoutCondition);
        } catch (InvalidChoiceException e) {
            log.warn("No timeout condition for current state");
        }
        if (aas != null) {
            processState(aas);
        }
    }

    /**
     * Processes received DTMF keys and their type
     *
     * @param keys
     *            received DTMF keys
     * @param type
     *            type of the detection
     */
    public void dtmfDetected(final String keys, int type) {
        // A key is handled in one of two ways. While a record task runs, only its end key counts,
        // and it closes the recording. Otherwise the key is added to dialedKeys, the timeout
        // restarts, and the whole string is tested for a transition.
        log.info("dtmf detected: " + keys + "type = " + type);

        if (timesDetected == 0) {
            firstTypeDtmfDetected = type;
        }

        long now = System.currentTimeMillis();
        // Debounce example: "5" arrives at t=1000 and "5" again at t=1100, 100 ms later, so it is
        // skipped and the timestamp moves to 1100. A third "5" at t=1300 is only 200 ms after
        // that, so it is skipped too. A "6" at t=1100 would be handled, because the keys differ.
        if (((now - lastTimeDtmfDetected) < DTMF_THRESHOLD) && lastDtmfDetected.equals(keys)) {
            lastTimeDtmfDetected = System.currentTimeMillis();
            lastDtmfDetected = keys;
            lastTypeDtmfDetected = type;
            timesDetected++;

            log.debug("skipping key " + keys);
            return;
        } else {
            lastTimeDtmfDetected = System.currentTimeMillis();
            lastDtmfDetected = keys;
            lastTypeDtmfDetected = type;
        }

        if (currentTask instanceof RecordFileTask) {
            RecordFileTask rft = (RecordFileTask) currentTask;
            // Keys other than the configured end key, including every key when the recording ends
            // on a timeout, are ignored here and never reach dialedKeys.
            if ((rft.getEndCondition() instanceof DtmfCondition)
                    && ((DtmfCondition) rft.getEndCondition()).getDtmf().equalsIgnoreCase(keys)) {
                // The safety timer is cancelled first so that RecordingTimerTask cannot also stop
                // the recording and advance the task list a second time.
                recordingTimerTask.cancel();
                mediaManager.stopRecording();

                log.debug("first dtmf = " + firstTypeDtmfDetected);

                int cropTime = rft.getCropTime();

                // A crop time of 0 leaves the file untouched. Otherwise the thread waits 100 ms
                // after stopping the recording, then hands the path and crop time to
                // WavFileProcessor.cropFile.
                if (cropTime != 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        log.debug("file will be cropped, crop time is " + cropTime);
                        WavFileProcessor.cropFile(recordingPath, cropTime);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    processCurrentTask();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Each key restarts the state timeout, so the caller gets the full timeout again after
            // every press.
            cancelTimer();
            scheduleTimer();
            dialedKeys += keys;
            log.info("dialed keys=" + dialedKeys);
            DtmfCondition c = new DtmfCondition();
            c.setDtmf(dialedKeys);
            AutoAttendantState aas = testDtmfCondition(c);

            // Example with forgetPastDTMFkeys: when the conditions are "1" and "2", pressing "3"
            // matches nothing and resets the string, so a following "1" still matches. When a
            // condition "12" exists, "1" is kept, and the next "2" makes "12".
            if (aas == null) {
                if (forgetPastDTMFkeys)
                    dialedKeys = "";
            } else {
                try {
                    processState(aas);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The counters are reset only after a transition, so swallowed repeats keep adding
                // up while the caller is still entering a longer code.
                timesDetected = 0;
                firstTypeDtmfDetected = 0;
            }
        }
    }

    /**
     * Finds the next state for the keys dialed so far. An exact match found through the set's
     * equality comes first; otherwise each regex condition is tried against the whole of
     * dialedKeys, since String.matches needs the full string to match. The pattern "[0-9]{3}"
     * fires only after three digits. The matched condition is kept for later variable replacement.
     * When the state has no transition for it, null is returned and the call stays put.
     */
    private AutoAttendantState testDtmfCondition(DtmfCondition cond) {
        if (dtmfConditions.contains(cond)) {
            currentDtmfCondition = cond;
            try {
                return currentState.getNext(cond);
            } catch (InvalidChoiceException e) {
                log.warn("user dialed Invalid DTMF key");
                return null;
            }
        } else {
            // Regex conditions are tried in the HashSet's iteration order, so when two patterns
            // both match, which one wins is not fixed by the configuration's order.
            for (DtmfCondition dtmfCond : dtmfConditions) {
                if (dtmfCond.isRegex()) {
                    if (dialedKeys.matches(dtmfCond.getDtmf())) {
                        log.debug("keys match the regexp");
                        currentDtmfCondition = dtmfCond;
                        try {
                            return currentState.getNext(dtmfCond);
                        } catch (InvalidChoiceException e) {
                            log.warn("user dialed Invalid DTMF key combination");
                            return null;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Called by CallTransferer to notify
     */
    public void transferSuccessful() {
        log.info("transfer was successful, relaying streams");
        cancelTimer();
    }

    /**
     * Called by CallTransferer to notify
     */
    public void transferUnsuccessful() {
        log.info("transfer URI is busy");
        cancelTimer();
        AutoAttendantState aas = null;
        try {
            aas = currentState.getNext(new BusyCondition());
            processState(aas);
        } catch (InvalidChoiceException e) {
            log.warn("No busy condition for current state");
        } catch (IOException e) {
            log.error("IO Exception", e);
        }
        callTransferer = null;
    }

    public void transferFinished() {
        log.info("transfer target ended the call");
        callEndListener.endCall(key);
    }

    /**
     * Overriding endCall method to stop timers
     */
    public void endCall(ServerTransaction st, final Request request) throws SipException, InvalidArgumentException, ParseException {
        // Stops timers and a pending transfer, and removes this call's recording files, before the
        // base class closes the SIP side.
        if (callTimerTask != null)
            callTimerTask.cancel();
        if (callTransferer != null)
            callTransferer.stop();
        if (recordingPath != null) {
            FileUtilities.deleteFile(recordingPath);
            FileUtilities.deleteFile(recordingPath + ".stamp");
        }
        super.endCall(st, request);
    }

    /**
     * Overload without a request: it cancels the state timer and removes the recording, then lets
     * the base class close the call.
     */
    public void endCall() throws InvalidArgumentException, SipException, ParseException {
        if (callTimerTask != null)
            callTimerTask.cancel();
        if (recordingPath != null) {
            FileUtilities.deleteFile(recordingPath);
            FileUtilities.deleteFile(recordingPath + ".stamp");
        }
        super.endCall();
    }

    /**
     * Process actual state - go thru nodes and act accordingly
     *
     * @throws IOException
     */
    private void processState() throws IOException {
        log.info("processing new state " + currentState.toString());
        processCurrentTask();
    }

    /**
     * Makes the given state's tasks the active list and starts the first one. The "Rule" log line
     * is skipped when the state was reached through a GoTo task, since that jump was configured
     * rather than chosen by the caller. The currentState field itself is updated only by GoTo
     * handling.
     */
    private void processState(AutoAttendantState state) throws IOException {
        if (!(currentTask instanceof GoToTask)) {
            String logMessage = "Rule ";
            if (state.getDescription() != null) {
                logMessage += state.getDescription();
            } else {
                Condition c = state.getCondition();
                if (c == null) {
                    logMessage += "Default";
                } else if (c instanceof DtmfCondition) {
                    logMessage += "DTMF " + ((DtmfCondition) c).getDtmf();
                } else if (c instanceof TimeoutCondition) {
                    logMessage += "Timeout " + ((TimeoutCondition) c).getTimeout();
                }
            }
            log.info(logMessage);
        }
        log.info("processing new state " + state.toString());
        tasks = state.getTasks();
        taskListIterator = tasks.listIterator();
        processCurrentTask();
    }

    /**
     * An exhausted iterator ends the chain quietly; the call then waits for DTMF, a timeout or a
     * transfer event to choose a state.
     */
    private void processCurrentTask() throws IOException {
        try {
            currentTask = taskListIterator.next();
        } catch (NoSuchElementException e) {
            log.info("no tasks to process");
            return;
        }
        processTask(currentTask);
    }

    /**
     * Dispatches one task. Any treatment that is playing is stopped, and the timeout is cancelled,
     * so a new task always starts from silence with no timer pending. Some branches call
     * processCurrentTask again at once; others return and wait for a callback.
     */
    private void processTask(Task task) throws IOException {
        mediaManager.stopTreatment();
        log.info("current state " + currentState.toString());
        log.info("processing new task " + currentTask);
        cancelTimer();
        currentTask = task;
        if (currentTask instanceof PlayFileTask) {
            currentTreatment = ((PlayFileTask) currentTask).getPlayAudioFile();
            // Variables are filled before the list is split on ";". A value such as "a.mp3;b.mp3"
            // plays both files one after the other as a single treatment.
            currentTreatment = replaceVariables(currentTreatment, to, from, startTime, 0, currentDtmfCondition,
                    dialedKeys, computeTempFileName());
            String audioFiles[] = currentTreatment.split(";");
            currentTreatment = "";
            for (int i = 0; i < audioFiles.length; i++) {
                String file = audioFiles[i];
                // A ".wav" next to the file is preferred. Only when there is none, and
                // FileUtilities.checkForModification reports a change, is the MP3 decoded with the
                // configured lame tool into the file's own folder. If decoding fails, the original
                // name is kept.
                String wavPath = file.replace(".mp3", ".wav");
                File wavFile = new File(wavPath);
                if (wavFile.exists()) {
                    file = wavPath;
                } else {
                    boolean wasModified = false;
                    try {
                        wasModified = FileUtilities.checkForModification(file);
                    } catch (IOException e) {
                        log.error("Problem while checking file " + file + " for modifications", e);
                    }
                    if (wasModified) {
                        try {
                            String workingDirectory = file.substring(0, file.lastIndexOf("/"));
                            file = Mp3Codec.decodeMp3File(file, lameDestination, workingDirectory);
                        } catch (IOException e) {
                        }
                    }
                }
                currentTreatment += file;
                if (i != (audioFiles.length - 1)) {
                    currentTreatment += ";";
                }
            }
            try {
                mediaManager.playTreatment(currentTreatment, 0, this);
            } catch (IOException e) {
                log.error("The treatment " + currentTreatment + " cannot be played, playing error treatment");
                // The fallback prompt is recognised in treatmentDoneNotification, and the call
                // ends when it finishes playing.
                mediaManager.playTreatment("not_configured.wav", 0, this);
            }
        } else if (currentTask instanceof TransferTask) {            
            // A new transferer is made for each transfer task. The task list does not advance
            // here; the call goes on only through the transfer callbacks or a timeout.
            callTransferer = new CallTransferer(username,
                sipLayer, messageUtils, localIpAddress, mediaManager, this);
            String uri = ((TransferTask) currentTask).getUri();
            uri = replaceVariables(uri, to, from, startTime, 0, currentDtmfCondition, dialedKeys, computeTempFileName());
            dialedKeys = "";
            try {
                callTransferer.createAndSendInvite(uri, (FromHeader) invite.getHeader(FromHeader.NAME));
            } catch (SipException e) {
                log.error("Cannot perform the transfer", e);
                return;
            } catch (ParseException e) {
                log.error("Cannot perform the transfer", e);
                return;
            } catch (InvalidArgumentException e) {
                log.error("Cannot perform the transfer", e);
                return;
            }
        } else if (currentTask instanceof GoToTask) {
            String goTo = ((GoToTask) currentTask).getGoTo();
            goTo = replaceVariables(goTo, to, from, startTime, 0, currentDtmfCondition, dialedKeys, computeTempFileName());
            // "%self%" reloads the current item. For "%previous%" with history [main, sales],
            // "sales" is dropped, "main" is popped and then added back, leaving [main]. With only
            // [main], the second poll returns null and the call ends.
            if (goTo.equalsIgnoreCase("%self%")) {
                goTo = currentState.getItemId();
            } else if (goTo.equalsIgnoreCase("%previous%")) {
                pastItems.pollLast();
                goTo = pastItems.pollLast();
                if (goTo == null) {
                    callEndListener.endCall(key);
                    return;
                }
            }
            // An unknown target stops processing silently, so the rest of the current task list
            // never runs.
            if (autoAttendantTag.getItem(goTo) == null) {
                return;
            }
            currentState = new AutoAttendantState(autoAttendantTag.getItem(goTo));
            fillDTMFConditionSet();
            pastItems.add(goTo);
            dialedKeys = "";
            processState(currentState);

        } else if (currentTask instanceof RecordFileTask) {
            RecordFileTask recordTask = (RecordFileTask) currentTask;

            String recordFileName = recordTask.getAudioFile();
            recordFileName = replaceVariables(recordFileName, to, from, startTime, 0, currentDtmfCondition,
                    dialedKeys, computeTempFileName());
            // The name goes through variable replacement first, so a placeholder can make it
            // unique, and it is then placed under recordDirectory; endCall later deletes this
            // path.
            recordingPath = recordDirectory + "/" + recordFileName;

            mediaManager.startRecording(recordingPath, "wav");
            recordingTimerTask = new RecordingTimerTask();
            // A timeout end of 30 seconds schedules the stop at 30000 ms. A DTMF end uses the
            // 60-second limit. With any other end condition no stop timer is scheduled at all.
            if (recordTask.getEndCondition() instanceof TimeoutCondition) {
                callTimer.schedule(recordingTimerTask,
                        ((TimeoutCondition) recordTask.getEndCondition()).getTimeout() * 1000);
            } else if (recordTask.getEndCondition() instanceof DtmfCondition) {
                callTimer.schedule(recordingTimerTask, (MAX_RECORDING_TIME * 1000));
            }
        } else if (currentTask instanceof DeleteFileTask) {
            DeleteFileTask dft = (DeleteFileTask) currentTask;
            String file = dft.getFileToDelete();
            file = replaceVariables(file, to, from, startTime, 0, currentDtmfCondition, dialedKeys, computeTempFileName());
            // The ".stamp" companion is deleted as well, and since this step does not wait for
            // anything, the next task starts at once.
            FileUtilities.deleteFile(file);
            FileUtilities.deleteFile(file + ".stamp");
            dialedKeys = "";
            processCurrentTask();
        } else if (currentTask instanceof CopyFileTask) {
            CopyFileTask cft = (CopyFileTask) currentTask;
            String srcPath = cft.getSourceFile();
            srcPath = replaceVariables(srcPath, to, from, startTime, 0, currentDtmfCondition, dialedKeys, computeTempFileName());
            String dstPath = cft.getDestinationFile();
            dstPath = replaceVariables(dstPath, to, from, startTime, 0, currentDtmfCondition, dialedKeys, computeTempFileName());
            File src = new File(srcPath);
            File dest = new File(dstPath);
            FileUtilities.copyFile(src, dest);
            src = null;
            dest = null;
            dialedKeys = "";
            processCurrentTask();
        } else if (currentTask instanceof RunExecutableTask) {
            RunExecutableTask executableTask = (RunExecutableTask) currentTask;
            String executable = executableTask.getExecutable();
            executable = replaceVariables(executable, to, from, startTime, 0, currentDtmfCondition, dialedKeys,
                    computeTempFileName());
            String parameters = executableTask.getParameters();
            parameters = replaceVariables(parameters, to, from, startTime, 0, currentDtmfCondition, dialedKeys,
                    computeTempFileName());
            dialedKeys = "";
            RunExecutable re = new RunExecutable(executable, parameters);
            int exitCode = -1;
            try {
                exitCode = re.run();
            } catch (IOException e) {
                log.error("Error while running the executable", e);
            }
            log.info("the executable returned code: " + exitCode);
            String output = re.getOutput();
            log.info("output of the executable: " + output);

            // A non-zero exit code, no output, or output with no "<action>" tag leads to one
            // retry, this time resolving the configured executable name against the configuration
            // path. If the retry also fails, processing stops with no next task.
            if (exitCode != 0 || output == null || !output.contains("<action>")) {
                log.warn("Invalid output of the executable");
                executable = Configuration.getAbsolutePath(path, executableTask.getExecutable());
                re = new RunExecutable(executable, parameters);
                exitCode = -1;
                try {
                    exitCode = re.run();
                } catch (IOException e) {
                    log.error("Could not run the executable " + executable, e);
                    return;
                }

                if (exitCode != 0) {
                    log.error("The executable terminated with code " + exitCode);
                    return;
                }
                output = re.getOutput();
            }
            parseAndProcessActionTag(output);
        } else if (currentTask instanceof CallUrlTask) {
            String urlString = ((CallUrlTask) task).getUrl();
            // This overload URL-encodes the substituted values as UTF-8, so caller ids and keys
            // are safe to place in a query string.
            urlString = replaceVariables(urlString, to, from, startTime, 0, currentDtmfCondition, dialedKeys,
                    computeTempFileName(), "UTF-8");
            log.info("URL to contact " + urlString);
            URL url = new URL(urlString);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder sb = new StringBuilder();
            String inputLine;
            // Lines are joined with no separators, so the body reaches the action parser as one
            // string.
            while ((inputLine = in.readLine()) != null)
                sb.append(inputLine);
            in.close();
            log.info("output of the URL " + sb.toString());
            parseAndProcessActionTag(sb.toString());
        } else if (currentTask instanceof SilenceTask) {
            // The repeat count is the length divided by 140. For example, 700 ms gives 5 and 100
            // ms gives 0, and the remainder of the division is dropped.
            int repeatCount = ((SilenceTask) task).getMilliseconds() / 140;
            currentTreatment = "silence.100ms.au";
            mediaManager.playTreatment(currentTreatment, repeatCount, this);
        }
        // Every task clears the dialed keys, including the ones that recursed into later tasks, so
        // keys pressed during a task never carry over into the next state's matching.
        dialedKeys = "";
    }

    /**
     * The dialed keys are passed only when a DTMF condition has matched, and the condition's
     * pattern is passed only when it is a regex. Length is always 0 at every call site, since no
     * recording length is known here.
     */
    private String replaceVariables(String text, String calleeAddress, String callerAddress, Date date, float length,
            DtmfCondition dtmfCondition, String dtmf, String tempName) {
        String result = null;
        if (dtmfCondition != null) {
            if (dtmfCondition.isRegex()) {
                result = Configuration.replaceVariablesInText(text, calleeAddress, callerAddress, dtmf,
                        dtmfCondition.getDtmf(), date, length, tempName);
            } else {
                result = Configuration.replaceVariablesInText(text, calleeAddress, callerAddress, dtmf, null, date, length, tempName);
            }
        } else {
            result = Configuration.replaceVariablesInText(text, calleeAddress, callerAddress, null, null, date, length, tempName);
        }
        return result;
    }

    /**
     * Same choice of arguments as the overload above, with the extra encoding applied by
     * Configuration to the values it inserts.
     */
    private String replaceVariables(String text, String calleeAddress, String callerAddress, Date date, float length,
            DtmfCondition dtmfCondition, String dtmf, String tempName, String urlEncoding) throws UnsupportedEncodingException {
        String result = null;
        if (dtmfCondition != null) {
            if (dtmfCondition.isRegex()) {
                result = Configuration.replaceVariablesInText(text, calleeAddress, callerAddress, dtmf,
                        dtmfCondition.getDtmf(), date, length, tempName, urlEncoding);
            } else {
                result = Configuration.replaceVariablesInText(text, calleeAddress, callerAddress, dtmf, null, date,
                        length, tempName, urlEncoding);
            }
        } else {
            result = Configuration.replaceVariablesInText(text, calleeAddress, callerAddress, null, null, date, length,
                    tempName, urlEncoding);
        }
        return result;
    }

    /**
     * Output that does not begin with "<action>", in any case, is not treated as instructions, and
     * the state's remaining tasks go on. Otherwise everything after the last "</action>" is cut
     * off, and the parsed tasks replace the remaining list completely.
     */
    private void parseAndProcessActionTag(String output) throws IOException {
        if (!output.toLowerCase().startsWith("<action>")) {
            processCurrentTask();
            return;
        }
        String actionTag = output.substring(0,
                output.lastIndexOf("</action>") + "</action>".length());
        log.info("returned action tag: " + actionTag);
        LinkedList<Task> taskList = new LinkedList<Task>();
        try {
            ActionParser ap = new ActionParser(actionTag);
            log.info("parsed action " + ap.getAction());
            taskList.addAll(ap.getAction().getTasks());
        } catch (ParserConfigurationException e) {
            log.error("Could not parse the action tag", e);
            return;
        } catch (SAXException e) {
            log.error("Could not parse the action tag", e);
            return;
        } catch (IOException e) {
            log.error("Could not parse the action tag", e);
            return;
        }

        tasks = taskList;
        taskListIterator = tasks.listIterator();
        processCurrentTask();
    }

    /**
     * The name depends only on the caller and an MD5 hash of the Call-ID, so it stays the same for
     * every task of one call and differs between calls.
     */
    private String computeTempFileName() throws IOException {
        CallIdHeader callID = (CallIdHeader) invite.getHeader(CallIdHeader.NAME);
        return from + "-" + FileUtilities.getMD5Hash(callID.getCallId());
    }

    /**
     * Stores a TimeoutCondition holding the state's timeout so that timerFired can look up the
     * matching transition. The timeout is given in seconds, so 10 becomes 10000 ms. The Timer
     * itself is created on first use.
     */
    private void scheduleTimer() {
        if (currentState.hasTimeOut()) {
            TimeoutCondition tc = new TimeoutCondition();
            tc.setTimeout(currentState.getTimeOut());
            currentTimeoutCondition = tc;
            log.debug("setting up the timer task");
            if (callTimer == null)
                callTimer = new Timer();
            callTimerTask = new Call.CallTimeTimerTask();
            callTimer.schedule(callTimerTask, currentState.getTimeOut() * 1000);
        }
    }

    /**
     * Nulling the task after cancelling means endCall and later calls will not try to cancel it a
     * second time.
     */
    private void cancelTimer() {
        if (callTimerTask != null) {
            log.debug("cancelling the timer task");
            callTimerTask.cancel();
            callTimerTask = null;
        }
    }

    /**
     * Rebuilds the set for each new state. Example: conditions "1" and "#" leave
     * forgetPastDTMFkeys true, while adding "123" turns it false so that partial codes are kept.
     */
    private void fillDTMFConditionSet() {
        dtmfConditions = new HashSet<DtmfCondition>();
        forgetPastDTMFkeys = true;
        for (Condition cond : currentState.getConditions()) {
            if (cond instanceof DtmfCondition) {
                DtmfCondition dtmfCond = (DtmfCondition) cond;
                if (dtmfCond.getDtmf().length() != 1)
                    forgetPastDTMFkeys = false;
                dtmfConditions.add(dtmfCond);
            }
        }
        log.debug("forgetPastDTMFkeys is " + forgetPastDTMFkeys);
    }

    /**
     * Runs on the timer thread when a recording reaches its limit. It stops capture and moves to
     * the next task, just as the DTMF end key does in dtmfDetected.
     */
    class RecordingTimerTask extends TimerTask {
        public void run() {
            mediaManager.stopRecording();
            recordingTimerTask.cancel();
            try {
                processCurrentTask();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers a transfer NOTIFY with 200 OK and Contact and Allow headers, creating a server
     * transaction if none was given. It then reads the status line of the message/sipfrag body.
     * "SIP/2.0 180 Ringing" gives 180, which is in progress; 200 to 299 means success; 400 to 499
     * means busy, which follows the busy condition. Other codes are only acknowledged.
     */
    public void processNotify(Request notify, ServerTransaction st) throws ParseException, SipException,
            InvalidArgumentException {
        // create the 200 OK response
        Response notifyResponse = messageUtils.createResponse(Response.OK, notify);

        // have to add a contact header too
        ContactHeader contactHeader = messageUtils.createContactHeader(username, "udp");
        notifyResponse.addHeader(contactHeader);

        // add also allow headers to our response
        AllowHeader allowHeader = messageUtils.getHeaderFactory().createAllowHeader(MessageUtilities.getAllowedMethods());
        notifyResponse.addHeader(allowHeader);

        if (st == null)
            st = sipLayer.getSipProvider().getNewServerTransaction(notify);

        st.sendResponse(notifyResponse);
        log.info("Response 200 OK was sent.");
        dialog = inviteServerTransaction.getDialog();
        log.debug("Dialog updated");

        String content = new String(notify.getRawContent());

        // Characters 8 to 10 hold the status code when the body begins with "SIP/2.0 ". A shorter
        // body makes substring throw.
        int code = Integer.parseInt(content.substring(8, 11));
        if (code >= 100 && code <= 199) {
            log.info("transfer in progress");
        } else if (code >= 200 && code <= 299) {
            log.info("transfer was successful ");
        } else if (code >= 400 && code <= 499) {
            log.info("transfer URI is busy");
            AutoAttendantState aas = null;
            try {
                aas = currentState.getNext(new BusyCondition());
                processState(aas);
            } catch (InvalidChoiceException e) {
                log.warn("No busy condition for current state");
            } catch (IOException e) {
                log.error("IO Exception", e);
            }
        }
    }

    /**
     * Sends an in-dialog REFER asking the peer to call referTo. The To and From tags come from the
     * dialog so the peer matches it, and the dialog returned by the new client transaction becomes
     * the current one.
     */
    private void createAndSendRefer(String to, String referTo) throws SipException, ParseException,
            InvalidArgumentException {
        CallIdHeader callId = dialog.getCallId();
        // Obtain a sequence number to assign to the REFER
        // request.
        int cs = (int) (Math.random() * 10000);
        if (cs == 0)
            cs = 1;
        long cseq = cs;
        Request refer = messageUtils.createRequest(to, username, "REFER", callId, cseq,
                localIpAddress, sipLayer.getListeningPort(), "UDP", "GarvoVia Call transfer");

        ToHeader toHeader = (ToHeader) refer.getHeader("To");
        toHeader.setTag(dialog.getRemoteTag());

        FromHeader fromHeader = (FromHeader) refer.getHeader("From");
        fromHeader.setTag(dialog.getLocalTag());

        SipURI requestURI = messageUtils.createSipUri(referTo);
        Address address = messageUtils.getAddressFactory().createAddress(requestURI);

        ReferToHeader referHeader = messageUtils.getHeaderFactory().createReferToHeader(address);
        refer.addHeader(referHeader);

        ContactHeader contactHeader = messageUtils.createContactHeader(username, "UDP");
        refer.addHeader(contactHeader);

        log.info(refer.toString());
        referTransaction = sipLayer.getSipProvider().getNewClientTransaction(refer);
        referTransaction.sendRequest();
        log.debug("Message sent");
        dialog = referTransaction.getDialog();
        log.info("Dialog state:" + dialog.getState());

    }

}
