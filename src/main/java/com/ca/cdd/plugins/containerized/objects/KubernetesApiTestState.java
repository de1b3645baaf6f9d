/*
 * Fourth Kubernetes step: confirms that the containerized service's API answers at the service URL
 * stored by the connecting step, then moves to the running state. Once the API is ready, RUNNING
 * is written to the execution context and the running state's generateResult is returned. That
 * state has no response yet, so it posts the task within this same call. generateResult on this
 * class reports progress while readiness is checked.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.services.KubernetesClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubernetesApiTestState extends ContainerizedKubernetesState {
    private static final Logger logger = LoggerFactory.getLogger(KubernetesApiTestState.class);
    private final ContainerizedStateEnum STATE = ContainerizedStateEnum.API_TEST;

    public KubernetesApiTestState(KubernetesClientAdaptor kubernetesClientAdaptor, PollableInput pollableInput, ContainerizedPluginMetaData containerizedPluginMetaData) {
        super(kubernetesClientAdaptor, pollableInput, containerizedPluginMetaData);
    }

    @Override
    public ContainerizedStateEnum getState() {
        return STATE;
    }

    @Override
    public ContainerizedState next() {
        return new KubernetesRunningState(kubernetesClientAdaptor, input, containerizedPluginMetaData);
    }

    @Override
    public <T extends PollableResult, V extends PollableInput> T execute(TypeHelper<T, V> typeHelper) {
        return waitForAPIToBeReady(typeHelper);
    }

    @Override
    public <T extends PollableResult, V extends PollableInput> T generateResult(TypeHelper<T, V> typeHelper) {
        // The fixed arguments 25F and 20*60, which evaluates to 1200, are passed unchanged to the
        // running-response builder.
        return typeHelper.createResponseForRunning(STATE.message(), "Checking api readiness for  image: " + imageName, 25F, 20*60, executionContext);
    }

    private <T extends PollableResult, V extends PollableInput> T waitForAPIToBeReady(TypeHelper<T, V> typeHelper) {
        // Relies on the service URL that the connecting step stored on the shared metadata.
        kubernetesClientAdaptor.validatingAPIReadiness(containerizedPluginMetaData.getServiceUrl());
        logger.debug("Api with container '{}' is ready",containerizedPluginMetaData.getContainerName());
        ContainerizedState nextState = next();
        executionContext.put(Constants.STATE, nextState.getState().name());
        return nextState.generateResult(typeHelper);
    }
}
