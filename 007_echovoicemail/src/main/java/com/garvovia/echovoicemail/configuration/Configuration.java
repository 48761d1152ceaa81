/*
 * Loads one account's configuration and rewrites it into the form the rest of the program uses.
 * The constructor turns the account user into a full SIP address and resolves every audio file and
 * record directory against the base path. It decodes .mp3 prompts to .wav and passes defaults down
 * from settings to account to profile. For AutoAttendant accounts it also checks go-to targets and
 * creates recording folders. At call time, getProfile chooses a profile by the current day and
 * time and by a regex on a request header, and replaceVariablesInText fills %...% placeholders
 * with callee, caller and date values.
 */
package com.garvovia.echovoicemail.configuration;

import com.garvovia.echovoicemail.configuration.actions.Action;
import com.garvovia.echovoicemail.configuration.actions.tasks.GoToTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.PlayFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RecordFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.Task;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.utilities.Mp3Codec;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.address.Address;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;

public class Configuration
{
	public static final int DEFAULT_REGISTRATION_PERIOD = 300;

	public static final String NAME_VOICEMAIL = "VOICEMAIL";
	public static final String NAME_ECHOSERVICE = "ECHO";
	public static final String NAME_AUTOATTENDANT = "AUTOATTENDANT";
	
	/**
	 * These placeholder names are matched literally by contains() in processFile and are also
	 * passed as regexes to replaceAll; they hold no regex metacharacters, so both uses match the
	 * same text.
	 */
	public static String CALLEE_EMAIL_VARIABLE = "%callee_email%";
	public static String CALLEE_ALIAS_VARIABLE = "%callee_alias%";
	public static String CALLEE_DOMAIN_VARIABLE = "%callee_domain%";

	public static String CALLER_EMAIL_VARIABLE = "%caller_email%";
	public static String CALLER_ALIAS_VARIABLE = "%caller_alias%";
	public static String CALLER_DOMAIN_VARIABLE = "%caller_domain%";
	
	/**
	 * A time placeholder has the form "%time <SimpleDateFormat pattern>%", for example "%time
	 * HH:mm%"; the trailing space is part of the prefix.
	 */
	public static String TIME_VARIABLE = "%time ";
	
	private static final String DEFAULT_VOICEMAIL_NAME = "GarvoVia Voice Mail";
	private static final String DEFAULT_ECHOSERVICE_NAME = "GarvoVia Echo Service";
	private static final String DEFAULT_AUTOATTENDANT_NAME = "GarvoVia Auto Attendant";
	
	private static final String DEFAULT_LAME_DESTINATION = "../lame";
	
	private static final String DEFAULT_PROFILE_TIME = "Mo,Tu,We,Th,Fr,Sa,Su 0:00-23:59";
	private static final String DEFAULT_PROFILE_REGEX = "To: .*";
	
	private static String fileSeparator = System.getProperty("file.separator");
	/**
	 * Read once when the class loads; isAbsolutePath uses it to pick the path rule.
	 */
	private static String osName = System.getProperty("os.name");

	private Settings settings = null;
	private Account account = null;
	private Profile defaultProfile = null;
	
