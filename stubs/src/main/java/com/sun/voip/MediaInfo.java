// Stand-in for the media library's MediaInfo: one RTP payload type and its codec parameters.
package com.sun.voip;

public class MediaInfo {
    public static final int PCMU_ENCODING = 0;
    public static final int TELEPHONE_EVENT_ENCODING = 1;

    private final int m_payload;
    private final int m_encoding;
    private final int m_sampleRate;
    private final int m_channels;

    public MediaInfo(int payload, int encoding, int sampleRate, int channels) {
        m_payload = payload;
        m_encoding = encoding;
        m_sampleRate = sampleRate;
        m_channels = channels;
    }

    public int getPayload() {
        return m_payload;
    }

    public int getEncoding() {
        return m_encoding;
    }

    public int getSampleRate() {
        return m_sampleRate;
    }

    public int getChannels() {
        return m_channels;
    }

    String getEncodingName() {
        return m_encoding == TELEPHONE_EVENT_ENCODING ? "telephone-event" : "PCMU";
    }
}
