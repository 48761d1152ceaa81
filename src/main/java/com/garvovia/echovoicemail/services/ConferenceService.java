/*
 * Handles SIP requests for the conference service. An INVITE is matched to a conference profile
 * and, depending on its X-GarvoVia-Conference, X-GarvoVia-Participant and X-GarvoVia-Reference
 * headers, becomes either a BackgroundCall attached to a conference room or a ConferenceCall. A
 * ConferenceCall takes its conference ID from the header or else from the To URI. INFO requests
 * can start or stop room recording, reload the ConferenceManager configuration, or forward speaker
 * information, while MESSAGE requests are answered with 200 OK and then relayed as chat text to a
 * room. Rooms are fetched by ID from the ConferenceRoomFactory singleton, calls are kept in the
 * inherited call list by key, and BYE or endCall ends a call and removes it through finishCall.
 */
package com.garvovia.echovoicemail.services;

import com.garvovia.echovoicemail.call.BackgroundCall;
import com.garvovia.echovoicemail.call.ConferenceCall;
import com.garvovia.echovoicemail.call.base.Call;
import com.garvovia.echovoicemail.call.processing.CallStatus;
import com.garvovia.echovoicemail.conference.ConferenceManager;
import com.garvovia.echovoicemail.conference.ConferenceRoom;
import com.garvovia.echovoicemail.conference.ConferenceRoomFactory;
import com.garvovia.echovoicemail.configuration.ProfileManager;
import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.echovoicemail.configuration.profiles.ConferenceProfile;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.echovoicemail.configuration.settings.AccountSettings;
import com.garvovia.echovoicemail.configuration.settings.ConferenceSettings;
import com.garvovia.echovoicemail.services.base.SipMessageProcessorImpl;
import com.garvovia.shared.logs.ServiceTypes;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaConference;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaMessage;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaParticipant;
import com.garvovia.shared.utilities.NetworkUtilities;

