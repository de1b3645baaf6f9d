/*
 * Wraps a docker-java client bound to one Docker engine and runs container and image operations
 * against it. getInstance reads the endpoint properties map and picks a host. When the registry
 * URL names Amazon ECR it fetches a token, then builds the client with TLS and timeout settings.
 * The instance keeps the properties and the token so pullContainerImage can refresh an expired
 * token before each ECR pull. Pulls run asynchronously and write progress into a per-image status
 * map that callers poll and clear through getImageDownloadStatus and removeImageDownloadStatus.
 * The other methods deploy and start containers, remove them, list or search containers and images
 * as id/label pairs, and map a container's private port to its published port.
 */
package com.ca.cdd.plugins.containerized.docker;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ecr.AmazonECRClient;
import com.amazonaws.services.ecr.model.AuthorizationData;
import com.amazonaws.services.ecr.model.GetAuthorizationTokenRequest;
import com.amazonaws.services.ecr.model.GetAuthorizationTokenResult;
import com.ca.cdd.plugins.containerized.docker.execptions.EnvironmentVariableParsingException;
import com.ca.cdd.plugins.containerized.exceptions.InvalidInputException;
import com.ca.cdd.plugins.containerized.exceptions.PluginErrorException;
import com.ca.cdd.plugins.shared.exceptions.GenericPluginException;
import com.ca.rp.plugins.dto.model.SerializablePair;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.DockerCmdExecFactory;
import com.github.dockerjava.api.command.PullImageCmd;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ContainerPort;
import com.github.dockerjava.api.model.Image;
import com.github.dockerjava.api.model.PullResponseItem;
import com.github.dockerjava.api.model.SearchItem;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.command.PullImageResultCallback;
import com.github.dockerjava.jaxrs.JerseyDockerCmdExecFactory;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances come only from getInstance, since the constructor is private; each instance wraps
 * exactly one DockerClient.
 */
public class DockerEngineClient {
    private static final Logger logger = LoggerFactory.getLogger(DockerEngineClient.class);

    /**
     * Keys looked up in the endpoint properties map given to getInstance; the registry entries
     * feed the docker-java client config, and REGISTRY_URL also decides whether ECR credentials
     * are fetched.
     */
    public static final String REGISTRY_MAIL = "RegistryMail";
    public static final String REGISTRY_URL = "RegistryUrl";
    public static final String REGISTRY_PASSWORD = "RegistryPassword";
    public static final String REGISTRY_USERNAME = "RegistryUsername";
    public static final String DOCKER_CERT_PATH = "DockerCertPath";

    /**
     * DOCKER_ENGINE_HOSTS holds a comma separated host list, whitespace allowed, that pickHost
     * chooses from; DOCKER_ENGINE_PORT supplies the one port used with whichever host is chosen.
     */
    public static final String DOCKER_ENGINE_URL = "DockerEngineHostUrl";
    public static final String DOCKER_ENGINE_HOSTS = "DockerEngineHosts";
    public static final String DOCKER_ENGINE_PORT = "DockerEnginePort";

    /**
     * AWS settings are read only for ECR registries; a region name that is not recognised falls
     * back to the SDK default region.
     */
    public static final String AWS_KEY = "AwsKey";
    public static final String AWS_SECRET = "AwsSecret";
    public static final String AWS_ACCOUNT_ID = "AwsAccountId";
    public static final String AWS_REGION = "region";

    /**
     * EXECUTOR_ID and EXECUTION_ID make the host choice repeatable for the same id;
     * CONTAINER_HOST, when present, bypasses the choice entirely.
     */
    public static final String EXECUTION_ID = "executionId";
    public static final String EXECUTOR_ID = "executorId";
    public static final String CONTAINER_HOST = "containerHost";
    public static final String CONTAINER_PORT = "containerPort";
    public static final String CONTAINER_NAME = "containerName";

    public static final String TCP = "tcp";

    private DockerClient dockerClient = null;

