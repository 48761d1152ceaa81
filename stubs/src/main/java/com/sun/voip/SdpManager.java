// Stand-in for the media library's SdpManager: builds an SDP for the supported media and parses remote SDP.
package com.sun.voip;

import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.Vector;

public class SdpManager {
    private final Vector<MediaInfo> m_supportedMedia;

    public SdpManager(Vector<MediaInfo> supportedMedia) {
        m_supportedMedia = supportedMedia;
    }

    public static SdpInfo parseSdp(String sdp) throws ParseException {
        return new SdpParser().parseSdp(sdp);
    }

    /** The audio section comes last, so callers may append further sections. */
    public String generateSdp(String name, InetSocketAddress isa) {
        String host = isa.getAddress() != null ? isa.getAddress().getHostAddress() : isa.getHostString();
        String user = name == null || name.isBlank() ? "-" : name.trim().replaceAll("\\s+", "_");
        long session = System.currentTimeMillis();
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=").append(user).append(' ').append(session).append(' ').append(session)
                .append(" IN IP4 ").append(host).append("\r\n");
        sdp.append("s=").append(user).append("\r\n");
        sdp.append("c=IN IP4 ").append(host).append("\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append("m=audio ").append(isa.getPort()).append(" RTP/AVP");
        for (MediaInfo media : m_supportedMedia) {
            sdp.append(' ').append(media.getPayload());
        }
        sdp.append("\r\n");
        for (MediaInfo media : m_supportedMedia) {
            sdp.append("a=rtpmap:").append(media.getPayload()).append(' ').append(media.getEncodingName())
                    .append('/').append(media.getSampleRate()).append("\r\n");
            if (media.getEncoding() == MediaInfo.TELEPHONE_EVENT_ENCODING) {
                sdp.append("a=fmtp:").append(media.getPayload()).append(" 0-15\r\n");
            }
        }
        sdp.append("a=ptime:20\r\n");
        sdp.append("a=sendrecv\r\n");
        return sdp.toString();
    }
}
