// Stand-in for the media library's SdpInfo: remote audio address and telephone-event payload from an SDP.
package com.sun.voip;

public class SdpInfo {
    private final String m_remoteHost;
    private final int m_remotePort;
    private final int m_telephoneEventPayload;

    SdpInfo(String remoteHost, int remotePort, int telephoneEventPayload) {
        m_remoteHost = remoteHost;
        m_remotePort = remotePort;
        m_telephoneEventPayload = telephoneEventPayload;
    }

    public String getRemoteHost() {
        return m_remoteHost;
    }

    public int getRemotePort() {
        return m_remotePort;
    }

    /** The payload type the remote side uses for telephone-event, or -1 if it offered none. */
    public int getTelephoneEventPayload() {
        return m_telephoneEventPayload;
    }
}
