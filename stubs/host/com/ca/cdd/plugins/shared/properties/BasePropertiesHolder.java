/*
 * Stand-in for the host's shared settings holder (the host program provides the real one): the
 * settings of conf/settings.properties under the home folder.
 */
package com.ca.cdd.plugins.shared.properties;

import com.ca.rp.homefolder.HomeFolderLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasePropertiesHolder {
    private static final Logger logger = LoggerFactory.getLogger(BasePropertiesHolder.class);
    private static final BasePropertiesHolder instance = new BasePropertiesHolder();

    private volatile Properties properties;

    public static BasePropertiesHolder getInstance() {
        return instance;
    }

    static File getSettingsFile() {
        return new File(new HomeFolderLocator("cdd").getHomeFolderLocation(logger, true), "conf/settings.properties");
    }

    void reload() {
        Properties loaded = new Properties();
        try (InputStream in = Files.newInputStream(getSettingsFile().toPath())) {
            loaded.load(in);
        } catch (IOException e) {
            logger.error("Failed to read settings '{}'", getSettingsFile(), e);
        }
        properties = loaded;
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public String getProperty(String key, String defaultValue) {
        if (properties == null) {
            reload();
        }
        return properties.getProperty(key, defaultValue);
    }
}
