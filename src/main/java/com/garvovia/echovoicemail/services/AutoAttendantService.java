/*
 * Handles SIP requests for the auto attendant service. An INVITE that is not a re-invite is
 * matched to a profile from the auto attendant settings and becomes an AutoAttendantCall. That
 * call is registered for DTMF events under its call key before initCall starts it. Later NOTIFY
 * and BYE requests find the call again in the inherited call list by the key computed from the
 * request, and endCall does the same for a key given by the caller. Both ending paths mark the
 * call BYE_RECEIVED, run finish before endCall, and remove the call from the list in a finally
 * block.
 */
package com.garvovia.echovoicemail.services;

import com.garvovia.echovoicemail.call.AutoAttendantCall;
import com.garvovia.echovoicemail.call.base.Call;
import com.garvovia.echovoicemail.call.processing.CallStatus;
import com.garvovia.echovoicemail.configuration.ProfileManager;
import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.echovoicemail.configuration.profiles.AutoAttendantProfile;
import com.garvovia.echovoicemail.configuration.settings.AccountSettings;
import com.garvovia.echovoicemail.configuration.settings.AutoAttendantSettings;
import com.garvovia.echovoicemail.services.base.SipMessageProcessorImpl;
import com.garvovia.shared.logs.ServiceTypes;

import java.util.TooManyListenersException;

import javax.sdp.SdpException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

public class AutoAttendantService extends SipMessageProcessorImpl
{
	/**
	 * The account configuration cast to AutoAttendantSettings in the constructor; the cast throws
	 * ClassCastException if a different settings type is passed in.
	 */
	private AutoAttendantSettings m_autoAttendantSettings;

	/**
	 * Creates a new auto attendant server
	 *
	 * @param configuration Configuration of the server
	 * @throws TooManyListenersException
	 */
	public AutoAttendantService(int uniqueId, AccountSettings configuration, String localIp)
			throws TooManyListenersException, SipException
	{
		super(uniqueId, configuration, localIp, ServiceTypes.autoAttendant);
		m_autoAttendantSettings = (AutoAttendantSettings) configuration;
	}

	@Override
	public void processInvite(RequestEvent evt, ServerTransaction st)
	{
		Request request = evt.getRequest();

		m_log.doSummaryLog("received an INVITE\r\n" + request);

		// A re-invite belongs to a call already in progress, so no second call is created for it.
		if (isReInvite(st, request))
		{
			m_log.doSummaryLog("It is a reinvite, skipping processing");

			return;
    	}

		AutoAttendantProfile profile = (AutoAttendantProfile) ProfileManager.getProfile(request, m_autoAttendantSettings.getProfiles(), m_log);

		// A null profile is only logged; processing continues and the null is passed on to the
		// call constructor and to initCall.
		if (profile == null)
		{
			m_log.doSummaryLog("There is no profile that can satisfy request");
		}

		try
		{
			String username = m_configuration.getUsername();

			Call call = new AutoAttendantCall(profile, m_sipLayer, m_messageUtils, st, request, m_localIpAddress, username, this, Settings.getInstance().getLameDestination(), Settings.getInstance().getPath(), m_ttsProcessor);
			// The DTMF listener is keyed by the same call key that later NOTIFY and BYE requests
			// compute, and it is added before initCall starts the call.
			addDtmfListener(call.getKey(),(AutoAttendantCall)call);

			initCall(profile, call);
		}
		catch (SipException e)
		{
			m_log.doErrorLog("Error while creating server transaction for INVITE request", e);
		}
		catch (SdpException e)
		{
			m_log.doErrorLog("Error while parsing the SDP body", e);
		}
	}

	@Override
	public void processNotify(RequestEvent evt, ServerTransaction st)
	{
		Request request = evt.getRequest();

		m_log.doSummaryLog(request.toString());

		String key = Call.computeKey(request);
		// The call is found by the key computed from the NOTIFY, the same kind of key the INVITE
		// stored it under, and is cast to AutoAttendantCall.
		AutoAttendantCall call = (AutoAttendantCall) m_callList.get(key);

		try
		{
			call.processNotify(request, st);
		}
		catch (Exception e)
		{
			m_log.doErrorLog("Error while creating 200 OK response", e);
		}
	}

	@Override
	public void endCall(String key)
	{
		Call call = m_callList.get(key);
		// The state is set first, then finish and endCall run; removal sits in finally so the call
		// leaves the list even when ending it throws.
		call.setState(CallStatus.BYE_RECEIVED);

		try
		{
			call.finish();
			call.endCall();
		}
		catch (Exception e) {
			m_log.doErrorLog("Error while creating BYE request", e);
		}
		finally
		{
			removeCallFromList(call);
		}
	}

	@Override
	public void processBye(RequestEvent evt, ServerTransaction st)
	{
		Request request = evt.getRequest();

		m_log.doSummaryLog("BYE received");

		String key = Call.computeKey(request);
		Call call = m_callList.get(key);
		// A BYE with no matching call, such as one already ended, is only logged and is not
		// answered by this method.
		if (call == null)
		{
			m_log.doSummaryLog("No call found for BYE request with key " + key);
			return;
		}
		call.setState(CallStatus.BYE_RECEIVED);

		try
		{
			call.finish();
			// Unlike endCall(String), this path hands the BYE's transaction and request to the
			// call.
			call.endCall(st, request);
		}
		catch (Exception e)
		{
			m_log.doErrorLog("Error while processing BYE request", e);
		}
		finally
		{
			removeCallFromList(call);
		}
	}
}
