/*
 * Runs an auto-attendant call as a small state machine built from the profile's auto-attendant
 * items: start enters the "root" state and processCurrentTask runs that state's tasks one at a
 * time. The next task begins when the tracked treatment finishes, when a recording ends, or after
 * a GoTo. DTMF keys, the state's timeout and a busy NOTIFY result pick a branch through
 * AutoAttendantState.getNext, whose tasks replace the current list. currentState, the task
 * iterator, currentTask, currentCondition and both timers are shared by media callbacks, timer
 * threads and SIP handlers.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.CallTimeListener;
import com.garvovia.echovoicemail.configuration.AutoAttendant;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.Profile;
import com.garvovia.echovoicemail.configuration.actions.conditions.BusyCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.Condition;
import com.garvovia.echovoicemail.configuration.actions.conditions.DtmfCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.TimeoutCondition;
import com.garvovia.echovoicemail.configuration.actions.tasks.GoToTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.PlayFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RecordFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.Task;
import com.garvovia.echovoicemail.configuration.actions.tasks.TransferTask;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.sun.voip.DtmfListener;
import com.sun.voip.TreatmentManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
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

public class AutoAttendantCall extends Call implements DtmfListener {
	/**
	 * Debounce window in milliseconds. The same key seen again within it is dropped; for example
	 * "5" at 1000 ms and again at 1100 ms differ by 100, so the second is ignored.
	 */
	private static final int DTMF_THRESHOLD = 250;
	/**
	 * Cap in seconds on a recording that ends on a DTMF key, scheduled as 60 * 1000 ms.
	 */
	private static final int MAX_RECORDING_TIME = 60;
	private AutoAttendant autoAttendantTag;
	private AutoAttendantState currentState;
	private Task currentTask;
	private LinkedList<Task> tasks = new LinkedList<Task>();
	/**
	 * Position in the current task list; it is replaced with a fresh iterator whenever a branch or
	 * state supplies new tasks.
	 */
	private ListIterator<Task> taskListIterator;
	/**
	 * Condition that timerFired passes to getNext; it is set to a TimeoutCondition when the
	 * state's timer is armed and to a DtmfCondition on each key.
	 */
	private Condition currentCondition;
	/**
	 * Id of the treatment whose completion may advance the call; notices for any other treatment
	 * are ignored.
	 */
	private String currentTreatment;
	private boolean notifyResponseSent;
	private ClientTransaction referTransaction;
	/**
	 * Starts at 0 and lastDtmfDetected at null, so the first key always passes the time test and
	 * the short-circuit never calls equals on null.
	 */
	private long lastTimeDtmfDetected;
	private String lastDtmfDetected;
	private Timer recordingTimer;

	public AutoAttendantCall(Profile profile, SipLayer sipLayer,
			MessageUtilities messageUtils, ServerTransaction st,
			Request request, String localIP, String username,
			CallTimeListener listener) throws SipException, SdpException {
		super(profile, sipLayer, messageUtils, st, request, localIP, username,
				listener);
		if (profile != null) {
			autoAttendantTag = profile.getAutoAttendant();
		}
	}

	@Override
	public void treatmentDoneNotification(TreatmentManager treatmentManager) {
		String treatment = treatmentManager.getId();
		log.debug("treatmentDoneNotification with source id " + treatment);
		// equalsIgnoreCase returns false when currentTreatment is still null, so nothing advances
		// before a file has been played.
		if (treatment.equalsIgnoreCase(currentTreatment)) {
			// Timeout is configured in seconds; 5 becomes a 5000 ms call timer whose firing
			// triggers timerFired.
			if (currentState.hasTimeOut()) {
				TimeoutCondition tc = new TimeoutCondition();
				tc.setTimeout(currentState.getTimeOut());
				currentCondition = tc;
				log.debug("setting up the timer");
				callTimer = new Timer();
				callTimer.schedule(new CallTimeTimerTask(), currentState
						.getTimeOut() * 1000);
			}
			log.debug("current state " + currentState.toString());
			try {
				// If no task remains, processCurrentTask returns early and leaves this timer
				// running, so the call waits for it or for a key.
				processCurrentTask();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void start() throws IOException {
		log.debug("call started");
		// The listener is registered before media starts so that no key pressed during the first
		// prompt is missed.
		mediaManager.addDtmfListener(this);
		mediaManager.start();
		currentState = new AutoAttendantState(autoAttendantTag.getItem("root"));
		tasks = currentState.getTasks();
		taskListIterator = tasks.listIterator();
		processState();
	}

	@Override
	public void timerFired() throws IOException {
		log.debug("timer fired");
		AutoAttendantState aas = null;
		try {
			// currentState is left unchanged, so later keys are still matched against this state's
			// branches; only the branch's tasks are run.
			aas = currentState.getNext(currentCondition);
			tasks = aas.getTasks();
			taskListIterator = tasks.listIterator();
			processCurrentTask();
		} catch (InvalidChoiceException e) {
			log.error("No timeout condition for current state");
		}
	}

	@Override
	public void dtmfDetected(String keys) {
		log.debug("dtmf detected: " + keys);
		long now = System.currentTimeMillis();
		if ((now - lastTimeDtmfDetected) < DTMF_THRESHOLD
				&& (lastDtmfDetected.equals(keys))) {
			lastTimeDtmfDetected = System.currentTimeMillis();
			lastDtmfDetected = keys;
			return;
		}
		lastTimeDtmfDetected = System.currentTimeMillis();
		lastDtmfDetected = keys;
		// A key that matches the running recording's end key stops the recording and its cap
		// timer, then moves on to the next task instead of being read as a menu choice.
		if (currentTask instanceof RecordFileTask
				&& ((RecordFileTask) currentTask).getEndCondition() instanceof DtmfCondition
				&& (((DtmfCondition) (((RecordFileTask) currentTask)
						.getEndCondition())).getDtmf().equalsIgnoreCase(keys))) {
			recordingTimer.cancel();
			mediaManager.stopRecording();
			try {
				processCurrentTask();
			} catch (IOException e) {
				e.printStackTrace();
			};
			return;
		}
		DtmfCondition c = new DtmfCondition();
		c.setDtmf(keys);
		currentCondition = c;
		log.debug(currentState.toString());
		AutoAttendantState aas = null;
		try {
			aas = currentState.getNext(currentCondition);
		} catch (InvalidChoiceException e) {
			log.error("user dialed Invalid DTMF key");
			return;
		}
		tasks = aas.getTasks();
		taskListIterator = tasks.listIterator();
		try {
			processCurrentTask();
		} catch (IOException e) {
			log.error("IO Exception", e);
		}
	}

	/*
	 * when sending OK for NOTIFY transaction is already set (for transfer)
	 * therefore the new one should be created for that response
	 */
	public void processNotify(Request request, ServerTransaction st)
			throws ParseException, SipException, InvalidArgumentException {
		Response response = messageUtils.createResponse(Response.OK, request);
		ContactHeader contactHeader = messageUtils.createContactHeader(
				username, "udp");
		response.addHeader(contactHeader);
		AllowHeader allowHeader = messageUtils.getHeaderFactory().createAllowHeader(MessageUtilities.getAllowedMethods());
		response.addHeader(allowHeader);
		// With no transaction passed in, a new server transaction is made for this NOTIFY before
		// the 200 OK is sent.
		if (st == null) {
			st = sipLayer.getSipProvider().getNewServerTransaction(request);
		}
		st.sendResponse(response);
		log.debug("Response 200 OK was sent.");
		// The dialog goes back to the INVITE dialog, because createAndSendRefer replaced it with
		// the REFER transaction's dialog.
		dialog = inviteServerTransaction.getDialog();
		log.debug("Dialog updated");
		notifyResponseSent = true;
		String content = new String(request.getRawContent());
		// The body is read as a status line; for "SIP/2.0 486 Busy Here" characters 8 to 11 give
		// "486", which takes the busy branch. 1xx and 2xx codes are only logged, and other codes
		// do nothing.
		int code = Integer.parseInt(content.substring(8, 11));
		if (code >= 100 && code <= 199) {
			log.debug("transfer in progress");
		} else if (code >= 200 && code <= 299) {
			log.debug("transfer was successful ");
		} else if (code >= 400 && code <= 499) {
			log.debug("transfer URI is busy");
			AutoAttendantState aas = null;
			try {
				aas = currentState.getNext(new BusyCondition());
				tasks = aas.getTasks();
				taskListIterator = tasks.listIterator();
				processCurrentTask();
			} catch (InvalidChoiceException e) {
				log.error("No busy condition for current state");
			} catch (IOException e) {
				log.error("IO Exception", e);
			}
		}
	}

	private void cancelTimer() {
		if (callTimer != null) {
			callTimer.cancel();
			callTimer = null;
		}
	}

	private void processState() throws IOException {
		log.debug("processing new state " + currentState.toString());
		processCurrentTask();
	}

	private void processCurrentTask() throws IOException {
		log.debug("current state " + currentState.toString());
		// Any playing treatment and pending call timer end before the next task starts, so they
		// cannot fire for a task that has been left. With no task left the timer keeps running,
		// since it is the state's timeout the call now waits for.
		mediaManager.stopTreatment();

		// With the list used up the task becomes null, so currentTask no longer matches a
		// recording end key.
		Task task;
		try {
			task = taskListIterator.next();
		} catch (NoSuchElementException e) {
			task = null;
		}
		currentTask = task;
		log.debug("processing new task " + task);
		if (task == null) {
			return;
		}
		// The call timer is cancelled only when a real task is about to run.
		cancelTimer();
		if (task instanceof PlayFileTask) {
			currentTreatment = ((PlayFileTask) task).getPlayAudioFile();
			// Variables in the file name are filled from the call's to and from values and the
			// current date.
			currentTreatment = Configuration
					.replaceVariablesInText(currentTreatment, to, from,
							new Date());
			try {
				mediaManager.playTreatment(currentTreatment, 0, this);
			} catch (IOException e) {
				// If the configured file cannot be played, audioFile is used and tracked instead;
				// an error from that call propagates.
				mediaManager.playTreatment(audioFile, 0, this);
				currentTreatment = audioFile;
			}
		} else if (task instanceof TransferTask) {
			// Transfer errors are only printed; the call advances again only through a NOTIFY
			// result, a key or the timer.
			try {
				createAndSendRefer(from, ((TransferTask) task).getUri());
			} catch (SipException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (InvalidArgumentException e) {
				e.printStackTrace();
			}
		} else if (task instanceof GoToTask) {
			String goTo = ((GoToTask) task).getGoTo();
			// "%self%" re-enters the current item, rebuilding it and replaying its tasks.
			if (goTo.equalsIgnoreCase("%self%")) {
				goTo = currentState.getItemId();
			}
			// Builds a fresh state from the named item and runs its first task by recursion.
			currentState = new AutoAttendantState(autoAttendantTag.getItem(goTo));
			tasks = currentState.getTasks();
			taskListIterator = tasks.listIterator();
			processState();
		} else if (task instanceof RecordFileTask) {
			RecordFileTask recordTask = (RecordFileTask) task;
			String recordFile = recordTask.getAudioFile();
			recordFile = Configuration.replaceVariablesInText(recordFile, to,
					from, new Date());
			String recordPath = recordDirectory + "/" + recordFile;
			// A name such as "../x.wav" that resolves outside the record directory is skipped, and
			// the next task runs in its place.
			if (!isInsideDirectory(recordDirectory + "/", recordPath)) {
				log.error("Record file " + recordFile
						+ " is outside the record directory");
				processCurrentTask();
				return;
			}
			mediaManager.startRecording(recordPath, "wav");
			// A timeout end stops the recording after the configured seconds; a DTMF end is
			// bounded by MAX_RECORDING_TIME. Either way the next task starts from the timer or
			// from dtmfDetected.
			if (recordTask.getEndCondition() instanceof TimeoutCondition) {
				recordingTimer = new Timer();
				recordingTimer.schedule(new RecordingTimerTask(),
						((TimeoutCondition) recordTask.getEndCondition())
								.getTimeout() * 1000);
			} else if (recordTask.getEndCondition() instanceof DtmfCondition) {
				recordingTimer = new Timer();
				recordingTimer.schedule(new RecordingTimerTask(),
						MAX_RECORDING_TIME * 1000);
			}
		}
	}

	private static boolean isInsideDirectory(String directory, String path)
			throws IOException {
		// Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
		// separator keeps "/var/rec" from matching "/var/rec2/a.wav".
		String base = new File(directory).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base);
	}

	/**
	 * Runs on the recording timer's thread: it stops the recording, releases the timer and
	 * advances to the next task.
	 */
	class RecordingTimerTask extends TimerTask {
		@Override
		public void run() {
			mediaManager.stopRecording();
			recordingTimer.cancel();
			try {
				processCurrentTask();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void createAndSendRefer(String to, String referTo)
			throws SipException, ParseException, InvalidArgumentException {
		CallIdHeader callId = dialog.getCallId();
		// Math.random() * 10000 cast to int gives 0 to 9999; a zero is raised to 1, so the CSeq is
		// always between 1 and 9999.
		long cs = new Integer((int) (Math.random() * 10000));
		if (cs == 0) {
			cs = 1;
		}
		Request refer = null;
		refer = messageUtils.createRequest(to, username, "REFER", callId, cs,
				localIpAddress, sipLayer.getListeningPort(), "UDP",
				"GarvoVia Call transfer");

		ToHeader toHeader = (ToHeader) refer.getHeader("To");
		// Tags from the existing dialog make the REFER an in-dialog request: To carries the remote
		// tag and From the local tag.
		toHeader.setTag(dialog.getRemoteTag());
		FromHeader fromHeader = (FromHeader) refer.getHeader("From");
		fromHeader.setTag(dialog.getLocalTag());
		// The Refer-To header carries the transfer target configured on the task.
		SipURI requestURI = messageUtils.createSipUri(referTo);

		Address address = messageUtils.getAddressFactory().createAddress(
				requestURI);
		ReferToHeader referHeader = messageUtils.getHeaderFactory()
				.createReferToHeader(address);
		refer.addHeader(referHeader);

		ContactHeader contactHeader = messageUtils.createContactHeader(
				username, "UDP");
		refer.addHeader(contactHeader);
		log.debug(refer.toString());
		referTransaction = sipLayer.getSipProvider()
				.getNewClientTransaction(refer);
		referTransaction.sendRequest();
		log.debug("Message sent");
		// The call's dialog becomes the REFER transaction's dialog until processNotify restores
		// the INVITE dialog.
		dialog = referTransaction.getDialog();
		log.debug("Dialog state:" + dialog.getState());
	}
}
