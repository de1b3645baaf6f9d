/*
 * Runs plugin containers on one or more Docker engines. It picks an engine client for a host,
 * makes sure the plugin image is present, creates or reuses a named container with its volume
 * binds, and calls the plugin's HTTP API through the container's published port. prepareCall runs
 * these steps in the order they need: pullImage, then deployImage, then a readiness check, which
 * gives the service URL that singleCallExecute posts to. Engine clients live in one static map
 * that every instance shares and that is built on first use. Docker settings are read once per
 * instance and copied for each client request, so per-call ids never reach the shared copy.
 */
package com.ca.cdd.plugins.containerized.services;

import com.ca.cdd.plugins.containerized.converters.JsonNodeDeserializer;
import com.ca.cdd.plugins.containerized.docker.DockerEngineClient;
import com.ca.cdd.plugins.containerized.docker.ImageDownloadState;
import com.ca.cdd.plugins.containerized.docker.ImageDownloadStatus;
import com.ca.cdd.plugins.containerized.docker.execptions.DockerImagePullException;
import com.ca.cdd.plugins.containerized.exceptions.PluginErrorException;
import com.ca.cdd.plugins.containerized.objects.PluginImage;
import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;
import com.ca.cdd.plugins.containerized.utils.ContainerizedUtils;
import com.ca.cdd.plugins.containerized.utils.HttpUtils;
import com.ca.cdd.plugins.containerized.utils.InvokerWithRetries;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.ca.rp.plugins.dto.error.ErrorCode;
import com.ca.rp.plugins.dto.error.PluginErrorDto;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.exception.DockerClientException;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.Volume;
import com.google.gson.GsonBuilder;

import io.fabric8.kubernetes.client.utils.URLUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.plugins.containerized.Constants.CERTIFICATE_LOCATION;
import static com.ca.cdd.plugins.containerized.Constants.CONF_LOCATION;
import static com.ca.cdd.plugins.containerized.Constants.HTTP;
import static com.ca.cdd.plugins.containerized.Constants.LOGS_LOCATION;
import static com.ca.cdd.plugins.containerized.Constants.PING_PATH;

public class DockerClientAdaptor extends ContainerizedClientAdaptor{

    private static final Logger         logger = LoggerFactory.getLogger(DockerClientAdaptor.class);
    /**
     * One client per configured host, keyed by the host string with whitespace removed. It is
     * shared by all instances and filled once, under the class lock in getClient.
     */
    private static volatile Map<String, DockerEngineClient>         clients;
    /**
     * Engine and registry settings taken from the properties at construction.
     * getOrCreateDockerEngineClient copies this map before adding per-call values.
     */
    private Map<String, String> dockerProperties;

    public DockerClientAdaptor(ContainerizedProperties containerizedProperties) {
        super(containerizedProperties);
        initDockerPropertiesStringMap();
    }

    /**
     * Splits the comma-separated host list after removing all whitespace, so "a, b" gives the keys
     * "a" and "b". CONTAINER_HOST is overwritten in the given map before each getInstance call, so
     * each client is created for its own host.
     */
    private Map<String, DockerEngineClient> createClients(Map<String, String> dockerProperties){
        Map<String, DockerEngineClient> clients= new HashMap<>();
        String[] hosts= containerizedProperties.getDockerEngineHosts().replaceAll("\\s","").split(",");
        for(String hostString: hosts) {
            dockerProperties.put(DockerEngineClient.CONTAINER_HOST, hostString);
            clients.put(hostString, DockerEngineClient.getInstance(dockerProperties));
        }
        return clients;
    }

    public DockerEngineClient getOrCreateDockerEngineClient(){
        return getOrCreateDockerEngineClient(null, null, null);
    }

    /**
     * An explicit hostName skips host picking. Otherwise pickHost chooses from the configured
     * hosts using the executor or execution id. Any exception is logged and gives null. A host
     * that is not in the shared map also gives null, so callers must check the result.
     */
    public DockerEngineClient getOrCreateDockerEngineClient(String hostName, String executionId, String executorId) {
        // The copy keeps the per-call execution and executor ids out of the instance map.
        Map<String, String> dockerProperties = new HashMap<>();
        dockerProperties.putAll(this.dockerProperties);
        dockerProperties.put(DockerEngineClient.EXECUTION_ID, executionId);
        dockerProperties.put(DockerEngineClient.EXECUTOR_ID, executorId);

        DockerEngineClient dockerEngineClient = null;
        try {
            String dockerHost;
            if (hostName != null) {
                dockerProperties.put(DockerEngineClient.CONTAINER_HOST, hostName);
                dockerHost = hostName;
            } else {
                logger.info("Picking host by executor id: '{}' or execution id: '{}'", executorId, executionId);
                dockerHost = DockerEngineClient.pickHost(containerizedProperties.getDockerEngineHosts(), executionId, executorId);
                logger.info("Picked host id: '{}'", dockerHost);
            }
            // The properties passed here are used only if this call is the first to build the
            // shared map. Later calls get the clients made from that first call's properties.
            dockerEngineClient = getClient(dockerHost, dockerProperties);
        } catch (Exception e) {
            logger.warn("Got exception while trying to get docker engine client instance", e);
        }

        return dockerEngineClient;
    }

