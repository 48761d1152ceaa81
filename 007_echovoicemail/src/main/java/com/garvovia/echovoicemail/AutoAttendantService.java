/*
 * Handles SIP requests for an auto attendant account on top of SipMessageProcessorImpl, which
 * supplies the configuration, SIP layer, message helpers and the shared call list. A new INVITE
 * builds an AutoAttendantCall for the profile matched by the request and passes it to initCall.
 * Later NOTIFY, INFO and BYE requests are routed to that call by the key Call.computeKey derives
 * from the request. INFO bodies carrying DTMF relay data are turned into a key string for the
 * call. A BYE or an exceeded call time both finish the call and remove it from the list, even when
 * teardown fails.
 */
package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.call.AutoAttendantCall;
import com.garvovia.echovoicemail.call.Call;
import com.garvovia.echovoicemail.call.CallStatus;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.Profile;
import com.garvovia.echovoicemail.protocol.sip.SipInfoDtmf;

import java.io.IOException;
import java.text.ParseException;
import java.util.TooManyListenersException;

import javax.sdp.SdpException;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionUnavailableException;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class AutoAttendantService extends SipMessageProcessorImpl
{
	public AutoAttendantService(Configuration configuration, String localIp) throws TooManyListenersException, SipException
	{
		super(configuration, localIp);
	}

	@Override
	public void processInvite(RequestEvent evt, ServerTransaction st)
	{
		Request request = evt.getRequest();
		log.debug("received an INVITE\n" + request);
		// An INVITE for a dialog that already exists is handled by checkForReInvite, and no second
		// call is created.
		if(checkForReInvite(st, request))
			return;

		Profile profile = configuration.getProfile(request);

		Call call = null;
		String username = configuration.getValue("username");
		try
		{
			call = new AutoAttendantCall(profile, sipLayer, messageUtils, st, request, localIpAddress, username, this);
		}
		catch (SipException e)
		{
			log.error("Error while creating server transaction for INVITE request", e);
			call = null;
			// On failure the call is never passed to initCall, so nothing is added for it.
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
	public void processNotify(RequestEvent evt, ServerTransaction st)
	{
		Request request = evt.getRequest();
		log.debug(request);
		// The cast relies on this service creating its calls as AutoAttendantCall in
		// processInvite.
		AutoAttendantCall call = (AutoAttendantCall)callList.get(Call.computeKey(request));
		if(call == null)
		{
			log.error("NOTIFY received for an unknown call");
			return;
		}
		try
		{
			call.processNotify(request, st);
		}
		catch (ParseException e)
		{
			log.error("Error while creating 200 OK response", e);
		}
		catch (SipException e)
		{
			log.error("Error while sending 200 OK response", e);
		}
		catch (InvalidArgumentException e)
		{
			log.error("Error while sending 200 OK response", e);
		}
	}

	@Override
	public void processInfo(RequestEvent evt, ServerTransaction st)
	{
		Request request = evt.getRequest();
		log.debug(request);
		ContentTypeHeader cth = (ContentTypeHeader)request.getHeader(ContentTypeHeader.NAME);

		// consume the info request only if it contains dtmf command
		if(cth != null && cth.getContentSubType() != null && cth.getContentSubType().equalsIgnoreCase(SipInfoDtmf.DTMF_RELAY))
		{
			byte[] rawContent = request.getRawContent();
			String body = rawContent == null ? "" : new String(rawContent);
			int i = body.indexOf(SipInfoDtmf.SIGNAL);
			// Start skips the signal name plus one separator character; if the name sits at
			// positions 0–5, the value begins at 7 and runs up to the next CRLF.
			int start = i + SipInfoDtmf.SIGNAL.length() + 1;
			int end = i < 0 ? -1 : body.indexOf("\r\n", i);
			// Rejects a body with no signal name, or with no CRLF after it (end is -1, below
			// start).
			if(i < 0 || end < start)
			{
				log.error("Malformed DTMF relay body in INFO request");
				return;
			}
			String key = body.substring(start, end);
			int code;
			try
			{
				// The value is not trimmed, so surrounding spaces or an empty value make parseInt
				// fail and the request is dropped.
				code = Integer.parseInt(key);
			}
			catch (NumberFormatException e)
			{
				log.error("Malformed DTMF signal in INFO request", e);
				return;
			}
			// Codes 10 and 11 become "*" and "#"; any other number is passed on as its decimal
			// text, for example 5 as "5".
			if(code == 10)
			{
				key = "*";
			}
			else if(code == 11)
			{
				key = "#";
			}
			AutoAttendantCall call = (AutoAttendantCall)callList.get(Call.computeKey(request));
			if(call == null)
			{
				log.error("INFO received for an unknown call");
				return;
			}
			// The digit reaches the call before the 200 OK is sent.
			call.dtmfDetected(key);

			Response response = null;
			try
			{
				response = messageUtils.createResponse(Response.OK, request);
			}
			catch (ParseException e)
			{
				log.error("Error while creating 200 OK response", e);
			}
			log.debug(response.toString());
			// An INFO can arrive without a server transaction, so one is created from the provider
			// to carry the 200 OK.
			if(st == null) 
			{
				try
				{
					st = sipLayer.getSipProvider().getNewServerTransaction(request);
				}
				catch (TransactionAlreadyExistsException e)
				{
					log.error("Error while creating new server transaction", e);
				}
				catch (TransactionUnavailableException e)
				{
					log.error("Error while creating new server transaction", e);
				}
			}
			try
			{
				st.sendResponse(response);
			}
			catch (Exception e)
			{
				log.error("Error while sending 200 OK response", e);
			}
			log.debug("Response 200 OK was sent.");
		}
	}

	@Override
	public void processCallTimeExceeded(String key)
	{
		Call call = callList.get(key);

		// The state is set before finish and endCall run.
		call.setState(CallStatus.BYE_RECEIVED);

		try
		{
			call.finish();
			// The variant without a request sends a BYE, as the error messages below reflect.
			call.endCall();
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
			log.error("Error while finishing the call", e);
			return;
		}
		finally
		{
			// Runs after a failed teardown too, so a call that could not be ended cleanly never
			// stays in the list.
			removeCallFromList(call);
		}
	}

	@Override
	public void processBye(RequestEvent evt, ServerTransaction st)
	{
		Request request = evt.getRequest();
		log.debug("BYE received");
		String key = Call.computeKey(request);
		Call call = callList.get(key);
		if(call == null)
		{
			log.error("BYE received for an unknown call");
			return;
		}
		call.setState(CallStatus.BYE_RECEIVED);

		try
		{
			call.finish();
			// Answers the received BYE through its own server transaction.
			call.endCall(st, request);
		}
		catch (SipException e)
		{
			log.error("Error while processing BYE request", e);
			return;
		}
		catch (InvalidArgumentException e)
		{
			log.error("Error while processing BYE request", e);
			return;
		}
		catch (ParseException e)
		{
			log.error("Error while processing BYE request", e);
			return;
		}
		catch (IOException e)
		{
			log.error("Error while finishing the call", e);
			return;
		}
		finally
		{
			removeCallFromList(call);
		}
	}

	private void removeCallFromList(Call call)
	{
		// remove the call from the list
		callList.remove(call.getKey());
		// Only clears the local parameter; the Call object leaves the service once it is removed
		// from callList.
		call = null;
		log.debug("in the list are " + callList.size() + " calls");
	}
}
