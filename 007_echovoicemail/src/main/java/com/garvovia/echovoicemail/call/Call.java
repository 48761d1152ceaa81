/*
 * Abstract base for one incoming SIP call that this service answers itself with media. The
 * constructor reads the caller and callee addresses and the remote audio address from the INVITE,
 * and builds a lookup key. initialize() must run next: it creates a MediaManager on a random local
 * port, produces local SDP from the INVITE's SDP and answers with 200 OK. After that the
 * subclass's start() plays treatments. The same state also serves the other paths: CANCEL, busy
 * decline, re-INVITE, BYE in either direction, and finish(), which stops the media and the timer.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.CallTimeListener;
import com.garvovia.echovoicemail.configuration.Profile;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.sun.mc.softphone.media.MediaManager;
import com.sun.voip.TreatmentDoneListener;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.sdp.SdpException;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.address.Address;
import javax.sip.header.AllowHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

public abstract class Call implements TreatmentDoneListener {
	/** comfort noise file to be played */
	protected final String SILENCE = "comfort_noise.1s.au";
	/**
	 * The logger is always named after Call, so subclass messages log under this name too.
	 */
	protected Logger log = Logger.getLogger(Call.class);

	protected String username;
	protected Profile profile;
	protected String audioFile;
	protected String byeAudioFile;
	protected String recordDirectory;
	protected CallStatus status;
	protected SipLayer sipLayer;
	protected MessageUtilities messageUtils;
	protected MediaManager mediaManager;

	/**
	 * Starts as the INVITE transaction's dialog, is refreshed after each 200 OK, and is set to
	 * null after a 486 or 487 response.
	 */
	protected Dialog dialog;
	/**
	 * Every final response to the initial INVITE (200, 486, 487) goes out on this transaction.
	 */
	protected ServerTransaction inviteServerTransaction;
	protected Request invite;

	/** SIP address of the caller, taken from the From header */
	protected String from;
	/** SIP address of the called party, taken from the To header */
	protected String to;
	protected String remoteIpAddress;
	protected int remoteRtpPort;
	/**
	 * The constructor sets this to the RTP port plus one; for example, audio on 4000 gives 4001.
	 */
	protected int remoteRtcpPort;

	protected String localIpAddress;
	protected int localRtpPort;
	protected int localRtcpPort;

	/** Time the call started */
	protected Date startTime;
	/** Call duration in seconds (with milliseconds) */

	protected double duration;
	/**
	 * Local SDP produced in initialize(); re-INVITE answers send it again, so the media
	 * description stays the same.
	 */
	protected String sentSdp;

	/**
	 * Created by subclasses for a one-shot time limit; finish() cancels it.
	 */
	protected Timer callTimer;

	/** Name of the temporary file where audio is recorded */
	protected String fileName;

	/**
	 * Has the form "<From address>-<Call-ID>" and is handed to callTimeListener, so the listener
	 * can find this call.
	 */
	protected String key;

	protected CallTimeListener callTimeListener;

	/**
	 * Computes a key of the given message
	 * 
	 * @param message
	 *            Message to compute key for
	 * @return Computed key
	 */
	public static String computeKey(Message message) {
		Address fromAddress = ((FromHeader) message.getHeader(FromHeader.NAME)).getAddress();
		CallIdHeader callID = (CallIdHeader) message.getHeader(CallIdHeader.NAME);

		// If the From address extracts to A and the Call-ID is C, the key is "A-C". A later
		// request with the same From and Call-ID therefore maps back to this call.
		return MessageUtilities.extractAddress(fromAddress) + "-" + callID.getCallId();
	}

	public Call(Profile profile, SipLayer sipLayer, MessageUtilities messageUtils, ServerTransaction st, Request request,
			String localIP, String username, CallTimeListener listener) throws SipException, SdpException {
		this.profile = profile;
		// With a null profile, audioFile and byeAudioFile stay null.
		if (profile != null) {
			this.audioFile = profile.getPlayAudioFile();
			this.byeAudioFile = profile.getPlayByeAudioFile();
		}
		status = CallStatus.INVITE_RECEIVED;
		this.sipLayer = sipLayer;
		this.messageUtils = messageUtils;

		if (st == null) {
			// A caller may pass no transaction; one is then made for the request through the SIP
			// provider.
			st = sipLayer.getSipProvider().getNewServerTransaction(request);
		}
		inviteServerTransaction = st;
		invite = request;

		localIpAddress = localIP;
		this.username = username;

		Address toAddress = ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress();
		to = MessageUtilities.extractAddress(toAddress);
		Address fromAddress = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress();
		from = MessageUtilities.extractAddress(fromAddress);

		// The INVITE body is read as SDP text to get the remote connection address and the port of
		// its audio media line.
		byte[] receivedSdp = request.getRawContent();
		String sdpBody = new String(receivedSdp);
		String ip = null;
		int port = 0;
		ip = messageUtils.getIpAddress(sdpBody);
		port = messageUtils.getPort(sdpBody, "audio");

		remoteIpAddress = ip;
		remoteRtpPort = port;
		remoteRtcpPort = port + 1;
		// This dialog may still be early, since nothing has been answered yet.
		dialog = st.getDialog();
		// Duration is measured from when the INVITE was received, not from the ACK.
		startTime = new Date();

		key = Call.computeKey(request);
		callTimeListener = listener;
	}

	/**
	 * Answers a CANCEL with 200 OK on the CANCEL's own transaction. If the dialog is still EARLY,
	 * the INVITE has had no final answer, so a 487 is also sent on the INVITE transaction.
	 */
	public void cancelCall(ServerTransaction st, Request request) throws SipException, InvalidArgumentException,
			ParseException {

		Response response = messageUtils.createResponse(Response.OK, request);
		log.debug(response.toString());
		st.sendResponse(response);
		log.debug("200 OK response sent");
		/*
		 * Appropriate for Cancel of Session has been sent in early dialog. (Early Dialog) We will
		 * send a "487 - Request Terminated" response for the outstanding INVITE.
		 */
		log.debug("dialog " + (dialog != null ? " state is " + dialog.getState() : "is null"));
		if (dialog != null && dialog.getState() == DialogState.EARLY) {
			response = messageUtils.createResponse(Response.REQUEST_TERMINATED, invite);
			ContactHeader contactHeader = messageUtils.createContactHeader(username, "udp");
			response.addHeader(contactHeader);
			AllowHeader allowHeader = messageUtils.getHeaderFactory().createAllowHeader(
					MessageUtilities.getAllowedMethods());
			response.addHeader(allowHeader);
			log.debug(response.toString());
			inviteServerTransaction.sendResponse(response);
			log.debug("487 Request terminated response sent");
			// After this final error response the call keeps no dialog, so getDialog() returns
			// null.
			dialog = inviteServerTransaction.getDialog();
			dialog = null;
		}
	}

	/**
	 * Accepts a re-INVITE with the same SDP that was sent first, so the media session is not
	 * changed. sentSdp must already be set by initialize().
	 */
	public void processReInvite(ServerTransaction st, Request reInvite) throws ParseException, SipException,
			InvalidArgumentException {

		Response response = messageUtils.createResponse(Response.OK, reInvite);
		ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
		// The re-INVITE is inside the dialog, so it already carries the tag that send200OK chose;
		// it is copied back instead of making a new one.
		toHeader.setTag(((ToHeader) reInvite.getHeader(ToHeader.NAME)).getTag());

		ContactHeader contactHeader = messageUtils.createContactHeader(username, "udp");
		response.addHeader(contactHeader);
		ContentTypeHeader contentTypeHeader = messageUtils.getHeaderFactory().createContentTypeHeader("application",
				"sdp");
		response.setContent(sentSdp.getBytes(), contentTypeHeader);
		AllowHeader allowHeader = messageUtils.getHeaderFactory().createAllowHeader(
				MessageUtilities.getAllowedMethods());
		response.addHeader(allowHeader);
		st.sendResponse(response);
		log.debug("Response 200 OK was sent.");
		dialog = st.getDialog();
		log.debug("Dialog updated");
	}

	/**
	 * Rejects the pending INVITE with 486 Busy Here, with Contact and Allow headers, and drops the
	 * dialog.
	 */
	public void declineCall() throws ParseException, SipException, InvalidArgumentException {
		/*
		 * Since no other registered device wants to take the call, we send the caller a busy here
		 * message.
		 */
		Response response = messageUtils.createResponse(Response.BUSY_HERE, invite);
		ContactHeader contactHeader = messageUtils.createContactHeader(username, "udp");
		response.addHeader(contactHeader);
		AllowHeader allowHeader = messageUtils.getHeaderFactory().createAllowHeader(
				MessageUtilities.getAllowedMethods());
		response.addHeader(allowHeader);
		inviteServerTransaction.sendResponse(response);
		log.debug("486 Busy Here was sent");
		dialog = inviteServerTransaction.getDialog();
		dialog = null;
	}

	/**
	 * Answers a BYE from the caller, then records the duration. For example, 12,345 ms after
	 * startTime gives 12.345.
	 */
	public void endCall(ServerTransaction st, Request request) throws SipException, InvalidArgumentException,
			ParseException {

		Response response = messageUtils.createResponse(Response.OK, request);
		st.sendResponse(response);
		log.debug("200 OK after BYE sent");
		duration = (System.currentTimeMillis() - startTime.getTime()) / 1000.0;
	}

	/**
	 * Hangs up from this side by sending a BYE in the dialog on a new client transaction. This
	 * needs a non-null dialog, so it is not for calls that were cancelled or declined.
	 */
	public void endCall() throws InvalidArgumentException, SipException, ParseException {
		Request bye = dialog.createRequest("BYE");
		MaxForwardsHeader mf = messageUtils.getHeaderFactory().createMaxForwardsHeader(70);
		bye.addHeader(mf);
		ViaHeader via = (ViaHeader) bye.getHeader(ViaHeader.NAME);
		// SIP responses are routed back to the Via host, so this is set to the local address the
		// call was set up with.
		via.setHost(localIpAddress);
		log.debug(bye);
		ClientTransaction ct = sipLayer.getSipProvider().getNewClientTransaction(bye);
		dialog.sendRequest(ct);
		log.debug("BYE request sent");

		/** Call duration in seconds (with milliseconds) */
		duration = (System.currentTimeMillis() - startTime.getTime()) / 1000.0;
	}

	/**
	 * Order matters here. The remote SDP must be set before generateSdp, and sentSdp must exist
	 * before send200OK uses it.
	 */
	public void initialize() throws IOException, ParseException, SipException, InvalidArgumentException {

		if (profile != null) {
			recordDirectory = profile.getRecordDirectory();
		}
		mediaManager = new MediaManager();
		Random rand = new Random();
		// nextInt(16382) returns 0 to 16381, so the port lies between 49152 and 65533.
		int port = 49152 + rand.nextInt(16382);
		mediaManager.initialize(localIpAddress, port, null, null);

		try {
			mediaManager.setRemoteSdpData(new String(invite.getRawContent()));
		} catch (ParseException e) {
			// A bad remote SDP is reported as an IOException that wraps the parse error.
			throw new IOException("Cannot parse remote SDP body", e);
		}
		sentSdp = mediaManager.generateSdp(true);

		send200OK();
	}

	/**
	 * Stops the media, marks the call FINISHED and cancels any time limit that is still pending,
	 * so timerFired does not run later against media that is gone. mediaManager is null
	 * afterwards.
	 */
	public void finish() throws IOException {
		log.debug("finish has been called");
		mediaManager.stop();
		mediaManager = null;
		status = CallStatus.FINISHED;
		log.debug("media manager stopped");
		if (callTimer != null) {
			callTimer.cancel();
			callTimer = null;
		}
	}

	/**
	 * Returns the name of the one and only file created during the recording process
	 * 
	 * @return Get the name of the temporary recorded file
	 */
	public String getRecordedFile() {
		// Null until a subclass starts a recording, and set back to null if that recording fails
		// to start.
		return fileName;
	}

	/**
	 * Called after initialize() to begin playing this call's treatments.
	 */
	public abstract void start() throws IOException;

	/**
	 * Called once by CallTimeTimerTask when the time limit set on callTimer runs out.
	 */
	public abstract void timerFired() throws IOException;

	public CallStatus getStatus() {
		return status;
	}

	public void setState(CallStatus state) {
		this.status = state;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog d) {
		this.dialog = d;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile p) {
		this.profile = p;
	}

	public ServerTransaction getServerTransaction() {
		return inviteServerTransaction;
	}

	public void setServerTransaction(ServerTransaction st) {
		this.inviteServerTransaction = st;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getRemoteIpAddress() {
		return remoteIpAddress;
	}

	public void setRemoteIpAddress(String remoteIpAddress) {
		this.remoteIpAddress = remoteIpAddress;
	}

	public int getRemoteRtpPort() {
		return remoteRtpPort;
	}

	public void setRemoteRtpPort(int remoteRtpPort) {
		this.remoteRtpPort = remoteRtpPort;
	}

	public int getRemoteRtcpPort() {
		return remoteRtcpPort;
	}

	public void setRemoteRtcpPort(int remoteRtcpPort) {
		this.remoteRtcpPort = remoteRtcpPort;
	}

	public int getLocalRtpPort() {
		return localRtpPort;
	}

	public void setLocalRtpPort(int localRtpPort) {
		this.localRtpPort = localRtpPort;
	}

	public int getLocalRtcpPort() {
		return localRtcpPort;
	}

	public void setLocalRtcpPort(int localRtcpPort) {
		this.localRtcpPort = localRtcpPort;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Answers the initial INVITE with the local SDP. A fresh To tag fixes the dialog's identity,
	 * and that tag is copied back in later re-INVITE answers.
	 */
	protected void send200OK() throws ParseException, SipException, InvalidArgumentException {

		Response response = messageUtils.createResponse(Response.OK, invite);
		ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
		toHeader.setTag(messageUtils.createTag());

		ContactHeader contactHeader = messageUtils.createContactHeader(username, "udp");
		response.addHeader(contactHeader);
		ContentTypeHeader contentTypeHeader = messageUtils.getHeaderFactory().createContentTypeHeader("application",
				"sdp");
		response.setContent(sentSdp.getBytes(), contentTypeHeader);
		AllowHeader allowHeader = messageUtils.getHeaderFactory().createAllowHeader(
				MessageUtilities.getAllowedMethods());
		response.addHeader(allowHeader);
		inviteServerTransaction.sendResponse(response);
		log.debug("Response 200 OK was sent.");
		// The dialog is read again after sending, because the 200 OK moves it out of the early
		// state.
		dialog = inviteServerTransaction.getDialog();
		log.debug("Dialog updated");

	}

	/**
	 * Runs timerFired() on the Timer's own background thread, not the SIP or media thread. An
	 * IOException is only logged, and cancel() in finally marks the task done even when
	 * timerFired() fails.
	 */
	class CallTimeTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				timerFired();
			} catch (IOException e) {
				log.error("I/O Exception", e);
			} finally {
				cancel();
			}
		}
	}

}
