/*
 * Relays RTP audio between two legs: a caller-side socket and sender packet handed in by the
 * constructor, and a target-side socket that it opens itself on all interfaces. The expected order
 * is construct, initialize with the remote SDP, generateSdp to answer with the local address,
 * start, and finally stop. Once started, the AudioReceiver passes each packet from either socket
 * to packetReceived. That method copies the payload into the other leg's sender buffer and sends
 * it from that leg's socket. Each sender packet keeps its own header and synchronization source,
 * so only payload bytes cross between the legs.
 */
package com.garvovia.media;

import com.garvovia.shared.interfaces.ILog;
import com.garvovia.shared.logs.ApplicationLogger;
import com.sun.mc.softphone.media.AudioReceiver;
import com.sun.voip.MediaInfo;
import com.sun.voip.RtcpSenderPacket;
import com.sun.voip.RtpSenderPacket;
import com.sun.voip.RtpSocket;
import com.sun.voip.SdpInfo;
import com.sun.voip.SdpManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.text.ParseException;
import java.util.Vector;

public class AudioTransciever implements IPacketListener
{
    private ILog log = ApplicationLogger.getInstance().getLogger();
   
    private String localAddress;
    private int localAudioPort;
    
    private RtpSocket targetRtpSocket;
    private RtpSocket callerRtpSocket;

    private AudioReceiver audioReceiver;

    private MediaInfo mediaInfo;
    private SdpManager sdpManager;
    private int lastAudioPort = 0;

    private int targetSideSynchronizationSource;

    private RtpSenderPacket targetRtpSenderPacket;
    /**
     * Backing array of targetRtpSenderPacket; packetReceived writes caller payloads into it after
     * the header, and its length caps how large a relayed packet may be.
     */
    private byte[] targetRtpSenderData;
    
    /**
     * Remote RTP address taken from the remote SDP; stays null until initialize parses one.
     */
    private SocketAddress targetRemoteIsa;
    
    /**
     * RTCP sender for the target leg, addressed to the remote RTP port plus one.
     */
    private RtcpSenderPacket targetRtcpSenderPacket;

    private int callerSideSynchronizationSource;

    private RtpSenderPacket callerRtpSenderPacket;
    private byte[] callerRtpSenderData;
 
    private SocketAddress callerRemoteIsa;
    
    private RtcpSenderPacket callerRtcpSenderPacket;
    
    /**
     * Parsed remote SDP; while non-null it blocks repeat calls to initialize, and start clears it
     * after handing it to the receiver.
     */
    private SdpInfo remoteSdpInfo;
    
    /**
     * True between start and stop, so stop detaches from and ends the receiver only once.
     */
    private boolean started;
    
