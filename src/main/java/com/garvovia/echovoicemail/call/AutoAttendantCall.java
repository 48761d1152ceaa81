package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.call.base.Call;
import com.garvovia.echovoicemail.call.dtmf.DtmfProcessor;
import com.garvovia.echovoicemail.call.processing.AutoAttendantState;
import com.garvovia.echovoicemail.call.processing.CallTransferer;
import com.garvovia.echovoicemail.call.processing.ITransferStateListener;
import com.garvovia.echovoicemail.call.processing.InvalidChoiceException;
import com.garvovia.echovoicemail.configuration.SettingsDefault;
import com.garvovia.echovoicemail.configuration.VariablesParser;
import com.garvovia.echovoicemail.configuration.actions.Action;
import com.garvovia.echovoicemail.configuration.actions.conditions.BusyCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.DtmfCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.TimeoutCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.base.Condition;
import com.garvovia.echovoicemail.configuration.actions.tasks.CallUrlTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.CopyFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.DeleteFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.GoToTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.PlayFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RecordFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RunExecutableTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.SendMailTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.SilenceTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.TransferTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.AutoAttendantProfile;
import com.garvovia.echovoicemail.configuration.settings.SendMailSettings;
import com.garvovia.echovoicemail.core.ICallEndListener;
import com.garvovia.echovoicemail.mail.Emailer;
import com.garvovia.echovoicemail.mail.EmailerFactory;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.echovoicemail.utilities.FileUtilities;
import com.garvovia.echovoicemail.utilities.ITextToSpeechProcessor;
import com.garvovia.echovoicemail.utilities.Mp3Codec;
import com.garvovia.echovoicemail.utilities.RunExecutable;
import com.garvovia.echovoicemail.utilities.WavFileProcessor;
import com.garvovia.media.DtmfType;
import com.garvovia.media.Treatment;
import com.garvovia.shared.logs.ServiceTypes;
import com.garvovia.shared.protocol.sip.MessageUtilities;
import com.garvovia.shared.utilities.ThreadUtils;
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
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.MessagingException;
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

public class AutoAttendantCall extends Call implements DtmfListener, ITransferStateListener
{
	// defines the file to be executed for LAME codec
	private String m_lameDestination;
	private String m_path;

	private AutoAttendantState m_currentState;
	private Task m_currentTask;
	private LinkedList<Task> m_tasks = new LinkedList<Task>();
	private ListIterator<Task> m_taskListIterator;
	private DtmfCondition m_currentDtmfCondition;
	private TimeoutCondition m_currentTimeoutCondition;
	private Treatment m_currentTreatment;
	private ClientTransaction m_referTransaction;
	// defines the path to recorded/copied file
	private String m_recordingPath;
	// holds the length of recording
	private float m_recordingLength;
	private Set<DtmfCondition> m_dtmfConditions;
	private CallTransferer m_callTransferer;

	private CallTimeTimerTask m_callTimerTask;
	// holds the timerTask for recording time
	private RecordingTimerTask m_recordingTimerTask;
	private boolean m_forgetPastDTMFkeys;
	private LinkedList<String> m_pastItems;
	private DtmfProcessor m_dtmfProcessor;
	/** Contains DTMF keys from last user's input */
	private String m_detectedKeys;

	// profile of an auto attendant
	private AutoAttendantProfile m_autoAttendantProfile;

	public AutoAttendantCall(AutoAttendantProfile profile, SipLayer sipLayer, MessageUtilities messageUtils,
			ServerTransaction serverTransaction, Request message, String localIPAddress, String username,
			ICallEndListener callEndListener, String lameDestination, String path, ITextToSpeechProcessor ttsProcessor)
			throws SipException, SdpException
	{
		super(profile, sipLayer, messageUtils, serverTransaction, message, localIPAddress, username,
				callEndListener, ttsProcessor, lameDestination, ServiceTypes.autoAttendant, false);
		m_autoAttendantProfile = profile;

		m_lameDestination = lameDestination;
		m_path = path;
		m_forgetPastDTMFkeys = false;
		m_pastItems = new LinkedList<String>();
		m_callTimer = new Timer();
	}

