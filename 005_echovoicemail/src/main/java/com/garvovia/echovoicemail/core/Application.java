/*
 * Starts the process: it checks three command-line arguments, sets up logging and the API caller
 * on the given port, installs a global exception handler, parses the settings file, reads the
 * version from the jar manifest, and then starts one service for each active account. Each account
 * type maps to a service class, which is built by reflection through its (int, AccountSettings,
 * String) constructor. All state is static. m_log is only set partway through main, so the helper
 * methods that log depend on main running its steps in this order.
 */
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

public class Application {

    /**
     * Assigned in main only after the arguments parse, so it is null during parseArguments.
     */
    private static ILog m_log;

    private static String m_version;

    private static String m_configFilePath;

    private static String m_logDirPath;
    
    /**
     * This one port is used both for the TCP log target and for the API caller.
     */
    private static int m_apiPort;
    
    private static Application m_application;
    
    /**
     * Holds only services whose construction and start() finished without an exception; main
     * passes this same list to the shutdown hook.
     */
    private static ArrayList<SipMessageProcessorImpl> m_startedServices = new ArrayList<>();

    public static void main(String[] args) {
        // Sets the JVM-wide default locale before anything else runs, so locale-sensitive
        // formatting across the process follows it.
        Locale englishLocale = new Locale("en");
        Locale.setDefault(englishLocale);
        if (Application.parseArguments(args)) {
            // Turns off the log4j root logger; the service logs go through ApplicationLogger to a
            // TCP target instead.
            Logger.getRootLogger().setLevel(Level.OFF);
            ApplicationLogger.getInstance().initializeServicesLogs(m_apiPort, LogTarget.tcp);
            ApiSyncCaller.getInstance().initialize(m_apiPort);
            m_log = ApplicationLogger.getInstance().getRootLogger();
            // Set before the settings are parsed or any service starts, so exceptions on any
            // thread during startup reach the handler.
            Thread.setDefaultUncaughtExceptionHandler(new ApplicationExceptionHandler());
            System.setProperty("sun.awt.exception.handler", ApplicationExceptionHandler.class.getName());
            m_application = new Application();
            // A settings failure exits with -1, while an argument failure below exits with -2, so
            // the exit code tells the two apart.
            if (Settings.getInstance().parseFile(m_configFilePath)) {
                Manifest manifest;
                // The manifest is optional; if it can't be read, m_version stays null and startup
                // goes on.
                if ((manifest = Application.getManifest("echo-voicemail-service.jar")) != null) {
                    Attributes attributes = manifest.getMainAttributes();
                    Application.setApplicationVersion(attributes);
                }
                m_log.doSummaryLog("Starting all services");
                Application.startAllServices();
                // Registered after every start attempt, so the hook receives the full list of
                // services that started.
                Runtime.getRuntime().addShutdownHook(new ShutdownHook(m_startedServices));
            }
            else {
                System.out.println("Settings are incorrect");
                System.exit(-1);
            }
        }
        else {
            System.out.println("Unable to parse arguments");
            System.exit(-2);
        }
    }

    /**
     * Parses the arguments
     * 
     * @param inputArguments
     *            the arguments given to the application when its starting
     */
    private static boolean parseArguments(String[] inputArguments) {
        boolean parsed = true;
        // Exactly three arguments are accepted: config path, log directory, API port. For example,
        // "conf.xml logs 8080" gives port 8080, while "conf.xml logs abc" or two arguments makes
        // this return false.
        if (inputArguments != null && inputArguments.length == 3) {
            m_configFilePath = inputArguments[0];
            m_logDirPath = inputArguments[1];
            try {
                m_apiPort = Integer.parseInt(inputArguments[2]);
            }
            catch (NumberFormatException e) {
                parsed = false;
            }
        }
        else {
            parsed = false;
        }
        return parsed;
    }

