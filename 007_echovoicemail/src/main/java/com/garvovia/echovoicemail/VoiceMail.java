package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.call.Call;
import com.garvovia.echovoicemail.call.CallStatus;
import com.garvovia.echovoicemail.call.VoiceMailCall;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.Profile;
import com.garvovia.echovoicemail.utilities.WavFileProcessor;

import java.io.IOException;
import java.text.ParseException;
import java.util.TooManyListenersException;

import javax.mail.MessagingException;
import javax.sdp.SdpException;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

/**
 * For each potential caller a corresponding profile must be defined within
 * configuration file. All incoming calls that are not in the profiles are
 * declined.
 */
public class VoiceMail extends SipMessageProcessorImpl {

	public VoiceMail(Configuration configuration, String localIp) throws TooManyListenersException, SipException {
		super(configuration, localIp);
	}

	/**
	 * Processes incoming INVITE requests.
	 * 
	 * First checks whether the invite is a re-INVITE message. If not, creates
	 * a voicemail call for the caller's profile. Calls without a profile are
	 * declined with "486 Busy Here".
	 * 
	 * @param evt
	 *            RequestEvent
	 * @param st
	 *            ServerTransaction
	 */
	public void processInvite(RequestEvent evt, ServerTransaction st) {
		Request request = evt.getRequest();
		log.debug("received an INVITE\n" + request);

		// checking whether this is just re-INVITE message which has arrived
		if (checkForReInvite(st, request))
			return;

		// The profile may be null. The call is still built so that initCall can decline it with
		// 486.
		Profile profile = configuration.getProfile(request);
		Call call = null;

		String username = configuration.getValue("username");

		try {
			call = new VoiceMailCall(profile, sipLayer, messageUtils, st, request, localIpAddress, username, this);
		} catch (SipException e) {
			log.error("Error while creating server transaction for INVITE request", e);
			call = null;
			return;
		} catch (SdpException e) {
			log.error("Error while parsing the SDP body", e);
			call = null;
			return;
		}

		// The account's audio file overrides the global settings' file.
		String defaultAudio = configuration.getAccount().getPlayAudioFile();
		if (defaultAudio == null) {
			defaultAudio = configuration.getSettings().getPlayAudioFile();
		}
		((VoiceMailCall) call).setDefaultAudioFile(defaultAudio);

		initCall(profile, call);
	}

	/**
	 * Processes BYE requests
	 * 
	 * @param evt
	 *            RequestEvent
	 * @param st
	 *            ServerTransaction
	 */
	public void processBye(RequestEvent evt, ServerTransaction st) {
		Request request = evt.getRequest();
		log.debug("BYE received");

		String key = Call.computeKey(request);
		Call call = callList.get(key);
		if (call == null) {
			log.debug("No call found for BYE with key " + key);
			return;
		}
		// The state is set before endCall so the call already counts as ended by the remote side.
		call.setState(CallStatus.BYE_RECEIVED);

		try {
			call.endCall(st, request);
		} catch (SipException e) {
			log.error("Error while processing BYE request", e);
			return;
		} catch (InvalidArgumentException e) {
			log.error("Error while processing BYE request", e);
			return;
		} catch (ParseException e) {
			log.error("Error while processing BYE request", e);
			return;
		} finally {
			// The finally block runs even after the returns in the catch blocks, so every BYE for
			// a known call ends in finishCall.
			finishCall(call);
		}
	}

	/**
	 * If the call reached the call time limit we will automatically end the
	 * call.
	 */
	public void processCallTimeExceeded(String key) {
		// The key must still be in callList. A call already finished by a BYE is no longer there.
		Call call = callList.get(key);
		try {
			call.endCall();
		} catch (InvalidArgumentException e) {
			log.error("Error while sending BYE request", e);
			return;
		} catch (SipException e) {
			log.error("Error while sending BYE request", e);
			return;
		} catch (ParseException e) {
			log.error("Error while sending BYE request", e);
			return;
		} finally {
			finishCall(call);
		}
	}

	/**
	 * Finishes the media. If a recording exists, it is handed to WavFileProcessor, which can raise
	 * MessagingException. The call is removed from callList whether or not processing succeeds.
	 */
	private void finishCall(Call call) {
		try {
			call.finish();
			String inputFile = call.getRecordedFile();

			// A null recorded file skips processing, but the call is still removed.
			if (inputFile != null) {
				log.debug("input file name " + inputFile);

				// get profile of the call
				Profile profile = call.getProfile();

				// process input stream file
				WavFileProcessor fileProc = new WavFileProcessor(configuration, profile, call.getTo(), call.getFrom(),
						inputFile, call.getStartTime());
				fileProc.processFile();

				log.debug("file successfuly processed");
			}
		} catch (IOException e) {
			log.error("Error while processing recorded file", e);
			return;
		} catch (MessagingException e) {
			log.error("Error while sending the email", e);
			return;
		} finally {
			callList.remove(call.getKey());
			call = null;
			log.debug("in the list are " + callList.size() + " calls");
		}
	}
}
