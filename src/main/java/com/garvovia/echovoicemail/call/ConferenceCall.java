package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.call.base.Call;
import com.garvovia.echovoicemail.call.dtmf.DtmfProcessor;
import com.garvovia.echovoicemail.conference.ConferenceManager;
import com.garvovia.echovoicemail.conference.ConferenceRoom;
import com.garvovia.echovoicemail.conference.ConferenceRoomFactory;
import com.garvovia.echovoicemail.conference.xml.ConferenceEvent;
import com.garvovia.echovoicemail.configuration.SettingsDefault;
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
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sdp.SdpException;
import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Represents a conference call.
 */
public class ConferenceCall extends Call implements DtmfListener, IDialogMessageProcessor {

	/**
	 * Number of allowed incorrect conference ID attempts
	 * */
	private static final int MAX_ID_INCORRECT_ATTEMPTS = 5;

	/**
	 * Conference id that is taken from SIP call X-GarvoVia-Conference header
	 */
	private int m_conferenceId = -1;
	/**
	 * Hash computed from the local ID
	 */
	private String m_hash;
	/**
	 * Local identification of the call's owner
	 */
	private String m_localId;
	
	private String m_participantId;

	/**
	 * This counts failed lookups of the entered ID and is compared with MAX_ID_INCORRECT_ATTEMPTS.
	 */
	private int m_incorrectIdAttempts = 0;
	/**
	 * This is set once the attempt limit is reached. After that, DTMF input is ignored.
	 */
	private boolean m_maxIdAttemptsReached = false;

	/**
	 * Video-only call flag
	 */
	private boolean m_videoOnly = false;

	/**
	 * Conference profile with the audio files and settings
	 * */
	private ConferenceProfile m_conferenceTag;

	/**
	 * Each field holds the last prompt started for its step, and its completion is matched in
	 * treatmentDoneNotification.
	 */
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
	
	private boolean  m_correctIdAlreadyEntered = false;
	
	private DtmfProcessor m_dtmfProcessor;
	private CallTimeTimerTask m_callTimerTask;
	private WaitingTimerTask m_waitingTimerTask;
	private CallSource m_callSource;
	public static HeaderFactory m_headerFactory;
	public static enum CallSource {	WebPhone, DirectAccess, DtmfAccess, Unknown	}
	
	
	/**
	 * Create a new conference call.
	 * 
	 * @param profile
	 *            conference profile
	 * @param sipLayer
	 *            handles SIP communication
	 * @param messageUtils
	 *            Used to create SIP messages
	 * @param st
	 *            Current server transaction
	 * @param request
	 *            Current invite
	 * @param localIP
	 *            Local IP for SIP communication
	 * @param localID
	 *            Local identification of call's owner - used to compute the hash
	 * @param endListener
	 *            class that will handle ending of call.
	 * */
	public ConferenceCall(ConferenceProfile profile, SipLayer sipLayer, MessageUtilities messageUtils, ServerTransaction st,
			Request request, String localIP, String username, String localID, int conferenceID, String participantId, ICallEndListener endListener, ITextToSpeechProcessor ttsProcessor, String lameDestination, boolean videoOnly) throws SipException, SdpException {

		super(profile, sipLayer, messageUtils, st, request,  localIP, username, endListener, ttsProcessor, lameDestination, ServiceTypes.conference, videoOnly);

		m_localId = localID;
		// This hash is sent in every X-GarvoVia-Conference header built by this call.
		m_hash = computeHash(m_localId);
		m_conferenceId = conferenceID;
		m_participantId = participantId;
		m_conferenceTag = profile;

		m_videoOnly = videoOnly;
		m_callSource = CallSource.Unknown;
	}

	/**
	 * Swaps the sendonly and recvonly direction attributes in the SDP.
	 */
	private String swapRcvSendInSdp( String video_sdp )
	{
		String
			SDP_SENDONLY = "a=sendonly",
			SDP_RECVONLY = "a=recvonly";

		//invert send-receive direction
		if( video_sdp.indexOf( SDP_SENDONLY ) != -1 ) {
			// Only one direction is swapped. If both appear, every sendonly becomes recvonly and
			// the existing recvonly lines stay, so all end up recvonly.
			video_sdp = video_sdp.replace( SDP_SENDONLY, SDP_RECVONLY );
		} else if( video_sdp.indexOf( SDP_RECVONLY ) != -1 ) {
			video_sdp = video_sdp.replace( SDP_RECVONLY, SDP_SENDONLY );
		}

		return video_sdp;
	}
	
	private String getPayload(String remoteSdp, String protocol)
	{
		String payload = "";
		// The protocol text becomes part of the regular expression. The last matching rtpmap wins,
		// and an empty string is returned when none matches.
		Pattern pattern = Pattern.compile("a=rtpmap:(\\d+) " + protocol);
		Matcher matcher = pattern.matcher(remoteSdp);
		while ( matcher.find() ) {
			payload = matcher.group(1);
		}
		return payload;
	}
	
