/*
 * Loads one plugin's container, cluster, resource, container engine, registry and cloud settings
 * from the shared BasePropertiesHolder, all inside the constructor, and exposes them through
 * getters. The constructor stores the full plugin name and calls initProperties. That method reads
 * the CDD_CONTAINERIZED_ID environment variable, derives the short plugin name, and then resolves
 * each key through the three getProperty overloads, which try keys from the most specific to the
 * plain one. Values are trimmed, and values whose key looks secret are masked in debug logs.
 * Construction can throw on a malformed plugin name, or on a port or HTTP timeout that does not
 * parse as an integer.
 */
package com.ca.cdd.plugins.containerized.utils;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.exceptions.PluginErrorException;
import com.ca.cdd.plugins.shared.properties.BasePropertiesHolder;
import com.ca.rp.plugins.dto.error.ErrorCode;
import com.ca.rp.plugins.dto.error.PluginErrorDto;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class servers to load specific properties and save them to be referenced globally
 * it loads them from the BasePropertiesHolder under the "cdd.plugins.containerized." prefix, and it also reads the environment variable
 * "CDD_CONTAINERIZED_ID" and uses it to search properties
 */
public class ContainerizedProperties {

    private static final Logger logger = LoggerFactory.getLogger(ContainerizedProperties.class);
    /**
     * Singleton holder behind every lookup. Fields copy the values it holds at construction and
     * keep them afterwards.
     */
    private static final BasePropertiesHolder propertiesHolder = BasePropertiesHolder.getInstance();

    /**
     * Every key looked up starts with this prefix, then the optional containerized id, then the
     * optional plugin name, then the suffix key.
     */
    private static final String CONTAINERIZED_PREFIX = "cdd.plugins.containerized.";

    /**
     * Constructor argument, concatenated as it stands into the first key tried by every lookup.
     */
    private String pluginFullName;
    /**
     * Text between "cdd-" and "-plugin" in pluginFullName, e.g. "cdd-demo-plugin" gives "demo". It
     * stays null when no full name was given, and then lookups skip the short-name key.
     */
    private String pluginName;
    private String provider;
    private String imageName;
    private String containerUser;
    private String containerGroup;
    /**
     * Raw string value of container.port. containerPortInt holds the same value parsed.
     */
    private String containerPort;
    private String containerNamePrefix;
    private String containerLogsVolume;
    private String persistenceVolumeClaim;
    private String clusterNamespace;
    private String clusterUser;
    /**
     * Both timeouts are parsed from client.http.connection.timeout and client.http.read.timeout,
     * with no default. A missing or non-numeric value makes getPropertyAsInteger throw.
     */
    private int connectionTimeout;
    private int readTimeout;
    private String clusterPassword;
    private String clusterUrl;
    private String clusterToken;
    private String requestsCpu;
    private String requestsMemory;
    private String limitsCpu;
    private String limitsMemory;
    /**
     * Both readiness values stay strings. They default to "25" checks and "1000" milliseconds when
     * no key is set.
     */
    private String containerReadinessCheckIntervals;
    private String containerReadinessMillisBetweenRetries;
    private String dockerEngineHosts;
    private String dockerEnginePort;
    private String dockerEngineHomeFolder;
    private String containerizedHomeFolder;
    private String localReportsBasePath;
    private String registryPassword;
    private String registryUrl;
    private String registryMail;
    private String registryUsername;
    private String awsAccountId;
    private String awsSecret;
    private String awsKey;
    private String awsRegion;
    /**
     * Assigned once from containerPort. It is never null after construction, because a null port
     * throws before the assignment.
     */
    private Integer containerPortInt;
    private String containerCertificateVolume;
    private String containerConfVolume;
    private String containerArtifactVolume;
    private String environmentVariables;
    private String containerArtifactVolumes;
    /**
     * Value of CDD_CONTAINERIZED_ID at construction. When it is blank, lookups skip the id-scoped
     * keys entirely.
     */
    private String containerizedId;
    private String imagePullPolicy;
    private String imagePullTimeOut;
    private String containerFileSystemGroupId;
    private String containerFileSystemGroupChangePolicy;
    private String containerArtifactVolumesSubPath;

