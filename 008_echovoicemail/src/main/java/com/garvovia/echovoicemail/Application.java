/*
 * Starts the SIP call services. It reads the config and log paths from the command line or from
 * ApiObject properties, parses the XML settings and sets up log4j. It then starts a service for
 * each active account whose type matches one of four names, and registers a shutdown hook that
 * receives those services. main drives the whole sequence. initLoggerProperties walks the same
 * active accounts as main, so the logger names used in both ("VoiceMail", "Echo", "AutoAttendant",
 * "Conference") must stay in step. startService builds each service through a (Configuration,
 * String) constructor and returns null on failure, so one failing service does not stop the
 * others.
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
	 * Used before and after log4j is configured, so the manifest lines go to whatever appenders
	 * the root logger has at that moment.
	 */
	private static Logger log = Logger.getRootLogger();
	/**
	 * Filled from the manifest's Implementation-Version in main before the account loop and copied
	 * into every service Configuration; stays null when the jar cannot be read.
	 */
	private String version;
	
	public static void main(String[] args) {
		Locale.setDefault(new Locale("en"));
		Thread.setDefaultUncaughtExceptionHandler(new ApplicationExceptionHandler());
		System.setProperty("sun.awt.exception.handler", ApplicationExceptionHandler.class.getName());
		String pathToConfig = null;
		String pathToLog = null;
		boolean onlyRootLogger = false;
		
		// Three modes. No arguments takes both paths from the API. One argument is a config path
		// with console-only logging. Two or more give the config and log paths, and any further
		// arguments are ignored.
		if (args.length==0) {
			ApiObject api = ApiObject.getInstance();
			pathToConfig = api.proxyCall(new GetProperty(PropertyName.CONFIG_PATH));
			// The property value is joined directly to the file name, so it must already end with
			// a path separator.
			pathToConfig = pathToConfig + Configuration.DEFAULT_CONFIG_FILE_NAME;
			pathToLog = api.proxyCall(new GetProperty(PropertyName.LOG_PATH));
			pathToLog = pathToLog + Configuration.DEFAULT_LOG_DIR;
		} else if (args.length==1) {	
			pathToConfig = args[0];
			// Here pathToLog stays null, so this flag must keep main away from
			// initLoggerProperties, which takes substrings of the log path; it also routes every
			// service to the root logger.
			onlyRootLogger = true;
			ApplicationLogger.setOnlyRootLogger(true);
			Properties props = new Properties();
			props.setProperty("log4j.rootLogger", "INFO,stdout");
			props.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
			props.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
			props.setProperty("log4j.appender.stdout.layout.ConversionPattern", "[%d{DATE}] %p %C - %m%n");
			PropertyConfigurator.configure(props);
		} else {
			pathToConfig = args[0];
			pathToLog = args[1];
		}

		Application app = new Application();
		// Parse failures are collected here because log4j is not configured for files yet; the
		// text is written to the root logger once configuration is done.
		String errStr = "";
		SettingsParser sp = null;
		SettingsTag settings = null;
		try {
			sp = new SettingsParser();
			sp.parseFile(pathToConfig);
			settings = sp.getSettingsTag();
		} catch (ParserConfigurationException e) {
			System.err.println("Cannot create XML parser");
			e.printStackTrace();
			errStr += "Cannot create XML parser\r\n";
			errStr += (e.getCause()!=null?e.getCause().toString() + ": ":"");
			errStr += e.getMessage() + "\r\n";
			errStr += e.getStackTrace()[0].toString() + "\r\n";
			errStr += e.getStackTrace()[1].toString() + "\r\n";
		} catch (SAXException e) {
			System.err.println("Cannot parse configuration file");
			e.printStackTrace();
			errStr += "Cannot parse configuration file\r\n";
			errStr += (e.getCause()!=null?e.getCause().toString() + ": ":"");
			errStr += e.getMessage() + "\r\n";
			errStr += e.getStackTrace()[0].toString() + "\r\n";
			errStr += e.getStackTrace()[1].toString() + "\r\n";
		} catch (IOException e) {
			System.err.println("Cannot find configuration file");
			e.printStackTrace();
			errStr += "Cannot find configuration file\r\n";
			errStr += (e.getCause()!=null?e.getCause().toString() + ": ":"");
			errStr += e.getMessage() + "\r\n";
			errStr += e.getStackTrace()[0].toString() + "\r\n";
			errStr += e.getStackTrace()[1].toString() + "\r\n";
		}
		
		// settings may be null after a parse failure; initLoggerProperties then yields a root
		// logger with no service appenders, so the error can still be logged before exiting.
		if (!onlyRootLogger) {
			Properties props = initLoggerProperties(pathToLog, settings);
			PropertyConfigurator.configure(props);
		}
		
		if (!errStr.isEmpty()) {
			Logger.getRootLogger().error(errStr);
		}
		if (settings==null) {
			System.exit(-1);
		}
	    
		try {
			// Resolved against the working directory; if the jar cannot be opened the stack trace
			// is printed and version stays null.
			JarFile jf = new JarFile("echo-voicemail-service.jar");
			Manifest man = jf.getManifest();
			Attributes attrs = man.getMainAttributes();
			String impVendor = attrs.getValue("Implementation-Vendor");
			String impTitle = attrs.getValue("Implementation-Title");
			String impVersion = attrs.getValue("Implementation-Version");
			log.info("Application vendor: " + impVendor);
			log.info("Application name: " + impTitle);
			log.info("Application version: " + impVersion);
			app.version = impVersion;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		VoiceMailService voiceMailService = null;
		EchoService echoService = null;
		AutoAttendantService autoAttendantService = null;
		ConferenceService conferenceService = null;
		boolean addressDiscovered = false;
		
		// Inactive accounts and unrecognised types are skipped; the type comparison ignores case.
		for (AccountTag a : settings.getAccountTags()) {
			if(!a.isActive()) {
				continue;
			}
			if (a.getType().equalsIgnoreCase(Configuration.NAME_VOICEMAIL)) {
				Logger logger;
				if (onlyRootLogger) {
					logger = Logger.getRootLogger();
				} else {
					// Must equal the category and appender name built in initLoggerProperties, or
					// this service's file appender is not attached.
					logger = Logger.getLogger("VoiceMail");
				}
				voiceMailService = (VoiceMailService) app.startService(VoiceMailService.class,settings,a,logger);
			} else if (a.getType().equalsIgnoreCase(Configuration.NAME_ECHOSERVICE)) {
				Logger logger;
				if (onlyRootLogger) {
					logger = Logger.getRootLogger();
				} else {
					logger = Logger.getLogger("Echo");
				}
				echoService = (EchoService) app.startService(EchoService.class,settings,a,logger);
			} else if (a.getType().equalsIgnoreCase(Configuration.NAME_AUTOATTENDANT)) {
				Logger logger;
				if (onlyRootLogger) {
					logger = Logger.getRootLogger();
				} else {
					logger = Logger.getLogger("AutoAttendant");
				}
				autoAttendantService = (AutoAttendantService) app.startService(AutoAttendantService.class,settings,a,logger);
			} else if (a.getType().equalsIgnoreCase("CONFERENCE")) {
				Logger logger;
				if (onlyRootLogger) {
					logger = Logger.getRootLogger();
				} else {
					logger = Logger.getLogger("Conference");
				}
				conferenceService = (ConferenceService) app.startService(ConferenceService.class,settings,a,logger);
			} 
		}
		
		// Services that were never started, or failed to start, reach the hook as null.
		Runtime.getRuntime().addShutdownHook(new ShutdownHook(voiceMailService, echoService, autoAttendantService,conferenceService));
	}
	
	/**
	 * Finds the local address for the account, builds its Configuration, constructs the given
	 * class reflectively and starts it. Each failure is logged to the service's own logger and
	 * returns null instead of throwing.
	 */
	private SipMessageProcessorImpl startService(Class<? extends SipMessageProcessorImpl> clazz, SettingsTag settings, AccountTag account, Logger logger) {
		SipMessageProcessorImpl service = null;
		// In file mode the root logger also lists every service appender, so without this each
		// service message would be written twice; on the root logger itself it has no effect.
		logger.setAdditivity(false);
		String localIpAddress = null;
		try {
			// The lookup is made against the account's proxy, or its server when no proxy is set.
			localIpAddress = NetworkUtilities.getLocalIPAddress(getDestination(account));
		} catch (UnknownHostException e1) {
			logger.error("Cannot resolve host name",e1);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (SocketException e1) {
			logger.error("Cannot create socket",e1);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		}
		logger.info("loaded " + clazz.getSimpleName() + " configuration:");
		Configuration conf = null;
		try {
			conf = new Configuration(settings,account);
		} catch (IOException e) {
			logger.error("Paths for " + clazz.getSimpleName() +	" service in config file are incorrect", e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		}
		conf.setVersion(version);
		logger.info(account.toString());
		for (ProfileTag p : account.getProfileTags()) {
			logger.info(p.toString());
		}
		
		try {
		    // Every service class must declare a public (Configuration, String) constructor;
		    // otherwise NoSuchMethodException is caught below.
		    Constructor<? extends SipMessageProcessorImpl> c = clazz.getConstructor(Configuration.class, String.class);
			// Checked exceptions thrown by the constructor, such as those EchoService declares,
			// arrive wrapped in InvocationTargetException.
			service = c.newInstance(conf,localIpAddress);
			service.start();
			return service;
		} catch (SipException e) {
			logger.error("Cannot start SIP services",e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (ParseException e) {
			logger.error("Cannot start SIP services",e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (InvalidArgumentException e) {
			logger.error("Cannot start SIP services",e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (RuntimeException e) {
			logger.error("Cannot start the " + clazz.getSimpleName() + " service",e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (NoSuchMethodException e) {
			logger.error("Cannot start the " + clazz.getSimpleName() + " service",e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (InstantiationException e) {
			logger.error("Cannot start the " + clazz.getSimpleName() + " service",e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (IllegalAccessException e) {
			logger.error("Cannot start the " + clazz.getSimpleName() + " service",e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		} catch (InvocationTargetException e) {
			logger.error("Cannot start the " + clazz.getSimpleName() + " service",e);
			logger.fatal("The " + clazz.getSimpleName() + " won't be started");
			return null;
		}
	}
	
	/**
	 * Builds log4j properties for file logging. The root level is INFO unless the API reports
	 * logging off, then ERROR, followed by one appender name per active service type and "api"
	 * when the API answered. For example, active voicemail and echo accounts with the API
	 * answering "1" give "INFO,VoiceMail,Echo,api".
	 */
	private static Properties initLoggerProperties(String wholePath, SettingsTag settings) {
		boolean logEnabled = true;
		boolean api = false;
		// Null when the API cannot be reached; logging then stays enabled and no api appender is
		// added.
		String apiLevel = tryRetrieveLogLevelFromApi();
		if(apiLevel!=null) {
			logEnabled = logLevelEnabled(apiLevel);
			api = true;
		}
		Properties props = new Properties();
		String rootLoggerProperty;
		if (logEnabled) {
			rootLoggerProperty = "INFO";
		} else {
			rootLoggerProperty = "ERROR";
		}
		boolean voicemail = false;
		boolean autoAttendant = false;
		boolean echo = false;
		boolean conference = false;
		if(settings!=null) {
			for (AccountTag accountTag : settings.getAccountTags()) {
				if(accountTag.isActive()) {
					if (accountTag.getType().equalsIgnoreCase(Configuration.NAME_VOICEMAIL)) {
						rootLoggerProperty += ",VoiceMail";
						voicemail = true;
					} else if (accountTag.getType().equalsIgnoreCase(Configuration.NAME_ECHOSERVICE)) {
						rootLoggerProperty += ",Echo";
						echo = true;
					} else if (accountTag.getType().equalsIgnoreCase(Configuration.NAME_AUTOATTENDANT)) {
						rootLoggerProperty += ",AutoAttendant";
						autoAttendant = true;
					} else if (accountTag.getType().equalsIgnoreCase("CONFERENCE")) {
						rootLoggerProperty += ",Conference";
						conference = true;
					} 
				}
			}
		}
		if (api) {
			rootLoggerProperty += ",api";
		}
		System.out.println("logging to " + rootLoggerProperty);
		props.setProperty("log4j.rootLogger", rootLoggerProperty);
		// With logging off, each service category keeps INFO but writes to a NullAppender, so
		// nothing reaches the files while the api appender still receives messages; no directories
		// are created.
		if(!logEnabled) {
			System.out.println("Logging set to None");
			if (voicemail) {
				props.setProperty("log4j.category.VoiceMail", api?"INFO,VoiceMail,api":"INFO,VoiceMail");
				props.setProperty("log4j.appender.VoiceMail","org.apache.log4j.varia.NullAppender");
			}
			if (autoAttendant) {
				props.setProperty("log4j.category.AutoAttendant", api?"INFO,AutoAttendant,api":"INFO,AutoAttendant");
				props.setProperty("log4j.appender.AutoAttendant","org.apache.log4j.varia.NullAppender");
			}
			if (echo) {
				props.setProperty("log4j.category.Echo", api?"INFO,Echo,api":"INFO,Echo");
				props.setProperty("log4j.appender.Echo","org.apache.log4j.varia.NullAppender");
			}
			if (conference) {
				props.setProperty("log4j.category.Conference", api?"INFO,Conference,api":"INFO,Conference");
				props.setProperty("log4j.appender.Conference","org.apache.log4j.varia.NullAppender");
			}
			if (api) {
				props.setProperty("log4j.appender.api", "com.garvovia.echovoicemail.utilities.ApiAppender");
				props.setProperty("log4j.appender.api.layout","org.apache.log4j.PatternLayout");
				props.setProperty("log4j.appender.api.layout.ConversionPattern", "%m (%C)");
			}
			return props;
		}
		// wholePath must contain a separator and a '#'. On a system where the separator is "/",
		// "/logs/vm#yyyyMMdd#.log" gives path "/logs", prefix "vm" and voicemail file
		// "'/logs/voicemail/vm'yyyyMMdd'.log'", so the text between the two '#' is the only part
		// left outside quotes.
		String path = wholePath.substring(0,wholePath.lastIndexOf(File.separator));
		// All four service directories are created even when their services are inactive.
		createSubDirectory(path);
		createSubDirectory(path + File.separator + "echo");
		createSubDirectory(path + File.separator + "voicemail");
		createSubDirectory(path + File.separator + "ivr");
		createSubDirectory(path + File.separator + "conf");
		path += File.separator;
		String echoPath = path + "echo" + File.separator;
		String vmPath = path + "voicemail" + File.separator;
		String aaPath = path + "ivr" + File.separator;
		String confPath = path + "conf" + File.separator;
		String fileNamePrefix = wholePath.substring(wholePath.lastIndexOf(File.separator)+1,wholePath.indexOf("#"));
		if(fileNamePrefix.length()>0) {
			echoPath += fileNamePrefix;
			vmPath += fileNamePrefix;
			aaPath += fileNamePrefix;
			confPath += fileNamePrefix;
		}
		echoPath += wholePath.substring(wholePath.indexOf("#"));
		echoPath = echoPath.replace("#", "'");
		echoPath = "'"+echoPath+"'";
		vmPath += wholePath.substring(wholePath.indexOf("#"));
		vmPath = vmPath.replace("#", "'");
		vmPath = "'"+vmPath+"'";
		aaPath += wholePath.substring(wholePath.indexOf("#"));
		aaPath = aaPath.replace("#", "'");
		aaPath = "'"+aaPath+"'";
		confPath += wholePath.substring(wholePath.indexOf("#"));
		confPath = confPath.replace("#", "'");
		confPath = "'"+confPath+"'";

		if (voicemail) {
			props.setProperty("log4j.category.VoiceMail", api?"INFO,VoiceMail,api":"INFO,VoiceMail");
			props.setProperty("log4j.appender.VoiceMail", "com.garvovia.echovoicemail.utilities.DateFormatFileAppender");
			props.setProperty("log4j.appender.VoiceMail.file",vmPath);
			props.setProperty("log4j.appender.VoiceMail.layout","org.apache.log4j.PatternLayout");
			props.setProperty("log4j.appender.VoiceMail.layout.ConversionPattern", "[%d{HH:mm:ss,SSS}] [%p] %C: %m%n");
		}
		if (autoAttendant) {
			props.setProperty("log4j.category.AutoAttendant", api?"INFO,AutoAttendant,api":"INFO,AutoAttendant");
			props.setProperty("log4j.appender.AutoAttendant","com.garvovia.echovoicemail.utilities.DateFormatFileAppender");
			props.setProperty("log4j.appender.AutoAttendant.file",aaPath);
			props.setProperty("log4j.appender.AutoAttendant.layout","org.apache.log4j.PatternLayout");
			props.setProperty("log4j.appender.AutoAttendant.layout.ConversionPattern", "[%d{HH:mm:ss,SSS}] [%p] %C: %m%n");
		}
		if (echo) {
			props.setProperty("log4j.category.Echo", api?"INFO,Echo,api":"INFO,Echo");
			props.setProperty("log4j.appender.Echo", "com.garvovia.echovoicemail.utilities.DateFormatFileAppender");
			props.setProperty("log4j.appender.Echo.file",echoPath);
			props.setProperty("log4j.appender.Echo.layout","org.apache.log4j.PatternLayout");
			props.setProperty("log4j.appender.Echo.layout.ConversionPattern", "[%d{HH:mm:ss,SSS}] [%p] %C: %m%n");
		}
		if (conference) {
			props.setProperty("log4j.category.Conference", api?"INFO,Conference,api":"INFO,Conference");
			props.setProperty("log4j.appender.Conference", "com.garvovia.echovoicemail.utilities.DateFormatFileAppender");
			props.setProperty("log4j.appender.Conference.file",confPath);
			props.setProperty("log4j.appender.Conference.layout","org.apache.log4j.PatternLayout");
			props.setProperty("log4j.appender.Conference.layout.ConversionPattern", "[%d{HH:mm:ss,SSS}] [%p] %C: %m%n");
		} 
		if (api) {
			props.setProperty("log4j.appender.api", "com.garvovia.echovoicemail.utilities.ApiAppender");
			props.setProperty("log4j.appender.api.layout","org.apache.log4j.PatternLayout");
			props.setProperty("log4j.appender.api.layout.ConversionPattern", "%m (%C)");
		}
		
		return props;
	}
	
	/**
	 * Returns null when the API's native code cannot be linked, which makes logging fall back to
	 * enabled without the api appender.
	 */
	private static String tryRetrieveLogLevelFromApi() {
		String result = null;
		try {
			ApiObject apiObj = ApiObject.getInstance(); 
			result = apiObj.proxyCall(new GetProperty(PropertyName.LOG_ENABLED));
		} catch(UnsatisfiedLinkError error) {
			System.out.println("Logging to api is not available\r\n" + error);
		}
		return result;
	}
	
	/**
	 * Any non-zero number counts as enabled; text that is not an integer throws
	 * NumberFormatException, which is not caught here.
	 */
	private static boolean logLevelEnabled(String level) {
		boolean logEnabled;
		if (Integer.parseInt(level)==0) {
			logEnabled = false;
		} else {
			logEnabled = true;
		}
		return logEnabled;
	}
	
	/**
	 * @param path Path of the directory being created.
	 */
	private static void createSubDirectory(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
	
	/**
	 * A configured proxy takes priority over the server address.
	 */
	private String getDestination(AccountTag a) {
		String dest;
		if(a.getProxy()!=null) {
			dest = a.getProxy();
		} else {
			dest = a.getServer();
		}
		return dest;
	}
}