	/**
	 * Generates a random alphanumeric string of the given length.
	 */
	private String randomAlphaNumeric(int count)
	{
	   // Every character is ASCII, so the byte cast and decoding keep them as they are. A count of
	   // 0 gives an empty string.
	   String alphabet = "cdfghjmartinekblonpqsuvxyz0123456789CDFGHJMARTINEKBLONPQSUVXYZ";
	   byte[] random = new byte[count];
	   Random r = new Random();			
	   while ( count > 0 ) {
	      count--;
	      random[count] = (byte) alphabet.charAt( r.nextInt( alphabet.length() ) );
	   }
	   return new String(random);
	}
	
	private String getVideoSdp(boolean recvOnly)
	{
		String remoteSdp = new String( m_invite.getRawContent() );
		
		String
			direction = ( ( recvOnly == true ) ? "recvonly" : "sendonly" ),
			msid      = randomAlphaNumeric( 36 ),
			label     = "garvovia@v",
			cname     = randomAlphaNumeric( 16 ),
			ptn       = "100"
		;
		
		// The remote VP8 payload number is reused so both sides agree. "100" is kept only when the
		// offer has no VP8 rtpmap.
		Matcher m = Pattern.compile( "a=rtpmap:([0-9]+) VP8/90000" ).matcher( remoteSdp );
		if ( m.find() ) ptn = m.group( 1 );
		
		m_log.doSummaryLog( "Choosing payload type number: " + ptn );
		
		ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom( m_conferenceId );
		long[] ssrcs;
		
		if ( recvOnly == true )
		{
			long[]
					insource    = new long[2],
					outsource   = new long[2]
			;
			insource[0] = insource[1] = 0;
			
			m = Pattern.compile( "a=ssrc:([0-9]+)" ).matcher( remoteSdp );
			
			long ssrc = 0;
			for ( int i = 0; m.find() && ( i < 2 ); )
			{
				// Every "a=ssrc:" match is seven characters followed by digits, so substring(7)
				// leaves only the number. The loop keeps at most two distinct SSRCs and skips
				// repeats, because one source shows up on several attribute lines. A value of 0
				// matches the initial slots and is never taken.
				ssrc = Long.parseLong( m.group().substring( 7 ) );
				if ( ( ssrc != insource[0] ) && ( ssrc != insource[1] ) )
				insource[i++] = ssrc;
			}
			
			Random r = new Random();
			// These random values replace the remote SSRCs and are stored on the room, so later
			// sendonly answers announce the same pair.
			outsource[0] = Math.abs( r.nextInt() );
			outsource[1] = Math.abs( r.nextInt() );
			m_log.doSummaryLog( "Replacing SSRCs with " + outsource[0] + " (was " + insource[0] + ") " + outsource[1] + " (was " + insource[1] + ")" );
			cRoom.setSharingSources( outsource );
		
		} // endif( recvOnly == true )
		
		// For a sendonly answer these are the pair stored by the most recent recvonly answer in
		// this room. The recvonly branch above overwrites them first.
		ssrcs = cRoom.getSharingSources();
		m_log.doSummaryLog( "General sharing sources: " + ssrcs[0] + " " + ssrcs[1] );
		
			String sdp =
			  // version of protocol
				"v=0\n"
			// owner + origin
				+ "o=- 2000 1000 IN IP4 192.168.0.2\n"
			// session name
				+ "s=session\n"
			// connection data
				+ "c=IN IP4 192.168.0.2\n"
			// session time, 0 - no end
				+ "t=0 0\n"
				;
			// add BUNDLE group and media stream ID semantic for sending RTP stream
					if ( direction == "sendonly") sdp +=
				"a=group:BUNDLE video\n"
				+ "a=msid-semantic: WMS " + msid + "\n"
			;
			sdp +=
				// channel data
				// m=video <port> <transport> <payload format definition>
				"m=video 12002 RTP/AVP " + ptn + "\n"
				// a=<attribute name> - Feedback request for FIR packets
				+ "a=rtpmap:" + ptn + " VP8/90000\n"
				+ "a=rtcp-fb:" + ptn + " ccm fir\n"
				+ "a=rtcp-fb:" + ptn + " nack\n"
				+ "a=rtcp-fb:" + ptn + " nack pli\n"
				+ "a=setup:actpass\n"				
				+ "a=mid:video\n"
				+ "a=" + direction + "\n"
			;
			// FID ties both SSRCs into one flow under the same cname and msid. The receiver then
			// treats the second as belonging to the first.
			if ( direction == "sendonly") sdp +=
					"a=ssrc:" + ssrcs[0] + " cname:" + cname + "\n"
					+ "a=ssrc:" + ssrcs[0] + " msid:" + msid + " " + label + "\n"
					+ "a=ssrc:" + ssrcs[0] + " mslabel:" + msid + "\n"
					+ "a=ssrc:" + ssrcs[0] + " label:" + label + "\n"
					+ "a=ssrc:" + ssrcs[1] + " cname:" + cname + "\n"
					+ "a=ssrc:" + ssrcs[1] + " msid:" + msid + " " + label + "\n"
					+ "a=ssrc:" + ssrcs[1] + " mslabel:" + msid + "\n"
					+ "a=ssrc:" + ssrcs[1] + " label:" + label + "\n"
					+ "a=ssrc-group:FID " + ssrcs[0] + " " + ssrcs[1] + "\n"				
			;
			
			m_log.doSummaryLog( "Generated SDP: " + sdp );
			return sdp;
	}