    /**
     * Binds logs, certificates, conf and tenant artifact volumes but passes no report location. It
     * always replaces an existing container with the same name.
     */
    public String deployImage(DockerEngineClient dockerEngineClient, String containerName, String imageName, String tenantId) {
        final List<Bind> binds = getBinds(null, LOGS_LOCATION, tenantId);
        return deployImage(dockerEngineClient, containerName, imageName, binds, true);
    }

    /**
     * An existing container is reused when removeIfExists is false and recreated when it is true.
     * Either way, the result is the host port published for the configured container port.
     */
    public String deployImage(DockerEngineClient dockerEngineClient, String containerName, String imageName, List<Bind> binds, Boolean removeIfExists) {
        logger.info("Creating a docker with container name ['{}']", containerName);
        Container container = getContainerByName(dockerEngineClient, containerName);
        if (container != null && removeIfExists) {
            removeContainerByName(dockerEngineClient, containerName);
            container = null;
        }

        String containerPort = getContainerizedProperties().getContainerPort();
        if (container == null) {
            CreateContainerResponse createContainerResponse = dockerEngineClient.deployImage(imageName, containerName, binds,
                    

                    getContainerizedProperties().getEnvironmentVariables(), getContainerizedProperties().getContainerUser(),
                    getContainerizedProperties().getContainerGroup(), getContainerizedProperties().getLimitsMemory());

            // The container is looked up again by id because the create response carries only the
            // id, and the port lookup needs the container model.
            container = getContainerById(dockerEngineClient, createContainerResponse.getId());
        }

        return getContainerPort(dockerEngineClient, container, containerPort);
    }

    public Container getContainerByName(DockerEngineClient dockerEngineClient, String containerName) {
        logger.debug("Finding container with name '{}'", containerName);
        return dockerEngineClient.getContainerByName(containerName);
    }

    public Container getContainerById(DockerEngineClient dockerEngineClient, String containerId) {
        logger.debug("Finding container with id '{}'", containerId);
        return dockerEngineClient.getContainerById(containerId);
    }

    public String getContainerPort(DockerEngineClient dockerEngineClient, Container container, String containerPort){
        String publicPort= dockerEngineClient.getPublicPort(container, containerPort);
        logger.debug("Docker public port is '{}'", publicPort);
        return publicPort;
    }

    /**
     * Wraps an UNEXPECTED PluginErrorDto, serialized as JSON, in the exception message. If
     * serialization fails, the message is null.
     */
    private PluginErrorException createPluginErrorException(String errorText){
        PluginErrorDto errorDto = new PluginErrorDto(ErrorCode.UNEXPECTED, errorText);
        String errorJson = null;
        try {
            errorJson = new ObjectMapper().writeValueAsString(errorDto);
        }
        catch (JsonProcessingException ex){
            logger.error("Failed to generate json error message", ex);
        }
        return new PluginErrorException(errorJson);
    }

