/*
 * Picks the profile that applies to an incoming SIP request, first by current time and then by
 * address. getProfile keeps only the profiles whose time stamp covers the current day and minute.
 * For each of them it splits the regex into a header name and a pattern, takes the address from
 * the To, From or Contact header of the request, and tests that address against the pattern. A
 * time stamp looks like "mo,tu,we 09:00-17:00": two-letter day codes, then a from-to range that
 * may wrap past midnight. The day and time checks read one static Calendar that getProfilesForNow
 * refreshes first, so they must run after it.
 */
package com.garvovia.echovoicemail.configuration;

import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.shared.logs.LoggerHelper;
import com.garvovia.shared.protocol.sip.MessageUtilities;

import java.util.ArrayList;
import java.util.Calendar;

import javax.sip.address.Address;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;

public class ProfileManager
{
   private static Calendar m_calendar = Calendar.getInstance();

   public static Profile getProfile(Request request, ArrayList<Profile> profiles, LoggerHelper log)
   {
      Profile foundProfile = null;
      // Compare only with those profiles that match time now
      ArrayList<Profile> list = getProfilesForNow(profiles, log);
      if (list !=null)
      {
         log.doSummaryLog(String.format("There are %d applicable profiles", list.size()));
         
         // There is no break, so when several profiles match, the last one in list order wins;
         // null is returned when none does.
         for (Profile profile : list)
         {
            String regex = profile.getRegex();
            // Text before the first colon names the header: "to: .*1234" gives header "to" and,
            // after the trim, pattern ".*1234". A regex with no colon makes indexOf return -1 and
            // substring throw.
            String headerName = regex.substring(0, regex.indexOf(":"));
            regex = regex.substring(regex.indexOf(":") + 1, regex.length());
            regex = regex.trim();
            
            // Parse the profile and also know what to expect - E.G. To, from or contact
            Address address = null;
            
            // Any other header name leaves address null.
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
            // String.matches needs the pattern to cover the whole extracted address, not just part
            // of it.
            if (extractedAddress.matches(regex))
            {
               log.doSummaryLog("the address matches the regular expression");
               foundProfile = profile;
            }
            else
            {
               log.doSummaryLog("the address does not match the regular expression");
            }
         }
      }
      return foundProfile;
   }

   private static boolean profileIsForToday(String profileDays)
   {
      boolean isForToday = false;
      // DAY_OF_WEEK returns the same Calendar constants the codes map to, with SUNDAY being 1 and
      // SATURDAY 7.
      int today = m_calendar.get(Calendar.DAY_OF_WEEK);
      String[] days = profileDays.split(",");
      // An unknown code leaves profileDay at its previous value, which already failed to match, so
      // it adds no day; codes are compared untrimmed but case-insensitively.
      int profileDay = -1;
      for (int i = 0; i < days.length; i++)
      {
         if (days[i].equalsIgnoreCase("mo"))
         {
            profileDay = Calendar.MONDAY;
         }
         else if (days[i].equalsIgnoreCase("tu"))
         {
            profileDay = Calendar.TUESDAY;
         }
         else if (days[i].equalsIgnoreCase("we"))
         {
            profileDay = Calendar.WEDNESDAY;
         }
         else if (days[i].equalsIgnoreCase("th"))
         {
            profileDay = Calendar.THURSDAY;
         }
         else if (days[i].equalsIgnoreCase("fr"))
         {
            profileDay = Calendar.FRIDAY;
         }
         else if (days[i].equalsIgnoreCase("sa"))
         {
            profileDay = Calendar.SATURDAY;
         }
         else if (days[i].equalsIgnoreCase("su"))
         {
            profileDay = Calendar.SUNDAY;
         }
         isForToday = (profileDay == today);
         if (isForToday)
         {
            break;
         }
      }
      return isForToday;
   }

