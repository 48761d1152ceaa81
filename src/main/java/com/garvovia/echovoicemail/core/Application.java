package com.garvovia.echovoicemail.core;

import com.garvovia.echovoicemail.configuration.AccountType;
import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.echovoicemail.configuration.settings.AccountSettings;
import com.garvovia.echovoicemail.services.AutoAttendantService;
import com.garvovia.echovoicemail.services.ConferenceService;
import com.garvovia.echovoicemail.services.EchoService;
import com.garvovia.echovoicemail.services.VoiceMailService;
import com.garvovia.echovoicemail.services.base.SipMessageProcessorImpl;
import com.garvovia.shared.api.ApiSyncCaller;
import com.garvovia.shared.interfaces.ILog;
import com.garvovia.shared.logs.ApplicationLogger;
import com.garvovia.shared.logs.targets.LogTarget;
import com.garvovia.shared.utilities.NetworkUtilities;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A Java implementation of simple SIP UAS. It accepts two forms of arguments:
 * -config logDir port, where config=configuration file, logDir=log directory and port=port the API runs on
 * -config port, where config=configuration file and port=port the API runs on.
 */
public class Application {
    private static ILog m_log;
    private static String m_version;
    private static String m_configFilePath;
    @SuppressWarnings("unused")
    private static String m_logDirPath;
    private static int m_apiPort;
    private static Application m_application;
    private static ArrayList<SipMessageProcessorImpl> m_startedServices = new ArrayList<>();

    /**
     * Main method. Entry point for the application.
     * @param arguments Arguments passed to the application from the command line.
     */
    public static void main(String[] arguments) {
        // English becomes the default locale before anything else runs, so later String.format
        // calls and logging use English formatting.
        Locale englishLocale = new Locale("en");
        Locale.setDefault(englishLocale);
        if (parseArguments(arguments)) {
            // The log4j root logger is switched off. Output goes through ApplicationLogger over
            // TCP to the API port parsed above.
            Logger.getRootLogger().setLevel(Level.OFF);

            ApplicationLogger.getInstance().initializeServicesLogs(m_apiPort, LogTarget.tcp);
            ApiSyncCaller.getInstance().initialize(m_apiPort);

            // m_log is assigned only here. The argument-error path below runs before this, so it
            // must print to System.out.
            m_log = ApplicationLogger.getInstance().getRootLogger();

            // System.getProperty may throw SecurityException under a security manager. In that
            // case a shorter start message without the platform details is logged.
            try {
                m_log.doSummaryLog("Starting VoIP services on " + System.getProperty("os.name") + " running Java version " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ").");
            } catch (SecurityException e) {
                m_log.doSummaryLog("Starting VoIP services");
            }

            // This comes after the logger is initialized, because the handler reads the root
            // logger when it is constructed.
            Thread.setDefaultUncaughtExceptionHandler(new ApplicationExceptionHandler());
            System.setProperty("sun.awt.exception.handler", ApplicationExceptionHandler.class.getName());

            m_application = new Application();
            // Exit code -1 means the configuration could not be parsed, and -2 means the arguments
            // were invalid.
            if (Settings.getInstance().parseFile(m_configFilePath)) {
                Manifest manifest;
                // The jar is opened by a relative path, so it resolves against the working
                // directory. If it cannot be read, m_version stays null and start-up continues.
                if ((manifest = getManifest("echo-voicemail-service.jar")) != null) {
                    Attributes attributes = manifest.getMainAttributes();
                    setApplicationVersion(attributes);
                }

                m_log.doSummaryLog("Starting all services");
                startAllServices();
                // The hook copies the started services at this point, so it only stops services
                // added to m_startedServices before this line.
                Runtime.getRuntime().addShutdownHook(new ShutdownHook(m_startedServices));


            } else {
                m_log.doSummaryLog("No configuration, exiting.");
                System.exit(-1);
            }
        } else {
            System.out.println("Missing required arguments. Please supply configuration file, path to log directory and port as arguments.");
            System.exit(-2);
        }
    }

