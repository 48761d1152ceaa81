/*
 * Starts the voicemail, echo, auto-attendant and conference SIP services that an XML settings file
 * describes, after choosing config and log locations and configuring log4j. main takes the paths
 * from its arguments or from the native API, parses the settings, builds log4j properties through
 * initLoggerProperties and reads the version from the jar manifest. It then calls startService for
 * each active account whose type matches one of four names. startService finds the local address
 * toward the account's proxy or server, wraps the settings in a Configuration and constructs the
 * service class reflectively. The last service started per type, or null, goes to a shutdown hook
 * registered at the end.
 */
package com.garvovia.echovoicemail;

import com.garvovia.api.ApiObject;
import com.garvovia.api.GetProperty;
import com.garvovia.api.PropertyName;
import com.garvovia.echovoicemail.configuration.AccountTag;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.configuration.SettingsTag;
import com.garvovia.echovoicemail.utilities.NetworkUtilities;
import com.garvovia.echovoicemail.utilities.SettingsParser;
import com.garvovia.utilities.ApplicationLogger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.SAXException;

public class Application {
	
    /**
     * Used by main for the manifest lines and by initLoggerProperties, which logs through it
     * before main has applied the file-based setup.
     */
    private static Logger log = Logger.getRootLogger();
    /**
     * Implementation-Version from the jar manifest. main sets it before any startService call, and
     * each Configuration gets a copy. It stays null when the jar can't be read.
     */
    private String version;
    
