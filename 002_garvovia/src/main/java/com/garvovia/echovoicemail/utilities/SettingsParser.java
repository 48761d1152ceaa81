/*
 * Builds an in-memory configuration tree from an XML settings file using SAX callbacks: each start
 * tag creates the matching tag or task object, and each end tag stores the collected text in
 * whichever object is currently open. Several fields hold the object being built at each nesting
 * level (account, profile, mail, auto attendant, item, action, record/copy/executable task). A set
 * of inside flags decides where shared element names such as path, playaudiofile or dtmf are
 * routed. Callers construct the parser, call parseFile, then read the result with getSettingsTag.
 */
package com.garvovia.echovoicemail.utilities;

import com.garvovia.echovoicemail.configuration.AccountTag;
import com.garvovia.echovoicemail.configuration.AutoAttendantTag;
import com.garvovia.echovoicemail.configuration.ItemTag;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.configuration.SendMailTag;
import com.garvovia.echovoicemail.configuration.SettingsTag;
import com.garvovia.echovoicemail.configuration.actions.Action;
import com.garvovia.echovoicemail.configuration.actions.conditions.BusyCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.DtmfCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.TimeoutCondition;
import com.garvovia.echovoicemail.configuration.actions.tasks.CallUrlTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.CopyFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.DeleteFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.GoToTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.PlayFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RecordFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RunExecutableTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.SilenceTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.TransferTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SettingsParser extends DefaultHandler
{
	/**
	 * Built once in the constructor and reused by every parseFile call, with this object as the
	 * handler.
	 */
	private SAXParser		saxParser;						// SAX parser
	
	private SettingsTag		settingsTag;					// Main tag, created at the start of the document
	private AccountTag		accountTag;						// Account tag. There can be more than one
	private ProfileTag		profileTag;						// Profile tag. There can be more than one within an account
	private SendMailTag		sendMailTag;					// Mail tag. Has mail attributes.
	private AutoAttendantTag autoAttendantTag;
	private ItemTag itemTag;
	/**
	 * The action being built; conditions and tasks read before its end tag attach to it. It then
	 * goes to the current item or, outside any item, to the auto attendant as a global rule.
	 */
	private Action action;
	/**
	 * Open between the recordaudiofile start and end tags; path, dtmf, timeout and crop elements
	 * inside it configure this task.
	 */
	private RecordFileTask recordTask;
	private CopyFileTask copyTask;
	private RunExecutableTask runExecutableTask;
	
	private String 			content;						// Generic node's content
	private StringBuffer 	stringBuffer;					// Needed to read from characters(char[],int,int)
	
	private boolean			insideAccount = false;				// True iff any node is inside an account tag
	private boolean			insideProfiles = false;				// True iff any node is inside a profiles tag
	private boolean			insideAutoAttendant = false;
	private boolean			insideItem = false;
	/**
	 * While true, path sets the record task's audio file instead of the settings path, and dtmf or
	 * timeout become the record task's end condition instead of the action's condition.
	 */
	private boolean			insideRecordAudio = false;
	
	/**
	 * Decides which item is marked root: true at each autoattendant start, cleared by the first
	 * item.
	 */
	private boolean 		isFirstItem = true;
	
	public SettingsParser() throws ParserConfigurationException, SAXException
	{
		// Set up XML parser, without resolving external entities
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// Turning off both external entity features keeps the parser from loading external general
		// or parameter entities named in the file.
		saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxParser = saxParserFactory.newSAXParser();
	}
	
	/**
	 * 
	 * @param fileLocation Path of the settings file
	 * @throws IOException
	 * @throws SAXException
	 */
	public void parseFile(String fileLocation) throws IOException, SAXException
	{
		// Parse file
		File file = new File(fileLocation);
		// Try-with-resources closes the stream whether parsing finishes or throws; a missing file
		// surfaces as an IOException before any callback runs.
		try (InputStream inputStream = new FileInputStream(file))
		{
			saxParser.parse(inputStream,this);
		}
	}
	
	/**
	 * 
	 * @return Read SettingsTag
	 */
	public SettingsTag getSettingsTag()
	{
		// Null until a document has started parsing; after parseFile returns it holds the tree
		// built from that file.
		return settingsTag;
	}
	
	/* Parse callback functions */
	
	@Override
	public void startDocument() throws SAXException 
	{
		// A new root is created at each document start, so parsing another file replaces rather
		// than extends the previous result.
		settingsTag = new SettingsTag();
	}

	/**
	 * Nothing to finish here: each completed tag is attached to its parent when its own end tag
	 * arrives.
	 */
	@Override
	public void endDocument() throws SAXException 
	{
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException 
	{
		String eName = qName;
		
		// The buffer is replaced at every start tag, so at an end tag it holds only the text after
		// the most recent start tag. For a leaf such as <user>bob</user>, that text is exactly
		// "bob".
		stringBuffer = new StringBuffer();
		
		// Element names are matched on the qualified name, ignoring case, so <Account> and
		// <ACCOUNT> both match.
		if (eName.equalsIgnoreCase("account")) 		// new account
		{
			accountTag = new AccountTag();
			insideAccount = true;
		}
		else if (eName.equalsIgnoreCase("profiles")) 	// new profiles wrapper
		{
			insideProfiles = true;
		}
		else if (eName.equalsIgnoreCase("profile")) 	// new profile
		{
			profileTag = new ProfileTag();
		}
		else if (eName.equalsIgnoreCase("sendmail"))	// new sendMail
		{
			sendMailTag = new SendMailTag();
		}
		else if (eName.equalsIgnoreCase("autoattendant"))		// new AutoAttendant
		{
			autoAttendantTag = new AutoAttendantTag();
			insideAutoAttendant = true;
			isFirstItem = true;
		}
		else if (eName.equalsIgnoreCase("item"))								// new Item
		{
			itemTag = new ItemTag();
			// isFirstItem is set back to true at each autoattendant start, so the first item of
			// every auto attendant is marked root.
			if (isFirstItem)
			{
				itemTag.setRoot(true);
			}
			// The id is taken from the first attribute by position, whatever that attribute is
			// named.
			String id = attrs.getValue(0);
			itemTag.setId(id);
			isFirstItem = false;
			insideItem = true;
		}
		else if (eName.equalsIgnoreCase("action"))							// new Action
		{
			action = new Action();
		}
		else if (eName.equalsIgnoreCase("busy"))						// New busy condition
		{
			// A busy condition carries no text, so it is set on the open action at its start tag.
			// This needs an action element to have started earlier.
			action.setCondition(new BusyCondition());
		}
		else if (eName.equalsIgnoreCase("recordaudiofile"))
		{
			insideRecordAudio = true;
			recordTask = new RecordFileTask();
		}
		else if (eName.equalsIgnoreCase("copyfile"))
		{
			copyTask = new CopyFileTask();
		}
		else if (eName.equalsIgnoreCase("executable"))
		{
			runExecutableTask = new RunExecutableTask();
		}
			
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{
		// Read before matching, so every branch below uses the text of the element that just
		// closed.
		content = stringBuffer.toString();
		String eName = qName;
		
		// The same element name serves two purposes: inside recordaudiofile it is the file to
		// record, anywhere else it is the global settings path.
		if (eName.equalsIgnoreCase("path"))
		{
			if (insideRecordAudio)
			{
				recordTask.setAudioFile(content);
			}
			else
			{
				settingsTag.setPath(content);
			}
		}
		else if (eName.equalsIgnoreCase("lamedestination")) // lame path
		{
			settingsTag.setLameDestination(content);
		}
		else if (eName.equalsIgnoreCase("playaudiofile")) // startup audio file
		{
			// The checks run from innermost to outermost scope. Inside an auto attendant the file
			// becomes a play task on the open action; otherwise it goes to the profile, then the
			// account, then the global settings.
			if (insideAutoAttendant)
			{
				PlayFileTask task = new PlayFileTask();
				task.setPlayAudioFile(content);
				action.addTask(task);
			}
			else if (insideProfiles)
			{
				profileTag.setPlayAudioFile(content);
			}
			else if (insideAccount)
			{
				accountTag.setPlayAudioFile(content);
			}
			else
			{
				settingsTag.setPlayAudioFile(content);
			}
		}
		else if (eName.equalsIgnoreCase("playmiddleaudiofile")) // middle
		{
			if (insideProfiles)
			{
				profileTag.setPlayMiddleAudioFile(content);
			}
			else if (insideAccount)
			{
				accountTag.setPlayMiddleAudioFile(content);
			}
		}
		else if (eName.equalsIgnoreCase("playbyeaudiofile")) // bye
		{
			if (insideProfiles)
			{
				profileTag.setPlayByeAudioFile(content);
			}
			else if (insideAccount)
			{
				accountTag.setPlayByeAudioFile(content);
			}
			else
			{
				settingsTag.setPlayByeAudioFile(content);
			}
		}
		else if (eName.equalsIgnoreCase("recorddirectory")) // record directory
		{
			if (insideProfiles)
			{
				profileTag.setRecordDirectory(content);
			}
			else if (insideAccount)
			{
				accountTag.setRecordDirectory(content);
			}
			else
			{
				settingsTag.setRecordDirectory(content);
			}
		}
		else if (eName.equalsIgnoreCase("keeprecorddata")) // keep record data
		{
			boolean res;
			// Only the exact text "0" means false; "1", "yes" or even empty text all give true.
			// The value is then stored at the innermost open scope.
			if (content.equalsIgnoreCase("0"))
			{
				res = false;
			}
			else
			{
				res = true;
			}
			if (insideProfiles)
			{
				profileTag.setKeepRecordData(res);
			}
			else if (insideAccount)
			{
				accountTag.setKeepRecordData(res);
			}
			else
			{
				settingsTag.setKeepRecordData(res);
			}
		}

		
		else if (eName.equalsIgnoreCase("id"))
		{
			// Id, type, active, proxy, user and pass always go to the most recent account,
			// whatever element they sit inside.
			accountTag.setId(content);
		}
		else if (eName.equalsIgnoreCase("type"))
		{
			accountTag.setType(content);
		}
		else if (eName.equalsIgnoreCase("active"))
		{
			boolean res;
			if (content.equalsIgnoreCase("0"))
			{
				res = false;
			}
			else
			{
				res = true;
			}
			accountTag.setActive(res);
		}
		else if (eName.equalsIgnoreCase("server"))
		{
			// Outside profiles this is the account's server; inside profiles it is the mail server
			// of the sendmail block being built.
			if (!insideProfiles) 	// Account server
			{
				accountTag.setServer(content);
			}
			else				// Profile server
			{
				sendMailTag.setServer(content);
			}
		}
		else if (eName.equalsIgnoreCase("proxy"))
		{
			accountTag.setProxy(content);
		}
		else if (eName.equalsIgnoreCase("user"))
		{
			accountTag.setUser(content);
		}
		else if (eName.equalsIgnoreCase("pass"))
		{
			accountTag.setPassword(content);
		}
		else if (eName.equalsIgnoreCase("description"))
		{
			// Inside an auto attendant the description labels the current action; elsewhere it
			// describes the account.
			if (insideAutoAttendant)
			{
				action.setDescription(content);
			}
			else
			{
				accountTag.setDescription(content);
			}
			
		}
		else if (eName.equalsIgnoreCase("regex"))
		{
			profileTag.setRegex(content);
		}
		else if (eName.equalsIgnoreCase("time"))
		{
			profileTag.setTime(content);
		}
		else if (eName.equalsIgnoreCase("from"))
		{
			sendMailTag.setFrom(content);
		}
		else if (eName.equalsIgnoreCase("to"))
		{
			sendMailTag.setTo(content);
		}
		else if (eName.equalsIgnoreCase("subject"))
		{
			sendMailTag.setSubject(content);
		}
		else if (eName.equalsIgnoreCase("body"))
		{
			sendMailTag.setBody(content);
		}
		else if (eName.equalsIgnoreCase("html"))
		{
			boolean res;
			if (content.equalsIgnoreCase("0"))
			{
				res = false;
			}
			else
			{
				res = true;
			}
			sendMailTag.setHtml(res);
		}
		else if (eName.equalsIgnoreCase("attachmentname"))
		{
			sendMailTag.setAttachmentName(content);
		}
		else if (eName.equalsIgnoreCase("sendmail"))
		{
			// The finished mail settings are attached to the profile that is currently open.
			profileTag.setSendMailTag(sendMailTag);
		}
		else if (eName.equalsIgnoreCase("maxcalltime"))
		{
			// Integer.parseInt throws NumberFormatException from this callback if the text is
			// empty or not a whole number; timeout, crop and silence behave the same way.
			profileTag.setMaxCallTime(Integer.parseInt(content));
		}
		else if (eName.equalsIgnoreCase("profile")) // End of profile, add profile to account
		{
			// A profile is added to the account only when its end tag arrives, so all of its
			// settings are already in place.
			accountTag.addProfileTag(profileTag);
		}
		else if (eName.equalsIgnoreCase("account")) // End of account, add account to root
		{
			settingsTag.addAccountTag(accountTag);
			insideAccount = false;
		}
		else if (eName.equalsIgnoreCase("profiles")) // End of profiles, but still in account
		{
			// Clearing this flag sends later shared elements back to account scope until the
			// account closes.
			insideProfiles = false;
		}
		else if (eName.equalsIgnoreCase("autoattendant")) // End of auto attendant
		{
			insideAutoAttendant = false;
			// The whole auto attendant, including all its items and global rules, is attached to
			// the current profile.
			profileTag.setAutoAttendantTag(autoAttendantTag);
		}
		else if (eName.equalsIgnoreCase("item"))	// end of item
		{
			insideItem = false;
			autoAttendantTag.addItemTag(itemTag);
		}
		else if (eName.equalsIgnoreCase("action")) // end of action
		{
			// An action between an item's start and end tags belongs to that item; an action
			// elsewhere in the auto attendant becomes a global rule.
			if (insideItem)
			{
				itemTag.addAction(action);
			}
			else
			{
				autoAttendantTag.addGlobalRule(action);
			}
		}
		else if (eName.equalsIgnoreCase("dtmf")) // condition for dtmf
		{
			DtmfCondition cond = new DtmfCondition();
			cond.setDtmf(content);
			// A dtmf element inside recordaudiofile ends the recording; anywhere else it is the
			// trigger condition of the open action.
			if (insideRecordAudio)
			{
				recordTask.setEndCondition(cond);
			}
			else
			{
				action.setCondition(cond);
			}
		}
		else if (eName.equalsIgnoreCase("goto")) // go to
		{
			GoToTask task = new GoToTask();
			task.setGoTo(content);
			action.addTask(task);
		}
		else if (eName.equalsIgnoreCase("timeout")) // condition to timeout
		{
			TimeoutCondition cond = new TimeoutCondition();
			cond.setTimeout(Integer.parseInt(content));
			if (insideRecordAudio)
			{
				recordTask.setEndCondition(cond);
			}
			else
			{
				action.setCondition(cond);
			}
		}
		else if (eName.equalsIgnoreCase("transfer")) // transfer
		{
			TransferTask task = new TransferTask();
			task.setUri(content);
			action.addTask(task);
		}

		else if (eName.equalsIgnoreCase("recordaudiofile")) // end of record audio file
		{
			// The record task joins the open action only at its end tag, after its path, crop and
			// end condition have been set.
			action.addTask(recordTask);
			insideRecordAudio = false;
		}
		else if (eName.equalsIgnoreCase("crop"))
		{
			recordTask.setCropTime(Integer.parseInt(content));
		}
		else if (eName.equalsIgnoreCase("deletefile"))
		{
			DeleteFileTask deleteTask = new DeleteFileTask();
			deleteTask.setFileToDelete(content);
			action.addTask(deleteTask);
		}
		else if (eName.equalsIgnoreCase("source"))
		{
			copyTask.setSourceFile(content);
		}
		else if (eName.equalsIgnoreCase("destination"))
		{
			copyTask.setDestinationFile(content);
		}
		else if (eName.equalsIgnoreCase("copyfile"))
		{
			// Source and destination are set on the copy task before this point, so it is added to
			// the action fully configured; the executable task follows the same pattern.
			action.addTask(copyTask);
		}
		else if (eName.equalsIgnoreCase("app"))
		{
			runExecutableTask.setExecutable(content);
		}
		else if (eName.equalsIgnoreCase("param"))
		{
			runExecutableTask.setParameters(content);
		}
		else if (eName.equalsIgnoreCase("executable"))
		{
			action.addTask(runExecutableTask);
		}
		
		else if (eName.equalsIgnoreCase("callurl")) // call url
		{
			CallUrlTask cut = new CallUrlTask();
			cut.setUrl(content);
			action.addTask(cut);
		}
		else if (eName.equalsIgnoreCase("silence"))  // silence
		{
			SilenceTask st = new SilenceTask();
			// The element text is parsed as an integer and stored as the silence length in
			// milliseconds.
			st.setMilliseconds(Integer.parseInt(content));
			action.addTask(st);
		}
		
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		// SAX may split one text node across several calls, so pieces are appended rather than
		// assigned. For example, "abc" may arrive as "ab" followed by "c".
		stringBuffer.append(ch, start, length);						// Gradual reading from XML content data
	}
	
	/**
	 * Command-line check: it parses a fixed file and prints the settings, the first account and
	 * that account's first profile.
	 */
	public static void main(String[] args) 
	{
		SettingsParser parser = null;
		
		try
		{
			parser = new SettingsParser();
		} 
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
			parser.parseFile("U:/example/java/echo-voicemail-service/settings.xml");
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch (SAXException e) 
		{
			e.printStackTrace();
		}
		
		// The get(0) calls below throw IndexOutOfBoundsException if the file has no account, or if
		// the first account has no profile.
		SettingsTag s = parser.getSettingsTag();
		System.out.println(s.toString());
		System.out.println(s.getAccountTags().get(0).toString());
		System.out.println(s.getAccountTags().get(0).getProfileTags().get(0).toString());
	}
}
