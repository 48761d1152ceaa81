/*
 * Handles SIP requests for an echo account on top of SipMessageProcessorImpl. A new INVITE builds
 * an EchoCall and hands it to initCall. Both a received BYE and an exceeded call time end in
 * finishCall. It sends a BYE only when the far end has not sent one, always stops the call's
 * media, deletes the recorded file unless the account keeps recorded data, and removes the call
 * from the shared list.
 */
package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.call.Call;
import com.garvovia.echovoicemail.call.CallStatus;
import com.garvovia.echovoicemail.call.EchoCall;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.Profile;
import com.garvovia.echovoicemail.utilities.WavFileProcessor;

import java.io.IOException;
import java.text.ParseException;
import java.util.TooManyListenersException;

import javax.sdp.SdpException;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

public class EchoService extends SipMessageProcessorImpl
{
	public EchoService(Configuration configuration, String localIp) throws TooManyListenersException, SipException
	{
		super(configuration, localIp);
	}

	@Override
	public void processInvite(RequestEvent evt, ServerTransaction st)
	{
		Request request = evt.getRequest();
		log.debug("received an INVITE\n" + request);
		// A re-INVITE for an existing dialog is handled there and creates no new call.
		if(checkForReInvite(st, request))
			return;
		
		Profile profile = configuration.getProfile(request);

		Call call = null;
		String username = configuration.getValue("username");
		try
		{
			call = new EchoCall(profile, sipLayer, messageUtils, st, request, localIpAddress, username, this);
		}
		catch (SipException e)
		{
			log.error("Error while creating server transaction for INVITE request", e);
			call = null;
			return;
		}
		catch (SdpException e)
		{
			log.error("Error while parsing the SDP body", e);
			call = null;
			return;
		}
		
		initCall(profile, call);
	}

	@Override
	public void processBye(RequestEvent evt, ServerTransaction st)
	{
		Request request = evt.getRequest();
		log.debug("BYE received");
		String key = Call.computeKey(request);
		Call call = callList.get(key);
		// A BYE whose key matches no listed call is only logged.
		if(call == null)
		{
			log.error("BYE received for an unknown call");
			return;
		}
		// Setting BYE_RECEIVED first makes finishCall skip sending a BYE back.
		call.setState(CallStatus.BYE_RECEIVED);
		try
		{
			call.endCall(st, request);
		}
		catch (Exception e)
		{
			// Errors answering the BYE are logged but do not stop finishCall, so the media, file
			// and list are still cleaned up.
			log.error("Error while processing BYE request", e);
		}
		finishCall(call);
	}

	@Override
	public void processCallTimeExceeded(String key)
	{
		Call call = callList.get(key);
		finishCall(call);
	}

	private void finishCall(Call call)
	{
		try
		{
			try
			{
				// A received BYE has already been answered, so no BYE is sent back.
				if(call.getStatus() != CallStatus.BYE_RECEIVED)
					call.endCall();
			}
			finally
			{
				// The media is stopped even when the BYE cannot be sent.
				call.finish();
			}
		}
		catch (InvalidArgumentException e)
		{
			log.error("Error while creating BYE request", e);
			return;
		}
		catch (SipException e)
		{
			log.error("Error while sending BYE request", e);
			return;
		}
		catch (ParseException e)
		{
			log.error("Error while creating BYE request", e);
			return;
		}
		catch (IOException e)
		{
			log.error("Error while stopping media manager", e);
			return;
		}
		finally
		{
			// This finally block runs even when ending the call failed, so the recording is
			// handled and the list entry dropped in every outcome.
			String file = call.getRecordedFile();
			log.debug("recorded file " + file);
			if(file != null)
			{
				if(! configuration.getAccount().isKeepRecordData())
				{
					// The file name is joined to the profile's record directory with "/".
					WavFileProcessor.deleteFile(call.getProfile().getRecordDirectory() + "/" + file);
				}
			}
			callList.remove(call.getKey());
			call = null;
			log.debug("in the list are " + callList.size() + " calls");
		}
	}
}