    /**
     * Opens the target socket on localAudioPort across all interfaces and builds the target sender
     * packet from mediaInfo's encoding, sample rate, channels and payload. The caller packet's
     * data array is kept so payloads can be written into it in place. Socket failures are rethrown
     * as IOException carrying only the message.
     */
    public AudioTransciever(String address,int port,MediaInfo mediaInfo,RtpSocket callerRtpSocket,RtpSenderPacket callerRtpSenderPacket) throws IOException
    {
        localAddress = address;
        localAudioPort = port;
        
        this.mediaInfo = mediaInfo;
        this.callerRtpSocket = callerRtpSocket;
        this.callerRtpSenderPacket = callerRtpSenderPacket;
        callerRtpSenderData = callerRtpSenderPacket.getData();
        
        // The SDP manager is offered only this one media format.
        Vector<MediaInfo> supportedMedia = new Vector<MediaInfo>();
        supportedMedia.add(mediaInfo);
        
        sdpManager = new SdpManager(supportedMedia);
        
        // A port of 0 falls back to lastAudioPort.
        if (localAudioPort == 0) {
            localAudioPort = lastAudioPort;
        }
        
        log.doSummaryLog("audioPort is " + localAudioPort);    
        try {
            InetAddress addr=InetAddress.getByName("0.0.0.0");
            targetRtpSocket = new RtpSocket(addr, localAudioPort);
            log.doSummaryLog("rtp socket listens on " + targetRtpSocket.getInetSocketAddress());
            // Records the port the socket actually bound, read back from its socket address.
            lastAudioPort = targetRtpSocket.getInetSocketAddress().getPort();
        
            if (audioReceiver != null) {
                audioReceiver.done();
            }
            // The receiver listens on the target socket; it gets media and SDP details later, in
            // start.
            audioReceiver = new AudioReceiver(targetRtpSocket, null, null);
            log.doSummaryLog("new audioReceiver... " + audioReceiver);
        } catch (SocketException e) {
            throw new IOException(e.getMessage());
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
        
        targetRtpSenderPacket = new RtpSenderPacket(mediaInfo.getEncoding(),
                mediaInfo.getSampleRate(),				// clock rate
                mediaInfo.getChannels());
        
        targetRtpSenderPacket.setRtpPayload(mediaInfo.getPayload());     // payload
        targetRtpSenderPacket.setMark();		// next packet is start of talkspurt
        
        targetRtpSenderData = targetRtpSenderPacket.getData();
        
        targetSideSynchronizationSource = targetRtpSenderPacket.getSynchronizationSource();
        callerSideSynchronizationSource = callerRtpSenderPacket.getSynchronizationSource();
    }
    
    /**
     * Parses the remote SDP once and points the target RTP sender at its host and port. Returns
     * early if an SDP is already held, and on a parse error leaves the target address unset.
     * Example: a remote port of 4000 sends RTP to 4000 and RTCP to 4001.
     */
    public void initialize(String remoteSdpData)
    {
        if (remoteSdpInfo != null) {
            return;
        }
        
        try {
            remoteSdpInfo = SdpManager.parseSdp(remoteSdpData);
        } catch (ParseException e) {
            e.printStackTrace();
            // Without the remote SDP there is no target address to send to.
            return;
        }
        
        targetRemoteIsa = new InetSocketAddress(remoteSdpInfo.getRemoteHost(), remoteSdpInfo.getRemotePort());
        log.doSummaryLog("target ISA " + targetRemoteIsa);
        
        targetRtpSenderPacket.setSocketAddress(targetRemoteIsa);
        log.doSummaryLog("Sending to " + targetRemoteIsa);
        
        targetRtcpSenderPacket =
                new RtcpSenderPacket(targetRtpSenderPacket.getSynchronizationSource());
        
        InetSocketAddress isa =
                new InetSocketAddress(remoteSdpInfo.getRemoteHost(),
                remoteSdpInfo.getRemotePort() + 1);
        
        targetRtcpSenderPacket.setSocketAddress(isa);
    }
    
    /**
     * Must follow initialize, since the receiver is initialized with the parsed remote SDP;
     * clearing it afterwards lets a later initialize parse a new one. Registering this listener is
     * what begins the relaying.
     */
    public void start()
    {
        audioReceiver.initialize(mediaInfo, remoteSdpInfo);
        audioReceiver.addPacketListener(this);
        started = true;
        remoteSdpInfo = null;
        log.doSummaryLog("Audio transciever started");
    }
    
    /**
     * Detaches and ends the receiver only if started, then closes the target socket and polls
     * every 100 ms until it reports closed. Interrupts during the wait are ignored, so the loop
     * runs until the socket closes.
     */
    public void stop()
    {
        if (started) {
            started = false;
            audioReceiver.removePacketListener(this);
            audioReceiver.done();
        }
      
        if (targetRtpSocket != null) {            
            targetRtpSocket.close();

            if (!targetRtpSocket.isClosed()) {
                log.doDebugLog("Waiting for Rtp socket to close");
                
                while (!targetRtpSocket.isClosed()) {
                    // Wait for rtp socket closed
                    try {
                         Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                
                log.doSummaryLog("Rtp socket closed");
            } 
            
            // Dropping the reference makes a second stop skip the close.
            targetRtpSocket = null;
        }
    }
    
    /**
     * Relays a packet to the opposite leg: payload from the caller socket goes out on the target
     * socket, and payload from the target socket goes out on the caller socket. Packets shorter
     * than the header, longer than the destination buffer, or from neither socket are dropped.
     * Example: a packet of HEADER_SIZE plus 160 bytes copies those 160 payload bytes to offset
     * HEADER_SIZE and sends the full length.
     */
    @Override
    public void packetReceived(byte[] rtpPacketData, RtpSocket sourceSocket) {
        
        // Only the payload is copied, the sender keeps its own header
        if (rtpPacketData == null || rtpPacketData.length < RtpSenderPacket.HEADER_SIZE) {
            return;
        }
        
        if (sourceSocket.equals(callerRtpSocket)) {
            if (rtpPacketData.length > targetRtpSenderData.length) {
                return;
            }
            System.arraycopy(rtpPacketData, RtpSenderPacket.HEADER_SIZE, targetRtpSenderData, RtpSenderPacket.HEADER_SIZE, rtpPacketData.length-RtpSenderPacket.HEADER_SIZE);
            targetRtpSenderPacket.setBuffer(targetRtpSenderData);
            // Only the received length is sent, so no bytes of an earlier, longer packet follow.
            targetRtpSenderPacket.setLength(rtpPacketData.length);
            sendPacket(targetRtpSocket, targetRtpSenderPacket);
        }
        else if (sourceSocket.equals(targetRtpSocket)) {
            if (rtpPacketData.length > callerRtpSenderData.length) {
                return;
            }
            System.arraycopy(rtpPacketData, RtpSenderPacket.HEADER_SIZE, callerRtpSenderData, RtpSenderPacket.HEADER_SIZE, rtpPacketData.length-RtpSenderPacket.HEADER_SIZE);
            callerRtpSenderPacket.setBuffer(callerRtpSenderData);
            callerRtpSenderPacket.setLength(rtpPacketData.length);
            sendPacket(callerRtpSocket, callerRtpSenderPacket);
        }
    }

    /**
     * Answers with an SDP naming localAddress and the port the target socket actually bound, so
     * the remote side sends there, and starts the socket's RTCP receiver. It needs the target
     * socket, so it must come before stop.
     */
    public synchronized String generateSdp(String callee) throws IOException
    {
        InetSocketAddress isa = new InetSocketAddress(localAddress,targetRtpSocket.getDatagramSocket().getLocalPort());
        log.doSummaryLog("generateSdp:  Our isa " + isa + " callee " + callee);
        String ourSdp = sdpManager.generateSdp(callee,isa);
        log.doDebugLog("generateSdp:  Our sdp:  " + ourSdp);
    
        targetRtpSocket.startRtcpReceiver();
        
        return ourSdp;
    }
    
    /**
     * Sends the packet, then advances its RTP header by the sent length for the next send. On an
     * IOException it logs and returns false without updating the header; packetReceived ignores
     * the result.
     */
    private boolean sendPacket(RtpSocket rtpSocket, RtpSenderPacket rtpPacket) {
      
        try {	
            rtpSocket.send(rtpPacket);
        } catch (IOException e) {
	    if (rtpPacket != null) {
		log.doErrorLog("Unable to send data! ", e);
                return false;
            }
        }

        rtpPacket.updateRtpHeader(rtpPacket.getLength());
        return true;
    }
}
