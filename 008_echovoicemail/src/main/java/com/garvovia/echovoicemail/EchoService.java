/*
 * Handles SIP calls for an echo account. An INVITE builds an EchoCall and passes it to the
 * inherited initCall. A BYE, or an endCall request by key, ends that call and then runs
 * finishCall. finishCall stops the call's media, deletes the recorded file unless the account
 * keeps recordings, and removes the call from the inherited callList. Calls are found by the key
 * Call.computeKey derives from a request, so it must match the key the call was stored under.
 */
package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.call.Call;
import com.garvovia.echovoicemail.call.CallStatus;
import com.garvovia.echovoicemail.call.EchoCall;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.TooManyListenersException;

import javax.sdp.SdpException;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

public class EchoService extends SipMessageProcessorImpl {

	public EchoService(Configuration configuration, String localIp) throws TooManyListenersException, SipException {
		super(configuration,localIp);
	}

	@Override
	public void processInvite(RequestEvent evt, ServerTransaction st) {
		Request request = evt.getRequest();
		log.info("received an INVITE\r\n" + request);
		// A re-INVITE for an existing call is handled by the base class and must not create a
		// second call.
		if (checkForReInvite(st, request)) {
			return;
		}
		ProfileTag profile = configuration.getProfile(request);
		Call call = null;
		String username = configuration.getValue("username");
		try {
			// When creation fails the method returns before initCall, so no call is registered.
			call = new EchoCall(profile, sipLayer, messageUtils, st, request, localIpAddress, username, this);
		} catch (SipException e) {
			log.error("Error while creating server transaction for INVITE request", e);
			call = null;
			return;
		} catch (SdpException e) {
			log.error("Error while parsing the SDP body", e);
			call = null;
			return;
		} 
		
		initCall(profile,call);
	}
	
	@Override
	public void processBye(RequestEvent evt, ServerTransaction st) {
		Request request = evt.getRequest();
		log.info("BYE received");
		String key = Call.computeKey(request);
		Call call = callList.get(key);
		call.setState(CallStatus.BYE_RECEIVED);
		try {
			call.endCall(st, request);
		} catch (SipException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		// Runs even when endCall threw, because those exceptions are caught above, so a BYE always
		// releases the call.
		finishCall(call);
	}

	@Override
	public void endCall(String key) {
		Call c = callList.get(key);
		try {
			c.endCall();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			// Cleanup runs whether or not ending the call succeeded.
			finishCall(c);
		}
	}
		
	private void finishCall(Call call) {
		try {
			call.finish();
		} catch (IOException e) {
			log.error("Error while stopping media manager", e);
		} finally {
			// Runs even if finish() fails. The recorded file name is relative to the profile's
			// record directory, and removeCallFromList is always reached.
			String file = call.getRecordedFile();
			log.info("recorded file " + file);
			boolean keepRecordings = this.configuration.getAccountTag().isKeepRecordData();
			if(file!=null && !keepRecordings) {
				FileUtilities.deleteFile(call.getProfile().getRecordDirectory() + File.separator + file);
			}
			removeCallFromList(call);
		}
	}
}
