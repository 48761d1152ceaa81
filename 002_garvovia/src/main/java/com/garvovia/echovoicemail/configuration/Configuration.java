/*
 * Builds the runtime configuration of a SIP service account from parsed settings, account and
 * profile tags, and answers questions about it while calls are handled. The constructor runs once
 * and rewrites the tags in place. It qualifies the user name with the server, resolves configured
 * relative paths under the base path, and passes audio file lists through processFile, which may
 * decode or re-encode files so that playback gets WAV names. Static helpers expand %...%
 * placeholders in text, either with URL encoding of the inserted values or without it. At call
 * time getProfile returns the first profile whose day and time window covers the current moment
 * and whose header regex matches the incoming request.
 */
package com.garvovia.echovoicemail.configuration;

import com.garvovia.echovoicemail.configuration.actions.Action;
import com.garvovia.echovoicemail.configuration.actions.tasks.CopyFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.DeleteFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.PlayFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RecordFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.Task;
import com.garvovia.echovoicemail.configuration.actions.tasks.TransferTask;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.utilities.FileUtilities;
import com.garvovia.echovoicemail.utilities.Mp3Codec;
import com.garvovia.utilities.ApplicationLogger;
import com.sun.voip.DotWavAudioSource;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.address.Address;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;

import org.apache.log4j.Logger;

public class Configuration
{
    public static final String DEFAULT_CONFIG_FILE_NAME = "voicemail.xml";
    public static final String DEFAULT_LOG_DIR = "voip\\#yyyyMMdd#.log";
    public static final int DEFAULT_REGISTRATION_PERIOD = 60;

    /**
     * Account type names, compared case-insensitively against AccountTag.getType() in the
     * constructor and in getValue.
     */
    public static final String NAME_VOICEMAIL           = "VOICEMAIL";
    public static final String NAME_ECHOSERVICE         = "ECHO";
    public static final String NAME_AUTOATTENDANT       = "AUTOATTENDANT";
    public static final String NAME_CONFERENCE_SERVICE  = "CONFERENCE";

    /**
     * Placeholder patterns start with the inline flag (?i), so String.replaceAll matches them in
     * any case. The four-character prefix is cut off with substring(4) where a pattern must be
     * inserted as plain text, as replaceOldVariables does.
     */
    public static final String CALLEE_EMAIL_VARIABLE  = "(?i)%callee_email%";
    public static final String CALLEE_ALIAS_VARIABLE  = "(?i)%callee_alias%";
    public static final String CALLEE_DOMAIN_VARIABLE = "(?i)%callee_domain%";
    public static final String CALLER_EMAIL_VARIABLE  = "(?i)%caller_email%";
    public static final String CALLER_ALIAS_VARIABLE  = "(?i)%caller_alias%";
    public static final String CALLER_DOMAIN_VARIABLE = "(?i)%caller_domain%";

    public static final String LENGTH_VARIABLE     = "(?i)%length%";
    public static final String TEMP_NAME_VARIABLE  = "(?i)%tempname%";
    public static final String DTMF_VARIABLE       = "(?i)%dtmf%";
    /**
     * These two have no flag and no closing percent sign. They are compiled with CASE_INSENSITIVE
     * and mark only the start of a token whose argument runs up to the next '%', e.g. %time HH:mm%
     * or %dtmf $1%.
     */
    public static final String TIME_VARIABLE       = "%time ";
    public static final String DTMF_GROUP_VARIABLE = "%dtmf ";

    /**
     * Older short forms, rewritten to their callee counterparts before any other substitution.
     */
    public static final String EMAIL_VARIABLE    = "(?i)%email%";
    public static final String ALIAS_VARIABLE    = "(?i)%alias%";
    public static final String DOMAIN_VARIABLE   = "(?i)%domain%";

    private static final String DEFAULT_VOICEMAIL_NAME = "GarvoVia Voice Mail";
    private static final String DEFAULT_ECHOSERVICE_NAME = "GarvoVia Echo Service";
    private static final String DEFAULT_AUTOATTENDANT_NAME = "GarvoVia Auto Attendant";
    private static final String DEFAULT_CONFERENCE_SERVICE_NAME = "GarvoVia Conference Service";
    private static final String DEFAULT_LAME_DESTINATION = "../lame";
    /**
     * Used when a profile has no time element: every day of the week, from 0:00 through 23:59.
     */
    private static final String DEFAULT_PROFILE_TIME = "Mo,Tu,We,Th,Fr,Sa,Su 0:00-23:59";
    /**
     * Used when a profile has no regex. It names the To header and matches any address, so such a
     * profile is accepted whenever its time window applies.
     */
    private static final String DEFAULT_PROFILE_REGEX = "To: .*";

    private Logger log = ApplicationLogger.getLogger();

    private static String fileSeparator = System.getProperty( "file.separator" );
    private static String osName = System.getProperty( "os.name" );

    /**
     * The constructor rewrites values inside these tags, so callers of getSettingsTag and
     * getAccountTag get resolved paths and processed audio names, not the raw configured text.
     */
    private SettingsTag settingsTag;
    private AccountTag accountTag;
    private ProfileTag defaultProfile;

    /**
     * Appended to the service name by getValue("name"); it stays null until setVersion is called.
     */
    private String version;

    /**
     * java.io.File decides this for the running platform, so "C:/x" counts as absolute only on
     * Windows, and "/x" counts as absolute only outside Windows.
     */
    public static boolean isAbsolutePath( String path )
    {
        File file = new File( path );

        boolean res = file.isAbsolute();

        file = null;

        return res;
    }

