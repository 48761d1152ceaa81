/*
 * Parses small configurations through the Settings singleton and checks which omissions fail the
 * whole parse and which only drop an account.
 */
package com.garvovia.echovoicemail.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The configuration's required values: localid and every account's type reject the file; an
 * account without server, user or pass is dropped.
 */
public class SettingsTest {
    /**
     * A complete echo account; each test removes one element from it by string replacement.
     */
    private static final String ECHO = "<account><type>echo</type><active>1</active><server>example.test</server>"
            + "<user>echo</user><pass>secret</pass><profiles><profile><id>p</id></profile></profiles></account>";

    @Test
    public void missingLocalIdOrAccountTypeRejectsTheFile() throws Exception {
        // With no localid the parse fails; with a localid but an account missing its type it fails
        // too.
        assertFalse(parse("<configuration>" + ECHO + "</configuration>"));
        assertFalse(parse("<configuration><localid>n</localid>" + ECHO.replace("<type>echo</type>", "") + "</configuration>"));
    }

    @Test
    public void accountWithoutServerUserOrPassIsDropped() throws Exception {
        // The singleton keeps accounts from earlier tests, so the count is compared with its value
        // beforehand.
        int before = Settings.getInstance().getAccounts().size();
        assertTrue(parse("<configuration><localid>n</localid>" + ECHO
                + ECHO.replace("<server>example.test</server>", "")
                + ECHO.replace("<user>echo</user>", "")
                + ECHO.replace("<pass>secret</pass>", "") + "</configuration>"));
        // Of the four accounts only the complete first one is added, and the parse still succeeds.
        assertEquals(before + 1, Settings.getInstance().getAccounts().size());
    }

    private static boolean parse(String configuration) throws Exception {
        Path file = Files.createTempFile("config", ".xml");
        // Every configuration gets a path element naming the temp directory, inserted right after
        // the opening tag.
        Files.writeString(file, configuration.replace("<configuration>", "<configuration><path>" + file.getParent() + "/</path>"));
        return Settings.getInstance().parseFile(file.toString());
    }
}
