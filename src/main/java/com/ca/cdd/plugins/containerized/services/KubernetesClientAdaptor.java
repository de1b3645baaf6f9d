/*
 * Runs plugin containers on a Kubernetes or OpenShift cluster and talks to them over HTTP.
 * prepareCall makes a unique container and service name, builds a Deployment and Service through
 * createKubeEntities and submits them. It then polls pod and service readiness, derives the
 * API-server proxy URL for the service and checks that the plugin API answers. If any step throws,
 * it deletes the entities by the same names. The kubernetesClient field is the shared state:
 * cluster operations go through it, the HTTP helpers reuse its OkHttp client, and
 * pingConnectionToCluster swaps it for a fresh client after a client exception.
 */
package com.ca.cdd.plugins.containerized.services;

import com.ca.cdd.plugins.containerized.converters.JsonNodeDeserializer;
import com.ca.cdd.plugins.containerized.docker.DockerEngineClient;
import com.ca.cdd.plugins.containerized.exceptions.InvalidInputException;
import com.ca.cdd.plugins.containerized.exceptions.PluginErrorException;
import com.ca.cdd.plugins.containerized.exceptions.PodNotExistsException;
import com.ca.cdd.plugins.containerized.exceptions.ServiceNotReadyException;
import com.ca.cdd.plugins.containerized.objects.ContainerizedPluginMetaData;
import com.ca.cdd.plugins.containerized.objects.CreateOrReplaceKubernetesAction;
import com.ca.cdd.plugins.containerized.objects.DeleteKubernetesAction;
import com.ca.cdd.plugins.containerized.objects.KubernetesAction;
import com.ca.cdd.plugins.containerized.objects.PluginImage;
import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;
import com.ca.cdd.plugins.containerized.utils.ContainerizedUtils;
import com.ca.cdd.plugins.containerized.utils.HttpUtils;
import com.ca.cdd.plugins.containerized.utils.InvokerWithRetries;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.google.gson.GsonBuilder;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerPort;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.Event;
import io.fabric8.kubernetes.api.model.EventList;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.LabelSelector;
import io.fabric8.kubernetes.api.model.LocalObjectReference;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.PersistentVolume;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaimVolumeSource;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.PodSecurityContext;
import io.fabric8.kubernetes.api.model.PodSpec;
import io.fabric8.kubernetes.api.model.PodTemplateSpec;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.fabric8.kubernetes.api.model.SecretFluent;
import io.fabric8.kubernetes.api.model.SecurityContext;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServicePort;
import io.fabric8.kubernetes.api.model.ServiceSpec;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentSpec;
import io.fabric8.kubernetes.api.model.apps.ReplicaSet;
import io.fabric8.kubernetes.api.model.apps.ReplicaSetList;
import io.fabric8.kubernetes.client.BaseClient;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.ConfigBuilder;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.FilterWatchListDeletable;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.fabric8.kubernetes.client.dsl.RollableScalableResource;
import io.fabric8.kubernetes.client.dsl.ServiceResource;
import io.fabric8.kubernetes.client.utils.HttpClientUtils;
import io.fabric8.kubernetes.client.utils.URLUtils;
import io.fabric8.openshift.client.DefaultOpenShiftClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpException;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.plugins.containerized.Constants.API;
import static com.ca.cdd.plugins.containerized.Constants.API_VERSION_DEPLOYMENT;
import static com.ca.cdd.plugins.containerized.Constants.API_VERSION_NAMESPACES;
import static com.ca.cdd.plugins.containerized.Constants.API_VERSION_SERVICE;
import static com.ca.cdd.plugins.containerized.Constants.APP;
import static com.ca.cdd.plugins.containerized.Constants.ARTIFACTS;
import static com.ca.cdd.plugins.containerized.Constants.CERTIFICATE_LOCATION;
import static com.ca.cdd.plugins.containerized.Constants.CONF_LOCATION;
import static com.ca.cdd.plugins.containerized.Constants.CPU;
import static com.ca.cdd.plugins.containerized.Constants.DEPLOYMENT_KIND;
import static com.ca.cdd.plugins.containerized.Constants.FILE_SYSTEM_GROUP_ID;
import static com.ca.cdd.plugins.containerized.Constants.GROUP_ID;
import static com.ca.cdd.plugins.containerized.Constants.HTTP;
import static com.ca.cdd.plugins.containerized.Constants.MEMORY;
import static com.ca.cdd.plugins.containerized.Constants.NUMBER_OF_PARENTS;
import static com.ca.cdd.plugins.containerized.Constants.OPENSHIFT_PROVIDER;
import static com.ca.cdd.plugins.containerized.Constants.PING_PATH;
import static com.ca.cdd.plugins.containerized.Constants.POD;
import static com.ca.cdd.plugins.containerized.Constants.PORT_PROTOCOL;
import static com.ca.cdd.plugins.containerized.Constants.PROXY;
import static com.ca.cdd.plugins.containerized.Constants.REGISTRY_CREDENTIALS;
import static com.ca.cdd.plugins.containerized.Constants.REPLICA_SET;
import static com.ca.cdd.plugins.containerized.Constants.RUNNING_POD_STATE;
import static com.ca.cdd.plugins.containerized.Constants.SERVICE_KIND;
import static com.ca.cdd.plugins.containerized.Constants.USER_ID;

/**
 * Kubernetes-specific adaptor. The inherited containerizedProperties supplies the cluster, image,
 * registry, resource, security and path settings read throughout.
 */
public class KubernetesClientAdaptor extends ContainerizedClientAdaptor {

    //Time to wait before a pod is shutdown
    private static final long TERMINATION_GRACE_PERIOD = 10L;

    /**
     * Not final because pingConnectionToCluster replaces it. callHttp, getRequest and
     * pingConnectionToPlugin cast it to BaseClient to reach its OkHttp client, so an injected
     * client must be a BaseClient or those calls throw ClassCastException.
     */
    private KubernetesClient kubernetesClient;

    private static final Logger logger = LoggerFactory.getLogger(KubernetesClientAdaptor.class);

    /**
     * Builds the client eagerly from the cluster settings, so the properties must already hold the
     * URL, credentials, namespace and timeouts when the adaptor is constructed.
     */
    public KubernetesClientAdaptor(ContainerizedProperties containerizedProperties) {
        super(containerizedProperties);
        kubernetesClient = createKubernetesOrOpenshiftClient();
    }

    /**
     * Uses an externally built client instead of deriving one from the properties.
     * pingConnectionToCluster can still replace it with one built from the properties.
     */
    public KubernetesClientAdaptor(ContainerizedProperties containerizedProperties, KubernetesClient kubernetesClient) {
        super(containerizedProperties);
        this.kubernetesClient = kubernetesClient;
    }

    /**
     * Chooses the client type by comparing the configured provider with OPENSHIFT_PROVIDER; any
     * other value, including null, yields a Kubernetes client. Both variants share the Config
     * built by createClientConfig.
     */
    private KubernetesClient createKubernetesOrOpenshiftClient() {
        Config config = createClientConfig(containerizedProperties.getClusterUrl(),
                containerizedProperties.getClusterUser(),
                containerizedProperties.getClusterPassword(),
                containerizedProperties.getClusterToken(),
                containerizedProperties.getClusterNamespace(),
                containerizedProperties.getConnectionTimeout(),
                containerizedProperties.getReadTimeout());
        KubernetesClient client;
        //Currently supporting openshift or kubernetes cluster.
        if (OPENSHIFT_PROVIDER.equals(containerizedProperties.getProvider())) {
            logger.debug("Creating Openshift client");
            client =  new DefaultOpenShiftClient(config);
        } else {
            logger.debug("Creating Kubernetes client");

            // Only when trace logging is on for HttpLoggingInterceptor is the OkHttp client built
            // by hand. The first network interceptor is taken to be the logging interceptor and
            // told to redact the Authorization header, so credentials don't reach the trace log.
            Logger reqLogger = LoggerFactory.getLogger(HttpLoggingInterceptor.class);
            if (reqLogger.isTraceEnabled()) {
                try {
                    OkHttpClient httpClient = HttpClientUtils.createHttpClient(config);
                    HttpLoggingInterceptor interceptor = (HttpLoggingInterceptor)httpClient.networkInterceptors().get(0);
                    interceptor.redactHeader("Authorization");
                    client = new DefaultKubernetesClient(httpClient, config);
                }catch (Exception e) {
                    logger.error("Failed to create interceptor to log Network calls.");
                    client =  new DefaultKubernetesClient(config);
                }

            } else {
                client = new DefaultKubernetesClient(config);
            }
        }
        logger.debug("Client created");
        return client;
    }

