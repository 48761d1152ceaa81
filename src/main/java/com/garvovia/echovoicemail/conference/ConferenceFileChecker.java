/*
 * Watches a conference list file on disk and keeps a shared map of conference events in step with
 * it, telling registered listeners when a conference starts, stops or changes. A Timer started by
 * the constructor calls parseFile at a fixed rate, and forceCheck runs the same check on the
 * caller's thread. Each check reparses the file only when its modification time differs from the
 * stored one. It first removes conferences absent from the file, then compares each parsed event
 * with the stored one and notifies that conference's listeners. The map is supplied by the caller
 * and written in place, and listeners are keyed by conference ID.
 */
package com.garvovia.echovoicemail.conference;

import com.garvovia.echovoicemail.conference.xml.ConferenceEvent;
import com.garvovia.echovoicemail.conference.xml.EventTagParser;
import com.garvovia.shared.logs.ApplicationLogger;
import com.garvovia.shared.logs.LoggerHelper;
import com.garvovia.shared.logs.ServiceTypes;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class ConferenceFileChecker
{
    /*
    * Previous timestamp
    * */
    private long m_lastModified = 0L;
    /*
    * List of conferences
    * */
    private Map<Integer, ConferenceEvent> m_conferenceList;
    /*
    * Checking interval
    * */
    private int m_pollIntervalMs = 60*1000;
    /*
    * Path of the file with the list of conferences
    * */
    private String m_filePath;
    /*
    * List of listeners to events
    * */
    private ConcurrentHashMap<Integer, Set<IConferenceEventChangeListener>> m_listeners;
    /*
    * Mechanism for writing log to general log
    * */
    private LoggerHelper m_log;
    /*
    * Declare the timer
    * */
    private Timer m_checkerTimer;
    /**
     * Kept so stop() can cancel the scheduled task as well as the timer itself.
     */
    private TimerTask m_timerTask;

    /*
    * Mechanism for informing listeners
    * */
    private enum conferenceStatus { started, stopped, changed };

    /**
     * Polling begins as soon as the object is built: start() schedules the first check at once, so
     * the supplied map may be filled on the timer thread shortly after construction.
     */
    public ConferenceFileChecker(String path, Map<Integer, ConferenceEvent> conferenceList) throws IOException
    {
        m_log = new LoggerHelper(ApplicationLogger.getInstance().getLogger(ServiceTypes.conference));
        m_filePath = path;
        m_conferenceList = conferenceList;
        m_listeners = new ConcurrentHashMap<>();
        start();
    }

    public synchronized void addChangeListener(int conferenceID, IConferenceEventChangeListener listener)
    {
        Set<IConferenceEventChangeListener> set;

        // A conference's set is created with its first listener; adding an equal listener again
        // leaves one entry, since the set ignores duplicates.
        if(m_listeners.containsKey(conferenceID))
        {
            set = m_listeners.get(conferenceID);
            set.add(listener);
        }
        else
        {
            set = new HashSet<>();
            set.add(listener);
        }
        m_listeners.put(conferenceID, set);
    }

    /**
     * An emptied set stays in the map, and an unknown conference ID is ignored.
     */
    public synchronized void removeChangeListener(int conferenceID, IConferenceEventChangeListener listener)
    {
        Set<IConferenceEventChangeListener> set = m_listeners.get(conferenceID);

        if(set != null)
        {
            set.remove(listener);
        }
    }

    public void start()
    {
        m_timerTask = createTimerTask();
        m_checkerTimer = new Timer();
        // The first run is due immediately (new Date()), then every m_pollIntervalMs, 60 * 1000 =
        // 60000 ms, so once a minute, on the Timer's own background thread.
        m_checkerTimer.scheduleAtFixedRate(m_timerTask, new Date(), m_pollIntervalMs);
    }

    public void stop()
    {
        // Cancelling the task and the timer stops further checks; a check already running is not
        // interrupted by Timer.cancel.
        if(m_timerTask != null)
            m_timerTask.cancel();

        if(m_checkerTimer != null)
        {
            m_checkerTimer.cancel();
            m_checkerTimer = null;
        }
    }

    public void forceCheck() throws IOException
    {
        parseFile(true);
    }

    private TimerTask createTimerTask()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                m_checkerTimer.purge();
                try {
                    // The IOException is caught and logged because an exception escaping run()
                    // would end the Timer thread and stop all later checks.
                    parseFile();
                } catch (IOException e) {
                    m_log.doErrorLog("Cannot parse the file with list of conferences", e);
                }
            }
        };
    }

    private void terminateAllConferences()
    {
        // Runs when the file is missing: every stored conference gets a stopped notice before the
        // map is emptied.
        if(m_conferenceList != null && !m_conferenceList.isEmpty())
        {
            m_log.doSummaryLog(String.format("Configuration file was deleted, but there are remaining conferences. They will be stopped."));
            for(int conferenceId: m_conferenceList.keySet())
            {
                informListeners(m_listeners.get(conferenceId), conferenceStatus.stopped);
            }
            m_conferenceList.clear();
        }
    }

    /**
     * A null set, meaning no listeners for that conference, does nothing. Each listener's
     * exception is caught and only debug-logged, so one failing listener does not keep the rest
     * from being told.
     */
    private void informListeners(Set<IConferenceEventChangeListener> setOfListeners, conferenceStatus status)
    {
        if(setOfListeners != null)
        {
            for (IConferenceEventChangeListener listener : setOfListeners)
            {
                try
                {
                    switch (status)
                    {
                        case started:
                            listener.conferenceStarted();
                            break;
                        case stopped:
                            listener.conferenceStopped();
                            break;
                        case changed:
                            listener.conferenceValuesChanged();
                            break;
                    }
                }
                catch (Exception e)
                {
                    m_log.doDebugLog(String.format("Unable to inform listener, because it no longer listens, %s", e.getMessage()));
                }
            }
        }
    }

    /**
     * Collects the IDs found in the file, then drops each stored conference whose ID is not among
     * them and tells its listeners it stopped. Example: stored {1, 2, 3}, file {1, 3}, so
     * conference 2 is sent stopped and removed.
     */
    private void cleanupDeletedConferences(List<ConferenceEvent> conferencesFromFile)
    {
        List<Integer> conferences = new LinkedList<>();

        for(ConferenceEvent event: conferencesFromFile)
        {
            conferences.add(event.getID());
            m_log.doSummaryLog(String.format("Conference event loaded from file: %d", event.getID()));
        }

        for(Integer eventId: m_conferenceList.keySet())
        {
            m_log.doSummaryLog(String.format("Conference event, present in conference list, is %d being tested for presence", eventId));
            if(!conferences.contains(eventId))
            {
                m_log.doSummaryLog("Cleaning up conference, it was present, but it was not loaded from file now");
                informListeners(m_listeners.get(eventId), conferenceStatus.stopped);
                m_conferenceList.remove(eventId);
            }
        }
    }

    private void parseIncomingConferenceEvents(List<ConferenceEvent> conferenceEventsListFromFile)
    {
        // Removal runs first so vanished conferences are stopped before the remaining ones are
        // compared and updated.
        cleanupDeletedConferences(conferenceEventsListFromFile);

        for(ConferenceEvent newEvent: conferenceEventsListFromFile)
        {
            try
            {
                // A conference not yet in the map notifies no one; it is only stored below.
                if(m_conferenceList.containsKey(newEvent.getID()))
                {

                    ConferenceEvent oldEvent = m_conferenceList.get(newEvent.getID());

                    if(!oldEvent.equals(newEvent))
                    {
                        Set<IConferenceEventChangeListener> setOfListeners = m_listeners.get(newEvent.getID());

                        if(setOfListeners != null)
                        {
                            // Only the start flag picks the notice: true to false sends stopped,
                            // false to true sends started, and any other difference with the flag
                            // unchanged sends changed.
                            if(oldEvent.isStarted() && !newEvent.isStarted())
                            {
                                m_log.doSummaryLog(String.format("Conference stopped by server"));
                                informListeners(setOfListeners, conferenceStatus.stopped);
                            }
                            else if(!oldEvent.isStarted() && newEvent.isStarted())
                            {
                                m_log.doSummaryLog(String.format("Conference started by server"));
                                informListeners(setOfListeners, conferenceStatus.started);
                            }
                            else
                            {
                                informListeners(setOfListeners, conferenceStatus.changed);
                            }
                        }
                    }
                }
                // Each parsed event replaces the stored one whether or not it differed; a failure
                // on one event is logged and the loop moves on to the next.
                m_conferenceList.put(newEvent.getID(), newEvent);
                m_log.doSummaryLog(String.format("Updating conference list %d", newEvent.getID()));
            }
            catch (Exception e)
            {
                m_log.doErrorLog("Unable to parse incoming event correctly", e);
            }
        }
    }

    private synchronized void parseFile() throws IOException
    {
        parseFile(false);
    }

    /**
     * Synchronized like the listener methods, so the timer thread and forceCheck callers never
     * check the file or edit listeners at the same time.
     */
    private synchronized void parseFile(boolean force) throws IOException
    {
        m_log.doSummaryLog(String.format("Thread %s performing file check", Thread.currentThread().getId()));
        File conferenceFile = new File(m_filePath);

        if (!conferenceFile.exists())
        {
            terminateAllConferences();
        }
        else
        {
            long currentModified = conferenceFile.lastModified();
            m_log.doSummaryLog(String.format("Parsing file with timestamp: %s, and comparing with %s", currentModified, m_lastModified));

            // Any difference, older or newer, triggers a parse; m_lastModified starts at 0, so the
            // first check of an existing file parses it.
            if (m_lastModified != currentModified)
            {
                m_log.doSummaryLog(String.format("Mismatch detected, parsing: %s != %s", currentModified, m_lastModified));
                // Stored before parsing, so a file that fails to parse is not parsed again until
                // its modification time changes.
                m_lastModified = currentModified;
                try
                {
                    List<ConferenceEvent> conferenceEventsListFromFile = EventTagParser.parseFile(conferenceFile);
                    parseIncomingConferenceEvents(conferenceEventsListFromFile);
                    // cleanup
                    conferenceEventsListFromFile.clear();
                }
                catch (Exception e)
                {
                    m_log.doErrorLog("Cannot parse the file with list of conferences", e);
                    // Any parser or update failure is rethrown as IOException, which the timer
                    // task logs and forceCheck passes to its caller.
                    throw new IOException("Cannot parse the file with list of conferences", e);
                }
            }
        }
    }
}
