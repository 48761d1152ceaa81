/*
 * Starts the service through ServiceRunner, waits for its log lines, and checks registrations by
 * dumping the SIP server's user location table with kamcmd. The first test expects four SIP layers
 * to register, and to deregister once the process is stopped. The second expects the exit codes
 * for wrong arguments and for a configuration without localid.
 */
package com.garvovia.echovoicemail.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvovia.echovoicemail.ServiceRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Starts the program with the sample configuration against the SIP server of stubs/kamailio.cfg.
 */
public class ApplicationTest {

    @Test
    public void startsEveryAccountRegistersAndDeregistersOnShutdown() throws Exception {
        try (ServiceRunner runner = new ServiceRunner(config -> config).start()) {
            assertEquals(1, runner.waitFor("Starting VoIP services on", 1, 20000));
            assertEquals(1, runner.waitFor("Configuration file: config.xml", 1, 1000));
            assertEquals(4, runner.waitFor("SIP layer started at port", 4, 20000));
            List<String> contacts = new ArrayList<>();
            for (String line : runner.apiLines()) {
                if (line.contains("SIP layer started at port")) {
                    contacts.add("@127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1) + ";");
                }
            }
            for (String contact : contacts) {
                assertTrue(waitForRegistration(contact, true), contact + " is not registered");
            }
            // 143 is 128 plus 15 (SIGTERM), the exit status of a JVM stopped by that signal.
            assertEquals(143, runner.stop());
            assertTrue(runner.serviceOutput().contains("Shutdown thread is running"));
            // Shutdown sends four registrations with Expires: 0, one per SIP layer.
            assertEquals(4, runner.waitFor("Expires: 0", 4, 5000));
            for (String contact : contacts) {
                assertTrue(waitForRegistration(contact, false), contact + " is still registered");
            }
        }
    }

    @Test
    public void wrongArgumentsExitMinusTwoAndBadConfigurationMinusOne() throws Exception {
        // The configuration has no localid, so it fails to parse.
        try (ServiceRunner runner = new ServiceRunner(config -> config.replaceAll("<localid>.*</localid>", ""))) {
            // Exit codes arrive as one unsigned byte, so -2 reads 254 and -1 reads 255.
            assertEquals(254, runner.start("config.xml").waitForExit());
            assertTrue(runner.serviceOutput().contains("Missing required arguments"));
            assertEquals(255, runner.start().waitForExit());
            assertEquals(1, runner.waitFor("No configuration, exiting.", 1, 5000));
        }
    }

    private static boolean waitForRegistration(String contact, boolean registered) throws IOException, InterruptedException {
        // Up to 50 dumps 200 ms apart, about 10 s; comparing contains with registered lets one
        // loop wait for the contact either to appear or to go.
        for (int i = 0; i < 50; i++) {
            Process dump = new ProcessBuilder("kamcmd", "-s", "/tmp/kamailio_ctl", "ul.dump").redirectErrorStream(true).start();
            String output = new String(dump.getInputStream().readAllBytes());
            dump.waitFor();
            if (output.contains(contact) == registered) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }
}
