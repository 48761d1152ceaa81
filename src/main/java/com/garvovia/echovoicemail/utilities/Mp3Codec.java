/*
 * Converts between WAV and MP3 by running the LAME command-line tool as a child process in the
 * given working directory. Each static method creates a throwaway instance and derives the output
 * name by swapping the extension. It then deletes any old output and runs the tool. On exit code 0
 * it returns the output name, and on any other code it throws IOException.
 */
package com.garvovia.echovoicemail.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Mp3Codec {
    private String m_lameLocation;
    private String m_workingDirectory;

    public static String encodeWavFile(String wavFile, String lameLocation, String workingDirectory) throws IOException {
        Mp3Codec codec = new Mp3Codec(lameLocation, workingDirectory);
        // The output sits beside the input, so "msg.wav" becomes "msg.mp3".
        String mp3File = FileUtilities.changeFileExtension(wavFile, "mp3");
        int result = codec.encode(wavFile, mp3File);

        if (result == 0) {
            return mp3File;
        }
        throw new IOException("Unable to convert mp3 to WAVE");
    }

    /**
     * Like the other overload, but also passes samplingFrequency to the tool's --resample option.
     */
    public static String encodeWavFile(String wavFile, float samplingFrequency, String lameLocation, String workingDirectory) throws IOException {
        Mp3Codec codec = new Mp3Codec(lameLocation, workingDirectory);
        String mp3File = FileUtilities.changeFileExtension(wavFile, "mp3");

        int result = codec.encode(wavFile, mp3File, samplingFrequency);
        if (result == 0) {
            return mp3File;
        }
        throw new IOException("Unable to convert mp3 to WAVE");
    }

    public static String decodeMp3File(String mp3File, String lameLocation, String workingDirectory) throws IOException
    {
        // A name without an mp3 extension, compared case-insensitively, is returned unchanged with
        // no process run. So "msg.wav" comes back as is, and "msg.MP3" becomes "msg.wav".
        if (!FileUtilities.getFileExtension(mp3File).equalsIgnoreCase("mp3")) return mp3File;

        Mp3Codec codec = new Mp3Codec(lameLocation, workingDirectory);
        String waveFile = FileUtilities.changeFileExtension(mp3File, "wav");

        int result = codec.decode(mp3File, waveFile);
        if (result == 0) {
            return waveFile;
        }
        throw new IOException("Unable to convert mp3 to WAVE");
    }

    private Mp3Codec(String lameLocation, String workingDirectory) {
        m_lameLocation = lameLocation;
        m_workingDirectory = workingDirectory;
    }

    private int encode(String wavFile, String mp3File, float samplingFrequency) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(m_lameLocation, "--resample", Float.toString(samplingFrequency), "-h", "--abr", "192", wavFile, mp3File);
        pb.directory(new File(m_workingDirectory));

        // Removes leftover output first. The name is resolved against the working directory, as
        // the child process does for a relative name.
        FileUtilities.deleteFile(m_workingDirectory + File.separator + mp3File);

        return runProcess(pb);
    }

    private int encode(String wavFile, String mp3File) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(m_lameLocation, "-h", "--abr", "192", wavFile, mp3File);
        pb.directory(new File(m_workingDirectory));

        FileUtilities.deleteFile(m_workingDirectory + File.separator + mp3File);

        return runProcess(pb);
    }

    private int decode(String encodedFile, String wavFile) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(m_lameLocation, "--decode", encodedFile, wavFile);
        pb.directory(new File(m_workingDirectory));

        FileUtilities.deleteFile(m_workingDirectory + File.separator + wavFile);

        return runProcess(pb);
    }

    /**
     * Merges stderr into stdout and reads it to the end, discarding the text, before waiting. An
     * interrupted wait returns -2; otherwise the tool's exit code is returned.
     */
    private int runProcess(ProcessBuilder pb) throws IOException {

        pb.redirectErrorStream(true);

        Process process = pb.start();
        InputStream is = process.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr, 50);

        // Drain the process output so that it does not block
        String line = "";
        while ((line = br.readLine()) != null) {
        }

        br.close();

        int exitCode = -1;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            exitCode = -2;
        }

        process.destroy();
        return exitCode;
    }
}