	public static String replaceVariablesInText(String text, String calleeAddress, String callerAddress, Date date)
	{
		// Replace playable variables with concrete values
		String calleeAlias = calleeAddress.substring(0, calleeAddress.indexOf("@"));
		String calleeDomain = calleeAddress.substring(calleeAddress.indexOf("@") + 1, calleeAddress.length());
		
		String result = text.replaceAll(CALLEE_EMAIL_VARIABLE, calleeAddress);
		result = result.replaceAll(CALLEE_ALIAS_VARIABLE, calleeAlias);
		result = result.replaceAll(CALLEE_DOMAIN_VARIABLE, calleeDomain);
			
		String callerAlias = callerAddress.substring(0, callerAddress.indexOf("@"));
		String callerDomain = callerAddress.substring(callerAddress.indexOf("@") + 1, callerAddress.length());
		result = result.replaceAll(CALLER_EMAIL_VARIABLE, callerAddress);
		result = result.replaceAll(CALLER_ALIAS_VARIABLE, callerAlias);
		result = result.replaceAll(CALLER_DOMAIN_VARIABLE, callerDomain);
		
		// With a null date, any %time ...% placeholders stay in the text unchanged.
		if (date != null)
		{
			// Replace time variables with proper values
			int index = result.indexOf(TIME_VARIABLE);
			while(index != -1)
			{
				int timeStart = index + TIME_VARIABLE.length();
				// The search starts after the leading "%" of the prefix, so it finds the closing
				// "%" that ends the pattern; a placeholder with no closing "%" makes substring
				// throw.
				int timeEnd = result.indexOf("%", index + 1);
				String timePattern = result.substring(timeStart, timeEnd);
				
				String replace = TIME_VARIABLE + timePattern + "%";
				SimpleDateFormat sdf = new SimpleDateFormat(timePattern);
				String formattedDate = sdf.format(date);
				
				// Every copy of the same placeholder is replaced at once, and quoting keeps
				// pattern and date text literal; "%time HH:mm%" at 14:05 becomes "14:05".
				result = result.replaceAll(Pattern.quote(replace), Matcher.quoteReplacement(formattedDate));
				// The search restarts from the beginning because the text has changed, and the
				// loop ends once no "%time " prefix is left.
				index = result.indexOf(TIME_VARIABLE);
			}
		}
		
		return result;
	}
	
	
	/**
	 * The account must have at least one profile, since the first one is read unconditionally. The
	 * steps run in order (settings, then account, then profiles) because each later level copies
	 * the already-processed value of the level before it.
	 */
	public Configuration(Settings settings, Account account) throws IOException
	{
		this.settings = settings;
		this.account = account;
		this.defaultProfile = account.getProfiles().get(0);
			
		// Set the account's username to be a full SIP address
		// if there's just the username specified then concatenate
		// the server name with the username
		String username = account.getUser();
		if (username.indexOf("@") == -1)
		{
			username = username + "@" + account.getServer();
		}
		else
		{
			username = username.substring(0, username.indexOf("@") + 1) + account.getServer();
		}
		this.account.setUser(username);
		
		String path = settings.getPath();
		if (path == null || path.length() == 0)
		{
			// The absolute form of "." ends with "."; cutting at its last "." leaves the working
			// directory with a trailing separator.
			String pathToJar = new File(".").getAbsolutePath();
			path = pathToJar.substring(0, pathToJar.lastIndexOf("."));
		}
		
		// Backslashes become forward slashes so that the later regex checks and "/" joins work on
		// Windows-style paths.
		path = path.replaceAll("\\\\", "/");
		// isAbsolutePath accepts only drive-letter paths, and only when os.name contains
		// "Windows"; any other path stops construction here.
		if (!isAbsolutePath(path))
			throw new IOException("Invalid value in path element");
		
		this.settings.setPath(path);
		// With no lame destination set, the value becomes path + "../lame", for example
		// "C:/app/../lame"; that is already absolute, so getAbsolutePath returns it unchanged.
		if (settings.getLameDestination() != null)
			this.settings.setLameDestination(getAbsolutePath(path, settings.getLameDestination()));
		else
			this.settings.setLameDestination(getAbsolutePath(path, path + DEFAULT_LAME_DESTINATION));
		
		String out = "";
		String[] files = null;
		
		// A play setting can list several files separated by ";"; each one is resolved and decoded
		// on its own, then joined back in the same order.
		if (settings.getPlayAudioFile() != null)
		{
			files = settings.getPlayAudioFile().split(";");
			for (int i = 0; i < files.length; i++)
			{
				out += processFile(files[i], path);
				
				if (i != files.length - 1)
					out += ";";
			}
			this.settings.setPlayAudioFile(out);
			out = "";
		}
		
		if (settings.getPlayByeAudioFile() != null)
		{
			this.settings.setPlayByeAudioFile(processFile(settings.getPlayByeAudioFile(), path));
		}
		
		if (settings.getRecordDirectory() != null)
		{
			String recordDirectory = getAbsolutePath(path, settings.getRecordDirectory());
			this.settings.setRecordDirectory(recordDirectory);
		}
		
		// An account without its own play files inherits the settings' list, which was already
		// processed above.
		if (account.getPlayAudioFile() != null)
		{
			files = account.getPlayAudioFile().split(";");
			for (int i = 0; i < files.length; i++)
			{
				out += processFile(files[i], path);
				
				if (i != files.length - 1)
					out += ";";
			}
			this.account.setPlayAudioFile(out);
			out = "";
		}
		else
		{
			this.account.setPlayAudioFile(this.settings.getPlayAudioFile());
		}
		
		// Bye files are resolved at each level but are not inherited from settings or account.
		if (account.getPlayByeAudioFile() != null)
		{
			this.account.setPlayByeAudioFile(processFile(account.getPlayByeAudioFile(), path));
		}
		
		if (account.getRecordDirectory() != null)
		{
			String recordDirectory = getAbsolutePath(path, account.getRecordDirectory());
			this.account.setRecordDirectory(recordDirectory);
		}
		else
		{
			this.account.setRecordDirectory(this.settings.getRecordDirectory());
		}
		
		// Profiles without their own play file or record directory take the account's processed
		// values, and their own values are resolved against the base path.
		for (Profile profile: this.account.getProfiles())
		{
			String inputFile = profile.getPlayAudioFile();
			
			if (inputFile == null)
			{
				profile.setPlayAudioFile(this.account.getPlayAudioFile());
			}
			else
			{
				files = profile.getPlayAudioFile().split(";");
				for (int i = 0; i < files.length; i++)
				{
					out += processFile(files[i], path);
					
					if (i != files.length - 1)
						out += ";";
				}
				profile.setPlayAudioFile(out);
				out = "";
			}
			
			inputFile = profile.getPlayByeAudioFile();
			if (inputFile != null)
			{
				profile.setPlayByeAudioFile(processFile(inputFile, path));
			}
			
			inputFile = profile.getPlayMiddleAudioFile();
			// A middle file is resolved and decoded only for ECHO accounts; for other types it
			// stays as configured.
			if (inputFile != null && account.getType().equalsIgnoreCase(NAME_ECHOSERVICE))
			{
				profile.setPlayMiddleAudioFile(processFile(inputFile, path));
			}
			
			if (profile.getRecordDirectory() == null)
			{
				profile.setRecordDirectory(this.account.getRecordDirectory());
			}
			else
			{
				profile.setRecordDirectory(getAbsolutePath(path, profile.getRecordDirectory()));
			}
			
			// If the account is of AutoAttendant type and there's an autoattendant,
			// process its sound files, check the go-to targets and prepare the record directories
			if (this.account.getType().equalsIgnoreCase(NAME_AUTOATTENDANT) && profile.getAutoAttendant() != null)
			{
				AutoAttendant aa = profile.getAutoAttendant();
				
				for (Item item: aa.getItems())
				{
					for (Action a: item.getActions())
					{
						for (Task t: a.getTasks())
						{
							if (t instanceof PlayFileTask)
							{
								PlayFileTask pft = (PlayFileTask)t;
								
								files = pft.getPlayAudioFile().split(";");
								for (int i = 0; i < files.length; i++)
								{
									out += processFile(files[i], path);
									
									if (i != files.length - 1)
										out += ";";
								}
								pft.setPlayAudioFile(out);
								out = "";
							}
							else if (t instanceof GoToTask)
							{
								GoToTask gtt = (GoToTask)t;
								// "%self%" is accepted as a target without any lookup; every other
								// target must name an existing item, or construction fails.
								if (!gtt.getGoTo().equalsIgnoreCase("%self%"))
								{
									if (!aa.containsItem(gtt.getGoTo()))
										throw new IOException("Non existing section ");
								}
							}
							else if (t instanceof RecordFileTask)
							{
								RecordFileTask rft = (RecordFileTask)t;
								String file = rft.getAudioFile();
								
								// File names of records must be converted to .wav
								file = file.replace(".mp3", ".wav");
								rft.setAudioFile(file);
								
								// The record file name may contain subfolders, so the folder is
								// everything before the last "/" of directory + "/" + file.
								String dir = profile.getRecordDirectory() + "/" + file;
								dir = dir.substring(0, dir.lastIndexOf("/"));
								
								System.out.println("recording path = " + dir);
								File recordingPath = new File(dir);
								// The folder is created ahead of time so that recording can write
								// into it later.
								if (!recordingPath.exists())
								{
									recordingPath.mkdirs();
								}
							}
						}
					}
				}
			}
		}
	}
	
