/*
 * Reads typed configuration values out of XML elements for the settings classes that extend it.
 * Every getter goes through getValue, which evaluates the tag as an XPath expression against the
 * given element with one shared XPath instance and takes the text of the first match. Expected
 * getters throw SettingsException when that text is absent or cannot be parsed, while optional
 * getters fall back to the supplied default. Path and file getters also resolve the value against
 * the base path from Settings and ask FileUtilities to create it, so Settings must already hold
 * its path when they run.
 */
package com.garvovia.echovoicemail.configuration;

import com.garvovia.echovoicemail.audio.AudioSequence;
import com.garvovia.echovoicemail.utilities.FileUtilities;
import com.garvovia.shared.logs.ApplicationLogger;
import com.garvovia.shared.logs.LoggerHelper;

import java.util.LinkedList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SettingsBase
{

    
    /**
     * Static and shared by every subclass; it is built when the class loads, so ApplicationLogger
     * must be usable by then.
     */
    protected static LoggerHelper m_log = new LoggerHelper(ApplicationLogger.getInstance().getRootLogger());

    private static XPathFactory m_xpathFactory = XPathFactory.newInstance();
    /**
     * Built once and reused by getValue and getElementNodes for every evaluation.
     */
    private static XPath m_xpath = m_xpathFactory.newXPath();

    /**
     * Starts false and nothing in this class sets it to true, so setIsValid has to be called once
     * loading succeeds.
     */
    protected boolean m_isValid = false; 
    
    public boolean isValid()
    {
        return m_isValid;
    }
    
    public void setIsValid(boolean isValid)
    {
        m_isValid = isValid;
    }
    
    /**
     * Returns the node value of the first child of the first node the tag selects. For
     * <port>5060</port> with tag "port" this gives "5060". It gives null when the element is null,
     * nothing matches, the match has no children, the first child has no node value (for example a
     * nested element) or the value is empty. The text is not trimmed, and an invalid expression is
     * logged and also gives null.
     */
    private static String getValue(String tag, Element element)
    {
        String value = null;
        try
        {
            if (element != null)
            {
                NodeList nodes = (NodeList) m_xpath.evaluate(tag, element, XPathConstants.NODESET);
                if (nodes != null && nodes.getLength() > 0)
                {
                    NodeList nodesList = nodes.item(0).getChildNodes();
                    if (nodesList != null && nodesList.getLength() > 0)
                    {
                        Node node = nodesList.item(0);
                        if (node != null)
                        {
                            String nodeValue = node.getNodeValue();
                            // Just for sure that trimming was not completed
                            if (nodeValue != null && !nodeValue.isEmpty())
                            {
                                value = nodeValue;
                            }
                        }
                    }
                }
            }
        }
        catch (XPathExpressionException e)
        {
            m_log.doErrorLog("Unable to parse XML tag", e);
            value = null;
        }

        return value;
    }
    
    /**
     * A missing tag, an empty tag and a bad expression all reach here as null and become the same
     * SettingsException naming the tag.
     */
    protected static String getExpectedString(String tag, Element element)
    {
        String nodeValue;
        if ((nodeValue = getValue(tag, element)) == null) 
        {
            throw new SettingsException(String.format("Missing expected configuration value [%s]",tag));
        }
        return nodeValue;
    }
    
    /**
     * Text that Integer.parseInt rejects, such as " 25" with its untrimmed space, is logged by
     * parseIntValue and then raised as SettingsException.
     */
    protected static int getExpectedIntValue(String tag, Element element)
    {
        Integer value;
        if ((value = parseIntValue(getExpectedString(tag, element))) == null) 
        {
            throw new SettingsException(String.format("Invalid format of expected configuration value [%s]",tag));
        }
        return value;
    }
   
    /**
     * Only the exact strings true, 1, false and 0 pass; "True" or "yes" throws.
     */
    protected static boolean getExpectedBooleanValue(String tag, Element element)
    {
        String value = getExpectedString(tag, element);
        Boolean boolValue;
        if ((boolValue = parseBooleanValue(value)) == null) 
        {
            throw new SettingsException(String.format("Invalid format of expected configuration value [%s]",tag));
        }
        return boolValue;
    }
   
    
    /**
     * A missing tag yields defaultValue silently, while present text such as "abc" is logged and
     * then also replaced by defaultValue.
     */
    protected static int getOptionalIntValue(String tag, int defaultValue, Element element)
    {
        Integer value = null;
        String loadedValue;
        if ((loadedValue = getValue(tag, element)) != null)
        {
            value = parseIntValue(loadedValue);
        }
        return value == null ? defaultValue: value;
    }

    /**
     * Unrecognised text such as "TRUE" falls back to defaultValue without any log entry.
     */
    protected static boolean getOptionalBooleanValue(String tag, boolean defaultValue, Element element)
    {
        Boolean value = null;
        String loadedValue;
        if ( (loadedValue = getValue(tag, element)) != null)
        {
            value = parseBooleanValue(loadedValue);
        }
        return value == null ? defaultValue: value;
    }


    protected static String getOptionalString(String tag, String defaultValue, Element element)
    {
        String value;
        return ((value = getValue(tag, element)) == null ? defaultValue : value);
    }
    
    /**
     * Keeps only element nodes among the matches. The list exists before evaluation, so on failure
     * the error is logged and a possibly empty list is returned, not null.
     */
    protected static LinkedList<Element> getElementNodes(String tag, Element element)
    {        
        LinkedList<Element> elementNodes = null;      
        
        try
        {            
            elementNodes = new LinkedList<Element>();            
            
            NodeList nodes = (NodeList) m_xpath.evaluate(tag, element , XPathConstants.NODESET);
            
            for (int i=0; i<nodes.getLength(); i++)
            {
                Node node = nodes.item(i);                
                
                if( node.getNodeType() == Node.ELEMENT_NODE )
                {
                    elementNodes.add((Element) node);
                }
            }
        }
        catch (Exception e)
        {
            m_log.doErrorLog("Unable to parse node list" , e);
        }
        return elementNodes;
    }

    /**
     * Resolved as a directory against the Settings base path and then created; a failed creation
     * is only logged, and the resolved string is returned either way.
     */
    protected static String getExpectedPath(String tag, Element element)
    {
        String value = getExpectedString(tag, element);
        createPath(value = makeAbsolute(value, true));
        return  value;
    }

    protected static String getOptionalPath( String tag , String defaultValue, Element element )
    {
        String value = getOptionalString(tag, defaultValue, element);
        createPath(value = makeAbsolute(value, true));
        return  value;
    }

    /**
     * Unlike getOptionalPath, the value is joined to the base path by concatenation instead of
     * being resolved as a directory.
     */
    protected static String getOptionalFile( String tag , String defaultValue, Element element )
    {
        String value = getOptionalString(tag, defaultValue, element);
        createPath(value = makeAbsoluteFile(value));
        return  value;
    }


    private static String makeAbsoluteFile(String fullPath)
    {
        return FileUtilities.concatenatePaths(Settings.getInstance().getPath(), fullPath);
    }

    private static String makeAbsolute(String path, boolean pathIsDir)
    {    
           return FileUtilities.getAbsolutePath(Settings.getInstance().getPath(),path,pathIsDir);
    }

    private static void createPath(String path)
    {
        // A null or empty path is skipped rather than passed to FileUtilities.
        if (path != null && !path.isEmpty() )
        {
            if (!FileUtilities.createPathForFile(Settings.getInstance().getFileSeparator(),path))
            {
                m_log.doErrorLog(String.format("System was unable to create path %s",path));
            }
        }
    }

    protected static String getSimpleString(Element element)
    {
        return element.getTextContent();
    }
    
    /**
     * Resolves the name as a file against the Settings base path; nothing is created.
     */
    protected static String getFile(String file)
    {
        return FileUtilities.getAbsolutePath(Settings.getInstance().getPath(), file, false);
    }

    protected static String getAudioFile(String tag, Element element)
    {        
        return getAudioFile(getExpectedString( tag, element ));
    }


    protected static String getAudioFile(String tag, String defaultValue, Element element)
    {
        return getAudioFile(getOptionalString( tag, defaultValue, element ));
    }


    protected static String getAudioFile(String file)
    {        
        return AudioSequence.processAudioFile(file,m_log);
    }

    private static Boolean parseBooleanValue(String value)
    {
        Boolean boolValue = null;
        if (value.equals("true") || value.equals("1"))
        {
            boolValue = new Boolean(true);
        }
        else if (value.equals("false") || value.equals("0"))
        {
            boolValue = new Boolean(false);
        }

        return boolValue;
    }
    
    /**
     * Returns null instead of throwing, so each caller chooses between an exception and a default.
     */
    private static Integer parseIntValue(String value)
    {
        Integer intValue;
        
        try
        {
            intValue = Integer.parseInt(value);            
        }
        catch (NumberFormatException e)
        {            
            m_log.doErrorLog(String.format("Unable to parse input value %s, because %s" , value, e.getMessage()));
            intValue = null;
        }
        return intValue;        
    }
    
    protected void doValueLog(String sentence)
    {   
        m_log.doExtendedLog(sentence);
    }

}
