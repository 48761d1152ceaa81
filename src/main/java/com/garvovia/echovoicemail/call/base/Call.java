package com.garvovia.echovoicemail.call.base;

import com.garvovia.echovoicemail.audio.AudioFile;
import com.garvovia.echovoicemail.call.processing.CallStatus;
import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.echovoicemail.configuration.SettingsDefault;
import com.garvovia.echovoicemail.configuration.VariablesParser;
import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.echovoicemail.core.ICallEndListener;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.echovoicemail.utilities.FileUtilities;
import com.garvovia.echovoicemail.utilities.ITextToSpeechProcessor;
import com.garvovia.echovoicemail.utilities.ITtsProcessorStateListener;
import com.garvovia.echovoicemail.utilities.Mp3Codec;
import com.garvovia.media.Treatment;
import com.garvovia.shared.logs.ApplicationLogger;
import com.garvovia.shared.logs.LoggerHelper;
import com.garvovia.shared.logs.ServiceTypes;
import com.garvovia.shared.protocol.sip.MessageUtilities;
import com.garvovia.shared.utilities.NetworkUtilities;
import com.sun.mc.softphone.media.MediaManager;
import com.sun.voip.SdpInfo;
import com.sun.voip.SdpParser;
import com.sun.voip.TreatmentDoneListener;
import com.sun.voip.TreatmentManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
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

/**
 * This class represents base abstract class for both incoming and outgoing calls
 */
public abstract class Call implements TreatmentDoneListener, ITtsProcessorStateListener {

    protected LoggerHelper m_log;

    protected String m_username;

    protected Profile m_profile;

    protected String m_audioFile;

    protected String m_playByeAudioFile;

    protected String m_recordDirectory;

    protected CallStatus m_status;

    protected SipLayer m_sipLayer;

    protected MessageUtilities m_messageUtils;

    protected MediaManager m_mediaManager;

    protected Dialog m_dialog;

    protected ServerTransaction m_inviteServerTransaction;

    protected Request m_invite;

    protected String m_from;

    protected String m_to;

    protected String m_remoteIpAddress;

    protected int m_remoteRtpPort;

    protected int m_remoteRtcpPort;

    protected String m_localIpAddress;

    protected int m_localRtpPort;

    protected int m_localRtcpPort;

    protected Date m_startTime;

    /**
     * This is the call length in seconds, set when the call ends.
     */
    protected double m_duration;

    /**
     * This is the local SDP generated in initialize and reused in every 200 OK.
     */
    protected String m_sentSdp;

    protected Timer m_callTimer;

    protected String m_fileName;

    protected String m_key;

    protected ICallEndListener m_callEndListener;

    protected ITextToSpeechProcessor m_ttsProcessor;

    protected String m_lameDestination;

    /**
     * These are the treatments of the chosen group, in play order. The head is the one currently
     * expected to finish.
     */
    protected LinkedList<Treatment> m_treatmentsToPlay;

    protected Treatment m_silenceTreatment;

    /**
     * Returns the status of this call
     * 
     * @return CallStatus The status of this call
     */
    public CallStatus getStatus() {
        return m_status;
    }

    /**
     * Sets the state of this call
     * 
     * @param state The new call status
     */
    public void setState(CallStatus state) {
        m_status = state;
    }

    /**
     * Gets the dialog
     * 
     * @return Dialog The SIP Dialog
     */
    public Dialog getDialog() {
        return m_dialog;
    }

    /**
     * Sets the dialog
     * 
     * @param dialog The new dialog
     */
    public void setDialog(Dialog dialog) {
        m_dialog = dialog;
    }

    /**
     * Gets the profile that this call uses
     * 
     * @return Profile The profile that this call uses
     */
    public Profile getProfile() {
        return m_profile;
    }

    /**
     * Sets the profile that this call uses
     * 
     * @param profile The new profile for this call
     */
    public void setProfile(Profile profile) {
        m_profile = profile;
    }

    /**
     * Gets the server transaction
     * 
     * @return ServerTransaction The SIP server transaction
     */
    public ServerTransaction getServerTransaction() {
        return m_inviteServerTransaction;
    }

    /**
     * Sets the server transaction
     * 
     * @param serverTransaction server transaction
     */
    public void setServerTransaction(ServerTransaction serverTransaction) {
        m_inviteServerTransaction = serverTransaction;
    }

    /**
     * Gets the caller of this this call
     * 
     * @return String The caller of this call
     */
    public String getFrom() {
        return m_from;
    }

