/*
 * Runs either an external program or an HTTP(S) request and keeps its text output for getOutput.
 * The constructor builds the command list once. A .bat target gets "cmd /C" in front, a .sh target
 * gets "bash", and the parameters split on single spaces are appended. run then picks the URL path
 * or the process path from the flag set there. The URL path returns 0 or -1, and the process path
 * returns the child's exit code.
 */
package com.garvovia.echovoicemail.utilities;

import com.garvovia.shared.logs.LoggerHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class RunExecutable {

    private LoggerHelper m_log;
    private String m_executable;
    private List<String> m_commands;
    private int m_numberOfRuns;
    private boolean m_isBat;
    private boolean m_isShell;
    private boolean m_isUrl;
    private String m_output;

    public RunExecutable(String executable, String param, LoggerHelper log) {
        m_log = log;
        m_executable = executable;
        // Example: "job.bat" with "-x 5" gives [cmd, /C, job.bat, -x, 5].
        String[] params = param.split(" ");

        m_commands = new LinkedList<>();
        m_numberOfRuns = 0;

        m_isBat = false;
        m_isShell = false;
        m_isUrl = false;

        if (executable.startsWith("http://") || executable.startsWith("https://")) {
            m_isUrl = true;
        } else if (executable.endsWith(".bat")) {
            m_isBat = true;
            m_commands.add("cmd");
            m_commands.add("/C");
        } else if (executable.endsWith(".sh")){
            m_isShell = true;
            m_commands.add("bash");
        }

        m_commands.add(executable);
        m_commands.addAll(Arrays.asList(params));

        // Log executed commands
        m_log.doSummaryLog("ProcessBuilder will be called with following commands " + m_commands.toString());
    }

    public int run() throws IOException {
        if (m_isUrl) {
            return runUrl();
        } else {
            return runExecutable();
        }
    }

    public int runUrl() throws IOException {
        int exitCode = -1;
        // A URL gets no prefix, so index 0 is the URL itself, and the split parameters are not
        // sent.
        String sUrl = m_commands.get(0);

        HttpURLConnection conn = (HttpURLConnection)new URL(sUrl).openConnection();
        conn.setReadTimeout(30000 /* milliseconds */);
        conn.setConnectTimeout(10000 /* milliseconds */);
        String user = null;
        String pass = null;
        try {
            URL url = new URL(sUrl);
            user = url.getUserInfo();
            if(user != null) {
                String[] credentials = user.split(":");
                if(credentials.length > 1) {
                    user = credentials[0];
                    pass = credentials[1];
                }
            }
        } catch(Exception ex){}

        final String userf = user;
        final String passf = pass;
        // setDefault is JVM-wide, so each call replaces the authenticator for every HTTP
        // connection in the process.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (passf == null) {
                    return null;
                }
                return new PasswordAuthentication(userf, passf.toCharArray());
            }
        });
        if (conn != null) {
            InputStream is = conn.getInputStream();

            if(is == null)
                is = conn.getInputStream();

            if(is == null)
                return exitCode;

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                int length = -1;
                byte[] buffer = new byte[4096];

                while((length = is.read(buffer)) != -1)
                    body.write(buffer, 0, length);

                // The body is decoded with the platform default charset. exitCode becomes 0 only
                // after the whole body is read, so a read error leaves -1.
                m_output = body.toString();
                buffer = null;
                exitCode = 0;
            }catch (IOException e) {
                e.printStackTrace();
            } finally {
                is.close();
                body.flush();
                body.close();
            }
        }

        return exitCode;
    }

    public int runExecutable() throws IOException {
        int exitCode = -1;

        m_log.doDebugLog("About to start the ProcessBuilder");

        ProcessBuilder pb = new ProcessBuilder(m_commands);

        m_numberOfRuns++;

        // Merging stderr means one drained stream is enough to keep the child from blocking on a
        // full pipe.
        pb.redirectErrorStream(true);

        Process process = null;

        // Run the process and handle output
        try {

            process = pb.start();
            m_log.doSummaryLog("ProcessBuilder started");
        } catch (IOException e) {
            m_log.doErrorLog("Could not run the executable file \"" + m_executable + "\"", e);
            throw new IOException("Could not run the executable file \"" + m_executable + "\"", e);
        }

        InputStream inputStream = process.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            // Lines are joined without separators, so output "a\nb" is stored as "ab".
            stringBuilder.append(line);
        }
        bufferedReader.close();

        m_output = stringBuilder.toString();

        // Wait for the end of the process and handle exit status
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            // An interrupted wait becomes an IOException here, not a sentinel code.
            throw new IOException("Could not determine the exit code", e);
        }

        process.destroy();

        return exitCode;
    }

    /**
     * Null until a run stores output; afterwards it holds the most recent run's output.
     */
    public String getOutput() {
        return m_output;
    }
}