	@Override
	public void treatmentDoneNotification(TreatmentManager treatmentManager)
	{
		super.treatmentDoneNotification(treatmentManager);

		Treatment treatment = treatmentManager.getTreatment();
		m_log.doSummaryLog(String.format("Callback treatmentDoneNotification for treatment %s", treatment));
		if (treatment.getFile().equalsIgnoreCase(SettingsDefault.Call.ERROR_TREATMENT))
		{
			m_log.doSummaryLog(String.format(
					"treatmentDoneNotification with source id %s; end of error treatment, ending the call", treatment));
			m_callEndListener.endCall(m_key);
		}
		else if (treatment.equals(m_currentTreatment))
		{
			m_log.doSummaryLog("treatmentDoneNotification with source id " + treatment);
			if (m_currentState.hasTimeOut())
			{
				scheduleTimer();
			}
			try
			{
				processCurrentTask();
			}
			catch (IOException e)
			{
				m_log.doErrorLog("Unable to process current task", e);
			}
		}
	}

	@Override
	public void start() throws IOException
	{
		m_log.doSummaryLog("AutoAttendantCall started");

		m_mediaManager.addDtmfListener(this);
		m_mediaManager.start();

		m_dtmfProcessor = new DtmfProcessor(m_log);

		m_currentState = new AutoAttendantState(m_autoAttendantProfile);
		m_pastItems.add(m_currentState.getItemId());

		fillDTMFConditionSet();
		processState(m_currentState);
	}

	@Override
	public void timerFired() throws IOException
	{
		m_log.doSummaryLog("Timer fired");
		if ((m_currentTask instanceof TransferTask) && (m_callTransferer != null))
		{
			try
			{
				m_callTransferer.stop();
			}
			catch (Exception e)
			{
				m_log.doErrorLog("Error while creating SIP message", e);
			}
			m_callTransferer = null;
		}
		try
		{
			Action action = m_currentState.getConditionalAction(m_currentTimeoutCondition);
			processAction(action);
		}
		catch (InvalidChoiceException ice)
		{
			m_log.doDebugLog(String.format("Invalid choice, %s", ice.getMessage()));
		}
	}

	private void processRecordFileTask(RecordFileTask task, String keys)
	{
		if (task.IsDtmf() && task.getDtmf().equalsIgnoreCase(keys))
		{
			m_recordingTimerTask.cancel();
			m_mediaManager.stopRecording();
			m_recordingLength = m_mediaManager.getTotalRecordTime();
			int cropTime = ((RecordFileTask)m_currentTask).getTimeout();
			if (cropTime != 0)
			{
				ThreadUtils.safeThreadSleep(350);
				try
				{
					m_log.doDebugLog("file will be cropped, crop time is " + cropTime);
					WavFileProcessor.cropFile(m_recordingPath, cropTime);
				}
				catch (IOException ioe)
				{
					m_log.doErrorLog(String.format("Unable to crop file, %s, %d", m_recordingPath, cropTime), ioe);
				}
			}

			try
			{
				processCurrentTask();
			}
			catch (IOException e)
			{
				m_log.doErrorLog("Unable to process current task", e);
			}
		}
	}

	/**
	 * Remember detected keys so that they can be used to execute appropriate action
	 * 
	 * @param detectedKeys
	 *            - keys to remember
	 */
	private void captureDtmf(String detectedKeys)
	{
		m_log.doSummaryLog(String.format("Capturing detected keys = %s", detectedKeys));
		if (detectedKeys != null)
		{
			if (detectedKeys.length() > 255)
			{
				m_log.doErrorLog(String.format("DTMF too long %d", detectedKeys.length()));
				detectedKeys = detectedKeys.substring(0, 254);
			}
			m_detectedKeys = detectedKeys;
		}
		m_dtmfProcessor.reset();
		m_dtmfProcessor.ignoreInputForAWhile();
	}

	/**
	 * Process incoming DTMF. When we have full keys, then compare them with configured keys. If there is match or regex
	 * match, then execute appropriate action (followed by reset of DTMF regardless of match). If there isn't match,
	 * then decide whether reset is necessary
	 * 
	 * @param keys
	 *            - dtmf signals after translation (digit, hash, star, etc)
	 * @param type
	 *            - type of DTMF (inband or out of band)
	 */
	public synchronized void dtmfDetected(String keys, DtmfType type)
	{
		scheduleTimer();
		m_dtmfProcessor.processDtmf(keys, type);
		String detectedKeys = null;
		if ((detectedKeys = m_dtmfProcessor.getDetectedKeys()) != null)
		{
			m_log.doSummaryLog(String.format("Detected keys = %s", detectedKeys));
			if (m_currentTask instanceof RecordFileTask)
			{
				captureDtmf(detectedKeys);
				processRecordFileTask((RecordFileTask)m_currentTask, m_detectedKeys);
			}
			else
			{
				Action action = null;
				if ((action = testDtmfCondition(new DtmfCondition(detectedKeys, false))) != null)
				{
					m_log.doSummaryLog(String.format("Action engaged"));
					captureDtmf(detectedKeys);
					try
					{
						processAction(action);
					}
					catch (IOException e)
					{
						m_log.doErrorLog("Unable to process action", e);
					}
				}
				else
				{
					if (m_forgetPastDTMFkeys == true)
					{
						m_dtmfProcessor.reset();
					}
				}
			}
		}
	}

