/*
 * Handles SIP traffic for conference accounts. The constructor hands the settings to
 * ConferenceManager before its singleton is first obtained. A new INVITE becomes either a
 * BackgroundCall attached to a room, when X-GarvoVia-Conference carries action "background", or a
 * ConferenceCall. The ConferenceCall's room id comes from that header (a webphone call) or else
 * from the To URI. INFO requests drive recording and configuration reloads through the same
 * header. MESSAGE requests are answered 200 OK and relayed into a room. BYE ends the call, removes
 * it from its room and drops it from the inherited call list.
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

public class ConferenceService extends SipMessageProcessorImpl
{
// *****************************************************************************
//      PRIVATE
// *****************************************************************************
	
	private String m_username;
	/**
	 * Cast from the account settings, so the constructor throws ClassCastException when the
	 * account is not a ConferenceSettings.
	 */
	private ConferenceSettings m_conferenceSettings;

// *****************************************************************************
//      CONSTRUCTOR
// *****************************************************************************

	public ConferenceService (int uniqueId, AccountSettings configuration, String localIp)
		throws Exception
	{
		super(uniqueId, configuration, localIp, ServiceTypes.conference);
	        
		m_conferenceSettings = (ConferenceSettings)configuration;
		m_username = m_conferenceSettings.getUsername();
		
		// The static configuration has to be in place before getInstance, so the order of these
		// two calls matters.
		ConferenceManager.setConfiguration(m_conferenceSettings);
		ConferenceManager.getInstance();
	}

// *****************************************************************************
//      PRIVATE METHODS
// *****************************************************************************
	
	private void processInfoXGarvoViaConferenceHeader(Header header)
	{
		// Stays -1 when the header is missing or invalid.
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
				// Recording data arrives URL-encoded in the header and is decoded as UTF-8 before
				// being passed to the room.
				recordingData = NetworkUtilities.URLDecode(garvoViaHeader.getRecordingData(), "UTF-8");
				
				if (action != null)
				{
					// Actions match case-insensitively; an action other than record, stoprecord or
					// reloadconfig is ignored without a log entry.
					if (action.equalsIgnoreCase("record"))
					{
						try
						{
							// Start recordings ...
							m_log.doSummaryLog("Starting recording by info packet request");
							ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(conferenceID);
							
							if (cRoom != null)
							{
								// The output directory comes from this account's settings, while
								// the encoder destination comes from the global Settings.
								cRoom.startRecording(m_configuration.getRecordDirectory(), Settings.getInstance().getLameDestination(), recordingData);
							}
							else
							{
								m_log.doErrorLog("There is no conference room with id " + conferenceID);
							}
						}
						catch (IOException e)
						{
							m_log.doErrorLog("Could not start recording of the conference with id " + conferenceID, e);
						}
					}
					else if (action.equalsIgnoreCase("stoprecord"))
					{
						// Stop recordings ...
						m_log.doSummaryLog("Stopping recording, by info packet request");
						ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(conferenceID);
						
						if (cRoom != null)
						{
							cRoom.stopRecording();
						}
						else
						{
							m_log.doErrorLog("There is no conference room with id " + conferenceID);
						}
					}
					else if (action.equalsIgnoreCase("reloadconfig"))
					{
						try
						{
							// Reload conference configuration
							m_log.doSummaryLog("Reloading configuration file, by info packet request");
							ConferenceManager.getInstance().reloadConfiguration();
						}
						catch (IOException ex)
						{
							m_log.doErrorLog("Unable to reload configuration, by info packet request");
						}
					}
				}
			}
			else
			{
				m_log.doErrorLog("Cannot continue with processing");
			}
		}
	}