	/**
	 * Initializes the media and sends 200 OK to accept the dialog.
	 */
	@Override
	public void initialize() throws IOException, ParseException,SipException, InvalidArgumentException {

		// A video-only call has no audio media manager. Every later use of m_mediaManager is
		// guarded by m_videoOnly.
		boolean mediaManagerInitialized = m_videoOnly || initializeMediaManager();
		if (mediaManagerInitialized) {
			try {				
				String remoteSdp = new String( m_invite.getRawContent() );
				if ( m_videoOnly == false ) {															
					m_mediaManager.setRemoteSdpData(remoteSdp);
					m_sentSdp = m_mediaManager.generateSdp(true);
					int videoPos = remoteSdp.indexOf("\nm=video ");
					// The answer takes the opposite direction to the offer. If the remote side
					// only receives, a sendonly section is built from the room's stored SSRCs.
					// Otherwise a recvonly section is built and the room gets new SSRCs. The index
					// test can never see 0, because the pattern begins with a newline.
					if ( videoPos > 0 ) m_sentSdp = m_sentSdp.trim() + getVideoSdp( remoteSdp.contains( "a=recvonly" ) == false );
				} else {
					// handle video only call
					m_sentSdp = getVideoSdp( remoteSdp.contains("a=recvonly") == false );
				}
				
				Response response = create200OK();
				XGarvoViaParticipant participant = new XGarvoViaParticipant();
				participant.setId(m_participantId);
				response.addHeader(participant);
				
				// A video-only answer echoes the request's reference header so the client can
				// match it to its request.
				if (m_videoOnly) {
					// add reference to original client message, used for identifying original request
					response.addHeader(m_invite.getHeader("X-GarvoVia-Reference"));
				}
				m_log.doSummaryLog("Created response, prepare to send:");
				m_log.doSummaryLog(response.toString());
				this.sendResponse(m_inviteServerTransaction, response);

				// Video-only calls play no prompts, so the merge INFO goes out right after the 200
				// OK.
				if (m_videoOnly)
					this.createAndSendInfo();				
			} catch (ParseException e) {
				throw new IOException("Cannot parse remote SDP body", e);
			}			
		} else {
			throw new IOException("Unable to find suitable port for media manager");
		}
	}

	/**
	 * Starts the conference call - determines the call source and, unless the
	 * call is video only, plays silence on the line, starts the media manager
	 * and listens for user input (using Dtmf).
	 */
	@Override
	public void start() throws IOException {
		m_log.doSummaryLog("Conference call started");

		m_dtmfProcessor = new DtmfProcessor("#", m_log);

		// if no conferenceID has been passed (in X-GarvoVia-Conference: id="" ) then the caller has to enter it via DTMF
		if (this.m_conferenceId == -1) {
			this.m_callSource = CallSource.DtmfAccess;
		}
		// When we got this far and callSource is Unknown, then it means the conference ID has be found. Set callSource to DirectAccess
		if (this.m_callSource == CallSource.Unknown) {
			this.m_callSource = CallSource.DirectAccess;
		}
		
		// The end of this silence prompt starts the whole prompt sequence in
		// treatmentDoneNotification. Video-only calls never play it.
		m_silenceTreatment = new Treatment(SettingsDefault.Call.SILENCE, System.currentTimeMillis(), 0);
		if (m_videoOnly == false) {
			// add silence (to play at the start), add this conference call as treatment done listener, then
			// start media manager as any other media manager over SIP call
			m_mediaManager.playTreatment(m_silenceTreatment, this);
			m_mediaManager.start();
			m_mediaManager.addDtmfListener(this);
		}
	}