    /**
     * Sets the caller of this this call
     * 
     * @param from The new caller of this this call
     */
    public void setFrom(String from) {
        m_from = from;
    }

    /**
     * Gets the callee of this call
     * 
     * @return String The callee of this call
     */
    public String getTo() {
        return m_to;
    }

    /**
     * Sets the callee of this call
     * 
     * @param to The new callee
     */
    public void setTo(String to) {
        m_to = to;
    }

    /**
     * Gets the remote IP address
     * 
     * @return String The remote IP address
     */
    public String getRemoteIpAddress() {
        return m_remoteIpAddress;
    }

    /**
     * Sets the remote IP address
     * 
     * @param remoteIpAddress The new remote IP address
     */
    public void setRemoteIpAddress(String remoteIpAddress) {
        m_remoteIpAddress = remoteIpAddress;
    }

    /**
     * Gets the remote RTP port
     * 
     * @return int The remote RTP port
     */
    public int getRemoteRtpPort() {
        return m_remoteRtpPort;
    }

    /**
     * Sets the remote RTP port
     * 
     * @param remoteRtpPort The new remote RTP port
     */
    public void setRemoteRtpPort(int remoteRtpPort) {
        m_remoteRtpPort = remoteRtpPort;
    }

    /**
     * Gets the remote RTCP port
     * 
     * @return int The remote RTCP port
     */
    public int getRemoteRtcpPort() {
        return m_remoteRtcpPort;
    }

    /**
     * Sets the remote RTCP port
     * 
     * @param remoteRtcpPort The new remote RTCP port
     */
    public void setRemoteRtcpPort(int remoteRtcpPort) {
        m_remoteRtcpPort = remoteRtcpPort;
    }

    /**
     * Gets the local RTP port
     * 
     * @return int The local RTP port
     */
    public int getLocalRtpPort() {
        return m_localRtpPort;
    }

    /**
     * Sets the local RTP port
     * 
     * @param localRtpPort The new local RTP port
     */
    public void setLocalRtpPort(int localRtpPort) {
        m_localRtpPort = localRtpPort;
    }

    /**
     * Gets the local RTCP port
     * 
     * @return int The local RTCP port
     */
    public int getLocalRtcpPort() {
        return m_localRtcpPort;
    }

    /**
     * Sets the local RTCP port
     * 
     * @param localRtcpPort The new local RTCP port
     */
    public void setLocalRtcpPort(int localRtcpPort) {
        m_localRtcpPort = localRtcpPort;
    }

    /**
     * Gets the start time of this call
     * 
     * @return Date The start time of this call
     */
    public Date getStartTime() {
        return m_startTime;
    }

    /**
     * Sets the start time of this call
     * 
     * @param startTime The new start time of this call
     */
    public void setStartTime(Date startTime) {
        m_startTime = startTime;
    }

    /**
     * Gets the duration of this call
     * 
     * @return double The duration of this call
     */
    public double getDuration() {
        return m_duration;
    }

    /**
     * Sets the duration of this call
     * 
     * @param duration The new duration of this call
     */
    public void setDuration(double duration) {
        m_duration = duration;
    }

    /**
     * Gets the identification of this call
     * 
     * @return String The identification of this call
     */
    public String getKey() {
        return m_key;
    }

    /**
     * Computes the key (identification of this call) of this call
     * 
     * @param message The SIP message
     * @return String The key of this call
     */
    public static String computeKey(Message message) {
        final Address address = ((FromHeader)message.getHeader(FromHeader.NAME)).getAddress();
        final CallIdHeader callID = (CallIdHeader)message.getHeader(CallIdHeader.NAME);
        // The key has the form "<From address>-<Call-ID>". Tags are not part of it, so messages
        // with the same From address and Call-ID map to the same call.
        return String.format("%s-%s", MessageUtilities.extractAddress(address), callID.getCallId());
    }