    /**
     * Set by getInstance to the host that was chosen or given.
     */
    private String dockerHost;

    /**
     * Not set by getInstance; it holds the last published port found by getPublicPort.
     */
    private String dockerPort;

    /**
     * Replaces the first colon of each NAME:value pair, giving the NAME=value form that Docker
     * environment entries use.
     */
    public static final String ENVIRONMENT_VARIABLE_NAME_VALUE_SEPARATOR = "=";

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    // Pull callbacks update it on their own threads while callers read it.
    private Map<String, ImageDownloadStatus> imageDownloadMap = new ConcurrentHashMap<>();

    /**
     * Original endpoint properties, kept so pullContainerImage can request a fresh ECR token with
     * the same AWS settings.
     */
    private Map<String, String> savedEndpointProperties;

    /**
     * Current ECR token; its expiry time decides when pullContainerImage fetches a new one. It is
     * null for non-ECR endpoints and after a failed fetch.
     */
    private AuthorizationData ecrAuthData;

    /**
     * Password decoded from the current ECR token; set only for ECR endpoints and used to override
     * the pull auth config.
     */
    private String registryPassword;

    /**
     * Private so that clients are built only through getInstance, which sets up the registry and
     * ECR state.
     */
    private DockerEngineClient(DockerClient theDockerClient) {
        this.dockerClient = theDockerClient;
    }

    /**
     * Instantiate a new docker client built from the given endpoint properties.
     * For an ECR registry the registry password is generated from the AWS authorization data.
     * @param dockerProperties endpoint properties
     * @return new DockerEngineClient
     */
    public static DockerEngineClient getInstance(Map<String, String> dockerProperties) {
        AuthorizationData authorizationData = null;
        // An explicit container host wins; otherwise pickHost spreads executions over
        // DOCKER_ENGINE_HOSTS, which must then be present.
        String dockerHost = dockerProperties.get(CONTAINER_HOST) != null ? dockerProperties.get(CONTAINER_HOST)
                : pickHost(dockerProperties.get(DOCKER_ENGINE_HOSTS), dockerProperties.get(EXECUTION_ID),
                        dockerProperties.get(EXECUTOR_ID));
        String dockerPort = dockerProperties.get(DOCKER_ENGINE_PORT);

        logger.debug("port is " + dockerPort);
        String dockerHostUrl = TCP + "://" + dockerHost + ":" + dockerPort + "/";
        logger.debug("Initializing new docker client with host address: " + dockerHostUrl);

        String dockerCertPath = dockerProperties.get(DOCKER_CERT_PATH);
        String registryUsername = dockerProperties.get(REGISTRY_USERNAME);
        String registryUrl = dockerProperties.get(REGISTRY_URL);
        String registryPassword = dockerProperties.get(REGISTRY_PASSWORD);
        String registryMail = dockerProperties.get(REGISTRY_MAIL);
        logger.debug("registryUsername: '{}', registryUrl: '{}', registryMail: '{}'",
                registryUsername, registryUrl, registryMail);

        // ECR detection looks only for dkr.ecr in the registry URL; the token-derived password
        // then replaces any configured RegistryPassword.
        if (isDockerECR(registryUrl)) {
            authorizationData = generateECRAuthorizationData(dockerProperties);
            // Failing to get a token aborts construction rather than building a client with
            // credentials that cannot authenticate.
            if (authorizationData == null) {
                throw new GenericPluginException("ECR AuthorizationData is not available");
            } else {
                registryPassword = generateECRPassword(authorizationData);
            }
        }
        DockerClient dc = buildDockerClient(dockerHostUrl, dockerCertPath, registryUsername, registryPassword,
                registryMail, registryUrl);

        DockerEngineClient dce = new DockerEngineClient(dc);
        // The map is stored as passed, so later token refreshes read whatever it holds at that
        // time.
        dce.setSavedEndpointProperties(dockerProperties);
        dce.setDockerHost(dockerHost);
        // Token and password are recorded only for ECR, so non-ECR instances keep both fields null
        // and pullContainerImage skips the auth override.
        if (authorizationData != null) {
            dce.setEcrAuthData(authorizationData);
            logger.info("Registering ECR authorizationData");
            dce.setRegistryPassword(registryPassword);
            logger.info("Registering ECR registryPassword");
        }

        logger.info("Docker client created. host address: " + dockerHostUrl);
        logger.debug("Docker client put in clients map");
        return dce;
    }

