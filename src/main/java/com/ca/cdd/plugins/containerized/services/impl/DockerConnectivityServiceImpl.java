/*
 * Runs a connectivity check for a plugin by starting a short-lived Docker container and sending it
 * the connectivity input as JSON in one call. The HTTP response is then converted into a
 * ConnectivityResult. Each check gets its own container name built from a random UUID, and the
 * container is removed after the call whether the call succeeded or not. Any failure during the
 * call or the conversion is reported as an unsuccessful result and is not thrown.
 */
package com.ca.cdd.plugins.containerized.services.impl;

import com.ca.cdd.plugins.containerized.converters.ConnectivityResultConverter;
import com.ca.cdd.plugins.containerized.docker.DockerEngineClient;
import com.ca.cdd.plugins.containerized.services.ConnectivityService;
import com.ca.cdd.plugins.containerized.services.DockerClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;
import com.ca.cdd.plugins.containerized.utils.ContainerizedUtils;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;
import com.google.gson.GsonBuilder;

import java.util.UUID;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.plugins.containerized.Constants.CT;

public class DockerConnectivityServiceImpl implements ConnectivityService {
    private static final Logger logger = LoggerFactory.getLogger(DockerConnectivityServiceImpl.class);

    /**
     * Shared by every call on this instance; it supplies the engine client, the container names,
     * the single call and the container removal.
     */
    private DockerClientAdaptor dockerClientAdaptor;

    public DockerConnectivityServiceImpl(ContainerizedProperties containerizedProperties) {
        dockerClientAdaptor = new DockerClientAdaptor(containerizedProperties);
    }

    @Override
    public ConnectivityResult testConnectivity(ConnectivityInput connectivityInput, String path) {
        DockerEngineClient dockerEngineClient = dockerClientAdaptor.getOrCreateDockerEngineClient();
        // A fresh UUID per call keeps concurrent checks from colliding on one container name.
        String containerExtension = CT + UUID.randomUUID().toString();
        logger.debug("testConnectivity: creating container name [" + containerExtension + "]");
        String containerName = dockerClientAdaptor.createContainerName(containerExtension);

        // Starts as success with no message so the catch block has an object to mark as failed
        // when the call or the conversion throws.
        ConnectivityResult result = new ConnectivityResult(true, null);
        try {
            String input = new GsonBuilder().create().toJson(connectivityInput);
            // The tenant id is derived from the execution id and passed along with the JSON body,
            // the path and the container name.
            HttpResponse response = dockerClientAdaptor.singleCallExecute(dockerEngineClient, input, path, containerName,
                    ContainerizedUtils.getTenantIdFromExecutionId(connectivityInput.getExecutionId()));

            result = ConnectivityResultConverter.getExternalTaskResultFromResponse(response);
        } catch (Exception e) {
            logger.info("Exception caught during connectivity test [{}]", e);
            result.setSuccess(false);
            result.setErrorMessage(e.getLocalizedMessage());
        } finally {
            // Removal errors are only logged, so they never replace the result already computed.
            try {
                dockerClientAdaptor.removeContainerByName(dockerEngineClient, containerName);
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage());
            }
        }

        return result;
    }


    /**
     * Posts the input as JSON straight to a given container URL, so no container is created or
     * removed here.
     */
    private ConnectivityResult executeConnectivityTest(ConnectivityInput connectivityInput, String containerUrl) throws Exception {
        logger.debug("start of buildAndExecuteTestTask");
        String input = new GsonBuilder().create().toJson(connectivityInput);
        HttpResponse response = dockerClientAdaptor.executeHttpPostCall(containerUrl, input);
        return ConnectivityResultConverter.getExternalTaskResultFromResponse(response);
    }
}
