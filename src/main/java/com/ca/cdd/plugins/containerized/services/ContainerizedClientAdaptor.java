/*
 * Shared base for container engine clients. It checks a plugin service's readiness by retrying an
 * engine-specific ping, and builds length-limited container and service names. It also derives
 * host mount paths and tenant artifact volume mappings from ContainerizedProperties. Subclasses
 * supply the ping and the icon fetch, while all other methods are string and path work. The nested
 * Utils helpers trim a path either by dropping trailing parent levels or by keeping only its last
 * components.
 */
package com.ca.cdd.plugins.containerized.services;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.exceptions.ServiceAPINotReadyException;
import com.ca.cdd.plugins.containerized.objects.PluginImage;
import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;
import com.ca.cdd.plugins.containerized.utils.InvokerWithRetries;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionInputs;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract Client for using different container engines
 */
public abstract class ContainerizedClientAdaptor {

    protected final ContainerizedProperties containerizedProperties;

    protected static final Logger logger = LoggerFactory.getLogger(ContainerizedClientAdaptor.class);


    public ContainerizedClientAdaptor( ContainerizedProperties containerizedProperties) {
        this.containerizedProperties = containerizedProperties;
    }
    
    public ContainerizedProperties getContainerizedProperties() {
		return containerizedProperties;
	}

    /**
     * Pings the plugin through InvokerWithRetries. The predicate accepts only IOException and
     * HttpException. Any failure left after the retries becomes ServiceAPINotReadyException, with
     * the original exception attached as its cause.
     */
    public void validatingAPIReadiness(String serviceUrl) {
        Callable<Boolean> callable = () -> {
            return pingConnectionToPlugin(serviceUrl);
        };

        // Both counts are parsed outside the try block, so a non-numeric property throws
        // NumberFormatException directly instead of ServiceAPINotReadyException.
        Integer numberOfRetries = Integer.parseInt(containerizedProperties.getContainerReadinessCheckIntervals());
        Integer millisBetweenRetries = Integer.parseInt(containerizedProperties.getContainerReadinessMillisBetweenRetries());

        logger.debug("Checking if API is ready. '{}' tries, '{}' milliseconds between retries.", numberOfRetries, millisBetweenRetries);

        try {
            InvokerWithRetries.invokeWithRetries(callable,
                    numberOfRetries,
                    millisBetweenRetries,
                    "Executing task",
                    e -> e instanceof IOException || e instanceof HttpException);
        } catch (Exception e) {
            logger.error("Error finding a pod. {}", e.getLocalizedMessage());
            throw new ServiceAPINotReadyException("Service API '" + serviceUrl + "' is not ready yet.", e);
        }
        logger.debug("Service API '" + serviceUrl + "' is ready");
    }

    /**
	* Creates a container name, limited to the maximum container name length
	*
	* @param extension a word to add into the container name
	* @return the container name
	*/
    public String createContainerName(String extension) {
        // A null extension becomes a random UUID, so each such call produces a different name.
        if (extension == null) {
            extension = UUID.randomUUID().toString();
        }
        // The hash is taken from the full original extension, before underscores are replaced and
        // the string is cut. Names whose first characters match can still differ in their hash
        // suffix.
        int extensionHashCode = extension.hashCode();
        // Math.abs(Integer.MIN_VALUE) stays negative, so that one value is mapped to MAX_VALUE.
        // This keeps the hash non-negative and the padded digits free of a minus sign.
        extensionHashCode = extensionHashCode == Integer.MIN_VALUE ? Integer.MAX_VALUE : Math.abs(extensionHashCode);

        logger.debug("Creating Container name");
        // Underscores become hyphens, so "ab_cd" turns into "ab-cd".
        extension =  extension.replace( "_" , "-");
        // Only the first SIZE_TO_CUT_FROM_EXECUTION_ID characters are kept, and the extension must
        // be at least that long.
        extension = extension.substring(0, Constants.SIZE_TO_CUT_FROM_EXECUTION_ID);
        String ans =containerizedProperties.getContainerNamePrefix() + extension;
        // The hash fills the remaining room, zero-padded. For example, 20 characters against a
        // limit of 30 gives "%010d", and hash 12345 becomes "0000012345". The width is only a
        // minimum, so a longer hash is cut at the limit. The format is used only when room is left.
        String format =  "%0" + (Constants.MAX_CONTAINER_NAME_LENGTH - ans.length()) + "d";
        return ans.length() >= Constants.MAX_CONTAINER_NAME_LENGTH? ans.substring(0, Constants.MAX_CONTAINER_NAME_LENGTH): StringUtils.left(ans + String.format(format , extensionHashCode), Constants.MAX_CONTAINER_NAME_LENGTH);
    }