    /**
     * Build DockerClient instance.
     *
     * @return DockerClient
     */
    private static DockerClient buildDockerClient(String dockerHost, String dockerCertPath, String registryUser,
            String registryPass, String registryMail, String registryUrl) {

        // TLS verification is switched on exactly when a certificate path is given, and the API
        // version is fixed at 1.23.
        DockerClientConfig config = DefaultDockerClientConfig.createDefaultConfigBuilder().withDockerHost(dockerHost)
                .withDockerCertPath(dockerCertPath).withDockerTlsVerify(StringUtils.isNotBlank(dockerCertPath))
                .withRegistryUsername(registryUser)
                .withRegistryPassword(registryPass).withRegistryEmail(registryMail).withRegistryUrl(registryUrl)
                .withApiVersion("1.23").build();

        // Transport limits come from the shared DockerClientCfg settings, so every client built
        // here uses the same read and connect timeouts and connection pool sizes.
        DockerClientCfg dcc = DockerClientCfg.getInstance();
        DockerCmdExecFactory dockerCmdExecFactory = new JerseyDockerCmdExecFactory()
                .withReadTimeout(dcc.getReadTimeout()).withConnectTimeout(dcc.getConnectTimeout())
                .withMaxTotalConnections(dcc.getMaxTotalConnections())
                .withMaxPerRouteConnections(dcc.getMaxPerRouteConnections());

        logger.info(
                "Build docker client with the following conf: read-timeout {}, connect-timeout {}, max-total-connections {}, max-per-route-connections: {}",
                dcc.getReadTimeout(), dcc.getConnectTimeout(), dcc.getMaxTotalConnections(),
                dcc.getMaxPerRouteConnections());

        return DockerClientBuilder.getInstance(config)
                .withDockerCmdExecFactory(dockerCmdExecFactory).build();
    }

    /**
     * Pick a single host from the comma separated list of hosts, based on the hash code of the executorId,
     * else of the executionId, else at random
     *
     * @return picked host
     */
    public static String pickHost(String hosts, String executionId, String executorId) {
        // Whitespace is stripped before splitting, so "hostA, hostB" gives two hosts; reordering
        // or resizing the list reassigns ids to other hosts.
        String[] array = hosts.replaceAll("\\s", "").split(",");
        int index;
        // Executor id takes priority over execution id, so the same id lands on the same host as
        // long as the list is unchanged.
        if (executorId != null) {
            // The remainder is taken before abs: hash -7 with 3 hosts gives -7 % 3 = -1, abs 1.
            index = Math.abs(executorId.hashCode() % array.length);
            logger.debug("Hashcode of Executor Id '{}' is '{}'", executorId, executorId.hashCode());
        } else if (executionId != null) {
            // Here abs is applied first: hash -7 with 3 hosts gives 7 % 3 = 1.
            index = Math.abs(executionId.hashCode()) % array.length;
            logger.debug("Hashcode of Execution Id '{}' is '{}'", executionId, executionId.hashCode());
        } else {
            // Without any id the choice is random and not repeatable.
            index = new Random().nextInt(array.length);
        }
        String pickedHost = array[index];
        logger.debug("Picking random host to be '{}'", pickedHost);
        return pickedHost;
    }

    /**
     * Get docker host version
     *
     * @return docker host version
     */
    public String getVersion() {
        // Issues a version request to the engine on each call; nothing is cached.
        return dockerClient.versionCmd().exec().getVersion();
    }

