/*
 * Drives ConferenceFileChecker through a store file rewritten between forced checks, recording
 * each listener call as a "name event" string in m_calls. Each write moves the file's modification
 * time 2 s forward. Each forceCheck compares the file with the shared map, which the checker keeps
 * in step with the file.
 */
package com.garvovia.echovoicemail.conference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvovia.echovoicemail.conference.xml.ConferenceEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/**
 * The store file's change detection: a conference started, stopped, removed, and the file deleted, reach its listeners.
 */
public class ConferenceFileCheckerTest {

    private final List<String> m_calls = new ArrayList<>();
    private long m_time = System.currentTimeMillis();

    private IConferenceEventChangeListener listener(String name) {
        return new IConferenceEventChangeListener() {
            public void conferenceStarted() { m_calls.add(name + " started"); }
            public void conferenceStopped() { m_calls.add(name + " stopped"); }
            public void conferenceValuesChanged() { m_calls.add(name + " changed"); }
        };
    }

    private void write(Path file, String events) throws Exception {
        Files.writeString(file, "<conferences>" + events + "</conferences>");
        // A fixed 2 s step gives a newer timestamp than the last check even when writes fall
        // within the same second.
        m_time += 2000;
        file.toFile().setLastModified(m_time);
    }

    private static String event(int id, String started, String summary) {
        return "<event><id>" + id + "</id><started>" + started + "</started><summary>" + summary + "</summary></event>";
    }

    @Test
    public void changesReachTheListeners() throws Exception {
        Path file = Files.createTempFile("conferences", ".xml");
        // Conference 1 starts out stopped, 2 and 3 started.
        write(file, event(1, "0", "a") + event(2, "1", "b") + event(3, "1", "c"));
        ConcurrentHashMap<Integer, ConferenceEvent> list = new ConcurrentHashMap<>();
        ConferenceFileChecker checker = new ConferenceFileChecker(file.toString(), list);
        try {
            // The first load fills the map before any listener is registered.
            checker.forceCheck();
            assertEquals(3, list.size());
            assertTrue(list.get(2).isStarted() && !list.get(1).isStarted());
            checker.addChangeListener(1, listener("one"));
            checker.addChangeListener(2, listener("two"));
            checker.addChangeListener(3, listener("three"));

            // 1 starts, 2 stops and 3 keeps its state but changes summary, giving one call each,
            // in file order.
            write(file, event(1, "1", "a") + event(2, "0", "b") + event(3, "1", "changed"));
            checker.forceCheck();
            assertEquals(List.of("one started", "two stopped", "three changed"), m_calls);

            m_calls.clear();
            // The file is unchanged, so no listener is called.
            checker.forceCheck();
            assertEquals(List.of(), m_calls);

            // Dropping conference 2 from the file reports it stopped, though it was already
            // stopped, and removes it from the map.
            write(file, event(1, "1", "a") + event(3, "1", "changed"));
            checker.forceCheck();
            assertEquals(List.of("two stopped"), m_calls);
            assertEquals(2, list.size());

            m_calls.clear();
            // Deleting the file stops every remaining conference and empties the map; containsAll
            // leaves their order open.
            Files.delete(file);
            checker.forceCheck();
            assertEquals(2, m_calls.size());
            assertTrue(m_calls.containsAll(List.of("one stopped", "three stopped")));
            assertTrue(list.isEmpty());
        } finally {
            checker.stop();
            // The file may already be gone, in which case File.delete returns false without
            // throwing.
            new File(file.toString()).delete();
        }
    }
}