    /**
     * Creates a service name
     *
     * @param containerName a name of container
     * @return the service name
     */
    public String createServiceName(String containerName){
        // The result is not checked against MAX_CONTAINER_NAME_LENGTH, so it can be two characters
        // longer than the container name.
        return "s-" + containerName;
    }

    protected abstract boolean pingConnectionToPlugin( String serviceUrl) throws IOException, HttpException, GeneralSecurityException;

    protected abstract PluginImage fetchIconFromContainer(String serviceUrl, String iconName, String pluginName);

    /**
     * ExternalTaskInputs gets the new location in its task properties only when the location is
     * non-null and the map is non-empty. PluginTestSuitesExecutionInputs has its base path set
     * even to null, and any other input type is left unchanged.
     */
    public void updateReportLocation(PollableInput taskInputs, String newReportLocation) {
        if (taskInputs instanceof ExternalTaskInputs) {
            Map<String, String> taskProperties = ((ExternalTaskInputs) taskInputs).getTaskProperties();
            if (newReportLocation != null && taskInputs != null && MapUtils.isNotEmpty(taskProperties)) {
                taskProperties.put("test_suite_result.report_home_folder", newReportLocation);
            }
        } else if (taskInputs instanceof PluginTestSuitesExecutionInputs) {
            logger.info("Updating Report Location from [{}] to [{}].", ((PluginTestSuitesExecutionInputs) taskInputs).getReportBasePath(), newReportLocation);
            ((PluginTestSuitesExecutionInputs) taskInputs).setReportBasePath(newReportLocation);
        }
    }

    /**
     * A null path falls back to the engine home folder joined with ARTIFACTS. That fallback
     * ignores withHomeFolder and skips the Unix separator conversion done by the three-argument
     * overload.
     */
    public String getMountPath(String fullMountPath, boolean withHomeFolder){
        if (fullMountPath == null){
            fullMountPath = containerizedProperties.getDockerEngineHomeFolder() + File.separator + Constants.ARTIFACTS;
            logger.debug("Full Mount Path is Null. Using: [{}].", fullMountPath);
            return fullMountPath;
        }
        return getMountPath(fullMountPath, withHomeFolder, Constants.NUMBER_OF_PARENTS);
    }

    /**
     * The home folder is prefixed only to relative paths, and only when withHomeFolder is set and
     * the folder is configured. With home "/data", path "x/y/z" and one parent dropped, the result
     * is "/data/x/y".
     */
    public String getMountPath(String fullMountPath, boolean withHomeFolder, int numberOfParents) {
        logger.debug("Full Mount Path: [{}]. Use Home Folder: [{}]. Number of Parents: [{}].", fullMountPath, withHomeFolder, numberOfParents);

        // Reached only by direct calls, because the two-argument overload already handles null.
        if (fullMountPath == null) {
            return null;
        }

        String prefix = "";
        if (!new File(fullMountPath).isAbsolute() && withHomeFolder && containerizedProperties.getDockerEngineHomeFolder() != null){
            prefix = containerizedProperties.getDockerEngineHomeFolder() + File.separator;
        }

        File fileCutNParents = Utils.FileCutNParents(fullMountPath, numberOfParents);
        logger.debug("Mount Base Path: [{}]. Parent File extracted: [{}]", prefix, fileCutNParents);
        // A path with no more than numberOfParents components leaves nothing, so only the prefix.
        return FilenameUtils.separatorsToUnix(prefix + Objects.toString(fileCutNParents, ""));
    }