    /**
     * The action's name picks how the entity list is made: "deploy" builds new objects locally,
     * "delete" looks up existing ones in the cluster. Any other name is logged and the action runs
     * on an empty list. prepareCall uses it to create and to clean up, and
     * deleteServiceAndDeploymentIfFinished uses it to remove finished work.
     */
    public void createServiceDeploymentAndExecute(KubernetesAction kubernetesAction,
                                                  ContainerizedPluginMetaData containerizedPluginMetaData) throws KubernetesClientException {
        logger.info(kubernetesAction.getAction() + " Service '{}' and Deployment '{}' at namespace '{}' For a task.",
                containerizedPluginMetaData.getServiceName(), containerizedPluginMetaData.getContainerName(),
                containerizedProperties.getClusterNamespace());

        List<HasMetadata> hasMetadataList = null;
        switch (kubernetesAction.getAction()){
            case "deploy": hasMetadataList = createKubeEntities(containerizedPluginMetaData);
            break;
            case "delete": hasMetadataList = getKubeEntitiesForDeletion(containerizedPluginMetaData); break;
            default:
                logger.error("createServiceDeploymentAndExecute: invalid action '{}'", kubernetesAction.getAction());
        }
        try {
            // The list is null only for an unrecognised action; substituting an empty list means
            // execute always receives a non-null list.
            kubernetesAction.execute(kubernetesClient, hasMetadataList != null ? hasMetadataList : Collections.emptyList());
        }catch(KubernetesClientException e){
            logger.error("Failed to create Service '{}' or Deployment '{}'. Localized Message = '{}'",
                    containerizedPluginMetaData.getServiceName(), containerizedPluginMetaData.getContainerName(),
                    e.getLocalizedMessage(), e);
            // Rethrown after logging so prepareCall's catch can start cleanup and callers see the
            // original client error.
            throw e;
        }
        logger.info(kubernetesAction.getAction() + "Service and Deployment is done.");
    }

    /**
     * Returns null both when no Deployment has that name and when the lookup throws a
     * KubernetesClientException, which is only logged. A null result therefore doesn't tell the
     * caller which case occurred.
     */
    public Deployment getDeploymentByContainerName(String containerName) {
        Deployment deployment = null;
        try {
            deployment = kubernetesClient.apps().deployments().withName(containerName).get();
            if (null == deployment) {
                logger.debug("Failed to find Deployment '{}'.", containerName);
            }
        } catch (KubernetesClientException e) {
            logger.warn("Deployment '{}' can't be retrieved", containerName, e);
        }
        return deployment;
    }

    /**
     * Gathers what a delete action should remove: the Service, the Deployment and every ReplicaSet
     * labelled APP = container name. A missing object is logged and skipped. A client exception
     * stops the gathering but returns what was found so far, so deletion can still proceed on part
     * of the set.
     */
    private List<HasMetadata> getKubeEntitiesForDeletion(
            ContainerizedPluginMetaData containerizedPluginMetaData) {
        List<HasMetadata> hasMetadataList = new ArrayList<>();
        try{
            String serviceName = containerizedPluginMetaData.getServiceName();
            String containerName = containerizedPluginMetaData.getContainerName();
            Service service = kubernetesClient.services().withName(serviceName).get();
            if (null != service) {
                logger.debug("Found service '{}'.", serviceName);
                hasMetadataList.add(service);
            } else {
                logger.error("Failed to find service '{}'.", serviceName);
            }
            Deployment deployment = kubernetesClient.apps().deployments().withName(containerName).get();
            if (null != deployment) {
                logger.debug("Found deployment '{}'.", containerName);
                hasMetadataList.add(deployment);
            } else {
                logger.error("Failed to find deployment to delete '{}'.", containerName);
            }
            // ReplicaSets are found by label rather than name because the Deployment controller
            // creates them with generated names and copies the pod template labels onto them. This
            // also finds them when the Deployment itself is already gone.
            List<ReplicaSet> replicaSet = kubernetesClient.apps().replicaSets().withLabel(APP, containerName).list().getItems();
            if (null != replicaSet && !replicaSet.isEmpty()) {
                logger.debug("Found '{}' Replica Sets with label '{}' = '{}'", replicaSet.size(), APP, containerName);
                hasMetadataList.addAll(replicaSet);
            } else {
                logger.error("Failed to find Replica Sets with label '{}' = '{}'", APP, containerName);
            }
        } catch(KubernetesClientException e){
            logger.warn("Failed to retrieve some entities", e);
        }
        return hasMetadataList;
    }

    /**
     * Builds the Deployment and Service for a new plugin container. The resource quantities are
     * parsed first, so a malformed value throws InvalidInputException before the PVC lookup, local
     * folder creation or registry secret creation that the later steps perform.
     */
    private List<HasMetadata> createKubeEntities(ContainerizedPluginMetaData containerizedPluginMetaData) {
        List<HasMetadata> hasMetadataList = new ArrayList<>();
        Map<String, Quantity> requestsCpuAndMem = new HashMap<>();
        Map<String, Quantity> limitsCpuAndMem = new HashMap<>();
        logger.debug("CPU Request: [{}], CPU Limit: [{}], Memory Request: [{}], Memory Limit: [{}].",
                containerizedProperties.getRequestsCpu(),
                containerizedProperties.getLimitsCpu(),
                containerizedProperties.getRequestsMemory(),
                containerizedProperties.getLimitsMemory());
        //if Requests or Limits are not defined, container will use default Kubernetes settings.
        if (StringUtils.isNotBlank(containerizedProperties.getRequestsCpu())) {
            // Each blank setting leaves its key out of the map. For example, cpu_request "250m"
            // and memory_limit "512Mi" with the other two blank give requests {CPU: 250m} and
            // limits {MEMORY: 512Mi}.
            logger.debug("Setting CPU Request [cdd.plugins.containerized.resources.cpu_request]: [{}].", containerizedProperties.getRequestsCpu());
            Quantity q = createQuantity("cdd.plugins.containerized.resources.cpu_request", containerizedProperties.getRequestsCpu());
            requestsCpuAndMem.put(CPU, q);
        }
        if (StringUtils.isNotBlank(containerizedProperties.getLimitsCpu())) {
            logger.debug("Setting CPU limit [cdd.plugins.containerized.resources.cpu_limit]: [{}].", containerizedProperties.getLimitsCpu());
            Quantity q = createQuantity("cdd.plugins.containerized.resources.cpu_limit", containerizedProperties.getLimitsCpu());
            limitsCpuAndMem.put(CPU, q);
        }
        if (StringUtils.isNotBlank(containerizedProperties.getRequestsMemory())) {
            logger.debug("Setting Memory request [cdd.plugins.containerized.resources.memory_request]: [{}].", containerizedProperties.getRequestsMemory());
            Quantity q = createQuantity("cdd.plugins.containerized.resources.memory_request", containerizedProperties.getRequestsMemory());
            requestsCpuAndMem.put(MEMORY, q);
        }
        if (StringUtils.isNotBlank(containerizedProperties.getLimitsMemory())) {
            logger.debug("Setting Memory limit [cdd.plugins.containerized.resources.memory_limit]: [{}].", containerizedProperties.getLimitsMemory());
            Quantity q = createQuantity("cdd.plugins.containerized.resources.memory_limit", containerizedProperties.getLimitsMemory());
            limitsCpuAndMem.put(MEMORY, q);
        }
        // The single volume built here is the one that every mount created next refers to by name.
        Volume volume = createVolume();
        List<VolumeMount> volumeMounts = createVolumeMounts(containerizedPluginMetaData, volume);
        String envParams = getContainerizedProperties().getEnvironmentVariables();
        List<EnvVar> environmentVariables = getEnvironmentVariable(envParams);
        String containerName = containerizedPluginMetaData.getContainerName();
        String serviceName = containerizedPluginMetaData.getServiceName();
        Service service = createService(containerizedProperties.getClusterNamespace(), containerName, serviceName,
                containerizedProperties.getContainerPortInt());
        Deployment deployment = createDeployment(containerizedProperties, containerName, requestsCpuAndMem,
                limitsCpuAndMem, volume, volumeMounts, environmentVariables);
        logger.debug("Creating Replica set with label '{}' = '{}'", APP, containerName);
        kubernetesClient.apps().replicaSets().withLabel(APP, containerName);
        // The Deployment goes first and the Service second; the action receives the list in this
        // order.
        hasMetadataList.add(deployment);
        hasMetadataList.add(service);
        return hasMetadataList;
    }

