/*
 * Exercises DockerEngineClient's helpers without a running engine. Environment strings are parsed
 * into NAME=value entries, a host is chosen from a comma list by hashing an id, and timeouts are
 * read from a settings file loaded once per class load. The published port for a container port is
 * looked up in a container description parsed by Jackson.
 */
package com.ca.cdd.plugins.containerized;

import com.ca.cdd.plugins.containerized.docker.DockerClientCfg;
import com.ca.cdd.plugins.containerized.docker.DockerEngineClient;
import com.ca.cdd.plugins.containerized.docker.execptions.EnvironmentVariableParsingException;
import com.github.dockerjava.api.model.Container;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * DockerEngineClient's environment parsing, host choice and published port lookup.
 */
public class DockerEngineClientTest {

    @Test
    public void environmentIsNameColonValuePairs() {
        // Only the first colon splits a pair, so B:x:y becomes B=x:y; a blank string gives an
        // empty list.
        assertEquals(List.of("A=1", "B=x:y"), DockerEngineClient.getEnvironmentVariables("A:1,B:x:y"));
        assertTrue(DockerEngineClient.getEnvironmentVariables(" ").isEmpty());
        // A pair with an empty value is refused, and the message quotes the whole input, not just
        // the bad pair.
        EnvironmentVariableParsingException error = assertThrows(EnvironmentVariableParsingException.class,
                () -> DockerEngineClient.getEnvironmentVariables("A:1,NAME:"));
        assertTrue(error.getMessage().startsWith("Failed to parse environment variable [A:1,NAME:] invalid format"));
    }

    @Test
    public void hostIsPickedByExecutorIdThenExecutionIdThenAtRandom() {
        // "b".hashCode() is 98 and "a".hashCode() is 97: with three hosts they pick c and b.
        assertEquals("c", DockerEngineClient.pickHost("a, b ,c", "a", "b"));
        // With the third argument null the second one decides; the line above shows the third
        // winning when both are given, and spaces around host names being dropped.
        assertEquals("b", DockerEngineClient.pickHost("a,b,c", "a", null));
        // Integer.MIN_VALUE is the hash of "polygenelubricants"; the remainder keeps the index valid.
        assertEquals("c", DockerEngineClient.pickHost("a,b,c", null, "polygenelubricants"));
        // A one-host list gives a fixed answer even when both ids are null and the choice would be
        // left to chance.
        assertEquals("only", DockerEngineClient.pickHost("only", null, null));
    }

    @Test
    public void clientLimitsFallBackToDefaultsForAMissingKeyOrANonNumericValue() throws Exception {
        // The file is written under DockerClientCfg.CONF_FILE_NAME in the working directory and
        // deleted in finally so later tests find no file.
        File conf = new File(DockerClientCfg.CONF_FILE_NAME);
        try {
            Files.writeString(conf.toPath(), "READ_TIMEOUT=5000\n");
            // A file naming only READ_TIMEOUT overrides that limit and leaves the connect timeout
            // at 10000.
            assertEquals(List.of(5000, 10000), freshLimits());
            Files.writeString(conf.toPath(), "READ_TIMEOUT=soon\n");
            // A non-numeric value falls back to the default instead of failing the load.
            assertEquals(List.of(10000, 10000), freshLimits());
        } finally {
            conf.delete();
        }
    }

    @Test
    public void publicPortIsTheOnePublishedForTheContainerPort() throws Exception {
        DockerEngineClient client = DockerEngineClient.getInstance(Map.of("containerHost", "127.0.0.1", "DockerEnginePort", "2375"));
        Container container = Webapp.mapper.readValue("{\"Ports\":[{\"PrivatePort\":8080,\"PublicPort\":4000},{\"PrivatePort\":9090,\"PublicPort\":4001}]}", Container.class);

        assertEquals("4001", client.getPublicPort(container, "9090"));
        // After that lookup getDockerPort also gives 4001, so the client keeps the port it found.
        assertEquals("4001", client.getDockerPort());
        // An unpublished container port and a null container both give null.
        assertNull(client.getPublicPort(container, "7070"));
        assertNull(client.getPublicPort(null, "9090"));
        // A non-numeric container port throws NumberFormatException, so it is parsed as a number
        // before being compared.
        assertThrows(NumberFormatException.class, () -> client.getPublicPort(container, "api"));
    }

    /** The read and connect timeouts of a DockerClientCfg loaded anew, as it reads its file once per class load. */
    private static List<Object> freshLimits() throws Exception {
        List<URL> classPath = new ArrayList<>();
        // Turns every class path entry into a URL so the new loader can find the same classes.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(entry).toURI().toURL());
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The parent is the platform loader, not the application one, so DockerClientCfg is
        // defined again by this loader and its file is read anew; the context loader is set to it
        // for the load and put back in finally so other tests keep the original.
        try (URLClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Thread.currentThread().setContextClassLoader(loader);
            Class<?> cfg = Class.forName(DockerClientCfg.class.getName(), true, loader);
            Object instance = cfg.getMethod("getInstance").invoke(null);
            return List.of(cfg.getMethod("getReadTimeout").invoke(instance), cfg.getMethod("getConnectTimeout").invoke(instance));
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
    }
}