    /**
     * Loads manifest from jar file.
     */
    private static Manifest getManifest(String file) {
        Manifest manifest = null;
        try {
            // Opens the jar by a path relative to the working directory and closes it after
            // reading; an IOException is logged and null is returned.
            JarFile jf = new JarFile("echo-voicemail-service.jar");
            manifest = jf.getManifest();
            jf.close();
        }
        catch (IOException e) {
            m_log.doErrorLog("Unable to get manifest");
        }
        return manifest;
    }

    /**
     * Sets the current version of the application
     * 
     * @param attributes
     *            the attributes from manifest
     */
    private static void setApplicationVersion(Attributes attributes) {
        // Null when the manifest has no Implementation-Version attribute.
        m_version = attributes.getValue("Implementation-Version");
    }

    /**
     * Starts all services for all accounts from configuration, which are
     * declared as active.
     */
    private static void startAllServices() {
        // Incremented only for active accounts whose type maps to a class, whether or not that
        // start succeeds. For example, accounts echo, inactive, voicemail get ids 0 and 1.
        int uniqueId = 0;
        SipMessageProcessorImpl service = null;
        Class<? extends SipMessageProcessorImpl> serviceType = null;
        for (AccountSettings accountSettings : Settings.getInstance().getAccounts()) {
            if (accountSettings.isActive()) {
                m_log.doDebugLog(String.format("Account %s [%s] is active, STARTING",
                                accountSettings.getDescription(), accountSettings.getUser()));
                // Active accounts whose type maps to no service class are skipped without a log
                // line.
                if ((serviceType = getServiceType(accountSettings.getAccountType())) != null) {
                    m_log.doDebugLog("Starting service");
                    service = m_application.startService(uniqueId++, serviceType, accountSettings);
                    if (service != null) {
                        m_startedServices.add(service);
                    }
                }
            }
            else {
                m_log.doDebugLog(String.format("Account %s [%s] is not active",
                                accountSettings.getDescription(), accountSettings.getUser()));
            }
        }
    }

    /**
     * Gets service type based on account type.
     * 
     * @param accountType
     *            type of the account
     * @return service class for the account type, or null if there is none
     */
    private static Class<? extends SipMessageProcessorImpl> getServiceType(AccountType accountType) {
        Class<? extends SipMessageProcessorImpl> classType = null;
        switch (accountType) {
            case autoattendant:
                classType = AutoAttendantService.class;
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
            // Any other account type yields null, which startAllServices treats as "no service".
            default:
                break;
        }
        return classType;
    }

    /**
     * Starts service for account based on its type.
     * 
     * @param uniqueId
     *            unique identifier
     * @param clazz
     *            type of service
     * @param accountSettings
     *            account configuration
     * @return SipMessageProcessorImpl object, which represents the service
     */
    private SipMessageProcessorImpl startService(int uniqueId, Class<? extends SipMessageProcessorImpl> clazz,
                    AccountSettings accountSettings) {
        SipMessageProcessorImpl service = null;
        try {
            // The local address is resolved per account from its destination, so accounts can bind
            // to different interfaces.
            String localIpAddress = NetworkUtilities.getLocalIPAddress(accountSettings.getDestination());
            // getConstructor finds only a public constructor with exactly these parameter types; a
            // service class without one raises NoSuchMethodException, which the catch below
            // handles.
            Constructor<? extends SipMessageProcessorImpl> classCtor = clazz.getConstructor(int.class,
                            AccountSettings.class, String.class);
            service = classCtor.newInstance(uniqueId, accountSettings, localIpAddress);
            // A failure in lookup, construction or start is logged and returns null, so the
            // account is left out of m_startedServices.
            service.start();
        }
        catch (Exception e) {
            e.getStackTrace();
            m_log.doErrorLog(String.format("Cannot start the service %s [of type %s] because %s",
                            accountSettings.getDescription(), clazz.getSimpleName(), e.getMessage()));
            service = null;
        }
        return service;
    }
}
