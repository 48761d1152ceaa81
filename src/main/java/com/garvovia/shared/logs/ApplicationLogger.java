package com.garvovia.shared.logs;

import com.garvovia.shared.interfaces.ILog;
import com.garvovia.shared.logs.targets.LogTarget;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * The application's logs. Every message goes as lines "log LEVEL category text" over one TCP
 * connection to 127.0.0.1:apiPort. Before initializeServicesLogs, or while the connection is down,
 * the same lines go to System.out; a broken connection is retried at most once every 5 seconds.
 */
public final class ApplicationLogger {
    private static final String HOST = "127.0.0.1";
    private static final int CONNECT_TIMEOUT = 1000;
    private static final long RETRY_INTERVAL = 5000;

    private static ApplicationLogger m_instance;

    private final Map<ServiceTypes, ILog> m_serviceLogs = new EnumMap<>(ServiceTypes.class);
    private final ILog m_rootLog = new CategoryLog("root");

    // The fields below are guarded by this.
    private int m_apiPort;
    private Socket m_socket;
    private Writer m_writer;
    private long m_lastConnectAttempt;

    private ApplicationLogger() {
        for (ServiceTypes type : ServiceTypes.values()) {
            m_serviceLogs.put(type, new CategoryLog(type.name()));
        }
    }

    public static synchronized ApplicationLogger getInstance() {
        if (m_instance == null) {
            m_instance = new ApplicationLogger();
        }
        return m_instance;
    }

    /**
     * Sends all logs to the API port from now on. TCP is the only target. It does not throw;
     * when the API is not reachable the logs go to System.out until it is.
     */
    public synchronized void initializeServicesLogs(int apiPort, LogTarget target) {
        closeConnection();
        m_apiPort = apiPort;
        m_lastConnectAttempt = 0;
        connectIfDue();
    }

    public ILog getLogger(ServiceTypes type) {
        return m_serviceLogs.get(type);
    }

    public ILog getRootLogger() {
        return m_rootLog;
    }

    public ILog getLogger() {
        return m_rootLog;
    }

    private synchronized void write(String level, String category, String text) {
        String prefix = "log " + level + " " + category + " ";
        StringBuilder lines = new StringBuilder();
        for (String line : String.valueOf(text).replace("\r", "").split("\n")) {
            lines.append(prefix).append(line).append('\n');
        }
        connectIfDue();
        if (m_writer != null) {
            try {
                m_writer.write(lines.toString());
                m_writer.flush();
                return;
            } catch (IOException e) {
                closeConnection();
                m_lastConnectAttempt = System.currentTimeMillis();
            }
        }
        System.out.print(lines);
        System.out.flush();
    }

    private void connectIfDue() {
        long now = System.currentTimeMillis();
        if (m_apiPort <= 0 || m_writer != null || now - m_lastConnectAttempt < RETRY_INTERVAL) {
            return;
        }
        m_lastConnectAttempt = now;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(HOST, m_apiPort), CONNECT_TIMEOUT);
            m_writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            m_socket = socket;
        } catch (IOException | RuntimeException e) {
            closeQuietly(socket);
        }
    }

    private void closeConnection() {
        closeQuietly(m_socket);
        m_socket = null;
        m_writer = null;
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    /**
     * The log of one category: a service type name or "root".
     */
    private class CategoryLog implements ILog {
        private final String m_category;

        CategoryLog(String category) {
            m_category = category;
        }

        @Override
        public void doSummaryLog(String message) {
            write("SUMMARY", m_category, message);
        }

        @Override
        public void doDebugLog(String message) {
            write("DEBUG", m_category, message);
        }

        @Override
        public void doExtendedLog(String message) {
            write("EXTENDED", m_category, message);
        }

        @Override
        public void doErrorLog(String message) {
            write("ERROR", m_category, message);
        }

        /** Appends the exception and its stack trace, one line per frame. */
        @Override
        public void doErrorLog(String message, Exception e) {
            StringWriter trace = new StringWriter();
            if (e != null) {
                e.printStackTrace(new PrintWriter(trace));
            }
            write("ERROR", m_category, message + "\n" + trace);
        }
    }
}
