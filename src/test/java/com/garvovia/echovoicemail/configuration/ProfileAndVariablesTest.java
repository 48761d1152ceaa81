/*
 * Writes echo-account configurations to temp files, parses them with the Settings singleton, and
 * checks two things. ProfileManager.getProfile is run against INVITEs built from raw text, and
 * VariablesParser.replaceVariablesInText against fixed inputs. Profile days and hours are derived
 * from the current clock so the intended profiles match whenever the test runs.
 */
package com.garvovia.echovoicemail.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvovia.echovoicemail.configuration.profiles.Profile;
import com.garvovia.shared.logs.ApplicationLogger;
import com.garvovia.shared.logs.LoggerHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.sip.SipFactory;
import javax.sip.message.Request;

import org.junit.jupiter.api.Test;

/**
 * Profile choice by day, time range and To/From regex (the last match wins), and the variables
 * filled into prompts, mails and tasks.
 */
public class ProfileAndVariablesTest {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, because SUNDAY is 1.
     */
    private static final List<String> DAYS = List.of("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa");

    @Test
    public void lastProfileMatchingTodayNowAndAddressWins() throws Exception {
        Calendar now = Calendar.getInstance();
        String today = DAYS.get(now.get(Calendar.DAY_OF_WEEK) - 1);
        // DAY_OF_WEEK % 7 is tomorrow's index: Saturday (7) gives 0, "Su".
        String otherDay = DAYS.get(now.get(Calendar.DAY_OF_WEEK) % 7);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Two to three hours ahead, wrapping past midnight: at 22:xx this gives "0:00-1:59".
        String laterHours = String.format("%d:00-%d:59", (hour + 2) % 24, (hour + 3) % 24);
        ArrayList<Profile> profiles = parseProfiles(
                profile("to-echo", today + " 0:00-23:59", "To: echo@.*"),
                profile("other-day", otherDay + " 0:00-23:59", "To: .*"),
                profile("later", today + " " + laterHours, "To: .*"),
                profile("from-alice", "Mo,Tu,We,Th,Fr,Sa,Su 0:00-23:59", "From: alice@example\\.test"));
        LoggerHelper log = new LoggerHelper(ApplicationLogger.getInstance().getRootLogger());
        // alice calling echo matches both to-echo and from-alice; the later one in the list wins.
        assertEquals("from-alice", ProfileManager.getProfile(request("alice", "echo"), profiles, log).getId());
        assertEquals("to-echo", ProfileManager.getProfile(request("bob", "echo"), profiles, log).getId());
        // voicemail fails to-echo's To regex, and the other profiles fail on day, hour or From, so
        // no profile is chosen.
        assertNull(ProfileManager.getProfile(request("bob", "voicemail"), profiles, log));
    }

    @Test
    public void variablesAreFilledFromAddressesDtmfLengthAndTime() throws Exception {
        Date date = new Date(0);
        String text = "%callee_alias% %CALLER_EMAIL% %caller_domain% %alias% %dtmf% %length% %time yyyy%";
        // A %length% of 2.5 is written as 3, upper-case tokens are replaced too, and Date(0)
        // formats as 1970.
        assertEquals("echo alice@example.test example.test echo 12# 3 1970",
                VariablesParser.replaceVariablesInText(text, "echo@example.test", "alice@example.test", "12#", null, date, 2.5f, "t"));
        // With a regex given, %dtmf $2% takes group 2 of "123" matched by (\d)(\d+), which is
        // "23", while the plain %dtmf% is left as it is.
        assertEquals("room 23, %dtmf%", VariablesParser.replaceVariablesInText("room %dtmf $2%, %dtmf%",
                "echo@example.test", "alice@example.test", "123", "(\\d)(\\d+)", null, 0, "t"));
        // The trailing UTF-8 argument URL-encodes values, so @ becomes %40.
        assertEquals("a%40b.test", VariablesParser.replaceVariablesInText("%caller_email%",
                "echo@example.test", "a@b.test", null, null, null, 0, "t", "UTF-8"));
        // tokens with regex characters, and values with '$' or '\', stay literal
        assertEquals("1970 (01) (23) a\\b t$1", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> VariablesParser.replaceVariablesInText(
                "%time yyyy (MM)% %dtmf ($2)% %caller_alias% %tempname%", "echo@example.test", "a\\b@example.test", "123", "(\\d)(\\d+)", date, 0, "t$1")));
    }

    @Test
    public void promptPathWithBackslashesIsUnderTheConfiguredPath() throws Exception {
        Path file = Files.createTempFile("config", ".xml");
        // The backslashes become slashes and the prompt is placed under the configured directory.
        Profile profile = parseProfiles(file, "<profile><id>p</id><playaudiofile>\\audio\\x.wav</playaudiofile></profile>").get(0);
        assertEquals(file.getParent() + "/audio/x.wav", profile.getPlayAudioFile());
    }

    private static String profile(String id, String time, String regex) {
        return "<profile><id>" + id + "</id><time>" + time + "</time><regex>" + regex + "</regex></profile>";
    }

    private static ArrayList<Profile> parseProfiles(String... profiles) throws Exception {
        return parseProfiles(Files.createTempFile("config", ".xml"), profiles);
    }

    private static ArrayList<Profile> parseProfiles(Path file, String... profiles) throws Exception {
        Files.writeString(file, "<configuration><path>" + file.getParent() + "/</path><localid>n</localid><account><type>echo</type>"
                + "<active>1</active><server>example.test</server><user>echo</user><pass>secret</pass><profiles>"
                + String.join("", profiles) + "</profiles></account></configuration>");
        assertTrue(Settings.getInstance().parseFile(file.toString()));
        // Settings keeps earlier accounts, so this parse's account is the last one.
        ArrayList<com.garvovia.echovoicemail.configuration.settings.AccountSettings> accounts = Settings.getInstance().getAccounts();
        return accounts.get(accounts.size() - 1).getProfiles();
    }

    private static Request request(String from, String to) throws Exception {
        // A raw INVITE parsed by the JAIN SIP message factory; only the From and To users vary.
        return SipFactory.getInstance().createMessageFactory().createRequest("INVITE sip:" + to + "@example.test SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5090;branch=z9hG4bK1\r\nFrom: <sip:" + from + "@example.test>;tag=1\r\n"
                + "To: <sip:" + to + "@example.test>\r\nCall-ID: 1@test\r\nCSeq: 1 INVITE\r\nMax-Forwards: 70\r\n\r\n");
    }
}
