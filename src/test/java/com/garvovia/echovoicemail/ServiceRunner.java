/*
 * Test harness that runs a Python API script and the service's Application main in separate
 * processes and lets tests wait on the lines the script prints. The constructor copies the
 * directory, picks the port and starts the script. start then launches the service, registered and
 * waitFor block on the collected lines, and stop or close end the processes. A reader thread and
 * the test threads share the line list under its own monitor.
 */
package com.garvovia.echovoicemail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Test helper: runs the service as its users do, in its own JVM, on a copy of sample/ (its
 * configuration edited by the caller), with the API stand-in stubs/api-server.py on a free port
 * whose printed lines the tests read.
 */
public class ServiceRunner implements AutoCloseable {
    public final Path m_dir;
    public final int m_apiPort;
    private final Process m_api;
    private Process m_service;
    private final List<String> m_apiLines = new ArrayList<>();

    public ServiceRunner(UnaryOperator<String> configEdit) throws Exception {
        m_dir = Files.createTempDirectory("service");
        // The service runs in this copy, so config edits and output files never touch sample/.
        copy(Paths.get("sample"), m_dir);
        Path config = m_dir.resolve("config.xml");
        Files.writeString(config, configEdit.apply(Files.readString(config)));
        // Binding port 0 lets the system pick a free port; the socket is closed again so the
        // script can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            m_apiPort = socket.getLocalPort();
        }
        m_api = new ProcessBuilder("python3", new File("stubs/api-server.py").getAbsolutePath(), String.valueOf(m_apiPort))
                .redirectErrorStream(true).start();
        // A daemon thread, so it cannot keep the test JVM alive; notifyAll wakes waitFor on each
        // new line.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(m_api.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (m_apiLines) {
                        m_apiLines.add(line);
                        m_apiLines.notifyAll();
                    }
                }
            } catch (IOException e) {
                // the stand-in has ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The returned count is not checked, so a slow script only shows up in later waits.
        waitFor("API stand-in listening", 1, 10000);
    }

    public ServiceRunner start(String... arguments) throws IOException {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.garvovia.echovoicemail.core.Application"));
        // Arguments given here replace both defaults, the config file name and the API port.
        command.addAll(arguments.length > 0 ? List.of(arguments) : List.of("config.xml", String.valueOf(m_apiPort)));
        // The working directory is the copy, so the relative config.xml resolves there.
        m_service = new ProcessBuilder(command).directory(m_dir.toFile()).redirectErrorStream(true)
                .redirectOutput(m_dir.resolve("service.out").toFile()).start();
        return this;
    }

    /** Waits until the four services have started, then gives them a moment to register. */
    public ServiceRunner registered() throws InterruptedException {
        assertEquals(4, waitFor("SIP services successfuly started", 4, 20000));
        Thread.sleep(1000);
        return this;
    }

    /** Waits until count lines printed by the API stand-in contain text; returns those seen. */
    public int waitFor(String text, int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (m_apiLines) {
            int found;
            // Counts every matching line since the script started, not only new ones, so waiting
            // twice for the same text needs a higher count.
            while ((found = (int) m_apiLines.stream().filter(l -> l.contains(text)).count()) < count
                    && System.currentTimeMillis() < end) {
                // At least 1 ms, because wait(0) would wait with no timeout.
                m_apiLines.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            // On timeout this can be lower than count; registered asserts on it.
            return found;
        }
    }

    public List<String> apiLines() {
        synchronized (m_apiLines) {
            return new ArrayList<>(m_apiLines);
        }
    }

    /** Stops the service as SIGTERM does and returns its exit code. */
    public int stop() throws InterruptedException {
        m_service.destroy();
        return m_service.waitFor();
    }

    public int waitForExit() throws InterruptedException {
        return m_service.waitFor();
    }

    public String serviceOutput() throws IOException {
        return Files.readString(m_dir.resolve("service.out"));
    }

    @Override
    public void close() throws Exception {
        if (m_service != null && m_service.isAlive()) {
            stop();
        }
        m_api.destroy();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (var paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                // Files.walk yields each directory before its contents, so each directory exists
                // before its files are copied.
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
    }
}