    /**
     * Joins a relative file onto path with one slash between them and drops one trailing slash
     * from the result; an absolute file is returned as given. Backslashes are turned into slashes
     * in file only, not in path. Example: path "/opt/vm/" and file "rec\in\" give "rec/in/", then
     * "/opt/vm/rec/in/", then "/opt/vm/rec/in". On Windows, where "/rec" is not absolute, the
     * leading-slash branches keep the join from doubling the slash.
     */
    public static String getAbsolutePath( String path, String file )
    {
        file = file.replaceAll( "\\\\", "/" );

        // An absolute file returns before the trailing-slash trim, so "/x/" keeps its final slash.
        if ( isAbsolutePath( file ) )
            return file;

        String result;
        if ( path.endsWith( "/" ) )
        {
            if( file.startsWith( "/" ) )
                result = path.substring( 0, path.length() - 1 ) + file;
            else
                result = path + file;
        }
        else
        {
            if ( file.startsWith( "/" ) )
                result = path + file;
            else
                result = path + "/" + file;
        }

        if ( result.endsWith( "/" ) )
            result = result.substring( 0, result.length() - 1 );

        return result;
    }

    /**
     * Rewrites %email%, %alias% and %domain%, in any case, to %callee_email%, %callee_alias% and
     * %callee_domain%. substring(4) strips "(?i)" so the plain token is inserted, and the callee
     * replacements that follow fill it in.
     */
    private static String replaceOldVariables( String text )
    {
        // replace email variable
        text = text.replaceAll( EMAIL_VARIABLE, CALLEE_EMAIL_VARIABLE.substring( 4, CALLEE_EMAIL_VARIABLE.length() ) );

        // replace alias variable
        text = text.replaceAll( ALIAS_VARIABLE, CALLEE_ALIAS_VARIABLE.substring( 4, CALLEE_ALIAS_VARIABLE.length() ) );

        // replace domain variable
        text = text.replaceAll( DOMAIN_VARIABLE, CALLEE_DOMAIN_VARIABLE.substring( 4, CALLEE_DOMAIN_VARIABLE.length() ) );

        return text;
    }

    /**
     * Expands placeholders in a fixed order: legacy names, callee and caller parts, DTMF, length,
     * temp name, then each %time pattern% token. Every value goes through URLEncoder.encode, whose
     * output holds only letters, digits, '.', '-', '*', '_', '+' and %XX escapes. Such output
     * contains no '$' or '\', so replaceAll can take it without quoting. Both addresses must
     * contain '@', and tempName is always encoded, so it must be non-null. An unknown urlEncoding
     * name raises UnsupportedEncodingException.
     */
    public static String replaceVariablesInText( String text, String calleeAddress, String callerAddress, String dtmf, String regex, Date date, float length, String tempName, String urlEncoding ) 
        throws UnsupportedEncodingException
    {
        // replace old variables
        text = replaceOldVariables( text );

        // replace callee variables
        String calleeAlias  = calleeAddress.substring( 0, calleeAddress.indexOf( "@" ) );
        String calleeDomain = calleeAddress.substring( calleeAddress.indexOf( "@" ) + 1, calleeAddress.length() );

        String result = text.replaceAll( CALLEE_EMAIL_VARIABLE, URLEncoder.encode( calleeAddress, urlEncoding ) );
        result = result.replaceAll( CALLEE_ALIAS_VARIABLE, URLEncoder.encode( calleeAlias, urlEncoding ) );
        result = result.replaceAll( CALLEE_DOMAIN_VARIABLE, URLEncoder.encode( calleeDomain, urlEncoding ) );

        // replace caller variables
        String callerAlias  = callerAddress.substring( 0, callerAddress.indexOf( "@" ) );
        String callerDomain = callerAddress.substring( callerAddress.indexOf( "@" ) + 1, callerAddress.length() );

        result = result.replaceAll( CALLER_EMAIL_VARIABLE, URLEncoder.encode( callerAddress, urlEncoding ) );
        result = result.replaceAll( CALLER_ALIAS_VARIABLE, URLEncoder.encode( callerAlias, urlEncoding ) );
        result = result.replaceAll( CALLER_DOMAIN_VARIABLE, URLEncoder.encode( callerDomain, urlEncoding ) );

        // replace dtmf variable
        if ( dtmf != null && regex == null )
        {
            // With no regex, only the bare %dtmf% token is filled. When a regex is given, the
            // branch below expands %dtmf ...% group tokens instead and a bare %dtmf% stays in the
            // text. With dtmf null, neither form is touched.
            result = result.replaceAll( DTMF_VARIABLE, URLEncoder.encode( dtmf, urlEncoding ) );
        }
        else if ( dtmf != null && regex != null )
        {
            result = replaceDtmfGroupVariable( result, regex, dtmf, urlEncoding );
        }

        // replace length variable
        int len = Math.round( length );
        // Math.round gives the nearest whole number, so 12.5 becomes "13" and 12.4 becomes "12".
        result = result.replaceAll( LENGTH_VARIABLE, URLEncoder.encode( Integer.toString( len ), urlEncoding ) );

        // replace tempname variable
        result = result.replaceAll( TEMP_NAME_VARIABLE, URLEncoder.encode( tempName, urlEncoding ) );

        // replace %time
        if ( date != null )
        {
            int index;
            // Matching ignores case, so %TIME and %Time tokens are found too. The text between
            // "%time " and the next '%' is used as a SimpleDateFormat pattern, e.g. dd.MM.yyyy
            // yields the day, month and four-digit year of date joined by dots.
            Pattern p = Pattern.compile( TIME_VARIABLE, Pattern.CASE_INSENSITIVE );
            Matcher m = p.matcher( result );
            if ( m.find() )
            {
                index = m.start();
            }
            else
                index = -1;
    
            while ( index != -1 )
            {
                // timeStart skips the six characters of "%time "; timeEnd is the '%' that closes this token.
                int timeStart = index + TIME_VARIABLE.length();
                // A token with no closing '%' makes indexOf return -1 and substring throw. An
                // invalid pattern makes the SimpleDateFormat constructor throw
                // IllegalArgumentException.
                int timeEnd = result.indexOf( "%", index + 1 );
                String timePattern = result.substring( timeStart, timeEnd );
    
                // Rebuilt from the text as written, so the original case of "%TIme " is kept and
                // replaceAll finds this very token, quoted so that it is matched literally.
                // Identical tokens elsewhere are replaced in the same pass.
                String replace = result.substring( index, timeStart ) + timePattern + "%";
                SimpleDateFormat sdf = new SimpleDateFormat( timePattern );
                String formatted = sdf.format( date );
                // The encoder also escapes characters produced by the pattern, e.g. a time "14:05"
                // reaches the text as "14%3A05".
                result = result.replaceAll( Pattern.quote( replace ), URLEncoder.encode( formatted, urlEncoding ) );
                m = p.matcher( result );
                // The search resumes at the start of the token just replaced. Text before that
                // point is unchanged by this pass, so expanded tokens are not rescanned.
                if ( m.find( index ) )
                {
                    index = m.start();
                }
                else
                    index = -1;
            }
        }

        return result;
    }