    /**
     * Parses comma-separated "host:container" pairs into mappings under ARTIFACTS/tenantId. With
     * tenant "t1", the entry "logs:/var/logs" maps ARTIFACTS/t1/logs to "/var/logs". An empty
     * tenant or empty property returns an empty set.
     */
    public Set<ArtifactVolumePath> getArtifactVolumePaths(String tenantId){
        String containerArtifactVolumes = containerizedProperties.getContainerArtifactVolumes();
        Set<ArtifactVolumePath> artifactVolumePathsSet = new HashSet<>();
        logger.debug("Tenant Id: '{}', Container Artifact Volumes: '{}'", tenantId, containerArtifactVolumes);
        if (!StringUtils.isEmpty(tenantId) && !StringUtils.isEmpty(containerArtifactVolumes)) {
            String[] volumes = containerArtifactVolumes.split(",");
            for(String volume :volumes){
                String[] split = volume.split(":");
                // An entry without exactly one colon aborts the whole parse with RuntimeException,
                // so no partial set is returned.
                if (split.length != 2){
                    throw new RuntimeException("invalid artifact volumes format ["+volume+"]");
                }
                String path = Constants.ARTIFACTS + File.separator + tenantId + File.separator + split[0];
                artifactVolumePathsSet.add(new ArtifactVolumePath(path , split[1]));
            }
            return artifactVolumePathsSet;
        }

        return artifactVolumePathsSet;
    }

    /**
     * Pair of a host path, relative to ARTIFACTS, and the path where it appears inside the
     * container.
     */
    public static class ArtifactVolumePath {
        private String hostPath;
        private String containerPath;

        public ArtifactVolumePath(String hostPath , String containerPath){
            this.hostPath = hostPath;
            this.containerPath = containerPath;
        }

        public String getHostPath() {
            return hostPath;
        }

        public String getContainerPath() {
            return containerPath;
        }
    }

    public static class Utils {

        /**
         * Keeps the last NUMBER_OF_PARENTS components of the mount path and places them under the
         * volume. With two components, "/a/b/c/d" under "/v" gives "/v/c/d". A null on either side
         * returns null.
         */
        public static String replaceMountWithVolume(String fullMountPath, String volume) {
            if (fullMountPath == null || volume == null)
                return null;
            return FilenameUtils.separatorsToUnix(volume + File.separator + FileCutLastNTokens(fullMountPath, Constants.NUMBER_OF_PARENTS));
        }

        /**
         * Steps up to the parent numberOfParents times and stops early once no parent is left.
         * "a/b/c" with 1 gives "a/b", with 3 gives null, and with 0 or less gives the path
         * unchanged.
         */
        public static File FileCutNParents(String fullMountPath, int numberOfParents){
            File ans = new File(fullMountPath);
            for(;numberOfParents>0 && ans != null;ans = ans.getParentFile(), numberOfParents--);
            return ans;
        }

        /**
         * Recursively takes the last name and prepends the components kept from the parent, one
         * fewer each level. "/a/b/c" with 2 gives "b/c", and a count of 1 or less returns just
         * "c".
         */
        public static String FileCutLastNTokens(String fullMountPath, int numberOfTokens) {
            File file = new File(fullMountPath);
            String ans = file.getName();
            file = file.getParentFile();
            return (--numberOfTokens > 0  &&  file!= null)? FileCutLastNTokens(file.getPath(), numberOfTokens) + File.separator + ans : ans;
        }
    }
}