    /**
     * If the image is already listed on the engine, it returns COMPLETED at once without pulling.
     * Otherwise it starts the pull, waits once for the configured timeout and then reads the
     * download status. FAILED or a still-running state throws DockerImagePullException. A final
     * state clears the stored status before returning it.
     */
    public ImageDownloadStatus pullImage(DockerEngineClient dockerEngineClient){
        String imageName = containerizedProperties.getImageName() ;
        if (imageName == null) {
            throw createPluginErrorException("[" +containerizedProperties.getPluginName() + "] is invalid; enter a manifest URL that contains the plugin name in the format [cdd-<plugin-name>-plugin]. URL format should be: [/containerized/plugins/cdd-<plugin-name>-plugin/manifest.json]");
        }
        logger.debug("Checking if image '{}' exist on local docker engine", imageName);
        if (!dockerEngineClient.listImages(imageName).isEmpty()){
            logger.info("image '{}' exists", imageName);
            //image was found
            ImageDownloadStatus iStatus = new ImageDownloadStatus(imageName);
            iStatus.setState(ImageDownloadState.COMPLETED);
            return iStatus;
        }

        // The tag is parsed only for the pull path; the local lookup above uses the name as
        // configured.
        imageName = ContainerizedUtils.parseImageForTag(imageName);

        logger.debug("Image '{}' not exists, trying to pull", imageName);
        try {
            dockerEngineClient.pullContainerImage(imageName);
        } catch (DockerClientException ex) {
            throw createPluginErrorException("containerized plugin [" + containerizedProperties.getPluginName() + "] has no image_name in settings.properties, please check settings.properties");
        }
        // wait() needs the monitor of the object it is called on, hence the synchronized block.
        // This blocks for imagePullTimeout milliseconds and then checks status once. A value of 0
        // waits until notified or interrupted. An interrupt ends the wait early and the thread's
        // interrupt status is restored.
        // A non-numeric timeout throws NumberFormatException.
        synchronized(Thread.currentThread()) {
            try {
                int imagePullTimeout = Integer.parseInt(containerizedProperties.getImagePullTimeOut());
                logger.debug("Image Pull Timeout: [{}]", imagePullTimeout);
                Thread.currentThread().wait(imagePullTimeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            logger.info("pull image - {}, check in [{}] sec before return", imageName, containerizedProperties.getImagePullTimeOut());
        }
        ImageDownloadStatus iStatus = dockerEngineClient.getImageDownloadStatus(imageName);
        if (iStatus.getState().equals(ImageDownloadState.FAILED)) {
            logger.error("Image Download State Is FAILED");
            throw new DockerImagePullException("Image " + imageName +" Download State Is FAILED");
        }
        // The stored status is removed only in a final state, so a pull still running keeps its
        // entry for the next check.
        if (iStatus.getState().isFinalState()) {
            dockerEngineClient.removeImageDownloadStatus(imageName);
        } else if(iStatus.getState().isRunningState()){
            logger.error("Register / Sync timeout - Wait for the containerized plugin image to finish downloading.");
            throw new DockerImagePullException("Register / Sync timeout - Wait for the containerized plugin image to finish downloading.");
        }

        return iStatus;
    }

    /**
     * Retries only when the call throws IOException. The retry count and delay come from the
     * readiness-check settings, and non-numeric values throw NumberFormatException. The answer's
     * body is read into memory, so the client is closed before it is returned.
     */
    public HttpResponse executeHttpPostCall(String serviceUrl, String jsonString) throws Exception {

        final URI uri = new URI(serviceUrl);
        logger.debug("Running task on url: '{}'", uri);
        final HttpPost httpPost = new HttpPost(uri);
        final StringEntity input = new StringEntity(jsonString, StandardCharsets.UTF_8) ;
        input.setContentType("application/json;charset=UTF-8");
        httpPost.setEntity(input);

        // One client serves every attempt and is closed in the finally block whether the call
        // returns or throws.
        final CloseableHttpClient client = (CloseableHttpClient) HttpUtils.buildHttpClient();
        Callable<HttpResponse> callable = () -> {
            HttpResponse response = client.execute(httpPost);
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        };
        Integer numberOfRetries = Integer.parseInt(containerizedProperties.getContainerReadinessCheckIntervals());
        Integer millisBetweenRetries = Integer.parseInt(containerizedProperties.getContainerReadinessMillisBetweenRetries());
        try {
            return InvokerWithRetries.invokeWithRetries(callable, numberOfRetries, millisBetweenRetries, "Executing task", e->e instanceof IOException );
        } finally {
            client.close();
        }
    }

    public String getHostName(DockerEngineClient dockerEngineClient){
        return dockerEngineClient.getDockerHost();
    }

    public void removeContainerByName(DockerEngineClient dockerEngineClient, String containerName){
        dockerEngineClient.removeContainerByName(containerName);
        logger.debug("Container ['{}'] removed.", containerName);
    }

    /**
     * Each bind is added only when both its host path and its container volume are non-null. The
     * order is logs, certificates, artifacts, conf, and then the tenant's artifact volumes.
     */
    public List<Bind> getBinds(String htmlReportLocation, String logsLocation, String tenantId){
        String reportPath = getMountPath(htmlReportLocation, true) ;
        String logsPath = getMountPath(logsLocation, true, 0) ;
        String certificatePath = getMountPath(CERTIFICATE_LOCATION, true, 0) ;
        String confPath = getMountPath(CONF_LOCATION, true, 0);
        String logsVolume = containerizedProperties.getContainerLogsVolume();
        String certificatesVolume = containerizedProperties.getContainerCertificateVolume();
        String confVolume = containerizedProperties.getContainerConfVolume();
        String artifactVolume = containerizedProperties.getContainerArtifactVolume();

        logger.debug("Report Path: [{}], Logs Path: [{}], Certificate Path: [{}], Logs Volume: [{}], Certificates Volume: [{}]",
                reportPath, logsPath, certificatePath, logsVolume, certificatesVolume);

        List<Bind> binds = new ArrayList<>();

        if(logsPath != null && logsVolume != null) {
            binds.add(new Bind(logsPath, new Volume(logsVolume)));
            logger.info("logs path '{}' mounted at '{}'", logsPath, logsVolume);
        }

        if(certificatePath != null && certificatesVolume != null) {
            binds.add(new Bind(certificatePath, new Volume(certificatesVolume)));
            logger.info("certificates path '{}' mounted at '{}'", certificatePath, certificatesVolume);
        }

        if(reportPath != null && artifactVolume != null) {
            binds.add(new Bind(reportPath, new Volume(artifactVolume)));
            logger.info("artifacts path '{}' mounted at '{}'", reportPath, artifactVolume);
        }

        if(confPath != null && confVolume != null) {
            binds.add(new Bind(confPath, new Volume(confVolume)));
            logger.info("conf path '{}' mounted at '{}'", confPath, confVolume);
        }

        binds.addAll(getContainerArtifactVolumes(tenantId));

        return binds;
    }

    /**
     * An empty set returns an empty list before the home folder is checked, so the home folder is
     * required only when artifact paths exist.
     */
    private List<Bind> getContainerArtifactVolumes(String tenantId){
        List<Bind> binds = new ArrayList<>();
        Set<ArtifactVolumePath> artifactVolumesPaths = getArtifactVolumePaths(tenantId);
        if (artifactVolumesPaths.isEmpty()){
            return binds;
        }

        String containerizedHomeFolder = ContainerizedUtils.getNormalizedPath(containerizedProperties.getContainerizedHomeFolder());
        if (StringUtils.isEmpty(containerizedHomeFolder)){
            throw new RuntimeException("Couldn't map artifacts volumes please define the home folder [cdd.plugins.containerized.home_folder]");
        }
        String dockerEngineHomeFolder = ContainerizedUtils.getNormalizedPath(containerizedProperties.getDockerEngineHomeFolder());
        String mount;
        for( ArtifactVolumePath artifactVolumePath : artifactVolumesPaths){
            // The directory is created through the local home folder, while the mount source uses
            // the engine's home folder, as the engine sees the same storage. For example, homes
            // "/data" and "/mnt/data" with host path "/t1/a" create "/data/t1/a" and mount
            // "/mnt/data/t1/a".
            String folderToCreate = containerizedHomeFolder + artifactVolumePath.getHostPath();
            ContainerizedUtils.createDirectoriesIfNotExist(folderToCreate);
            mount = dockerEngineHomeFolder + artifactVolumePath.getHostPath();
            logger.info("create mount between '{}' to '{}'", mount, artifactVolumePath.getContainerPath());
            binds.add(new Bind(mount, new Volume(artifactVolumePath.getContainerPath())));
        }
        return binds;
    }

    /**
     * Every call pulls the image, deploys the container and waits for readiness before it posts
     * the JSON to the joined path.
     */
    public HttpResponse singleCallExecute(DockerEngineClient dockerEngineClient, String jsonString, String path, String containerName, String tenantId) throws Exception {
        String serviceUrl = prepareCall(dockerEngineClient, containerName, tenantId);
        final String callUrl = URLUtils.join(serviceUrl, path);
        logger.debug("start of buildAndExecuteTestTask");
        return executeHttpPostCall(callUrl, jsonString);
    }

    public String prepareCall(DockerEngineClient dockerEngineClient, String containerName, String tenantId) throws URISyntaxException {
        this.pullImage(dockerEngineClient);

        // A UUID is generated on every call but is used only when no container name is given. A
        // fresh random name means a new container is created.
        String containerExtension = UUID.randomUUID().toString();
        logger.debug("prepareCall: container name [" + containerName + "]");
        logger.debug("prepareCall: creating container name [" + containerExtension + "]");
        containerName = containerName != null ? containerName : createContainerName(containerExtension);
        String imageName = containerizedProperties.getImageName();

        String publicPort = this.deployImage(dockerEngineClient, containerName, imageName, tenantId);
        logger.debug("prepareCall: image name [" + imageName + "]. public port [" + publicPort + "]");
        String dockerHost = dockerEngineClient.getDockerHost();
        logger.debug("Docker host is '{}'" , dockerHost);
        String extension = URLUtils.join("/", getContainerizedProperties().getPluginFullName(), "");
        // Integer.valueOf throws NumberFormatException when the published port is null or not
        // numeric.
        String serviceUrl = UrlUtils.buildUri(HTTP, dockerHost, Integer.valueOf(publicPort), extension, Collections.emptyMap()).toString();
        validatingAPIReadiness(serviceUrl);

        logger.debug("prepareCall: service url [" + serviceUrl + "]");
        return serviceUrl;
    }

    /**
     * Double-checked locking on the volatile static field makes sure only one thread builds the
     * map. A host that is not a key in the map gives null.
     */
    private DockerEngineClient getClient(String dockerHost, Map<String, String> dockerProperties) {
        if (clients == null) {
            synchronized (DockerClientAdaptor.class) {
                if (clients == null) {
                    clients = createClients(dockerProperties);
                }
            }
        }
        return clients.get(dockerHost);
    }

    private void initDockerPropertiesStringMap(){
        dockerProperties  = new HashMap<>();
        dockerProperties.put(DockerEngineClient.DOCKER_ENGINE_PORT, containerizedProperties.getDockerEnginePort());
        dockerProperties.put(DockerEngineClient.DOCKER_ENGINE_HOSTS, containerizedProperties.getDockerEngineHosts());
        dockerProperties.put(DockerEngineClient.REGISTRY_MAIL, containerizedProperties.getRegistryMail());
        dockerProperties.put(DockerEngineClient.REGISTRY_URL, containerizedProperties.getRegistryUrl());
        dockerProperties.put(DockerEngineClient.REGISTRY_PASSWORD, containerizedProperties.getRegistryPassword());
        dockerProperties.put(DockerEngineClient.REGISTRY_USERNAME, containerizedProperties.getRegistryUsername());
        dockerProperties.put(DockerEngineClient.AWS_ACCOUNT_ID, containerizedProperties.getAwsAccountId());
        dockerProperties.put(DockerEngineClient.AWS_SECRET, containerizedProperties.getAwsSecret());
        dockerProperties.put(DockerEngineClient.AWS_KEY, containerizedProperties.getAwsKey());
        dockerProperties.put(DockerEngineClient.AWS_REGION, containerizedProperties.getAwsRegion());
    }

    /**
     * Any status outside 200 to 299 throws HttpException, so only a 2xx answer returns true. The
     * client is closed when the try block ends.
     */
    @Override
    protected boolean pingConnectionToPlugin(String serviceUrl) throws GeneralSecurityException, IOException, HttpException {
        try(CloseableHttpClient client = (CloseableHttpClient) HttpUtils.buildHttpClient()) {
            HttpGet httpGet = new HttpGet(serviceUrl + PING_PATH);
            HttpResponse ans = client.execute(httpGet);
            int code = ans.getStatusLine().getStatusCode();
            if (code < 200 || code >= 300) {
                throw new HttpException("API is not ready");
            }
        }
        catch(GeneralSecurityException e){ throw e;}
        return true;
    }

    /**
     * The body is read as a string and parsed by Gson into a JSONObject. JsonNodeDeserializer is
     * registered to handle JsonNode values.
     */
    public JSONObject getStaticJsonFile(String serviceUrl) throws GeneralSecurityException, IOException, HttpException {
        String output = getRequest(serviceUrl);
        logger.debug("Http Response is [{}]", output);
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(JsonNode.class, new JsonNodeDeserializer());
        return builder.setPrettyPrinting().create().fromJson(output, JSONObject.class);
    }

    private String getRequest(String url) throws GeneralSecurityException, IOException, HttpException{
        HttpGet httpGet = new HttpGet(url);
        try (CloseableHttpClient client = (CloseableHttpClient) HttpUtils.buildHttpClient()) {
            HttpResponse ans = client.execute(httpGet);
            return HttpUtils.httpResponseToString(ans);
        }
    }

    @Override
    public PluginImage fetchIconFromContainer(String serviceUrl, String iconName, String pluginName) {
        logger.debug("Getting Plugin '{}' image '{}' from container", pluginName, iconName);
        final String callUrl = URLUtils.join(serviceUrl, iconName);
        PluginImage pluginImage;
        try{
            pluginImage = HttpUtils.retrieveIcon(new URL(callUrl),getContainerizedProperties().getPluginFullName());
            logger.debug("Plugin image retrieved from container");
            ContainerizedUtils.saveImageLocally(pluginName, iconName,pluginImage);
        }
        catch (IOException ioException){
            logger.warn("Icon Can't be reached");
            pluginImage=null;
        }
        return pluginImage;
    }
}
