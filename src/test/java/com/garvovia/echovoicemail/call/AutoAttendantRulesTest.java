/*
 * Checks the auto attendant's key and menu logic with no SIP or media. It covers how DtmfProcessor
 * collects keys with and without a terminator. It also covers which tasks and conditional actions
 * AutoAttendantState builds for an item. Configurations are written to temporary files and parsed
 * by the Settings singleton, and the newest account holds the profile under test.
 */
package com.garvovia.echovoicemail.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvovia.echovoicemail.call.dtmf.DtmfProcessor;
import com.garvovia.echovoicemail.call.processing.AutoAttendantState;
import com.garvovia.echovoicemail.call.processing.InvalidChoiceException;
import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.echovoicemail.configuration.actions.conditions.BusyCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.DtmfCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.TimeoutCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.base.Condition;
import com.garvovia.echovoicemail.configuration.actions.tasks.GoToTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.PlayFileTask;
import com.garvovia.echovoicemail.configuration.profiles.AutoAttendantProfile;
import com.garvovia.media.DtmfType;
import com.garvovia.shared.interfaces.ILog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The auto attendant's rules without a call: how DtmfProcessor collects keys, and which tasks and
 * conditional actions an AutoAttendantState offers for an item.
 */
public class AutoAttendantRulesTest {
    /**
     * Discards every log call so the tests print nothing.
     */
    private static final ILog LOG = new ILog() {
        public void doSummaryLog(String message) { }
        public void doDebugLog(String message) { }
        public void doExtendedLog(String message) { }
        public void doErrorLog(String message) { }
        public void doErrorLog(String message, Exception e) { }
    };

    @Test
    public void terminatorHoldsKeysBackUntilItArrives() {
        // With terminator "#", getDetectedKeys returns null until "#" arrives, and the terminator
        // stays in the returned string.
        DtmfProcessor dtmf = new DtmfProcessor("#", LOG);
        dtmf.processDtmf("1", DtmfType.SIP_INFO);
        dtmf.processDtmf("2", DtmfType.SIP_INFO);
        assertNull(dtmf.getDetectedKeys());
        dtmf.processDtmf("#", DtmfType.SIP_INFO);
        assertEquals("12#", dtmf.getDetectedKeys());
        // convertKeysToInteger drops the terminator, so "12#" becomes 12.
        assertEquals(12, dtmf.convertKeysToInteger(dtmf.getDetectedKeys()));
    }

    @Test
    public void longestTransportBufferWinsAndInputIsIgnoredBriefly() throws Exception {
        DtmfProcessor dtmf = new DtmfProcessor(LOG);
        dtmf.processDtmf("1", DtmfType.SIP_INFO);
        dtmf.processDtmf("1", DtmfType.RFC_2833);
        dtmf.processDtmf("2", DtmfType.RFC_2833);
        // Without a terminator each DtmfType has its own buffer and the longer is returned:
        // SIP_INFO holds "1", RFC_2833 holds "12", so "12" wins.
        assertEquals("12", dtmf.getDetectedKeys());
        dtmf.reset();
        // After reset the result is an empty string rather than null; a key within the ignore
        // window is dropped, and one 300 ms later counts again.
        dtmf.ignoreInputForAWhile();
        dtmf.processDtmf("5", DtmfType.RFC_2833);
        assertEquals("", dtmf.getDetectedKeys());
        Thread.sleep(300);
        dtmf.processDtmf("5", DtmfType.RFC_2833);
        assertEquals("5", dtmf.getDetectedKeys());
    }

