/*
 * Third Kubernetes step: waits for the pod behind the container and service to be ready, then
 * resolves the service URL that later steps call. The URL is built from the service name and the
 * configured container port, then saved on the shared metadata, where the API test and running
 * states read it. API_TEST is then recorded in the execution context, and the API test state's
 * progress result is returned instead of running its check.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.services.KubernetesClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubernetesConnectingState extends ContainerizedKubernetesState {
    private static final Logger logger = LoggerFactory.getLogger(KubernetesConnectingState.class);
    private final ContainerizedStateEnum STATE = ContainerizedStateEnum.CONNECTING;

    public KubernetesConnectingState(KubernetesClientAdaptor kubernetesClientAdaptor, PollableInput pollableInput, ContainerizedPluginMetaData containerizedPluginMetaData) {
        super(kubernetesClientAdaptor, pollableInput, containerizedPluginMetaData);
    }

    @Override
    public ContainerizedStateEnum getState() {
        return STATE;
    }

    @Override
    public ContainerizedState next() {
        return new KubernetesApiTestState(kubernetesClientAdaptor, input, containerizedPluginMetaData);
    }

    @Override
    public <T extends PollableResult, V extends PollableInput> T execute(TypeHelper<T, V> typeHelper) {
        return waitForPodToBeReady(typeHelper);
    }

    @Override
    public <T extends PollableResult, V extends PollableInput> T generateResult(TypeHelper<T, V> typeHelper) {
        // The fixed arguments 20F and 2000 are passed unchanged to the running-response builder.
        return typeHelper.createResponseForRunning(STATE.message(), "Connecting image: " + imageName, 20F, 2000, executionContext);
    }

    private <T extends PollableResult, V extends PollableInput> T waitForPodToBeReady(TypeHelper<T, V> typeHelper) {
        // Both settings are parsed from strings, so a non-numeric value throws
        // NumberFormatException before any readiness check.
        Integer numberOfRetries = Integer.parseInt(this.kubernetesClientAdaptor.getContainerizedProperties().getContainerReadinessCheckIntervals());
        Integer millisBetweenRetries = Integer.parseInt(this.kubernetesClientAdaptor.getContainerizedProperties().getContainerReadinessMillisBetweenRetries());
        logger.debug("Checking if pod is running. '{}' tries, '{}' milliseconds between retries.", numberOfRetries, millisBetweenRetries);

        // The readiness check is left to the adaptor; the service URL is resolved only after this
        // call returns.
        kubernetesClientAdaptor.validatingPodReadiness(containerizedPluginMetaData.getContainerName(),containerizedPluginMetaData.getServiceName());
        logger.debug("Pod with container '{}' is ready",containerizedPluginMetaData.getContainerName());
        // The container port comes from the containerized properties as an int, and the adaptor
        // combines it with the service name into the URL.
        String serviceUrl = kubernetesClientAdaptor.getServiceUrl(containerizedPluginMetaData.getServiceName(), kubernetesClientAdaptor.getContainerizedProperties().getContainerPortInt());
        containerizedPluginMetaData.setServiceUrl(serviceUrl);

        ContainerizedState nextState = next();
        executionContext.put(Constants.STATE, nextState.getState().name());
        return nextState.generateResult(typeHelper);
    }
}