	private Action testDtmfCondition(DtmfCondition cond)
	{
		Action action = null;
		if (m_dtmfConditions.contains(cond))
		{
			m_currentDtmfCondition = cond;
			try
			{
				action = m_currentState.getConditionalAction(cond);
			}
			catch (InvalidChoiceException e)
			{
				m_log.doDebugLog("user dialed Invalid DTMF key");
			}
		}
		else
		{
			String detectedKeys = cond.getDtmf();
			for (DtmfCondition dtmfCond : m_dtmfConditions)
			{
				if (dtmfCond.isRegex() && detectedKeys.matches(dtmfCond.getDtmf()))
				{
					m_log.doDebugLog("keys match the regexp");
					m_currentDtmfCondition = dtmfCond;
					try
					{
						action = m_currentState.getConditionalAction(dtmfCond);
					}
					catch (InvalidChoiceException e)
					{
						m_log.doDebugLog("user dialed Invalid DTMF key combination");
					}
				}
			}
		}
		return action;

	}

	public void transferSuccessful()
	{
		m_log.doSummaryLog("transfer was successful, relaying streams");
		cancelTimer();
	}

	public void transferUnsuccessful()
	{
		m_log.doSummaryLog("transfer URI is busy");
		cancelTimer();
		try
		{
			processAction(m_currentState.getConditionalAction(new BusyCondition()));
		}
		catch (InvalidChoiceException e)
		{
			m_log.doDebugLog("No busy condition for current state");
		}
		catch (IOException ioe)
		{
			m_log.doErrorLog("IO Exception", ioe);
		}
		m_callTransferer = null;
	}

	public void transferFinished()
	{
		m_log.doSummaryLog("transfer target ended the call");
		m_callEndListener.endCall(m_key);
	}

	public void endCall(ServerTransaction serverTransaction, Request cancel) throws SipException,
			InvalidArgumentException, ParseException
	{
		if (m_callTransferer != null)
		{
			m_callTransferer.stop();
		}

		super.endCall(serverTransaction, cancel);
	}

	public void finish()
	{
		if (m_callTimerTask != null)
		{
			m_callTimerTask.cancel();
		}

		// Deletes wav with stamp audio from the disk
		if (m_recordingPath != null)
		{
			FileUtilities.deleteFile(m_recordingPath);
			FileUtilities.deleteFile(m_recordingPath + ".stamp");
		}

		super.finish();
	}

	/**
	 * Processes received action. Stores task of this action to the list and processes first item.
	 * 
	 * @param currentAction
	 *            - action which was found by DTMF and Timeout condition check This function can be called twice on goto
	 *            action or externally executed action
	 */
	private void processAction(Action currentAction) throws IOException
	{
		// Skip extensive logging if called from goto
		if (!(m_currentTask instanceof GoToTask))
		{
			// Use description, because it should be more specific
			String logMessage = "Rule ";
			if (currentAction.getDescription() != null)
			{
				logMessage += currentAction.getDescription();
			}
			else
			{
				Condition condition = currentAction.getCondition();
				if (condition == null)
				{
					logMessage += "Default";
				}
				else if (condition instanceof DtmfCondition)
				{
					logMessage += "DTMF " + ((DtmfCondition)condition).getDtmf();
				}
				else if (condition instanceof TimeoutCondition)
				{
					logMessage += "Timeout " + ((TimeoutCondition)condition).getTimeout();
				}
			}
			m_log.doSummaryLog(logMessage);
		}

		m_log.doSummaryLog("processing new action " + currentAction.toString());
		m_tasks = currentAction.getTasks();
		m_taskListIterator = m_tasks.listIterator();
		processCurrentTask();
	}

	/**
	 * Processes received state. If the state has timeout, then schedule timer for it. Next stores all tasks of this
	 * state to the list and processes first item.
	 * 
	 * @param currentState
	 *            - state which was found after some GoTo action
	 */
	private void processState(AutoAttendantState currentState) throws IOException
	{
		scheduleTimer();
		m_tasks = currentState.getTasks();
		m_taskListIterator = m_tasks.listIterator();
		processCurrentTask();
	}

	/**
	 * Iterates over available tasks. If there isn't any to be done, currently detected dtmf keys are erased.
	 */
	private void processCurrentTask() throws IOException
	{
		if (m_taskListIterator.hasNext())
		{
			// process task goes on here
			m_currentTask = m_taskListIterator.next();
			processTask(m_currentTask);
		}
		else
		{
			m_detectedKeys = "";
		}
	}