	@Override
	public void treatmentDoneNotification(TreatmentManager treatmentManager) {
		super.treatmentDoneNotification(treatmentManager);
		Treatment treatment = treatmentManager.getTreatment();
		m_log.doSummaryLog(String.format("Treatment %s finished playing", treatment));
		// Each prompt is recognised by comparing the finished treatment with the fields that store
		// the last prompt started for each step. A new prompt must be assigned to the matching
		// field, or its end will not advance the call.
		if (treatment.equals(m_silenceTreatment)) {
			switch (m_callSource) {
			case DtmfAccess:
				// play a welcome message and enter ID for DTMF access
				m_log.doSummaryLog(String.format("DTMF access, welcoming caller and asking for enter ID", treatment));
				m_enterIdTreatment = playTreatment(String.format("%s;%s", m_conferenceTag.getWelcomeAudioFile(),
						m_conferenceTag.getEnterIdAudioFile()));
				break;
			default:
				m_log.doSummaryLog(String.format("Checking the conference Id %d", m_conferenceId));
				checkConferenceIdAndPlayTreatment(m_conferenceId);
				break;
			}
		} else if (treatment.equals(m_welcomeTreatment)) {
			checkConferenceIdAndPlayTreatment(m_conferenceId);
		} else if (treatment.equals(m_enterIdTreatment)) {
			// timer is activated when "enter conference ID" sound is played
			scheduleInactivityTimerTask();
		} else if (treatment.equals(m_idIncorrectTreatment)) {
			cancelInactivityTimerTask();
			// The inactivity timer is restarted when this enter-ID prompt ends.
			m_enterIdTreatment = playTreatment(m_conferenceTag.getEnterIdAudioFile());
		} else if ( treatment.equals(m_tryAgainTreatment) ) {
			// the try again message was played, end the call
			m_log.doSummaryLog("Ending conference call, because of incorrect input or server is busy");
			m_callEndListener.endCall(getKey());
		} else if (treatment.getFile().equalsIgnoreCase(SettingsDefault.Call.Conference.BEEP_SOUND)) {
			scheduleWaitingTimerTask();
		} else if (treatment.equals(m_notActiveTreatment)) {
			scheduleWaitingTimerTask();
		} else {
			if ( treatment.equals(m_okTreatment) || treatment.equals(m_conferenceStartedTreatment)) {

				// play the numberOfParticipant sound
				m_participantTreatment = playTreatment(getNumberOfParticipantsAudio());
			} else if (treatment.equals(m_participantTreatment)) {
				m_log.doSummaryLog("Call joined to conference");

				// The timer is cancelled before m_mediaManager is cleared, so WaitingTimerTask
				// cannot use the stopped or null manager afterwards.
				cancelTimer();

				try {
					if( m_videoOnly == false ) m_mediaManager.stop();
				} catch(IOException e) {
					m_log.doErrorLog("Cannot stop the media manager");
				}
				// From here on, prompts are no longer played on this call's own media.
				m_mediaManager = null;

				// send Info message to current call ID - specifying it will be merged into background call (conference Call)
				try {
					m_log.doSummaryLog("Sending info");
					this.createAndSendInfo();
					ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(m_conferenceId);
					sendInfo("Speakers: " + cRoom.getSpeakers());
				} catch (Exception e) {
					m_log.doErrorLog("Cannot send info to " + m_from + ".", e);
					// The media is stopped, so no error prompt can be played: the call ends at once.
					m_callEndListener.endCall(getKey());
				}

			} else if (treatment.equals(m_errorTreatment)) {
				m_log.doSummaryLog("Ending conference call due to an Error");
				m_callEndListener.endCall(getKey());
			} else if (treatment.equals(m_byeAudioFileTreatment)) {
				m_log.doSummaryLog("Ending conference call because Conference has been closed");
				m_callEndListener.endCall(getKey());
			}
		}
	}

	/**
	 * Get conference id
	 */
	public int getConferenceId() {
		return m_conferenceId;
	}

	/**
	 * Set conference ID.
	 */
	public void setConferenceId(int conferenceId) {
		this.m_conferenceId = conferenceId;
	}

	/**
	 * Gets call Id for this call. Used te retrieve SIP call Id
	 */
	public String getCallId()
	{
		return m_dialog.getCallId().getCallId();
	}
	
	public String getParticipantId()
	{
		return m_participantId;
	}

	/**
	 * Create and send INFO with X-GarvoVia-Conference header and action merge.
	 * Takes current callID and sends it to background conference call, where
	 * conference id is used.
	 * 
	 * @throws InvalidArgumentException
	 * @throws ParseException
	 * @throws SipException
	 */
	public void createAndSendInfo() throws SipException, ParseException, InvalidArgumentException {
		String to = m_profile.getParentSettings().getRegistrar();
		CallIdHeader callId = m_dialog.getCallId();

		// This request goes outside the dialog, with a fresh Call-ID, to the registrar. It carries
		// this dialog's Call-ID in the header with action merge.
		Request info = m_messageUtils.createRequest(to, m_username, Request.INFO, m_sipLayer.getSipProvider()
				.getNewCallId(), MessageUtilities.generateCSeq(), m_localIpAddress, m_sipLayer.getListeningPort(),
				"UDP");

		XGarvoViaConference garvoVia = createXGarvoViaConferenceHeader();
		garvoVia.setAction("merge");
		garvoVia.setCallId(callId.getCallId());
		info.setHeader(garvoVia);

		ContactHeader contactHeader = m_messageUtils.createContactHeader(m_username, "udp");
		info.setHeader(contactHeader);

		// now we can send the INFO constructed
		ClientTransaction ct = m_sipLayer.getSipProvider().getNewClientTransaction(info);
		ct.sendRequest();
		m_log.doSummaryLog("INFO sent");
		m_log.doSummaryLog(info.toString());
		m_log.doSummaryLog("Dialog state:" + m_dialog.getState());
		// The callback is registered under this dialog's Call-ID, so responses such as the INVITE
		// OK handled in processInviteOK are sent to this call.
		m_sipLayer.addDialogCallback(this.getCallId(), this);
	}