    /**
     * Constructor
     * 
     * @param profile The profile that this call uses
     * @param sipLayer The SIP layer that exists on this host
     * @param messageUtils The SIP message utilities that are used for creating various SIP messages
     * @param serverTransaction The SIP server transaction of this call
     * @param invite The SIP INVITE message that took part in starting this call
     * @param localIP The local IP address
     * @param username The name of user of this call
     * @param listener The call end listener
     * @param ttsProcessor The text to speech processor
     * @param lameDestination The path to lame encoder
     * @param type The type of this call
     * @param videoCallOnly The flag indicating if this call is video call
     * @throws SipException if an error occurs
     * @throws SdpException if an error occurs
     */
    public Call(Profile profile, SipLayer sipLayer, MessageUtilities messageUtils, ServerTransaction serverTransaction, Request invite, String localIP, String username,
            ICallEndListener listener, ITextToSpeechProcessor ttsProcessor, String lameDestination, ServiceTypes type, boolean videoCallOnly) throws SipException,
            SdpException {
        // Data from Profile
        m_profile = profile;

        m_log = new LoggerHelper(ApplicationLogger.getInstance().getLogger(type));

        // Without a profile, the audio file and record directory fields stay null.
        if (m_profile != null) {
            m_audioFile = m_profile.getPlayAudioFile();
            m_playByeAudioFile = m_profile.getPlayByeAudioFile();
            m_recordDirectory = m_profile.getRecordDirectory();
        }

        // Set up call status
        m_status = CallStatus.INVITE_RECEIVED;

        m_sipLayer = sipLayer;
        m_messageUtils = messageUtils;

        if (serverTransaction == null) {
            // When no server transaction is given, a new one is created from the INVITE.
            serverTransaction = sipLayer.getSipProvider().getNewServerTransaction(invite);
        }

        m_inviteServerTransaction = serverTransaction;
        m_invite = invite;
        m_localIpAddress = localIP;
        m_username = username;

        // Extract From and To addresses
        Address address = ((ToHeader)invite.getHeader(ToHeader.NAME)).getAddress();
        m_to = MessageUtilities.extractAddress(address);

        address = ((FromHeader)invite.getHeader(FromHeader.NAME)).getAddress();
        m_from = MessageUtilities.extractAddress(address);

        // Extract sdp and ip address
        final byte[] receivedSdp = invite.getRawContent();
        // The SDP bytes are decoded with the platform default charset.
        final String sdpBody = new String(receivedSdp);

        // The remote port is always read from the "audio" media line, even for a video-only call.
        // The remote IP is only taken from the SDP when the call is not video-only, so for
        // video-only calls it stays null here.
        final int port = messageUtils.getPort(sdpBody, "audio");
        if (!videoCallOnly) {
            m_remoteIpAddress = getSdpIpAddress(sdpBody);
        }

        m_remoteRtpPort = port;
        // RTCP is assumed to sit on the port right after the RTP port. For example, an audio port
        // of 49170 in the remote SDP gives 49171 for RTCP.
        m_remoteRtcpPort = port + 1;

        m_dialog = serverTransaction.getDialog();

        m_startTime = new Date();

        m_key = Call.computeKey(invite);

        m_callEndListener = listener;
        m_ttsProcessor = ttsProcessor;
        m_lameDestination = lameDestination;
    }

    /**
     * Cancels this call
     * 
     * @param serverTransaction The SIP server transaction associated with the CANCEL request
     * @param request The SIP CANCEL request that cancels this call
     * @throws SipException if an error occurs
     * @throws InvalidArgumentException if an error occurs
     * @throws ParseException if an error occurs
     */
    public void cancelCall(ServerTransaction serverTransaction, Request request) throws SipException, InvalidArgumentException, ParseException {
        Response response = m_messageUtils.createResponse(Response.OK, request);
        m_log.doDebugLog(response.toString());
        serverTransaction.sendResponse(response);
        m_log.doSummaryLog("200 OK response sent");
        m_log.doSummaryLog("dialog " + (m_dialog != null ? " state is " + m_dialog.getState() : "is null"));

        // Only send 487 Request terminated if the dialog is in early state.
        if (m_dialog != null && m_dialog.getState() == DialogState.EARLY) {
            response = m_messageUtils.createResponse(Response.REQUEST_TERMINATED, request);

            // We need to add a new Contact header after we have created the new response
            final ContactHeader contactHeader = m_messageUtils.createContactHeader(m_username, "udp");
            response.addHeader(contactHeader);

            final AllowHeader allowHeader = m_messageUtils.getHeaderFactory().createAllowHeader(MessageUtilities.getAllowedMethods());
            response.addHeader(allowHeader);

            m_log.doDebugLog(response.toString());
            // The 487 answers the original INVITE, so it goes out on the INVITE server
            // transaction, not on the CANCEL transaction.
            m_inviteServerTransaction.sendResponse(response);
            m_log.doSummaryLog("487 Request terminated response sent");

            m_dialog = m_inviteServerTransaction.getDialog();
            m_dialog = null;
        }
    }

