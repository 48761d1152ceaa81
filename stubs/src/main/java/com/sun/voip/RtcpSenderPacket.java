// Stand-in for the media library's RtcpSenderPacket: holds the SSRC and destination of RTCP reports.
package com.sun.voip;

import java.net.SocketAddress;

public class RtcpSenderPacket {
    private final int m_ssrc;
    private SocketAddress m_socketAddress;

    public RtcpSenderPacket(int ssrc) {
        m_ssrc = ssrc;
    }

    public void setSocketAddress(SocketAddress socketAddress) {
        m_socketAddress = socketAddress;
    }
}