    @Test
    public void stateOffersItemThenGlobalTasksAndItsConditionalActions() throws Exception {
        // The first two actions sit outside any item and apply to every item; main, the first
        // item, becomes the starting state. In the XML the regex reads 1\d\d.
        AutoAttendantProfile profile = profile(
                "<action><description>0 = 100% main</description><dtmf>0</dtmf><goto>main</goto></action>"
                + "<action><playaudiofile>global.wav</playaudiofile></action>"
                + "<item id='main'><action><playaudiofile>menu.wav</playaudiofile></action>"
                + "<action><dtmf>1\\d\\d</dtmf><isRegex>1</isRegex><goto>%dtmf%</goto></action>"
                + "<action><busy>1</busy><goto>%previous%</goto></action>"
                + "<action><timeout>7</timeout><goto>%self%</goto></action></item>"
                + "<item id='second'><action><playaudiofile>second.wav</playaudiofile></action></item>");
        AutoAttendantState root = new AutoAttendantState(profile);
        assertEquals("main", root.getItemId());
        // Item tasks come before global ones: menu.wav, then global.wav.
        assertTrue(((PlayFileTask) root.getTasks().get(0)).getPlayAudioFile().endsWith("menu.wav"));
        assertTrue(((PlayFileTask) root.getTasks().get(1)).getPlayAudioFile().endsWith("global.wav"));
        assertTrue(root.hasTimeOut());
        assertEquals(7, root.getTimeOut());
        TimeoutCondition timeout = new TimeoutCondition();
        // Built with the same 7 seconds as the item's timeout action, which it has to match.
        timeout.setTimeout(7);
        assertEquals("%self%", goTo(root, timeout));
        assertEquals("%previous%", goTo(root, new BusyCondition()));
        assertEquals("main", goTo(root, new DtmfCondition("0", false)));
        DtmfCondition regex = (DtmfCondition) root.getConditions().stream()
                .filter(c -> c instanceof DtmfCondition && ((DtmfCondition) c).isRegex()).findFirst().orElseThrow();
        DtmfProcessor dtmf = new DtmfProcessor(LOG);
        // One call with "123" puts three keys in the buffer, which the item's regex matches.
        dtmf.processDtmf("123", DtmfType.RFC_2833);
        assertTrue(dtmf.getDetectedKeys().matches(regex.getDtmf()));
        // The state returns the goto target unexpanded, so %dtmf% stays for the caller to fill.
        assertEquals("%dtmf%", goTo(root, regex));
        // A key that neither the item nor a global action handles raises InvalidChoiceException.
        assertThrows(InvalidChoiceException.class, () -> root.getConditionalAction(new DtmfCondition("5", false)));

        // A later item also gets the global dtmf 0 action, but main's busy action does not carry
        // over, so busy is no valid choice there.
        AutoAttendantState second = new AutoAttendantState(profile.getItem("second"));
        assertEquals("second", second.getItemId());
        assertTrue(((PlayFileTask) second.getTasks().get(0)).getPlayAudioFile().endsWith("second.wav"));
        assertEquals("main", goTo(second, new DtmfCondition("0", false)));
        assertThrows(InvalidChoiceException.class, () -> second.getConditionalAction(new BusyCondition()));
    }

    private static String goTo(AutoAttendantState state, Condition condition) throws InvalidChoiceException {
        // Every action here ends with its goto, so the last task is cast to GoToTask.
        return ((GoToTask) state.getConditionalAction(condition).getTasks().getLast()).getGoTo();
    }

    private static AutoAttendantProfile profile(String autoattendant) throws Exception {
        Path file = Files.createTempFile("config", ".xml");
        Files.writeString(file, "<configuration><path>" + file.getParent() + "/</path><localid>n</localid><account>"
                + "<type>autoattendant</type><active>1</active><server>example.test</server><user>aa</user><pass>p</pass>"
                + "<profiles><profile><autoattendant>" + autoattendant + "</autoattendant></profile></profiles></account></configuration>");
        assertTrue(Settings.getInstance().parseFile(file.toString()));
        List<?> accounts = Settings.getInstance().getAccounts();
        // Settings keeps accounts from earlier parses, so the newest is last; its first profile is
        // the auto attendant.
        return (AutoAttendantProfile) Settings.getInstance().getAccounts().get(accounts.size() - 1).getProfiles().get(0);
    }
}