import gov.nist.javax.sip.address.SipUri;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import javax.sdp.SdpException;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class ConferenceService extends SipMessageProcessorImpl {

	/**
	 * Username read once from the conference settings and passed to both the background and the
	 * common call constructors.
	 */
	private String m_username;
	/**
	 * The account configuration cast to ConferenceSettings; it supplies the profiles and is also
	 * handed to ConferenceManager.
	 */
	private ConferenceSettings m_conferenceSettings;

	public ConferenceService(int uniqueId, AccountSettings configuration, String localIp) throws Exception {
		super(uniqueId, configuration, localIp, ServiceTypes.conference);
		m_conferenceSettings = (ConferenceSettings) configuration;
		m_username = m_conferenceSettings.getUsername();

		// The settings are handed to ConferenceManager before getInstance is called, and
		// getInstance runs here with its result unused, so the manager is obtained while the
		// service is being constructed.
		ConferenceManager.setConfiguration(m_conferenceSettings);
		ConferenceManager.getInstance();
	}

	/**
	 * Runs the action carried by an INFO's conference header, compared case-insensitively. record
	 * starts recording into the account's record directory with the decoded recordingData,
	 * stoprecord stops recording, and reloadconfig reloads the manager configuration. A null
	 * header, a null or unknown action, or a room that is not found does nothing, and an invalid
	 * header is only logged.
	 */
	private void processInfoXGarvoViaConferenceHeader(Header header) {
		/*
		 * Example header: X-GarvoVia-Conference: id=1;action=record;recordingData=<data>
		 */
		int conferenceID = -1;
		String action = null;
		String recordingData = null;

		if (header != null)
		{
			m_log.doSummaryLog("Detected \"X-GarvoVia-Conference:\" header");

			XGarvoViaConference garvoViaHeader = new XGarvoViaConference(header.toString());

			if (garvoViaHeader.isValid())
			{
				conferenceID = garvoViaHeader.getId();
				action = garvoViaHeader.getAction();
				// recordingData is URL-decoded as UTF-8 for every valid header, even when the
				// action does not use it.
				recordingData = NetworkUtilities.URLDecode(garvoViaHeader.getRecordingData(), StandardCharsets.UTF_8.toString());

				if (action != null) {
					if (action.equalsIgnoreCase("record")) {
						try {
							m_log.doSummaryLog("Starting recording by info packet request");
							ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(conferenceID);
							// A room that does not exist is skipped without logging; an
							// IOException from startRecording is logged together with the
							// conference ID.
							if (cRoom != null)
								cRoom.startRecording(m_configuration.getRecordDirectory(), Settings.getInstance().getLameDestination(), recordingData);
						} catch (IOException e) {
							m_log.doErrorLog("Could not start recording of the conference with id " + conferenceID, e);
						}
					} else if (action.equalsIgnoreCase("stoprecord")) {
						m_log.doSummaryLog("Stopping recording, by info packet request");
						ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(conferenceID);
						if (cRoom != null)
							cRoom.stopRecording();
					} else if (action.equalsIgnoreCase("reloadconfig")) {
						try {
							m_log.doSummaryLog("Reloading configuration file, by info packet request");
							// A failed reload is logged without the exception, and the service
							// keeps running.
							ConferenceManager.getInstance().reloadConfiguration();
						} catch (IOException ex) {
							m_log.doErrorLog("Unable to reload configuration, by info packet request");
						}
					}
				}
			} else {
				m_log.doErrorLog("Cannot continue with processing");
			}
		}
	}

	@Override
	public void processInfo(RequestEvent evt, ServerTransaction st)
	{
		// The base class handles the INFO first; the conference-specific header is processed only
		// after that.
		super.processInfo(evt, st);

		/* INFO request can be used to start and stop recording the conference */
		Request infoMessage = evt.getRequest();
		ConferenceRoom cRoom;
		
		if (infoMessage != null)
		{
			/* decide which X-GarvoVia-Custom header has to be processed in INFO request */
			processInfoXGarvoViaConferenceHeader(infoMessage.getHeader("X-GarvoVia-Conference"));
			// The same header is read a second time, this time for its speakers list rather than
			// its action.
			Header xGarvoViaConferenceHeader = infoMessage.getHeader("X-GarvoVia-Conference");
			if (xGarvoViaConferenceHeader != null) {
				XGarvoViaConference confHeader = new XGarvoViaConference(xGarvoViaConferenceHeader.toString());
				int cID = confHeader.getId();
				String speakers = confHeader.getSpeakers();
				// Speakers are forwarded only when the ID is not -1, the room exists and the
				// header carries a speakers value.
				if (cID != -1) {
					cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(cID);
					if (cRoom != null && speakers != null)
						cRoom.sendSpeakersInfoToConferenceCall(speakers);
				}
			}

		}
	}


	/**
	 * Initializes background call
	 * @param profile Configuration for a new call
	 * @param serverTransaction ServerTransaction
	 * @param request Request
	 * @param conferenceId Conference ID
	 * @return a true if the call was initialized successfully
	 */
	private boolean initializeBackgroundCall(Profile profile, ServerTransaction serverTransaction, Request request, int conferenceId)
	{
		boolean initialized = false;
		BackgroundCall call = null;

		try
		{
			// The call is built before the checks so that a rejected request can be declined
			// through this call object.
			call = new BackgroundCall(profile, m_sipLayer, m_messageUtils, serverTransaction, request, m_localIpAddress, m_username, Settings.getInstance().getLocalId(), conferenceId, this, m_ttsProcessor);
			ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(conferenceId);
			// Declined without a profile, as initCall declines common calls, or without a conference.
			if (profile == null || cRoom == null)
			{
				m_log.doErrorLog("There is no profile or no conference with the id " + conferenceId);
				declineCall(call);
				return false;
			}
			// The call is initialized, then stored in the call list under its key, and only then
			// attached to the room as its background call.
			call.initialize();
			m_callList.put(call.getKey(), call);
			cRoom.setBackgroundCall(call);

			initialized = true;
		}
		catch (SipException e)
		{
			// Every failure returns false, and how the call is handled depends on the error. SIP
			// and SDP errors are only logged, while an IOException declines the call. A
			// ParseException or InvalidArgumentException finishes the call without removing it
			// from the call list.
			m_log.doErrorLog("SIP error when initializing the call", e);
		}
		catch (SdpException e)
		{
			m_log.doErrorLog("Error while parsing the SDP body", e);
		}
		catch (IOException e)
		{
			m_log.doErrorLog("Error while initializing the media manager", e);

			declineCall(call);
		}
		catch (ParseException e)
		{
			m_log.doErrorLog("Error while creating 200 OK after INVITE", e);

			finishCall(call, false);
		}
		catch (InvalidArgumentException e)
		{
			m_log.doErrorLog("Error while creating 200 OK after INVITE", e);

			finishCall(call, false);
		}

		return initialized;
	}

	/**
	 * Any exception thrown while declining is logged and swallowed, so error paths can call this
	 * method without a catch of their own.
	 */
	private void declineCall(Call call)
	{
		try
		{
			call.declineCall();
		}
		catch (Exception e)
		{
			m_log.doErrorLog("An error while declining the call occurred", e);
		}
	}

	/**
	 * Initializes the call
	 * @param profile Configuration for a new call
	 * @param serverTransaction ServerTransaction
	 * @param request Request
	 * @param conferenceId Conference ID
	 * @param participantId Participant ID
	 * @return true if the call is initialized successfully
	 */
	private boolean initializeCommonCall(ConferenceProfile profile, ServerTransaction serverTransaction, Request request, int conferenceId, String participantId, boolean videoCall)
	{
		boolean initialized = false;
		ConferenceCall call = null;
		// webPhone is true exactly when the INVITE carried a conference ID other than -1.
		// Otherwise the ID comes from the To URI, so sip:room*42@host gives 42, and it stays -1
		// when the URI has no usable ID.
		boolean webPhone = false;


		// Conference ID taken from the X-GarvoVia-Conference header of the request

		if (conferenceId != -1)
		{
			//a conference ID exists, so call is from web phone
			webPhone = true;
		}
		else
		{
			// No conference ID in the request headers, so the call is not from webPhone
			// Extract Conference ID from To header of request
			conferenceId = extractConferenceId(request);
		}

		m_log.doSummaryLog(String.format("conference ID is %d", conferenceId));
		try
		{
			call = new ConferenceCall(profile, m_sipLayer, m_messageUtils, serverTransaction, request, m_localIpAddress, m_username, Settings.getInstance().getLocalId(), conferenceId, participantId, this, m_ttsProcessor, Settings.getInstance().getLameDestination(), videoCall);
			// The web phone flag is set on the call before its DTMF listener is added and initCall
			// runs.
			call.setWebPhoneCall(webPhone);
			
			// The DTMF listener is registered under the call key before initCall starts the call.
			addDtmfListener(call.getKey(), call);
			initCall(profile, call);

			// true is returned once initCall returns without throwing a SipException or
			// SdpException.
			initialized = true;
		}
		catch (SipException e)
		{
			m_log.doErrorLog("Error while creating server transaction for INVITE request", e);
		}
		catch (SdpException e)
		{
			m_log.doErrorLog("Error while parsing the SDP body", e);
		}

		return initialized;
	}

	/**
	 * Process the INVITE request after certain conditions are satisfied
	 * @param request Request
	 * @param serverTransaction ServerTransaction
	 */
	private void processInvite(Request request, ServerTransaction serverTransaction)
	{
		boolean videoCall = false;
		// A null profile is logged but not rejected here; the background path declines the call
		// itself, and the common path passes the null on to initCall.
		ConferenceProfile profile = (ConferenceProfile) ProfileManager.getProfile(request,m_conferenceSettings.getProfiles(),m_log);

		if (profile == null)
		{
			m_log.doSummaryLog("There is no profile that can satisfy request");
		}
                /* check for X-GarvoVia-Reference header for webphone video call */
                Header referenceHeader = request.getHeader("X-GarvoVia-Reference");
		// Any X-GarvoVia-Reference header, whatever its value, marks the call as a video call.
		if (referenceHeader != null)
		{
			videoCall = true;
		}
		int conferenceId = -1;
		String participantId = null;

		// try to find out whether additional headers are present
		Header conferenceHeader = request.getHeader("X-GarvoVia-Conference");

		if (conferenceHeader != null)
		{
			m_log.doSummaryLog("X-GarvoVia-Conference header detected in the INVITE");

			XGarvoViaConference garvoviaHeader = new XGarvoViaConference(conferenceHeader.toString());

			// An invalid conference header ends processing, and this method creates no call and
			// sends no response.
			if (!garvoviaHeader.isValid())
			{
				// Invalid custom header
				m_log.doErrorLog("Unable to parse X-Garvovia-header properly, terminating");

				return;
			}
			
			conferenceId = garvoviaHeader.getId();
			String action = garvoviaHeader.getAction();
			
			// A background action returns right after initializeBackgroundCall, so participant and
			// video headers play no part for such calls.
			if ((action != null) && (action.equalsIgnoreCase("background")))
			{
				m_log.doSummaryLog("this is a background call");
				// Background call, start it separately

				if (!initializeBackgroundCall(profile, serverTransaction, request, conferenceId))
				{
					// An error occurred

					m_log.doErrorLog("Unable to initialize background call");
				}

				return;
			}
		}
		
		Header participantHeader = request.getHeader("X-GarvoVia-Participant");

		if (participantHeader != null)
		{
			m_log.doSummaryLog("X-GarvoVia-Participant header detected in the INVITE");

			XGarvoViaParticipant participant = new XGarvoViaParticipant(participantHeader.toString());

			// An invalid participant header is ignored, and participantId stays null.
			if (participant.isValid())
			{
				participantId = participant.getId();
			}
		}

		
		// conferenceId is still -1 here when no conference header was present, which makes
		// initializeCommonCall fall back to the To URI.
		if (!initializeCommonCall(profile, serverTransaction, request, conferenceId, participantId, videoCall))
		{
			// An error occurred
			m_log.doErrorLog("Unable to initialize common call");
		}
	}

	@Override
	public void processInvite(RequestEvent evt, ServerTransaction serverTransaction)
	{
		Request request = evt.getRequest();

		m_log.doSummaryLog(String.format("Received an INVITE\r\n%s", request));

		// Re-invites for existing calls are not turned into new calls.
		if (isReInvite(serverTransaction, request))
		{
			m_log.doSummaryLog("It is a reinvite, skipping processing");

			return;
    	}

		processInvite(request, serverTransaction);
	}

	@Override
	public void endCall(String key)
	{
		Call call = (ConferenceCall) m_callList.get(key);

		try
		{
			// Errors from endCall are logged without the exception, and finishCall runs either way
			// to finish the call and remove it from the list.
			call.endCall();
		}
		catch (Exception e)
		{
			m_log.doErrorLog("Unable to end call");
		}
		finally
		{
			finishCall(call);
		}
	}

	@Override
	public void processBye(RequestEvent evt, ServerTransaction serverTransaction)
	{
		Request request = evt.getRequest();

		m_log.doSummaryLog("BYE received");

		String key = Call.computeKey(request);
		Call call = m_callList.get(key);
		if (call == null)
		{
			m_log.doSummaryLog("No call found for BYE request with key " + key);
			return;
		}
		// The state is set before endCall receives the BYE's transaction and request.
		call.setState(CallStatus.BYE_RECEIVED);

		try
		{
			call.endCall(serverTransaction, request);
			// The call is removed from its room only when its conference ID is not -1 and the room
			// is found; any exception here is logged and finishCall still runs.
			ConferenceCall confCall = (ConferenceCall)call;
			int cID = confCall.getConferenceId();
			if (cID != -1) {
				ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(cID);
				if (cRoom != null) {
					cRoom.removeCall(confCall);
				}
			}
		}
		catch (Exception e)
		{
			m_log.doErrorLog("Error while sending 200 OK after BYE", e);
		}
		finally
		{
			finishCall(call);
		}
	}

	@Override
	public void processMessage(RequestEvent evt, ServerTransaction st)
	{
		m_log.doSummaryLog("Request of type MESSAGE received");

		Request request = evt.getRequest();
		Response response = null;

		try
		{
			// The 200 OK is sent before the message is inspected, so the sender is answered even
			// when the conference headers are missing or the room is not found.
			response = m_messageUtils.createResponse(Response.OK, request);

			if (st == null)
			{
				// When no server transaction exists yet, a new one is created from the request to
				// carry the response.
				st = m_sipLayer.getSipProvider().getNewServerTransaction(request);
			}

			st.sendResponse(response);

			m_log.doSummaryLog("Response 200 OK was sent.");
		}
		catch (Exception e)
		{
			m_log.doErrorLog("Error while sending 200 OK response", e);
		}

		Header xGarvoViaMessageHeader = request.getHeader("X-GarvoVia-Message");
		Header xGarvoViaConferenceHeader = request.getHeader("X-GarvoVia-Conference");

		// Both custom headers are required; if either is missing, the message is answered but not
		// relayed.
		if (xGarvoViaMessageHeader != null && xGarvoViaConferenceHeader != null)
		{
			XGarvoViaMessage messageHeader = new XGarvoViaMessage(xGarvoViaMessageHeader.toString());
			XGarvoViaConference confHeader = new XGarvoViaConference(xGarvoViaConferenceHeader.toString());

			String participantId = messageHeader.getToId();
			boolean isPrivate = messageHeader.isPrivate();
			byte[] rawMessage = request.getRawContent();
			// A missing body, or a failure to decode it, relays an empty string.
			String messageText = "";
			if (rawMessage != null) {
				try {
					messageText = new String(rawMessage, StandardCharsets.UTF_8.toString());
				} catch (UnsupportedEncodingException e) {
					m_log.doErrorLog("Unsupported or malformed message format");
				}
			}

			int cID = confHeader.getId();
			if (cID != -1) {
				ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(cID);
				if (cRoom != null) {
					FromHeader fHeader = (FromHeader)request.getHeader("From");
					// The room maps the From header to the sender's call ID, and a null result
					// means the message is dropped.
					String callerCallId = cRoom.getSenderCallId(fHeader);
					if (callerCallId != null)
						cRoom.sendMessageToConferenceCall(messageText, callerCallId, participantId, isPrivate);
				}
			}
		}
	}

	@Override
	public void stop() throws Exception
	{
		// The conference manager is stopped before the base service stops.
		ConferenceManager.getInstance().stop();
		
		super.stop();
	}

	/**
	 * Finishes the call
	 * @param call instance of a class Call
	 */
	private void finishCall(Call call)
	{
		finishCall(call, true);
	}

	/**
	 * Finishes the call
	 * @param call instance of a class Call
	 * @param removeFromList flag whether to remove the call from the list or not
	 */
	private void finishCall(Call call, boolean removeFromList)
	{
		// finish runs on every path, and removal from the call list is skipped only when
		// removeFromList is false, as on the 200 OK creation errors during background call setup.
		call.finish();

		if (removeFromList)
		{
			removeCallFromList(call);
		}
	}

	/**
	 * Extracts the Conference ID from the TO SIP header
	 * @param request
	 * @return the conference ID from MUCID
	 */
	private int extractConferenceId(Request request)
	{
		// Returns -1 when the To URI contains no '*' or when the text after it is not an integer,
		// as in sip:room*abc@host.
		int conferenceID = -1;

		ToHeader toHeader = (ToHeader) request.getHeader("To");

        SipUri uri = (SipUri) toHeader.getAddress().getURI();
		
		String uriString = uri.toString();

		if (uriString.contains("*"))
		{
                        // Takes the text after the first '*' up to the first '@', so
                        // sip:room*1234@host gives 1234.
                        String stringID = uriString.substring(uriString.indexOf("*") + 1, uriString.indexOf("@"));

			try
			{
				conferenceID = Integer.parseInt(stringID);
			}
			catch (NumberFormatException e)
			{
				m_log.doSummaryLog(String.format("ID is not a number, %s", e.getMessage()));
			}
		}

		return conferenceID;
	}


}
