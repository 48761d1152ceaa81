/*
 * Sets up DEBUG logging to the console and reads an XML settings file named by the first
 * command-line argument. It then walks the configured accounts and, for each active one, builds a
 * Configuration and starts a voice mail, echo or auto attendant service according to the account
 * type. The local IP address is discovered once, from the first active account, and handed to
 * every service. Any failure while parsing, discovering the address or starting a service is
 * logged and ends the process with status -1. A shutdown hook then receives the last started
 * service of each kind, or null for kinds never started.
 */
package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.configuration.Account;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.Profile;
import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.echovoicemail.utilities.SettingsParser;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TooManyListenersException;

import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.SAXException;

public class Application
{
	private static Logger log = Logger.getLogger(Application.class);
	/**
	 * Written only by main, once, before any service is constructed; every service gets the same
	 * value.
	 */
	private String localIpAddress;

	public static void main(String[] args)
	{
		//configure console logger
		Properties props = new Properties();
		// Properties are built in code, so logging works before, and regardless of, the settings
		// file.
		props.setProperty("log4j.rootLogger", "DEBUG, stdout");
		props.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
		props.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.stdout.layout.ConversionPattern", "[%d{DATE}] %p [%t] %c - %m%n");
		PropertyConfigurator.configure(props);

		Application app = new Application();

		// parse settings from XML file
		SettingsParser sp = null;
		try
		{
			// A parser that cannot be created exits here, so sp is never null at parseFile.
			sp = new SettingsParser();
		}
		catch (ParserConfigurationException e)
		{
			log.fatal("Cannont create XML parser", e);
			System.exit(-1);
		}
		catch (SAXException e)
		{
			log.fatal("Cannont create XML parser", e);
			System.exit(-1);
		}

		// read settings from XML file
		try
		{
			// The settings file path is the first command-line argument.
			sp.parseFile(args[0]);
		}
		catch (IOException e)
		{
			log.fatal("Cannont find configuration file", e);
			System.exit(-1);
		}
		catch (SAXException e)
		{
			log.fatal("Cannont parse configuration file", e);
			System.exit(-1);
		}
		Settings settings = sp.getSettings();

		// start the corresponding object according to the type of SIP account
		VoiceMail voiceMail = null;
		EchoService echoService = null;
		AutoAttendantService aaService = null;

		// Ensures discovery runs only for the first active account; later accounts reuse the same
		// local address even if their servers are reached through another interface.
		boolean addressDiscovered = false;
		for (Iterator<Account> it = settings.getAccounts().iterator(); it.hasNext();)
		{
			Account a = it.next();
			// Inactive accounts neither start a service nor supply the discovery destination.
			if (!a.isActive())
				continue;
			
			if (!addressDiscovered)
			{
				String dest;
				// The proxy, when set, is the host whose route decides the local address;
				// otherwise the account's server is used.
				if(a.getProxy() != null)
				{
					dest = a.getProxy();
				}
				else
				{
					dest = a.getServer();
				}
				
				try
				{
					// the Local IP Address is needed to add to outgoing SIP messages
					app.localIpAddress = app.discoverIPAddress(dest);
				}
				catch (UnknownHostException e1)
				{
					log.error("Cannont resolve host name", e1);
					System.exit(-1);
				}
				catch (SocketException e1)
				{
					log.error("Cannont create socket", e1);
					System.exit(-1);
				}
				addressDiscovered = true;
			}

			// Types are matched case-insensitively; an active account of any other type starts
			// nothing but may still have driven address discovery.
			if (a.getType().equalsIgnoreCase(Configuration.NAME_VOICEMAIL))
			{
				Configuration conf = null;
				try
				{
					// print debug info
					conf = new Configuration(settings, a);
					log.debug("loaded voice mail configuration:");
					log.debug(conf.getSettings().toString());
					log.debug(a.toString());
					for (Iterator<Profile> pIt = a.getProfiles().iterator(); pIt.hasNext();)
					{
						Profile profile = pIt.next();
						log.debug(profile.toString());
					}

					// The service is constructed with the discovered address and then started; a
					// failure in either step ends the process.
					voiceMail = new VoiceMail(conf, app.localIpAddress);
					voiceMail.start();
				}
				catch (IOException e)
				{
					log.fatal("Paths for voice mail in config file are incorrect", e);
					System.exit(-1);
				}
				catch (TooManyListenersException e)
				{
					log.fatal("Cannot start SIP services", e);
					System.exit(-1);
				}
				catch (SipException e)
				{
					log.fatal("Cannot start SIP services", e);
					System.exit(-1);
				}
				catch (ParseException e)
				{
					log.fatal("Cannot start SIP services", e);
					System.exit(-1);
				}
				catch (InvalidArgumentException e)
				{
					log.fatal("Cannot start SIP services", e);
					System.exit(-1);
				}
			}
			else if (a.getType().equalsIgnoreCase(Configuration.NAME_ECHOSERVICE))
			{
				Configuration conf = null;
				try
				{
					// print debug info
					conf = new Configuration(settings, a);
					log.debug("loaded echo service configuration:");
					log.debug(conf.getSettings().toString());
					log.debug(a.toString());
					for (Iterator<Profile> pIt = a.getProfiles().iterator(); pIt.hasNext();)
					{
						Profile profile = pIt.next();
						log.debug(profile.toString());
					}

					echoService = new EchoService(conf, app.localIpAddress);
					echoService.start();
				}
				catch (IOException e)
				{
					log.fatal("Paths for echo service in config file are incorrect", e);
					System.exit(-1);
				}
				catch (TooManyListenersException e)
				{
					log.fatal("Cannot start SIP services", e);
					System.exit(-1);
				}
				catch (SipException e)
				{
					log.fatal("Cannot start SIP services", e);
					System.exit(-1);
				}
				catch (ParseException e)
				{
					log.fatal("Cannot start SIP services", e);
					System.exit(-1);
				}
				catch (InvalidArgumentException e)
				{
					log.fatal("Cannot start SIP services", e);
					System.exit(-1);
				}
			}
			else if(a.getType().equalsIgnoreCase(Configuration.NAME_AUTOATTENDANT))
			{
				// Unlike the other two branches, this one logs its heading before the
				// Configuration is built and does not log the global settings.
				log.debug("loaded auto attendant configuration:");

				Configuration conf = null;
				try
				{
					// print debug info
					conf = new Configuration(settings, a);

					log.debug(a.toString());
					for (Iterator<Profile> pIt = a.getProfiles().iterator(); pIt.hasNext();)
					{
						Profile p = pIt.next();
						log.debug(p.toString());
					}
					aaService = new AutoAttendantService(conf, app.localIpAddress);
					aaService.start();
				}
				catch (IOException e)
				{
					log.fatal("Paths for echo service in config file are incorrect", e);
					System.exit(-1);
				}
				catch (TooManyListenersException e)
				{
					log.fatal("Cannot start SIP services", e);
					System.exit(-1);
				}
				catch (SipException e)
				{
					log.fatal("Cannot start SIP services", e);
					System.exit(-1);
				}
				catch (ParseException e)
				{
					log.fatal("Cannot start SIP services", e);
					System.exit(-1);
				}
				catch (InvalidArgumentException e)
				{
					log.fatal("Cannot start SIP services", e);
					System.exit(-1);
				}
			}
		}

		// The hook is registered only after every account has been handled; if two active accounts
		// share a type, only the later service's reference reaches it.
		Runtime.getRuntime().addShutdownHook(new ShutdownHook(voiceMail, echoService, aaService));
	}

