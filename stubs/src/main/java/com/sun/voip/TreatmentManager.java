// Stand-in for the media library's TreatmentManager: loads a treatment's audio as 8 kHz mu-law and hands it out.
package com.sun.voip;

import com.garvovia.media.Treatment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TreatmentManager {
    private static final String SOUNDS = "/com/sun/voip/sounds/";
    private static final int RATE = 8000;

    private final Treatment m_treatment;
    private final byte[] m_audio;
    private final boolean m_loop;
    private int m_position;
    private int m_playsLeft;

    /**
     * The file is a path, or a bare built-in sound name. Plays repeats+1 times, or endlessly if
     * loop is set. Throws IOException if the file is missing or cannot be decoded.
     */
    public TreatmentManager(Treatment treatment, boolean loop) throws IOException {
        m_treatment = treatment;
        m_audio = load(treatment.getFile());
        m_loop = loop;
        m_playsLeft = Math.max(0, treatment.getRepeats()) + 1;
    }

    public Treatment getTreatment() {
        return m_treatment;
    }

    /** Copies up to len mu-law bytes into buf; returns fewer than len (eventually 0) when finished. */
    public int read(byte[] buf, int off, int len) {
        int copied = 0;
        while (copied < len && m_audio.length > 0) {
            if (m_position == m_audio.length) {
                if (!m_loop && --m_playsLeft <= 0) {
                    break;
                }
                m_position = 0;
            }
            int n = Math.min(len - copied, m_audio.length - m_position);
            System.arraycopy(m_audio, m_position, buf, off + copied, n);
            m_position += n;
            copied += n;
        }
        return copied;
    }

    private static byte[] load(String file) throws IOException {
        if (file == null) {
            throw new FileNotFoundException("No treatment file");
        }
        byte[] data;
        File path = new File(file);
        if (path.isFile()) {
            data = Files.readAllBytes(path.toPath());
        } else {
            boolean bare = file.indexOf('/') < 0 && file.indexOf(File.separatorChar) < 0;
            InputStream in = bare ? TreatmentManager.class.getResourceAsStream(SOUNDS + file) : null;
            if (in == null) {
                throw new FileNotFoundException("Treatment file not found: " + file);
            }
            try (InputStream stream = in) {
                data = stream.readAllBytes();
            }
        }
        String magic = data.length >= 4 ? new String(data, 0, 4, StandardCharsets.US_ASCII) : "";
        if (magic.equals("RIFF")) {
            DotWavAudioSource wav = new DotWavAudioSource(data, file);
            return toUlaw(wav.getSamples(), wav.getSampleRate());
        }
        if (magic.equals(".snd")) {
            return decodeAu(data, file);
        }
        throw new IOException("Unsupported audio file: " + file);
    }

    /** Sun .au: big-endian header of magic, header size, data size, encoding, rate, channels. */
    private static byte[] decodeAu(byte[] data, String name) throws IOException {
        if (data.length < 24) {
            throw new IOException("Truncated .au file: " + name);
        }
        long offset = readBigEndian(data, 4);
        long size = readBigEndian(data, 8);
        long encoding = readBigEndian(data, 12);
        int rate = (int) readBigEndian(data, 16);
        int channels = (int) Math.max(1, readBigEndian(data, 20));
        if (offset < 24 || offset > data.length || rate <= 0) {
            throw new IOException("Bad .au header: " + name);
        }
        int start = (int) offset;
        int end = (int) Math.min(data.length, size == 0xFFFFFFFFL ? data.length : start + size);
        int bytesPerSample = encoding == 1 ? 1 : encoding == 3 ? 2 : 0;
        if (bytesPerSample == 0) {
            throw new IOException("Unsupported .au encoding " + encoding + ": " + name);
        }
        short[] samples = new short[(end - start) / (bytesPerSample * channels)];
        for (int i = 0; i < samples.length; i++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                int p = start + (i * channels + c) * bytesPerSample;
                sum += bytesPerSample == 1 ? WavRecorder.ulawToLinear(data[p]) : (short) ((data[p] << 8) | (data[p + 1] & 0xFF));
            }
            samples[i] = (short) (sum / channels);
        }
        return toUlaw(samples, rate);
    }

    private static long readBigEndian(byte[] data, int off) {
        return ((data[off] & 0xFFL) << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
    }

    /** Resamples to 8 kHz (averaging when downsampling, interpolating when upsampling) and encodes mu-law. */
    private static byte[] toUlaw(short[] samples, int rate) {
        byte[] out = new byte[(int) ((long) samples.length * RATE / rate)];
        double step = (double) rate / RATE;
        for (int i = 0; i < out.length; i++) {
            double pos = i * step;
            int first = (int) pos;
            int value;
            if (step > 1) {
                int last = Math.min(samples.length, Math.max(first + 1, (int) (pos + step)));
                long sum = 0;
                for (int j = first; j < last; j++) {
                    sum += samples[j];
                }
                value = (int) (sum / (last - first));
            } else {
                int next = Math.min(first + 1, samples.length - 1);
                value = (int) (samples[first] + (samples[next] - samples[first]) * (pos - first));
            }
            out[i] = linearToUlaw(value);
        }
        return out;
    }

    /** G.711 mu-law encoding of a 16-bit sample. */
    static byte linearToUlaw(int sample) {
        int sign = sample < 0 ? 0x80 : 0;
        int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