    /**
     * Expands each %dtmf REPL% token. If the whole dtmf string matches regex, REPL serves as the
     * replacement string of dtmf.replaceAll, so group references like $1 pick parts of the dialed
     * keys; otherwise the token becomes empty. Example: dtmf "123#", regex "^(.*)\#$" and token
     * %dtmf $1% give "123", while dtmf "12" gives "". The value is URL-encoded before insertion.
     */
    private static String replaceDtmfGroupVariable( String text, String regex, String dtmf, String urlEncoding ) 
        throws UnsupportedEncodingException
    {	
        // replace %dtmf 
        int index;

        String result = text;

        Pattern p = Pattern.compile( DTMF_GROUP_VARIABLE, Pattern.CASE_INSENSITIVE );
        Matcher m = p.matcher( text );
        if ( m.find() )
        {
            index = m.start();
        }
        else
            index = -1;

        while ( index != -1 )
        {
            int replacementStart = index + DTMF_GROUP_VARIABLE.length();
            // REPL ends at the next '%', so it cannot contain a percent sign itself; with no
            // closing '%', substring throws.
            int replacementEnd = result.indexOf( "%", index + 1 );
            String replacement = result.substring( replacementStart, replacementEnd );

            String value = "";

            // String.matches needs all of dtmf to match, while replaceAll then rewrites every
            // match found inside it.
            if ( dtmf.matches( regex ) )
                value = dtmf.replaceAll( regex, replacement );

            // The closing '%' is included, so the whole token is removed with its original letter
            // case.
            String replace = result.substring( index, replacementEnd + 1 );
            // The token is used as a regex. Pattern.quote makes all of it literal, so "$1", "*" or
            // "(" are matched as written. Without it the token would never be replaced, and the
            // loop would find it again forever.
            replace = Pattern.quote( replace );
            result = result.replaceAll( replace, URLEncoder.encode( value, urlEncoding ) );
            
            m = p.matcher( result );
            if ( m.find( index ) )
            {
                index = m.start();
            }
            else
                index = -1;
        }

        return result;
    }

    /**
     * Performs the same substitutions in the same order as the overload above, but inserts values
     * as plain text without URL encoding. The '@' rule for both addresses applies here too. Time
     * values and DTMF group values pass through Matcher.quoteReplacement, so a '$' or '\' in them
     * is inserted literally.
     */
    public static String replaceVariablesInText( String text, String calleeAddress, String callerAddress, String dtmf, String regex, Date date, float length, String tempName )
    {
        // replace old variables
        text = replaceOldVariables( text );

        // replace callee variables
        String calleeAlias  = calleeAddress.substring( 0, calleeAddress.indexOf( "@" ) );
        String calleeDomain = calleeAddress.substring( calleeAddress.indexOf( "@" ) + 1, calleeAddress.length() );

        String result = text.replaceAll( CALLEE_EMAIL_VARIABLE, calleeAddress );
        result = result.replaceAll( CALLEE_ALIAS_VARIABLE, calleeAlias );
        result = result.replaceAll( CALLEE_DOMAIN_VARIABLE, calleeDomain );

        // replace caller variables
        String callerAlias  = callerAddress.substring( 0, callerAddress.indexOf( "@" ) );
        String callerDomain = callerAddress.substring( callerAddress.indexOf( "@" ) + 1, callerAddress.length() );

        result = result.replaceAll( CALLER_EMAIL_VARIABLE, callerAddress );
        result = result.replaceAll( CALLER_ALIAS_VARIABLE, callerAlias );
        result = result.replaceAll( CALLER_DOMAIN_VARIABLE, callerDomain );

        // replace dtmf variable
        if ( dtmf != null && regex == null )
        {
            result = result.replaceAll( DTMF_VARIABLE, dtmf );
        }
        else if ( dtmf != null && regex != null )
        {
            result = replaceDtmfGroupVariable( result, regex, dtmf );
        }

        // replace length variable
        int len = Math.round( length );
        // Integer.toString of the rounded length, e.g. the 0f passed by main gives "0".
        result = result.replaceAll( LENGTH_VARIABLE, Integer.toString( len ) );

        // replace tempname variable
        result = result.replaceAll( TEMP_NAME_VARIABLE, tempName );

        // replace %time
        if ( date != null )
        {
            int index;
            Pattern p = Pattern.compile( TIME_VARIABLE, Pattern.CASE_INSENSITIVE );
            Matcher m = p.matcher( result );
            if ( m.find() )
            {
                index = m.start();
            }
            else
                index = -1;
    
            while ( index != -1 )
            {
                int timeStart = index + TIME_VARIABLE.length();
                int timeEnd = result.indexOf( "%", index + 1 );
                String timePattern = result.substring( timeStart, timeEnd );
    
                String replace = result.substring( index, timeStart ) + timePattern + "%";
                SimpleDateFormat sdf = new SimpleDateFormat( timePattern );
                String formatted = sdf.format( date );
                // quoteReplacement keeps a '$' or '\' produced by the date pattern, such as quoted
                // literal text in it, from being read as a group reference.
                result = result.replaceAll( Pattern.quote( replace ), Matcher.quoteReplacement( formatted ) );
                m = p.matcher( result );
                if ( m.find( index ) )
                {
                    index = m.start();
                }
                else
                    index = -1;
            }
        }

        return result;
    }