    /**
     * Processes the SIP re-invite
     * 
     * @param serverTransaction The SIP server transaction associated with the original call
     * @param reInvite The SIP re-invite message
     * @throws ParseException if an error occurs
     * @throws SipException if an error occurs
     * @throws InvalidArgumentException if an error occurs
     */
    public void processReInvite(ServerTransaction serverTransaction, Request reInvite) throws ParseException, SipException, InvalidArgumentException {
        Response response = m_messageUtils.createResponse(Response.OK, reInvite);
        final ToHeader toHeader = (ToHeader)response.getHeader(ToHeader.NAME);
        // The To tag from the re-INVITE is copied so the 200 OK stays within the existing dialog.
        toHeader.setTag(((ToHeader)reInvite.getHeader(ToHeader.NAME)).getTag());

        final ContactHeader contactHeader = m_messageUtils.createContactHeader(m_username, "udp");
        response.addHeader(contactHeader);
        final ContentTypeHeader contentTypeHeader = m_messageUtils.getHeaderFactory().createContentTypeHeader("application", "sdp");
        // The SDP sent in the first answer is reused, so media parameters do not change on a
        // re-INVITE. m_sentSdp must already be set by initialize.
        response.setContent(m_sentSdp.getBytes(), contentTypeHeader);
        final AllowHeader allowHeader = m_messageUtils.getHeaderFactory().createAllowHeader(MessageUtilities.getAllowedMethods());
        response.addHeader(allowHeader);
        serverTransaction.sendResponse(response);
        m_log.doSummaryLog("Response 200 OK was sent.");

        m_dialog = serverTransaction.getDialog();
        m_log.doDebugLog("Dialog updated");
    }

    /**
     * Declines this call
     * 
     * @throws ParseException if an error occurs
     * @throws SipException if an error occurs
     * @throws InvalidArgumentException if an error occurs
     */
    public void declineCall() throws ParseException, SipException, InvalidArgumentException {

        final Response response = m_messageUtils.createResponse(Response.SESSION_NOT_ACCEPTABLE, m_invite);

        final ContactHeader contactHeader = m_messageUtils.createContactHeader(m_username, "udp");
        response.addHeader(contactHeader);

        final AllowHeader allowHeader = m_messageUtils.getHeaderFactory().createAllowHeader(MessageUtilities.getAllowedMethods());
        response.addHeader(allowHeader);

        m_inviteServerTransaction.sendResponse(response);
        m_log.doSummaryLog("Call declined, " + Response.SESSION_NOT_ACCEPTABLE + " session not acceptable");

        m_dialog = m_inviteServerTransaction.getDialog();
        m_dialog = null;
    }

    /**
     * Ends this call
     * 
     * @param serverTransaction The SIP server transaction associated with the original call
     * @param request The SIP BYE request that ended this call
     * @throws SipException if an error occurs
     * @throws InvalidArgumentException if an error occurs
     * @throws ParseException if an error occurs
     */
    public void endCall(ServerTransaction serverTransaction, Request request) throws SipException, InvalidArgumentException, ParseException {
        // Send 200 to the sender of the BYE
        final Response response = m_messageUtils.createResponse(Response.OK, request);
        serverTransaction.sendResponse(response);
        m_log.doSummaryLog("200 OK after BYE sent");

        // Duration is stored in seconds as a double. For example, 12500 ms since the start gives
        // 12.5.
        m_duration = ((double)(System.currentTimeMillis() - m_startTime.getTime())) / 1000;
    }

    /**
     * Ends this call
     * 
     * @throws InvalidArgumentException if an error occurs
     * @throws SipException if an error occurs
     * @throws ParseException if an error occurs
     */
    public void endCall() throws InvalidArgumentException, SipException, ParseException {
        // Create the BYE request and send it
        final Request bye = m_dialog.createRequest(Request.BYE);
        // 70 is the usual SIP default for Max-Forwards.
        final MaxForwardsHeader mf = m_messageUtils.getHeaderFactory().createMaxForwardsHeader(70);
        bye.addHeader(mf);
        final ViaHeader via = (ViaHeader)bye.getHeader(ViaHeader.NAME);
        // The Via host is set to the local IP address configured for this call.
        via.setHost(m_localIpAddress);
        m_log.doDebugLog(bye.toString());

        final ClientTransaction ct = m_sipLayer.getSipProvider().getNewClientTransaction(bye);
        m_dialog.sendRequest(ct);
        m_log.doSummaryLog("BYE request sent");

        // Duration is measured from m_startTime, which the constructor sets, in seconds. For
        // example, 90250 ms gives 90.25.
        m_duration = ((double)(System.currentTimeMillis() - m_startTime.getTime())) / 1000;

    }

