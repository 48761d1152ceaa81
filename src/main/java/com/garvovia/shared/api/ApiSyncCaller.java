package com.garvovia.shared.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Synchronous calls to the API. Each call opens a TCP connection to 127.0.0.1:port, sends one
 * line of tab-separated fields (the method name first) and reads one reply line: "OK" or
 * "OK text" for success, anything else is a failure.
 */
public final class ApiSyncCaller {
    private static final String HOST = "127.0.0.1";
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 60000;

    private static final ApiSyncCaller m_instance = new ApiSyncCaller();

    private volatile int m_port;

    private ApiSyncCaller() {
    }

    public static ApiSyncCaller getInstance() {
        return m_instance;
    }

    /** Stores the API port; it does not connect. */
    public void initialize(int port) {
        m_port = port;
    }

    /**
     * Has the API synthesize the sentence into the WAV file at path. When it returns, the file
     * has been written.
     */
    public String callTts(String sentence, String path) throws IOException {
        return call("callTts", path, sentence);
    }

    /** Reports the finished MP3 of a conference recording. recordingData may be null. */
    public String finishMeetingRecording(int conferenceId, String recordingData, String mp3Path) throws IOException {
        return call("finishMeetingRecording", Integer.toString(conferenceId), mp3Path, recordingData);
    }

    /**
     * Returns the text after "OK " (or "" for a bare "OK"), and throws IOException with the reply
     * for any other reply or none.
     */
    private String call(String method, String... values) throws IOException {
        StringBuilder line = new StringBuilder(method);
        for (String value : values) {
            line.append('\t').append(value == null ? "" : value.replaceAll("[\t\r\n]", " "));
        }
        line.append('\n');

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, m_port), CONNECT_TIMEOUT);
            socket.setSoTimeout(READ_TIMEOUT);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(line.toString());
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String reply = in.readLine();
            if ("OK".equals(reply)) {
                return "";
            }
            if (reply != null && reply.startsWith("OK ")) {
                return reply.substring(3);
            }
            throw new IOException(String.format("API call %s failed: %s", method, reply == null ? "no reply" : reply));
        }
    }
}