    /**
     * Plain-text twin of the encoding version. It uses the same token scan and the same
     * whole-match rule, and inserts the value through Matcher.quoteReplacement so its characters
     * appear as they are.
     */
    private static String replaceDtmfGroupVariable( String text, String regex, String dtmf )
    {
        // replace %dtmf 
        int index;

        String result = text;

        Pattern p = Pattern.compile( DTMF_GROUP_VARIABLE, Pattern.CASE_INSENSITIVE );
        Matcher m = p.matcher( text );
        if ( m.find() )
        {
            index = m.start();
        }
        else
            index = -1;

        while( index != -1 )
        {
            int replacementStart = index + DTMF_GROUP_VARIABLE.length();
            int replacementEnd = result.indexOf( "%", index + 1 );
            String replacement = result.substring( replacementStart, replacementEnd );

            String value = "";

            if ( dtmf.matches( regex ) )
                value = dtmf.replaceAll( regex, replacement );

            String replace = result.substring( index, replacementEnd + 1 );
            replace = Pattern.quote( replace );
            result = result.replaceAll( replace, Matcher.quoteReplacement( value ) );

            m = p.matcher( result );
            if ( m.find( index ) )
            {
                index = m.start();
            }
            else
                index = -1;
        }

        return result;
    }

    /**
     * The directory comes from the absolute form of ".", which is the working directory of the
     * process. "/opt/vm/." loses its final dot and becomes "/opt/vm/", keeping the trailing
     * separator.
     */
    public static String getPathToJarDirectory()
    {
        String pathToJar = ( new File( "." )).getAbsolutePath();
        pathToJar = pathToJar.substring( 0, pathToJar.lastIndexOf( "." ) );
        return pathToJar;
    }

