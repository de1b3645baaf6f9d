/*
 * Unit tests for how ContainerizedProperties resolves settings from the file that Settings writes.
 * A key scoped by the full plugin name beats one scoped by the short name, which beats the
 * unscoped key, which beats the built-in default. The tests also check that values are trimmed,
 * that a secret is masked when logged, that a name not shaped like cdd-<name>-plugin is rejected,
 * and that bad numeric values fail at construction.
 */
package com.ca.cdd.plugins.containerized;

import com.ca.cdd.plugins.containerized.exceptions.PluginErrorException;
import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * ContainerizedProperties: lookup order, trimming, the plugin name's form and the required numbers.
 */
public class SettingsRulesTest {

    @Test
    public void fullNameThenShortNameThenPluginIndependentKeyThenDefault() {
        // Both full-name and short-name image keys exist for this plugin, and the full-name key
        // wins: full:1, not short-of-full:1.
        assertEquals("full:1", Settings.of("cdd-full-plugin").getImageName());
        // Only the short-name key exists here, and the spaces around short:1 are trimmed away.
        assertEquals("short:1", Settings.of("cdd-short-plugin").getImageName());
        ContainerizedProperties other = Settings.of("cdd-other-plugin");
        assertEquals("generic:1", other.getImageName());
        // No key sets the pull policy for this plugin, so the built-in default Always applies.
        assertEquals("Always", other.getImagePullPolicy());
        assertEquals("other", other.getPluginName());
        // The unscoped port setting is parsed into an Integer.
        assertEquals(Integer.valueOf(9090), other.getContainerPortInt());
    }

    @Test
    public void withAnIdTheUnscopedKeyComesBeforeTheDefault() {
        // The unit tests run with CDD_CONTAINERIZED_ID set (pom.xml) and no id-scoped keys.
        assertEquals("Never", Settings.of("cdd-full-plugin").getImagePullPolicy());
    }

    @Test
    public void trimmedSecretIsMaskedInTheDebugLog() {
        // System.err is swapped for a buffer and restored in finally, so a failing assertion
        // cannot leave later tests writing into the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals("s3cret", Settings.of("cdd-short-plugin").getClusterPassword());
        } finally {
            System.setErr(err);
        }
        // The log must carry the mask and never the trimmed secret itself.
        assertTrue(log.toString().contains("*****"));
        assertFalse(log.toString().contains("s3cret"));
    }

    @Test
    public void pluginNameMustHaveTheFormCddNamePlugin() {
        PluginErrorException error = assertThrows(PluginErrorException.class, () -> Settings.of("jira"));
        // The error message is a JSON body with errorCode UNEXPECTED that quotes the rejected name
        // in brackets.
        assertTrue(error.getMessage(), error.getMessage().startsWith("{\"errorCode\":\"UNEXPECTED\",\"message\":\"[jira] is invalid"));
        // Only the leading cdd- and the final -plugin are removed, so an inner -plugin stays:
        // cdd-a-plugin-plugin gives a-plugin.
        assertEquals("a-plugin", Settings.of("cdd-a-plugin-plugin").getPluginName());
    }

    @Test
    public void nonNumericPortOrTimeoutFailsConstruction() {
        // Both port "nine" and timeout "soon" fail inside the constructor, not later when a getter
        // is called.
        assertThrows(NumberFormatException.class, () -> Settings.of("cdd-badport-plugin"));
        assertThrows(NumberFormatException.class, () -> Settings.of("cdd-badtimeout-plugin"));
    }
}
