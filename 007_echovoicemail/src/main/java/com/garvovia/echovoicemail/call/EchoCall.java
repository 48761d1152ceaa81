/*
 * Runs an echo test call. It plays silence and then the announcement, records the caller into a
 * numbered .au file for ten seconds, and then plays back an optional middle file, the recording
 * and an optional bye file. Each finished treatment is recognised by comparing its source id,
 * ignoring case, with the intro or outro string kept on this object. When the outro ends, or
 * recording cannot start, the listener is asked to end the call by its key. Call variables are
 * substituted into file names only when both addresses are single path names.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.CallTimeListener;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.Profile;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.sun.voip.TreatmentManager;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;

import javax.sdp.SdpException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

public class EchoCall extends Call {

	private final String NAME_PREFIX = "tmp_echo_";
	/**
	 * In seconds; it is turned into 10,000 ms when the timer is scheduled.
	 */
	private final int DEFAULT_RECORDING_TIME = 10;

	/**
	 * Shared by all EchoCall instances, so each recording gets the next number.
	 */
	private static int counter = 0;

	/** Introductory treatment: silence followed by the announcement */
	private String introTreatment;

	/** Closing treatment: optional middle file, the recorded file and optional bye file */
	private String outroTreatment;

	public EchoCall(Profile profile, SipLayer sipLayer, MessageUtilities messageUtils, ServerTransaction st,
			Request request, String localIP, String username, CallTimeListener listener) throws SipException, SdpException {

		super(profile, sipLayer, messageUtils, st, request, localIP, username, listener);
		fileName = null;

	}

	public void start() throws IOException {
		log.debug("call started");

		// The files are joined with ';' into one treatment string. It is stored so that its
		// completion can be recognised in treatmentDoneNotification.
		this.introTreatment = expandVariables(SILENCE + ";" + audioFile);
		mediaManager.playTreatment(introTreatment, 0, this);
		mediaManager.start();
	}

	/**
	 * Substitutes the call variables into the given text, provided the addresses are single path name
	 * elements; otherwise the text is returned as it is.
	 */
	private String expandVariables(String text) {
		// A null address counts as a single name here.
		if (isSingleName(to) && isSingleName(from)) {
			return Configuration.replaceVariablesInText(text, to, from, new Date());
		}
		return text;
	}

	/**
	 * Rejects "..", '/', '\\' and ';'. For example, "a/b" returns false, so the text is left
	 * unexpanded; a ';' would also split the treatment list.
	 */
	private static boolean isSingleName(String value) {
		return value == null
				|| (!value.equals("..") && value.indexOf('/') < 0 && value.indexOf('\\') < 0 && value.indexOf(';') < 0);
	}

	public void timerFired() throws IOException {
		log.debug("timerFired() has been called");

		// Recording stops before playback so the file is complete when it is played back.
		mediaManager.stopRecording();

		outroTreatment = "";
		if (profile.getPlayMiddleAudioFile() != null) {
			outroTreatment += profile.getPlayMiddleAudioFile() + ";";
		}
		// This is the same path that startRecording used.
		outroTreatment += recordDirectory + "/" + fileName;
		if (byeAudioFile != null) {
			outroTreatment += ";" + byeAudioFile;
		}
		outroTreatment = expandVariables(outroTreatment);
		mediaManager.playTreatment(outroTreatment, 0, this);
	}

	public void treatmentDoneNotification(TreatmentManager treatmentManager) {
		String treatment = treatmentManager.getSourceId();
		log.debug("treatmentDoneNotification with source id " + treatment);

		if (treatment.equalsIgnoreCase(introTreatment)) {
			// record following sound
			log.debug("scheduling the timer");
			callTimer = new Timer();
			// Makes the recording last DEFAULT_RECORDING_TIME seconds; then timerFired() builds
			// the outro.
			callTimer.schedule(new CallTimeTimerTask(), DEFAULT_RECORDING_TIME * 1000);

			counter++;

			String zeros;
			if (counter < 10) {
				zeros = "00";
			} else if (counter < 100) {
				zeros = "0";
			} else {
				zeros = "";
			}
			// Pads the number to three digits: 7 gives tmp_echo_007.au, 42 gives tmp_echo_042.au
			// and 1234 gives tmp_echo_1234.au.
			fileName = NAME_PREFIX + zeros + counter + ".au";

			try {
				mediaManager.startRecording(recordDirectory + "/" + fileName, "au");
			} catch (IOException e) {
				log.error("Cannot start recording, specified path does not exist", e);
				fileName = null;
				// Without a recording there is nothing to echo, so the call is ended at once.
				callTimeListener.processCallTimeExceeded(key);
			}

		} else if (treatment.equalsIgnoreCase(outroTreatment)) {
			// The whole playback is done, so the call is ended.
			callTimeListener.processCallTimeExceeded(key);
		}
	}

}
