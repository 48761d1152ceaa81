package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.call.base.Call;
import com.garvovia.echovoicemail.call.dtmf.DtmfProcessor;
import com.garvovia.echovoicemail.conference.ConferenceManager;
import com.garvovia.echovoicemail.conference.ConferenceRoom;
import com.garvovia.echovoicemail.conference.ConferenceRoomFactory;
import com.garvovia.echovoicemail.conference.xml.ConferenceEvent;
import com.garvovia.echovoicemail.configuration.profiles.ConferenceProfile;
import com.garvovia.echovoicemail.core.ICallEndListener;
import com.garvovia.echovoicemail.protocol.sip.IDialogMessageProcessor;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.echovoicemail.utilities.ITextToSpeechProcessor;
import com.garvovia.media.DtmfType;
import com.garvovia.media.Treatment;
import com.garvovia.shared.logs.ServiceTypes;
import com.garvovia.shared.protocol.sip.MessageUtilities;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaConference;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaMessage;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaParticipant;
import com.sun.voip.DtmfListener;
import com.sun.voip.TreatmentManager;

import java.io.IOException;
import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;

import javax.sdp.SdpException;
import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class ConferenceCall extends Call implements DtmfListener, IDialogMessageProcessor
{
	/**
	 * -1 means no conference ID is known yet; start() then treats the caller as DTMF access, and
	 * the conference header leaves out the ID.
	 */
	private int m_conferenceId = -1;		// default conference ID is -1

	/**
	 * Counts conference lookups that found no conference. At 5 the caller gets the try-again
	 * prompt and further DTMF is ignored.
	 */
	private int m_incorrectIdAttempts = 0;

	/**
	 * Once set, dtmfDetected drops every key.
	 */
	private boolean m_maxIdAttemptsReached;

	private String m_hash;

	private String m_localId;

	private String m_participantId;

	private ConferenceProfile m_conferenceTag;

	private Treatment m_errorTreatment;
	private Treatment m_idIncorrectTreatment;
	private Treatment m_okTreatment;
	private Treatment m_conferenceStartedTreatment;
	private Treatment m_notActiveTreatment;
	private Treatment m_participantTreatment;
	private Treatment m_welcomeTreatment;
	private Treatment m_enterIdTreatment;
	private Treatment m_byeAudioFileTreatment;
	private Treatment m_tryAgainTreatment;
	private Treatment m_fullTreatment;

	/**
	 * Set after any lookup that finds the conference, even one not yet started, so later keys are
	 * ignored.
	 */
	private boolean m_correctIdAlreadyEntered;

	private DtmfProcessor m_dtmfProcessor;

	private CallTimeTimerTask m_callTimerTask;
	private WaitingTimerTask m_waitingTimerTask;

	private CallSource m_callSource;

	public static HeaderFactory m_headerFactory;

	/**
	 * We define four types of call sources: 
	 * 1. the web phone user - user joins directly from the web browser. We already know which conference to join.
	 * 2. directly from the phone. We already know which conference to join.
	 * 3. IVR access scenario - entering the conference by pressing number keys
	 * 4. unknown call source.
	 *
	 */
	public enum CallSource 
	{
		WebPhone,DirectAccess,DtmfAccess,Unknown
	}

	public ConferenceCall(ConferenceProfile tag, SipLayer sipLayer, 
		MessageUtilities messageUtils, ServerTransaction st, Request request, 
		String localIP, String username, String localID, 
		int conferenceID, String participantId, ICallEndListener endListener, 
		ITextToSpeechProcessor textToSpeechProcessor, String lameDestination)
	throws SipException, SdpException
	{
		super(tag, sipLayer, messageUtils, st, request, localIP, username, endListener,
			textToSpeechProcessor, lameDestination, ServiceTypes.conference);
		m_localId = localID;
		m_hash = computeHash(localID);
		m_conferenceId = conferenceID;
		m_participantId = participantId;
		m_conferenceTag = tag;
		// Stays Unknown unless setWebPhoneCall runs before start(); start() turns Unknown into
		// DirectAccess.
		m_callSource = CallSource.Unknown;
	}

	/**
	 * Must succeed before start(). The 200 OK answers the original INVITE with our SDP, the
	 * participant header and, through create200OK, the conference header.
	 */
	public void initialize() throws IOException, ParseException, SipException,
		InvalidArgumentException
	{
		// initialize the media manager and answer the invite
		boolean result = initializeMediaManager();

		if (result)
		{
			try
			{
				m_mediaManager.setRemoteSdpData(new String(m_invite.getRawContent()));

				m_sentSdp = m_mediaManager.generateSdp(true);

				Response response = create200OK();

				XGarvoViaParticipant participant = new XGarvoViaParticipant();
				participant.setId(m_participantId);
				response.addHeader(participant);

				m_log.doSummaryLog(response.toString());

				sendResponse(m_inviteServerTransaction, response);
			}
			catch (ParseException ex)
			{
				throw new IOException("Cannot parse remote SDP body", ex);
			}
		}
		else
		{
			throw new IOException("Unable to find suitable port for media manager");
		}
	}

	public void start() throws IOException
	{
		m_log.doSummaryLog("Conference call started");
		// The processor is created here, so checkConferenceID and playTreatment must not run
		// before start().
		m_dtmfProcessor = new DtmfProcessor("#", m_log);

		// simple check to see if we knew the conference ID from the previous screen 
		if (m_conferenceId == -1)
		{
			m_callSource = CallSource.DtmfAccess;
		}

		if (m_callSource == CallSource.Unknown)
			m_callSource = CallSource.DirectAccess;

		// One second of comfort noise is played first. Its completion in treatmentDoneNotification
		// starts the whole prompt flow.
		m_silenceTreatment = new Treatment("comfort_noise.1s.au", System.currentTimeMillis(), 0);
		m_mediaManager.playTreatment(m_silenceTreatment, this);

		m_mediaManager.start();
		m_mediaManager.addDtmfListener(this);
	}

	/**
	 * Works out the next step from which stored treatment just finished, so every prompt that
	 * leads on must be kept in its field. Files joined with ';' form one treatment and report
	 * completion once.
	 */
	public void treatmentDoneNotification(TreatmentManager treatmentManager)
	{
		// TODO: rewrite with states?
		super.treatmentDoneNotification(treatmentManager);
		Treatment treatment = treatmentManager.getTreatment();

		m_log.doSummaryLog(String.format("Treatment %s finished playing", treatment));

		// main conference flow: welcome user and then play please enter audio file
		if (treatment.equals(m_silenceTreatment))
		{
			switch (m_callSource)
			{
				case DtmfAccess:
					m_log.doSummaryLog(String.format("DTMF access, welcoming caller and asking for enter ID", treatment));
					// Welcome and enter-ID form one treatment, so the inactivity timer starts only
					// after both have played.
					m_enterIdTreatment = playTreatment(String.format("%s;%s", m_conferenceTag.getWelcomeAudioFile(), m_conferenceTag.getEnterIdAudioFile()));
					break;
				default:
					m_log.doSummaryLog(String.format("Checking the conference Id %d", m_conferenceId));
					checkConferenceIdAndPlayTreatment(this.m_conferenceId);
					break;
			}
		}
		else if (treatment.equals(m_welcomeTreatment))
		{
			// welcome finished, check the conference ID
			checkConferenceIdAndPlayTreatment(this.m_conferenceId);
		}
		// enter ID audio file has finished, reset the inactivity timer
		else if (treatment.equals(m_enterIdTreatment))
		{
			scheduleInactivityTimerTask();
		}
		// incorrect ID audio file has finished, ask for the ID again
		else if (treatment.equals(m_idIncorrectTreatment))
		{
			cancelInactivityTimerTask();
			m_enterIdTreatment = playTreatment(m_conferenceTag.getEnterIdAudioFile());
		}
		// try again audio file played, end the conference call
		else if (treatment.equals(m_tryAgainTreatment))
		{
			m_log.doSummaryLog("Ending conference call, because of incorrect input or server is busy");
			m_callEndListener.endCall(this.getKey());
		}
		// waiting for conference to start/join, play beep 
		else if(treatment.getFile().equalsIgnoreCase("dtmfpound.au"))
		{
			this.scheduleWaitingTimerTask();
		}
		// conference is not active, play beep sound every 30 seconds, waiting for conference
		else if (treatment.equals(m_notActiveTreatment))
		{
			this.scheduleWaitingTimerTask();
		}
		else if (treatment.equals(m_okTreatment) || treatment.equals(m_conferenceStartedTreatment))
		{
			m_participantTreatment = playTreatment(this.getNumberOfParticipantsAudio());
		}
		// number of participant audio finished playing, time to transfer the call to the background call
		else if (treatment.equals(m_participantTreatment))
		{
			m_log.doSummaryLog("Call joined to conference");
			// Cancelling the Timer also drops any pending waiting task. The field is cleared so
			// the schedule methods build a new Timer.
			cancelTimer();
			try
			{
				m_mediaManager.stop();
			}
			catch (IOException ie)
			{
				m_log.doErrorLog("Cannot stop the media manager");
			}

			// Media now goes to the conference room's background call through the re-INVITE below.
			m_mediaManager = null;
			try
			{
				m_log.doSummaryLog("Sending re-invite");
				this.createAndSendReInvite();
			}
			catch (Exception e)
			{
				m_log.doErrorLog("Cannot send re-invite to " + m_from + ".", e);
				// The media is stopped, so no error prompt can be played: the call ends at once.
				m_callEndListener.endCall(this.getKey());
			}
		}
		// error message played (server error probably), end the conference call
		else if (treatment.equals(m_errorTreatment))
		{
			m_log.doSummaryLog("Ending conference call due to an Error");
			m_callEndListener.endCall(this.getKey());
		}
		else if (treatment.equals(m_byeAudioFileTreatment))
		{
			m_log.doSummaryLog("Ending conference call because Conference has been closed");
			m_callEndListener.endCall(this.getKey());
		}
	}

	/**
	 * Returns assigned conference ID
	 * @return
	 */
	public int getConferenceId()
	{
		return this.m_conferenceId;
	}

	public void setConferenceId(int conferenceId)
	{
		this.m_conferenceId = conferenceId;
	}

	public String getCallId()
	{
		return this.m_dialog.getCallId().getCallId();
	}

	public String getParticipantId()
	{
		return this.m_participantId;
	}

	/**
	 * This method is used for sending a re-invite to the caller. Here we
	 * transfer the call to the appropriate background call.
	 * 
	 * @throws SipException
	 * @throws ParseException
	 * @throws InvalidArgumentException
	 */
	public void createAndSendReInvite() throws SipException, ParseException, 
		InvalidArgumentException
	{
		// The re-INVITE carries the room's shared SDP and action "merge", so the caller's media
		// moves to the room. m_conferenceId must name an existing room.
		Request invite = this.m_dialog.createRequest("INVITE");

		// extract shared SDP from the conference room and use it for the re-invite
		byte[] content = ConferenceRoomFactory.getInstance().
			getConferenceRoom(m_conferenceId).getSharedSdp().getBytes();

		ContentTypeHeader contentTypeHeader = m_messageUtils.
			getHeaderFactory().createContentTypeHeader("application", "sdp");

		invite.setContent(content, contentTypeHeader);

		XGarvoViaConference garvoVia = createXGarvoViaConferenceHeader();
		garvoVia.setAction("merge");

		invite.setHeader(garvoVia);

		ContactHeader contactHeader = m_messageUtils.createContactHeader(m_username, "udp");
		invite.setHeader(contactHeader);

		ClientTransaction ct = m_sipLayer.getSipProvider().getNewClientTransaction(invite);
		this.m_dialog.sendRequest(ct);

		this.m_log.doSummaryLog("Re-invite sent");
		m_log.doSummaryLog(invite.toString());
		m_log.doSummaryLog("Dialog state:" + this.m_dialog.getState());

		// add the current dialog as handler for the message notifications
		this.m_sipLayer.addDialogCallback(this.getCallId(), this);
	}

	/**
	 * Failures are logged and not thrown to the caller.
	 */
	public void sendMessage(String fromParticipantId, String message, boolean isPrivate)
	{
		try
		{
			Request messageRequest = this.m_dialog.createRequest("MESSAGE");
			ContentTypeHeader contentTypeHeader = 
				m_messageUtils.createContentTypeHeader("text", "plain");
			messageRequest.setContent(message, contentTypeHeader);
			XGarvoViaMessage messageHeader = new XGarvoViaMessage();
			messageHeader.setToId("recipient");
			messageHeader.setFromId(fromParticipantId);
			messageRequest.addHeader(messageHeader);

			messageHeader.setIsPrivate(isPrivate);

			ClientTransaction ct = m_sipLayer.getSipProvider().getNewClientTransaction(messageRequest);
			m_dialog.sendRequest(ct);
		}
		catch (Exception e)
		{
			m_log.doErrorLog("Unable to send a message", e);
		}
	}

	public void sendAck() throws InvalidArgumentException,
		SipException
	{
		m_log.doSummaryLog("sending ACK");
		// The dialog's local sequence number is the CSeq of the last request sent, so the ACK
		// matches the re-INVITE.
		Request ack = m_dialog.createAck(m_dialog.getLocalSeqNumber());
		m_log.doSummaryLog(ack.toString());
		m_dialog.sendAck(ack);
	}

	/**
	 * Plays the error file; its completion ends the call.
	 */
	public void timerFired() throws IOException
	{
		m_log.doSummaryLog("Timer fired");
		m_errorTreatment = this.playTreatment(m_conferenceTag.getErrorAudioFile());
	}

	public synchronized void dtmfDetected(String keys, DtmfType type)
	{
		// 	ignore already processed conference IDs
		if (this.m_correctIdAlreadyEntered || m_maxIdAttemptsReached)
		{
			return;
		}

		// restart the inactivity timer
		cancelInactivityTimerTask();
		scheduleInactivityTimerTask();

		this.m_dtmfProcessor.processDtmf(keys, type);
		String detectedKeys = null;

		if ((detectedKeys = this.m_dtmfProcessor.getDetectedKeys()) != null)
		{
			// -1 from the conversion counts as a bad entry. It overwrites the field without using
			// up one of the 5 lookup attempts.
			this.m_conferenceId = this.m_dtmfProcessor.convertKeysToInteger(detectedKeys);
			if (this.m_conferenceId != -1)
			{
				// success
				this.m_log.doSummaryLog(String.format("Dialed conference ID is %d", m_conferenceId));
				// check the conference and continue
				checkConferenceIdAndPlayTreatment(m_conferenceId);
			}
			else
			{
				// conference ID is incorrect
				m_idIncorrectTreatment = playTreatment(m_conferenceTag.getIdIncorrectAudioFile());
				// discard entered digits and start from beginning
				m_dtmfProcessor.reset();
			}
		}
	}

	/**
	 * Plays a treatment specified by the audioFile
	 * @param audioFiles
	 * @return
	 */
	public Treatment playTreatment(String audioFiles)
	{
		this.m_log.doSummaryLog(String.format("Currently playing in conference call: %s", audioFiles));
		String treatment = audioFiles;
		// Besides checking, this resets the DTMF processor when the conference is not found. So
		// any prompt played for an unknown ID also discards the digits entered so far.
		if (this.checkConferenceID(m_conferenceId))
		{
			// try to retrieve current conference state and replace %participants% with correct value
			String participants = "0";
			try
			{
				participants = Integer.toString(ConferenceRoomFactory.getInstance().getConferenceRoom(m_conferenceId).getNumberOfCalls());
			}
			catch (Exception e)
			{
				m_log.doErrorLog("Unable to retrieve number of participants, defaulting to 0", e);
			}
			// Case-insensitive, so %Participants% is replaced too. If the count cannot be read, 0
			// is used; if the ID is not valid, the text is passed on unchanged.
			treatment = audioFiles.replaceAll("(?i)%participants%", participants);
			m_log.doSummaryLog(String.format("There are %s participants in the conference", participants));
		}
		return super.playTreatment(treatment);
	}

	/**
	 * Transfers the call to the background call.
	 */
	public void transferCall()
	{
		// The caller has been waiting for the conference to start; stop the beeps before joining.
		cancelWaitingTimerTask();
		ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(this.m_conferenceId);

		try
		{
			cRoom.initBackgroundCall(m_sipLayer, m_messageUtils, m_localIpAddress, m_username, m_localId);
		}
		catch (Exception e)
		{
			m_log.doErrorLog("Could not initialize the background call", e);
		}

		// play welcome to the conference audio file and continue
		m_okTreatment = playTreatment(m_conferenceTag.getOkAudioFile());

	}

	public void processRinging(ResponseEvent evt)
	{
	}

	public void processSessionProgress(ResponseEvent evt)
	{
	}

	public void processInviteOK(ResponseEvent evt)
	{
		try
		{
			// send ACK back to server
			this.sendAck();
		}
		catch (Exception e)
		{
			this.m_log.doErrorLog("Could not send the ACK", e);
		}
	}

	public void processRedirection(ResponseEvent evt)
	{
	}

	public void processClientError(ResponseEvent evt)
	{
	}

	public void processBye(RequestEvent evt, ServerTransaction st)
	{
	}

	public void processByeOK(ResponseEvent evt)
	{
	}

	public void processError(ResponseEvent evt)
	{
	}

	/**
	 * Returns true if the web client connected to this conference call
	 * @return
	 */
	public boolean isWebPhoneCall()
	{
		return m_callSource == CallSource.WebPhone;
	}

	/**
	 * Sets the type of call user used to join this conference
	 * @param isWebPhoneCall
	 */
	public void setWebPhoneCall(boolean isWebPhoneCall)
	{
		m_callSource = isWebPhoneCall ? CallSource.WebPhone : CallSource.Unknown;
	}

	@Override
	protected Response create200OK() throws ParseException
	{
		Response response = super.create200OK();
		response.setHeader(createXGarvoViaConferenceHeader());
		return response;
	}

	/**
	 * Returns a header that can be used for SIP messages for conference call.
	 * @return
	 * @throws ParseException
	 */
	private XGarvoViaConference createXGarvoViaConferenceHeader() throws ParseException
	{
		XGarvoViaConference garvoviaHeader = new XGarvoViaConference();
		garvoviaHeader.setHash(m_hash);
		// Default action. The re-INVITE changes it to "merge" on its own copy.
		garvoviaHeader.setAction("none");
		if (m_conferenceId != -1)
		{
			garvoviaHeader.setId(m_conferenceId);
		}
		return garvoviaHeader;
	}

	private int getNumberOfParticipants()
	{
		return ConferenceRoomFactory.getInstance().getConferenceRoom(m_conferenceId).getNumberOfCalls();
	}

	private String getNumberOfParticipantsAudio()
	{
		Integer numberOfParticipants = getNumberOfParticipants();
		String result;

		// Counts 1 to 5 map to indexes 0 to 4; for example, 3 participants selects index 2. Above
		// 5, a single "more" file is used.
		if (numberOfParticipants <= 5)
		{
			result = m_conferenceTag.getNewParticipantAudio(numberOfParticipants - 1);
		}
		else
		{
			result = m_conferenceTag.getNewParticipantAudioMore();
		}

		return result;
	}

	private boolean checkConferenceID(int confID)
	{
		// check if entered value is a valid ID
		boolean isCorrect = false;
		if (confID != -1)
		{
			ConferenceEvent conferenceEvent = null;
			try
			{
				conferenceEvent = ConferenceManager.getInstance().getConference(confID);

				if (conferenceEvent == null)
				{
					m_dtmfProcessor.reset();
					isCorrect = false;
				}
				else
				{
					isCorrect = true;
				}
			}
			catch (IOException e)
			{
				this.m_log.doSummaryLog(String.format("Conference with id %d does not exist or is currently not available", m_conferenceId));
				m_dtmfProcessor.reset();
			}
		}
		return isCorrect;
	}

	/**
	 * Simply checks if the entered conference ID is correct. If yes, process it
	 * correctly.
	 * 
	 * @param confID
	 */
	private void checkConferenceIdAndPlayTreatment(int confID)
	{
		// Both timers are stopped first so no timeout or beep fires over the prompt that follows.
		cancelInactivityTimerTask();
		cancelWaitingTimerTask();
		ConferenceEvent conferenceEvent = null;
		try
		{
			conferenceEvent = ConferenceManager.getInstance().getConference(confID);
			if (conferenceEvent != null)
			{
				processCorrectId(conferenceEvent);
				m_correctIdAlreadyEntered = true;
			}
			else
			{
				m_incorrectIdAttempts++;

				// Attempts 1 to 4 replay the incorrect-ID prompt; the 5th plays try-again, which
				// ends the call.
				if (m_incorrectIdAttempts < 5)
				{
					processIncorrectId();
				}
				else
				{
					m_maxIdAttemptsReached = true;
					processIdMaxAttempts();
				}
			}

		}
		catch (IOException e)
		{
			this.m_log.doSummaryLog(String.format("Conference with id %d does not exist or is currently not available", confID));
			// conf not available
			m_errorTreatment = playTreatment(m_conferenceTag.getErrorAudioFile());
		}
	}

	private void processIncorrectId()
	{
		switch(m_callSource) 
		{
			case DtmfAccess:
				// if entered ID was incorrect, reset it and play error audiofile
				m_idIncorrectTreatment = playTreatment(m_conferenceTag.getIdIncorrectAudioFile());
				break;
			case DirectAccess:
				m_log.doSummaryLog("user used incorrect ID, playing an error message");
				// Direct and web phone callers cannot type a new ID, so a wrong ID always ends the
				// call.
				m_tryAgainTreatment = playTreatment(String.format("%s;%s;%s", m_conferenceTag.getWelcomeAudioFile(), m_conferenceTag.getIdIncorrectAudioFile(), m_conferenceTag.getTryAgainAudioFile()));
				break;
			case WebPhone:
				m_tryAgainTreatment = playTreatment(String.format("%s;%s", m_conferenceTag.getErrorAudioFile(), m_conferenceTag.getTryAgainAudioFile()));
				break;
			default:
				m_log.doErrorLog("Unknown call source");
		}
				
	}

	private void processIdMaxAttempts()
	{
		m_tryAgainTreatment = playTreatment(m_conferenceTag.getTryAgainAudioFile());
	}

	private boolean conferenceIsFull()
	{
		boolean isFull = false;
		int maxUsers = m_conferenceTag.getMaxUsers();
		// 0 means no limit. The count includes this call once it has been added, so with a maximum
		// of 10, 10 calls fit and 11 is full.
		if (maxUsers != 0)
		{
			int numberOfParticipants = getNumberOfParticipants();
			isFull = numberOfParticipants > maxUsers;
			m_log.doSummaryLog(String.format("There are %d participants and maximal capacity is %d", numberOfParticipants, maxUsers));
		}
		return isFull;
	}

	private void playConferenceIsFull()
	{
		m_tryAgainTreatment = playTreatment(String.format("%s;%s", m_conferenceTag.getConferenceFullAudioFile(), m_conferenceTag.getTryAgainAudioFile()));
	}

	private void setTreatmentForCorrectId(boolean organizer)
	{
		// Play the treatment for the correct ID
		switch(m_callSource) 
		{
			case DtmfAccess:
				if (conferenceIsFull())
				{
					playConferenceIsFull();				
				}
				else
				{
					m_okTreatment = playTreatment(m_conferenceTag.getOkAudioFile());
				}
				break;
			case DirectAccess:
				if (conferenceIsFull())
				{
					playConferenceIsFull();				
				}
				else
				{
					m_okTreatment = playTreatment(String.format("%s;%s", m_conferenceTag.getWelcomeAudioFile(), m_conferenceTag.getOkAudioFile()));
				}
				break;
			case WebPhone:
				// The organizer skips the capacity check.
				if (organizer)
				{
					m_conferenceStartedTreatment = playTreatment(m_conferenceTag.getConferenceStartedAudioFile());			
				}
				else
				{
					if (conferenceIsFull())
					{
						playConferenceIsFull();				
					}
					else
					{
						m_participantTreatment = playTreatment(String.format("%s;%s", m_conferenceTag.getWelcomeAudioFile(), getNumberOfParticipantsAudio()));				
					}
				}
				break;
			default:
				m_log.doErrorLog("Unknown call source");
		}
	}
	/**
	 * User has entered a correct ID
	 * 1. check if conference is already started or not
	 * 1.1 if conference has started, then initialize the background call, add this call to the room
	 * and play an audio file depending on the user access method
	 * 1.2 if conference has not started
	 * 	   a. web phone call of the organizer - play error and try again audio files
	 *     b. otherwise we play:
	 *        - this conference is not yet active 
	 *        - we play beep sound to inform the user of possible further pauses in media stream.
	 */
	private void processCorrectId(ConferenceEvent conferenceEvent)
	{
		boolean organizer = false;
		String organizerEmail = conferenceEvent.getOrganizer();
		// The organizer is recognised by comparing the organizer e-mail with the From value,
		// ignoring case.
		organizer = (organizerEmail != null && organizerEmail.equalsIgnoreCase(m_from));
				
		if (conferenceEvent.isStarted())
		{
			m_log.doSummaryLog("Conference is started, processing correct id");
			ConferenceRoom conferenceRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(m_conferenceId);
			try
			{
				conferenceRoom.initBackgroundCall(m_sipLayer, m_messageUtils, m_localIpAddress, m_username, m_localId);
				// The call is added before the prompt is chosen, so the participant count and the
				// capacity check include this caller.
				conferenceRoom.addCall(this);
				setTreatmentForCorrectId(organizer);
			}
			catch (Exception e)
			{
				m_log.doErrorLog("Could not initialize the background call", e);
				m_errorTreatment = playTreatment(m_conferenceTag.getErrorAudioFile());
			}
		}
		else 
		{
			// the conferences has not yet started
			if (isWebPhoneCall() && organizer)
			{
				m_log.doSummaryLog("WebPhone call of the organizer's realm, but conference is not started!");
				m_tryAgainTreatment = playTreatment(String.format("%s;%s", m_conferenceTag.getErrorAudioFile(), m_conferenceTag.getTryAgainAudioFile()));
			}
			else
			{
				m_log.doSummaryLog("The conference is not active yet, play a beep every thirty seconds.");
				// When this finishes, the beep loop starts and runs until transferCall cancels it.
				m_notActiveTreatment = playTreatment(m_conferenceTag.getNotActiveAudioFile());
			}
		}
	}

	private void scheduleInactivityTimerTask()
	{
		if (m_callTimer == null)
			m_callTimer = new Timer();

		// A TimerTask cannot be scheduled twice, so a new one is made each time; a pending one is
		// cancelled first, as it could not be cancelled once its reference is overwritten.
		cancelInactivityTimerTask();
		m_callTimerTask = new CallTimeTimerTask();
		m_log.doSummaryLog("setting up the inactivity timer task " + m_callTimerTask);
		// 60 seconds
		m_callTimer.schedule(m_callTimerTask, 60 * 1000);
	}

	private void cancelInactivityTimerTask()
	{
		if (m_callTimerTask != null)
		{
			m_log.doSummaryLog("cancelling the inactivity timer task " + m_callTimerTask);
			m_callTimerTask.cancel();
			// Cleared so a second cancel does nothing.
			m_callTimerTask = null;
		}
	}

	private void scheduleWaitingTimerTask()
	{
		m_log.doDebugLog("setting up the waiting timer task");

		if (m_callTimer == null)
			m_callTimer = new Timer();

		m_waitingTimerTask = new WaitingTimerTask();
		// 30 seconds
		m_callTimer.schedule(m_waitingTimerTask, 30 * 1000);
	}

	private void cancelWaitingTimerTask()
	{
		if (m_waitingTimerTask != null)
		{
			m_log.doDebugLog("cancelling the waiting timer task");
			m_waitingTimerTask.cancel();
			m_waitingTimerTask = null;
		}
	}

	/**
	 * Plays a maintenance beep while the caller waits for the conference.
	 *
	 */
	class WaitingTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			try
			{
				m_log.doExtendedLog("Maintenance beep");
				// Played straight on the media manager, so %participants% is not replaced and the
				// treatment is not stored.
				m_mediaManager.playTreatment(new Treatment("dtmfpound.au", System.currentTimeMillis(), 0), ConferenceCall.this);
			}
			catch (IOException e)
			{
				m_log.doErrorLog("Cannot play the beep sound", e);
			}
		}
	}

	/**
	 * Cancels the inactivity timer task and the call timer.
	 */
	private void cancelTimer()
	{
		cancelInactivityTimerTask();
		if (m_callTimer != null)
			m_callTimer.cancel();
		m_callTimer = null;
	}
}
