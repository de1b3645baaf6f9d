/*
 * Stand-in for the host's home folder locator (the host program provides the real one). The
 * system property "<name>.home", else the environment variable "<NAME>_HOME", names the folder.
 */
package com.ca.rp.homefolder;

import org.slf4j.Logger;

public class HomeFolderLocator {
    private final String name;

    public HomeFolderLocator(String name) {
        this.name = name;
    }

    /**
     * @param failIfMissing throw when neither the property nor the variable is set
     */
    public String getHomeFolderLocation(Logger logger, boolean failIfMissing) {
        String home = System.getProperty(name + ".home");
        if (home == null) {
            home = System.getenv(name.toUpperCase() + "_HOME");
        }
        if (home == null && failIfMissing) {
            throw new IllegalStateException("Home folder is not set: system property " + name + ".home or variable " + name.toUpperCase() + "_HOME");
        }
        logger.info("Home folder: {}", home);
        return home;
    }
}