	public Settings getSettings() 
	{
		return settings;
	}

	public Account getAccount() 
	{
		return account;
	}
	
	/**
	 * Keys are compared case-insensitively, so "lamedestination" and "lameDestination" both match.
	 * An unknown key, or a "name" request with an unknown account type, returns null.
	 */
	public String getValue(String key)
	{
		String result = null;
		
		if (key.equalsIgnoreCase("path"))
		{
			result = settings.getPath();
		}
		else if (key.equalsIgnoreCase("lameDestination"))
		{
			result = settings.getLameDestination();
		}
		else if (key.equalsIgnoreCase("registrar"))
		{
			result = account.getServer();
		}
		else if (key.equalsIgnoreCase("proxy"))
		{
			result = account.getProxy();
		}
		else if (key.equalsIgnoreCase("username"))
		{
			result = account.getUser();
		}
		else if (key.equalsIgnoreCase("password"))
		{
			result = account.getPassword();
		}
		else if (key.equalsIgnoreCase("name"))
		{
			if (account.getType().equalsIgnoreCase(NAME_VOICEMAIL))
				result = DEFAULT_VOICEMAIL_NAME;
			else if (account.getType().equalsIgnoreCase(NAME_ECHOSERVICE))
				result = DEFAULT_ECHOSERVICE_NAME;
			else if (account.getType().equalsIgnoreCase(NAME_AUTOATTENDANT))
				result = DEFAULT_AUTOATTENDANT_NAME;
		}
		
		return result;
	}
	
