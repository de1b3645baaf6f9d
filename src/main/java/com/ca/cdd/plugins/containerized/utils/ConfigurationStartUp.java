package com.ca.cdd.plugins.containerized.utils;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.shared.properties.BasePropertiesHolder;
import com.ca.cdd.plugins.shared.properties.PropertiesChangeDetector;
import com.ca.rp.homefolder.HomeFolderLocator;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ConfigurationStartUp is responsible for initializing all necessary steps when server is started, it also creates folder "logs/containerized" under the CDD home directory
 * This class implements ServletContextListener
 */
public class ConfigurationStartUp implements ServletContextListener {

    private static Logger logger = LoggerFactory.getLogger(ConfigurationStartUp.class);

    /**
     * It is called when server starts up, it registers the BasePropertiesHolder with the PropertiesChangeDetector and initializes the detector, also it will create a subfolder if it is needed for containerized
     * @param sce the servlet context event
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        logger.info("Context initialized - start loading setting properties");
        // The holder is registered before init so that it is already a handler when the detector
        // starts.
        PropertiesChangeDetector.addHandler(BasePropertiesHolder.getInstance());
        PropertiesChangeDetector.init();
        // The properties object built below is discarded. With a null plugin name only the
        // plugin-independent keys are read. A missing or non-numeric container.port therefore
        // fails startup at this point.
        createContainerizedFolder();

        // Load the containerized property values
        new ContainerizedProperties(null /*plugin full name*/);
        logger.info("Context initialized - finished loading setting properties");
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {

    }

    private void createContainerizedFolder() {
        String homeFolder = (new HomeFolderLocator("cdd")).getHomeFolderLocation(logger,true);

        // This is a two-level relative path, so mkdirs creates both "logs" and "containerized"
        // under the home folder.
        File logsLocation = new File(homeFolder, Constants.LOGS_LOCATION);
        if (!logsLocation.exists()) {
            logger.info("Creating containerized folder : " + logsLocation);
            logsLocation.mkdirs();
        }
    }

}
