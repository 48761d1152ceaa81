/*
 * Places an outgoing SIP call for an existing caller and relays that caller's audio to it. The
 * constructor registers with the SIP layer, builds an RTP transceiver and prepares the SDP offer.
 * createAndSendInvite then sends an INVITE that carries this offer and the caller's From header.
 * SIP layer callbacks act only on messages with the stored Call-ID: ringing plays a ring tone, a
 * 200 OK leads to the ACK and starts audio relaying, and errors or a BYE tear the call down, each
 * reported to the transfer state listener. stop ends the call with a BYE or a CANCEL, depending on
 * the dialog state.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.protocol.sip.IDialogMessageProcessor;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.media.AudioTransciever;
import com.garvovia.utilities.ApplicationLogger;
import com.sun.mc.softphone.media.AudioReceiver;
import com.sun.mc.softphone.media.AudioTransmitter;
import com.sun.mc.softphone.media.MediaManager;
import com.sun.voip.TreatmentDoneListener;
import com.sun.voip.TreatmentManager;

import gov.nist.javax.sip.message.SIPMessage;

import java.io.IOException;
import java.text.ParseException;
import java.util.Random;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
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

import org.apache.log4j.Logger;

public class CallTransferer implements IDialogMessageProcessor, TreatmentDoneListener {
	private final String RING_TONE = "ring_tone.au";
	private Logger log = ApplicationLogger.getLogger();
	private String username;
	private SipLayer sipLayer;
	private MessageUtilities messageUtils;
	private AudioTransciever audioTransciever;
	private Dialog dialog;
	private ClientTransaction sentInviteTransaction;
	private CallIdHeader callId;
	private long cseq;
	private String to;
	private String localIpAddress;
	private String sentSdp;
	private AudioReceiver audioReceiver;
	private AudioTransmitter audioTransmitter;
	private ITransferStateListener transferStateListener;

	public CallTransferer(String username, SipLayer sipLayer, MessageUtilities messageUtils, String localIpAddress, MediaManager mediaManager, ITransferStateListener stateListener) {
		this.username = username;
		this.sipLayer = sipLayer;
		this.messageUtils = messageUtils;
		this.localIpAddress = localIpAddress;
		this.audioReceiver = mediaManager.getAudioReceiver();
		this.audioTransmitter = mediaManager.getAudioTransmitter();
		this.transferStateListener = stateListener;

		// Registration happens before any Call-ID exists, so each callback below first compares
		// the Call-ID with the one set in createAndSendInvite.
		this.sipLayer.addDialogCallback(this);
		Random rand = new Random();
		// random port in the dynamic/private range; a new one is drawn, up to 100 times, while
		// the chosen port is in use
		for (int attempt = 0; audioTransciever == null && attempt < 100; attempt++) {
			// nextInt(16382) yields 0 to 16381, so the chosen port lies between 49152 and 65533.
			int port = 49152 + rand.nextInt(16382);
			try {
				audioTransciever = new AudioTransciever(localIpAddress, port, audioReceiver.getMediaInfo(), mediaManager.getRtpSocket(),
						audioTransmitter.getRtpSenderPacket());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		try {
			// The SDP offer is built once, from the transceiver created above with the local
			// address and chosen port, and is reused as the INVITE body.
			sentSdp = audioTransciever.generateSdp(username);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before any callback can match, because it sets callId, cseq and dialog, which
	 * checkCallID, the ACK and closeSession depend on.
	 */
	public void createAndSendInvite(String to, FromHeader originalFromHeader) throws SipException, ParseException, InvalidArgumentException {

		this.to = to;
		SipProvider sipProvider = sipLayer.getSipProvider();
		callId = sipProvider.getNewCallId();
		// The cast truncates to 0 to 9999; a zero, for example from Math.random() returning
		// 0.00005, is raised to 1 so the CSeq is never 0.
		int cs = (int) (Math.random() * 10000.0);
		if (cs == 0)
			cs = 1;
		cseq = cs;

		Request invite = messageUtils.createRequest(to, username, "INVITE", callId, cseq, localIpAddress, sipLayer.getListeningPort(), "UDP", null);
		// use the original From header
		invite.setHeader(messageUtils.createFromHeader(
				originalFromHeader.getAddress().getDisplayName(), (SipURI)originalFromHeader.getAddress().getURI()));
		// reply-to field via contact header
		ContactHeader contactHeader = messageUtils.createContactHeader(username, "UDP");
		invite.addHeader(contactHeader);
		
		SupportedHeader supported = messageUtils.getHeaderFactory().createSupportedHeader("replaces");
		invite.addHeader(supported);

		ContentTypeHeader contentTypeHeader = messageUtils.getHeaderFactory().createContentTypeHeader("application", "sdp");
		invite.setContent(sentSdp.getBytes(), contentTypeHeader);
		log.info(invite.toString());
		// The client transaction is kept so that createAndSendCancel can derive a CANCEL from it
		// while the call is still early.
		sentInviteTransaction = sipLayer.getSipProvider().getNewClientTransaction(invite);
		sentInviteTransaction.sendRequest();
		log.info("Message sent");
		
		// The dialog is taken from the transaction right after sending; processInviteOK replaces
		// it with the dialog reported in the 200 OK event.
		dialog = sentInviteTransaction.getDialog();
		log.info("Dialog state:" + dialog.getState());
	}

	@Override
	public void processRinging(ResponseEvent evt) {
		if(checkCallID((SIPMessage) evt.getResponse()))
		{
			try {
				// The ring tone is started with no completion listener and keeps playing until
				// stopTreatment in processInviteOK or processClientError.
				audioTransmitter.playTreatment(RING_TONE, 0, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void processSessionProgress(ResponseEvent evt) {
		
	}

	@Override
	public void processInviteOK(ResponseEvent evt) {
		if(checkCallID((SIPMessage) evt.getResponse()))
		{
			Response response = evt.getResponse();
			dialog = evt.getDialog();
			log.info("dialog state " + dialog.getState());
			CSeqHeader cseqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
			try {
				// The ACK reuses the CSeq number from the 200 OK, which is the number of the
				// INVITE it answers.
				Request ackRequest = dialog.createAck(cseqHeader.getSeqNumber());
				log.debug("ACK created");
				ViaHeader via = (ViaHeader) ackRequest.getHeader(ViaHeader.NAME);
				// The Via host is overwritten with the configured local address, as is also done
				// for the BYE.
				via.setHost(localIpAddress);
				log.debug(ackRequest.toString());
				dialog.sendAck(ackRequest);
				log.info("ACK sent");
			} catch (SipException e) {
				log.error("Error while sending ACK", e);
			} catch (InvalidArgumentException e) {
				log.error("Error while sending ACK", e);
			} catch (ParseException e) {
				log.error("Error while creating ACK", e);
			}
			
			// The remote SDP from the 200 OK body is given to initialize before start, so the
			// transceiver knows the far end's media details before it runs.
			audioTransciever.initialize(new String(response.getRawContent()));
			audioTransciever.start();
			log.info("audio transciever started");
			// Registering as packet listener feeds audio from the media manager's receiver into
			// the transceiver; processBye removes it again.
			audioReceiver.addPacketListener(audioTransciever);
			// Ends the ring tone begun in processRinging before the transmitter is finished with
			// done().
			audioTransmitter.stopTreatment();
			audioTransmitter.done();
			
			transferStateListener.transferSuccessful();
		}
	}

	@Override
	public void processRedirection(ResponseEvent evt) {
		
	}

	@Override
	public void processClientError(ResponseEvent evt) {
		if(checkCallID((SIPMessage) evt.getResponse()))
		{
			// The callee rejected the call, so the ring tone is stopped and the transceiver, which
			// never started relaying, is stopped.
			audioTransmitter.stopTreatment();
			audioTransciever.stop();
			transferStateListener.transferUnsuccessful();
		}
	}

	@Override
	public void processBye(RequestEvent evt, ServerTransaction st) {
		Request bye = evt.getRequest();
		if(checkCallID((SIPMessage) bye))
		{
			log.info("stopping audio transciever");
			// Audio and callback teardown happen before the 200 OK is built, so a failure to
			// answer is only printed and leaves no audio running.
			audioReceiver.removePacketListener(audioTransciever);
			audioTransciever.stop();
			sipLayer.removeDialogCallback(this);
			transferStateListener.transferFinished();
			
			try {
				Response response = messageUtils.createResponse(Response.OK, bye);
				st.sendResponse(response);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (SipException e) {
				e.printStackTrace();
			} catch (InvalidArgumentException e) {
				e.printStackTrace();
			}

			log.info("200 OK after BYE sent");
		}
	}

	@Override
	public void processByeOK(ResponseEvent evt) {
		
	}

	@Override
	public void processError(ResponseEvent evt) {
		if(checkCallID((SIPMessage) evt.getResponse()))
		{
			// Only the listener is told here; ring tone and transceiver are not touched.
			transferStateListener.transferUnsuccessful();
		}
	}
	
	/**
	 * Compares the message's Call-ID with the one generated for this INVITE, so events of other
	 * calls on the same SIP layer are ignored.
	 */
	private boolean checkCallID(SIPMessage message)
	{
		CallIdHeader receivedCallID = message.getCallId();
		if(receivedCallID.equals(callId))
		{
			return true;
		} else
			return false;
	}
	
	/**
	 * Local hang-up: audio stops first, then the SIP side is closed according to the dialog state.
	 */
	public void stop() throws InvalidArgumentException, SipException, ParseException
	{
		audioTransciever.stop();
		closeSession();
	}
	
	private void closeSession() throws InvalidArgumentException, SipException, ParseException {
		// A CONFIRMED dialog gets a BYE and an EARLY one a CANCEL. In any other state, including
		// no state before any response, nothing is sent and the callback is only removed.
		if (DialogState.CONFIRMED.equals(dialog.getState())) {
			createAndSendBye();
		} else if (DialogState.EARLY.equals(dialog.getState())) {
			createAndSendCancel();
		}
		
		sipLayer.removeDialogCallback(this);
	}
	
	/**
	 * Creates a CANCEL request, a new client transaction and sends it out.
	 * @throws SipException
	 */
	private void createAndSendCancel() throws SipException {
		// The CANCEL is derived from the original INVITE transaction and sent in a new client
		// transaction of its own, not through the dialog.
		Request cancel = sentInviteTransaction.createCancel();
		log.debug("CANCEL created");
		log.debug(cancel.toString());
		ClientTransaction cancelTid = sipLayer.getSipProvider().getNewClientTransaction(cancel);
		log.debug("new client transation created");
		cancelTid.sendRequest();
		log.debug("CANCEL request sent");
	}
	
	/**
	 * Creates a BYE request, a new client transaction and sends it out.
	 * @throws InvalidArgumentException
	 * @throws SipException
	 * @throws ParseException
	 */
	private void createAndSendBye() throws InvalidArgumentException, SipException, ParseException {
		// Built inside the confirmed dialog, so the BYE takes the dialog's Call-ID, tags and next
		// CSeq before Max-Forwards 70 and the local Via host are set.
		Request bye = dialog.createRequest(Request.BYE);
		MaxForwardsHeader mf = messageUtils.getHeaderFactory().createMaxForwardsHeader(70);
		bye.addHeader(mf);
		ViaHeader via = (ViaHeader) bye.getHeader(ViaHeader.NAME);
		via.setHost(localIpAddress);
		log.debug(bye);
		
		ClientTransaction ct = sipLayer.getSipProvider().getNewClientTransaction(bye);
		dialog.sendRequest(ct);
		log.info("BYE request sent");
	}

	/**
	 * Required by TreatmentDoneListener; the ring tone is started with a null listener, so nothing
	 * is done on its completion.
	 */
	public void treatmentDoneNotification(TreatmentManager treatmentManager) {
		
	}

}
