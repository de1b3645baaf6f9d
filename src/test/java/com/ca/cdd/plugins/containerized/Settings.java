/*
 * Gives unit tests a ContainerizedProperties read from a fixed settings file. The static block
 * runs on the first use of this class. It writes every LINES entry, under the
 * cdd.plugins.containerized. prefix, to conf/settings.properties in a new temporary folder, then
 * points the cdd.home system property at it. Because of() is a member of this class, calling it
 * always runs that block before the constructor reads any setting.
 */
package com.ca.cdd.plugins.containerized;

import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A home folder for the unit tests, set once per test JVM before the settings are first read.
 */
public final class Settings {
    /**
     * Unprefixed keys apply to every plugin, and keys starting with a short name such as short. or
     * full. apply to one plugin. Padded values exercise trimming, and the bad* entries hold values
     * that cannot be parsed.
     */
    private static final String[] LINES = {
        "container.port=9090",
        "client.http.connection.timeout=1000",
        "client.http.read.timeout=1000",
        "container.name_prefix=cdd-",
        "container_engine.home_folder=/opt/cdd",
        "container.image_name=generic:1",
        "short.container.image_name=  short:1  ",
        "cdd-full-plugin.container.image_name=full:1",
        "full.container.image_name=short-of-full:1",
        "full.container.image_pull_policy=Never",
        "short.cluster.password=  s3cret  ",
        "longprefix.container.name_prefix=cdd-twenty-four-chars-x-",
        "badport.container.port=nine",
        "badtimeout.client.http.read.timeout=soon",
        "badvolumes.container.volumes.artifacts.volumes=logs:/data,broken",
        "reports.container_engine.home_folder_base_url=http://files",
    };

    static {
        try {
            File home = Files.createTempDirectory("cdd-unit-home").toFile();
            StringBuilder settings = new StringBuilder();
            for (String line : LINES) {
                settings.append("cdd.plugins.containerized.").append(line).append('\n');
            }
            new File(home, "conf").mkdirs();
            Files.write(new File(home, "conf/settings.properties").toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
            // The property is set only after the file is written, so nothing can find the home
            // folder while it is still empty.
            System.setProperty("cdd.home", home.getAbsolutePath());
        } catch (Exception e) {
            // A runtime exception thrown from a static initializer reaches callers as
            // ExceptionInInitializerError on first use, so a failed setup fails every test that
            // touches this class.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new properties object is built on every call, so construction-time errors recur for each
     * call with the same name.
     */
    public static ContainerizedProperties of(String pluginFullName) {
        return new ContainerizedProperties(pluginFullName);
    }

    private Settings() {
    }
}
