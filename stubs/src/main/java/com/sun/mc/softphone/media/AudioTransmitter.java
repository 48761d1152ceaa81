// Stand-in for the media library's AudioTransmitter: paced 20 ms PCMU sender playing queued treatments.
package com.sun.mc.softphone.media;

import com.garvovia.media.Treatment;
import com.sun.voip.RtpSenderPacket;
import com.sun.voip.RtpSocket;
import com.sun.voip.TreatmentDoneListener;
import com.sun.voip.TreatmentManager;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

public class AudioTransmitter {
    private static final int FRAME = 160;
    private static final long TICK_NANOS = 20000000L;
    private static final byte SILENCE = (byte) 0xFF;
    private static final int MAX_ECHO_FRAMES = 10;

    private record Playback(TreatmentManager manager, TreatmentDoneListener listener) {
    }

    private final MediaManager m_mediaManager;
    private final RtpSocket m_rtpSocket;
    private final RtpSenderPacket m_packet;
    private final ArrayDeque<Playback> m_queue = new ArrayDeque<Playback>();
    private final ArrayDeque<byte[]> m_echo = new ArrayDeque<byte[]>();
    private Playback m_current;
    private int m_generation;
    private Thread m_thread;
    private volatile boolean m_done;

    AudioTransmitter(MediaManager mediaManager, RtpSocket rtpSocket) {
        m_mediaManager = mediaManager;
        m_rtpSocket = rtpSocket;
        m_packet = new RtpSenderPacket(MediaManager.PCMU.getEncoding(), MediaManager.PCMU.getSampleRate(),
                MediaManager.PCMU.getChannels());
        m_packet.setRtpPayload(MediaManager.PCMU.getPayload());
        m_packet.setMark();
    }

    /**
     * Queues the treatment behind any playing one. The listener is told asynchronously when it has
     * played to its end; with a null listener the treatment loops until stopTreatment().
     */
    public void playTreatment(Treatment treatment, TreatmentDoneListener listener) throws IOException {
        Playback playback = new Playback(new TreatmentManager(treatment, listener == null), listener);
        synchronized (this) {
            m_queue.add(playback);
        }
    }

    /** Drops the current and queued treatments without notifying anyone. */
    public synchronized void stopTreatment() {
        m_current = null;
        m_queue.clear();
        m_generation++;
    }

    /** Permanently stops this transmitter's own sending; the sender packet stays usable. */
    public void done() {
        m_done = true;
    }

    public RtpSenderPacket getRtpSenderPacket() {
        return m_packet;
    }

    synchronized void start() {
        if (m_thread == null && !m_done) {
            m_thread = new Thread(this::transmit, "AudioTransmitter");
            m_thread.setDaemon(true);
            m_thread.start();
        }
    }

    /** Queues a received payload to be sent back when no treatment plays. */
    synchronized void echo(byte[] payload) {
        if (m_echo.size() >= MAX_ECHO_FRAMES) {
            m_echo.poll();
        }
        m_echo.add(payload);
    }

    synchronized void clearEcho() {
        m_echo.clear();
    }

    private synchronized boolean isGeneration(int generation) {
        return generation == m_generation;
    }

    private void transmit() {
        long next = System.nanoTime();
        while (!m_done) {
            int length = RtpSenderPacket.HEADER_SIZE + fillFrame(m_packet.getData());
            m_packet.setLength(length);
            try {
                m_rtpSocket.send(m_packet);
                m_packet.updateRtpHeader(length);
            } catch (IOException e) {
                // no remote address yet, or socket closed
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else if (wait < -10 * TICK_NANOS) {
                next = System.nanoTime();
            }
        }
    }

    /** Fills one frame after the header and returns the payload length. */
    private synchronized int fillFrame(byte[] data) {
        int offset = RtpSenderPacket.HEADER_SIZE;
        int filled = 0;
        while (filled < FRAME) {
            if (m_current == null) {
                m_current = m_queue.poll();
                if (m_current == null) {
                    break;
                }
            }
            int n = m_current.manager().read(data, offset + filled, FRAME - filled);
            filled += n;
            if (filled < FRAME) {
                finished(m_current);
                m_current = null;
            }
        }
        if (filled == 0 && !m_echo.isEmpty()) {
            byte[] payload = m_echo.poll();
            int n = Math.min(payload.length, data.length - offset);
            System.arraycopy(payload, 0, data, offset, n);
            return n;
        }
        Arrays.fill(data, offset + filled, offset + FRAME, SILENCE);
        return FRAME;
    }

    private void finished(Playback playback) {
        if (playback.listener() == null) {
            return;
        }
        int generation = m_generation;
        m_mediaManager.deliver(() -> {
            if (isGeneration(generation)) {
                playback.listener().treatmentDoneNotification(playback.manager());
            }
        });
    }
}