	/**
	 * Only profiles active now are tested, in list order, and the first one whose header address
	 * matches its regex is returned; null means no profile applies.
	 */
	public Profile getProfile(Request request)
	{	
		List<Profile> list = getProfilesForNow();

		// Compare each profile to request parameters
		System.out.println("there are " + list.size() + " applicable profiles");
		for (Profile profile: list)
		{
			String regex = profile.getRegex();
			if (regex == null)
				regex = DEFAULT_PROFILE_REGEX;
			
			// A regex is written as "Header: pattern"; the default "To: .*" takes the To address
			// and matches any value.
			String headerName = regex.substring(0, regex.indexOf(":"));
			regex = regex.substring(regex.indexOf(":") + 1, regex.length());
			regex = regex.trim();

			// Only To, From and Contact headers are looked up; any other header name leaves the
			// address null.
			Address address = null;
			if (headerName.equalsIgnoreCase("to"))
			{
				ToHeader to = (ToHeader) request.getHeader(headerName);
				address = to.getAddress();
			}
			else if (headerName.equalsIgnoreCase("from"))
			{
				FromHeader from = (FromHeader) request.getHeader(headerName);
				address = from.getAddress();
			}
			else if (headerName.equalsIgnoreCase("contact"))
			{
				ContactHeader contact = (ContactHeader) request.getHeader(headerName);
				address = contact.getAddress();
			}
			
			String extractedAddress = MessageUtilities.extractAddress(address);
			// String.matches must match the whole extracted address, not only part of it.
			if (extractedAddress.matches(regex))
			{
				System.out.println("the address matches the regular expression");
				return profile;
			}
			else
			{
				System.out.println("the address does not match the regular expression");
			}
		}
		
		return null;
	}