    /**
     * Wraps a configured resource amount. Asking for the amount in bytes forces the string to be
     * parsed, so a malformed value such as "12XB" fails here. The failure is turned into an
     * InvalidInputException that names the property, instead of being left to the cluster when the
     * Deployment is submitted. A valid value such as "512Mi" is returned unchanged.
     */
    private Quantity createQuantity(String property, String value) {
        try {
            Quantity q = new Quantity(value);
            // value being encapsulated in the quantity is verified by this call
            // the exception may be more informative then the quantity object created by the plugin
            Quantity.getAmountInBytes(q);
            return q;
        } catch (Exception e) {
            String message = "Quantities must match the regular expression '^([+-]?[0-9.]+)([eEinumkKMGTP]*[-+]?[0-9]*)$'.\"\n" +
                    "\"For example: [512Mi].";
            logger.error("Invalid property value: [{}]  [{}]. Message: [{}].", property, value, message);
            throw new InvalidInputException("Invalid property value: [" + property + "] [" + value + "]. Message: [" + message + "]");
        }
    }

    /**
     * Splits each entry at the first occurrence of the separator. The name is the text before it
     * and the value is everything after it, so a value may itself contain the separator: an entry
     * A<sep>B<sep>C gives name A and value B<sep>C.
     */
    private List<EnvVar> getEnvironmentVariable(String envParams) {
        logger.debug("Environment Variables: [{}]", envParams);
        List<String> environmentVariables = DockerEngineClient.getEnvironmentVariables(envParams);
        List<EnvVar> envVarList = new ArrayList<>();

        for (String environmentVariable : environmentVariables) {
            EnvVar envVar = new EnvVar();
            // Each entry must contain the separator. Otherwise indexOf returns -1 and substring(0,
            // -1) throws StringIndexOutOfBoundsException.
            int indexOfSeparator = environmentVariable.indexOf(DockerEngineClient.ENVIRONMENT_VARIABLE_NAME_VALUE_SEPARATOR);
            String environmentVariableName = environmentVariable.substring(0, indexOfSeparator);
            String environmentVariableValue = environmentVariable.substring(indexOfSeparator + 1);
            envVar.setName(environmentVariableName);
            envVar.setValue(environmentVariableValue);
            logger.debug("Environment Variable Name: [{}], Environment Variable Value: [{}]", environmentVariableName, environmentVariableValue);
            envVarList.add(envVar);
        }
        return envVarList;
    }

    /**
     * Gives the path inside the container where reports are mounted. When the metadata has none
     * (null or blank), it falls back to the docker engine home folder, a file separator, ARTIFACTS
     * and the folders produced by appendFolders(NUMBER_OF_PARENTS).
     */
    private String getReportLocation(ContainerizedPluginMetaData containerizedPluginMetaData) {
        String reportLocation = containerizedPluginMetaData.getReportLocation();
        if (org.apache.commons.lang3.StringUtils.isBlank(reportLocation)) {
            reportLocation = containerizedProperties.getDockerEngineHomeFolder() +
                    File.separator +
                    ARTIFACTS +
                    ContainerizedUtils.appendFolders(NUMBER_OF_PARENTS);
            logger.debug("Report Location is Empty. Using [{}]", reportLocation);
        } else {
            logger.debug("Report Location is [{}]", reportLocation);
        }
        return reportLocation;
    }

    /**
     * Gives the matching sub path on the shared volume. Its fallback uses the same ARTIFACTS plus
     * appendFolders suffix as getReportLocation but without the home folder, so the container path
     * and the volume sub path end in the same folders.
     */
    private String getTaskInputReportLocation(ContainerizedPluginMetaData containerizedPluginMetaData) {
        String taskInputReportLocation = containerizedPluginMetaData.getTaskInputReportLocation();
        if (org.apache.commons.lang3.StringUtils.isBlank(taskInputReportLocation)) {
            taskInputReportLocation =
                    ARTIFACTS +
                    ContainerizedUtils.appendFolders(NUMBER_OF_PARENTS);
            logger.debug("Task Input Report Location is Empty. Using [{}]", taskInputReportLocation);
        } else {
            logger.debug("Task Input Report Location is [{}]", taskInputReportLocation);
        }
        return taskInputReportLocation;
    }

    /**
     * Every mount refers to the one volume and differs only in mount path, sub path and read-only
     * flag. The report mount comes first, then logs, certificates and conf, then one mount per
     * artifact volume path of the tenant.
     */
    private List<VolumeMount> createVolumeMounts(ContainerizedPluginMetaData containerizedPluginMetaData, Volume volume) {
        List<VolumeMount> volumeMounts = new ArrayList<>();
        String reportLocation = getReportLocation(containerizedPluginMetaData);
        String taskInputReportLocation = getTaskInputReportLocation(containerizedPluginMetaData);
        logger.debug("Report location '{}', TaskInputReportLocation '{}'", reportLocation, taskInputReportLocation);
        if (reportLocation != null && taskInputReportLocation != null) {
            volumeMounts.add(mountReportPath(reportLocation, taskInputReportLocation,volume));
        }
        volumeMounts.add(mountLogPath(volume));
        volumeMounts.add(mountCertificatePath(volume));
        volumeMounts.add(mountConfPath(volume));
        volumeMounts.addAll(createArtifactVolumeMounts(volume, containerizedPluginMetaData.getTenantId()));
        return volumeMounts;
    }

    /**
     * The conf folder is the only mount made read-only; the plugin can read its configuration but
     * not change it on the shared volume.
     */
    private VolumeMount mountConfPath(Volume volume) {
        logger.debug("Creating Volume for Conf...");
        VolumeMount volumeMount = new VolumeMount();
        volumeMount.setName(volume.getName());
        volumeMount.setMountPath(containerizedProperties.getContainerConfVolume());
        setVolumeMountSubPath(volumeMount, CONF_LOCATION);
        volumeMount.setReadOnly(Boolean.TRUE);
        logger.debug("Mounting Certificates folder [{}] on Sub Path [{}] of Host Persistent Volume Claim [{}] using internal Container Volume [{}].",
                volumeMount.getMountPath(), volumeMount.getSubPath(), volume.getPersistentVolumeClaim().getClaimName(), volume.getName());
        return volumeMount;
    }

    /**
     * Certificates are mounted writable, unlike conf.
     */
    private VolumeMount mountCertificatePath(Volume volume) {
        logger.debug("Creating Volume for Certificates...");
        VolumeMount volumeMount = new VolumeMount();
        volumeMount.setName(volume.getName());
        volumeMount.setMountPath(containerizedProperties.getContainerCertificateVolume());
        setVolumeMountSubPath(volumeMount, CERTIFICATE_LOCATION);
        volumeMount.setReadOnly(Boolean.FALSE);
        logger.debug("Mounting Certificates folder [{}] on Sub Path [{}] of Host Persistent Volume Claim [{}] using internal Container Volume [{}].",
                volumeMount.getMountPath(), volumeMount.getSubPath(), volume.getPersistentVolumeClaim().getClaimName(), volume.getName());
        return volumeMount;
    }