    /**
     * Deploy given docker image and run a docker container with this image
     *
     * @param imageName
     *        docker image name to pull
     * @param containerName
     *        docker container name
     * @param binds
     *        container binds
     * @param envParams
     *        container environment parameters
     * @return the container response
     */
    public CreateContainerResponse deployImage(String imageName, String containerName, List<Bind> binds,
            String envParams, String user, String group, String memoryLimit) {
        try {
            // Parsing first means a malformed envParams fails before any container is created.
            List<String> environmentVariable = getEnvironmentVariables(envParams);

            logger.debug("Creating the docker container - {}", containerName);
            CreateContainerCmd createContainerCmd = dockerClient.createContainerCmd(imageName).withName(containerName);

            if (CollectionUtils.isNotEmpty(environmentVariable)) {
                createContainerCmd.withEnv(environmentVariable);
            }
            // Every exposed port gets a host port; getPublicPort later reads which one was
            // assigned.
            createContainerCmd = createContainerCmd.withPublishAllPorts(true);
            // Each bind's volume is also declared as a container volume, so the volume list
            // matches the bind list one to one.
            if (CollectionUtils.isNotEmpty(binds)) {
                createContainerCmd.withVolumes(binds.stream().map(Bind::getVolume).collect(Collectors.toList()));
                createContainerCmd.withBinds(binds);
            }

            // The user is set only when both parts are present, as user:group; one without the
            // other leaves the user unset on the command.
            if ((user != null) && (group != null)) {
                createContainerCmd.withUser(user + ":" + group);
            }

            // set container memory limit
            logger.debug("Memory Limit: [{}].", memoryLimit);
            // Parsed as a plain decimal long, so a value such as 512m fails here and is reported
            // as InvalidInputException.
            if (StringUtils.isNotBlank(memoryLimit)) {
                logger.debug("Setting Memory Limit [cdd.plugins.containerized.resources.memory_limit]: [{}].",
                        memoryLimit);
                try {
                    createContainerCmd.withMemory(Long.valueOf(memoryLimit));
                } catch (NumberFormatException nme) {
                    logger.error(
                            "Invalid [cdd.plugins.containerized.resources.memory_limit] property value: [{}]. Value should be numeric.",
                            memoryLimit);
                    throw new InvalidInputException(
                            "Invalid [cdd.plugins.containerized.resources.memory_limit] property value. Value should be numeric.");
                }
            }
            // Creation and start are separate calls; if the start fails, the created container
            // remains and this method does not remove it.
            CreateContainerResponse container = createContainerCmd.exec();

            dockerClient.startContainerCmd(container.getId()).exec();
            return container;
        } catch (Exception e) {
            logger.error("Failed to deploy Image '" + imageName + "'", e);
            throw e;
        }
    }

    /**
     * Parse container environment variables list from the rest request environment variables string. supposed to get input in the following form:
     * "environmentName1:environmentValue1,environmentName1:environmentValue1" otherwise exception will be thrown
     * @param envParams environment variable list
     * @return environment variables list to push
     */
    public static List<String> getEnvironmentVariables(String envParams) {
        // Blank input means no variables, not an error.
        if (StringUtils.isBlank(envParams)) {
            // TODO: maybe should throw exception here? Since containers, generally, might need environment variable to run properly
            return Collections.emptyList();
        }
        // Pairs are split on commas, so a value cannot itself contain a comma.
        String[] envParamsOutput = envParams.split(",");
        logger.info("Start parsing environment variable  = '[{}]'", envParams);
        List<String> environmentVariable = new ArrayList<>();
        for (String envVariable : envParamsOutput) {
            // Only the first colon separates name from value: "A:b:c" passes and becomes "A=b:c".
            // "A:" splits into one element and is rejected, so values must be non-empty.
            String[] split = envVariable.split(":");
            if (split.length < 2) {
                logger.error("Failed to parse environment variables '[{}]'", envParams);
                String message = "Failed to parse environment variable [" + envParams
                        + "] invalid format. the right format is ENVIRONMENT1:value1,ENVIRONMENT2:value2";
                throw new EnvironmentVariableParsingException(message);
            }
            envVariable = envVariable.replaceFirst(":", ENVIRONMENT_VARIABLE_NAME_VALUE_SEPARATOR);
            logger.info(" parsing environment variable  = '[{}]'", envVariable);

            // Example: "A:1,B:2" yields [A=1, B=2].
            environmentVariable.add(envVariable);
        }
        return environmentVariable;
    }