	/**
	 * A profile time is "days range", for example "Mo,Tu,We 8:00-17:30". A profile is kept when
	 * today is one of its days and the current time falls in the range with both ends included.
	 * Profiles with out-of-range hours or minutes are skipped.
	 */
	private List<Profile> getProfilesForNow()
	{
		List<Profile> list = account.getProfiles();
		List<Profile> selectedProfiles = new LinkedList<Profile>();
		
		for (Profile profile: list)
		{
			String time = profile.getTime();
			if (time == null)
				time = DEFAULT_PROFILE_TIME;
			
			// Splitting on a single space requires exactly one space between the day list and the
			// range.
			String[] timeParts = time.split("\\ ");
			time = timeParts[1];
	
			// The clock is read again for each profile, so the current time is used at each check.
			Calendar c = Calendar.getInstance();
			int today = c.get(Calendar.DAY_OF_WEEK);
			
			String[] days = timeParts[0].split(",");
			
			if (!isDayToday(days, today))
				continue;
			
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			
			String from = time.split("-")[0];
			String to = time.split("-")[1];
			
			int fromHour = Integer.parseInt(from.split(":")[0]);
			int toHour = Integer.parseInt(to.split(":")[0]);
			
			int fromMinute = Integer.parseInt(from.split(":")[1]);
			int toMinute = Integer.parseInt(to.split(":")[1]);

			if (!isValidTime(fromHour, fromMinute))
				continue;
			if (!isValidTime(toHour, toMinute))
				continue;
			
			// With 8:00-17:30, 12:10 passes the hour test; 8:00 passes on the from-minute test;
			// 17:45 fails because 45 > 30.
			if (fromHour <= toHour)
			{
				if (hour > fromHour && hour < toHour)
				{
					selectedProfiles.add(profile);
					continue;
				}
				
				if (hour == fromHour)
				{
					if (minute >= fromMinute)
					{
						selectedProfiles.add(profile);
					}
				}
				else if(hour == toHour)
				{
					if (minute <= toMinute)
					{
						selectedProfiles.add(profile);
					}
				}
			}
			else
			{
				// The time range wraps over midnight
				if (hour > fromHour || hour < toHour)
				{
					selectedProfiles.add(profile);
					continue;
				}
					
				// Boundary hours of a range that wraps midnight: with 22:30-6:15, 22:40 is kept,
				// 22:20 is not, and 6:15 is kept.
				if (hour == fromHour)
				{
					if (minute >= fromMinute)
					{
						selectedProfiles.add(profile);
					}
				}
				else if(hour == toHour)
				{
					if (minute <= toMinute)
					{
						selectedProfiles.add(profile);
					}
				}
			}
		}
		return selectedProfiles;
	}
	
	/**
	 * Two-letter codes are mapped to Calendar day constants without regard to case. An
	 * unrecognised code leaves day at its previous value, and the result is true if any entry
	 * equals today.
	 */
	private boolean isDayToday(String[] days, int today)
	{
		int day = -1;
		boolean isDayToday = false;
		
		for (int i = 0; i < days.length; i++)
		{
			if (days[i].equalsIgnoreCase("mo"))
				day = Calendar.MONDAY;
			else if (days[i].equalsIgnoreCase("tu"))
				day = Calendar.TUESDAY;
			else if (days[i].equalsIgnoreCase("we"))
				day = Calendar.WEDNESDAY;
			else if (days[i].equalsIgnoreCase("th"))
				day = Calendar.THURSDAY;
			else if (days[i].equalsIgnoreCase("fr"))
				day = Calendar.FRIDAY;
			else if (days[i].equalsIgnoreCase("sa"))
				day = Calendar.SATURDAY;
			else if (days[i].equalsIgnoreCase("su"))
				day = Calendar.SUNDAY;

			if (day == today)
			{
				isDayToday = true;
			}
		}
		return isDayToday;
	}
	
	/**
	 * Accepts hours 0–23 and minutes 0–59; for example 24:00 is rejected and its profile skipped.
	 */
	private boolean isValidTime(int hour, int minute)
	{
		if (hour > 23)
			return false;
		else if (hour < 0)
			return false;
		else if (minute > 59)
			return false;
		else if (minute < 0)
			return false;
		return true;
	}
	
	/**
	 * Non-.mp3 names are returned unchanged. For an .mp3 the result is the same path with ".wav"
	 * in place of ".mp3", decoded by the codec unless that .wav already exists.
	 */
	private String decodeMp3File(String inputFile) throws IOException
	{
		if (!inputFile.endsWith(".mp3"))
			return inputFile;
		
		// .mp3 encoded files must be decoded and separate .wav file must be created
		int index = inputFile.lastIndexOf("/");
		// The codec works in the file's own folder when the name has a "/", and otherwise in the
		// base path.
		String workingDir = this.getValue("path");
		if (index != -1)
		{
			workingDir = inputFile.substring(0, index);
		}
		
		Mp3Codec codec = new Mp3Codec(this.getValue("lamedestination"), workingDir);
		
		String outputFile = inputFile.replace(".mp3", ".wav");
		
		File wavFile = new File(outputFile);
		// An existing .wav is reused as-is, so decoding happens only once across restarts.
		if (wavFile.exists())
			return outputFile;
		
		int code = codec.decode(inputFile, outputFile);
		// A return code of 0 is the only one treated as success; any other code aborts
		// configuration with an IOException.
		if (code == 0)
		{
			return outputFile;
		}
		else
		{
			throw new IOException("Unable to convert mp3 to WAVE");
		}
	}
	
