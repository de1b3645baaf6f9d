/*
 * Second Kubernetes step: creates the Kubernetes entities for the container when no deployment
 * with that name exists yet, then hands off to the connecting state. Cleanup reaches it through a
 * direct execute call. After creation, or when an existing deployment is reused, CONNECTING is
 * recorded in the execution context. The connecting state's progress result is then returned,
 * leaving pod readiness to that state.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.services.KubernetesClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;

import io.fabric8.kubernetes.api.model.apps.Deployment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubernetesDeployingState extends ContainerizedKubernetesState {
    private static final Logger logger = LoggerFactory.getLogger(KubernetesDeployingState.class);
    private final ContainerizedStateEnum STATE = ContainerizedStateEnum.DEPLOYING;


    public KubernetesDeployingState(KubernetesClientAdaptor kubernetesClientAdaptor, PollableInput pollableInput, ContainerizedPluginMetaData containerizedPluginMetaData) {
        super(kubernetesClientAdaptor, pollableInput, containerizedPluginMetaData);
    }

    @Override
    public ContainerizedStateEnum getState() {
        return STATE;
    }

    @Override
    public ContainerizedState next() {
        return new KubernetesConnectingState(kubernetesClientAdaptor, input, containerizedPluginMetaData);
    }

    @Override
    public <T extends PollableResult, V extends PollableInput> T execute(TypeHelper<T, V> typeHelper) {
        // Pings the cluster before the lookup, even when cleanup has already done so in the same
        // call.
        kubernetesClientAdaptor.pingConnectionToCluster();
        return createKubeEntities(typeHelper);
    }

    @Override
    public <T extends PollableResult, V extends PollableInput> T generateResult(TypeHelper<T, V> typeHelper) {
        return null;
    }

    private <T extends PollableResult, V extends PollableInput> T createKubeEntities(TypeHelper<T, V> typeHelper) {
        logger.debug("Container name is '{}' and Service name is '{}'",containerizedPluginMetaData.getContainerName(), containerizedPluginMetaData.getServiceName());
        Deployment deployment = kubernetesClientAdaptor.getDeploymentByContainerName(containerizedPluginMetaData.getContainerName());
        // An existing deployment is left as it is; only a missing one triggers the
        // create-or-replace action.
        if (deployment == null) {
            logger.debug("Creating deployment [{}]", containerizedPluginMetaData.getContainerName());
            kubernetesClientAdaptor.createServiceDeploymentAndExecute(new CreateOrReplaceKubernetesAction(), containerizedPluginMetaData);
        }
        ContainerizedState nextState = next();
        executionContext.put(Constants.STATE, nextState.getState().name());
        // Returns the connecting state's running result, so this state's own generateResult is not
        // used on this path.
        return nextState.generateResult(typeHelper);
    }
}