    /**
     * Initializes the Media Manager
     * 
     * @throws IOException if a device cannot be found or an I/O error occurs
     * @throws ParseException if an error occurs
     * @throws SipException if an error occurs
     * @throws InvalidArgumentException if an error occurs
     */
    public void initialize() throws IOException, ParseException, SipException, InvalidArgumentException {
        if (initializeMediaManager()) {
            try {
                // The remote SDP is handed over before the local SDP is generated. The generated
                // SDP is kept in m_sentSdp and carried by every later 200 OK.
                m_mediaManager.setRemoteSdpData(new String(m_invite.getRawContent()));

                m_sentSdp = m_mediaManager.generateSdp(true);

                final Response response = create200OK();

                m_log.doSummaryLog(response.toString());
                sendResponse(m_inviteServerTransaction, response);
                return;
            } catch (final ParseException e) {
                // A remote SDP parse failure is reported as an IOException, so callers handle a
                // single exception type for media setup.
                throw new IOException("Cannot parse remote SDP body", e);
            }
        } else {
            // Reached only after all port attempts have failed.
            throw new IOException("Unable to find suitable port for media manager");
        }

    }

    /**
     * Initializes the media manager
     * 
     * @return boolean The flag indicating if this process was successful
     */
    protected boolean initializeMediaManager() {
        boolean initialized = false;
        int attempts = 0;
        m_mediaManager = new MediaManager();
        do {
            // A new random port is tried on each attempt, up to 1000 attempts.
            final int port = NetworkUtilities.generateRandomPortNumber();
            try {
                m_mediaManager.initialize(m_localIpAddress, port, null, null);
                initialized = true;
            } catch (final IOException e) {
                m_log.doSummaryLog(String.format("Port %d is occupied", port));
                initialized = false;
            }
            attempts++;
        } while (!initialized && attempts < 1000);

        // When false is returned, m_mediaManager still refers to the uninitialised instance.
        return initialized;
    }

    /**
     * Finishes this call
     */
    public void finish() {
        // Media is stopped first. The status becomes FINISHED even if stopping fails.
        m_log.doSummaryLog("finish has been called");
        try {
            if (m_mediaManager != null) {
                m_mediaManager.stop();
                m_mediaManager = null;
            }
        } catch (final IOException e) {
            m_log.doErrorLog("Unable to finish media manager", e);
        }
        // Call finished
        m_status = CallStatus.FINISHED;
        // Fields are cleared after stopping, so a repeated call skips the media manager and the
        // timer.
        if (m_callTimer != null) {
            m_callTimer.cancel();
            m_callTimer = null;
        }
    }

    /**
     * Gets the recorded file
     * 
     * @return String The recorded file
     */
    public String getRecordedFile() {
        return m_fileName;
    }

    /**
     * Starts this call
     * 
     * @throws IOException if an error during start of a call occurs
     */
    public abstract void start() throws IOException;

    /**
     * Called when a call related timer fired.
     * 
     * @throws IOException if an error occurs
     */
    public abstract void timerFired() throws IOException;

    /**
     * Compute the MD5 hash from Call-ID header,
     * 
     * @param localId the local identifier appended to the Call-ID
     * @return the hash
     */
    public String computeHash(String localId) {
        String hash = null;

        try {
            // The hash input has the form "<Call-ID>:<localId>". Null is returned if hashing
            // fails. m_dialog must be non-null.
            hash = FileUtilities.getMD5Hash(m_dialog.getCallId().getCallId() + ":" + localId);
        } catch (final IOException e) {
            m_log.doSummaryLog(String.format("Cannot compute the MD5 hash, %s", e.getMessage()));
        }
        return hash;
    }