	/**
	 * Send info message within current conversation
	 * 
	 * @param message
	 * @throws InvalidArgumentException
	 * @throws ParseException
	 * @throws SipException
	 */
	public void sendInfo(String message) throws SipException, ParseException, InvalidArgumentException {
		CallIdHeader callId = m_dialog.getCallId();
		Request info = m_dialog.createRequest("INFO");

		XGarvoViaConference garvoVia = createXGarvoViaConferenceHeader();
		garvoVia.setCallId(callId.getCallId());
		info.setHeader(garvoVia);
		
		ContactHeader contactHeader = m_messageUtils.createContactHeader(m_username, "udp");
		info.setHeader(contactHeader);

		// An empty message sends the INFO with no body.
		if (!message.isEmpty()) {
			ContentTypeHeader contentTypeHeader = m_messageUtils.createContentTypeHeader("text", "plain");
			info.setContent(message, contentTypeHeader);
		}

		// now we can send the INFO constructed
		ClientTransaction ct = m_sipLayer.getSipProvider().getNewClientTransaction(info);
		m_dialog.sendRequest(ct);
		m_log.doSummaryLog("INFO sent");
		m_log.doSummaryLog(info.toString());
		m_log.doSummaryLog("Dialog state:" + m_dialog.getState());
	}

	public void sendMessage(int conferenceId, String fromParticipantId, String message, boolean isPrivate)
	{
		try {
			Request messageRequest = m_dialog.createRequest("MESSAGE");
			
			ContentTypeHeader contentTypeHeader = m_messageUtils.createContentTypeHeader("text", "plain");
			messageRequest.setContent(message, contentTypeHeader);
			
			XGarvoViaMessage messageHeader = new XGarvoViaMessage();
			messageHeader.setToId("recipient");
			messageHeader.setFromId(fromParticipantId);
			messageHeader.setIsPrivate(isPrivate);
			messageRequest.addHeader(messageHeader);
			
			XGarvoViaConference conferenceHeader = new XGarvoViaConference();
			conferenceHeader.setId(conferenceId);
			messageRequest.addHeader(conferenceHeader);
			
			ClientTransaction ct = m_sipLayer.getSipProvider().getNewClientTransaction(messageRequest);
			m_dialog.sendRequest(ct);
		} catch (Exception e) {
			m_log.doErrorLog("Unable to send a message", e);			
		}	
	}

	/**
	 * Sends acknowledge. Usually as response to Invite ok. It takes the current
	 * dialog and last CSequence number, so it may be used in more situations.
	 * 
	 * @throws SipException
	 * @throws InvalidArgumentException
	 */
	public void sendAck() throws InvalidArgumentException, SipException {
		m_log.doSummaryLog("sending ACK");
		// The ACK reuses the dialog's current local CSeq number, so it matches the latest INVITE
		// sent in this dialog.
		Request ack = m_dialog.createAck(m_dialog.getLocalSeqNumber());
		m_log.doSummaryLog(ack.toString());
		m_dialog.sendAck(ack);
	}

	/**
	 * To be used if timer runs out (e.g. no input was entered in time).
	 * It plays the error audio file.
	 * 
	 * @throws IOException
	 */
	@Override
	public void timerFired() throws IOException {
		m_log.doSummaryLog("Timer fired");
		m_errorTreatment = playTreatment(m_conferenceTag.getErrorAudioFile());
	}
	
	/**
	 * This method is responsible for processing detected dtmf events, concretely, extracting
	 * conferenceID from a correct sequence.
	 */
    @Override
	public synchronized void dtmfDetected(String keys, DtmfType type) {
    	
    	// Once an ID has been accepted or the attempts have run out, DTMF no longer changes
    	// anything.
    	if(m_correctIdAlreadyEntered || m_maxIdAttemptsReached)
			return;
    	
		// Every key press restarts the 60-second inactivity window.
		cancelInactivityTimerTask(); // cancel timer, we are extracting conference ID now!
		scheduleInactivityTimerTask(); // schedule call end when user doesn't make any additional input	
		this.m_dtmfProcessor.processDtmf(keys, type); // extract keys from currently pressed DTMFs
		String detectedKeys = null;
		if ((detectedKeys = this.m_dtmfProcessor.getDetectedKeys()) != null) {
			// A -1 result marks input that could not be converted. It also clears the stored ID,
			// so headers leave out the id and playTreatment skips the participants macro.
			this.m_conferenceId = m_dtmfProcessor.convertKeysToInteger(detectedKeys);
			if (m_conferenceId != -1) {
				this.m_log.doSummaryLog(String.format("Dialed conference ID is %d", this.m_conferenceId));
				checkConferenceIdAndPlayTreatment(this.m_conferenceId);
			} else {
				// wrong input was entered, play treatment that is taken from config and reset incoming dtmf keys (to be set once again)
				m_idIncorrectTreatment = playTreatment(m_conferenceTag.getIdIncorrectAudioFile());
				m_dtmfProcessor.reset();
			}
		}
	}
	
