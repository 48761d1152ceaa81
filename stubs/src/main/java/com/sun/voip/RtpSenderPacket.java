// Stand-in for the media library's RtpSenderPacket: an outgoing RTP packet buffer with its header state.
package com.sun.voip;

import java.net.SocketAddress;
import java.util.Random;

public class RtpSenderPacket {
    public static final int HEADER_SIZE = 12;

    private byte[] m_buffer;
    private int m_length;
    private int m_payloadType;
    private boolean m_mark;
    private int m_sequence;
    private long m_timestamp;
    private final int m_ssrc;
    private final int m_channels;
    private SocketAddress m_socketAddress;

    /** The buffer holds the header and one 20 ms frame of 8-bit samples. */
    public RtpSenderPacket(int encoding, int sampleRate, int channels) {
        m_channels = Math.max(1, channels);
        m_buffer = new byte[HEADER_SIZE + sampleRate / 50 * m_channels];
        m_length = m_buffer.length;
        Random random = new Random();
        m_ssrc = random.nextInt();
        m_sequence = random.nextInt(0x10000);
        m_timestamp = random.nextInt() & 0xFFFFFFFFL;
        writeHeader();
    }

    public void setRtpPayload(int payloadType) {
        m_payloadType = payloadType & 0x7F;
        writeHeader();
    }

    /** Sets the marker bit on the next packet sent. */
    public void setMark() {
        m_mark = true;
        writeHeader();
    }

    public byte[] getData() {
        return m_buffer;
    }

    public int getSynchronizationSource() {
        return m_ssrc;
    }

    public void setSocketAddress(SocketAddress socketAddress) {
        m_socketAddress = socketAddress;
    }

    SocketAddress getSocketAddress() {
        return m_socketAddress;
    }

    public void setBuffer(byte[] buffer) {
        m_buffer = buffer;
        writeHeader();
    }

    public void setLength(int length) {
        m_length = length;
    }

    public int getLength() {
        return m_length;
    }

    /** Called after a packet of length bytes was sent: next sequence number and timestamp, marker cleared. */
    public void updateRtpHeader(int length) {
        m_sequence = (m_sequence + 1) & 0xFFFF;
        m_timestamp = (m_timestamp + Math.max(0, length - HEADER_SIZE) / m_channels) & 0xFFFFFFFFL;
        m_mark = false;
        writeHeader();
    }

    private void writeHeader() {
        if (m_buffer.length < HEADER_SIZE) {
            return;
        }
        m_buffer[0] = (byte) 0x80;
        m_buffer[1] = (byte) ((m_mark ? 0x80 : 0) | m_payloadType);
        m_buffer[2] = (byte) (m_sequence >> 8);
        m_buffer[3] = (byte) m_sequence;
        for (int i = 0; i < 4; i++) {
            m_buffer[4 + i] = (byte) (m_timestamp >> (24 - 8 * i));
            m_buffer[8 + i] = (byte) (m_ssrc >> (24 - 8 * i));
        }
    }
}