    private VolumeMount mountLogPath(Volume volume) {
        logger.debug("Creating Volume for Logs...");
        // Produces the sub path "logs/containerized", joined with a slash; setVolumeMountSubPath
        // may still add the configurable prefix in front.
        String logSubPath = URLUtils.join("logs", "containerized");
        VolumeMount volumeMount = new VolumeMount();
        volumeMount.setName(volume.getName());
        volumeMount.setMountPath(containerizedProperties.getContainerLogsVolume());
        setVolumeMountSubPath(volumeMount, logSubPath);
        volumeMount.setReadOnly(Boolean.FALSE);
        logger.debug("Mounting Logs folder [{}] on Sub Path [{}] of Host Persistent Colume Claim [{}] using internal Container Volume [{}].",
                volumeMount.getMountPath(), volumeMount.getSubPath(), volume.getPersistentVolumeClaim().getClaimName(), volume.getName());
        return volumeMount;
    }

    /**
     * Both the container path and the volume sub path go through getMountPath with false before
     * use. The report folder is writable so the plugin can store its output.
     */
    private VolumeMount mountReportPath(String reportLocation, String taskInputReportLocation, Volume volume) {
        logger.debug("Creating Volume for Reports...");
        VolumeMount volumeMount = new VolumeMount();
        volumeMount.setName(volume.getName());
        volumeMount.setMountPath(getMountPath(reportLocation,false));
        setVolumeMountSubPath(volumeMount,getMountPath(taskInputReportLocation, false));
        volumeMount.setReadOnly(Boolean.FALSE);
        logger.debug("Mounting Artifacts folder [{}] on Sub Path [{}] of Host Persistent Volume Claim [{}] using internal Container Volume [{}].",
                volumeMount.getMountPath(), volumeMount.getSubPath(), volume.getPersistentVolumeClaim().getClaimName(), volume.getName());
        return volumeMount;
    }

    /**
     * A containerized home folder is required; without it this throws before any mount is built.
     * For each artifact volume path of the tenant, the host folder is made under the home folder
     * in this process's file system if missing. The same host path then becomes the sub path on
     * the shared volume, mounted at the container path.
     */
    private List<VolumeMount> createArtifactVolumeMounts(Volume volume, String tenantId) {
        List<VolumeMount> volumeMounts = new ArrayList<>();
        String containerizedHomeFolder = ContainerizedUtils.getNormalizedPath(containerizedProperties.getContainerizedHomeFolder());
        if(org.apache.commons.lang3.StringUtils.isEmpty(containerizedHomeFolder)) {
            throw new RuntimeException("Couldn't map artifacts volumes please define the home folder [" +
                    "cdd.plugins.containerized.home_folder" + "]");
        }

        Set<ArtifactVolumePath> artifactVolumePaths = getArtifactVolumePaths(tenantId);
        for(ArtifactVolumePath artifactVolumePath: artifactVolumePaths) {
            // Joined by plain concatenation, so the separator must come from the values
            // themselves: home "/data" and host path "/t1/art" give "/data/t1/art".
            String folderToCreate = containerizedHomeFolder + artifactVolumePath.getHostPath();
            ContainerizedUtils.createDirectoriesIfNotExist(folderToCreate);
            VolumeMount volumeMount = new VolumeMount();
            volumeMount.setName(volume.getName());
            volumeMount.setMountPath(artifactVolumePath.getContainerPath());
            setVolumeMountSubPath(volumeMount, artifactVolumePath.getHostPath());
            volumeMount.setReadOnly(Boolean.FALSE);
            logger.debug("Mounting artifact volume folder '{}' on sub path '{}' of host persistent volume claim '{}' using internal container volume '{}'.",
                    volumeMount.getMountPath(), volumeMount.getSubPath(), volume.getPersistentVolumeClaim().getClaimName(),
                    volume.getName());
            volumeMounts.add(volumeMount);
        }
        return volumeMounts;
    }

    /**
     * checkPVCStatus only logs and doesn't stop volume creation. The volume name is fixed, and
     * every VolumeMount copies it via volume.getName(), which ties the mounts to this volume in
     * the pod spec.
     */
    private Volume createVolume() {
        checkPVCStatus();
        Volume volume = new Volume();
        PersistentVolumeClaimVolumeSource persistentVolumeClaimVolumeSource = new PersistentVolumeClaimVolumeSource();
        persistentVolumeClaimVolumeSource.setClaimName(containerizedProperties.getPersistenceVolumeClaim());
        volume.setName("plugincontainervolume");
        volume.setPersistentVolumeClaim(persistentVolumeClaimVolumeSource);
        return volume;
    }

    /**
     * Diagnoses the configured claim through logs: a missing claim or one not in phase Bound is
     * logged as an error, a bound volume not in phase Bound as a warning. None of these cases
     * throws, so deployment goes ahead and any storage problem shows up later as pod failure.
     */
    private void checkPVCStatus() {
        PersistentVolumeClaim pvc = kubernetesClient.persistentVolumeClaims().withName(containerizedProperties.getPersistenceVolumeClaim()).get();
        if (pvc != null && pvc.getStatus() != null) {
            if (!"Bound".equalsIgnoreCase(pvc.getStatus().getPhase())) {
                logger.error("Persistent Volume Claim: [{}] , Status: [{}]", pvc.getMetadata().getName(), pvc.getStatus().getPhase());
            } else {
                logger.debug("Persistent Volume Claim: [{}] , Status: [{}]", pvc.getMetadata().getName(), pvc.getStatus().getPhase());
            }
            PersistentVolume pv = null;
            try {
                // A claim without a spec or volume name makes this throw NullPointerException. It
                // is caught together with client errors, so the volume check is simply skipped.
                String volumeName = pvc.getSpec().getVolumeName();
                pv = kubernetesClient.persistentVolumes().withName(volumeName).get();
            } catch (KubernetesClientException | NullPointerException ex) {
                logger.warn("Exception while trying to get persistent-volume", ex);
            }
            if (pv != null && pv.getStatus() != null) {
                if (!"Bound".equalsIgnoreCase(pv.getStatus().getPhase())) {
                    logger.warn("Persistent Volume: [{}] , Status: [{}]", pv.getMetadata().getName(), pv.getStatus().getPhase());
                } else {
                    logger.debug("Persistent Volume: [{}] , Status: [{}]", pv.getMetadata().getName(), pv.getStatus().getPhase());
                }
            }
        } else {
            logger.error("Failed to find Persistent Volume Claim:[{}].", containerizedProperties.getPersistenceVolumeClaim());
        }
    }


    private boolean namespaceExist(String namespaceName) {
        logger.debug("Checking if namespace '{}' exists.", namespaceName);
        return kubernetesClient.namespaces().withName(namespaceName).get() != null;
    }

    /**
     * Builds the connection settings. A non-empty token takes precedence and the password is then
     * ignored; with neither, only the username is set. The password is masked in the log line.
     */
    private Config createClientConfig(String url, String username, String password, String token, String clientNamespace,
                                      int connectionTimeOut, int readTimeOut) {
        logger.info("Creating Client With Config: url = '{}', username = '{}', password = '***', namespace = '{}' connectionTimeout = '{}' readTimeout = '{}'",
                url, username, clientNamespace, connectionTimeOut, readTimeOut);
        ConfigBuilder configBuilder = new ConfigBuilder();
        // Connect to client host
        configBuilder.withMasterUrl(url)
                // Configure http connection timeout
                .withConnectionTimeout(connectionTimeOut)
                // Configure http request timeout
                .withRequestTimeout(readTimeOut)
                // Configure user name
                .withUsername(username)
                // Configure Namespace
                .withNamespace(clientNamespace);
        if (!Strings.isNullOrEmpty(token)) {
            configBuilder.withOauthToken(token);
        } else if (!Strings.isNullOrEmpty(password)) {
            configBuilder.withPassword(password);
        }

        return configBuilder.build();
    }