	/**
	 * Override of the original {@link Call#playTreatment(String)} method
	 * Before playing we are checking whether the conference id is correct. 
	 * If so, the %participants% macro in the audio files is replaced by
	 * the current number of participants.
	 */
	@Override
	public Treatment playTreatment( String audioFiles )
	{
		m_log.doSummaryLog( String.format( "Currently playing in conference call: %s", audioFiles ) );
		String treatment = audioFiles;
		// This runs a conference lookup on every prompt. While the ID is unknown, each lookup also
		// resets the DTMF processor, which drops keys typed so far.
		if ( checkConferenceID( m_conferenceId ) ) {
			String participants = "0";
			try {
				participants = Integer.toString( ConferenceRoomFactory.getInstance().getConferenceRoom( m_conferenceId ).getNumberOfCalls() );
			} catch ( Exception e ) {
				m_log.doErrorLog( "Unable to retrieve number of participants, defaulting to 0", e );
			}
			// The replacement is a plain decimal number, so replaceAll sees no group references.
			// The macro is matched without regard to case.
			treatment = audioFiles.replaceAll( "(?i)%participants%", participants );
			m_log.doSummaryLog( String.format( "There are %s participants in the conference", participants ) );
		}

		return super.playTreatment( treatment );
	}
	
	/**
	 * Transfers current call to conference
	 * Informs background call about transfer.
	 */
	public void transferCall() {
		
		cancelWaitingTimerTask();		
		ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(m_conferenceId);

		try {
			cRoom.initBackgroundCall(m_sipLayer, m_messageUtils, m_localIpAddress, m_username, m_localId);
		} catch (Exception e) {
			m_log.doErrorLog("Could not initialize the background call", e);
		}

		m_okTreatment = playTreatment(m_conferenceTag.getOkAudioFile());
	}

	@Override
	public void processRinging(ResponseEvent evt) {
	}

	@Override
	public void processSessionProgress(ResponseEvent evt) {
	}

	@Override
	public void processInviteOK(ResponseEvent evt) {
		try {
			this.sendAck();
		} catch (Exception e) {
			m_log.doErrorLog("Could not send the ACK", e);
		}
	}

	@Override
	public void processRedirection(ResponseEvent evt) {

	}

	@Override
	public void processClientError(ResponseEvent evt) {

	}

	@Override
	public void processBye(RequestEvent evt, ServerTransaction st) {

	}

	@Override
	public void processByeOK(ResponseEvent evt) {

	}

	@Override
	public void processError(ResponseEvent evt) {

	}
	
	public boolean isWebPhoneCall() {
		return this.m_callSource == CallSource.WebPhone;
	}
	
	public void setWebPhoneCall(boolean isWebPhoneCall) {
		// Passing false resets the source to Unknown, and start() then resolves it to DirectAccess
		// or DtmfAccess.
		this.m_callSource = isWebPhoneCall ? CallSource.WebPhone : CallSource.Unknown;
	}	
	
	@Override
	protected Response create200OK() throws ParseException {
		Response response = super.create200OK();
		//add xGarvoVia conference header
		response.setHeader(createXGarvoViaConferenceHeader());
		return response;
	}
	
	/**
	 * Creates XGarvoViaConference header object. Used for easier and more readable code in this class.
	 * Id is added to header only when it was set.
	 * 
	 * @throws ParseException
	 */
	private XGarvoViaConference createXGarvoViaConferenceHeader() throws ParseException {
		XGarvoViaConference garvoviaHeader = new XGarvoViaConference();		
		garvoviaHeader.setHash(m_hash);
		garvoviaHeader.setAction("none");		
		// A value of -1 means no ID is known yet, so the id attribute is left out.
		if(this.m_conferenceId != -1) {
			garvoviaHeader.setId(this.m_conferenceId);
		}
		return garvoviaHeader;
	}	
	
	/**
	 * Get number of participants in the shared conference.
	 */
	private int getNumberOfParticipants()
	{
		return ConferenceRoomFactory.getInstance().getConferenceRoom(m_conferenceId).getNumberOfCalls();
	}
		
	private String getNumberOfParticipantsAudio()
	{
		Integer numberOfParticipants = getNumberOfParticipants();
		
		String result;
		if (numberOfParticipants <= 5) {
			// Counts 1 to 5 map to indexes 0 to 4. For example, 3 participants selects
			// getNewParticipantAudio(2). Counts above 5 share one prompt.
			result = m_conferenceTag.getNewParticipantAudio(numberOfParticipants - 1);
		} else {
			result = m_conferenceTag.getNewParticipantAudioMore();
		}
		
		return result;
	}
	
	private boolean checkConferenceID(int confID)
	{
		boolean isCorrect = false;
		if (confID != -1 ) {
			ConferenceEvent conferenceEvent = null;
			try {
				// get conference from conferenceManager
				conferenceEvent = ConferenceManager.getInstance().getConference(confID);
				if (conferenceEvent == null) {
					// conference was not found, drop all incoming input and continue
					m_dtmfProcessor.reset();
					isCorrect = false;
				} else {
					// conference exists, we can proceed
					isCorrect = true;
				}
			} catch (IOException e) {
				// if we are not able to get the conference, log it and drop all incoming input
				m_log.doSummaryLog(String.format("Conference with id %d does not exist or is currently not available", m_conferenceId));				
				m_dtmfProcessor.reset();
			}
		}
		
		return isCorrect;
	}
	
