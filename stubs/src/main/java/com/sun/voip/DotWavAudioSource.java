// Stand-in for the media library's DotWavAudioSource: parses a RIFF/WAVE file's format and data chunks.
package com.sun.voip;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DotWavAudioSource {
    private final String m_name;
    private final byte[] m_data;
    private int m_format;
    private int m_channels;
    private int m_sampleRate;
    private int m_bitsPerSample;
    private int m_dataOffset = -1;
    private int m_dataLength;

    /** Throws IOException if the file is missing, not RIFF/WAVE, or lacks fmt/data chunks. */
    public DotWavAudioSource(String path) throws IOException {
        this(Files.readAllBytes(Paths.get(path)), path);
    }

    DotWavAudioSource(byte[] data, String name) throws IOException {
        m_name = name;
        m_data = data;
        if (data.length < 12 || !"RIFF".equals(chunkId(0)) || !"WAVE".equals(chunkId(8))) {
            throw new IOException("Not a RIFF/WAVE file: " + name);
        }
        int pos = 12;
        while (pos + 8 <= data.length) {
            String id = chunkId(pos);
            long size = read4Bytes(data, pos + 4);
            int body = pos + 8;
            if (id.equals("fmt ") && size >= 16 && body + 16 <= data.length) {
                m_format = read2Bytes(data, body);
                m_channels = read2Bytes(data, body + 2);
                m_sampleRate = (int) read4Bytes(data, body + 4);
                m_bitsPerSample = read2Bytes(data, body + 14);
            } else if (id.equals("data")) {
                m_dataOffset = body;
                m_dataLength = (int) Math.min(size, data.length - body);
                break;
            }
            long next = body + size + (size & 1);
            if (next > data.length) {
                break;
            }
            pos = (int) next;
        }
        if (m_channels == 0 || m_sampleRate <= 0 || m_dataOffset < 0) {
            throw new IOException("Missing fmt or data chunk: " + name);
        }
    }

    public int getChannels() {
        return m_channels;
    }

    public int getSampleRate() {
        return m_sampleRate;
    }

    /** The samples as 16-bit mono (channels averaged); only 16-bit PCM is supported. */
    short[] getSamples() throws IOException {
        if ((m_format != 1 && m_format != 0xFFFE) || m_bitsPerSample != 16) {
            throw new IOException("Only 16-bit PCM WAV is supported: " + m_name);
        }
        short[] samples = new short[m_dataLength / (2 * m_channels)];
        for (int i = 0; i < samples.length; i++) {
            int sum = 0;
            for (int c = 0; c < m_channels; c++) {
                sum += (short) read2Bytes(m_data, m_dataOffset + 2 * (i * m_channels + c));
            }
            samples[i] = (short) (sum / m_channels);
        }
        return samples;
    }

    private String chunkId(int off) {
        return new String(m_data, off, 4, StandardCharsets.US_ASCII);
    }

    /** Unsigned little-endian 16-bit value. */
    public static int read2Bytes(byte[] buf, int off) {
        return (buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8);
    }

    /** Unsigned little-endian 32-bit value. */
    public static long read4Bytes(byte[] buf, int off) {
        return (read2Bytes(buf, off) & 0xFFFFL) | ((long) read2Bytes(buf, off + 2) << 16);
    }
}
