/*
 * Runs an echo test call that greets the caller, records what they say and plays it back to them.
 * start plays a short comfort noise, and each later step is driven by treatmentDoneNotification,
 * which picks the next action from the source id of the treatment that just finished. The sequence
 * is comfort noise, the greeting in audioFile, a recording with a ten-second timer, an optional
 * middle file, the recording itself, an optional bye file, then endCall. timerFired stops the
 * recording and moves on. A treatment that cannot be played falls back to not_configured.wav, and
 * the end of that file also ends the call.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.ICallEndListener;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.sun.voip.TreatmentManager;

import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sdp.SdpException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

public class EchoCall extends Call {

	private final String NAME_PREFIX = "tmp_echo_";
	private final int DEFAULT_RECORDING_TIME = 10;
	/**
	 * Shared by all EchoCall instances, so each recording in the process gets its own sequence
	 * number.
	 */
	private static final AtomicInteger counter = new AtomicInteger();
	private String middleAudioFile;
	private String recordedFile;
	
	public EchoCall(ProfileTag profile, SipLayer sipLayer, MessageUtilities messageUtils, ServerTransaction st,
			Request request, String localIP, String username, ICallEndListener listener) throws SipException,
			SdpException {
		super(profile, sipLayer, messageUtils, st, request, localIP, username, listener);
		// No recording exists yet; fileName is set once recording starts and is reset to null if
		// recording cannot start.
		fileName = null;
	}

	public void start() throws IOException {
		log.info("call started");
		// This object is passed as listener, so the end of the comfort noise triggers the greeting
		// in treatmentDoneNotification.
		mediaManager.playTreatment("comfort_noise.1s.au", 0, this);
		mediaManager.start();
	}

	public void timerFired() throws IOException {
		log.info("timerFired() has been called");
		// Recording stops first, so the file is complete before it is echoed.
		mediaManager.stopRecording();
		if(profile.getPlayMiddleAudioFile() != null)
		{
			middleAudioFile = profile.getPlayMiddleAudioFile();
			// The substituted name is kept in middleAudioFile so the later source-id comparison
			// matches the treatment actually played.
			middleAudioFile = Configuration.replaceVariablesInText(middleAudioFile, to, from, null, null, null, 0, null);
			try {
				mediaManager.playTreatment(middleAudioFile, 0, this);
			} catch (IOException e) {
				log.error("The treatment " + middleAudioFile + " cannot be played, playing error treatment");
				mediaManager.playTreatment("not_configured.wav", 0, this);
			}
		} else
		{
			playRecordedFile();
		}
	}

	public void treatmentDoneNotification(TreatmentManager treatmentManager) {
		String treatment = treatmentManager.getSourceId();
		log.info("treatmentDoneNotification with source id " + treatment);
		// Branches are tested in order and compared case-insensitively; equalsIgnoreCase is false
		// for a null field, so unset middle, recorded or bye names never match.
		if (treatment.equalsIgnoreCase("comfort_noise.1s.au")) {
			try {
				// audioFile is overwritten with its substituted form so the next branch recognises
				// the greeting's source id by that same name.
				audioFile = Configuration.replaceVariablesInText(audioFile, to, from, null, null, null, 0, null);
				mediaManager.playTreatment(audioFile, 0, this);
			} catch (IOException e) {
				log.error("The treatment " + audioFile + "  cannot be played, playing error treatment");
				try {
					mediaManager.playTreatment("not_configured.wav", 0, this);
				} catch (IOException e1) {
					log.error("Cannot play treatment", e);
					callEndListener.endCall(key);
				}
			}
		} else if (treatment.equalsIgnoreCase(audioFile)) { // file has
															// been played, start
															// recording
			log.info("scheduling the timer");
			callTimer = new Timer();
			// 10 * 1000 gives 10000 ms before the timer task runs.
			callTimer.schedule(new CallTimeTimerTask(), DEFAULT_RECORDING_TIME * 1000);
			String zeros;
			int number = counter.incrementAndGet();
			// Pads the counter to three digits: 7 gives tmp_echo_007.au, 42 gives tmp_echo_042.au
			// and 1234 gives tmp_echo_1234.au.
			if (number < 10) {
				zeros = "00";
			} else if (number < 100) {
				zeros = "0";
			} else {
				zeros = "";
			}
			fileName = NAME_PREFIX + zeros + number + ".au";
			try {
				mediaManager.startRecording(recordDirectory + "/" + fileName, "au");
			} catch (IOException e) {
				log.error("Cannot start recording, specified path does not exist", e);
				fileName = null;
				callEndListener.endCall(key);
			}
		} else if (treatment.equalsIgnoreCase(middleAudioFile)) { // middle file has been played, play back the recording
			try {
				playRecordedFile();
			} catch (IOException e) {
				log.error("Cannot play treatment", e);
				callEndListener.endCall(key);
			}
		} else if (treatment.equalsIgnoreCase(recordedFile)) { // files has been echoed, play the bye message if available, if not, end the call 
			if(byeAudioFile != null)
			{
				// Stored back in substituted form so the bye branch below matches it when it
				// finishes.
				byeAudioFile = Configuration.replaceVariablesInText(byeAudioFile, to, from, null, null, null, 0, null);
				try {
					mediaManager.playTreatment(byeAudioFile, 0, this);
				} catch (IOException e) {
					log.error("The treatment " + byeAudioFile + " cannot be played, playing error treatment");
					try {
						mediaManager.playTreatment("not_configured.wav", 0, this);
					} catch (IOException e1) {
						log.error("Cannot play treatment", e);
						callEndListener.endCall(key);
					}
				}
			}
			else
				callEndListener.endCall(key);
		} else if (treatment.equalsIgnoreCase(byeAudioFile)) { // bye message has been played, end the call
			callEndListener.endCall(key);
		} else if (treatment.equalsIgnoreCase("not_configured.wav")) { // error message has been played, end the call
			log.info("End of error treatment, ending the call");
			callEndListener.endCall(key);
		} 
		
	}

	private void playRecordedFile() throws IOException
	{
		// recordedFile is stored before playing so treatmentDoneNotification can recognise the end
		// of the echo by this path.
		recordedFile = recordDirectory + "/" + fileName;
			try {
				mediaManager.playTreatment(recordedFile, 0, this);
			} catch (IOException e) {
				log.error("The treatment " + recordedFile + " cannot be played, playing error treatment");
				mediaManager.playTreatment("not_configured.wav", 0, this);
			}
	}
}