	/**
	 * Method checks input conference ID - we request the conference from conferenceManager and if
	 * it is valid, we process it. If not, the incorrect ID is handled until the attempts run out.
	 */
	private void checkConferenceIdAndPlayTreatment(int confID) {
		// cancel wait invoked from DTMFProcessor
		cancelInactivityTimerTask();
		// stop playing maintenance beep
		cancelWaitingTimerTask(); 
		
		// now we have ID already and we are trying to check whether it exists
		ConferenceEvent conferenceEvent = null;		
		try {
			// get conference from conferenceManager
			conferenceEvent = ConferenceManager.getInstance().getConference(confID);
			if (conferenceEvent != null) {
				processCorrectId(conferenceEvent);
				// This is set even when the conference is full or not started yet, so DTMF stays
				// ignored from then on.
				m_correctIdAlreadyEntered = true;
			} else {
				// incorrect ID, check number of previous attempts, in case this is the final one, play the final audio, otherwise play the  
				// incorrect ID message and let user to repeat digit sequence. That can repeat until MAX_ID_INCORRECT_ATTEMPTS occurs
				m_incorrectIdAttempts++;
				// The counter goes up before the compare. With a limit of 5, failures 1 to 4
				// replay the incorrect-ID prompt and the fifth ends in the try-again prompt. Only
				// a null lookup counts as a failure; an IOException plays the error prompt and
				// does not use up an attempt.
				if (m_incorrectIdAttempts < MAX_ID_INCORRECT_ATTEMPTS) {
					processIncorrectId();
				} else {
					// This is set before the prompt starts so that dtmfDetected ignores any key
					// pressed while the final message plays.
					m_maxIdAttemptsReached = true;
					processIdMaxAttempts();
				}
			}
		} catch (IOException e) {
			m_log.doSummaryLog(String.format("Conference with id %d does not exist or is currently not available", confID));
			this.m_errorTreatment = playTreatment(m_conferenceTag.getErrorAudioFile());
		}
	}
	
	private void processIncorrectId() {
		switch (m_callSource) {
		case DtmfAccess:
			// play "incorrect ID message" and wait for the valid one
			m_idIncorrectTreatment = playTreatment(m_conferenceTag.getIdIncorrectAudioFile());
			break;
		case DirectAccess:
			// play the welcome, incorrect ID and try again messages, then close the call
			m_log.doSummaryLog("user used incorrect ID, playing an error message");
			m_tryAgainTreatment = playTreatment(String.format("%s;%s;%s", m_conferenceTag.getWelcomeAudioFile(),
					m_conferenceTag.getIdIncorrectAudioFile(), m_conferenceTag.getTryAgainAudioFile()));
			break;
		case WebPhone:
			// play an error message and once done, close the call
			m_tryAgainTreatment = playTreatment(String.format("%s;%s", m_conferenceTag.getErrorAudioFile(),
					m_conferenceTag.getTryAgainAudioFile()));
			break;
		default:
			m_log.doErrorLog("Unknown call source");
			break;
		}
	}

	private void processIdMaxAttempts() {
		// play a "try again message" and once done, close the call
		m_tryAgainTreatment = playTreatment(m_conferenceTag.getTryAgainAudioFile());
	}
	
	private boolean conferenceIsFull() {
		
		boolean isFull = false;
		int maxUsers = this.m_conferenceTag.getMaxUsers();		
		if ( maxUsers != 0 ) {
			int numberOfParticipants = getNumberOfParticipants();
			// The limit is strict. processCorrectId adds this call to the room before the check,
			// so with maxUsers 10 and ten calls already present the count becomes 11 and the room
			// counts as full. A maxUsers of 0 means no limit.
			isFull = (numberOfParticipants > maxUsers);
			m_log.doSummaryLog(String.format("There are %d participants and maximal capacity is %d", numberOfParticipants, maxUsers));
		}
		
		return isFull;
	}			
	
	private void playConferenceIsFull() {
		ConferenceRoomFactory.getInstance().getConferenceRoom(m_conferenceId).removeCall(this);
		m_tryAgainTreatment = playTreatment(String.format("%s;%s", m_conferenceTag.getConferenceFullAudioFile(),
				m_conferenceTag.getTryAgainAudioFile()));			
	}	
	
	/**
	 * Sets the correct treatment, depending of the call's source.
	 * @param isOrganizer
	 */
	private void setTreatmentForCorrectId(boolean isOrganizer) {
		
		// play treatment depending of the current call source and whether if the call checking is called by an organizer
		switch (m_callSource) {
		case DtmfAccess:
			if (conferenceIsFull()) {				
				playConferenceIsFull();
			} else {
				m_okTreatment = playTreatment(m_conferenceTag.getOkAudioFile());
			}
			break;
		
		case DirectAccess:
			if (conferenceIsFull()) {				
				playConferenceIsFull();				
			} else {
				// conference id was received directly, play the welcome and OK message
				m_okTreatment = playTreatment(String.format("%s;%s", m_conferenceTag.getWelcomeAudioFile(),
						m_conferenceTag.getOkAudioFile()));
			}
			break;
		case WebPhone:
			// call was initiated from WebPhone (web application) - verify whether this is the organizer and if so, play the Conference started message
			if (isOrganizer) {					
				m_conferenceStartedTreatment = playTreatment(m_conferenceTag.getConferenceStartedAudioFile());			
			} else {	
				if (conferenceIsFull()) {
					playConferenceIsFull();
				} else {
					// play the welcome message and the number of participants
					m_participantTreatment = playTreatment(String.format("%s;%s", m_conferenceTag.getWelcomeAudioFile(),
							getNumberOfParticipantsAudio()));
				}
			}
			break;
		default:
			m_log.doErrorLog("Unknown call source");
			break;
		}		
	}
	
