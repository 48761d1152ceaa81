package com.garvovia.echovoicemail;

import com.garvovia.media.Treatment;
import com.garvovia.shared.protocol.sip.MessageUtilities;
import com.garvovia.shared.utilities.NetworkUtilities;
import com.sun.mc.softphone.media.MediaManager;
import com.sun.voip.SdpParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Test helper: a phone on 127.0.0.1 that calls through the SIP server of stubs/kamailio.cfg, with
 * the media stand-in for its audio. It answers BYE, INFO and MESSAGE with 200 and keeps them.
 */
public class TestPhone implements SipListener, AutoCloseable {
    /**
     * Counts phones made in this JVM so each stack gets a distinct STACK_NAME; the second phone
     * made for user "a" is named phone-a-1.
     */
    private static int s_phones;
    private final String m_user;
    private final SipStack m_stack;
    private final SipProvider m_provider;
    private final MessageUtilities m_messages;
    private final int m_port;
    public final MediaManager m_media = new MediaManager();
    private Dialog m_dialog;
    private String m_remoteSdp;
    /**
     * Last final response to an INVITE, set by processResponse; null until one arrives, and a call
     * that times out leaves the previous value.
     */
    private Response m_final;
    /**
     * Replaced by call before each INVITE so a count left from an earlier call cannot satisfy the
     * next wait.
     */
    private CountDownLatch m_answered = new CountDownLatch(1);
    /**
     * One-shot: once a BYE has arrived, waitForBye returns true at once for the rest of this
     * phone's life.
     */
    private final CountDownLatch m_bye = new CountDownLatch(1);
    /**
     * Every request received, ACKs included, in arrival order; guarded by its own monitor because
     * the stack's thread adds while test threads read.
     */
    private final List<Request> m_requests = new ArrayList<>();
    /**
     * RTP sequence for sendRfc2833, carried over between keys so successive packets keep
     * increasing; only the low 16 bits are written.
     */
    private int m_rtpSequence;

