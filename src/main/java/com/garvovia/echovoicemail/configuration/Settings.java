/*
 * Holds the service's main settings in a single eagerly built instance and fills them from an XML
 * configuration file. parseFile builds a namespace-aware DOM with external entities and external
 * DTD loading turned off. parse then reads the main values and, only if they succeed, turns each
 * account element into an AccountSettings through a factory keyed on its type, keeping the valid
 * ones. The outcome is both returned and stored in the inherited m_isValid flag. Two static
 * helpers split audio file lists on ";" and "|".
 */
package com.garvovia.echovoicemail.configuration;

import com.garvovia.echovoicemail.configuration.settings.AccountSettings;
import com.garvovia.echovoicemail.configuration.shared.SharedSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Settings extends SharedSettings
{
   private final static Settings m_instance = new Settings();

   // Settings
   private String     m_path;
   private String     m_lameDestination;
   private String     m_textToSpeechDir;
   private String     m_localId;
   private int      m_sipPort;
   private Document   m_document; 

   private Settings()
   {
   }

   public static Settings getInstance()
   {
      return m_instance;
   }
   
   /**
    * parse only appends to this list and no method here clears it, so a second parseFile adds its
    * accounts after those of the first.
    */
   private ArrayList<AccountSettings> m_accountSettings = new ArrayList<AccountSettings>();
   /**
    * Returns the list itself, so any change a caller makes is seen by every other user of the
    * singleton.
    */
   public ArrayList<AccountSettings> getAccounts()
   {
      return m_accountSettings;
   }

   public  String getFileSeparator()
   {
      return File.separator;
   }

   public String getTtsPrefix()
   {
      return "tts=";
   }

   public String getPath()
   {
      return m_path;
   }

   public void setPath(String path)
   {
      this.m_path = path;
   }

   public int getSipPort()
   {
      return m_sipPort;
   }

   public void setSipPort(int sipPort)
   {
      this.m_sipPort = sipPort;
   }

   public String getLameDestination()
   {
      return m_lameDestination;
   }

   public void setLameDestination(String lameDestination)
   {
      this.m_lameDestination = lameDestination;
   }

   public String getLocalId()
   {
      return m_localId;
   }

   public void setLocalId(String localId)
   {
      this.m_localId = localId;
   }

   public String getTextToSpeechDir()
   {
      return m_textToSpeechDir;
   }

   public void setTextToSpeechDir(String textToSpeechDir)
   {
      this.m_textToSpeechDir = textToSpeechDir;
   }
   
   public boolean parseFile(String file)
   {
      boolean parsed = false;
      m_log.doSummaryLog(String.format("Configuration file: %s", file));

      try
      {
         // A null or empty name skips parsing, logs an error and leaves the result false.
         if (file != null && !file.isEmpty())
         {
            File configuration = new File(file);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            // Do not resolve external entities or DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            m_document = dBuilder.parse(configuration);
            // normalize merges adjacent text nodes so each value is read as a single node.
            m_document.getDocumentElement().normalize();

            // Root element
            Element root = m_document.getDocumentElement();

            m_log.doDebugLog(String.format("\n@ Parsing settings started @\n"));
            parsed = parse(root);
            m_log.doDebugLog(String.format("\n@ Parsing settings ended @\n"));
         }
         else
         {
            m_log.doErrorLog(String.format("Configuration file %s does not exist", file));
         }
      }
      catch (Exception e)
      {
         // Any failure, such as a missing file or malformed XML, is logged by its message only and
         // yields false.
         m_log.doErrorLog(String.format("Unable to parse configuration because %s", e.getMessage()));
         parsed = false;
      }

      // This is set on every call, so a failed reparse marks the settings invalid.
      m_isValid = parsed;
      return parsed;
   }
   
   private boolean parse(Element rootElement) throws XPathExpressionException
   {
      boolean parsed = true;

      // Accounts are read only when the main settings parse; a null account collection also makes
      // the result false.
      if (parsed &= parseSettings(rootElement))
      {
         // Account collection
         LinkedList<Element> accounts = getElementNodes("account", rootElement);
         if (parsed &= (accounts != null))
         {
            for (Element accountElement : accounts)
            {
               String type = getExpectedString("type", accountElement);
               m_log.doDebugLog(String.format("\n===== Found account of type: %s =====", type));
               AccountSettings accountSettings;
               // createSettings returns null for an unknown type, which is logged. A known but
               // invalid account is dropped without a log and does not change the result.
               if ((accountSettings = AccountSettings.createSettings(type, accountElement)) != null)
               {
                  if (accountSettings.isValid())
                  {
                     m_accountSettings.add(accountSettings);
                  }
               }
               else
               {
                  m_log.doErrorLog(String.format("Unknown account type [%s]", type));
               }
            }
         }
      }
      return parsed;
   }

   private boolean parseSettings(Element rootElement)
   {
      boolean parsed = true;
      try
      {
         //READ OPTIONALS
         setPath(getOptionalString("path", pathToJar(), rootElement));
         doValueLog(String.format("Path: %s", getPath()));

         setLameDestination(getOptionalFile("lamedestination", SettingsDefault.Main.LAME_LOCATION, rootElement));
         doValueLog(String.format("Lame destination: %s", getLameDestination()));

         setTextToSpeechDir(getOptionalPath("texttospeechdir", SettingsDefault.Main.TEXT_TO_SPEECH_DIR, rootElement));
         doValueLog(String.format("Text to speech dir: %s", getTextToSpeechDir()));

         setSipPort(getOptionalIntValue("sipport", SettingsDefault.Main.SIP_PORT, rootElement));
         doValueLog(String.format("Sip port: %d", getSipPort()));

         // These four inherited fields get their defaults just before parseSharedValues reads the
         // shared values from the same root.
         m_keepRecordedData = SettingsDefault.Main.KEEP_RECORDED_DATA;
         m_recordDirectory = SettingsDefault.Main.RECORD_DIRECTORY;
         m_playAudioFile =SettingsDefault.Main.PLAY_AUDIO_FILE;
         m_playByeAudioFile = SettingsDefault.Main.PLAY_BYE_AUDIO_FILE;
         // A false from parseSharedValues is returned, but the local id below is still read; any
         // exception in this block also makes the result false.
         parsed = parseSharedValues(this, rootElement);

         //Get mandatory values
         setLocalId(getExpectedString("localid", rootElement));
         doValueLog(String.format("Local id: %s", getLocalId()));
      }

      catch (Exception e)
      {
         parsed = false;
      }

      return parsed;
   }

   private String pathToJar()
   {
      // A working directory of /opt/app gives "/opt/app/."; cutting at the last dot leaves
      // "/opt/app/" with its trailing separator.
      String pathToJar = new File(".").getAbsolutePath();
      return pathToJar.substring(0,pathToJar.lastIndexOf("."));
   }

   public static String getFirstAudioFile(String files)
   {
      // "a.wav;b.wav" gives "a.wav", and a string without ";" is returned whole.
      int i = files.indexOf(";");
      return  i == -1 ? files : files.substring(0, i);
   }

   public static String[] parseAudioFileGroup(String audioFiles)
   {
      String[] result = null;
      if(audioFiles != null && audioFiles.length() > 0)
      {
         // The pipe is escaped because split takes a regex: "a|b" gives two names, and null or
         // empty input returns null.
         result = audioFiles.split("\\|");
      }
      return result;
   }
}