	private void processCorrectId(ConferenceEvent conferenceEvent) {
		// check whether the originator of the call is the organizer and the conference has been started. Play different treatments depending on this
		boolean organizer = false;
		String organizerEmail = conferenceEvent.getOrganizer();
		// The organizer is matched against the caller's From value without regard to case. A
		// conference with no organizer never matches.
		organizer = (organizerEmail != null && organizerEmail.equalsIgnoreCase(m_from));
		
		if (conferenceEvent.isStarted()) {
			m_log.doSummaryLog("Conference is started, processing correct id");
			// add call to conference as it has been started
			ConferenceRoom conferenceRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(m_conferenceId);
			// If the background call, the room join or the prompt throws, the error prompt is
			// played, and its end ends the call.
			try {
				conferenceRoom.initBackgroundCall(m_sipLayer, m_messageUtils, m_localIpAddress, m_username, m_localId);
				conferenceRoom.addCall(this);
				this.setTreatmentForCorrectId(organizer);
			} catch (Exception e) {
				this.m_log.doErrorLog("Could not initialize the background call", e);
				m_errorTreatment = playTreatment(m_conferenceTag.getErrorAudioFile());
			}
		} else if (this.isWebPhoneCall() && organizer) {
			// WebPhone call of the organizer while the conference is not yet started
			m_log.doSummaryLog("WebPhone call of the organizer's realm, but conference is not started!");
			m_tryAgainTreatment = playTreatment(String.format("%s;%s", m_conferenceTag.getErrorAudioFile(),
					m_conferenceTag.getTryAgainAudioFile()));
		} else {
			
			// When this prompt ends, the 30-second beep loop starts. transferCall cancels it and
			// plays the OK prompt.
			m_log.doSummaryLog("The conference is not active yet, play a beep every thirty seconds.");
			ConferenceRoomFactory.getInstance().getConferenceRoom(m_conferenceId).addCall(this);
			m_notActiveTreatment = playTreatment(m_conferenceTag.getNotActiveAudioFile());
		}
	}
	
	/**
	 * Schedule an inactivity timer when user enter an invalid conference ID or not any at all. When timer runs out, just
	 * end the call
	 */
	private void scheduleInactivityTimerTask() {
		// One Timer serves both tasks. It is created on demand and again after cancelTimer
		// discards it.
		if (m_callTimer == null) {
			m_callTimer = new Timer();
		}

		// A pending task is cancelled first, as it could not be cancelled once overwritten.
		cancelInactivityTimerTask();
		m_callTimerTask = new CallTimeTimerTask();
		this.m_log.doSummaryLog("setting up the inactivity timer task " + m_callTimerTask);
		// If no key arrives within 60 seconds, timerFired plays the error prompt, and the end of
		// that prompt ends the call.
		m_callTimer.schedule(m_callTimerTask, SettingsDefault.Call.Conference.INACTIVITY_TIME);
	}	
	
	private void cancelInactivityTimerTask() {
		if (m_callTimerTask != null) {
			this.m_log.doSummaryLog("cancelling the inactivity timer task " + m_callTimerTask);
			m_callTimerTask.cancel();
			// Clearing the field makes repeated cancels harmless.
			m_callTimerTask = null;
		}
	}	
	
	private void scheduleWaitingTimerTask() {
		m_log.doDebugLog("setting up the waiting timer task");
		if (m_callTimer == null) {
			m_callTimer = new Timer();
		}
		m_waitingTimerTask = new WaitingTimerTask();
		m_callTimer.schedule(m_waitingTimerTask, SettingsDefault.Call.Conference.REPEATING_BEEP_TIME);
	}	
	
	private void cancelWaitingTimerTask() {
		if (m_waitingTimerTask != null) {
			m_log.doDebugLog("cancelling the waiting timer task");
			m_waitingTimerTask.cancel();
			m_waitingTimerTask = null;
		}
	}	
	
	class WaitingTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			try {
				if( m_videoOnly == false ) {
					m_log.doExtendedLog( "Maintenance beep" );
					// This file name must match the case-insensitive check in
					// treatmentDoneNotification, or the beep will not repeat.
					m_mediaManager.playTreatment( new Treatment( SettingsDefault.Call.Conference.BEEP_SOUND, System.currentTimeMillis(), 0 ), ConferenceCall.this );
				} // if (videoOnly == false)
			} catch (IOException e) {
				m_log.doErrorLog("Cannot play the beep sound", e);
			}		
		}		
	}
	
	private void cancelTimer() {
		this.cancelInactivityTimerTask();
		if (m_callTimer != null) {
			m_callTimer.cancel();
		}
		m_callTimer = null;
	}	

}