    /**
     * Steps run in this order because later ones read values written by earlier ones. The base
     * path is settled first, then the settings audio and record values, then account values that
     * fall back to settings, then profile values that fall back to the account. An invalid path,
     * or an IOException from audio processing, aborts construction.
     */
    public Configuration( SettingsTag settingsTag, AccountTag accountTag ) throws IOException
    {
        // Set the references
            this.settingsTag = settingsTag;
            this.accountTag = accountTag;
            // The first profile is read at once, so an account with no profiles throws
            // IndexOutOfBoundsException here.
            defaultProfile = accountTag.getProfileTags().get( 0 );

        // account properties
            // user name
            String username = accountTag.getUser();
            if ( username.indexOf( "@" ) == -1 )
                username += "@" + accountTag.getServer();
            else
                username = username.substring( 0, username.indexOf( "@" ) + 1 ) + accountTag.getServer();
            this.accountTag.setUser( username );

        // set path
            String path = settingsTag.getPath();

            // set default path
            if ( path == null || path.length() == 0 )
            {
                // With no path configured, the working directory is used with its trailing
                // separator, computed as in getPathToJarDirectory.
                String pathToJar = ( new File( "." )).getAbsolutePath();
                path = pathToJar.substring( 0, pathToJar.lastIndexOf( "." ) );
            }

            // Backslashes are normalised before the absolute check, so "C:\vm" is tested as
            // "C:/vm". Every later getAbsolutePath call joins onto this value.
            path = path.replaceAll( "\\\\", "/" );

            // A relative base path is rejected because all later resolution is anchored on it.
            if ( !isAbsolutePath( path ) )
                throw new IOException( "Invalid value in path element" );

            this.settingsTag.setPath( path );

        // set lame destination
            if ( settingsTag.getLameDestination() != null && settingsTag.getLameDestination().length() != 0 )
            {
                // A relative lame destination resolves against path; an absolute one is kept.
                this.settingsTag.setLameDestination( getAbsolutePath( path, settingsTag.getLameDestination() ) );
            }
            else
            {
                // The default is joined to path like a configured value and comes back
                // unnormalized, e.g. "/opt/vm/../lame".
                this.settingsTag.setLameDestination( getAbsolutePath( path, DEFAULT_LAME_DESTINATION ) );
            }

        // play audio file
            String inputFile = settingsTag.getPlayAudioFile();
            // checkAndSplitAudioFiles returns null for an unset or empty value; the account-level
            // fallback below then copies that null.
            String outputFile = checkAndSplitAudioFiles( inputFile, path );

            this.settingsTag.setPlayAudioFile( outputFile );

        // play bye audio file
            inputFile = settingsTag.getPlayByeAudioFile();
            outputFile = checkAndSplitAudioFiles( inputFile, path );

            this.settingsTag.setPlayByeAudioFile( outputFile );

        // recording directory
            if ( settingsTag.getRecordDirectory() != null )
            {
                // Only null is skipped here, so an empty value resolves to the base path itself,
                // e.g. "/opt/vm/" plus "" gives "/opt/vm".
                String recordDirectory = getAbsolutePath( path, settingsTag.getRecordDirectory() );
                this.settingsTag.setRecordDirectory( recordDirectory );
            }

        // account play audio file
            inputFile = accountTag.getPlayAudioFile();
            outputFile = checkAndSplitAudioFiles( inputFile, path );

            // An account without its own audio inherits the already processed settings value, so
            // processFile is not run again for it.
            if ( outputFile != null )
                this.accountTag.setPlayAudioFile( outputFile );
            else
                this.accountTag.setPlayAudioFile( this.settingsTag.getPlayAudioFile() );

        // account play bye audio file
            inputFile = accountTag.getPlayByeAudioFile();
            outputFile = checkAndSplitAudioFiles( inputFile, path );

            if ( outputFile != null )
                this.accountTag.setPlayByeAudioFile( outputFile );
            else
                this.accountTag.setPlayByeAudioFile( this.settingsTag.getPlayByeAudioFile() );

        // account recording directory
            if ( accountTag.getRecordDirectory() != null && accountTag.getRecordDirectory().length() > 0 )
            {
                // Unlike the settings case, an empty account value falls back to the settings
                // directory instead of resolving to path.
                String recordDirectory = getAbsolutePath( path, accountTag.getRecordDirectory() );
                this.accountTag.setRecordDirectory( recordDirectory );
            }
            else
                this.accountTag.setRecordDirectory( this.settingsTag.getRecordDirectory() );

        // profile properties
            for ( ProfileTag profileTag : this.accountTag.getProfileTags() )
            {
                // profile play audio file
                    inputFile = profileTag.getPlayAudioFile();
                    // Profiles inherit from the account, which by now carries the settings
                    // fallback. This gives a three-level chain of settings, account and profile.
                    outputFile = checkAndSplitAudioFiles( inputFile, path );

                    if ( outputFile != null )
                        profileTag.setPlayAudioFile( outputFile );
                    else
                        profileTag.setPlayAudioFile( this.accountTag.getPlayAudioFile() );

                // profile play bye audio file
                    inputFile = profileTag.getPlayByeAudioFile();
                    outputFile = checkAndSplitAudioFiles( inputFile, path );

                    if ( outputFile != null )
                        profileTag.setPlayByeAudioFile( outputFile );
                    else
                        profileTag.setPlayByeAudioFile( this.accountTag.getPlayByeAudioFile() );

                // play middle audio file
                    inputFile = profileTag.getPlayMiddleAudioFile();

                    // The middle audio file is handled only for echo service accounts. It goes
                    // through processFile as one name, so a ';' in it is not split.
                    if ( inputFile != null && inputFile.length() > 0 && accountTag.getType().equalsIgnoreCase( NAME_ECHOSERVICE ) )
                        profileTag.setPlayMiddleAudioFile( processFile( inputFile, path ) );

                // profile recording directory
                    if ( profileTag.getRecordDirectory() != null && profileTag.getRecordDirectory().length() > 0 )
                        profileTag.setRecordDirectory( getAbsolutePath( path, profileTag.getRecordDirectory() ) );
                    else
                        profileTag.setRecordDirectory( this.accountTag.getRecordDirectory() );

                // auto attendant settings
                if ( this.accountTag.getType().equalsIgnoreCase( NAME_AUTOATTENDANT ) && profileTag.getAutoAttendantTag() != null )
                {
                    // Auto attendant tasks are rewritten in place. Play lists are processed,
                    // record names are switched to .wav and their directories created, bare
                    // transfer targets get the server, and delete and copy paths are resolved.
                    AutoAttendantTag aa = profileTag.getAutoAttendantTag();

                    for ( ItemTag itemTag : aa.getItemTags() )
                    {
                        for ( Action action : itemTag.getActions() )
                        {
                            for ( Task task : action.getTasks() )
                            {
                                if ( task instanceof PlayFileTask )
                                {
                                    PlayFileTask pft = (PlayFileTask) task;
                                    inputFile = pft.getPlayAudioFile();
                                    outputFile = checkAndSplitAudioFiles( inputFile, path );
                                    // An empty or unset play list leaves the task holding null.
                                    pft.setPlayAudioFile( outputFile );
                                }
                                else if ( task instanceof RecordFileTask )
                                {
                                    RecordFileTask rft = (RecordFileTask) task;
                                    String file = rft.getAudioFile();

                                    // String.replace swaps every ".mp3" in the name, so recordings
                                    // are kept as WAV.
                                    file = file.replace( ".mp3", ".wav" );
                                    rft.setAudioFile( file );

                                    // Example: record directory "/opt/vm/rec" and file
                                    // "msg/greet.wav" give "/opt/vm/rec/msg", which is created
                                    // together with any absent parents.
                                    String recordingPath = profileTag.getRecordDirectory() + "/" + file;
                                    recordingPath = recordingPath.substring( 0, recordingPath.lastIndexOf( "/" ) );
                                    log.info( "recording path = " + recordingPath );

                                    File dir = new File( recordingPath );
                                    if ( !dir.exists() )
                                        dir.mkdirs();
                                }
                                else if ( task instanceof TransferTask )
                                {
                                    TransferTask tt = (TransferTask) task;
                                    String uri = tt.getUri();

                                    // A target without '@', such as "200", becomes "200@" followed
                                    // by the account server; qualified targets stay as written.
                                    if ( uri.indexOf( "@" ) == -1 )
                                    {
                                        uri += "@" + this.accountTag.getServer();
                                        tt.setUri( uri );
                                    }
                                }
                                else if ( task instanceof DeleteFileTask )
                                {
                                    DeleteFileTask dft = (DeleteFileTask) task;
                                    // Delete and copy paths go through getAbsolutePath only, not
                                    // processFile, so no audio conversion happens for them.
                                    String fileToDelete = getAbsolutePath( path, dft.getFileToDelete() );
                                    dft.setFileToDelete( fileToDelete );
                                }
                                else if ( task instanceof CopyFileTask )
                                {
                                    CopyFileTask cft = (CopyFileTask) task;

                                    String src = getAbsolutePath( path, cft.getSourceFile() );
                                    cft.setSourceFile( src );

                                    String dest = getAbsolutePath( path, cft.getDestinationFile() );
                                    cft.setDestinationFile( dest );
                                }
                            }
                        }
                    }
                }

                // conference settings
                if ( this.accountTag.getType().equalsIgnoreCase( NAME_CONFERENCE_SERVICE ) && profileTag.getConferenceTag() != null )
                {
                    // The play, ok and error prompts follow the same list processing. Each becomes
                    // null when unset, with no fallback to account audio.
                    ConferenceTag conf =  profileTag.getConferenceTag();

                    inputFile = conf.getPlayAudioFile();
                    outputFile = checkAndSplitAudioFiles( inputFile, path );

                    conf.setPlayAudioFile( outputFile );

                    inputFile = conf.getOkAudioFile();
                    outputFile = checkAndSplitAudioFiles( inputFile, path );

                    conf.setOkAudioFile( outputFile );

                    inputFile = conf.getErrorAudioFile();
                    outputFile = checkAndSplitAudioFiles( inputFile, path );

                    conf.setErrorAudioFile( outputFile );
                }
            }
    }