    /**
     * Removes without stopping first; removal is forced either way.
     */
    public void removeContainerByName(String containerName) {
        removeContainerByName(containerName, false);
    }

    /**
     * Remove a given container by name
     * @param containerName name of container to remove
     */
    public void removeContainerByName(String containerName, boolean stopContainer) {
        if (StringUtils.isBlank(containerName)) {
            String msg = "Can't remove container, got empty container name";
            logger.error(msg);
            throw new PluginErrorException(msg);
        }
        // Stop failures are only logged, since the forced removal below also takes a running
        // container down.
        if (stopContainer) {
            try {
                logger.debug("Tryig to stop container '{}'", containerName);

                // Gives the container up to 30 seconds to stop before the engine kills it.
                dockerClient.stopContainerCmd(containerName).withTimeout(30).exec();

                logger.debug("Container '{}' stopped succefully", containerName);
            } catch (Exception e) {
                logger.error(
                        "Failed to stop container '{}' before removing it (containers probably not in started mode)",
                        containerName, e);
            }
        }

        try {
            logger.debug("Tryig to remove container '{}'", containerName);

            // Forced removal works on running containers; failures such as a missing container are
            // rethrown to the caller.
            dockerClient.removeContainerCmd(containerName).withForce(true).exec();

            logger.debug("Container '{}' removed succefully", containerName);
        } catch (Exception e) {
            logger.error("Failed to remove container '{}' (probably not  exists)", containerName, e);
            throw e;
        }
    }

    /**
     * Pull image
     *
     * @param imageName
     *        docker image name
     */
    public void pullContainerImage(String imageName) {
        // Token refresh depends on the image name containing dkr.ecr, not on the registry URL used
        // at construction.
        if (isDockerECR(imageName)) {
            // regenerate AuthorizationData if it has expired
            if (ecrAuthData == null || ecrAuthData.getExpiresAt().before(new Date())) {
                logger.info("Creating new ecr authorization data.");
                ecrAuthData = generateECRAuthorizationData(savedEndpointProperties);
                // On failure the previous password is kept, and the override below still uses it.
                if (ecrAuthData != null) {
                    registryPassword = generateECRPassword(ecrAuthData);
                }
            }
        }
        // The entry is placed before the pull starts, so a caller polling right after this call
        // finds a status; pulling the same image again replaces the earlier entry.
        ImageDownloadStatus imageStatus = new ImageDownloadStatus(imageName);
        imageDownloadMap.put(imageName, imageStatus);
        // Each callback puts the same status object back, which restores the entry if
        // removeImageDownloadStatus cleared it mid-pull.
        PullImageResultCallback resultCallback = new PullImageResultCallback() {
            @Override
            public void onStart(Closeable cs) {
                logger.info("Pull image {} started.", imageName);
                // Marks the pull as STARTED once the callback is attached to the running pull.
                imageStatus.setState(ImageDownloadState.STARTED);
                imageDownloadMap.put(imageName, imageStatus);
                super.onStart(cs);
            }

            @Override
            public void onNext(PullResponseItem item) {
                if (item.getStatus() != null) {
                    logger.debug("Pull image {}: {}", item.getId(), item.getStatus());
                } else {
                    logger.debug("Pull image {}..", imageName);
                }
                // The status text may be null for items that carry no status.
                imageStatus.setStatusText(item.getStatus());
                imageStatus.setState(ImageDownloadState.DOWNLOADING);
                imageDownloadMap.put(imageName, imageStatus);
                super.onNext(item);
            }

            @Override
            public void onComplete() {
                logger.info("Pull image {} completed.", imageName);
                // COMPLETED and FAILED are the final states according to isFinalState, so pollers
                // can stop waiting here.
                imageStatus.setState(ImageDownloadState.COMPLETED);
                imageDownloadMap.put(imageName, imageStatus);
                super.onComplete();
            }

            @Override
            public void onError(Throwable t) {
                logger.error("Pull image {}: failed. reason: ", imageName, t.getMessage(), t);
                imageStatus.setState(ImageDownloadState.FAILED);
                imageDownloadMap.put(imageName, imageStatus);
                super.onError(t);
            }
        };
        PullImageCmd pullImageCmd = dockerClient.pullImageCmd(imageName);
        // The client was built with the password of its first ECR token; a refreshed one replaces it.
        if (isDockerECR(imageName) && registryPassword != null && pullImageCmd.getAuthConfig() != null) {
            // Only the password is swapped; the username and other auth fields from the client
            // config stay as built.
            pullImageCmd.withAuthConfig(pullImageCmd.getAuthConfig().withPassword(registryPassword));
        }
        // Runs asynchronously: this returns before the pull ends, and progress is read through
        // getImageDownloadStatus.
        pullImageCmd.exec(resultCallback);
    }