	/**
	 * Null until main has run address discovery for an active account.
	 */
	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	/**
	 * method to discover what is the system's IP address. If there are a
	 * number of network cards it will discover the local ip used to reach
	 * the given destination
	 * @param destination
	 * @return IP address
	 * @throws UnknownHostException
	 * @throws SocketException
	 */
	private String discoverIPAddress(String destination) throws UnknownHostException, SocketException
	{
		// Connecting a UDP socket sends no datagram; it only makes the operating system choose the
		// route to the destination, so getLocalAddress reports the local address of that route.
		InetAddress address = null;
		InetAddress dest = null;
		DatagramSocket sock = null;
		
		// A host name that cannot be resolved throws UnknownHostException here, and main then
		// exits.
		dest = InetAddress.getByName(destination);
		sock = new DatagramSocket();
		sock.connect(dest, 12345);
		address = sock.getLocalAddress();
		sock.disconnect();
		log.debug("The discovered local IP address is " + address.getHostAddress() + " using the socket to discover it");

		if(address.isAnyLocalAddress())
		{
			address = InetAddress.getLocalHost();
			log.debug("The updated local IP address is " + address.getHostAddress() + " using getLocalHost() to discover it");
			
			Enumeration<NetworkInterface> interfaces = null;
			try {
				interfaces = NetworkInterface.getNetworkInterfaces();
			} catch (SocketException e1) {

				log.error("Can't read Network Interfaces", e1);
			}
			boolean found = false;
			// The first non-loopback IPv4 address of any interface replaces the getLocalHost
			// result; if none exists, the getLocalHost address is kept.
			while((interfaces.hasMoreElements()) && (!found))
			{
				NetworkInterface netIf = interfaces.nextElement();
				log.debug("Display name: " + netIf.getDisplayName());
				log.debug("Addresses of this interface are:");
				Enumeration<InetAddress> addresses = netIf.getInetAddresses();
				while(addresses.hasMoreElements())
				{
					InetAddress a = addresses.nextElement();
					log.debug(a.getHostAddress());
					if( ! (a.isLoopbackAddress()) && ! (a instanceof Inet6Address) )
					{
						 address = a;
						 found = true;
						 // The break leaves only the inner loop; found then stops the outer loop.
						 break;						
				    }
				}
			}
			log.debug("Selected address is " + address.getHostAddress());
		}

		
		return address.getHostAddress();
	} 

}