// *****************************************************************************
//      OVERRIDDEN METHODS
// *****************************************************************************
	
	@Override
	public void processInfo(RequestEvent evt, ServerTransaction st)
	{
		// The base class handles the INFO first, and only then is the conference header examined.
		super.processInfo(evt, st);
		
		Request infoMessage = evt.getRequest();
		
		if (infoMessage != null)
		{
			processInfoXGarvoViaConferenceHeader(infoMessage.getHeader("X-GarvoVia-Conference"));
		}
	}

	/**
	 * Returns true only after the call is initialized and set as its room's background call. The
	 * call object is built even for a null profile so that it can be declined.
	 */
	private boolean initializeBackgroundCall(Profile profile, ServerTransaction serverTransaction, Request request, int conferenceId) 
	{
		boolean initialized = false;
		BackgroundCall call = null;
		
		try
		{
			call = new BackgroundCall(profile, m_sipLayer,
					m_messageUtils, serverTransaction,
					request, m_localIpAddress, m_username, Settings.getInstance().getLocalId(), conferenceId, this, m_ttsProcessor);
			
			if (profile == null)
			{
				declineCall(call);
				return initialized;
			}
			
			call.initialize();
			
			ConferenceRoomFactory.getInstance().getConferenceRoom(conferenceId).setBackgroundCall(call);
				
			initialized = true;
		}
		catch (SipException e)
		{
			m_log.doErrorLog("SIP error when initializing the call", e);
		}
		catch (SdpException e)
		{
			m_log.doErrorLog("Error while parsing the SDP body", e);
		}
		catch (IOException e)
		{
			m_log.doErrorLog("Error while initializing the media manager", e);

			// Only IO failures decline the call. Parse and argument failures finish it but keep it
			// in the list (false), while SIP and SDP failures are only logged.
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
	 * Failures while declining are logged and not rethrown, so callers continue after their catch
	 * blocks.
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
	 * An id other than -1 can only have come from X-GarvoVia-Conference, which marks a webphone
	 * call. Otherwise the id is read from the To URI; for example, To sip:room*42@host gives 42.
	 */
	private boolean initializeCommonCall(ConferenceProfile profile, ServerTransaction serverTransaction, Request request, int conferenceId, String participantId, boolean videoCall)
	{
		boolean initialized = false;
		ConferenceCall call = null;
		boolean webPhone = false;
		
		if (conferenceId != -1)
		{
			// this call is from webphone
			webPhone = true;
		}
		else
		{
			// conferenceId is taken from the SIP uri
			conferenceId = extractConferenceId(request);
		}
		
		m_log.doSummaryLog(String.format("conference ID is %d", conferenceId));
		
		try
		{
			call = new ConferenceCall(profile, m_sipLayer,
					m_messageUtils, serverTransaction, request, m_localIpAddress, m_username,
					Settings.getInstance().getLocalId(), conferenceId, participantId, this, m_ttsProcessor, Settings.getInstance().getLameDestination(), videoCall);
			
			call.setWebPhoneCall(webPhone);
            
			// The DTMF listener is registered under the call key before initCall, so digits are
			// routed once initCall runs.
			addDtmfListener(call.getKey(), call);
			
			initCall(profile, call);
			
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
	
	private void processInvite(Request request, ServerTransaction serverTransaction)
	{
        // A null profile is logged but not rejected here: the background path declines such a
        // call, and the common path passes it on.
        ConferenceProfile profile = (ConferenceProfile) ProfileManager.getProfile(request, m_conferenceSettings.getProfiles(), m_log);

        if (profile == null)
        {
            m_log.doSummaryLog("There is no profile that can satisfy request");
        }
                        
        boolean videoCall = false;
        
        // if reference header is used we have to make a call with video codec
        
        Header referenceHeader = request.getHeader("X-GarvoVia-Reference");

        // Merely having X-GarvoVia-Reference present makes the call a video call; its value is not
        // read.
        if (referenceHeader != null)
        {
        	videoCall = true;
        }
               
        int conferenceId = -1;
        String participantId = null;
        
        // in case this is a call from websource
        Header conferenceHeader = request.getHeader("X-GarvoVia-Conference");
		
		if (conferenceHeader != null)
		{
			m_log.doSummaryLog("X-GarvoVia-Conference header detected in the INVITE");
			
			// here we parse garvovia conference header
			XGarvoViaConference garvoviaHeader = new XGarvoViaConference(conferenceHeader.toString());
						
			// An invalid conference header makes processInvite return before any call object is
			// created.
			if (garvoviaHeader.isValid())
			{
				conferenceId = garvoviaHeader.getId();
				String action = garvoviaHeader.getAction();
				
				// Only the background action takes this path; any other action falls through to a
				// common call that uses the header's id.
				if (action != null && action.equalsIgnoreCase("background"))
				{
					m_log.doSummaryLog("this is a background call");
					
					if (!initializeBackgroundCall(profile, serverTransaction, request, conferenceId))
					{
						m_log.doErrorLog("Unable to initialize background call");
					}
					return;
				}
			}
			else
			{
				m_log.doErrorLog("Unable to parse X-Garvovia-header properly, terminating");
				return;
			}
		}
		
		//check if there is XGarvoViaParticipantHeader 
		Header participantHeader = request.getHeader("X-GarvoVia-Participant");
		
		if (participantHeader != null)
		{
			m_log.doSummaryLog("X-GarvoVia-Participant header detected in the INVITE");
			
			// Here we should parse x-garvovia-participant
			XGarvoViaParticipant participant = new XGarvoViaParticipant(participantHeader.toString());
			// An invalid participant header leaves participantId null.
			if (participant.isValid())
			{
				participantId = participant.getId();
			}
		}
		
		if(!initializeCommonCall(profile, serverTransaction, request, conferenceId, participantId, videoCall))
		{
			m_log.doErrorLog("Unable to initialize common call");
		}
	}
	
	@Override
	public void processInvite(RequestEvent evt, ServerTransaction st)
	{
		Request request = evt.getRequest();

		m_log.doSummaryLog(String.format("Received an INVITE\r\n%s", request));

		// Re-INVITEs on an existing dialog are logged and skipped, so no second call object is
		// built for the same call.
		if (isReInvite(st, request))
		{
			m_log.doSummaryLog("It is a reinvite, skipping processing");
		}
		else
		{
			processInvite(request, st);			
		}
	}

	@Override
	public void endCall(String key)
	{
		// finishCall in the finally block runs even when endCall throws.
		Call call = (ConferenceCall) m_callList.get(key);
		
		try
		{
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
	public void processBye(RequestEvent evt, ServerTransaction st)
	{
		Request request = evt.getRequest();
		
		m_log.doSummaryLog("BYE received");
		
		// The key is computed from the BYE request and looked up in the inherited call list; an
		// unknown key only gets logged.
		String key = Call.computeKey(request);
		Call call = m_callList.get(key);
		
		if (call == null)
		{
			m_log.doSummaryLog("No call found for BYE request with key " + key);
			return;
		}
		
		// The state is marked before endCall so the call records that the remote side ended it.
		call.setState(CallStatus.BYE_RECEIVED);
		
		try
		{
			call.endCall(st, request);
			
			/*
			 * CLEARING AND CLEANING 
			 */
			ConferenceCall confCall = (ConferenceCall) call;			
			// -1 means the call was never tied to a room, so there is nothing to remove.
			int cID = confCall.getConferenceId();
			
			if (cID != -1)
			{
				ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(cID);
				
				if (cRoom != null)
				{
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
			// Runs on success and on failure, so the call is always finished and removed from the
			// list.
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
			// 200 OK is sent before the headers are inspected, so the sender is acknowledged
			// whether or not the message is relayed. A server transaction is created when the
			// stack did not supply one.
			response = m_messageUtils.createResponse(Response.OK, request);

			if (st == null)
			{
				st = m_sipLayer.getSipProvider().getNewServerTransaction(request);
			}

			st.sendResponse(response);

			m_log.doSummaryLog("Response 200 OK was sent.");
		}
		catch (Exception e)
		{
			m_log.doErrorLog("Error while sending 200 OK response", e);	
		}
	
		/*
		 * here we can forward message to destination ...
		 */
		Header xGarvoViaMessageHeader = request.getHeader("X-GarvoVia-Message");
		Header xGarvoViaConferenceHeader = request.getHeader("X-GarvoVia-Conference");
		
		// The message is relayed only when both headers are present; otherwise it is acknowledged
		// and dropped.
		if (xGarvoViaMessageHeader != null && xGarvoViaConferenceHeader != null)
		{
			/*
			 * if both headers exist we are fine
			 */
			
			XGarvoViaMessage messageHeader = new XGarvoViaMessage(xGarvoViaMessageHeader.toString());
			XGarvoViaConference confHeader = new XGarvoViaConference(xGarvoViaConferenceHeader.toString());
			
			String participantId = messageHeader.getToId();
			boolean isPrivate = messageHeader.isPrivate();
			
			byte[] rawMessage = request.getRawContent();
			// Stays empty when the request has no body or UTF-8 decoding fails.
			String messageText = "";

			if (rawMessage != null)
			{
				try
				{
					messageText = new String(rawMessage, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					m_log.doErrorLog("Unsupported or malformed message format");
				}
			}
	
			int cID = confHeader.getId();
			
			if (cID != -1)
			{
				ConferenceRoom cRoom = ConferenceRoomFactory.getInstance().getConferenceRoom(cID);
				
				if (cRoom != null)
				{
					// The sender is matched to a call in the room by its From header; with no
					// match the message is not relayed.
					String callerCallId = cRoom.getSenderCallId((FromHeader) request.getHeader("From"));

					if (callerCallId != null)
					{
						cRoom.sendMessageToConferenceCall(messageText, callerCallId, participantId, isPrivate);
					}
				}
			}
		}
	}
	
	@Override
	public void stop()
		throws Exception
	{
		// The conference manager is stopped before the base class stops the service.
		ConferenceManager.getInstance().stop();

		super.stop();
	}

	private void finishCall(Call call)
	{
		finishCall(call, true);
	}
	
	/**
	 * Passing false finishes the call but leaves it in m_callList, which the ParseException and
	 * InvalidArgumentException paths use.
	 */
	private void finishCall(Call call, boolean removeFromList)
	{
		call.finish();

		if (removeFromList)
		{
			removeCallFromList(call);
		}
	}
	
	/*
	 * Extracts the conference id placed between '*' and '@' in the To header URI.
	 * Returns -1 if there is no '*' or the token is not a number.
	 */
	private int extractConferenceId(Request request)
	{
		int conferenceID = -1;
		
		String uriString = ((SipUri) ((ToHeader) request.getHeader("To")).getAddress().getURI()).toString();
		
		if (uriString.contains("*"))
		{
			// Takes the text between the first '*' and the first '@'; for sip:room*42@host this is
			// "42".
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