    /**
     * Call back for when called party finishes playing files
     * 
     * @param treatmentManager the treatment manager which fired the treatment done callback
     * @see com.sun.voip.TreatmentDoneListener#treatmentDoneNotification(com.sun.voip.TreatmentManager)
     */
    @Override
    public void treatmentDoneNotification(TreatmentManager treatmentManager) {
        final Treatment endedTreatment = treatmentManager.getTreatment();

        // Before the first playTreatment(String) call there is no queue, so every notification is
        // dropped, including silence endings.
        if (m_treatmentsToPlay == null) {
            return;
        }

        // Only the treatment at the head of the queue advances playback. A finished treatment that
        // is not the head is ignored, unless it is the silence file.
        if (endedTreatment.equals(m_treatmentsToPlay.peek())) {
            m_treatmentsToPlay.poll();
            if (!m_treatmentsToPlay.isEmpty()) {
                playTreatment(m_treatmentsToPlay.peek());
            }
        } else if (endedTreatment.getFile().equalsIgnoreCase(SettingsDefault.Call.SILENCE_100_MS)) {
            try {
                m_mediaManager.playTreatment(new Treatment(SettingsDefault.Call.SILENCE_100_MS, System.currentTimeMillis(), 0), this);
            } catch (final IOException e) {
                m_log.doErrorLog("Could not play the silence sound", e);
            }
        }
    }

    /**
     * Set all files associated with one user defined option to be played and initiate their playing
     * 
     * @param audioFiles the name of the associated group of text to speech audio files from the profile configuration
     * @return Treatment the treatment that will be last to play (null on error)
     */
    public Treatment playTreatment(String audioFiles) {
        if (audioFiles == null) {
            m_log.doErrorLog("The input for playTreatment method is null");
            return null;
        }
        try {
            // Variables are substituted before the groups are parsed, so substituted values can
            // contribute group or file separators.
            audioFiles = VariablesParser.replaceVariablesInText(audioFiles, m_to, m_from, null, null, m_startTime, 0.0f, computeTempFileName());
        } catch (final IOException e) {
            m_log.doErrorLog("Could not compute the temp file name", e);
            return null;
        }

        final String[] groups = Settings.parseAudioFileGroup(audioFiles);
        int index = -1;
        // Groups are tried in order, and only the first file of each group is checked. A group is
        // chosen if that file uses text to speech, or if it exists as given or with a .wav or .mp3
        // extension.
        for (int i = 0; i < groups.length; i++) {
            final String filePath = Settings.getFirstAudioFile(groups[i]);

            // Choose that group earlier when it uses text to speech
            if (AudioFile.hasTextToSpeechPrefix(filePath)) {
                index = i;
                break;
            }
            // Otherwise, choose any of the files that are located on the disk
            final File testFile = new File(filePath);
            final File mp3File = new File(FileUtilities.changeFileExtension(filePath, "mp3"));
            final File wavFile = new File(FileUtilities.changeFileExtension(filePath, "wav"));
            if (testFile.exists() || wavFile.exists() || mp3File.exists()) {
                index = i;
                break;
            }
        }

        boolean play = true;
        // When no group qualifies, the error treatment is played and null is returned, and the
        // previous queue is left untouched. If even the error treatment fails, the call is ended
        // through the listener using this call's key.
        if (index == -1) {
            m_log.doErrorLog("None of the treatments " + audioFiles + "cannot be played, playing error treatment");
            try {
                m_mediaManager.playTreatment(new Treatment(SettingsDefault.Call.ERROR_TREATMENT, System.currentTimeMillis(), 0), this);
            } catch (final IOException e) {
                m_log.doErrorLog("Cannot play treatment", e);
                m_callEndListener.endCall(m_key);
            }

            return null;
        }

        // A fresh queue replaces any earlier one, so treatments from an earlier group no longer
        // match the head when they end.
        m_treatmentsToPlay = new LinkedList<Treatment>();

        final String[] files = groups[index].split(";");
        for (int i = 0; i < files.length; i++) {
            String file = files[i];
            // Timestamps are spaced 10 ms apart by position so that each treatment in a group gets
            // a distinct value. For example, the third file gets now + 20 ms.
            final long timestamp = System.currentTimeMillis() + i * 10;
            Treatment treatment = null;

            if (AudioFile.hasTextToSpeechPrefix(file)) {
                if (!m_ttsProcessor.sentenceExists(file)) {
                    treatment = generateTtsTreatment(file, timestamp);
                    // If any sentence still needs generating, playback is not started here. It
                    // starts from sentenceGenerated once the TTS processor finishes, with silence
                    // filling the gap.
                    play = false;
                } else {
                    // An already generated sentence is replaced by the name of its generated file
                    // and then goes through createTreatment like any other file.
                    file = m_ttsProcessor.generateFileName(file);
                }
            }

            // For non-TTS and already generated TTS treatments
            if (treatment == null) {
                treatment = createTreatment(file, timestamp, 0);
            }

            m_treatmentsToPlay.add(treatment);
        }
        if (play) {
            playTreatment(m_treatmentsToPlay.peek());
        }

        // The last queued treatment is returned so the caller can recognise when the whole group
        // has finished playing.
        return m_treatmentsToPlay.peekLast();
    }