    /**
     * Plugin name must be in the format of "cdd-[PLUGIN NAME]-plugin" for containerized, otherwise a PluginErrorException is thrown.
     * @param pluginFullName plugin's full name
     */
    public ContainerizedProperties(String pluginFullName) {
        this.pluginFullName = pluginFullName;
        // Every field is filled here. A getter returns null only for a key that has no value and
        // no default.
        initProperties();
    }

    /**
     * It initializes properties and saves them. Keys scoped by the containerized id are tried first
     * (plugin full name, then plugin name, then the plugin independent key with its default value), then the same keys without the containerized id
     */
    private void initProperties() {
        containerizedId = System.getenv("CDD_CONTAINERIZED_ID");
        logger.debug("Containerized Id: [{}]", containerizedId);
        // Must run before any getProperty call, because the lookup uses pluginName for its second
        // key. An invalid full name throws here before any property is read.
        derivePluginName();
        provider = getProperty("platform_provider");
        imageName = getProperty("container.image_name");
        containerPort = getProperty("container.port");
        containerUser = getProperty("container.user_id");
        containerGroup = getProperty("container.group_id");
        containerFileSystemGroupId = getProperty("container.file_system_group_id");
        containerFileSystemGroupChangePolicy = getProperty("container.file_system_group_change_policy");
        containerLogsVolume = getProperty("container.volumes.logs");
        containerNamePrefix = getProperty("container.name_prefix");
        containerCertificateVolume = getProperty("container.volumes.certificates");
        containerConfVolume = getProperty("container.volumes.conf");
        containerArtifactVolume = getProperty("container.volumes.artifacts");
        containerArtifactVolumes = getProperty("container.volumes.artifacts.volumes");
        // The empty default means this value is never null, unlike most others here.
        containerArtifactVolumesSubPath = getProperty("container.volumes.artifacts.volumes.sub_path", "");
        environmentVariables = getProperty("container.environment");

        // These defaults apply only after every plugin-specific and id-scoped key is found
        // missing.
        imagePullPolicy = getProperty("container.image_pull_policy", "Always");
        imagePullTimeOut = getProperty("container.image_pull_timeout", "30000");

        clusterNamespace = getProperty("cluster.namespace");
        clusterUser = getProperty("cluster.username");
        clusterPassword = getProperty("cluster.password");
        clusterUrl = getProperty("cluster.server_url");
        clusterToken = getProperty("cluster.access_token");
        persistenceVolumeClaim = getProperty("cluster.persistence_volume_claim_name");


        requestsCpu = getProperty("resources.cpu_request");
        requestsMemory = getProperty("resources.memory_request");
        limitsCpu = getProperty("resources.cpu_limit");
        limitsMemory = getProperty("resources.memory_limit");

        containerReadinessCheckIntervals = getProperty("container_readiness.check_intervals", "25");
        containerReadinessMillisBetweenRetries = getProperty("container_readiness.check_interval_duration_ms", "1000");

        dockerEngineHosts = getProperty("container_engine.host");
        dockerEnginePort = getProperty("container_engine.port");
        dockerEngineHomeFolder = getProperty("container_engine.home_folder");
        containerizedHomeFolder = getProperty("home_folder");
        localReportsBasePath = getProperty("container_engine.home_folder_base_url");


        // make sure the base url endswith '/'
        if (localReportsBasePath != null && !localReportsBasePath.endsWith("/")) {
            // A value of "reports" becomes "reports/". A value that already ends in "/" is
            // unchanged, and so is a null one.
            localReportsBasePath += "/";
        }

        registryPassword = getProperty("registry.password");
        registryUrl = getProperty("registry.url");
        registryMail = getProperty("registry.email");
        registryUsername = getProperty("registry.username");
        awsAccountId = getProperty("aws.account_id");
        awsSecret = getProperty("aws.secret");
        awsKey = getProperty("aws.key");
        awsRegion = getProperty("aws.region");


        // Parsed without a guard. A missing container.port passes null to Integer.parseInt, which
        // throws NumberFormatException and aborts construction, including the construction done at
        // server start.
        containerPortInt = Integer.parseInt(containerPort);
        connectionTimeout = getPropertyAsInteger("client.http.connection.timeout");
        readTimeout = getPropertyAsInteger("client.http.read.timeout");

        // Logs through toString, which prints fixed asterisks in place of passwords, tokens, the
        // registry username and most cloud credentials.
        logger.info("Finished set properties = '{}'", this);
    }

