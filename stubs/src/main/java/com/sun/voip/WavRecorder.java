// Stand-in for the media library's WavRecorder: writes received mu-law audio as 16-bit WAV or mu-law .au.
package com.sun.voip;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WavRecorder {
    private static final int RATE = 8000;

    private final RandomAccessFile m_file;
    private final boolean m_wav;
    private long m_samples;

    /** type "au" writes Sun .au mu-law; anything else writes 16-bit mono PCM WAV. Both at 8 kHz. */
    public WavRecorder(String path, String type) throws IOException {
        m_wav = !"au".equalsIgnoreCase(type);
        m_file = new RandomAccessFile(path, "rw");
        m_file.setLength(0);
        m_file.write(header());
    }

    public synchronized void write(byte[] ulaw, int off, int len) throws IOException {
        if (m_wav) {
            byte[] pcm = new byte[2 * len];
            for (int i = 0; i < len; i++) {
                int sample = ulawToLinear(ulaw[off + i]);
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            m_file.write(pcm);
        } else {
            m_file.write(ulaw, off, len);
        }
        m_samples += len;
    }

    /** Recorded length in seconds. */
    public synchronized float getRecordTime() {
        return (float) m_samples / RATE;
    }

    /** Rewrites the header with the final sizes and closes the file. */
    public synchronized void close() throws IOException {
        try {
            m_file.seek(0);
            m_file.write(header());
        } finally {
            m_file.close();
        }
    }

    private byte[] header() {
        if (m_wav) {
            long dataSize = 2 * m_samples;
            byte[] h = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0,
                1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a', 0, 0, 0, 0};
            write4Bytes(h, 4, dataSize + 36);
            write4Bytes(h, 24, RATE);
            write4Bytes(h, 28, 2 * RATE);
            write4Bytes(h, 40, dataSize);
            return h;
        }
        byte[] h = new byte[24];
        long[] fields = {0x2E736E64L, 24, m_samples, 1, RATE, 1};
        for (int i = 0; i < fields.length; i++) {
            for (int b = 0; b < 4; b++) {
                h[4 * i + b] = (byte) (fields[i] >> (24 - 8 * b));
            }
        }
        return h;
    }

    /** Writes the low 32 bits of value little-endian. */
    public static void write4Bytes(byte[] buf, int off, long value) {
        for (int i = 0; i < 4; i++) {
            buf[off + i] = (byte) (value >> (8 * i));
        }
    }

    /** G.711 mu-law decoding to a 16-bit sample. */
    static int ulawToLinear(byte ulaw) {
        int u = ~ulaw & 0xFF;
        int magnitude = ((((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4)) - 0x84;
        return (u & 0x80) != 0 ? -magnitude : magnitude;
    }
}