    /**
     * Parses the command line arguments into the configuration file path, log directory and API port.
     * @param inputArguments Arguments passed to the application from the command line.
     * @return {@code True}: the arguments were parsed, {@code False}: otherwise.
     */
    private static boolean parseArguments(String[] inputArguments) {
        // Exactly three arguments (config, log dir, port) or two (config, port) are accepted. A
        // non-numeric port fails, even though m_configFilePath may already have been set.
        boolean parsed = true;

        if (inputArguments == null) {
            parsed = false;
        } else if (inputArguments.length == 3) {
            m_configFilePath = inputArguments[0];
            m_logDirPath = inputArguments[1];
            try {
                m_apiPort = Integer.parseInt(inputArguments[2]);
            } catch (NumberFormatException e) {
                parsed = false;
            }
        } else if (inputArguments.length == 2) {
            m_configFilePath = inputArguments[0];
            try {
                m_apiPort = Integer.parseInt(inputArguments[1]);
            } catch (NumberFormatException e) {
                parsed = false;
            }
            m_logDirPath = null;
        } else {
            parsed = false;
        }

        return parsed;
    }

    /**
     * Gets the manifest file stored in the jar file and provides access to the application version
     * @return Instance of the manifest containing the data
     */
    private static Manifest getManifest(String file) {
        Manifest manifest = null;

        try {
            JarFile jf = new JarFile(file);
            manifest = jf.getManifest();
            jf.close();
        } catch (IOException e) {
            m_log.doErrorLog("Unable to get manifest");
        }

        return manifest;
    }

    private static void setApplicationVersion(Attributes attributes) {
        m_version = attributes.getValue("Implementation-Version");
    }

    /**
     * Starts all services for the accounts found in the parsed configuration file.
     */
    private static void startAllServices() {
        // IDs are given only to active accounts with a known type, and they are used even if the
        // start then fails. For example, with accounts active, inactive, active, the IDs are 0 and
        // 1.
        int uniqueId = 0;
        SipMessageProcessorImpl service = null;
        Class<? extends SipMessageProcessorImpl> serviceType = null;
        for (AccountSettings accountSettings : Settings.getInstance().getAccounts()) {

            if (accountSettings.isActive()) {
                m_log.doDebugLog(String.format("Account %s [%s] is active, STARTING", accountSettings.getDescription(), accountSettings.getUser()));

                if ((serviceType = getServiceType(accountSettings.getAccountType())) != null) {
                    m_log.doDebugLog("Starting service");
                    service = m_application.startService(uniqueId++, serviceType, accountSettings);
                    if (service != null) {
                        m_startedServices.add(service);
                    }
                }
            } else {
                m_log.doDebugLog(String.format("Account %s [%s] is not active", accountSettings.getDescription(), accountSettings.getUser()));
            }
        }
    }

    /**
     * Returns the service type based on the value of the account type in the configuration.
     * @param accountType Enum value of the account type.
     * @return Type of the service to be run.
     */
    private static Class<? extends SipMessageProcessorImpl> getServiceType( AccountType accountType) {
        // An account type not listed here returns null, and startAllServices then skips that
        // account.
        Class<? extends SipMessageProcessorImpl> classType = null;
        switch (accountType) {
            case autoattendant:
                classType =  AutoAttendantService.class;
                break;
            case conference:
                classType = ConferenceService.class;
                break;
            case echo:
                classType = EchoService.class;
                break;
            case voicemail:
                classType = VoiceMailService.class;
                break;
        }
        return classType;
    }

    /**
     * Starts the service for the specified account settings.
     * @param uniqueId  Unique ID for the new service.
     * @param clazz Type of the service to create.
     * @param accountSettings   Configuration of the account for which the service will be started.
     */
    private SipMessageProcessorImpl startService(int uniqueId, Class<? extends SipMessageProcessorImpl> clazz, AccountSettings accountSettings) {
        // Each service class needs a public constructor taking (int, AccountSettings, String). Any
        // failure is logged and returns null, so that account is left unstarted.
        SipMessageProcessorImpl service = null;
        try {
            // The local address is chosen from the account's destination, so services may bind to
            // different interfaces.
            String localIpAddress = NetworkUtilities.getLocalIPAddress(accountSettings.getDestination());
            Constructor<? extends SipMessageProcessorImpl> classCtor = clazz.getConstructor(int.class, AccountSettings.class, String.class);
            service = classCtor.newInstance(uniqueId, accountSettings, localIpAddress);
            service.start();
        } catch (Exception e) {
            e.getStackTrace();
            m_log.doErrorLog(String.format("Cannot start the service %s [of type %s] because %s",
                    accountSettings.getDescription(), clazz.getSimpleName(), e.getMessage()));
            service = null;
        }

        return service;
    }
}
