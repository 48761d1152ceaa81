/*
 * Accepts SIP calls for the echo service: an INVITE that is not a re-invite is matched to an echo
 * profile and started as an EchoCall through initCall. A BYE, or endCall for a given key, finds
 * the call in the inherited call list and ends it. finishCall then finishes the call and logs its
 * recorded file. Unless the settings keep recorded data, it deletes that file from the profile's
 * record directory, and it finally removes the call from the list.
 */
package com.garvovia.echovoicemail.services;

import com.garvovia.echovoicemail.call.EchoCall;
import com.garvovia.echovoicemail.call.base.Call;
import com.garvovia.echovoicemail.call.processing.CallStatus;
import com.garvovia.echovoicemail.configuration.ProfileManager;
import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.echovoicemail.configuration.profiles.EchoProfile;
import com.garvovia.echovoicemail.configuration.settings.AccountSettings;
import com.garvovia.echovoicemail.configuration.settings.EchoSettings;
import com.garvovia.echovoicemail.services.base.SipMessageProcessorImpl;
import com.garvovia.echovoicemail.utilities.FileUtilities;
import com.garvovia.shared.logs.ServiceTypes;

import java.io.File;
import java.util.TooManyListenersException;

import javax.sdp.SdpException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

/**
 * Simply accepts a call and echoes the user's voice.
 */
public class EchoService extends SipMessageProcessorImpl
{
	/**
	 * The account configuration cast to EchoSettings; besides profiles, it supplies the
	 * keep-recorded-data flag read in finishCall.
	 */
	private EchoSettings m_echoSettings;

	/**
	 * Creates a new echo server
	 *
	 * @param configuration Configuration of the server
	 * @throws TooManyListenersException
	 */
	public EchoService(int uniqueId, AccountSettings configuration, String localIp)
			throws TooManyListenersException, SipException
	{
		super(uniqueId, configuration, localIp, ServiceTypes.echo);
		m_echoSettings = (EchoSettings) configuration;
	}

	@Override
	public void processInvite(RequestEvent evt, ServerTransaction serverTransaction)
	{
		Request request = evt.getRequest();
		m_log.doSummaryLog("received an INVITE\r\n" + request);

		if (isReInvite(serverTransaction, request))
		{
			m_log.doSummaryLog("It is a reinvite, skipping processing");

			return;
    	}

		// A null profile is only logged; the call is still created and passed to initCall with it.
		EchoProfile profile = (EchoProfile) ProfileManager.getProfile(request, m_echoSettings.getProfiles(), m_log);

		if (profile == null)
		{
			m_log.doSummaryLog("There is no profile that can satisfy request");
		}

		try
		{
			String username = m_configuration.getUsername();

			// Create and init a new call
			Call call = new EchoCall(profile, m_sipLayer, m_messageUtils, serverTransaction, request, m_localIpAddress, username, this, m_ttsProcessor, Settings.getInstance().getLameDestination());
			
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
	public void processBye(RequestEvent evt, ServerTransaction serverTransaction)
	{
		Request request = evt.getRequest();

		m_log.doSummaryLog("BYE received");

		// When received BYE request we need to stop the call
		String key = Call.computeKey(request);
		// The call is found by the key computed from the BYE; an unknown key is logged and the BYE
		// is not answered by this method.
		Call call = m_callList.get(key);
		if (call == null)
		{
			m_log.doSummaryLog("No call found for BYE request with key " + key);
			return;
		}
		call.setState(CallStatus.BYE_RECEIVED);

		try
		{
			// finishCall runs in finally, so recording cleanup and list removal happen even when
			// ending the call throws.
			call.endCall(serverTransaction, request);
		}
		catch (Exception e)
		{
			m_log.doErrorLog("Unable to end call", e);
		}
		finally
		{
			finishCall(call);
		}
	}

	@Override
	public void endCall(String key)
	{
		Call call = m_callList.get(key);

		try
		{
			// Unlike processBye, this path does not set the BYE_RECEIVED state before ending the
			// call.
			call.endCall();
		}
		catch (Exception e)
		{
			m_log.doErrorLog("Unable to end call", e);
		}
		finally
		{
			finishCall(call);
		}
	}

	/**
	 * Finishes the call
	 * @param call instance of a class Call
	 */
	private void finishCall(Call call)
	{
		call.finish();

		// The file name is relative: it is joined to the profile's record directory with the
		// platform separator before deletion.
		String file = call.getRecordedFile();
		m_log.doSummaryLog(String.format("Recorded file: %s", file));

		if (file != null && !m_echoSettings.getKeepRecordedData())
		{
			FileUtilities.deleteFile(call.getProfile().getRecordDirectory() + File.separator + file);
		}

		// Removal from the call list comes last, after any deletion of the recording.
		removeCallFromList(call);
	}
}
