// Stand-in for the media library's AudioReceiver: reads RTP datagrams from a socket and hands copies to listeners.
package com.sun.mc.softphone.media;

import com.garvovia.media.IPacketListener;
import com.sun.voip.MediaInfo;
import com.sun.voip.RtpSocket;
import com.sun.voip.SdpInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioReceiver {
    private final RtpSocket m_rtpSocket;
    private final List<IPacketListener> m_listeners = new CopyOnWriteArrayList<IPacketListener>();
    private MediaInfo m_mediaInfo;
    private Thread m_thread;
    private volatile boolean m_done;

    /** The two last arguments are unused. */
    public AudioReceiver(RtpSocket rtpSocket, Object unused1, Object unused2) {
        m_rtpSocket = rtpSocket;
    }

    /** Sets the codec and starts receiving. */
    public synchronized void initialize(MediaInfo mediaInfo, SdpInfo sdpInfo) {
        m_mediaInfo = mediaInfo;
        if (m_thread == null && !m_done) {
            m_thread = new Thread(this::receive, "AudioReceiver");
            m_thread.setDaemon(true);
            m_thread.start();
        }
    }

    public MediaInfo getMediaInfo() {
        return m_mediaInfo;
    }

    public void addPacketListener(IPacketListener listener) {
        m_listeners.add(listener);
    }

    public void removePacketListener(IPacketListener listener) {
        m_listeners.remove(listener);
    }

    /** Stops dispatching; the thread ends at the next datagram or when the socket closes. */
    public void done() {
        m_done = true;
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!m_done) {
            try {
                packet.setLength(buffer.length);
                m_rtpSocket.getDatagramSocket().receive(packet);
            } catch (IOException e) {
                break;
            }
            byte[] data = Arrays.copyOf(buffer, packet.getLength());
            for (IPacketListener listener : m_listeners) {
                if (m_done) {
                    break;
                }
                try {
                    listener.packetReceived(data, m_rtpSocket);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
