/*
 * Boots the VoIP services process. main sets an English default locale, checks for exactly three
 * arguments (config path, log directory, API port), and points the services logs and the API
 * caller at that port. It then installs an uncaught-exception handler and parses the configuration
 * file. On success it reads the jar version, then starts one service per active account: the
 * account type picks a SipMessageProcessorImpl subclass, which is built by reflection. A shutdown
 * hook receives the list of started services. Bad arguments exit with -2 and an unparsable
 * configuration exits with -1.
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

public class Application
{   

// *****************************************************************************
//      PRIVATE
// *****************************************************************************

	private static ILog m_log;
	
	private static String m_version;
	private static String m_configFilePath;
	private static String m_logDirPath;
	private static int m_apiPort;
	private static Application m_application;
	/**
	 * Shared with the ShutdownHook registered in main; only services whose start() returned
	 * normally are added.
	 */
	private static ArrayList<SipMessageProcessorImpl> m_startedServices = new ArrayList<SipMessageProcessorImpl>();


// *****************************************************************************
//      MAIN METHODS
// *****************************************************************************

	public static void main(String[] args)
	{
		// Sets the JVM-wide default locale before any logging or formatting runs.
		Locale englishLocale = new Locale("en");
		Locale.setDefault(englishLocale);

		// False when the argument count is not three or the port is not an integer; either case
		// ends in exit code -2.
		if (parseArguments(args))
        {                                         
            // Silences the log4j root logger; service logging goes through ApplicationLogger's TCP
            // target on the API port instead.
            Logger.getRootLogger().setLevel(Level.OFF);
                
            ApplicationLogger.getInstance().initializeServicesLogs(m_apiPort, LogTarget.tcp);
            ApiSyncCaller.getInstance().initialize(m_apiPort);
            
            // Must be assigned before getManifest or startService run, since both log through
            // m_log.
            m_log = ApplicationLogger.getInstance().getRootLogger();
			
			try
			{
				// System.getProperty can throw SecurityException under a security manager, so a
				// shorter message is logged in that case.
				m_log.doSummaryLog("Starting VoIP services on " + System.getProperty("os.name") + " running Java version " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ").");
			}
			catch (SecurityException se)
			{
				m_log.doSummaryLog("Starting VoIP services");
			}   
			
			
			
			//If there is an uncaught exception, handle it .
			Thread.setDefaultUncaughtExceptionHandler(new ApplicationExceptionHandler());
			System.setProperty("sun.awt.exception.handler",ApplicationExceptionHandler.class.getName());
			
			// startService is an instance method, so this instance is created before
			// startAllServices uses it.
			m_application = new Application();
			
			// See if the configuration can be parsed from file (always the first command-line parameter !)
            if (Settings.getInstance().parseFile(m_configFilePath))
			{		
				Manifest manifest;
		
				// Set the application version information from the jar manifest
				if ((manifest = getManifest("echo-voicemail-service.jar")) != null)
				{
					Attributes attributes = manifest.getMainAttributes();
					setApplicationVersion(attributes);
				}
								
				m_log.doSummaryLog("Starting all services");
						
				startAllServices();
				
				// The hook gets the same list that startAllServices filled, so it sees every
				// service that was started.
				Runtime.getRuntime().addShutdownHook(new ShutdownHook(m_startedServices));
			}
			else
			{
				m_log.doSummaryLog("No configuration, exiting.");
				System.exit(-1);
			}
        }
        else
        {
            System.out.println("Missing required arguments. Please supply configuration file, path to log directory and port as arguments.");
            System.exit(-2);
        }
	}
    
    private static boolean parseArguments(String[] inputArguments)
    {
        boolean parsed = true;
        
        // If arguments are not sufficient, stop.
        if (inputArguments == null || inputArguments.length != 3)
        {
            parsed = false;
        }
        else
        {
            m_configFilePath = inputArguments[0];
            m_logDirPath = inputArguments[1];
            
            try
            {
                // "5060" parses to 5060, but "50x0" throws and the method returns false. The two
                // paths are already stored by then.
                m_apiPort = Integer.parseInt(inputArguments[2]);
            }
            catch(NumberFormatException nfe)
            {
                parsed = false;
            }
            
        }
        
        return parsed;
    }
	
	/**
	 * Returns null when the jar cannot be opened or read; the error is logged and main then skips
	 * setting the version.
	 */
	private static Manifest getManifest(String file)
	{
		Manifest manifest = null;
		
		try
		{
			JarFile jf = new JarFile("echo-voicemail-service.jar");
			manifest = jf.getManifest();
			jf.close();
		}
		catch(IOException e)
		{
			m_log.doErrorLog("Unable to get manifest");
		}
		
		return manifest;
	}
	
	private static void setApplicationVersion(Attributes attributes)
	{
		// Null when the manifest has no Implementation-Version main attribute.
		m_version = attributes.getValue("Implementation-Version");
		
	}
	
	private static void startAllServices()
	{
		// An id is consumed for each active account with a known type, whether or not its start
		// succeeds. With three such accounts where the second fails, the ids are 0, 1 and 2.
		int uniqueId = 0;
		
		SipMessageProcessorImpl service = null;
		Class<? extends SipMessageProcessorImpl> serviceType = null;
		
		for (AccountSettings accountSettings : Settings.getInstance().getAccounts())
		{
			if (accountSettings.isActive())
			{
				m_log.doDebugLog(String.format("Account %s [%s] is active, STARTING", accountSettings.getDescription(), accountSettings.getUser()));
				
				if ((serviceType = getServiceType(accountSettings.getAccountType())) != null)
				{				
					m_log.doDebugLog("Starting service");
					
					service = m_application.startService(uniqueId++, serviceType, accountSettings);
					
					if(service != null)
					{
						m_startedServices.add(service);
					}
				}
			}
			else
			{
				m_log.doDebugLog(String.format("Account %s [%s] is not active", accountSettings.getDescription(), accountSettings.getUser()));
			}
		}
	}
	
	/**
	 * Account types not listed in the switch yield null, and startAllServices then skips that
	 * account.
	 */
	private static Class<? extends SipMessageProcessorImpl> getServiceType(AccountType accountType)
	{
		Class<? extends SipMessageProcessorImpl> classType = null;
		
		// Determine the type of service (voicemail, autoattendant, conference, echo)
		switch (accountType)
		{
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
		}
		
		return classType;
	}
	
	/**
	 * Any exception from the IP lookup, the constructor lookup, instantiation or start() is logged
	 * and turns into a null return. getConstructor finds only a public (int, AccountSettings,
	 * String) constructor.
	 */
	private SipMessageProcessorImpl startService (int uniqueId, Class<? extends SipMessageProcessorImpl> clazz, AccountSettings accountSettings)
	{
		SipMessageProcessorImpl service = null;
		
		try
		{
			// The local address is chosen using the account's destination as input.
			String localIpAddress = NetworkUtilities.getLocalIPAddress(accountSettings.getDestination());
			
			Constructor<? extends SipMessageProcessorImpl> classCtor = clazz.getConstructor(int.class, AccountSettings.class, String.class);
			service = classCtor.newInstance(uniqueId, accountSettings, localIpAddress);
			service.start();
		}
		catch (Exception e)
		{		
			e.getStackTrace();
			
			m_log.doErrorLog(String.format("Cannot start the service %s [of type %s] because %s", accountSettings.getDescription(), clazz.getSimpleName(), e.getMessage()));
			service = null;
		}
		
		return service;
	}
}
