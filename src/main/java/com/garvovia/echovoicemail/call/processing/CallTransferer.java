/*
 * Places a new SIP call to a transfer target for an existing caller and relays its audio through
 * an AudioTransciever. createAndSendInvite must run first: it sends the INVITE with the caller's
 * From header and the local SDP, keeps the transaction and dialog, and registers this object with
 * SipLayer by Call-ID. That registration lets later responses and requests reach the process
 * methods. Ringing plays a ring tone; a 200 OK sends the ACK, starts the transciever on the
 * answer's SDP and reports success. Error responses and a remote BYE stop the audio and notify the
 * listener, and stop ends the call from this side.
 */
package com.garvovia.echovoicemail.call.processing;

import com.garvovia.echovoicemail.configuration.SettingsDefault;
import com.garvovia.echovoicemail.protocol.sip.IDialogMessageProcessor;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.media.AudioTransciever;
import com.garvovia.media.Treatment;
import com.garvovia.shared.logs.ApplicationLogger;
import com.garvovia.shared.logs.LoggerHelper;
import com.garvovia.shared.logs.ServiceTypes;
import com.garvovia.shared.protocol.sip.MessageUtilities;
import com.garvovia.shared.utilities.NetworkUtilities;
import com.sun.mc.softphone.media.AudioReceiver;
import com.sun.mc.softphone.media.AudioTransmitter;
import com.sun.mc.softphone.media.MediaManager;
import com.sun.voip.TreatmentDoneListener;
import com.sun.voip.TreatmentManager;

import gov.nist.javax.sip.message.SIPMessage;