    public void setVersion( String version )
    {
        this.version = version;
    }

	public SettingsTag getSettingsTag()
	{
		return this.settingsTag;
	}

	public AccountTag getAccountTag()
	{
		return this.accountTag;
	}

	/**
	 * Maps a key, in any case, to a value from the resolved tags; an unknown key gives null. For
	 * "name", the default name of the account type is followed by the version in parentheses. For
	 * a type outside the four known names, result is still null, and the concatenation yields
	 * "null (" plus the version.
	 */
	public String getValue( String key )
	{
		String result = null;

		if ( key.equalsIgnoreCase( "path" ) )
		{
			result = settingsTag.getPath();
		}
		else if ( key.equalsIgnoreCase( "lamedestination" ) )
		{
			result = settingsTag.getLameDestination();
		}
        else if ( key.equalsIgnoreCase( "registrar" ) )
		{
			result = accountTag.getServer();
		}
		else if ( key.equalsIgnoreCase( "proxy" ) )
		{
			result = accountTag.getProxy();
		}
		else if ( key.equalsIgnoreCase( "username" ) )
		{
			result = accountTag.getUser();
		}
		else if ( key.equalsIgnoreCase( "password" ) )
		{
			result = accountTag.getPassword();
		}
		else if ( key.equalsIgnoreCase( "name" ) )
		{
			if ( accountTag.getType().equalsIgnoreCase( NAME_VOICEMAIL ) )
			{
				result = DEFAULT_VOICEMAIL_NAME;	
			}
			else if ( accountTag.getType().equalsIgnoreCase( NAME_ECHOSERVICE ) )
			{
				result = DEFAULT_ECHOSERVICE_NAME;	
			}
			else if ( accountTag.getType().equalsIgnoreCase( NAME_AUTOATTENDANT ) )
			{
				result = DEFAULT_AUTOATTENDANT_NAME;
			}

            else if ( accountTag.getType().equalsIgnoreCase( NAME_CONFERENCE_SERVICE ) )
			{
				result = DEFAULT_CONFERENCE_SERVICE_NAME;
			}

			result += " (" + version + ")";
		}

		return result;
	}

    /**
     * Tries the profiles active now in their configured order and returns the first whose header
     * address matches its regex, or null if none does. A regex has the form "Header: expression":
     * the part before the first ':' names the header, and the trimmed rest is the expression.
     */
    public ProfileTag getProfile( Request request )
    {
        // get profiles for actual time
        List<ProfileTag> list = getProfilesForNow();
        log.info( "there are " + list.size() + " applicable profiles" );

        ProfileTag profile;

        for ( Iterator<ProfileTag> iterator = list.iterator(); iterator.hasNext(); )
        {
            profile = iterator.next();

            // get regex
            String regex = profile.getRegex();
            if ( regex == null )
                regex = DEFAULT_PROFILE_REGEX;

            // A regex without ':' makes indexOf return -1 and substring throw.
            String headerName = regex.substring( 0, regex.indexOf( ":" ) );
            regex = regex.substring( regex.indexOf( ":" ) + 1, regex.length() );
            regex = regex.trim();

            // get address
            Address address = null;

            // Only To, From and Contact are read; any other header name leaves address null when
            // it reaches extractAddress.
            if ( headerName.equalsIgnoreCase( "to" ) )
            {
                ToHeader to = (ToHeader)request.getHeader( headerName );
                address = to.getAddress();
            }
            else if ( headerName.equalsIgnoreCase( "from" ) )
            {
                FromHeader from = (FromHeader)request.getHeader( headerName );
                address = from.getAddress();
            }
            else if ( headerName.equalsIgnoreCase( "contact" ) )
            {
                ContactHeader contact = (ContactHeader)request.getHeader( headerName );
                address = contact.getAddress();
            }

            // extract address
            String addressText = MessageUtilities.extractAddress( address );

            // compare the address with regular expression
            if ( addressText.matches( regex ) )
            {
                log.info( "the address matches the regular expression" );
                return profile;
            }
            else
            {
                log.info( "the address does not match the regular expression" );
            }
        }

        return null;
    }