    /**
     * Null when no pull of this image was started or its entry was removed.
     */
    public ImageDownloadStatus getImageDownloadStatus(String image) {
        return imageDownloadMap.get(image);
    }

    /**
     * Callers clear finished entries here; otherwise the map keeps one entry for each image ever
     * pulled.
     */
    public ImageDownloadStatus removeImageDownloadStatus(String image) {
        return imageDownloadMap.remove(image);
    }

    /**
     *  List all docker containers
     */
    public List<SerializablePair> listContainers() {
        return listContainers(null);
    }

    /**
     *  Filter & list all docker containers 
     *  @param filter container name filter
     */
    public List<SerializablePair> listContainers(String filter) {
        // Null becomes empty, and matching is case-insensitive because both the filter and the
        // names are lowercased.
        filter = (filter == null ? "" : filter.toLowerCase());
        logger.debug("listContainers w/ filter: {}", filter);
        List<SerializablePair> containerList = new LinkedList<>();
        List<Container> lstContainers = dockerClient.listContainersCmd().exec();
        logger.debug("Pre filter list of containers: {}", lstContainers.toString());

        for (Container entry : lstContainers) {
            // With a filter, every matching name of a container is added, so one container can
            // give several pairs; without one, only its first name is used.
            if((filter != null) && !filter.isEmpty()) {
                for (String cName : entry.getNames()) {
                    if (cName.toLowerCase().contains(filter)) {
                        containerList.add(new SerializablePair(cName, cName));
                    }
                }
            } else {
                String cName = entry.getNames()[0];
                containerList.add(new SerializablePair(cName, cName));
            }
        }

        return containerList;
    }

    /**
     *  Get docker container data by id
     *  @param id container id to search for
     */
    public Container getContainerById(String id) {
        logger.debug("containerById w/ id: {}", id);
        List<Container> lstContainers = dockerClient.listContainersCmd().exec();
        // Linear scan comparing full ids exactly; a null or empty id, or no match, returns null.
        for (Container container : lstContainers) {
            // if id is provided process search 
            if((id != null) && !id.isEmpty() && id.equals(container.getId())) {
                return container;
            }
        }

        return null;
    }

    /**
     *  Get docker container data by name part
     *  @param name container name to search for
     */
    public Container getContainerByName(String name) {
        logger.debug("containerByName w/ name: {}", name);
        List<Container> lstContainers = dockerClient.listContainersCmd().exec();
        // if name is provided then process search
        if((name != null) && !name.isEmpty()) {
            for (Container container : lstContainers) {
                for (String containerName : container.getNames()) {
                    if(StringUtils.isNotBlank(containerName) && containerName.contains(name)) {
                        return container;
                    }
                }
            }
        }
        return null;
    }