    @Override
    public void sentenceGenerated(Treatment treatment) {
        try {
            // Playback starts at the head of the sentence's queue, which may hold files before it.
            m_mediaManager.playTreatment(m_treatmentsToPlay.contains(treatment) ? m_treatmentsToPlay.peek() : treatment, this);
        } catch (final IOException e) {
            m_log.doErrorLog("Unable to play treatment", e);
        }
    }

    /**
     * Starts asynchronous generation of text to speech audio file and plays silence to keep call
     * 
     * @param sentence the sentence part for text to speech audio file generation
     * @param timestamp time of playing
     * @return Treatment treatment for text to speech generation of audio file (will be played later once generation finishes)
     */
    protected Treatment generateTtsTreatment(String sentence, long timestamp) {
        Treatment treatment = null;
        try {
            // The current treatment is stopped first, so silence replaces it while the sentence is
            // generated.
            m_mediaManager.stopTreatment();
            m_mediaManager.playTreatment(new Treatment(SettingsDefault.Call.SILENCE_100_MS, System.currentTimeMillis(), 0), this);

            treatment = new Treatment(m_ttsProcessor.generateFileName(sentence), timestamp, 0);

            // Generation runs asynchronously and reports back through sentenceGenerated. If
            // stopping or starting silence throws, null is returned and the caller builds a plain
            // treatment from the sentence instead.
            m_ttsProcessor.generateSentence(sentence, treatment, this);
        } catch (final IOException e) {
            m_log.doErrorLog("Could not generate the sentence using TTS", e);
        }

        return treatment;
    }

    /**
     * Create a treatment for playing
     * 
     * @param file full path name of preferred file (wav, mp3, txt - without suffix file will be generated according to preferred file)
     * @param timestamp the timestamp of the created treatment
     * @param repeats number of repetitions
     * @return Treatment the created treatment ready to load into media manager
     */
    protected Treatment createTreatment(String file, long timestamp, int repeats) {
        final String mp3Path = FileUtilities.changeFileExtension(file, "mp3");
        final File mp3File = new File(mp3Path);
        final String wavPath = FileUtilities.changeFileExtension(file, "wav");
        final File wavFile = new File(wavPath);

        boolean decode = false;
        // A .wav file is preferred. If a .mp3 also exists, it is decoded again only when
        // checkForModification reports a change. With only a .mp3, it is always decoded. With
        // neither, the path is used as given.
        if (wavFile.exists()) {
            // Check if wav file is older than mp3 file
            if (mp3File.exists()) {
                try {
                    decode = FileUtilities.checkForModification(mp3Path);
                } catch (final IOException e) {
                    m_log.doErrorLog("Problem while checking file " + file + " for modifications", e);
                }
            }
            file = wavPath;
        } else if (mp3File.exists()) {
            decode = true;
        }

        if (decode) {
            try {
                // Decode into the directory of the target file
                final String workingDirectory = new File(file).getAbsoluteFile().getParent();
                // If decoding fails, the treatment falls back to the .wav path or the path as
                // given.
                file = Mp3Codec.decodeMp3File(mp3Path, m_lameDestination, workingDirectory);
            } catch (final IOException e) {
                m_log.doErrorLog("Could not convert the mp3 file to wav", e);
            }
        }

        return new Treatment(file, timestamp, 0);
    }

    /**
     * Helper method for play treatment that can play a file or just one sentence
     * 
     * @param treatment the treatment to play
     */
    protected void playTreatment(Treatment treatment) {
        try {
            m_mediaManager.playTreatment(treatment, this);
        } catch (final IOException e) {
            // On failure the error treatment is played instead. If that also fails, the call is
            // ended by key.
            m_log.doErrorLog("The treatment " + treatment.getFile() + "  cannot be played, playing error treatment");
            try {
                m_mediaManager.playTreatment(new Treatment(SettingsDefault.Call.ERROR_TREATMENT, System.currentTimeMillis(), 0), this);
            } catch (final IOException e1) {
                m_log.doErrorLog("Cannot play treatment", e1);
                m_callEndListener.endCall(m_key);
            }
        }
    }