    /**
     * Keeps the profiles whose time element "Days hh:mm-hh:mm" covers the current local day and
     * minute, with both ends inclusive. A part that is not there throws
     * ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException.
     * Out-of-range hours or minutes only skip that profile.
     */
    private List<ProfileTag> getProfilesForNow()
    {
        List<ProfileTag> list = accountTag.getProfileTags();
        List<ProfileTag> selectedProfiles = new LinkedList<ProfileTag>();

        ProfileTag profile;

        for ( Iterator<ProfileTag> iterator = list.iterator(); iterator.hasNext(); )
        {
            profile = iterator.next();

            // get time
            String time = profile.getTime();
            if ( time == null )
                time = DEFAULT_PROFILE_TIME;

            // time details
            String[] timeParts = time.split( "\\ " );
            // The element is split on single spaces, so exactly one space must separate the days
            // from the hours.
            String times = timeParts[ 1 ];

            // get actual date
            Calendar calendar =  Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, the numbers isDayToday
            // assigns.
            int today = calendar.get( Calendar.DAY_OF_WEEK );

            // get days from time element
            String[] days = timeParts[ 0 ].split( "," );

            // if is the day today
            if ( !isDayToday( days, today ) )
                continue;

            // Only today's day list is checked. For "Fr 22:00-6:00", the early hours of Saturday
            // are not selected because Saturday is not listed.
            int hour = calendar.get( Calendar.HOUR_OF_DAY );
            int minute = calendar.get( Calendar.MINUTE );

            // get time from actual time
            String from = times.split( "-" )[ 0 ];
            String to = times.split( "-" )[ 1 ];

            // from
            int fromHour = Integer.parseInt( from.split( ":" )[ 0 ] );
            int toHour = Integer.parseInt( to.split( ":" )[ 0 ] );
            int fromMinute = Integer.parseInt( from.split( ":" )[ 1 ] );
            int toMinute = Integer.parseInt( to.split( ":" )[ 1 ] );

            // check values
            if ( !isValidTime( fromHour, fromMinute ) )
                continue;

            if ( !isValidTime( toHour, toMinute ) )
                continue;

            // In a same-day window, hours strictly between the ends match outright, and in the
            // first or last hour the minutes decide. For "8:00-17:30", 12:10 and 17:30 match but
            // 17:31 does not. For "9:15-9:45", the start-hour branch also checks the end minute,
            // so 9:50 fails.
            if ( fromHour <= toHour )
            {
                if ( hour > fromHour && hour < toHour )
                {
                    selectedProfiles.add( profile );
                }
                else if ( hour == fromHour )
                {
                    if ( minute >= fromMinute && ( hour < toHour || minute <= toMinute ) )
                        selectedProfiles.add( profile );
                }
                else if ( hour == toHour )
                {
                    if ( minute <= toMinute )
                        selectedProfiles.add( profile );
                }
            }
            else if ( hour > fromHour || hour < toHour )
            {
                // interval over midnight
                selectedProfiles.add( profile );
            }
            else if ( hour == fromHour )
            {
                // Window over midnight, e.g. "22:30-6:15": any hour after 22 or before 6 matches,
                // hour 22 matches from minute 30, and hour 6 matches up to minute 15.
                if ( minute >= fromMinute )
                    selectedProfiles.add( profile );
            }
            else if ( hour == toHour )
            {
                if ( minute <= toMinute )
                    selectedProfiles.add( profile );
            }
        }

        return selectedProfiles;
    }

    /**
     * Maps two-letter names, in any case, to Calendar numbers and reports whether any of them
     * equals today. day is not reset per entry, so an unknown entry repeats the number of the
     * entry before it. An unknown first entry stays at -1, which no day equals.
     */
    private boolean isDayToday( String[] days, int today )
    {
        int day = -1;
        boolean isDayToday = false;

        for ( int i = 0; i < days.length; i++ )
        {
            if ( days[ i ].equalsIgnoreCase( "mo" ) )
                day = 2;
            else if ( days[ i ].equalsIgnoreCase( "tu" ) )
                day = 3;
            else if ( days[ i ].equalsIgnoreCase( "we" ) )
                day = 4;
            else if ( days[ i ].equalsIgnoreCase( "th" ) )
                day = 5;
            else if ( days[ i ].equalsIgnoreCase( "fr" ) )
                day = 6;
            else if ( days[ i ].equalsIgnoreCase( "sa" ) )
                day = 7;
            else if ( days[ i ].equalsIgnoreCase( "su" ) )
                day = 1;

            if ( day == today )
                isDayToday = true;
        }

        return isDayToday;
    }

    /**
     * Accepts hours 0 to 23 and minutes 0 to 59; a failed check makes the caller skip the profile
     * instead of throwing.
     */
    private boolean isValidTime( int hour, int minute )
    {
        if ( hour > 23 )
            return false;
        else if ( hour < 0 )
            return false;
        else if ( minute > 59 )
            return false;
        else if ( minute < 0 )
            return false;
        else
            return true;
    }

