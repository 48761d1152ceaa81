/*
 * tone and toneMillis share one layout: a 44-byte header, then 16-bit little-endian samples at
 * 8000 per second.
 */
package com.garvovia.echovoicemail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test helper: writes a sine tone as an 8 kHz 16-bit mono WAV, and measures how long a tone lasts
 * in such a WAV (20 ms frames whose power is mostly at that frequency).
 */
public class AudioCheck {

    public static Path tone(Path file, int frequency, int seconds) throws IOException {
        int samples = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // Standard PCM header: the RIFF size is 36 plus the data bytes, and the byte rate is 16000
        // = 8000 × 2.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // Amplitude 8000 stays well below 32767, so nothing clips.
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / 8000)));
        }
        return Files.write(file, wav.array());
    }

    public static int toneMillis(Path file, int frequency) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
        int frames = 0;
        // Each frame is 320 bytes = 160 samples = 20 ms; a trailing partial frame is skipped.
        for (int start = 44; start + 320 <= wav.limit(); start += 320) {
            double total = 0, real = 0, imaginary = 0;
            for (int i = 0; i < 160; i++) {
                double sample = wav.getShort(start + 2 * i);
                total += sample * sample;
                real += sample * Math.cos(2 * Math.PI * frequency * i / 8000);
                imaginary += sample * Math.sin(2 * Math.PI * frequency * i / 8000);
            }
            // Power in the one DFT bin at the frequency. For a pure tone of amplitude A at a
            // multiple of 50 Hz, total is 80A² and this is also 80A², so the ratio is near 1.
            double power = 2 * (real * real + imaginary * imaginary) / 160;
            // A total over 1e6 leaves out near-silent frames.
            if (total > 1e6 && power > 0.7 * total) {
                frames++;
            }
        }
        return frames * 20;
    }
}
