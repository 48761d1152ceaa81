/*
 * Gives one process-wide access point to the conference list: a lazily created singleton owns the
 * shared map and a ConferenceFileChecker that keeps it current, and forwards lookups, reloads and
 * listener registration to it. setConfiguration must be called before the first getInstance,
 * because the constructor reads the store path from that static setting.
 */
package com.garvovia.echovoicemail.conference;

import com.garvovia.echovoicemail.conference.xml.ConferenceEvent;
import com.garvovia.echovoicemail.configuration.settings.ConferenceSettings;
import com.garvovia.shared.logs.ApplicationLogger;
import com.garvovia.shared.logs.LoggerHelper;
import com.garvovia.shared.logs.ServiceTypes;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class ConferenceManager implements IConferenceManager
{
    private static ConferenceManager m_instance;
    private static ConferenceSettings m_configuration;
    private ConferenceFileChecker m_fileChecker;
    private ConcurrentHashMap<Integer, ConferenceEvent> m_conferenceList;
    /*
        * Mechanism for writing log to general log
        * */
    private LoggerHelper m_log;


    private ConferenceManager() throws IOException
    {
        m_log = new LoggerHelper(ApplicationLogger.getInstance().getLogger(ServiceTypes.conference));
        // Without configuration the map and checker stay null, so later lookups, listener calls or
        // stop would throw NullPointerException, yet the instance is still cached.
        if(m_configuration!=null)
        {
            m_conferenceList = new ConcurrentHashMap<>();
            m_fileChecker = new ConferenceFileChecker(m_configuration.getStore(), m_conferenceList);
        }
        else
        {
            m_log.doErrorLog("The configuration hasn't been set.");
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized ConferenceManager getInstance() throws IOException
    {
        if(m_instance == null)
        {
            m_instance = new ConferenceManager();
        }
        return m_instance;
    }

    @Override
    public ConferenceEvent getConference(int conferenceID) throws IOException
    {
        // Each lookup forces a file check first, so the result reflects the file as of this call;
        // an unknown ID returns null.
        reloadConfiguration();
        return m_conferenceList.get(conferenceID);
    }

    public void reloadConfiguration() throws IOException
    {
        m_fileChecker.forceCheck();
    }

    public void addChangeListener(int conferenceID, IConferenceEventChangeListener listener)
    {
        m_fileChecker.addChangeListener(conferenceID, listener);
    }

    public void removeChangeListener(int conferenceID, IConferenceEventChangeListener listener)
    {
        m_fileChecker.removeChangeListener(conferenceID, listener);
    }

    public void stop()
    {
        m_fileChecker.stop();
    }

    public static ConferenceSettings getConfiguration() {
        return m_configuration;
    }

    public static void setConfiguration(ConferenceSettings configuration) {
        m_configuration = configuration;
    }
}
