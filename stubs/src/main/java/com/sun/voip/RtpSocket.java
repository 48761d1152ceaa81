// Stand-in for the media library's RtpSocket: a UDP socket for RTP, with a minimal RTCP sink on port+1.
package com.sun.voip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class RtpSocket {
    private final DatagramSocket m_socket;
    private DatagramSocket m_rtcpSocket;

    /** Port 0 binds an ephemeral port. Throws SocketException if the port is taken. */
    public RtpSocket(InetAddress bindAddress, int port) throws SocketException {
        m_socket = new DatagramSocket(new InetSocketAddress(bindAddress, port));
    }

    public InetSocketAddress getInetSocketAddress() {
        return (InetSocketAddress) m_socket.getLocalSocketAddress();
    }

    public DatagramSocket getDatagramSocket() {
        return m_socket;
    }

    /** Binds port+1 and discards whatever arrives there; does nothing if that port is taken. */
    public synchronized void startRtcpReceiver() {
        if (m_rtcpSocket != null) {
            return;
        }
        final DatagramSocket rtcp;
        try {
            rtcp = new DatagramSocket(new InetSocketAddress(m_socket.getLocalAddress(), m_socket.getLocalPort() + 1));
        } catch (SocketException e) {
            return;
        }
        m_rtcpSocket = rtcp;
        Thread thread = new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            try {
                while (true) {
                    rtcp.receive(packet);
                }
            } catch (IOException e) {
                // socket closed
            }
        }, "RtcpReceiver");
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends the packet's buffer [0, length) to the packet's socket address. */
    public void send(RtpSenderPacket packet) throws IOException {
        if (packet.getSocketAddress() == null) {
            throw new IOException("No remote address set");
        }
        m_socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
    }

    public synchronized void close() {
        m_socket.close();
        if (m_rtcpSocket != null) {
            m_rtcpSocket.close();
        }
    }

    public boolean isClosed() {
        return m_socket.isClosed();
    }
}