    public TestPhone(String user) throws Exception {
        m_user = user;
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "phone-" + user + "-" + s_phones++);
        // Every request this stack sends is routed via the local SIP server on port 5060.
        properties.setProperty("javax.sip.OUTBOUND_PROXY", "127.0.0.1:5060/UDP");
        m_stack = factory.createSipStack(properties);
        ListeningPoint point = null;
        // Tries random ports until the stack binds one; the loop has no limit.
        while (point == null) {
            try {
                point = m_stack.createListeningPoint("127.0.0.1", NetworkUtilities.generateRandomPortNumber(), ListeningPoint.UDP);
            } catch (Exception e) {
                // port taken, try another
            }
        }
        m_port = point.getPort();
        m_provider = m_stack.createSipProvider(point);
        m_provider.addSipListener(this);
        m_messages = new MessageUtilities(factory, "");
        // Same retry for the media port, but only IOException is retried; any other failure leaves
        // the constructor.
        while (true) {
            try {
                m_media.initialize("127.0.0.1", NetworkUtilities.generateRandomPortNumber(), null, null);
                break;
            } catch (IOException e) {
                // port taken, try another
            }
        }
    }

    /** Calls to ("user@example.test") with extra header lines, and returns the final status. */
    public synchronized int call(String to, String... headers) throws Exception {
        // The INVITE gets CSeq 1; the ACK below uses the same number, as an ACK to a 2xx must.
        Request invite = m_messages.createRequest(to, m_user + "@example.test", Request.INVITE, m_provider.getNewCallId(), 1,
                "127.0.0.1", m_port, "udp");
        invite.addHeader(m_messages.createContactHeader(m_user, "udp"));
        // Each extra header is "Name: value", split at the first colon with the value trimmed, so
        // "X-A: b:c" gives name X-A and value b:c; a header with no colon makes substring throw.
        for (String header : headers) {
            int colon = header.indexOf(':');
            invite.addHeader(m_messages.getHeaderFactory().createHeader(header.substring(0, colon), header.substring(colon + 1).trim()));
        }
        invite.setContent(m_media.generateSdp("phone"), m_messages.createContentTypeHeader("application", "sdp"));
        ClientTransaction transaction = m_provider.getNewClientTransaction(invite);
        // The dialog is taken before sending so the ACK and later in-dialog requests use it.
        m_dialog = transaction.getDialog();
        m_answered = new CountDownLatch(1);
        transaction.sendRequest();
        // 0 means no final response within 10 s; nothing is acknowledged and media is not started.
        if (!m_answered.await(10, TimeUnit.SECONDS)) {
            return 0;
        }
        // Non-200 final codes are returned without an ACK from here, since the client transaction
        // acknowledges non-2xx responses itself.
        if (m_final.getStatusCode() == Response.OK) {
            m_remoteSdp = new String(m_final.getRawContent());
            m_dialog.sendAck(m_dialog.createAck(1));
            // The remote SDP tells the media manager where to send RTP; sendRfc2833 parses the
            // same text again.
            m_media.setRemoteSdpData(m_remoteSdp);
            m_media.start();
        }
        return m_final.getStatusCode();
    }

    public Response answer() {
        return m_final;
    }

    /** Plays a file to the remote party and returns when it has been sent. */
    public void play(String file) throws Exception {
        CountDownLatch played = new CountDownLatch(1);
        m_media.playTreatment(new Treatment(file, System.currentTimeMillis(), 0), manager -> played.countDown());
        // The await result is ignored, so after 60 s this returns even if playing has not
        // finished.
        played.await(60, TimeUnit.SECONDS);
    }

    public void sendInDialog(String method, String contentType, String body, String... headers) throws Exception {
        Request request = m_dialog.createRequest(method);
        for (String header : headers) {
            int colon = header.indexOf(':');
            request.addHeader(m_messages.getHeaderFactory().createHeader(header.substring(0, colon), header.substring(colon + 1).trim()));
        }
        // contentType must contain a slash: "application/dtmf-relay" gives type application and
        // subtype dtmf-relay.
        String[] type = contentType.split("/");
        request.setContent(body, m_messages.createContentTypeHeader(type[0], type[1]));
        m_dialog.sendRequest(m_provider.getNewClientTransaction(request));
    }

    /** A key pressed as SIP INFO application/dtmf-relay. */
    public void sendInfoDtmf(String key) throws Exception {
        // For key 5 the body is Signal=5 and Duration=160, each line ended by CRLF.
        sendInDialog(Request.INFO, "application/dtmf-relay", "Signal=" + key + "\r\nDuration=160\r\n");
    }

    /** A key pressed as RFC 2833 telephone-event packets (payload 101, as offered) to the remote RTP port. */
    public void sendRfc2833(String key) throws Exception {
        // Telephone-event codes: digits map to themselves, * to 10 and # to 11.
        int event = "0123456789*#".indexOf(key);
        var remote = new SdpParser().parseSdp(m_remoteSdp);
        // nanoTime in 125 µs units is an 8000 Hz clock; all six packets of one key share this
        // timestamp, as one event does.
        long timestamp = System.nanoTime() / 125000;
        try (DatagramSocket socket = new DatagramSocket()) {
            // Six packets 20 ms apart: three while the key is held, then the end packet three
            // times.
            for (int i = 0; i < 6; i++) {
                byte[] packet = new byte[16];
                // 0x80 is RTP version 2 with no padding, extension or CSRC list.
                packet[0] = (byte) 0x80;
                // Payload type 101, with the marker bit only on the first packet, which begins the
                // event.
                packet[1] = (byte) (101 | (i == 0 ? 0x80 : 0));
                int sequence = m_rtpSequence++;
                packet[2] = (byte) (sequence >> 8);
                packet[3] = (byte) sequence;
                // Timestamp goes in bytes 4 to 7, most significant first; bytes 8 to 11 are the
                // SSRC, here 7.
                for (int b = 0; b < 4; b++) {
                    packet[4 + b] = (byte) (timestamp >> (24 - 8 * b));
                }
                packet[11] = 7;
                // Byte 12 is the event; byte 13 carries the end bit 0x80 on packets 3 to 5, and
                // volume 10.
                packet[12] = (byte) event;
                packet[13] = (byte) ((i >= 3 ? 0x80 : 0) | 10);
                // Duration in timestamp units grows 160, 320, 480 (20 ms each at 8000 Hz) and
                // stays at 480 on the end packets.
                int duration = 160 * Math.min(i + 1, 3);
                packet[14] = (byte) (duration >> 8);
                packet[15] = (byte) duration;
                // Sent straight to the host and port named in the remote SDP, not through the
                // MediaManager.
                socket.send(new DatagramPacket(packet, packet.length, new InetSocketAddress(remote.getRemoteHost(), remote.getRemotePort())));
                Thread.sleep(20);
            }
        }
    }

    public void hangup() throws Exception {
        // Uses the dialog of the last call; its 200 is not waited for.
        m_dialog.sendRequest(m_provider.getNewClientTransaction(m_dialog.createRequest(Request.BYE)));
    }

    public boolean waitForBye(long seconds) throws InterruptedException {
        return m_bye.await(seconds, TimeUnit.SECONDS);
    }

    /** Requests of the given method received so far. */
    public List<Request> received(String method) {
        // Matches are copied under the lock, so the caller gets a list the stack thread will not
        // change.
        List<Request> found = new ArrayList<>();
        synchronized (m_requests) {
            for (Request request : m_requests) {
                if (request.getMethod().equals(method)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        synchronized (m_requests) {
            m_requests.add(request);
        }
        try {
            // ACK has no response; every other method gets 200.
            if (!request.getMethod().equals(Request.ACK)) {
                // A request that arrives with no server transaction gets a new one so the 200 can
                // be sent.
                ServerTransaction transaction = event.getServerTransaction();
                (transaction != null ? transaction : m_provider.getNewServerTransaction(request))
                        .sendResponse(m_messages.createResponse(Response.OK, request));
            }
        } catch (Exception e) {
            // Errors are printed, not thrown, so the stack's listener thread keeps running.
            e.printStackTrace();
        }
        // The latch is released only after the 200 has been sent.
        if (request.getMethod().equals(Request.BYE)) {
            m_bye.countDown();
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        // Only final codes for an INVITE count; a 180, or a 200 to BYE or INFO, does not release
        // call.
        if (response.getStatusCode() >= 200 && event.getClientTransaction() != null
                && event.getClientTransaction().getRequest().getMethod().equals(Request.INVITE)) {
            // Stored before the countdown so the thread waiting in call reads this response.
            m_final = response;
            m_answered.countDown();
        }
    }

    @Override
    public void close() throws Exception {
        // Media first, then the stack, which releases the SIP port.
        m_media.stop();
        m_stack.stop();
    }

    /**
     * Timeouts, transport errors and terminations are ignored; a lost final response shows up as
     * call returning 0.
     */
    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