    /**
     * Creates the 200 OK SIP response message
     * 
     * @return Response The SIP 200 OK response message
     * @throws ParseException if an error occurs
     */
    protected Response create200OK() throws ParseException {
        final Response response = m_messageUtils.createResponse(Response.OK, m_invite);
        final ToHeader toHeader = (ToHeader)response.getHeader(ToHeader.NAME);
        // A new To tag is created here because this 200 OK answers the initial INVITE and
        // establishes the dialog.
        toHeader.setTag(MessageUtilities.createTag());
        final ContactHeader contactHeader = m_messageUtils.createContactHeader(m_username, "udp");
        response.addHeader(contactHeader);
        final ContentTypeHeader contentTypeHeader = m_messageUtils.getHeaderFactory().createContentTypeHeader("application", "sdp");
        response.setContent(m_sentSdp.getBytes(), contentTypeHeader);
        final AllowHeader allowHeader = m_messageUtils.getHeaderFactory().createAllowHeader(MessageUtilities.getAllowedMethods());
        response.addHeader(allowHeader);

        return response;
    }

    /**
     * Sends the SIP response message
     * 
     * @param serverTransaction The SIP server transaction associated with the original call
     * @param response The SIP response message
     * @throws SipException if an error occurs
     * @throws InvalidArgumentException if an error occurs
     */
    protected void sendResponse(ServerTransaction serverTransaction, Response response) throws SipException, InvalidArgumentException {
        serverTransaction.sendResponse(response);
    }

    /**
     * Creates and sends OK response for initial INVITE
     * 
     * @throws ParseException if an error occurs
     * @throws SipException if an error occurs
     * @throws InvalidArgumentException if an error occurs
     */
    protected void send200OK() throws ParseException, SipException, InvalidArgumentException {
        final Response response = m_messageUtils.createResponse(Response.OK, m_invite);
        final ToHeader toHeader = (ToHeader)response.getHeader(ToHeader.NAME);
        // A new To tag is created because this answers the initial INVITE. m_sentSdp must already
        // be set.
        toHeader.setTag(MessageUtilities.createTag());
        final ContactHeader contactHeader = m_messageUtils.createContactHeader(m_username, "udp");
        response.addHeader(contactHeader);
        final ContentTypeHeader contentTypeHeader = m_messageUtils.getHeaderFactory().createContentTypeHeader("application", "sdp");
        response.setContent(m_sentSdp.getBytes(), contentTypeHeader);
        final AllowHeader allowHeader = m_messageUtils.getHeaderFactory().createAllowHeader(MessageUtilities.getAllowedMethods());
        response.addHeader(allowHeader);
        m_inviteServerTransaction.sendResponse(response);
        m_log.doSummaryLog("Response 200 OK was sent.");
        m_log.doSummaryLog(response.toString());

        m_dialog = m_inviteServerTransaction.getDialog();
        m_log.doSummaryLog("Dialog updated");
    }

    /**
     * Gets the temporary file name
     * 
     * @return String The temporary file name
     * @throws IOException if an error occurs
     */
    protected String computeTempFileName() throws IOException {
        final CallIdHeader callID = (CallIdHeader)m_invite.getHeader(CallIdHeader.NAME);

        // The name has the form "<From address>-<MD5 of Call-ID>", so it is the same for every
        // message of one call.
        return String.format("%s-%s", m_from, FileUtilities.getMD5Hash(callID.getCallId()));
    }

    /**
     * Gets the ip address from SDP
     * 
     * @param sdpBody The SDP body where the ip address is written
     * @return String The IP address from SDP body
     */
    protected String getSdpIpAddress(String sdpBody) {
        String ipAddress = null;

        final SdpParser parser = new SdpParser();
        try {
            final SdpInfo info = parser.parseSdp(sdpBody);
            // Null is returned when the SDP cannot be parsed.
            ipAddress = info.getRemoteHost();
        } catch (final ParseException e) {
            m_log.doErrorLog(String.format("Unable to parse sdp body: %s", e.getMessage()));
        }

        return ipAddress;
    }

    /**
     * A class used to keep time of the call
     */
    public class CallTimeTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                timerFired();
            } catch (final IOException e) {
                m_log.doErrorLog("I/O Exception", e);
            } finally {
                // The task cancels itself after one run, even when timerFired throws, so each
                // scheduling fires only once.
                cancel();
            }
        }
    }

}