import java.io.IOException;
import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.SupportedHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class CallTransferer implements IDialogMessageProcessor, TreatmentDoneListener {

	private LoggerHelper m_log;
	
	private String m_username;
	
	private SipLayer m_sipLayer;
	
	private MessageUtilities m_messageUtils;
	
	private AudioTransciever m_audioTransciever;
	
	private Dialog m_dialog;
	
	private ClientTransaction m_sentInviteTransaction;
	
	private CallIdHeader m_callId; 
	
	private long m_cseq; 
	
	private String m_to;
	
	private String m_localIpAddress;
	
	private String m_sentSdp;
	
	private AudioReceiver m_audioReceiver;
	
	private AudioTransmitter m_audioTransmitter;
	
	private ITransferStateListener m_transferStateListener;
	
	public CallTransferer(String username, SipLayer sipLayer, MessageUtilities messageUtils, String localIpAddress, 
			MediaManager mediaManager, ITransferStateListener stateListener, ServiceTypes type) {
		// The logger is chosen by the service type passed in.
		m_log = new LoggerHelper(ApplicationLogger.getInstance().getLogger(type));
		
		m_username = username;
		m_sipLayer = sipLayer;
		m_messageUtils = messageUtils;
		m_localIpAddress = localIpAddress;
		// The receiver and transmitter come from the MediaManager and are also handed to the
		// transciever built below.
		m_audioReceiver = mediaManager.getAudioReceiver();
		m_audioTransmitter = mediaManager.getAudioTransmitter();
		m_transferStateListener = stateListener;
		
 		// The SDP is generated only after a local port is bound; otherwise m_sentSdp stays null.
 		if (initializeAudioTransciever(localIpAddress, mediaManager)) {
			m_sentSdp = generateSdp(username);
		} else {
			m_log.doErrorLog("Unable to initialize audio transciever");
		}
	}
	
	private String generateSdp(String username) {
		String sdp = null;
		
		try {
			sdp = m_audioTransciever.generateSdp(username);
		} catch (IOException e) {
			m_log.doErrorLog("Unable to generate SDP", e);
		}
		
		return sdp;
	}
	
	/**
	 * Tries up to 100 random ports and treats an IOException as an occupied port. For example, two
	 * failures and then a success return true after three attempts.
	 */
	private boolean initializeAudioTransciever(String localIpAddress, MediaManager mediaManager) {
		boolean portAssigned = false;
		int attempts = 0;
		
		do {
			int port = NetworkUtilities.generateRandomPortNumber();
			
			try {
				m_audioTransciever = new AudioTransciever(localIpAddress, port, 
						m_audioReceiver.getMediaInfo(), mediaManager.getRtpSocket(),
						m_audioTransmitter.getRtpSenderPacket());
				
				portAssigned = true;
			} catch (IOException e) {
				m_log.doSummaryLog("Unable to initialize audio transciever, port occupied");
			}
			
			attempts++;
		} while (!portAssigned && (attempts < 100));
	
		return portAssigned;
	}
	
	public void createAndSendInvite(String to, FromHeader originalFromHeader) 
			throws SipException, ParseException, InvalidArgumentException {
		m_to = to;
		
		SipProvider sipProvider = m_sipLayer.getSipProvider();
		
		// A fresh Call-ID and CSeq make this a call separate from the caller's own.
		m_callId = sipProvider.getNewCallId();
		m_cseq = MessageUtilities.generateCSeq();
		
		Request invite = m_messageUtils.createRequest(to, 
				m_username, Request.INVITE, m_callId, m_cseq, m_localIpAddress, 
				m_sipLayer.getListeningPort(), ListeningPoint.UDP, null);
		// Overwrites the From header with the original caller's display name and URI, so the
		// target sees the caller's identity.
		invite.setHeader(m_messageUtils.createFromHeader(originalFromHeader.getAddress().getDisplayName(),
				(SipURI)originalFromHeader.getAddress().getURI()));
		
		ContactHeader contactHeader = m_messageUtils.createContactHeader(m_username, ListeningPoint.UDP);
		invite.addHeader(contactHeader);
		
		// Advertises support for the SIP Replaces extension.
		SupportedHeader supported = 
				m_messageUtils.getHeaderFactory().createSupportedHeader("replaces");
		invite.addHeader(supported);
		
		ContentTypeHeader contentTypeHeader = m_messageUtils.getHeaderFactory().createContentTypeHeader("application", "sdp");
		invite.setContent(m_sentSdp.getBytes(), contentTypeHeader);
		
		m_log.doSummaryLog(invite.toString());
		
		m_sentInviteTransaction = m_sipLayer.getSipProvider().getNewClientTransaction(invite);
		m_sentInviteTransaction.sendRequest();
		
		m_log.doSummaryLog("Message sent");
		
		// The dialog comes from the client transaction; processInviteOK later replaces it with the
		// dialog carried by the 200 OK event.
		m_dialog = m_sentInviteTransaction.getDialog();
		
		m_log.doSummaryLog("Dialog state:" + m_dialog.getState());
		
		// The callback is keyed by Call-ID; without it SipLayer cannot route this dialog's
		// responses and requests here.
		m_sipLayer.addDialogCallback(m_dialog.getCallId().getCallId(), this);
	}

	public void processRinging(ResponseEvent evt) {
		try {
			// The ring-tone treatment starts now; an IOException is only printed, so the call
			// proceeds without a tone.
			m_audioTransmitter.playTreatment(new Treatment(SettingsDefault.Call.RING_TONE, System.currentTimeMillis(), 0), null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void processSessionProgress(ResponseEvent evt) {
	}

	public void processInviteOK(ResponseEvent evt) {
		Response response = evt.getResponse();
		m_dialog = evt.getDialog();
		
		m_log.doSummaryLog("dialog state "+m_dialog.getState());

		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		
		try {
			// The ACK takes the CSeq number from the 200 OK response.
			Request ackRequest = m_dialog.createAck(cseq.getSeqNumber());
			m_log.doDebugLog("ACK created");

			ViaHeader via = (ViaHeader) ackRequest.getHeader(ViaHeader.NAME);
			// Replaces the Via host with the local address.
			via.setHost(m_localIpAddress);
			
			m_log.doDebugLog(ackRequest.toString());
			m_dialog.sendAck(ackRequest);
			m_log.doSummaryLog("ACK sent");
		} catch (SipException e) {
			m_log.doErrorLog("Error while sending ACK", e);
		} catch (InvalidArgumentException e) {
			m_log.doErrorLog("Error while sending ACK", e);
		} catch (ParseException e) {
			m_log.doErrorLog("Error while creating ACK", e);
		}

		// The response body is read as the far end's SDP.
		m_audioTransciever.initialize(new String(response.getRawContent()));
		
		m_audioTransciever.start();
		m_log.doSummaryLog("audio transciever started");
		
		// As a packet listener, the transciever is fed audio from the receiver. stopTreatment then
		// ends the ring tone.
		m_audioReceiver.addPacketListener(m_audioTransciever);
		m_audioTransmitter.stopTreatment();
		m_audioTransmitter.done();
		
		m_transferStateListener.transferSuccessful();
	}

	public void processRedirection(ResponseEvent evt) {
	}

	/**
	 * Stops the tone and the transciever, then reports failure to the listener.
	 */
	public void processClientError(ResponseEvent evt) {
		m_audioTransmitter.stopTreatment();
		m_audioTransciever.stop();
		
		m_transferStateListener.transferUnsuccessful();
	}

	public void processBye(RequestEvent evt, ServerTransaction serverTransaction) {
		Request bye = evt.getRequest();
		
		m_log.doSummaryLog("stopping audio transciever");
		// The listener is removed before stopping, so the receiver no longer passes packets to a
		// stopped transciever.
		m_audioReceiver.removePacketListener(m_audioTransciever);
		m_audioTransciever.stop();
		
		m_sipLayer.removeDialogCallback(m_dialog.getCallId().getCallId());
		
		// The listener hears of the end even if the 200 OK below fails, because that failure is
		// only logged.
		m_transferStateListener.transferFinished();
		
		Response response;
		try {
			response = m_messageUtils.createResponse(Response.OK, bye);
			serverTransaction.sendResponse(response);
			m_log.doSummaryLog("200 OK after BYE sent");
		} catch (Exception e) {
			m_log.doErrorLog("Unable to send 200 OK after BYE", e);
		}
	}

	public void processByeOK(ResponseEvent evt) {
		
	}

	/**
	 * Performs the same cleanup and failure report as processClientError.
	 */
	public void processError(ResponseEvent evt) {
		m_audioTransmitter.stopTreatment();
		m_audioTransciever.stop();
		
		m_transferStateListener.transferUnsuccessful();
	}
	
	private boolean checkCallID(SIPMessage message) {
        boolean result = false;
        
        CallIdHeader receivedCallID = message.getCallId();
        
        if (receivedCallID.equals(m_callId)) {
            result = true;
        }
        
        return result;
    }
	
	public void stop() throws InvalidArgumentException, SipException, ParseException {
		m_log.doSummaryLog("stopping call transferrer");
		
		m_audioTransciever.stop();
		
		closeSession();
	}
	
	/**
	 * A CONFIRMED dialog gets a BYE and an EARLY one gets a CANCEL. In any other state nothing is
	 * sent, but the callback is still removed.
	 */
	private void closeSession() throws InvalidArgumentException, SipException, ParseException {
		m_log.doSummaryLog("closing transfer session");

        if (m_dialog.getState().equals(DialogState.CONFIRMED)) {
            createAndSendBye();
        } else if (m_dialog.getState().equals(DialogState.EARLY)) {
            createAndSendCancel();
        }
        
        m_sipLayer.removeDialogCallback(m_dialog.getCallId().getCallId());
        m_log.doSummaryLog("dialog callback removed");
    }
	
	private void createAndSendCancel() throws SipException {
        // The CANCEL is built from the original INVITE transaction and sent on its own new client
        // transaction.
        Request cancel = m_sentInviteTransaction.createCancel();
        m_log.doDebugLog("CANCEL created");
        m_log.doDebugLog(cancel.toString());
        
        ClientTransaction cancelTid = m_sipLayer.getSipProvider().getNewClientTransaction(cancel);
        m_log.doDebugLog("new client transation created");
        
        cancelTid.sendRequest();
        m_log.doDebugLog("CANCEL request sent");
    }

    private void createAndSendBye() throws InvalidArgumentException, SipException, ParseException {
    	m_log.doSummaryLog("creating bye message");
    	
        Request bye = m_dialog.createRequest("BYE");
        
        // Sets a Max-Forwards value of 70 on the in-dialog BYE.
        MaxForwardsHeader mf = m_messageUtils.getHeaderFactory().createMaxForwardsHeader(70);
        bye.addHeader(mf);
        
        ViaHeader via = (ViaHeader) bye.getHeader(ViaHeader.NAME);
		// As with the ACK, the Via host is set to the local address.
		via.setHost(m_localIpAddress);
        
        m_log.doDebugLog(bye.toString());
        
        ClientTransaction ct = m_sipLayer.getSipProvider().getNewClientTransaction(bye);
        m_dialog.sendRequest(ct);
        m_log.doSummaryLog("BYE request sent");
    }

	public void treatmentDoneNotification(TreatmentManager treatmentManager) {
		
	}
}