	/**
	 * Returns the absolute name of the file that will be played.
	 */
	private String processFile(String inputFile, String path) throws IOException
	{
		inputFile = getAbsolutePath(path, inputFile);
		
		String outputFile = null;
		// A name with placeholders depends on the call, so no concrete file exists to decode yet;
		// only its extension is switched to the .wav form.
		if (inputFile.contains(CALLEE_EMAIL_VARIABLE) || 
			inputFile.contains(CALLEE_ALIAS_VARIABLE) || 
			inputFile.contains(CALLEE_DOMAIN_VARIABLE) ||
			inputFile.contains(TIME_VARIABLE) ||
			inputFile.contains(CALLER_EMAIL_VARIABLE) || 
			inputFile.contains(CALLER_ALIAS_VARIABLE) || 
			inputFile.contains(CALLER_DOMAIN_VARIABLE))
		{
			outputFile = inputFile.replace(".mp3", ".wav");
		}
		else
		{
			outputFile = decodeMp3File(inputFile);
		}
		
		return outputFile;
	}
	
	/**
	 * Returns true only on Windows and only for paths that start with a drive letter, colon and
	 * "/", such as "C:/app".
	 */
	private static boolean isAbsolutePath(String path)
	{
		if (osName.indexOf("Windows") >= 0)
		{
			String regex = "^[a-zA-Z]:/.*";
			if (path.matches(regex))
			{
				return true;
			}
			else
				return false;
		}
		
		return false;
	}
	
	/**
	 * Joins base path and file with exactly one "/" between them and drops a trailing "/". For
	 * example, "C:/app/" + "/data/" gives "C:/app/data". Backslashes are normalised first, and an
	 * already absolute file is returned unchanged.
	 */
	private static String getAbsolutePath(String path, String file) 
	{
		file = file.replaceAll("\\\\", "/");
		
		if (isAbsolutePath(file))
			return file;
		
		String result = null;
		
		if (path.endsWith("/"))
		{
			if (file.startsWith("/"))
				result = path.substring(0, path.length() - 1) + file;
			else
				result = path + file;
		}
		else 
		{
			if (file.startsWith("/"))
				result = path + file;
			else
				result = path + "/" + file;
		}
		
		if (result.endsWith("/"))
		{
			result = result.substring(0, result.length() - 1);
		}
		
		return result;
	}
	
	/**
	 * Prints the derived base path, several joined paths and one filled template, as a manual
	 * check of the static helpers.
	 */
	public static void main(String[] args)
	{
		String path = null;
		if (path == null || path.length() == 0)
		{
			String pathToJar = new File(".").getAbsolutePath();
			System.out.println(pathToJar);
			path = pathToJar.substring(0, pathToJar.lastIndexOf("."));
		}
		
		path = path.replaceAll("\\\\", "/");
		System.out.println(path);
		System.out.println(Configuration.isAbsolutePath(path));
		
		String recordPath = "/data/";
		String res = getAbsolutePath(path, recordPath);
		System.out.println(res);
		
		recordPath = "data";
		res = getAbsolutePath(path, recordPath);
		System.out.println(res);
		
		recordPath = "data/asdfasd.mp3";
		res = getAbsolutePath(path, recordPath);
		System.out.println(res);
		
		// Sample message template that uses the callee email, caller alias and domain, and two
		// time patterns.
		String body = "V dob\u011b nedostupnosti va\u0161\u00ed adresy %callee_email% byla zaznamen\u00e1na hlasov\u00e1 zpr\u00e1va od %caller_alias% @ %caller_domain%. V %time dd.MM.yyyy% ve %time HH:mm% hodin.";
		String toAddress = "test1@test.cz";
		String fromAddress = "test3@test.cz";
		
		String result = Configuration.replaceVariablesInText(body, toAddress, fromAddress, new Date());
		System.out.println(result);
	}
}