   private static boolean profileIsForThisTime(String profileTime)
   {
      boolean isForThisTime = false;
      // The range needs exactly one dash: "09:00-17:00" gives two parts, and any other count
      // returns false.
      String[] times = profileTime.split("-");
      if (times != null && times.length == 2)
      {
         String from = times[0];
         String to = times[1];
         // Each part must be hour:minute. A part without a colon throws
         // ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException; both reach
         // the caller of getProfile.
         int fromHour = Integer.parseInt(from.split(":")[0]);
         int fromMinute = Integer.parseInt(from.split(":")[1]);
         int toHour = Integer.parseInt(to.split(":")[0]);
         int toMinute = Integer.parseInt(to.split(":")[1]);

         // Hours outside 0-23 or minutes outside 0-59 mean the range never matches.
         if (isValidTime(fromHour, fromMinute) && isValidTime(toHour, toMinute))
         {
            // the days the time from and to is from this day to this day but the time is actually from the second time to the first time e.g. tu, su 21:30-08:30 actually means from 21:30 till the next day 08:30.
            boolean overnight = isOvernight(fromHour, fromMinute, toHour, toMinute);
            // For example, 21:30-08:30 swaps to 08:30-21:30, which is minutes 510 to 1290. At
            // 23:00 (1380) and 08:00 (480) it matches, at 12:00 (720) it does not, and 08:30 and
            // 21:30 themselves both match.
            if (overnight)
            {
               int bufferHour = toHour;
               int bufferMinute = toMinute;

               toHour = fromHour;
               toMinute = fromMinute;

               fromHour = bufferHour;
               fromMinute = bufferMinute;
            }

            int currentMinute = m_calendar.get(Calendar.MINUTE);
            int currentHour = m_calendar.get(Calendar.HOUR_OF_DAY);
            // Compare as minutes of the day
            int currentTime = currentHour * 60 + currentMinute;
            int fromTime = fromHour * 60 + fromMinute;
            int toTime = toHour * 60 + toMinute;
            if (overnight)
            {
               // After the swap the range is the daytime gap, so the overnight window lies outside it
               isForThisTime = currentTime <= fromTime || currentTime >= toTime;
            }
            else
            {
               // Both ends are included: 09:00-17:00 is 540 to 1020, so 17:00 still matches, and
               // 09:00-09:00 matches only that one minute.
               isForThisTime = currentTime >= fromTime && currentTime <= toTime;
            }
         }
      }
      return isForThisTime;
   }

   /**
    * True only when the end is strictly earlier than the start, so equal times form a one-minute
    * daytime range.
    */
   private static boolean isOvernight(int fromHour, int fromMinute, int toHour, int toMinute)
   {
      boolean itIsOvernight = false;
      if (toHour < fromHour)
      {
         itIsOvernight = true;
      }
      else if (toHour == fromHour && toMinute < fromMinute)
      {
         itIsOvernight = true;
      }
      return itIsOvernight;
   }

   private static ArrayList<Profile> getProfilesForNow(ArrayList<Profile> profiles, LoggerHelper log)
   {
      // Refresh the current time for this lookup
      m_calendar = Calendar.getInstance();
      ArrayList<Profile> selectedProfiles = new ArrayList<Profile>();
      for (Profile profile : profiles)
      {
         // The split is on a single space and must give exactly two parts, days then times, so the
         // day list cannot contain spaces.
         String profileTimeStamp[] = profile.getTime().split("\\ ");
         if (profileTimeStamp != null && profileTimeStamp.length == 2)
         {
            // The day is checked against the current day only, so the after-midnight hours of an
            // overnight range match only when that next day is listed too.
            if (profileIsForToday(profileTimeStamp[0]) && profileIsForThisTime(profileTimeStamp[1]))
            {
               selectedProfiles.add(profile);
            }
         }
         else
         {
            // A malformed profile is logged and skipped, not treated as an error.
            log.doSummaryLog(String.format("Incorrect time stamp detected in profile %s", profile.getId()));
         }
      }
      return selectedProfiles;
   }

   private static boolean isValidTime(int hour, int minute)
   {
      return hour <= 23 && hour >= 0 && minute <= 59 && minute >= 0;
   }
}