	/**
	 * Processes PlayFile task, playing selected wav file
	 * 
	 * @param task
	 *            - which wav file is to be played
	 */
	private void processPlayFileTask(PlayFileTask task)
	{
		m_log.doSummaryLog("Processing play file task");
		cancelTimer();
		m_currentTreatment = playTreatment(task.getPlayAudioFile());
		m_log.doSummaryLog(String.format("Current treatment set to %s", m_currentTreatment));
	}

	/**
	 * Processes Transfer task, creating transferer to transfer the call
	 * 
	 * @param task
	 *            - transfer task
	 */
	private void processTransferTask(TransferTask task) throws IOException
	{
		try
		{
			cancelTimer();

			m_callTransferer = new CallTransferer(m_username, m_sipLayer, m_messageUtils, m_localIpAddress,
					m_mediaManager, this, ServiceTypes.autoAttendant);
			String uri = replaceVariables(task.getUri(), m_to, m_from, m_startTime, 0, m_currentDtmfCondition,
					m_detectedKeys, computeTempFileName());
			m_callTransferer.createAndSendInvite(uri, (FromHeader)m_invite.getHeader(FromHeader.NAME));
		}
		catch (Exception e)
		{
			m_log.doErrorLog("Cannot perform the transfer", e);
		}
	}

	/**
	 * Processes GoTo task, finding desired AutoAttendantState
	 * 
	 * @param task
	 *            - which state is to be found
	 */
	private void processGoToTask(GoToTask task) throws IOException
	{
		String goTo = task.getGoTo();

		// explode variables
		goTo = replaceVariables(goTo, m_to, m_from, m_startTime, 0, m_currentDtmfCondition, m_detectedKeys,
				computeTempFileName());

		if (goTo.equalsIgnoreCase("%self%"))
		{
			// %self% refers to the current state's id
			goTo = m_currentState.getItemId();
		}
		else if (goTo.equalsIgnoreCase("%previous%"))
		{
			// If %previous% is received, remove the last item from the stack since it will be identical to the
			// current item. Than poll the last item in the stack and get its id. It will be selected as goTo
			m_pastItems.pollLast();
			goTo = m_pastItems.pollLast();
			// If there is no element in the list, end the call
			if (goTo == null)
			{
				m_callEndListener.endCall(m_key);
				return;
			}
		}

		// If there is no item with such id, stop processing
		if (m_autoAttendantProfile.getItem(goTo) == null)
		{
			return;
		}

		m_currentState = new AutoAttendantState(m_autoAttendantProfile.getItem(goTo));
		fillDTMFConditionSet();
		m_pastItems.add(goTo);
		processState(m_currentState);
	}

	/**
	 * Processes RecordFile task, recording audio file
	 * 
	 * @param task
	 *            - record task
	 */
	private void processRecordFileTask(RecordFileTask task) throws IOException
	{
		cancelTimer();

		String recordFile = task.getAudioFile();
		// explode variables
		recordFile = replaceVariables(recordFile, m_to, m_from, m_startTime, 0, m_currentDtmfCondition,
				m_detectedKeys, computeTempFileName());

		// sets recording path
		m_recordingPath = recordFile;

		m_mediaManager.startRecording(m_recordingPath, "wav");

		m_recordingTimerTask = new RecordingTimerTask();

		// sets how long will last the recording from the attribute timeout in RecordFileTask
		if (task.IsTimeout())
		{
			m_callTimer.schedule(m_recordingTimerTask, task.getTimeout() * 1000);
		}
		else
		{
			m_callTimer.schedule(m_recordingTimerTask, SettingsDefault.Call.AutoAttendant.MAX_RECORDING_TIME * 1000L);
		}
	}

	/**
	 * Processes DeleteFile task, deleting audio file
	 * 
	 * @param task
	 *            - delete file task
	 */
	private void processDeleteFileTask(DeleteFileTask task) throws IOException
	{
		String file = replaceVariables(task.getFileToDelete(), m_to, m_from, m_startTime, 0, m_currentDtmfCondition,
				m_detectedKeys, computeTempFileName());

		FileUtilities.deleteFile(file);
		/** Delete also corresponding stamp */
		FileUtilities.deleteFile(String.format("%s.stamp", file));
		processCurrentTask();
	}

