/*
 * Reads an XML file of event elements into a list of ConferenceEvent objects using SAX. parseFile
 * builds a parser with external entities and external DTD loading turned off, then feeds the file
 * to one shared handler. At each event start tag the handler creates a new event typed
 * "conference". It copies the text of each known child tag into that event when the tag closes,
 * and appends the event to the result list when the event tag closes. The builder, current event
 * and result list are static fields shared by every call, so two parses must not run at the same
 * time.
 */
package com.garvovia.echovoicemail.conference.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EventTagParser extends DefaultHandler 
{
	private static SAXParserFactory m_saxParserFactory;
	private static SAXParser m_saxParser;
	/**
	 * Collects the character data of the element being read; it is replaced at every start tag.
	 */
	private static StringBuilder m_stringBuilder;
	private static String m_content;
	/**
	 * The event being filled; it is set at each event start tag and written by every child end
	 * tag.
	 */
	private static ConferenceEvent conferenceEvent;
	private static LinkedList<ConferenceEvent> conferences;
	
	public static List<ConferenceEvent> parseFile(File file) throws ParserConfigurationException, SAXException, IOException
	{
		m_saxParserFactory = SAXParserFactory.newInstance();
		// Do not resolve external entities or DTDs
		m_saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		m_saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		m_saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		m_saxParser = m_saxParserFactory.newSAXParser();
		
		try (InputStream inputStream = new FileInputStream(file))
		{
			// A fresh list per call, so lists already returned to callers are not appended to.
			conferences = new LinkedList<ConferenceEvent>();
			m_saxParser.parse(inputStream, handler);
		}
		return conferences;
	}

	/**
	 * A single handler instance shared by all calls; it keeps its state only in the static fields
	 * above.
	 */
	static DefaultHandler handler = new DefaultHandler() 
	{
		@Override
		public void startDocument() throws SAXException {}

		@Override
		public void endDocument() throws SAXException {}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException 
		{
			String element = qName;
			// Resetting here means each end tag sees only the text since the latest start tag; for
			// <mode>audio</mode> that is exactly "audio".
			m_stringBuilder = new StringBuilder();
			if (element.equalsIgnoreCase("event"))
			{
				conferenceEvent = new ConferenceEvent();
				conferenceEvent.setType("conference");
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
		{
			m_content=m_stringBuilder.toString();
			String element = qName;
			
			if (element.equalsIgnoreCase("dtstart"))
			{
				// Empty text is stored as null, here and in the other string fields below.
				conferenceEvent.setDtstart(m_content.equals("")?null:m_content);
			}
			else if (element.equalsIgnoreCase("dtend"))
			{
				conferenceEvent.setDtend(m_content.equals("")?null:m_content);
			}
			else if (element.equalsIgnoreCase("id"))
			{
				// Empty text passes null to Integer.parseInt, which throws NumberFormatException
				// and stops the parse; text "42" sets ID 42.
				conferenceEvent.setID(Integer.parseInt(m_content.equals("")?null:m_content));
			}
			else if (element.equalsIgnoreCase("created-by"))
			{
				conferenceEvent.setCreatedBy(m_content.equals("")?null:m_content);
			}
			else if (element.equalsIgnoreCase("mode"))
			{
				conferenceEvent.setMode(m_content.equals("")?null:m_content);
			}
			else if (element.equalsIgnoreCase("status"))
			{
				conferenceEvent.setStatus(m_content.equals("")?null:m_content);
			}
			else if (element.equalsIgnoreCase("url"))
			{
				conferenceEvent.setUrl(m_content.equals("")?null:m_content);
			}
			else if (element.equalsIgnoreCase("organizer"))
			{
				conferenceEvent.setOrganizer(m_content.equals("")?null:m_content);
			}
			else if (element.equalsIgnoreCase("created"))
			{
				conferenceEvent.setCreated(m_content.equals("")?null:m_content);
			}
			else if (element.equalsIgnoreCase("last-mod"))
			{
				conferenceEvent.setLastModified(m_content.equals("")?null:m_content);
			}
			else if (element.equalsIgnoreCase("summary"))
			{
				conferenceEvent.setSummary(m_content.equals("")?null:m_content);
			}
			else if (element.equalsIgnoreCase("active-before"))
			{
				// There is no null mapping here, so empty or non-numeric text throws
				// NumberFormatException.
				conferenceEvent.setActiveBefore(Integer.parseInt(m_content));
			}
			else if (element.equalsIgnoreCase("started"))
			{
				// Only the exact text 0 clears the flag; "1", "yes" and even empty text all count
				// as started.
				conferenceEvent.setStarted(!m_content.equalsIgnoreCase("0"));
			}
			else if (element.equalsIgnoreCase("event"))
			{
				// An event reaches the list only when its closing tag is seen; tags matched by no
				// branch are ignored.
				conferences.add(conferenceEvent);
			}
		}
		
		@Override
		public void characters(char ch[], int start, int length) throws SAXException 
		{
			// SAX may deliver one text node in several chunks, so chunks are appended rather than
			// assigned.
			m_stringBuilder.append(ch, start, length);
		}
	};
}
