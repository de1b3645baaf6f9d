/*
 * First Kubernetes step: looks for an existing deployment under the container name and decides
 * whether to reuse it or delete it as stale before deploying. A deployment counts as stale only
 * when the input carries no executor id and the execution context holds no container name. In that
 * case a delete action runs, DEPLOYING is recorded, and a running result is returned without going
 * further. Otherwise, or when no deployment exists, it calls execute on a fresh deploying state
 * directly, so creation happens in the same call.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.services.KubernetesClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionInputs;

import io.fabric8.kubernetes.api.model.apps.Deployment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubernetesCleanupState extends ContainerizedKubernetesState {
    private static final Logger logger = LoggerFactory.getLogger(KubernetesCleanupState.class);
    private final ContainerizedStateEnum STATE = ContainerizedStateEnum.CLEANUP;

    public KubernetesCleanupState(KubernetesClientAdaptor kubernetesClientAdaptor, PollableInput pollableInput, ContainerizedPluginMetaData containerizedPluginMetaData) {
        super(kubernetesClientAdaptor, pollableInput, containerizedPluginMetaData);
    }

    @Override
    public ContainerizedStateEnum getState() {
        return STATE;
    }

    @Override
    public ContainerizedState next() {
        return new KubernetesDeployingState(kubernetesClientAdaptor, input, containerizedPluginMetaData);
    }

    @Override
    public <T extends PollableResult, V extends PollableInput> T execute(TypeHelper<T, V> typeHelper) {
        // Checks that the cluster is reachable before any lookup or delete.
        kubernetesClientAdaptor.pingConnectionToCluster();
        return cleanUp(typeHelper);
    }

    @Override
    public <T extends PollableResult, V extends PollableInput> T generateResult(TypeHelper<T, V> typeHelper) {
        return typeHelper.createResponseForRunning(STATE.message(), "Cleaning up: " + imageName, 20F, 2000, executionContext);
    }

    private <T extends PollableResult, V extends PollableInput> T cleanUp(TypeHelper<T, V> typeHelper) {
        logger.debug("In clean up..");
        logger.debug("Container name is '{}' and Service name is '{}'", containerizedPluginMetaData.getContainerName(), containerizedPluginMetaData.getServiceName());
        // A null result means no deployment exists under that container name, which skips all
        // stale handling.
        Deployment deployment = kubernetesClientAdaptor.getDeploymentByContainerName(containerizedPluginMetaData.getContainerName());

        if (deployment != null) {
            // A container name already present in the context marks the deployment as belonging to
            // this execution, not as left over.
            String containerName = executionContext.get(Constants.CONTAINER_NAME_KEY);
            String executorId = null;

            Integer numberOfExecutions = 0;
            Integer executionIndex = 0;

            // Only test-suite execution inputs carry an executor id and execution counters. Other
            // inputs keep null and zeros, which feed the logging below.
            if (input instanceof PluginTestSuitesExecutionInputs) {
                PluginTestSuitesExecutionInputs pluginTestSuitesExecutionInputs = (PluginTestSuitesExecutionInputs) input;

                executorId = pluginTestSuitesExecutionInputs.getExecutorId();
                numberOfExecutions = pluginTestSuitesExecutionInputs.getNumberOfExecutions();
                executionIndex = pluginTestSuitesExecutionInputs.getExecutionIndex();

                logger.debug("Plugin Test Suites Execution Inputs Executor Id: [{}]", executorId);
            }

            logger.debug("Found deployment [{}]. Executor Id: [{}]", containerizedPluginMetaData.getContainerName(), executorId);

            // Check Execution Context to see if the containerName had already been added, else delete stale container
            if (executorId == null && containerName == null) {
                logger.debug("Execution context: [{}]", executionContext);
                logger.error("Invalid stale container [{}] is already running. Deleting it...", containerizedPluginMetaData.getContainerName());

                // Deletes instead of reusing. The early return that follows skips the deploying
                // step, so nothing new is created in this call.
                kubernetesClientAdaptor.createServiceDeploymentAndExecute(new DeleteKubernetesAction(), containerizedPluginMetaData);

                executionContext.put(Constants.STATE, next().getState().name());

                // The recorded state is DEPLOYING, while the message still reports the cleanup
                // state and the stale container's name.
                return typeHelper.createResponseForRunning(STATE.message(), "Waiting for stale container deletion: " + containerizedPluginMetaData.getContainerName(),
                        20F, 5000, executionContext);
            } else {
                logger.debug("Executor Id: [{}]. Execution Context Container Name: [{}]. Metadata Container Name: [{}]. Number Of Executions: [{}]. Execution Index: [{}]. Using existing deployment...",
                        executorId,
                        containerName,
                        containerizedPluginMetaData.getContainerName(),
                        numberOfExecutions,
                        executionIndex);
            }
        }

        ContainerizedState nextState = next();

        // Calls execute, not generateResult, so the deploying state pings the cluster and creates
        // entities right now. No state is recorded here because the deploying state records its
        // own successor.
        return nextState.execute(typeHelper);
    }
}