    /**
     * search docker image based on given filter
     *
     * @param filter
     *        image filter
     * @return matched images list
     */
    public List<SerializablePair> listImages(String filter) {
        // Unlike listContainers, a null filter means no filtering and matching is case-sensitive;
        // an empty filter also matches every tag.
        List<Image> lstImages = dockerClient.listImagesCmd().exec();
        List<SerializablePair> images = new LinkedList<>();
        if (lstImages == null || lstImages.isEmpty()) {
            logger.info("No images found on host - return empty list");
            return images;
        }

        for (Image entry : lstImages) {
            // Untagged images are skipped; each tag of an image becomes its own (id, tag) pair.
            if (entry != null && entry.getRepoTags() != null) {
                for (String tag : entry.getRepoTags()) {
                    if (filter == null) {
                        images.add(new SerializablePair(entry.getId(), tag));
                    } else {
                        if (tag.contains(filter)) {
                            images.add(new SerializablePair(entry.getId(), tag));
                        }
                    }
                }
            }
        }
        return images;

    }

    /**
     * Search docker image based on given filter
     *
     * @param filter
     *        image filter
     *
     * @return matched images list
     */
    public List<SerializablePair> searchImage(String filter) {

        // Local matches are collected first and remote registry results appended, so one image can
        // appear twice.
        List<SerializablePair> imageList = new LinkedList<>();
        List<Image> lstImages = dockerClient.listImagesCmd().exec();
        logger.debug("searchImages w/ filter {}, from local images list: {}", filter, lstImages.toString());
        for (Image entry : lstImages) {
            // Images without repo tags are skipped, as in listImages.
            if (entry.getRepoTags() == null) {
                continue;
            }
            if ((filter == null) || (filter.isEmpty())) {
                for (String tag : entry.getRepoTags()) {
                    imageList.add(new SerializablePair(entry.getId(), tag));
                }
            } else {
                for (String tag : entry.getRepoTags()) {
                    if (tag.contains(filter)) {
                        imageList.add(new SerializablePair(entry.getId(), tag));
                    }
                }
            }

        }
        // the remote registry is searched only when a filter is provided
        if (filter == null || filter.isEmpty()) {
            logger.info("searchImages filter is null or empty, adding all local images (no remote search)");
            return imageList;
        }
        // Remote results use the repository name as both key and label, unlike the (id, tag) pairs
        // of local images.
        List<SearchItem> images = dockerClient.searchImagesCmd(filter).exec();
        logger.debug("searchImages w/ filter {}, from remote (registry) images list: {}", filter, lstImages.toString());
        for (SearchItem entry : images) {
            imageList.add(new SerializablePair(entry.getName(), entry.getName()));
        }

        return imageList;
    }

    /**
     * Generate AWS ECR authorizationData
     * @param region AWS region
     * @param accessKey AWS IAM access key
     * @param secret AWS IAM secret
     * @param accountId AWS account id of the registry
     * @return AuthorizationData generated from AWS, or null if none was returned
     */
    private static AuthorizationData generateECRAuthorizationData(Regions region, String accessKey, String secret,
            String accountId) {

        // Static credentials built from the endpoint properties are the only ones this client
        // uses.
        AWSCredentialsProvider credProvider = new AWSStaticCredentialsProvider(
                new BasicAWSCredentials(accessKey, secret));

        AmazonECRClient ecrClient = new AmazonECRClient(credProvider).withRegion(region);

        // Requests a token for exactly one registry, the given account id; only the first returned
        // entry is used.
        GetAuthorizationTokenRequest getAuthTokenRequest = new GetAuthorizationTokenRequest();
        List<String> registryIds = new ArrayList<>();
        registryIds.add(accountId);
        getAuthTokenRequest.setRegistryIds(registryIds);

        GetAuthorizationTokenResult getAuthorizationTokenResult;
        // The client is only needed for this one request, so its connections are released here.
        try {
            getAuthorizationTokenResult = ecrClient.getAuthorizationToken(getAuthTokenRequest);
        } finally {
            ecrClient.shutdown();
        }

        // Missing or empty data is reported as null so callers decide: getInstance turns it into
        // an exception, and pullContainerImage retries on the next pull.
        if (getAuthorizationTokenResult == null || getAuthorizationTokenResult.getAuthorizationData() == null
                || getAuthorizationTokenResult.getAuthorizationData().size() == 0) {
            logger.error("Access key, Secret Or AccountId is wrong! Can't generate token");
            return null;
        } else {
            return getAuthorizationTokenResult.getAuthorizationData().get(0);
        }
    }