	/**
	 * Processes CopyFile task, copying audio file
	 * 
	 * @param task
	 *            - copy file task
	 */
	private void processCopyFileTask(CopyFileTask task) throws IOException
	{
		String srcPath = replaceVariables(task.getSourceFile(), m_to, m_from, m_startTime, 0, m_currentDtmfCondition,
				m_detectedKeys, computeTempFileName());

		String dstPath = replaceVariables(task.getDestinationFile(), m_to, m_from, m_startTime, 0,
				m_currentDtmfCondition, m_detectedKeys, computeTempFileName());

		if (!FileUtilities.copyFile(srcPath, dstPath, m_log))
		{
			throw new IOException("Unable to copy file");
		}

		processCurrentTask();
	}

	/**
	 * Runs selected executable and passes parameters, reads the output and returns it.
	 * 
	 * @param executable
	 *            - full path to the executable
	 * @param parameters
	 *            - parameters passed to the executable
	 * @return String - string containing the output of executable or null if unable to run the executable
	 */
	private String runExecutable(String executable, String parameters)
	{
		String executableOutput = null;
		int exitCode = -1;
		RunExecutable runExecutable = new RunExecutable(executable, parameters, m_log);
		try
		{
			// run the executable
			exitCode = runExecutable.run();

			// executable was able to run
			if (exitCode != -1)
			{
				// get the output of the executable
				executableOutput = runExecutable.getOutput();
				if (executableOutput == null)
				{
					executableOutput = "";
				}
			}
			m_log.doExtendedLog(String.format("Executable ended with exit code %d", exitCode));
		}
		catch (IOException ioe)
		{
			m_log.doErrorLog("Error while running the executable", ioe);
		}

		m_log.doSummaryLog(String.format("Output of the executable: %s", executableOutput));

		return executableOutput;
	}

	/**
	 * Processes RunExecutable task, running executable with parameters and displaying the output
	 * 
	 * @param task
	 *            - run executable task
	 */
	private void processRunExecutableTask(RunExecutableTask task) throws IOException
	{
		String executable = replaceVariables(task.getExecutable(), m_to, m_from, m_startTime, 0, m_currentDtmfCondition,
				m_detectedKeys, computeTempFileName());
		// explode variables
		String parameters = replaceVariables(task.getParameters(), m_to, m_from, m_startTime, 0,
				m_currentDtmfCondition, m_detectedKeys, computeTempFileName());
		String output = runExecutable(executable, parameters);

		// if executable failed to run, retry with the path resolved against m_path
		if (output == null)
		{
			m_log.doExtendedLog("Retry running executable");
			executable = FileUtilities.getAbsolutePath(m_path, task.getExecutable(), false);
			output = runExecutable(executable, parameters);
		}

		// parse the output of the executable
		if ((output != null) && (output.toLowerCase().startsWith("<action>")))
		{
			parseAndProcessActionTag(output);
		}
		else
		{
			processCurrentTask();
		}
	}

	/**
	 * Processes CallUrl task, calls selected url and displays the output
	 * 
	 * @param task
	 *            - call url task
	 */
	private void processCallUrlTask(CallUrlTask task) throws IOException
	{
		String urlString = task.getUrl();
		// explode variables
		urlString = replaceVariables(urlString, m_to, m_from, m_startTime, 0, m_currentDtmfCondition, m_detectedKeys,
				computeTempFileName(), "UTF-8");

		m_log.doSummaryLog("URL to contact " + urlString);
		URL url = new URL(urlString);
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		StringBuilder sb = new StringBuilder();
		String inputLine;
		while ((inputLine = in.readLine()) != null)
		{
			// collect the output
			sb.append(inputLine);
		}
		in.close();
		m_log.doSummaryLog("output of the URL " + sb.toString());
		if (sb.toString().toLowerCase().startsWith("<action>"))
		{
			parseAndProcessActionTag(sb.toString());
		}
		else
		{
			processCurrentTask();
		}
	}

	/**
	 * Processes Silence Task and plays silence from the file silence.100ms.au
	 * 
	 * @param task
	 *            - silence task
	 */
	private void processSilenceTask(SilenceTask task) throws IOException
	{
		int repeatCount = task.getMilliseconds() / 140;
		m_currentTreatment = new Treatment(SettingsDefault.Call.SILENCE_100_MS, System.currentTimeMillis(), repeatCount);
		m_mediaManager.playTreatment(m_currentTreatment, this);
	}

