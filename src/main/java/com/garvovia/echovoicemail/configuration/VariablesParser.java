/*
 * Expands placeholder tokens such as %caller_email% or %time HH:mm% in configuration text with
 * values taken from a call. replaceVariablesInText first rewrites the older %email%, %alias% and
 * %domain% tokens to their callee forms. It then substitutes the callee and caller parts, the DTMF
 * entry, the rounded length, the temporary name and any date masks, URL-encoding each value first
 * when an encoding is given. Fixed tokens are case-insensitive regular expressions applied with
 * replaceAll, while the %time and %dtmf group tokens carry an argument up to the next '%' and are
 * expanded by scanning loops.
 */
package com.garvovia.echovoicemail.configuration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariablesParser
{
    /**
     * The inline (?i) flag makes %CALLEE_EMAIL% match too; the literal token begins at index 4.
     */
    public static final String CALLEE_EMAIL_VARIABLE = "(?i)%callee_email%";
    public static final String CALLEE_ALIAS_VARIABLE = "(?i)%callee_alias%";
    public static final String CALLEE_DOMAIN_VARIABLE = "(?i)%callee_domain%";
    
    public static final String CALLER_EMAIL_VARIABLE = "(?i)%caller_email%";
    public static final String CALLER_ALIAS_VARIABLE = "(?i)%caller_alias%";
    public static final String CALLER_DOMAIN_VARIABLE = "(?i)%caller_domain%";
    
    public static final String LENGTH_VARIABLE = "(?i)%length%";
    public static final String TEMP_NAME_VARIABLE = "(?i)%tempname%";
    public static final String DTMF_VARIABLE = "(?i)%dtmf%";
    
    /**
     * Plain prefixes ending in a space, not regular expressions; the argument that follows runs to
     * the next '%', as in "%time yyyy-MM-dd%" or "%dtmf $1%".
     */
    public static final String TIME_VARIABLE = "%time ";
    public static final String DTMF_GROUP_VARIABLE = "%dtmf ";
    
    public static final String PARTICIPANTS_VARIABLE = "(?i)%participants%";
    
    // for compatibility
    public static final String EMAIL_VARIABLE = "(?i)%email%";
    public static final String ALIAS_VARIABLE = "(?i)%alias%";
    public static final String DOMAIN_VARIABLE = "(?i)%domain%";
    
    /**
     * Cutting the four-character "(?i)" prefix turns each regex into its literal token, so
     * "%Email%" becomes "%callee_email%" and then receives the callee value.
     */
    private static String replaceOldVariables(String text)
    {
        text = text.replaceAll(EMAIL_VARIABLE, CALLEE_EMAIL_VARIABLE.substring(4, CALLEE_EMAIL_VARIABLE.length()));
        text = text.replaceAll(ALIAS_VARIABLE, CALLEE_ALIAS_VARIABLE.substring(4, CALLEE_ALIAS_VARIABLE.length()));
        text = text.replaceAll(DOMAIN_VARIABLE, CALLEE_DOMAIN_VARIABLE.substring(4, CALLEE_DOMAIN_VARIABLE.length()));
        return text;
    }
    
    /**
     * The result is a replaceAll replacement, so '$' and '\' in it are quoted to stay literal. A
     * null input without encoding stays null, as it is only used when its token is present.
     */
    private static String urlEncode(String input, String urlEncoding) throws UnsupportedEncodingException
    {
        String value = urlEncoding == null ? input : URLEncoder.encode(input, urlEncoding);
        return value == null ? null : Matcher.quoteReplacement(value);
    }

    /**
     * Replaces variables preset in input string
     * 
     * @param text input string
     * @param calleeAddress callee address
     * @param callerAddress caller address
     * @param dtmf dtmf entry
     * @param regex regular expression for extraction from the dtmf entry
     * @param date date value
     * @param length length of the processed file
     * @param tempName temporary file name
     * @param urlEncoding if not null URL encoding is active
     * @return processed string with replaced variables
     */    
    public static String replaceVariablesInText(String text, String calleeAddress, String callerAddress, String dtmf, String regex,
                                                Date date, float length, String tempName, String urlEncoding) throws UnsupportedEncodingException
    {
        // replace old variables first
        text = replaceOldVariables(text);
        
        // callee variables processing
        String calleeAlias = calleeAddress.substring(0, calleeAddress.indexOf("@"));
        // Each address must contain '@': "user@host" gives alias "user" and domain "host", and
        // without '@' indexOf returns -1 and the alias substring throws
        // StringIndexOutOfBoundsException.
        String calleeDomain = calleeAddress.substring(calleeAddress.indexOf("@") + 1, calleeAddress.length());

        String result = text.replaceAll(CALLEE_EMAIL_VARIABLE, urlEncode(calleeAddress, urlEncoding));
        result = result.replaceAll(CALLEE_ALIAS_VARIABLE, urlEncode(calleeAlias, urlEncoding));
        result = result.replaceAll(CALLEE_DOMAIN_VARIABLE, urlEncode(calleeDomain, urlEncoding));

        // caller variables processing
        String callerAlias = callerAddress.substring(0, callerAddress.indexOf("@"));
        String callerDomain = callerAddress.substring(callerAddress.indexOf("@") + 1, callerAddress.length());

        result = result.replaceAll(CALLER_EMAIL_VARIABLE, urlEncode(callerAddress, urlEncoding));
        result = result.replaceAll(CALLER_ALIAS_VARIABLE, urlEncode(callerAlias, urlEncoding));
        result = result.replaceAll(CALLER_DOMAIN_VARIABLE, urlEncode(callerDomain, urlEncoding));

        // dtmf variables processing
        if (dtmf != null && regex == null)
        {
            // When a regex is given, a plain %dtmf% is left as written and only %dtmf
            // <replacement>% tokens are expanded; a null dtmf leaves both kinds untouched.
            result = result.replaceAll(DTMF_VARIABLE, urlEncode(dtmf, urlEncoding));
        }
        else if (dtmf != null && regex != null)
        {
            result = replaceDtmfGroupVariable(result, regex, dtmf, urlEncoding);
        }

        // audio length processing
        int len = Math.round(length);
        // Math.round rounds half up, so 12.5 gives "13" and 12.4 gives "12".
        result = result.replaceAll(LENGTH_VARIABLE, urlEncode(Integer.toString(len), urlEncoding));
        result = result.replaceAll(TEMP_NAME_VARIABLE, urlEncode(tempName, urlEncoding));

        // time variable processing
        if (date != null)
        {
            // The prefix is found case-insensitively, so "%TIME " matches too, and the replace
            // string below keeps the casing as written.
            Pattern pattern = Pattern.compile(TIME_VARIABLE, Pattern.CASE_INSENSITIVE);
            Matcher match = pattern.matcher(result);
            int index = match.find() ? match.start() : -1;
            while (index != -1)
            {
                int timeStart = (index + TIME_VARIABLE.length()); // start index of time format mask 
                // The mask ends at the next '%'; a token without one makes indexOf return -1 and
                // substring throw.
                int timeEnd = result.indexOf("%", index + 1); //end index of formatted date/time
                
                String timePattern = result.substring(timeStart, timeEnd);
                String replace = result.substring(index, timeStart) + timePattern + '%';
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timePattern);
                String simpleDateFormatStr = simpleDateFormat.format(date);
                // Quoting the whole token and using replaceAll expands every identical token at
                // once, so two "%time HH:mm%" tokens both become, say, "14:05".
                result = result.replaceAll(Pattern.quote(replace), urlEncode(simpleDateFormatStr, urlEncoding));
                // The text length has changed, so a fresh matcher searches again from index, where
                // the inserted value now begins.
                match = pattern.matcher(result);
                if (!match.find(index))
                {
                    break;
                }
                else 
                {
                    index = match.start();
                }
                
            }            
        }        
        return result;
    }

    /**
     * The same expansion with every value inserted without URL encoding.
     */
    public static String replaceVariablesInText(String text, String calleeAddress, String callerAddress, String dtmf, String regex,
            Date date, float length, String tempName) throws UnsupportedEncodingException
    {
        return replaceVariablesInText(text, calleeAddress, callerAddress, dtmf, regex, date, length, tempName, null);
    }

    /**
     * Applies each token's replacement to the whole DTMF entry when the entry fully matches regex.
     * With regex (\d{2})(\d+) and dtmf "12345", "%dtmf $2%" yields "345" and "%dtmf $1-$2%" yields
     * "12-345"; when the entry does not match, the token becomes an empty string.
     */
    private static String replaceDtmfGroupVariable(String text, String regex, String dtmf, String urlEncoding) throws UnsupportedEncodingException {
        String result  = text;

        Pattern p = Pattern.compile(DTMF_GROUP_VARIABLE, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        int index = m.find() ? m.start(): -1;
        while (index != -1)
        {
            int replacementStart = index + DTMF_GROUP_VARIABLE.length();
            // As with %time, a missing closing '%' returns -1 and substring throws.
            int replacementEnd = result.indexOf("%", index + 1);
            String replacement = result.substring(replacementStart, replacementEnd);
            String value = "";
            if (dtmf.matches(regex))
            {
                value = dtmf.replaceAll(regex, replacement);
            }

            String replace = result.substring(index, replacementEnd + 1);
            // Quoted so that a token such as "%dtmf ($2)%" is matched literally when used as the
            // pattern.
            replace = Pattern.quote(replace);
            result = result.replaceAll(replace,urlEncode(value, urlEncoding));
            m = p.matcher(result);
            if (!m.find(index))
            {
                break;
            }
            else 
            {
                index = m.start();
            }
        }
        return result;
    }

    /**
     * Fixed tokens are tested case-insensitively by wrapping each regex in "(.*)" and requiring a
     * whole-string match, while the %time and %dtmf group prefixes are tested with contains, so
     * only their lowercase form is found.
     */
    public static boolean containsVariables(String input)
    {
        return input.matches("(.*)" + CALLEE_EMAIL_VARIABLE + "(.*)")
                || input.matches("(.*)" + CALLEE_ALIAS_VARIABLE + "(.*)")
                || input.matches("(.*)" + CALLEE_DOMAIN_VARIABLE + "(.*)")
                || input.matches("(.*)" + CALLER_EMAIL_VARIABLE + "(.*)") 
                || input.matches("(.*)" + CALLER_ALIAS_VARIABLE + "(.*)") 
                || input.matches("(.*)" + CALLER_DOMAIN_VARIABLE + "(.*)")                
                || input.matches("(.*)" + LENGTH_VARIABLE + "(.*)") 
                || input.matches("(.*)" + TEMP_NAME_VARIABLE + "(.*)") 
                || input.matches("(.*)" + DTMF_VARIABLE + "(.*)")
                || input.matches("(.*)" + PARTICIPANTS_VARIABLE + "(.*)")
                // for compatibility
                || input.matches("(.*)" + EMAIL_VARIABLE + "(.*)") 
                || input.matches("(.*)" + ALIAS_VARIABLE + "(.*)")
                || input.matches("(.*)" + DOMAIN_VARIABLE + "(.*)")
                || input.contains(TIME_VARIABLE)
                || input.contains(DTMF_GROUP_VARIABLE);        
    }
}
