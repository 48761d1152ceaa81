/*
 * Turns one XML action string into an Action object, using SAX callbacks that run while the
 * constructor parses. startElement creates the Action and the multi-part tasks (record, copy and
 * executable). endElement fills the parts in from element text and adds finished tasks to the
 * Action. characters collects that text. Tags are matched by qualified name, ignoring case, and
 * unknown elements are skipped. The result is ready through getAction as soon as construction
 * returns.
 */
package com.garvovia.echovoicemail.utilities;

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

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ActionParser extends DefaultHandler{

	private SAXParser saxParser;
	/**
	 * Text buffer, replaced at every start tag, so in endElement it holds only the text seen since
	 * the most recent opening tag.
	 */
	private StringBuilder sb;
	
	private String content;
	/**
	 * Built when an action tag opens; every condition and task element after that writes into it.
	 * Those elements need the action tag to come first.
	 */
	private Action action;
	/**
	 * Partially built tasks that stay open across child elements until their closing tag adds them
	 * to the action.
	 */
	private RecordFileTask recordTask;
	private CopyFileTask copyTask;
	private RunExecutableTask runExecutableTask;
	
	/**
	 * All parsing happens here, and a malformed document or a non-numeric timeout or silence value
	 * fails the constructor. For example, `<action><dtmf>1</dtmf><goto>menu</goto></action>`
	 * yields a DtmfCondition with "1" and one GoToTask with "menu".
	 */
	public ActionParser(String action) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// do not resolve external entities
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxParser = spf.newSAXParser();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(action));
		// Passing this handler routes every SAX event into the callbacks below, which fill the
		// fields above.
		saxParser.parse(is,this);
	}
	
	/**
	 * Null if the input had no action element. If the input had several, the last one is returned.
	 */
	public Action getAction(){
		return action;
	}
	
	@Override
	public void startDocument() throws SAXException {
		
	}
	
	@Override
	public void endDocument() throws SAXException {
		
	}
	
	/**
	 * Handles only elements whose objects must exist before their children are read; leaf elements
	 * are handled on close.
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
		
		String eName = qName;
		// Resetting here keeps text from earlier elements out of the next element's content.
		sb = new StringBuilder();
		 if(eName.equalsIgnoreCase("action")){
			action = new Action();
		}else if(eName.equalsIgnoreCase("busy")){
			action.setCondition(new BusyCondition());
		
		}else if(eName.equalsIgnoreCase("recordaudiofile")){
			recordTask = new RecordFileTask();
		 
		}else if(eName.equalsIgnoreCase("copyfile")){
			copyTask = new CopyFileTask();
		 
		}else if(eName.equalsIgnoreCase("executable")){
			runExecutableTask = new RunExecutableTask();
		}

	}
	
	/**
	 * Leaf elements become conditions or tasks from their collected text, and closing a container
	 * tag adds its finished task to the action.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		content = sb.toString();
		String eName = qName;
		if(eName.equalsIgnoreCase("dtmf")){
			DtmfCondition condition = new DtmfCondition();
			condition.setDtmf(content);
			action.setCondition(condition);
			
		}else if(eName.equalsIgnoreCase("goto")){
			GoToTask task = new GoToTask();
			task.setGoTo(content);
			action.addTask(task);
			 
		}else if(eName.equalsIgnoreCase("timeout")){
			TimeoutCondition condition = new TimeoutCondition();
			// Integer.parseInt does not trim, so " 5 " with surrounding whitespace throws
			// NumberFormatException and stops the parse.
			condition.setTimeout(Integer.parseInt(content));
			action.setCondition(condition);

		}else if(eName.equalsIgnoreCase("playaudiofile")){
			PlayFileTask task = new PlayFileTask();
			task.setPlayAudioFile(content);
			action.addTask(task);
			
		}else if(eName.equalsIgnoreCase("transfer")){
			TransferTask task = new TransferTask();
			task.setUri(content);
			action.addTask(task);
			
		}else if(eName.equalsIgnoreCase("recordaudiofile")){
			action.addTask(recordTask);
			
		}else if(eName.equalsIgnoreCase("deletefile")){
			DeleteFileTask task = new DeleteFileTask();
			task.setFileToDelete(content);
			action.addTask(task);
			
		}else if(eName.equalsIgnoreCase("source")){
			// Source, destination, app and param only set fields on the task their enclosing
			// container opened; the container's closing tag adds it.
			copyTask.setSourceFile(content);
			 
		}else if(eName.equalsIgnoreCase("destination")){
			copyTask.setDestinationFile(content);
			 
		}else if(eName.equalsIgnoreCase("copyfile")){
			action.addTask(copyTask);
			 
		}else if(eName.equalsIgnoreCase("app")){
			runExecutableTask.setExecutable(content);
			 
		}else if(eName.equalsIgnoreCase("param")){
			runExecutableTask.setParameters(content);
			 
		}else if(eName.equalsIgnoreCase("executable")){
			action.addTask(runExecutableTask);
			 
		}else if(eName.equalsIgnoreCase("callurl")){
			CallUrlTask cut = new CallUrlTask();
			cut.setUrl(content);
			action.addTask(cut);
			 
		}else if(eName.equalsIgnoreCase("silence")){
			SilenceTask st = new SilenceTask();
			st.setMilliseconds(Integer.parseInt(content));
			action.addTask(st);
			
		}
	}
	
	/**
	 * SAX may deliver one text node in several chunks, so the chunks are appended rather than
	 * assigned.
	 */
	@Override
	public void characters(char[] buf, int offset, int len) throws SAXException {
		sb.append(buf, offset, len);
	}

}