	/**
	 * Processes Send Mail Task and sends an email from the selected server and with selected attachment
	 * 
	 * @param task
	 *            - send mail task
	 */
	private void processSendMailTask(SendMailTask task) throws IOException
	{
		SendMailSettings sendMailTag = task.getSendMailSettings();
		// explode variables.................................................................
		String value = sendMailTag.getAttachmentName();
		sendMailTag.setAttachmentName(replaceVariables(value, m_to, m_from, m_startTime, m_recordingLength,
				m_currentDtmfCondition, m_detectedKeys, computeTempFileName()));

		value = sendMailTag.getBody();
		sendMailTag.setBody(replaceVariables(value, m_to, m_from, m_startTime, m_recordingLength,
				m_currentDtmfCondition, m_detectedKeys, computeTempFileName()));

		value = sendMailTag.getFrom();
		sendMailTag.setFrom(replaceVariables(value, m_to, m_from, m_startTime, 0, m_currentDtmfCondition,
				m_detectedKeys, computeTempFileName()));

		value = sendMailTag.getSubject();
		sendMailTag.setSubject(replaceVariables(value, m_to, m_from, m_startTime, m_recordingLength,
				m_currentDtmfCondition, m_detectedKeys, computeTempFileName()));

		value = sendMailTag.getTo();
		sendMailTag.setTo(replaceVariables(value, m_to, m_from, m_startTime, 0, m_currentDtmfCondition, m_detectedKeys,
				computeTempFileName()));

		// get absolute file path
		String file = sendMailTag.getAttachFile();
		file = FileUtilities.getAbsolutePath(m_path, file, false);

		// explode file name
		file = replaceVariables(file, m_to, m_from, m_startTime, 0, m_currentDtmfCondition, m_detectedKeys,
				computeTempFileName());

		m_log.doSummaryLog("file to send is " + file);

		String workingDirectory = file.substring(0, file.lastIndexOf(File.separator));

		String outputFile = Mp3Codec.encodeWavFile(file, m_lameDestination, workingDirectory);
		// set the new attachment name
		sendMailTag.setAttachFile(outputFile);

		Emailer emailer = EmailerFactory.getEmailer(sendMailTag.getServer());
		try
		{
			emailer.sendEmail(sendMailTag);
		}
		catch (MessagingException me)
		{
			m_log.doErrorLog("Could not send the message", me);
			// Because of exception, we need to throw IOException
			throw new IOException("Could not send the message", me);
		}
		m_log.doSummaryLog("message sent successfully");
		processCurrentTask();
	}

	/**
	 * Processes received task. After stopping old treatment, processes task according to its type. Contains switch for
	 * every class derived from Task
	 * 
	 * @param task
	 *            - task which was found by iterating
	 */
	private void processTask(Task task) throws IOException
	{
		m_mediaManager.stopTreatment();

		m_log.doSummaryLog("current state " + m_currentState.toString());
		m_log.doSummaryLog("processing new task " + m_currentTask);

		m_currentTask = task;

		if (m_currentTask instanceof PlayFileTask)
		{
			processPlayFileTask((PlayFileTask)m_currentTask);
		}
		else if (m_currentTask instanceof TransferTask)
		{
			processTransferTask((TransferTask)m_currentTask);
		}
		else if (m_currentTask instanceof GoToTask)
		{
			processGoToTask((GoToTask)m_currentTask);
		}
		else if (m_currentTask instanceof RecordFileTask)
		{
			processRecordFileTask((RecordFileTask)m_currentTask);
		}
		else if (m_currentTask instanceof DeleteFileTask)
		{
			processDeleteFileTask((DeleteFileTask)m_currentTask);
		}
		else if (m_currentTask instanceof CopyFileTask)
		{
			processCopyFileTask((CopyFileTask)m_currentTask);
		}
		else if (m_currentTask instanceof RunExecutableTask)
		{
			processRunExecutableTask((RunExecutableTask)m_currentTask);
		}
		else if (m_currentTask instanceof CallUrlTask)
		{
			processCallUrlTask((CallUrlTask)m_currentTask);
		}
		else if (m_currentTask instanceof SilenceTask)
		{
			processSilenceTask((SilenceTask)m_currentTask);
		}
		else if (m_currentTask instanceof SendMailTask)
		{
			processSendMailTask((SendMailTask)m_currentTask);
		}
	}

	/**
	 * SIP specific variables in text will be replaced. Convenience method for replaceVariablesInText
	 * 
	 * @param text
	 *            - text with variables that needs to be replaced with detected SIP specific information
	 * @param calleeAddress
	 *            - User part of the SIP To field
	 * @param callerAddress
	 *            - User part of the SIP From field
	 * @param date
	 *            - Timestamp on which initial INVITE was received
	 * @param length
	 *            - Length of the recording. This is relevant only for text inside email body, where we can reference
	 *            the recording length
	 * @param dtmfCondition
	 *            - Last recognized and accepted dtmf key combination
	 * @param dtmf
	 *            - String containing dtmfs gathered for CallDtmf variable
	 * @param tempName
	 *            - name of the temp file to be replaced
	 */
	private String replaceVariables(String text, String calleeAddress, String callerAddress, Date date, float length,
			DtmfCondition dtmfCondition, String dtmf, String tempName) throws UnsupportedEncodingException
	{
		return replaceVariables(text, calleeAddress, callerAddress, date, length, dtmfCondition, dtmf, tempName, null);
	}