	public static void main(String[] args) {
    	
        // Sets English as the JVM-wide default locale before anything else runs, so
        // locale-dependent formatting afterwards follows English rules.
        Locale englishLocale = new Locale("en");
		Locale.setDefault(englishLocale);
		
		// Handles exceptions on threads that have no handler of their own. It also registers the
		// class name under sun.awt.exception.handler, a system property that older AWT event
		// dispatch code reads.
		Thread.setDefaultUncaughtExceptionHandler(new ApplicationExceptionHandler());
		System.setProperty("sun.awt.exception.handler", ApplicationExceptionHandler.class.getName());
        String configFilePath = null;
        String logPropertiesPath = null;
        boolean onlyLogRoot = false;
        
        // With no arguments, both paths come from the native API, with Configuration's default
        // names appended directly. If a returned directory lacks a trailing separator, the name is
        // glued onto it. getInstance loads the native libraries here and throws
        // UnsatisfiedLinkError if they are missing.
        if (args.length == 0) {
        	ApiObject api = ApiObject.getInstance();
        	configFilePath = api.proxyCall(new GetProperty(PropertyName.CONFIG_PATH));
        	configFilePath = configFilePath + Configuration.DEFAULT_CONFIG_FILE_NAME;
        	
        	logPropertiesPath = api.proxyCall(new GetProperty(PropertyName.LOG_PATH));
        	logPropertiesPath = logPropertiesPath + Configuration.DEFAULT_LOG_DIR;
        	
        } else if (args.length == 1) {
        	// With one argument, that argument is the config path. Logging goes only to the
        	// console through the root logger, and initLoggerProperties is skipped later, so
        	// logPropertiesPath can stay null.
        	configFilePath = args[0];
        	onlyLogRoot = true;
            ApplicationLogger.setOnlyRootLogger(true);
        	
			// Console-only log4j setup at INFO, applied before parsing so that parse errors are
			// logged as well.
			Properties props = new Properties();
			props.setProperty("log4j.rootLogger", "INFO,stdout");
			props.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
			props.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
			props.setProperty("log4j.appender.stdout.layout.ConversionPattern", "[%d{DATE}] %p %C - %m%n"); 
			PropertyConfigurator.configure(props);
        } else {
        	// With two or more arguments, the first is the config file and the second the log path
        	// pattern for initLoggerProperties. Any further arguments are ignored.
        	configFilePath = args[0];
        	logPropertiesPath = args[1];
        }
        
        Application app = new Application();
        
        // Each parse failure appends a header, the cause and message, and the top two stack
        // frames, joined by CRLF. The text is logged only after the log4j setup below, so it
        // reaches whatever appenders that setup defines. A failure also leaves settings null.
        String errorMessage = "";
        SettingsParser sp = null;
        SettingsTag settings = null;
        
        try {
        	sp = new SettingsParser();
        	sp.parseFile(configFilePath);
        	settings = sp.getSettingsTag();
        } catch (ParserConfigurationException e) {
        	System.err.println("Cannot create XML parser");
        	e.printStackTrace();
        	errorMessage += "Cannot create XML parser\r\n";
        	errorMessage += (e.getCause() != null ? e.getCause().toString() + ": " : "") + e.getMessage() + "\r\n";
        	errorMessage += e.getStackTrace()[0].toString() + "\r\n";
        	errorMessage += e.getStackTrace()[1].toString() + "\r\n";
        } catch (SAXException e) {
        	System.err.println("Cannot parse configuration file");
        	e.printStackTrace();
        	errorMessage += "Cannot parse configuration file\r\n";
        	errorMessage += (e.getCause() != null ? e.getCause().toString() + ": " : "") + e.getMessage() + "\r\n";
        	errorMessage += e.getStackTrace()[0].toString() + "\r\n";
        	errorMessage += e.getStackTrace()[1].toString() + "\r\n";
        } catch (IOException e) {
        	System.err.println("Cannot find configuration file");
        	e.printStackTrace();
        	errorMessage += "Cannot find configuration file\r\n";
        	errorMessage += (e.getCause() != null ? e.getCause().toString() + ": " : "") + e.getMessage() + "\r\n";
        	errorMessage += e.getStackTrace()[0].toString() + "\r\n";
        	errorMessage += e.getStackTrace()[1].toString() + "\r\n";
        }
        
        // This setup runs even after a parse failure. initLoggerProperties accepts a null settings
        // tag and then defines no service categories.
        if (!onlyLogRoot) {
        	Properties props = initLoggerProperties(logPropertiesPath, settings);
        	PropertyConfigurator.configure(props);
        }
        
        if (!errorMessage.isEmpty()) {
        	Logger.getRootLogger().error(errorMessage);
        }
        
        // Without settings there is nothing to start, so the process exits with a nonzero status.
        if (settings == null) {
        	System.exit(-1);
        }
        
        try {
            // The jar is opened by a path relative to the working directory. If it is absent, the
            // IOException is only printed and version stays null for every service.
            JarFile jf = new JarFile("echo-voicemail-service.jar");
            Manifest manifest = jf.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            String impVendor = attributes.getValue("Implementation-Vendor");
            String impTitle = attributes.getValue("Implementation-Title");
            String impVersion = attributes.getValue("Implementation-Version");
            
            log.info("Application vendor: " + impVendor);
            log.info("Application name: " + impTitle);
            log.info("Application version: " + impVersion);
            app.version = impVersion;
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        // Each slot keeps the last service started for its type. It is null when no active account
        // of that type exists or startup failed. With two active accounts of one type, both are
        // started, but only the later one reaches the shutdown hook.
        VoiceMailService voiceMailService = null;
        EchoService echoService = null;
        AutoAttendantService aaService = null;
        ConferenceService conferenceService = null;
        boolean addressDiscovered = false;
        // Account types are compared without regard to case, and inactive accounts and unknown
        // types are skipped. In console mode every service logs through the root logger. Otherwise
        // each uses a named logger whose appender initLoggerProperties defined from the same type
        // test, so the two type tests must stay in step.
        for (AccountTag a : settings.getAccountTags()) {
        	if (!a.isActive()) {
        		continue;
        	}
        	if (a.getType().equalsIgnoreCase(Configuration.NAME_VOICEMAIL)) {
        		Logger logger;
	        	if (onlyLogRoot) {
	        		logger = Logger.getRootLogger();
	        	} else {
	        		logger = Logger.getLogger("VoiceMail");
	        	}
        		voiceMailService = (VoiceMailService) app.startService(VoiceMailService.class, settings, a, logger);
        	} else if (a.getType().equalsIgnoreCase(Configuration.NAME_ECHOSERVICE)) {
        		Logger logger;
	        	if (onlyLogRoot) {
	        		logger = Logger.getRootLogger();
	        	} else {
	        		logger = Logger.getLogger("Echo");
	        	}
        		echoService = (EchoService) app.startService(EchoService.class, settings, a, logger);
        	} else if (a.getType().equalsIgnoreCase(Configuration.NAME_AUTOATTENDANT)) {
        		Logger logger;
	        	if (onlyLogRoot) {
	        		logger = Logger.getRootLogger();
	        	} else {
	        		logger = Logger.getLogger("AutoAttendant");
	        	}
        		aaService = (AutoAttendantService) app.startService(AutoAttendantService.class, settings, a, logger);
        	} else if (a.getType().equalsIgnoreCase("CONFERENCE")) {
        		Logger logger;
	        	if (onlyLogRoot) {
	        		logger = Logger.getRootLogger();
	        	} else {
	        		logger = Logger.getLogger("Conference");
	        	}
	        	conferenceService = (ConferenceService) app.startService(ConferenceService.class, settings, a, logger);
        	}
        }
        
        // Registered after every start attempt, so the hook receives the final services, including
        // null for each one that did not start.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(voiceMailService, echoService, aaService, conferenceService));
    }

	/**
	 * Starts one service for one account and returns it. On any failure it logs the reason at
	 * error and fatal level and returns null. The class needs a public constructor taking a
	 * Configuration and a String, the String being the local IP address.
	 */
	private SipMessageProcessorImpl startService(Class<? extends SipMessageProcessorImpl> clazz, SettingsTag settings, AccountTag account, Logger logger) {
		SipMessageProcessorImpl service = null;
		// Keeps a named logger from also passing events up to the root's appenders, which list the
		// same service appender, so lines are not written twice. In console mode the logger is the
		// root, which has no parent.
		logger.setAdditivity(false);
		String localIpAddress = null;
		
		try {
			// The local address is looked up toward the account's proxy, or toward its server when
			// there is no proxy. An unresolvable name or a socket failure stops only this service.
			localIpAddress = NetworkUtilities.getLocalIPAddress(getDestination(account));

		} catch (UnknownHostException e1) {
			logger.error("Cannot resolve host name", e1);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (SocketException e1) {
			logger.error("Cannot create socket", e1);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;

		}
		logger.info("loaded " + clazz.getSimpleName() + " configuration:");
		Configuration conf = null;
		try {
			// Configuration throws IOException for wrong paths in the settings, which cancels this
			// service before its class is constructed.
			conf = new Configuration(settings, account);
		} catch (IOException e) {
			logger.error("Paths for "+ clazz.getSimpleName() +" service in config file are incorrect", e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		}
		// Set after construction of the Configuration. It is null if the manifest could not be
		// read.
		conf.setVersion(this.version);
		logger.info(account.toString());
		for (ProfileTag p : account.getProfileTags()) {
			logger.info(p.toString());
		}
				
		try {
			// getConstructor finds only a public constructor with exactly these two parameter
			// types. Exceptions thrown inside the constructor arrive wrapped in
			// InvocationTargetException. Those from start() arrive unwrapped as SipException,
			// ParseException, InvalidArgumentException or RuntimeException.
			Constructor<? extends SipMessageProcessorImpl>  c = clazz.getConstructor(new Class[]{Configuration.class,String.class});
			service = c.newInstance(conf, localIpAddress);
			service.start();
			return service;
		} catch (SipException e) {
			logger.error("Cannot start SIP services", e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (ParseException e) {
			logger.error("Cannot start SIP services", e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (InvalidArgumentException e) {
			logger.error("Cannot start SIP services", e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (RuntimeException e) {
			logger.error("Cannot start the " + clazz.getSimpleName() + " service", e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (NoSuchMethodException e) {
			logger.error("Cannot start the " + clazz.getSimpleName() + " service", e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (InstantiationException e) {
			logger.error("Cannot start the " + clazz.getSimpleName() + " service", e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (IllegalAccessException e) {
			logger.error("Cannot start the " + clazz.getSimpleName() + " service", e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (InvocationTargetException e) {
			logger.error("Cannot start the " + clazz.getSimpleName() + " service", e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		}
	}
	
	/**
	 * Builds log4j properties from a log path pattern and creates the directories it needs.
	 * wholePath must contain a backslash and, after the last one, a '#', or substring throws
	 * StringIndexOutOfBoundsException. Before the last backslash is the directory. Between it and
	 * the first '#' is an optional file name prefix, and from the first '#' on is the rest of the
	 * name pattern.
	 */
	private static Properties initLoggerProperties(String wholePath, SettingsTag settings) {
		// Example: C:\logs\svc#yyyyMMdd#.log gives the directory C:\logs. Only backslash is
		// treated as a separator.
		String path = wholePath.substring(0, wholePath.lastIndexOf("\\"));
		File logDir = new File(path);
		if(!logDir.exists()) {
			logDir.mkdirs();
		}
		
		// One subdirectory per service type is created up front, whether or not that type is
		// active. mkdirs also creates missing parents, and its result is not checked.
		File echoLogDir = new File(path + "\\echo");
		if(!echoLogDir.exists()) {
			echoLogDir.mkdirs();
		}
		
		File vmLogDir = new File(path + "\\voicemail");
		if(!vmLogDir.exists()) {
			vmLogDir.mkdirs();
		}
		
		File aaLogDir = new File(path + "\\ivr");
		if(!aaLogDir.exists()) {
			aaLogDir.mkdirs();
		}
		
		File confLogDir = new File(path + "\\conf");
		if(!confLogDir.exists()) {
			confLogDir.mkdirs();
		}

		
		// Each per-service path ends in a backslash so that the prefix and pattern can be appended
		// directly.
		path += "\\";
		String echoPath = path + "echo\\";
		String vmPath = path + "voicemail\\";
		String aaPath = path + "ivr\\";
		String confPath = path + "conf\\";
		
		// In the example the prefix is svc. An empty prefix, as in C:\logs\#yyyyMMdd#.log, adds
		// nothing.
		String fileNamePrefix = wholePath.substring(wholePath.lastIndexOf("\\")+1, wholePath.indexOf("#"));
		if (fileNamePrefix.length() > 0) {
			echoPath += fileNamePrefix;
			vmPath += fileNamePrefix;
			aaPath += fileNamePrefix;
			confPath += fileNamePrefix;
		}
		
		// Example: C:\logs\echo\svc plus #yyyyMMdd#.log gives C:\logs\echo\svc#yyyyMMdd#.log. Each
		// '#' becomes a single quote and the whole is wrapped in quotes, giving
		// 'C:\logs\echo\svc'yyyyMMdd'.log'. In SimpleDateFormat quoting, only yyyyMMdd is left
		// outside quotes, and the other three paths are built the same way.
		echoPath += wholePath.substring(wholePath.indexOf("#"));
		echoPath = echoPath.replace("#", "'");
		echoPath = "'" + echoPath + "'";
		
		vmPath += wholePath.substring(wholePath.indexOf("#"));
		vmPath = vmPath.replace("#", "'");
		vmPath = "'" + vmPath + "'";
		
		aaPath += wholePath.substring(wholePath.indexOf("#"));
		aaPath = aaPath.replace("#", "'");
		aaPath = "'" + aaPath + "'";
		
		confPath += wholePath.substring(wholePath.indexOf("#"));
		confPath = confPath.replace("#", "'");
		confPath = "'" + confPath + "'";
		
		
		Properties props = new Properties();
		// The root logger gets INFO plus one appender name per active account of a known type, in
		// account order. A type that appears in two accounts adds its name twice.
		String rootLoggerProperty = "INFO";
		boolean voicemail = false;
		boolean aa = false;
		boolean echo = false;
		boolean conference = false;
		boolean api = false;
		// A null settings tag, which main passes after a parse failure, leaves the root with INFO
		// and at most the api appender.
		if (settings != null) {
			for (AccountTag a : settings.getAccountTags()) {
				if (a.isActive()) {
					if (a.getType().equalsIgnoreCase(Configuration.NAME_VOICEMAIL)) {
						rootLoggerProperty += ",VoiceMail";
						voicemail = true;
					} else if (a.getType().equalsIgnoreCase(Configuration.NAME_ECHOSERVICE)) {
						rootLoggerProperty += ",Echo";
						echo = true;
					} else if (a.getType().equalsIgnoreCase(Configuration.NAME_AUTOATTENDANT)) {
						rootLoggerProperty += ",AutoAttendant";
						aa = true;
					} else if (a.getType().equalsIgnoreCase("CONFERENCE")) {
						rootLoggerProperty += ",Conference";
						conference = true;
					}
				}
			}
		}
		
		// A nonzero native log switch adds the api appender to the root and to every service
		// category. A missing native library is caught and logged here. A non-numeric reply throws
		// NumberFormatException out of this method.
		try {
			ApiObject apiObj = ApiObject.getInstance();
			String res = apiObj.proxyCall(new GetProperty(PropertyName.LOG_ENABLED));
			if (Integer.parseInt(res) != 0) {
				api = true;
				rootLoggerProperty += ",api";
			}
		} catch (UnsatisfiedLinkError error) {
			log.info("Logging to api is not available", error);
		}
		System.out.println(rootLoggerProperty);
		props.setProperty("log4j.rootLogger", rootLoggerProperty);
		// Each active type gets a category of the same name with its own DateFormatFileAppender
		// writing to the quoted pattern. The same appender is also on the root, so events logged
		// through the root or other loggers reach every service file.
		if (voicemail) {
			props.setProperty("log4j.category.VoiceMail", api ? "INFO,VoiceMail,api" : "INFO,VoiceMail");
			props.setProperty("log4j.appender.VoiceMail", "com.garvovia.echovoicemail.utilities.DateFormatFileAppender");
			props.setProperty("log4j.appender.VoiceMail.file", vmPath);
			props.setProperty("log4j.appender.VoiceMail.layout", "org.apache.log4j.PatternLayout");
			props.setProperty("log4j.appender.VoiceMail.layout.ConversionPattern", "[%d{HH:mm:ss,SSS}] [%p] %C: %m%n");
		}
		if (aa) {
			props.setProperty("log4j.category.AutoAttendant", api ? "INFO,AutoAttendant,api" : "INFO,AutoAttendant");
			props.setProperty("log4j.appender.AutoAttendant", "com.garvovia.echovoicemail.utilities.DateFormatFileAppender");
			props.setProperty("log4j.appender.AutoAttendant.file", aaPath);
			props.setProperty("log4j.appender.AutoAttendant.layout", "org.apache.log4j.PatternLayout");
			props.setProperty("log4j.appender.AutoAttendant.layout.ConversionPattern", "[%d{HH:mm:ss,SSS}] [%p] %C: %m%n");
		}
		if (echo) {
			props.setProperty("log4j.category.Echo", api ? "INFO,Echo,api" : "INFO,Echo");
			props.setProperty("log4j.appender.Echo", "com.garvovia.echovoicemail.utilities.DateFormatFileAppender");
			props.setProperty("log4j.appender.Echo.file", echoPath);
			props.setProperty("log4j.appender.Echo.layout", "org.apache.log4j.PatternLayout");
			props.setProperty("log4j.appender.Echo.layout.ConversionPattern", "[%d{HH:mm:ss,SSS}] [%p] %C: %m%n");
		}
		if (conference) {
			props.setProperty("log4j.category.Conference", api ? "INFO,Conference,api" : "INFO,Conference");
			props.setProperty("log4j.appender.Conference", "com.garvovia.echovoicemail.utilities.DateFormatFileAppender");
			props.setProperty("log4j.appender.Conference.file", confPath);
			props.setProperty("log4j.appender.Conference.layout", "org.apache.log4j.PatternLayout");
			props.setProperty("log4j.appender.Conference.layout.ConversionPattern", "[%d{HH:mm:ss,SSS}] [%p] %C: %m%n");
		}
		// This layout renders the message followed by the logging class in parentheses, for
		// example "started (com.x.Y)".
		if (api) {
			props.setProperty("log4j.appender.api", "com.garvovia.echovoicemail.utilities.ApiAppender");
			props.setProperty("log4j.appender.api.layout", "org.apache.log4j.PatternLayout");
			props.setProperty("log4j.appender.api.layout.ConversionPattern", "%m (%C)");
		}
		 
		logDir = null;
		echoLogDir = null;
		vmLogDir = null;
		aaLogDir = null;
		confLogDir = null;
		
		return props;
	}
	
    /**
     * Uses the proxy when the account has one, otherwise the server. A null server is returned as
     * it is.
     */
    private String getDestination(AccountTag a) {
    	String dest;
		if (a.getProxy() != null) {
			dest = a.getProxy();
		} else {
			dest = a.getServer();
		}
		return dest;
	}
}