    /**
     * Hands the file to Mp3Codec.decodeMp3File together with the lamedestination setting. The
     * working directory is the file's own directory, or the base path when the name has no '/'.
     * processFile continues with the returned name.
     */
    private String decodeMp3File( String inputFile ) throws IOException
    {
        int index = inputFile.lastIndexOf( "/" );
		String workingDir = getValue( "path" );

		if ( index != -1 )
			workingDir = inputFile.substring( 0, index );

		return Mp3Codec.decodeMp3File( inputFile, getValue( "lamedestination" ), workingDir );
    }

    /**
     * Uses the same working-directory rule as decodeMp3File; samplingFrequency is passed to
     * Mp3Codec.encodeWavFile unchanged.
     */
    private String encodeWavFile( String inputFile, float samplingFrequency ) throws IOException
    {
        int index = inputFile.lastIndexOf( "/" );
		String workingDir = getValue( "path" );

		if ( index != -1 )
			workingDir = inputFile.substring( 0, index );

		return Mp3Codec.encodeWavFile( inputFile, samplingFrequency, getValue( "lamedestination" ), workingDir );
    }

    /**
     * Treats the value as a ';'-separated list, processes each entry and joins the results with
     * ';' in the same order. With base "/opt/vm", "hi.mp3;menu.wav" becomes
     * "/opt/vm/hi.wav;/opt/vm/menu.wav" when both exist and neither is decoded or re-encoded.
     * String.split drops trailing empty entries, so "hi.mp3;" is a one-item list.
     */
    private String checkAndSplitAudioFiles( String inputFile, String path ) throws IOException
    {
        String allFiles = "";

        if ( inputFile != null && inputFile.length() > 0 )
        {
            String[] audioFiles = null;
            String delimiter = ";";

            audioFiles = inputFile.split( delimiter );

            for ( int i = 0; i < audioFiles.length; i++ )
            {
                allFiles += processFile( audioFiles[i], path );

                if ( i != audioFiles.length - 1 )
                    allFiles += ";";
            }
        }

        // Null or empty input returns null here. So does a value made only of ';', which splits
        // into no entries.
        if ( allFiles.length() == 0 )
            return null;

        return allFiles;
    }

    /**
     * Resolves one audio name against path and returns a WAV name for playback. A file that does
     * not exist is logged and returned resolved but unconverted. For an existing file, the ".wav"
     * name is used and decoded from the source when that WAV is absent or checkForModification
     * returns true. Its header is then read, and a 22050 Hz two-channel file goes through
     * encodeWavFile and decodeMp3File, whose result replaces the name.
     */
    private String processFile( String inputFile, String path ) throws IOException
    {
        inputFile = getAbsolutePath( path, inputFile );

        // replace drive letter for upper case
        String regex = "^[a-z]:/.*";
        // Example: "c:/prompts/hi.mp3" becomes "C:/prompts/hi.mp3". replaceFirst reads the single
        // letter as a regex that matches itself, and the pattern above guarantees that its first
        // occurrence is the drive letter at index 0.
        if( inputFile.matches( regex ))
        {
            String device = inputFile.substring(0, 1);
            inputFile = inputFile.replaceFirst( device, device.toUpperCase() );
        }

        File file = new File( inputFile );

        String outputFile;

        // if the input file does not exist
        if ( !file.exists() )
        {
            outputFile = inputFile;
            log.error( "File " + inputFile + " does not exist" );
        }
        else
        {
            // check the file whether was modified
            boolean wasModified = FileUtilities.checkForModification( inputFile );

            // replace changes every ".mp3" in the path, including any in directory names, and
            // leaves a ".wav" name as it is.
            outputFile = inputFile.replace( ".mp3", ".wav" );
            File wavFile = new File( outputFile );

            if( !wavFile.exists() || wasModified )
            {
                // decode the file
                outputFile = decodeMp3File( inputFile );
            }

            // read the wave file and get sampling frequency and number of channels
            DotWavAudioSource wavAudio = new DotWavAudioSource( outputFile );
            int channels = wavAudio.getChannels();
            int sampleRate = wavAudio.getSampleRate();

            log.info( "File " + outputFile + " - sampling frequency=" + sampleRate + "Hz, number of channels=" + channels );

            if ( sampleRate == 22050 && channels == 2 )
            {
                // encode the file
                log.error( "Unsupported sampling frequency of file " + outputFile );
                // 16 is handed to encodeWavFile as its samplingFrequency argument. Its result is
                // then passed to decodeMp3File, and the name that returns becomes the output.
                outputFile = encodeWavFile( outputFile, 16 );
                outputFile = decodeMp3File( outputFile );

                // read the new wave file and get sampling frequency and number of channels
                wavAudio = new DotWavAudioSource( outputFile );
                log.info( "new sampling frequency of the file " + outputFile + " is " + wavAudio.getSampleRate() + "Hz" );
            }
        }

        return outputFile;
    }

    /**
     * Prints one expanded sample text. %aLIas% becomes %callee_alias% and then "user1". "123#"
     * matches "^(.*)\#$", so %DtMF $1% and %dtmf $1% both become "123"; the second is replaced in
     * a later pass because its case differs. The two time tokens become the current date as
     * dd.MM.yyyy and the current time as HH:mm.
     */
    public static void main( String[] args )
    {
        String result = "";

        final String text = "Hello %aLIas%, asds%DtMF $1%  asds%dtmf $1% time %TIme dd.MM.yyyy% ve %tiME HH:mm%";

        final String cond = "^(.*)\\#$";
        final String dialedKyes = "123#";

        result = replaceVariablesInText( text, "user1@domain.example", "user2@domain.example", dialedKyes, cond, new Date(), 0f, null );
        System.out.println( result );
    }
}
