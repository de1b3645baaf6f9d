package com.ca.cdd.plugins.containerized.services.impl;

import com.ca.cdd.plugins.containerized.converters.ConnectivityResultConverter;
import com.ca.cdd.plugins.containerized.objects.ContainerizedPluginMetaData;
import com.ca.cdd.plugins.containerized.objects.CreateOrReplaceKubernetesAction;
import com.ca.cdd.plugins.containerized.objects.DeleteKubernetesAction;
import com.ca.cdd.plugins.containerized.services.ConnectivityService;
import com.ca.cdd.plugins.containerized.services.KubernetesClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;
import com.ca.cdd.plugins.containerized.utils.ContainerizedUtils;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URI;
import java.util.UUID;

import okhttp3.Response;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.plugins.containerized.Constants.CT;

/**
 * Implementation of connectivity service that runs on Kubernetes or Openshift.
 */
public class KubernetesOpenshiftConnectivityServiceImpl implements ConnectivityService {
    private static final Logger logger = LoggerFactory.getLogger(KubernetesOpenshiftConnectivityServiceImpl.class);
    private KubernetesClientAdaptor kubernetesClientAdaptor;

    /**
     * Create connectivity service
     *
     */
    public KubernetesOpenshiftConnectivityServiceImpl(ContainerizedProperties containerizedProperties) {
        kubernetesClientAdaptor = new KubernetesClientAdaptor(containerizedProperties);
    }

    /**
     * Run connectivity test
     *
     * @param connectivityInput contains info about the call (includes Context, tenant ID etc.)
     * @param path                  path to endpoint on the container that will handle the connectivity test
     */
    @Override
    public ConnectivityResult testConnectivity(ConnectivityInput connectivityInput, String path) {
        // Starts as a success with no message so that the catch block always has an object to mark
        // as failed, even when the failure happens before the test itself replaces it.
        ConnectivityResult result = new ConnectivityResult(true, null);
        ContainerizedPluginMetaData containerizedPluginMetaData = null;
        try {
            // The random suffix gives each connectivity test its own container and service, so
            // concurrent tests never share or delete each other's deployment.
            String containerExtension = CT + "-" + UUID.randomUUID();
            logger.debug("testConnectivity: creating container name [" + containerExtension + "]");
            String containerName = kubernetesClientAdaptor.createContainerName(containerExtension);
            String serviceName = kubernetesClientAdaptor.createServiceName(containerName);
            // The metadata is filled before the cluster is contacted so the finally block can
            // delete whatever was created under these names.
            containerizedPluginMetaData = new ContainerizedPluginMetaData(containerName, null);
            containerizedPluginMetaData.setServiceName(serviceName);
            containerizedPluginMetaData.setTenantId(ContainerizedUtils.getTenantIdFromExecutionId(connectivityInput.getExecutionId()));
            logger.debug("Container name is '{}' and Service name is '{}'", containerName, serviceName);

            // verify that we have access to the cluster
            kubernetesClientAdaptor.pingConnectionToCluster();
            // The order matters: create the deployment, wait for the pod, then resolve the service
            // URL on the configured container port.
            kubernetesClientAdaptor.createServiceDeploymentAndExecute(new CreateOrReplaceKubernetesAction(), containerizedPluginMetaData);
            kubernetesClientAdaptor.validatingPodReadiness(containerName, serviceName);
            String serviceUrl = kubernetesClientAdaptor.getServiceUrl(serviceName, kubernetesClientAdaptor.getContainerizedProperties().getContainerPortInt());
            containerizedPluginMetaData.setServiceUrl(serviceUrl);

            // Replaces the initial result; an exception thrown from here on is reported through
            // the catch block instead.
            result = executeConnectivityTest(connectivityInput, serviceUrl, path);
        } catch (Exception e) {
            logger.info("Exception caught during connectivity test [{}]", e);
            result.setSuccess(false);
            // Failures are returned as an unsuccessful result rather than thrown to the caller.
            result.setErrorMessage(e.getLocalizedMessage());
        } finally {
            // Runs on success and failure alike so the test container does not outlive this call.
            kubernetesClientAdaptor.createServiceDeploymentAndExecute(new DeleteKubernetesAction(), containerizedPluginMetaData);
        }

        return result;
    }

    /**
     * Build http call to run the connectivity test and perform it
     *
     * @param connectivityInput contains info about the call (includes executionContext, tenant ID etc.)
     * @param serviceUrl            contains the URL of the service that was created
     * @param path                  path to endpoint on the container that will handle the connectivity test
     * @return result of the connectivity test
     * @throws Exception any exception that can occur would fail the test
     */
    private ConnectivityResult executeConnectivityTest(ConnectivityInput connectivityInput, String serviceUrl, String path) throws Exception {
        logger.debug("start of buildAndExecuteTestTask - Connectivity Test");

        Gson gson = new GsonBuilder().create();
        String jsonString = gson.toJson(connectivityInput);
        logger.debug("Building external task: '{}'", jsonString);

        URI uri = new URIBuilder(serviceUrl + path).build();
        logger.debug("Running task on url: '{}'", uri);

        // Pod readiness alone is not enough, so the container's API must also answer before the
        // input is posted.
        kubernetesClientAdaptor.validatingAPIReadiness(serviceUrl);
        Response response = kubernetesClientAdaptor.callHttp(uri, jsonString);

        return ConnectivityResultConverter.getExternalTaskResultFromResponse(response);
    }
}
