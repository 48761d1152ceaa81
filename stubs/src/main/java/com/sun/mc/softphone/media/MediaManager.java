// Stand-in for the media library's MediaManager: one call leg's RTP media (PCMU 8 kHz, RFC 2833 DTMF).
package com.sun.mc.softphone.media;

import com.garvovia.media.DtmfEvent;
import com.garvovia.media.DtmfType;
import com.garvovia.media.Treatment;
import com.sun.voip.DtmfListener;
import com.sun.voip.MediaInfo;
import com.sun.voip.RtpSenderPacket;
import com.sun.voip.RtpSocket;
import com.sun.voip.SdpInfo;
import com.sun.voip.SdpManager;
import com.sun.voip.TreatmentDoneListener;
import com.sun.voip.WavRecorder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaManager {
    static final MediaInfo PCMU = new MediaInfo(0, MediaInfo.PCMU_ENCODING, 8000, 1);
    private static final int TELEPHONE_EVENT_PAYLOAD = 101;
    private static final String DTMF_KEYS = "0123456789*#ABCD";

    private final ThreadPoolExecutor m_callbacks;
    private final List<DtmfListener> m_dtmfListeners = new CopyOnWriteArrayList<DtmfListener>();
    private final Object m_recordLock = new Object();
    private String m_localAddress;
    private RtpSocket m_rtpSocket;
    private AudioReceiver m_audioReceiver;
    private AudioTransmitter m_audioTransmitter;
    private SdpInfo m_remoteSdp;
    private WavRecorder m_recorder;
    private float m_totalRecordTime;
    private long m_lastDtmfTimestamp = -1;
    private volatile boolean m_echo;
    private volatile boolean m_started;
    private volatile boolean m_stopped;

    public MediaManager() {
        // Callbacks run one at a time on their own thread, so listeners may call back in.
        m_callbacks = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread thread = new Thread(r, "MediaManagerCallbacks");
            thread.setDaemon(true);
            return thread;
        });
        m_callbacks.allowCoreThreadTimeOut(true);
    }

    /** Binds UDP port on all interfaces; localAddress is what the SDP advertises. The last two arguments are unused. */
    public void initialize(String localAddress, int port, Object unused1, Object unused2) throws IOException {
        m_rtpSocket = new RtpSocket(InetAddress.getByName("0.0.0.0"), port);
        m_localAddress = localAddress;
        m_audioReceiver = new AudioReceiver(m_rtpSocket, null, null);
        m_audioReceiver.addPacketListener(this::processPacket);
        m_audioTransmitter = new AudioTransmitter(this, m_rtpSocket);
    }

    public void setRemoteSdpData(String sdp) throws ParseException {
        m_remoteSdp = SdpManager.parseSdp(sdp);
        m_audioTransmitter.getRtpSenderPacket().setSocketAddress(
                new InetSocketAddress(m_remoteSdp.getRemoteHost(), m_remoteSdp.getRemotePort()));
    }

    /** The answer to the remote SDP, using the remote's telephone-event payload if it offered one. */
    public String generateSdp(boolean answer) {
        return generateSdp("-", getTelephoneEventPayload());
    }

    /** An offer made before any remote SDP is known. */
    public String generateSdp(String name) {
        return generateSdp(name, TELEPHONE_EVENT_PAYLOAD);
    }

    private String generateSdp(String name, int eventPayload) {
        Vector<MediaInfo> media = new Vector<MediaInfo>();
        media.add(PCMU);
        media.add(new MediaInfo(eventPayload, MediaInfo.TELEPHONE_EVENT_ENCODING, 8000, 1));
        InetSocketAddress isa = new InetSocketAddress(m_localAddress, m_rtpSocket.getDatagramSocket().getLocalPort());
        return new SdpManager(media).generateSdp(name, isa);
    }

    public void start() throws IOException {
        if (m_started || m_stopped) {
            return;
        }
        m_started = true;
        m_audioReceiver.initialize(PCMU, m_remoteSdp);
        m_audioTransmitter.start();
    }

    /** Never waits for the media threads, so it may be called from a callback. */
    public void stop() throws IOException {
        m_stopped = true;
        m_started = false;
        if (m_audioTransmitter != null) {
            m_audioTransmitter.done();
            m_audioReceiver.done();
            m_rtpSocket.close();
        }
        stopRecording();
        m_callbacks.shutdown();
    }

    public boolean isStarted() {
        return m_started;
    }

    /** Throws IOException at once if the file cannot be read; the listener is told later, when it has played. */
    public void playTreatment(Treatment treatment, TreatmentDoneListener listener) throws IOException {
        m_audioTransmitter.playTreatment(treatment, listener);
    }

    public void stopTreatment() {
        m_audioTransmitter.stopTreatment();
    }

    /** Records received audio: type "wav" (16-bit PCM), "au" (mu-law), or "repeat" (echo back, no file). */
    public void startRecording(String path, String type) throws IOException {
        stopRecording();
        if ("repeat".equalsIgnoreCase(type)) {
            m_echo = true;
            return;
        }
        WavRecorder recorder = new WavRecorder(path, type);
        synchronized (m_recordLock) {
            m_recorder = recorder;
        }
    }

    public void stopRecording() {
        m_echo = false;
        if (m_audioTransmitter != null) {
            m_audioTransmitter.clearEcho();
        }
        synchronized (m_recordLock) {
            if (m_recorder == null) {
                return;
            }
            m_totalRecordTime = m_recorder.getRecordTime();
            try {
                m_recorder.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            m_recorder = null;
        }
    }

    /** Length of the last recording in seconds. */
    public float getTotalRecordTime() {
        return m_totalRecordTime;
    }

    public void addDtmfListener(DtmfListener listener) {
        m_dtmfListeners.add(listener);
    }

    public AudioReceiver getAudioReceiver() {
        return m_audioReceiver;
    }

    public AudioTransmitter getAudioTransmitter() {
        return m_audioTransmitter;
    }

    public RtpSocket getRtpSocket() {
        return m_rtpSocket;
    }

    /** Runs the callback on the callback thread, unless this manager has been stopped. */
    void deliver(Runnable callback) {
        if (m_stopped) {
            return;
        }
        try {
            m_callbacks.execute(() -> {
                if (!m_stopped) {
                    callback.run();
                }
            });
        } catch (RejectedExecutionException e) {
            // stopped meanwhile
        }
    }

    private int getTelephoneEventPayload() {
        SdpInfo remote = m_remoteSdp;
        return remote != null && remote.getTelephoneEventPayload() >= 0 ? remote.getTelephoneEventPayload() : TELEPHONE_EVENT_PAYLOAD;
    }

    private void processPacket(byte[] data, RtpSocket source) {
        if (!m_started || data.length < RtpSenderPacket.HEADER_SIZE || (data[0] & 0xC0) != 0x80) {
            return;
        }
        int header = RtpSenderPacket.HEADER_SIZE + 4 * (data[0] & 0x0F);
        if ((data[0] & 0x10) != 0 && data.length >= header + 4) {
            header += 4 + 4 * (((data[header + 2] & 0xFF) << 8) | (data[header + 3] & 0xFF));
        }
        if (header >= data.length) {
            return;
        }
        int payloadType = data[1] & 0x7F;
        if (payloadType == PCMU.getPayload()) {
            synchronized (m_recordLock) {
                if (m_recorder != null) {
                    try {
                        m_recorder.write(data, header, data.length - header);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (m_echo) {
                m_audioTransmitter.echo(Arrays.copyOfRange(data, header, data.length));
            }
        } else if (payloadType == getTelephoneEventPayload() && data.length >= header + 4) {
            processDtmf(data, header);
        }
    }

    /** Reports each RFC 2833 event once: its packets (updates and end) share one RTP timestamp. */
    private void processDtmf(byte[] data, int header) {
        long timestamp = ((data[4] & 0xFFL) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        if (timestamp == m_lastDtmfTimestamp) {
            return;
        }
        m_lastDtmfTimestamp = timestamp;
        int event = new DtmfEvent(data, header).getEvent();
        if (event < 0 || event >= DTMF_KEYS.length()) {
            return;
        }
        String key = DTMF_KEYS.substring(event, event + 1);
        for (DtmfListener listener : m_dtmfListeners) {
            deliver(() -> listener.dtmfDetected(key, DtmfType.RFC_2833));
        }
    }
}