    private static AuthorizationData generateECRAuthorizationData(Map<String, String> endpointProperties) {

        logger.info("Registering ECR");
        String awsSecret = endpointProperties.get(AWS_SECRET);
        String awsKey = endpointProperties.get(AWS_KEY);
        String awsAccountId = endpointProperties.get(AWS_ACCOUNT_ID);
        Regions region;
        // A region name that Regions.fromName rejects with IllegalArgumentException falls back to
        // Regions.DEFAULT_REGION instead of failing.
        try {
            region = Regions.fromName(endpointProperties.get(AWS_REGION));
        } catch (IllegalArgumentException exc) {
            region = Regions.DEFAULT_REGION;
        }

        return generateECRAuthorizationData(region, awsKey, awsSecret, awsAccountId);
    }

    private static String generateECRPassword(AuthorizationData authData) {
        // Decodes the Base64 token as UTF-8 and keeps the text after the first colon: "user:abc"
        // gives "abc". With no colon, indexOf is -1 and the whole decoded string is returned.
        String userPassword = org.apache.commons.codec.binary.StringUtils
                .newStringUtf8(Base64.getDecoder().decode(authData.getAuthorizationToken()));
        logger.info("New ecr password generated");
        // the decoded token has the form user:password
        return userPassword.substring(userPassword.indexOf(":") + 1);
    }

    private static boolean isDockerECR(String registerUrl) {
        // A substring test only; it is applied to both registry URLs and image names.
        return StringUtils.isNotBlank(registerUrl) && registerUrl.contains("dkr.ecr");
    }

    public AuthorizationData getEcrAuthData() {
        return ecrAuthData;
    }

    public void setEcrAuthData(AuthorizationData ecrAuthData) {
        this.ecrAuthData = ecrAuthData;
    }

    public Map<String, String> getSavedEndpointProperties() {
        return savedEndpointProperties;
    }

    public void setSavedEndpointProperties(Map<String, String> savedEndpointProperties) {
        this.savedEndpointProperties = savedEndpointProperties;
    }

    public void setDockerHost(String dockerHost) {
        this.dockerHost = dockerHost;
    }

    public String getDockerHost() {
        return dockerHost;
    }

    public String getDockerPort() {
        return dockerPort;
    }

    public void setDockerPort(String dockerPort) {
        this.dockerPort = dockerPort;
    }

    /**
     * Parses privateContainerPort first, so a non-numeric value throws NumberFormatException even
     * when container is null.
     */
    public String getPublicPort(Container container, String privateContainerPort) {
        ContainerPort[] ports = null;
        if (container != null) {
            ports = container.getPorts();
        }

        Integer containerPort = Integer.parseInt(privateContainerPort);
        if (ports != null) {
            for (ContainerPort port : ports) {
                // The first mapping with this private port wins; its public port is also stored as
                // dockerPort, so that getter reflects the last successful lookup.
                if (containerPort.equals(port.getPrivatePort())) {
                    setDockerPort(port.getPublicPort().toString());
                    return getDockerPort();
                }
            }
        }
        // Null when the container is null, has no ports, or has no mapping for this private port.
        return null;
    }

    public void setRegistryPassword(String registryPassword) {
        this.registryPassword = registryPassword;
    }
}