    /**
     * Builds a Service with one port named API. Its selector APP = container name matches the pod
     * template labels set in createDeployment, which is how the Service routes traffic to the
     * plugin pod. The status is left null for the cluster to fill in.
     */
    private Service createService(String namespace, String containerName, String serviceName, Integer port) {
        logger.debug("Creating Service Object");
        ObjectMeta objectMeta = new ObjectMeta();
        objectMeta.setName(serviceName);
        objectMeta.setNamespace(namespace);
        ServiceSpec serviceSpec = new ServiceSpec();
        ServicePort servicePort = new ServicePort();
        servicePort.setName(API);
        servicePort.setPort(port);
        servicePort.setProtocol(PORT_PROTOCOL);
        serviceSpec.setPorts(Collections.singletonList(servicePort));
        Map<String, String> selector = new HashMap<>();
        selector.put(APP, containerName);
        serviceSpec.setSelector(selector);

        return new Service(API_VERSION_SERVICE, SERVICE_KIND, objectMeta, serviceSpec, null);
    }

    /**
     * Assembles a one-replica Deployment whose selector and pod labels are both APP = container
     * name. createRegistryCredentials may create a Secret in the cluster as a side effect, before
     * the Deployment itself is submitted.
     */
    private Deployment createDeployment(ContainerizedProperties containerizedProperties, String containerName,
                                        Map<String, Quantity> requestsCpuAndMem, Map<String, Quantity> limitsCpuAndMem,
                                        Volume volume, List<VolumeMount> volumeMounts, List<EnvVar> environmentVariables) {
        String namespace = containerizedProperties.getClusterNamespace();
        String imageName = containerizedProperties.getImageName();
        int port = containerizedProperties.getContainerPortInt();
        String user = containerizedProperties.getContainerUser();
        String group = containerizedProperties.getContainerGroup();
        String registryUrl = containerizedProperties.getRegistryUrl();
        String registryUsername = containerizedProperties.getRegistryUsername();
        String registryPassword = containerizedProperties.getRegistryPassword();
        String registryEmail = containerizedProperties.getRegistryMail();
        String imagePullPolicy = containerizedProperties.getImagePullPolicy();

        logger.debug("Creating Deployment '{}'.", containerName);
        ObjectMeta objectMeta = new ObjectMeta();
        objectMeta.setName(containerName);
        objectMeta.setNamespace(namespace);

        Map<String, String> matchLabels = new HashMap<>();
        matchLabels.put(APP, containerName);

        DeploymentSpec deploymentSpec = createDeploymentSpec(matchLabels);
        PodTemplateSpec podTemplateSpec = createPodTemplateSpec(matchLabels);
        PodSpec podSpec = new PodSpec();

        // The user and group ids go both on the container's security context and, via
        // createPodSecurityContext, on the pod's.
        SecurityContext securityContext = createSecurityContext(user, group);
        createRegistryCredentials(podSpec, namespace, registryUrl, registryUsername, registryPassword, registryEmail);
        Container container = createContainer(containerName, imageName, environmentVariables, imagePullPolicy, port, securityContext);
        ResourceRequirements resourceRequirements = createResourceRequirements(requestsCpuAndMem, limitsCpuAndMem);
        container.setResources(resourceRequirements);

        // Volumes and mounts are set together because Kubernetes rejects a container mount that
        // names a volume absent from the pod spec.
        if (volume != null && CollectionUtils.isNotEmpty(volumeMounts)) {
            container.setVolumeMounts(volumeMounts);
            podSpec.setVolumes(Collections.singletonList(volume));
        }

        podSpec.setContainers(Collections.singletonList(container));
        // Gives the pod TERMINATION_GRACE_PERIOD seconds to stop when the Deployment is deleted.
        podSpec.setTerminationGracePeriodSeconds(TERMINATION_GRACE_PERIOD);

        podTemplateSpec.setSpec(podSpec);

        PodSecurityContext podSecurityContext = createPodSecurityContext();
        podSpec.setSecurityContext(podSecurityContext);

        deploymentSpec.setTemplate(podTemplateSpec);
        return new Deployment(API_VERSION_DEPLOYMENT, DEPLOYMENT_KIND, objectMeta, deploymentSpec, null);
    }

    /**
     * Sets each pod-level id only when its setting is non-empty. Because the check is isNotEmpty,
     * a whitespace-only value still reaches stringToLongValue and throws InvalidInputException,
     * whereas createSecurityContext skips blank values. fsGroup makes mounted volume files
     * group-owned by that id; the change policy string is passed to Kubernetes unchecked.
     */
    private PodSecurityContext createPodSecurityContext() {
        String user = containerizedProperties.getContainerUser();
        String group = containerizedProperties.getContainerGroup();
        String fsGroup = containerizedProperties.getContainerFileSystemGroupId();
        String fsGroupChangePolicy = containerizedProperties.getContainerFileSystemGroupChangePolicy();

        PodSecurityContext podSecurityContext = new PodSecurityContext();

        if (StringUtils.isNotEmpty(user)) {
            logger.debug("Setting pod security context RunAsUser: [{}].", user);
            podSecurityContext.setRunAsUser(stringToLongValue(USER_ID, user));
        }
        if (StringUtils.isNotEmpty(group)){
            logger.debug("Setting pod security context RunAsGroup: [{}].", group);
            podSecurityContext.setRunAsGroup(stringToLongValue(GROUP_ID, group));
        }
        if (StringUtils.isNotEmpty(fsGroup)) {
            logger.debug("Setting pod security context file system group: [{}].", fsGroup);
            podSecurityContext.setFsGroup(stringToLongValue(FILE_SYSTEM_GROUP_ID, fsGroup));
        }
        if (StringUtils.isNotEmpty(fsGroupChangePolicy)){
            logger.debug("Setting pod security context file system group change policy: [{}].", fsGroupChangePolicy);
            podSecurityContext.setFsGroupChangePolicy(fsGroupChangePolicy);
        }
        return podSecurityContext;
    }

    /**
     * Empty maps mean the container sets no requests or limits of its own.
     */
    private ResourceRequirements createResourceRequirements(Map<String, Quantity> requestsCpuAndMem, Map<String, Quantity> limitsCpuAndMem) {
        ResourceRequirements resourceRequirements = new ResourceRequirements();
        resourceRequirements.setRequests(requestsCpuAndMem);
        resourceRequirements.setLimits(limitsCpuAndMem);
        return resourceRequirements;
    }

    /**
     * The container port has the same name and protocol as the Service port and the configured
     * container port number, so the Service forwards to it.
     */
    private Container createContainer(String containerName, String imageName, List<EnvVar> environmentVariables,
                                      String imagePullPolicy, int port, SecurityContext securityContext) {
        Container container = new Container();
        container.setName(containerName);
        container.setImage(imageName);
        container.setEnv(environmentVariables);
        container.setImagePullPolicy(imagePullPolicy);
        ContainerPort containerPort = new ContainerPort();
        containerPort.setName(API);
        containerPort.setContainerPort(port);
        containerPort.setProtocol(PORT_PROTOCOL);
        container.setPorts(Collections.singletonList(containerPort));
        container.setSecurityContext(securityContext);
        return container;
    }