	/**
	 * SIP specific variables in text will be replaced
	 * 
	 * @param text
	 *            - text with variables that needs to be replaced with detected SIP specific information
	 * @param calleeAddress
	 *            - User part of the SIP To field
	 * @param callerAddress
	 *            - User part of the SIP From field
	 * @param date
	 *            - Timestamp on which initial INVITE was received
	 * @param length
	 *            - Length of the recording. This is relevant only for text inside email body, where we can reference
	 *            the recording length
	 * @param dtmfCondition
	 *            - Last recognized and accepted dtmf key combination
	 * @param dtmf
	 *            - String containing dtmfs gathered for CallDtmf variable
	 * @param tempName
	 *            - name of the temp file to be replaced
	 * @param urlEncoding
	 *            - If null then no encoding, otherwise use specified encoding
	 */
	private String replaceVariables(String text, String calleeAddress, String callerAddress, Date date, float length,
			DtmfCondition dtmfCondition, String dtmf, String tempName, String urlEncoding)
			throws UnsupportedEncodingException
	{
		String result = null;

		/**
		 * We have to test for DtmfCondition existence, because we are also replacing info needed for Timeout action,
		 * where no DTMF was detected
		 */
		if (dtmfCondition != null)
		{
			// If DTMF condition is regex, we need to pass detected DTMF separately from the dtmf from condition
			if (dtmfCondition.isRegex())
			{
				result = VariablesParser.replaceVariablesInText(text, calleeAddress, callerAddress, dtmf, dtmfCondition
						.getDtmf(), date, length, tempName, urlEncoding);
			}
			else
			{
				result = VariablesParser.replaceVariablesInText(text, calleeAddress, callerAddress, dtmf, null, date,
						length, tempName, urlEncoding);
			}
		}
		else
		{
			result = VariablesParser.replaceVariablesInText(text, calleeAddress, callerAddress, null, null, date,
					length, tempName, urlEncoding);
		}

		return result;
	}

	/**
	 * Takes string and looks for action tag, which will be processed obtaining tasks to be done
	 * 
	 * @param output
	 *            - output of CallUrl or RunExecutable task
	 */
	private void parseAndProcessActionTag(String output) throws IOException
	{
		// 9 is the length of "</action>"; the tag is found in any case, as the callers check it
		String actionTag =
				output.substring(output.toLowerCase().indexOf("<action>"), output.toLowerCase().lastIndexOf("</action>") + 9);

		m_log.doSummaryLog("returned action tag: " + actionTag);

		LinkedList<Task> taskList = new LinkedList<Task>();
		try
		{
			Action action = new Action(m_profile, actionTag);
			taskList.addAll(action.getTasks());
			m_tasks = taskList;
			m_taskListIterator = m_tasks.listIterator();
			processCurrentTask();
		}
		catch (Exception e)
		{
			m_log.doErrorLog("Could not parse the action tag", e);
		}
	}

	/** Schedules the timer task if needed. If state doesn't have timeout, then we won't schedule a timer */
	private void scheduleTimer()
	{
		if (m_currentState.hasTimeOut())
		{
			cancelTimer();
			TimeoutCondition timeoutCondition = new TimeoutCondition();
			timeoutCondition.setTimeout(m_currentState.getTimeOut());
			m_currentTimeoutCondition = timeoutCondition;
			m_log.doSummaryLog("setting up the timer task to be executed after " + m_currentState.getTimeOut()
					+ " seconds");
			m_callTimerTask = new CallTimeTimerTask();
			m_callTimer.schedule(m_callTimerTask, m_currentState.getTimeOut() * 1000);
		}
	}

	/**
	 * Cancels current timer. We cannot (re)set the timer otherwise, because if given state doesn't have a timeout, then
	 * the timer wouldn't be (re)set and its old settings (old delay) would be used, which would be nonsense to the new
	 * auto attendant state/action/action with recording... For example transfered call doesn't have a timeout : CALL ->
	 * timerStart(10) -> ... -> TRANSFER -> END, so timer would be executed at 10seconds, which is wrong (especially for
	 * long call transfers)
	 */
	private void cancelTimer()
	{
		if (m_callTimerTask != null)
		{
			m_log.doSummaryLog("cancelling the timer task");
			m_callTimerTask.cancel();
			m_callTimerTask = null;
		}
	}