    public String getContainerFileSystemGroupId() {
        return containerFileSystemGroupId;
    }

    public String getContainerFileSystemGroupChangePolicy() {
        return containerFileSystemGroupChangePolicy;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getPluginFullName() {
        return pluginFullName;
    }

    public String getProvider() {
        return provider;
    }

    public String getImageName() {
        return imageName;
    }

    public String getContainerPort() {
        return containerPort;
    }

    public String getContainerUser() { return containerUser; }

    public String getContainerGroup() { return containerGroup; }

    public String getContainerNamePrefix() {
        return containerNamePrefix;
    }

    public String getClusterNamespace() {
        return clusterNamespace;
    }

    public String getClusterToken() {
        return clusterToken;
    }

    public String getClusterUser() {
        return clusterUser;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public String getClusterPassword() {
        return clusterPassword;
    }

    public String getClusterUrl() {
        return clusterUrl;
    }

    public String getRequestsCpu() {
        return requestsCpu;
    }

    public String getLimitsCpu() {
        return limitsCpu;
    }

    public String getLimitsMemory() {
        return limitsMemory;
    }

    public String getContainerReadinessCheckIntervals() {
        return containerReadinessCheckIntervals;
    }

    public String getContainerReadinessMillisBetweenRetries() {
        return containerReadinessMillisBetweenRetries;
    }

    public String getDockerEngineHosts() {
        return dockerEngineHosts;
    }

    public String getDockerEnginePort() {
        return dockerEnginePort;
    }

    public String getDockerEngineHomeFolder() {
        return dockerEngineHomeFolder;
    }

    public String getLocalReportsBasePath() {
        return localReportsBasePath;
    }

    public String getRegistryPassword() {
        return registryPassword;
    }

    public String getRegistryUrl() {
        return registryUrl;
    }

    public String getRegistryMail() {
        return registryMail;
    }

    public String getRegistryUsername() {
        return registryUsername;
    }

    public String getAwsAccountId() { return awsAccountId; }

    public String getAwsSecret() { return awsSecret; }

    public String getAwsKey() { return awsKey; }

    public String getAwsRegion() { return awsRegion; }

    public String getContainerLogsVolume() { return containerLogsVolume; }

    public String getPersistenceVolumeClaim() { return persistenceVolumeClaim; }

    public Integer getContainerPortInt() { return containerPortInt; }

    public String getRequestsMemory() { return requestsMemory; }

    public String getEnvironmentVariables() { return environmentVariables; }

    public String getContainerizedHomeFolder() { return containerizedHomeFolder;}

    public String getImagePullPolicy() { return imagePullPolicy; }

    public String getImagePullTimeOut() { return imagePullTimeOut; }

    public String getContainerArtifactVolumesSubPath() { return containerArtifactVolumesSubPath; }

    /**
     * Resolves one suffix key in one scope. With id "east" and full name "cdd-demo-plugin", suffix
     * "container.port" tries cdd.plugins.containerized.east.cdd-demo-plugin.container.port first.
     * It then tries the same key with "demo", and finally
     * cdd.plugins.containerized.east.container.port with defaultValue. A blank id drops the
     * "east." segment.
     */
    private String getProperty(String suffixKey, String defaultValue, String containerizedId) {
        String value = null;
        String containerizedIdWithPrefix = null;

        if (StringUtils.isBlank(containerizedId)) {
            containerizedIdWithPrefix = "";
        } else {
            containerizedIdWithPrefix = containerizedId + ".";
        }

        // 1. Try to get it base on pluginFullName
        value = propertiesHolder.getProperty(CONTAINERIZED_PREFIX + containerizedIdWithPrefix + pluginFullName + "." + suffixKey);
        // Skipped when pluginName is null, so only the full-name key and the plain key are tried.
        if ( value == null && pluginName != null ) {
            // Fall back to the short plugin name
            value = propertiesHolder.getProperty(CONTAINERIZED_PREFIX + containerizedIdWithPrefix + pluginName + "." + suffixKey);
        }
        // Only this last, plugin-independent key receives defaultValue. A value set under either
        // plugin key therefore wins over the default.
        if (value == null) {
            // 2. Try to get it using default value
            value = propertiesHolder.getProperty(CONTAINERIZED_PREFIX + containerizedIdWithPrefix + suffixKey, defaultValue);
        }

        //trimming the leading and trailing white spaces of the value
        if( value != null ) {
            // Strips leading and trailing whitespace as matched by the regex class \s. A value
            // made only of spaces becomes an empty string, not null.
            String trimValue = value.replaceAll("^\\s+|\\s+$", "");
            if( !trimValue.equals(value)) {
                // Secured values are masked here as in the log line below.
                boolean secured = isSecuredProperty(suffixKey);
                logger.debug("Image Name before trimming: [{}], after trimming: [{}]", secured ? "*****" : value, secured ? "*****" : trimValue);
                value = trimValue;
            }
        }

        // Masking depends only on the suffix key, never on the value itself.
        String loggedValue = value;
        if (isSecuredProperty(suffixKey)) {
            loggedValue = "*****";
        }
        logger.debug("Property: [{}], Value: [{}], Containerized Id: [{}].", suffixKey, loggedValue, containerizedId);

        return value;
    }

    /**
     * True when the suffix key contains any of the PASSWORD, SECRET or ACCESS_TOKEN constant
     * strings as a substring.
     */
    private boolean isSecuredProperty(String suffixKey) {
        return StringUtils.containsAny(suffixKey, Constants.PASSWORD, Constants.SECRET, Constants.ACCESS_TOKEN);
    }

    /**
     * The result is null only when every scoped and unscoped key is missing and defaultValue is
     * null.
     */
    private String getProperty(String suffixKey, String defaultValue) {
        String value = null;
        // With an id set, the scoped pass takes no default, so the unscoped keys are still tried
        // before the default is used.
        value = getProperty(suffixKey, StringUtils.isNotBlank(containerizedId) ? null : defaultValue, containerizedId);

        // The unscoped pass runs only when an id is set and the scoped pass returned null.
        if (value == null && StringUtils.isNotBlank(containerizedId)) {
            value = getProperty(suffixKey, defaultValue, null);
        }

        return value;
    }

    /**
     * Lookup with no default, so a missing key yields null.
     */
    private String getProperty(String suffixKey) {
        return getProperty(suffixKey, null);
    }

    /**
     * Sets pluginName from pluginFullName, or rejects the name with a PluginErrorException whose
     * message is the JSON form of a PluginErrorDto.
     */
    private void derivePluginName() {

        // The whole name must match, and the group is greedy. For example, "cdd-a-plugin-plugin"
        // gives "a-plugin", and "cdd--plugin" gives an empty name.
        String patternStr = "cdd-(.*)-plugin";
        Pattern pattern = Pattern.compile(patternStr);
        // A null full name is accepted and leaves pluginName null.
        if(pluginFullName == null)
            return;
        Matcher matcher =  pattern.matcher(pluginFullName);

        if(matcher.matches()) {
            pluginName = matcher.group(1);
        } else {
            String errorMsg = "[" + pluginFullName + "] is invalid; enter a manifest URL that contains the plugin name in the format [cdd-<plugin-name>-plugin]. URL format should be: [/containerized/plugins/cdd-<plugin-name>-plugin/manifest.json]";
            PluginErrorDto errorDto = new PluginErrorDto(ErrorCode.UNEXPECTED, errorMsg);

            //Generate the json string representation of the error dto.
            ObjectMapper mapper = new ObjectMapper();
            String errorJson = "";
            try {
                errorJson = mapper.writeValueAsString(errorDto);
            } catch (JsonProcessingException ex) {
                logger.error("Failed to generate json error message", ex);
                // When serialization fails, the error is only logged. The method returns without
                // throwing, and construction goes on with pluginName null.
                return;
            }

            // The exception message is the JSON text, not the plain error message.
            throw new PluginErrorException(errorJson);
        }
    }

    /**
     * Uses the no-default lookup, so a missing key gives null and parseInt throws
     * NumberFormatException. The exception is logged with the key and raw value, then rethrown
     * unchanged.
     */
    private int getPropertyAsInteger(String propertyName) {
        String property = getProperty(propertyName);
        try {
            return Integer.parseInt(property);
        } catch (Exception ex) {
            logger.error("Failed to parse property '{}' value '{}'", propertyName, property);
            throw ex;
        }
    }


    public String getContainerCertificateVolume() {
        return containerCertificateVolume;
    }

    public String getContainerConfVolume() {
        return containerConfVolume;
    }

    /**
     * The only setter in the class. Every other field keeps the value loaded at construction.
     */
    public void setContainerCertificateVolume(
            String containerCertificateVolume) {
        this.containerCertificateVolume = containerCertificateVolume;
    }

    public String getContainerArtifactVolume() {
        return containerArtifactVolume;
    }

    public String getContainerArtifactVolumes() {
        return containerArtifactVolumes;
    }

    @Override
    public String toString() {
        // Secret-bearing fields are written as fixed asterisks regardless of their values, and
        // awsSecret is left out entirely.
        return "ContainerizedProperties{" +
                "containerizedId='" + containerizedId + '\'' +
                ", pluginFullName='" + pluginFullName + '\'' +
                ", pluginName='" + pluginName + '\'' +
                ", provider='" + provider + '\'' +
                ", imageName='" + imageName + '\'' +
                ", containerUser='" + containerUser + '\'' +
                ", containerGroup='" + containerGroup + '\'' +
                ", containerPort='" + containerPort + '\'' +
                ", containerNamePrefix='" + containerNamePrefix + '\'' +
                ", containerLogsVolume='" + containerLogsVolume + '\'' +
                ", persistenceVolumeClaim='" + persistenceVolumeClaim + '\'' +
                ", clusterNamespace='" + clusterNamespace + '\'' +
                ", clusterUser='" + clusterUser + '\'' +
                ", clusterPassword=*****" +
                ", clusterToken=*****" +
                ", clusterUrl='" + clusterUrl + '\'' +
                ", environmentVariables='" + environmentVariables + '\'' +
                ", requestsCpu='" + requestsCpu + '\'' +
                ", requestsMemory='" + requestsMemory + '\'' +
                ", limitsCpu='" + limitsCpu + '\'' +
                ", limitsMemory='" + limitsMemory + '\'' +
                ", containerReadinessCheckIntervals='" + containerReadinessCheckIntervals + '\'' +
                ", containerReadinessMillisBetweenRetries='" + containerReadinessMillisBetweenRetries + '\'' +
                ", dockerEngineHosts='" + dockerEngineHosts + '\'' +
                ", dockerEnginePort='" + dockerEnginePort + '\'' +
                ", dockerEngineHomeFolder='" + dockerEngineHomeFolder + '\'' +
                ", localReportsBasePath='" + localReportsBasePath + '\'' +
                ", containerizedHomeFolder='" + containerizedHomeFolder + '\'' +
                ", localReportsBasePath='" + localReportsBasePath + '\'' +
                ", registryPassword=*****" +
                ", registryUrl='" + registryUrl + '\'' +
                ", registryMail='" + registryMail + '\'' +
                ", registryUsername=******" +
                ", awsAccountId=****" +
                ", awsKey=*******" +
                ", awsRegion=********" +
                ", containerPortInt=" + containerPortInt +
                ", containerCertificatesVolume=" + containerCertificateVolume +
                ", containerConfVolume=" + containerConfVolume +
                ", containerArtifactsVolume=" + containerArtifactVolume +
                ", containerArtifactsVolumes=" + containerArtifactVolumes +
                ", imagePullPolicy=" + imagePullPolicy +
                ", imagePullTimeOut=" + imagePullTimeOut +
                ", containerFileSystemGroupId=" + containerFileSystemGroupId +
                ", containerFileSystemGroupChangePolicy=" + containerFileSystemGroupChangePolicy +
                ", containerArtifactVolumesSubPath=" + containerArtifactVolumesSubPath +
                '}';
    }

}