    /**
     * A pull secret is used only when URL, username and password are all non-blank. The Secret is
     * created once per namespace under REGISTRY_CREDENTIALS; if one already exists it is reused as
     * is, even if the configured credentials differ. The pod spec then references it by name.
     */
    private void createRegistryCredentials(PodSpec podSpec, String namespace, String registryUrl, String registryUsername,
                                           String registryPassword, String registryEmail) {
        logger.debug("Registry Url: [{}], Registry Username: [{}], Registry Password: {}, Registry Email: [{}]",
                registryUrl, registryUsername, StringUtils.isBlank(registryPassword) ? "Empty" : "[******]", registryEmail);
        if (StringUtils.isNotBlank(registryUrl) && StringUtils.isNotBlank(registryUsername)
                && StringUtils.isNotBlank(registryPassword)) {
            Secret existingSecret = kubernetesClient.secrets().inNamespace(namespace).withName(REGISTRY_CREDENTIALS).get();
            if (null == existingSecret) {
                logger.debug("Creating Docker Registry Secret: [{}].", REGISTRY_CREDENTIALS);
                // Secret data values must be base64, so the generated JSON is encoded here. Its
                // auth field is encoded again inside generateDockerCfg.
                String encodedConfig = Base64.getEncoder().encodeToString(generateDockerCfg(registryUrl, registryUsername, registryPassword, registryEmail).getBytes());
                // If generateDockerCfg failed it returns "", which encodes to "", so no Secret is
                // created. The pod spec still references REGISTRY_CREDENTIALS below.
                if (StringUtils.isNotBlank(encodedConfig)) {
                    Secret secret = new SecretBuilder()
                            .addToData(".dockercfg", encodedConfig)
                            .withType("kubernetes.io/dockercfg")
                            .withNewMetadata()
                            .withName(REGISTRY_CREDENTIALS)
                            .withNamespace(namespace)
                            .endMetadata().build();
                    kubernetesClient.secrets().inNamespace(namespace).create(secret);
                }
            } else {
                logger.debug("Docker Registry Secret: [{}] already present.", REGISTRY_CREDENTIALS);
            }
            logger.debug("Setting Image Pull Secret: [{}].", REGISTRY_CREDENTIALS);
            LocalObjectReference ref = new LocalObjectReference();
            ref.setName(REGISTRY_CREDENTIALS);
            podSpec.setImagePullSecrets(Collections.singletonList(ref));
        } else {
            logger.debug("No Image Pull Secret has been set");
        }
    }

    /**
     * Container-level run-as ids, each set only for a non-blank setting; a non-numeric value
     * throws InvalidInputException through stringToLongValue.
     */
    private SecurityContext createSecurityContext(String user, String group) {
        SecurityContext securityContext = new SecurityContext();
        if (StringUtils.isNotBlank(user)) {
            Long userId = stringToLongValue(USER_ID, user);
            logger.debug("Setting RunAsUser:[{}].", userId);
            securityContext.setRunAsUser(userId);
        }
        if (StringUtils.isNotBlank(group)) {
            Long groupId = stringToLongValue(GROUP_ID, group);
            logger.debug("Setting RunAsGroup:[{}].", groupId);
            securityContext.setRunAsGroup(groupId);
        }
        return securityContext;
    }

    /**
     * The labels map is the same instance used for the Deployment selector. Kubernetes rejects a
     * Deployment whose selector doesn't match its template labels, so the two must stay identical.
     */
    private PodTemplateSpec createPodTemplateSpec(Map<String, String> matchLabels) {
        PodTemplateSpec podTemplateSpec = new PodTemplateSpec();
        ObjectMeta specMeta = new ObjectMeta();
        specMeta.setLabels(matchLabels);
        //After 10 seconds podSpec get killed
        specMeta.setDeletionGracePeriodSeconds(TERMINATION_GRACE_PERIOD);
        podTemplateSpec.setMetadata(specMeta);
        return podTemplateSpec;
    }

    /**
     * The selector uses matchLabels only, with no match expressions. Exactly one replica is
     * requested, so each prepareCall gets one pod.
     */
    private DeploymentSpec createDeploymentSpec(Map<String, String> matchLabels) {
        DeploymentSpec depSpec = new DeploymentSpec();
        depSpec.setSelector(new LabelSelector(null, matchLabels));
        depSpec.setReplicas(1);
        return depSpec;
    }