	/**
	 * Fills the set of DTMF conditions used in current state. Convenience method used for testing before the processing
	 * of an action
	 */
	private void fillDTMFConditionSet()
	{
		m_dtmfConditions = new HashSet<DtmfCondition>();
		// Forget past keys unless some condition needs other than a single key
		m_forgetPastDTMFkeys = true;
		for (Condition condition : m_currentState.getConditions())
		{
			if (condition instanceof DtmfCondition)
			{
				DtmfCondition dtmfCond = (DtmfCondition)condition;
				if (dtmfCond.getDtmf().length() != 1)
				{
					m_forgetPastDTMFkeys = false;
				}
				m_dtmfConditions.add(dtmfCond);
			}
		}
		m_log.doDebugLog("forgetPastDTMFkeys is " + m_forgetPastDTMFkeys);
	}

	class RecordingTimerTask extends TimerTask
	{
		public void run()
		{
			m_mediaManager.stopRecording();
			m_recordingLength = m_mediaManager.getTotalRecordTime();
			m_recordingTimerTask.cancel();
			try
			{
				processCurrentTask();
			}
			catch (IOException ioe)
			{
				m_log.doErrorLog("Unable to process current task", ioe);
			}
		}
	}

	public void processNotify(Request request, ServerTransaction st) throws ParseException, SipException,
			InvalidArgumentException
	{
		Response response = m_messageUtils.createResponse(Response.OK, request);

		ContactHeader contact = m_messageUtils.createContactHeader(m_username, "udp");
		response.addHeader(contact);

		AllowHeader allow =
				m_messageUtils.getHeaderFactory().createAllowHeader(MessageUtilities.getAllowedMethods());
		response.addHeader(allow);

		if (st == null) st = m_sipLayer.getSipProvider().getNewServerTransaction(request);
		st.sendResponse(response);
		m_log.doSummaryLog("Response 200 OK was sent.");

		m_dialog = m_inviteServerTransaction.getDialog();
		m_log.doDebugLog("Dialog updated");

		String content = new String(request.getRawContent());
		int code = Integer.parseInt(content.substring(8, 11));

		if ((code >= 100) && (code <= 199))
		{
			m_log.doSummaryLog("transfer in progress");
		}
		else if ((code >= 200) && (code <= 299))
		{
			m_log.doSummaryLog("transfer was successful ");
		}
		else if ((code >= 400) && (code <= 499))
		{
			m_log.doSummaryLog("transfer URI is busy");
			Action action = null;
			try
			{
				action = m_currentState.getConditionalAction(new BusyCondition());
				processAction(action);
			}
			catch (InvalidChoiceException e)
			{
				m_log.doDebugLog("No busy condition for current state");
			}
			catch (IOException ioe)
			{
				m_log.doErrorLog("IO Exception", ioe);
			}
		}
	}

	/**
	 * Method for sending REFER messages. Not used, call transfers go through CallTransferer
	 */
	@SuppressWarnings("unused")
	private void createAndSendRefer(String to, String referTo) throws SipException, ParseException,
			InvalidArgumentException
	{
		CallIdHeader callId = m_dialog.getCallId();

		Request refer =
				m_messageUtils.createRequest(to, m_username, "REFER", callId, MessageUtilities.generateCSeq(),
						m_localIpAddress, m_sipLayer.getListeningPort(), "UDP", "GarvoVia Call transfer");

		ToHeader toHeader = (ToHeader)refer.getHeader("To");
		toHeader.setTag(m_dialog.getRemoteTag());

		FromHeader fromHeader = (FromHeader)refer.getHeader("From");
		fromHeader.setTag(m_dialog.getLocalTag());

		SipURI requestURI = m_messageUtils.createRequestUri(referTo);
		Address address = m_messageUtils.getAddressFactory().createAddress(requestURI);
		ReferToHeader referHeader = m_messageUtils.getHeaderFactory().createReferToHeader(address);

		refer.addHeader(referHeader);

		ContactHeader contactHeader = m_messageUtils.createContactHeader(m_username, "UDP");
		refer.addHeader(contactHeader);

		m_log.doSummaryLog(refer.toString());
		m_referTransaction = m_sipLayer.getSipProvider().getNewClientTransaction(refer);
		m_referTransaction.sendRequest();
		m_log.doDebugLog("Message sent");
		m_dialog = m_referTransaction.getDialog();
		m_log.doSummaryLog("Dialog state:" + m_dialog.getState());
	}
}
