/*
 * A conference background leg that only runs the media stream. It plays no treatments, ignores the
 * call timer and sets no recording. Its one addition is an X-GarvoVia-Conference header on the 200
 * OK, carrying a hash of the local id, the action "background" and, when known, the conference id.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.call.base.Call;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.echovoicemail.core.ICallEndListener;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.echovoicemail.utilities.ITextToSpeechProcessor;
import com.garvovia.shared.logs.ServiceTypes;
import com.garvovia.shared.protocol.sip.MessageUtilities;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaConference;
import com.sun.voip.TreatmentManager;

import java.io.IOException;
import java.text.ParseException;

import javax.sdp.SdpException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class BackgroundCall extends Call {
	/**
	 * -1 means no conference id, and the header then omits it.
	 */
	private int m_conferenceID;
	private String m_hash;

	/**
	 * No LAME directory is passed, and the call is logged under the conference service type.
	 */
	public BackgroundCall(Profile profile, SipLayer sipLayer, MessageUtilities messUtil, ServerTransaction st, Request request, String localIP, String username, String localId,
			int conferenceID, ICallEndListener callEndListener, ITextToSpeechProcessor textToSpeechProcessor) throws SipException, SdpException {
		
		super(profile, sipLayer, messUtil, st, request, localIP, username, callEndListener, textToSpeechProcessor, null, ServiceTypes.conference, false);

		m_hash = computeHash(localId);
		m_conferenceID = conferenceID;		
		
		m_log.doSummaryLog("background call created");
	}
	
	@Override
	public void treatmentDoneNotification(TreatmentManager treatmentManager) {
	}

	@Override
	public void timerFired() throws IOException {
	}

	/**
	 * Unlike echo and voicemail calls, no silence treatment is queued first, so media starts right
	 * away.
	 */
	@Override
	public void start() throws IOException {
		m_log.doSummaryLog("BackroundCall started");
		m_mediaManager.start();	
	}

	/**
	 * Builds on the base response so that only the extra header differs.
	 */
	@Override
	protected Response create200OK() throws ParseException {
		Response ok = super.create200OK();
		ok.setHeader(createXGarvoViaConferenceHeader());
		return ok;
	}

	private XGarvoViaConference createXGarvoViaConferenceHeader()
			throws ParseException {
		XGarvoViaConference header = new XGarvoViaConference();
		header.setHash(m_hash);
		header.setAction("background");
		if (m_conferenceID != -1) {
			header.setId(m_conferenceID);
		}
		return header;
	}

}