    /**
     * Produces the legacy dockercfg JSON {url: {username, password, email, auth}}, where auth is
     * base64 of "username:password". For user "u" and password "p", auth is base64("u:p") =
     * "dTpw". On a serialization failure it returns "" instead of throwing.
     */
    private String generateDockerCfg(String url, String username, String password, String email) {
        ObjectMapper mapper = new ObjectMapper();
        Base64.Encoder encoder = Base64.getEncoder();
        String auth = username + ':' + password;
        try {
            ObjectNode rootNode = mapper.createObjectNode();
            ObjectNode credentialsNode = mapper.createObjectNode();
            credentialsNode.put("username", username);
            credentialsNode.put("password", password);
            credentialsNode.put("email", email);
            credentialsNode.put("auth", encoder.encodeToString(auth.getBytes()));
            rootNode.set(url, credentialsNode);
            return mapper.writeValueAsString(rootNode);
        } catch (JsonProcessingException e) {
            logger.error("Failed to create Docker Registry Credentials due to: [{}].", e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Converts numeric ids from the properties. Anything Long.parseLong rejects, such as "root" or
     * "1000 ", becomes InvalidInputException with the property name, which stops entity creation.
     */
    private Long stringToLongValue(String property, String value){
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            logger.error("Failed to parse Property: [{}], Value: [{}].", property, value);
            throw new InvalidInputException("Invalid [" + property + "] [" + value + "]. Please use numeric value instead of string.");
        }
    }

    /**
     * Polls isPodReady through InvokerWithRetries with the configured attempt count and delay,
     * plus a predicate over the exception types a readiness check can raise. Both settings go
     * through Integer.parseInt, so a non-numeric value throws NumberFormatException before any
     * check. Whatever finally fails is rethrown as PodNotExistsException carrying the last
     * message.
     */
    public void validatingPodReadiness(String containerName, String serviceName)  {
        Callable<Boolean> callable = () -> isPodReady(containerName, serviceName);

        int numberOfRetries = Integer.parseInt(containerizedProperties.getContainerReadinessCheckIntervals());
        int millisBetweenRetries = Integer.parseInt(containerizedProperties.getContainerReadinessMillisBetweenRetries());
        logger.debug("Checking if pod is running. '{}' tries, '{}' milliseconds between retries.", numberOfRetries, millisBetweenRetries);
        try {
            InvokerWithRetries.invokeWithRetries(callable, numberOfRetries, millisBetweenRetries, "Executing task",
                    e -> e instanceof PodNotExistsException  || e instanceof KubernetesClientException ||
                            e instanceof ServiceNotReadyException || e instanceof NullPointerException );
        } catch (Exception e) {
            logger.error("Error finding a pod.{}",e.getLocalizedMessage());
            throw new PodNotExistsException("The status of pod container '" + containerName + "' is not 'Running' yet due to: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns true only when the first pod with label APP = container name is in RUNNING_POD_STATE
     * and the Service shows no problem. Every other outcome throws, which signals another attempt
     * to the retry loop. Only the first pod of the list is examined.
     */
    private boolean isPodReady(String containerName, String serviceName) throws PodNotExistsException, ServiceNotReadyException {
        List<Pod> pods;
        try {
            pods = kubernetesClient.pods().withLabel(APP, containerName).list().getItems();
        } catch (KubernetesClientException e) {
            logger.error("Failed to fetch Pod with label [{}] = [{}] due to: [{}]", APP,
                    containerName, e.getLocalizedMessage());
            throw new PodNotExistsException("Failed to fetch Pod with label [app] = [" + containerName + "]. " + e.getLocalizedMessage());
        }
        // isServiceReady returns "" when the Service exists and has no warning events; any other
        // text means not ready.
        if(StringUtils.isNotBlank(isServiceReady(serviceName))) {
            logger.error("Service [{}] not ready yet.Error message: [{}].", serviceName, isServiceReady(serviceName));
            throw new ServiceNotReadyException("Service '" + serviceName + "' is not ready yet."  +
                    "Error message: [" + isServiceReady(serviceName) + "].");
        }
        if (!CollectionUtils.isEmpty(pods) && pods.get(0).getStatus() != null && RUNNING_POD_STATE.equals(pods.get(0).getStatus().getPhase())) {
            logger.debug("Pod with label [{}] = [{}] is ready with status [{}].", APP, containerName, pods.get(0).getStatus().getPhase());
            return true;
        } else {
            String errorMsg;
            // With no pods, the Deployment's warning events are checked first and the ReplicaSet's
            // only if that gives a blank result. For example, a ReplicaSet warning about a
            // rejected pod yields "Failed to find Pod with label [app] = [name]. [warning text]."
            if(CollectionUtils.isEmpty(pods)) {
                errorMsg = logFailedEvent(kubernetesClient, DEPLOYMENT_KIND, containerName);
                if(StringUtils.isBlank(errorMsg)) {
                    errorMsg = logFailedEvent(kubernetesClient, REPLICA_SET, containerName);
                }
                errorMsg = StringUtils.isBlank(errorMsg)? "Failed to find Pod with label [app] = [" + containerName + "]." :
                        "Failed to find Pod with label [app] = [" + containerName + "]." + " [" + errorMsg + "].";
            } else {
                // With a pod present but not running, its first warning event, for example an
                // image pull failure, is added after the phase: "Pod status: [Pending]. [warning
                // text]".
                errorMsg = logFailedEvent(kubernetesClient, POD, pods.get(0));
                errorMsg = StringUtils.isBlank(errorMsg)? "Pod status: [" + pods.get(0).getStatus().getPhase() + "]." :
                        "Pod status: [" + pods.get(0).getStatus().getPhase() + "]." + " [" + errorMsg + "]";
            }
            logger.error(errorMsg);
            throw new PodNotExistsException(errorMsg);
        }
    }

    /**
     * Lists Warning events whose involved object matches this object's uid, name and namespace,
     * and returns the first event's message, or "" if there are none. The passed client is used
     * for the event query.
     */
    public String logFailedEvent(KubernetesClient client, String type, HasMetadata hasMetadata) {
        logger.debug("Getting Failed events for:[{}], [{}]",type, hasMetadata.getMetadata().getName());
        String errorMsg = "";
        Map<String,String> fields = new HashMap<>();
        fields.put("involvedObject.uid", hasMetadata.getMetadata().getUid());
        fields.put("involvedObject.name", hasMetadata.getMetadata().getName());
        fields.put("involvedObject.namespace", hasMetadata.getMetadata().getNamespace());
        fields.put("type", "Warning");

        List<Event> eventList = client.v1().events().inNamespace(hasMetadata.
                getMetadata().getNamespace()).withFields(fields).list().getItems();
        if (CollectionUtils.isNotEmpty(eventList)) {
            errorMsg = eventList.get(0).getMessage();
            logger.error("[{}]: [{}] has a warning event/s with message:[{}].",type, hasMetadata.getMetadata().getName(), errorMsg);
        }
        return errorMsg;
    }

    /**
     * Looks up the object by name, using the field client rather than the passed one: a Deployment
     * when the type equals DEPLOYMENT_KIND ignoring case, otherwise the first ReplicaSet labelled
     * APP = name. A missing object yields "<type> not found: [name]". That text is non-blank, so
     * isPodReady checks ReplicaSets only when the Deployment exists and has no warnings.
     */
    public String logFailedEvent(KubernetesClient client, String type, String name) {
        logger.debug("Getting Failed events for:[{}], [{}]",type, name);
        HasMetadata hasMetadata = null;
        String errorMsg = "";
        if(DEPLOYMENT_KIND.equalsIgnoreCase(type)) {
            hasMetadata = kubernetesClient.apps().deployments().withName(name).get();
        } else {
            List<ReplicaSet> sets = kubernetesClient.apps().replicaSets().withLabel(APP, name).list().getItems();
            if(CollectionUtils.isNotEmpty(sets)) {
                hasMetadata = sets.get(0);
            }
        }

        if(hasMetadata != null) {
            Map<String,String> fields = new HashMap<>();
            fields.put("involvedObject.uid", hasMetadata.getMetadata().getUid());
            fields.put("involvedObject.name", hasMetadata.getMetadata().getName());
            fields.put("involvedObject.namespace", hasMetadata.getMetadata().getNamespace());
            fields.put("type", "Warning");

            List<Event> eventList = client.v1().events().inNamespace(hasMetadata.
                    getMetadata().getNamespace()).withFields(fields).list().getItems();
            if(CollectionUtils.isNotEmpty(eventList)) {
                errorMsg = eventList.get(0).getMessage();
                logger.error("[{}]: [{}] has a warning event/s with message:[{}].",type, name, errorMsg);
            }
        } else {
            errorMsg = type + " not found: [" + name + "]";
            logger.error("[{}] not found:[{}]",type, name);
        }
        return errorMsg;
    }

    /**
     * Returns "" when the Service is ready, otherwise a message. When get returns null,
     * logFailedEvent fails on the null object's metadata with NullPointerException, and the catch
     * turns that into the "Failed to find service with error message" text. Client errors take the
     * same path.
     */
    private String isServiceReady(String serviceName){
        String errorMsg = "";
        if(kubernetesClient.services().withName(serviceName) == null) {
            logger.error("Failed to find service:[{}].",serviceName);
            errorMsg = "Failed to find service:[" + serviceName + "].";
            return errorMsg;
        }
        try {
            Service service = kubernetesClient.services().withName(serviceName).get();
            logger.debug("Found service:[{}].", serviceName);
            String failedEvents = logFailedEvent(kubernetesClient, SERVICE_KIND, service);
            if (StringUtils.isNotBlank(failedEvents)) {
                logger.error("Failed event found in Service:[{}].", failedEvents);
                errorMsg = "Failed event found: [" + failedEvents + "].";
            }
        } catch (Exception e) {
            logger.warn("Failed to find service:[{}]. Reason:[{}]", serviceName, e.getLocalizedMessage());
            errorMsg = "Failed to find service with error message:[" + e.getLocalizedMessage() + "].";
        }

        return errorMsg;
    }

    /**
     * Builds the URL through which the plugin is reached via the API server's service proxy. An
     * empty selfLink is rebuilt from API_VERSION_NAMESPACES, the namespace and the service name.
     * The plugin's full name is always appended as the final path segment.
     */
    public String getServiceUrl(String serviceName, Integer port) {
        logger.debug("Getting Service Url");
        logger.debug("Get Service URL for Service [" + serviceName + "] Port [" + port + "].");
        String selfLink = kubernetesClient.services().withName(serviceName).get().getMetadata().getSelfLink();
        logger.debug("Service Self Link [{}]", selfLink);
        if (StringUtils.isEmpty(selfLink)) {
            selfLink = API_VERSION_NAMESPACES + containerizedProperties.getClusterNamespace() + "/services/" + serviceName;
            logger.debug("Service Self Link is null. Using [{}]", selfLink);
        }
        String serviceUrl;
        if (OPENSHIFT_PROVIDER.equals(containerizedProperties.getProvider())) {
            serviceUrl = new StringBuilder().append(containerizedProperties.getClusterUrl()).append(selfLink).append(":").append(port).append("/").append(PROXY).toString();
        } else {
            // For Kubernetes the HTTP constant and a colon are put before the service name, the
            // scheme-prefixed form the proxy path accepts. For example, ".../services/svc1" with
            // port 8080 becomes clusterUrl + ".../services/" + HTTP + ":svc1:8080/" + PROXY. The
            // OpenShift branch leaves that prefix out.
            serviceUrl = containerizedProperties.getClusterUrl() + selfLink.replace("services/", "services/" + HTTP + ":") + ":" + port + "/" + PROXY;
        }
        serviceUrl = serviceUrl + "/" + getContainerizedProperties().getPluginFullName();

        logger.debug("Service URL is '{}'", serviceUrl);
        return serviceUrl;
    }

    /**
     * POSTs a JSON body through the same OkHttp client as the cluster calls, so it shares their
     * configuration. A non-2xx response has its body read into the PluginErrorException message.
     * On success the open Response is returned, and the caller must read and close it.
     */
    public Response callHttp(URI uri, String jsonString) throws IOException, PluginErrorException {
        logger.debug("Executing HTTP POST to [{}].", uri.toString());
        // reuse the okhttp client of kubernetesClient
        Response ans = ((BaseClient)kubernetesClient).getHttpClient().newCall(new Request.Builder()
                .method("POST",  RequestBody.create(MediaType.parse("application/json"), jsonString))
                .url(uri.toString())
                .build()).execute();
        if (!ans.isSuccessful()) {
            String httpResponseString = HttpUtils.httpResponseToString(ans);
            String errorMessage = "Containerized failed to execute HTTP POST call to [" + uri + "] [" + httpResponseString + "].";
            logger.error(errorMessage);
            throw new PluginErrorException(errorMessage);
        }
        return ans;

    }

    /**
     * Probes the cluster by looking up the configured namespace.
     */
    public void pingConnectionToCluster() {
        try {
            String clusterNamespace = containerizedProperties.getClusterNamespace();
            if (!namespaceExist(clusterNamespace)) {
                logger.error("Ping Connection To Cluster: Namespace [" + clusterNamespace + "] does not exists.");
            }
        } catch (KubernetesClientException e) {
            // Any client exception is treated as a lost connection and replaces the client, after
            // closing the old one. A missing namespace is only logged.
            logger.warn("Connection to cluster was lost, creating a new connection.");
            kubernetesClient.close();
            kubernetesClient = createKubernetesOrOpenshiftClient();
        }
    }

    /**
     * GETs the service URL joined with the metadata path and parses the body with Gson into a
     * JSONObject. JsonNodeDeserializer is registered so any JsonNode values in the parsed
     * structure can be built. The response status isn't checked before parsing.
     */
    public JSONObject getStaticJsonFile(ContainerizedPluginMetaData containerizedPluginMetaData) throws IOException {
        Response response = getRequest(URLUtils.join(containerizedPluginMetaData.getServiceUrl(), containerizedPluginMetaData.getPath()));
        String output = HttpUtils.httpResponseToString(response);
        logger.debug("Http Response: [{}]", output);

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(JsonNode.class, new JsonNodeDeserializer());
        return builder.create().fromJson(output, JSONObject.class);
    }

    @Override
    public PluginImage fetchIconFromContainer(String serviceUrl, String iconName, String pluginName) {
        PluginImage pluginImage;
        logger.debug("Getting Plugin '{}' image '{}' from container", pluginName, iconName);
        String callUrl = URLUtils.join(serviceUrl, iconName);
        try {
            Response response = getRequest(callUrl);
            // An unsuccessful response, or one without a body or content type, yields null, and
            // nothing is saved locally.
            if(response != null && response.isSuccessful() && response.body() != null && response.body().contentType() != null) {
                pluginImage = new PluginImage(response.body().contentType().toString(), response.body().bytes());
                logger.debug("Plugin image retrieved from container");
                ContainerizedUtils.saveImageLocally(pluginName, iconName, pluginImage);
            } else {
                logger.warn("Icon Can't be fetched");
                pluginImage = null;
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
        } catch(IOException ioException) {
            logger.warn("Icon Can't be reached");
            pluginImage = null;
        }
        return pluginImage;
    }

    @Override
    protected boolean pingConnectionToPlugin(String serviceUrl) throws IOException, HttpException{
        String pluginPingUrlPath = serviceUrl + '/' + PING_PATH;
        URL pluginPingUrl = HttpUrl.parse(pluginPingUrlPath).url();
        logger.debug("Ping Connection To Plugin: Serice URL [".concat(serviceUrl).concat("]. PING Path [").concat(PING_PATH).concat("]."));
        logger.debug("Ping Connection To Plugin: Executing ping HTTP GET API call to [" + pluginPingUrl + "]...");
        // reuse the okhttp client of kubernetesClient
        Response response = ((BaseClient)kubernetesClient).getHttpClient().newCall(new Request.Builder().get().url(pluginPingUrl).build()).execute();
        logger.debug("Ping Connection To Plugin: HTTP Response: [" + response + "]");
        if(!response.isSuccessful()) {
            logger.error("Ping Connection To Plugin: Failed HTTP Response Body: [" + response.body().string() + "]");
            throw new HttpException("API is not ready");
        }
        response.body().close();
        return true;
    }

    /**
     * A null execution status counts as finished, so resources are removed both for FAILED or
     * FINISHED and for an unknown status. Any other status leaves the container running for later
     * polls.
     */
    public void deleteServiceAndDeploymentIfFinished(ContainerizedPluginMetaData containerizedPluginMetaData, PollableResult result) {
        logger.debug("External Task execution status is [{}]", result.getExecutionStatus());

        // delete container resources from Kubernetes when the task(s) are finished or failed
        if (result.getExecutionStatus() == null || PollableResult.ExecutionStatus.FAILED.equals(result.getExecutionStatus())
                || PollableResult.ExecutionStatus.FINISHED.equals(result.getExecutionStatus())) {
            createServiceDeploymentAndExecute(new DeleteKubernetesAction(), containerizedPluginMetaData);
            logger.info("Delete Service and deployment with name [{}]", containerizedPluginMetaData.getContainerName());
        }
    }

    /**
     * Order matters. The cluster ping comes first so a broken client is replaced before entities
     * are created. Pod readiness is confirmed before the URL is built, and the API is checked
     * last. Any exception triggers a delete by the same names; getKubeEntitiesForDeletion skips
     * objects that were never created.
     */
    public ContainerizedPluginMetaData prepareCall() {
        // A random UUID makes container and service names unique per call, so concurrent calls
        // don't collide on entity names.
        String containerExtension = UUID.randomUUID().toString();
        logger.debug("prepareCall: creating container name [" + containerExtension + "]");
        String containerName = createContainerName(containerExtension);
        String serviceName = createServiceName(containerName);
        ContainerizedPluginMetaData containerizedPluginMetaData = new ContainerizedPluginMetaData(containerName, null);
        containerizedPluginMetaData.setServiceName(serviceName);
        try {
            logger.debug("Container name is '{}' and Service name is '{}'", containerName, serviceName);
            pingConnectionToCluster();
            createServiceDeploymentAndExecute(new CreateOrReplaceKubernetesAction(), containerizedPluginMetaData);
            validatingPodReadiness(containerName, serviceName);
            String serviceUrl = getServiceUrl(serviceName, getContainerizedProperties().getContainerPortInt());
            containerizedPluginMetaData.setServiceUrl(serviceUrl);
            validatingAPIReadiness(serviceUrl);
            return containerizedPluginMetaData;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            createServiceDeploymentAndExecute(new DeleteKubernetesAction(), containerizedPluginMetaData);
            // Rethrowing a variable typed Exception compiles here only because the try body throws
            // no checked exceptions. Adding a call that throws a checked exception would require a
            // throws clause on prepareCall.
            throw e;
        }
    }

    /**
     * Plain GET through the cluster client's HTTP client. The status isn't checked and the caller
     * must close the returned Response.
     */
    private Response getRequest(String url) throws IOException {
        logger.debug("Making a get call at url: [{}]", url);
        return ((BaseClient)kubernetesClient).getHttpClient().newCall(new Request.Builder().get().url(url).build()).execute();
    }

    /**
     * Puts the configurable artifact-volumes sub path and the local File.separator in front of
     * every sub path. For example, "plugins" and "conf" give "plugins/conf" on a Unix host; a
     * blank setting leaves the sub path unchanged.
     */
    private void setVolumeMountSubPath(VolumeMount volumeMount, String subPath) {
        String configurableSubPath = StringUtils.isBlank(containerizedProperties.getContainerArtifactVolumesSubPath()) ? "" :
                                    containerizedProperties.getContainerArtifactVolumesSubPath() + File.separator;
        logger.debug("Appending configurable subpath: [{}] to subpath: [{}]", configurableSubPath, subPath);
        volumeMount.setSubPath(configurableSubPath + subPath);
    }
}
