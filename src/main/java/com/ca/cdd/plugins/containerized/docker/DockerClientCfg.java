/*
 * Holds the Docker plugin's HTTP client settings: read and connect timeouts and connection pool
 * limits. One shared instance is built when the class is initialized, by reading
 * docker-plugin.properties from the working directory. Values that are missing or not positive
 * fall back to 10000 for each timeout, 100 total connections and 10 per route. If the file cannot
 * be loaded or holds a non-numeric value, all four defaults are used.
 */
package com.ca.cdd.plugins.containerized.docker;

import java.io.File;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.ex.ConversionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerClientCfg {
    private static final Logger logger = LoggerFactory.getLogger( DockerClientCfg.class );

    /**
     * Property keys looked up in the configuration file.
     */
    public static final String READ_TIMEOUT = "READ_TIMEOUT";
    public static final String CONNECT_TIMEOUT = "CONNECT_TIMEOUT";
    public static final String MAX_TOTAL_CONNECTION = "MAX_TOTAL_CONNECTION";
    public static final String MAX_PER_ROUTE_CONNECTIONS = "MAX_PER_ROUTE_CONNECTIONS";

    public static final String CONF_FILE_NAME = "docker-plugin.properties";

    /**
     * Built during static initialization, so buildInstance runs once, before any getInstance call.
     * The logger is declared above it, so it already exists when buildInstance logs.
     */
    private static final DockerClientCfg _instance = buildInstance();

    private int readTimeout = 0;
    private int connectTimeout = 0;
    private int maxTotalConnections = 0;
    private int maxPerRouteConnections = 0;

    public static DockerClientCfg getInstance() {
        return _instance;
    }

    private DockerClientCfg(int readTimeout, int connectTimeout, int maxTotalConnections, int maxPerRouteConnections ) {
        // Any value of zero or below becomes its default; for example, READ_TIMEOUT=-5 gives 10000
        // and MAX_PER_ROUTE_CONNECTIONS=0 gives 10.
        this.readTimeout = readTimeout > 0 ? readTimeout : 10000;
        this.connectTimeout = connectTimeout > 0 ? connectTimeout : 10000;
        this.maxTotalConnections =  maxTotalConnections > 0 ? maxTotalConnections : 100;
        this.maxPerRouteConnections = maxPerRouteConnections > 0 ? maxPerRouteConnections : 10;
    }


    /**
     * Used when the configuration cannot be read; it sets the same defaults the other constructor
     * applies to non-positive values.
     */
    private DockerClientCfg() {
        readTimeout = 10000;
        connectTimeout = 10000;
        maxTotalConnections = 100;
        maxPerRouteConnections = 10;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getMaxTotalConnections() {
        return maxTotalConnections;
    }

    public int getMaxPerRouteConnections() {
        return maxPerRouteConnections;
    }


    private static DockerClientCfg buildInstance(){
        try {
            Configurations configs = new Configurations();
            // A relative path, so it is resolved against the process working directory, not the
            // classpath.
            File propertiesFile = new File(CONF_FILE_NAME);
            PropertiesConfiguration config = configs.properties(propertiesFile);
            // A missing key reads as 0, which the constructor turns into its default.
            int readTimeout = config.getInt(READ_TIMEOUT, 0);
            int connectTimeout = config.getInt(CONNECT_TIMEOUT, 0);
            int maxTotalConnections = config.getInt(MAX_TOTAL_CONNECTION, 0);
            int maxPerRouteConnections = config.getInt(MAX_PER_ROUTE_CONNECTIONS, 0);
            return new DockerClientCfg(readTimeout, connectTimeout, maxTotalConnections, maxPerRouteConnections);

        } catch (ConfigurationException | ConversionException cex) {
            // A file that cannot be loaded, or a non-numeric value, selects the defaults; any other
            // exception escapes this method.
            logger.info("Failed to load custom configuration files, working with default configuration");
            return new DockerClientCfg();
        }

    }

}
