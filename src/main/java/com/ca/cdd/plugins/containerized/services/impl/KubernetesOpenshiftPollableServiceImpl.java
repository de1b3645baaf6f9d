/*
 * Runs pollable plugin work (execute, stop, test import, vulnerability retrieval) inside a plugin
 * container deployed on Kubernetes or OpenShift, keeping the work going across repeated poll
 * calls. Each state-driven entry point rebuilds the container metadata from the execution context
 * the caller sends back (initMetaFromContext), picks a state object from the context's STATE
 * entry, and runs it. It then writes the metadata back into the result's context (updateContext),
 * so the next poll reaches the same container and service. finalizePolling removes the deployment
 * and service once the task reaches a closing state. stopExecute instead waits for the pod and
 * API, asks the running state to stop, and then deletes the deployment and service.
 */
package com.ca.cdd.plugins.containerized.services.impl;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.objects.ContainerizedKubernetesState;
import com.ca.cdd.plugins.containerized.objects.ContainerizedPluginMetaData;
import com.ca.cdd.plugins.containerized.objects.DeleteKubernetesAction;
import com.ca.cdd.plugins.containerized.objects.KubernetesRunningState;
import com.ca.cdd.plugins.containerized.services.AbstractContainerizedPollableService;
import com.ca.cdd.plugins.containerized.services.ContainerizedClientAdaptor;
import com.ca.cdd.plugins.containerized.services.KubernetesClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;
import com.ca.cdd.plugins.containerized.utils.ContainerizedUtils;
import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionInputs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.plugins.containerized.Constants.CONTAINER_NAME_KEY;
import static com.ca.cdd.plugins.containerized.Constants.CONTAINER_REPORT_LOCATION;
import static com.ca.cdd.plugins.containerized.Constants.SERVICE_NAME_KEY;
import static com.ca.cdd.plugins.containerized.Constants.SERVICE_URL_KEY;
import static com.ca.cdd.plugins.containerized.Constants.STATE;
import static com.ca.cdd.plugins.containerized.Constants.TASK_INPUT_REPORT_LOCATION;

/**
 * Provides services of pollable task execution using Kubernetes or Openshift.
 */
public class KubernetesOpenshiftPollableServiceImpl extends AbstractContainerizedPollableService {
    private static final Logger logger = LoggerFactory.getLogger(KubernetesOpenshiftPollableServiceImpl.class);

    /**
     * Used as both the log message and the failure title in the three state-driven entry points;
     * finalizePolling takes the same-named value from Constants instead.
     */
    private static final String FAILED_TO_RUN_TASK = "Failed to execute task";
    private static final String FAILED_TO_STOP_TASK = "Failed to stop task";

    /**
     * Built from the same properties passed to the superclass; every cluster call in this class
     * goes through this one instance.
     */
    private KubernetesClientAdaptor kubernetesClientAdaptor;

    /**
     * Create pollable service
     *
     */
    public KubernetesOpenshiftPollableServiceImpl(ContainerizedProperties containerizedProperties) {
        super(containerizedProperties);

        kubernetesClientAdaptor = new KubernetesClientAdaptor(containerizedProperties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends PollableResult, V extends PollableInput> T startExecute(String path, V taskInputs, TypeHelper<T, V> typeHelper) {
        logger.debug("Entering execute");
        T result = null;
        // A missing context becomes an empty map, so the STATE lookup below yields null on a first
        // call and the state factory receives null as the state name.
        Map<String, String> executionContext = (taskInputs.getExecutionContext() == null) ? new HashMap<>() : taskInputs.getExecutionContext();
        // Must run before the state is created, because the state needs the container and service
        // names that are either read from the context or newly derived.
        ContainerizedPluginMetaData containerizedPluginMetaData = initMetaFromContext(taskInputs, path, typeHelper);
        ContainerizedKubernetesState state = ContainerizedKubernetesState.createKubernetesContainerizedStateFromName(kubernetesClientAdaptor, taskInputs, containerizedPluginMetaData, executionContext.get(STATE));
        try {
            result = state.execute(typeHelper);
            // Only a successful state run writes the metadata keys into the result; the failure
            // result below is built from the input's context exactly as it was received.
            updateContext(result, containerizedPluginMetaData);
        } catch (Exception e) {
            logger.error(FAILED_TO_RUN_TASK, e);
            result = typeHelper.createResponseForFailure(FAILED_TO_RUN_TASK, e.getLocalizedMessage(), taskInputs.getExecutionContext(), Collections.emptyList());
        } finally {
            // Runs on both paths and replaces the result, so a failing cleanup turns even a
            // successful run into a failure result.
            result = finalizePolling(result, taskInputs, typeHelper, containerizedPluginMetaData);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends PollableResult, V extends PollableInput> T stopExecute(String path, V taskInputs, TypeHelper<T, V> typeHelper) {
        logger.debug("Entering stop");

        Map<String, String> executionContext = (taskInputs.getExecutionContext() == null) ? new HashMap<>() : taskInputs.getExecutionContext();
        ContainerizedPluginMetaData containerizedPluginMetaData = initMetaFromContext(taskInputs, path, typeHelper);
        logger.debug("Container name is '{}' and Service name is '{}'", containerizedPluginMetaData.getContainerName(), containerizedPluginMetaData.getServiceName());
        // These two readiness checks sit outside the try, so if either throws, the exception
        // reaches the caller and the delete in the finally block never runs.
        kubernetesClientAdaptor.validatingPodReadiness(containerizedPluginMetaData.getContainerName(), containerizedPluginMetaData.getServiceName());
        kubernetesClientAdaptor.validatingAPIReadiness(containerizedPluginMetaData.getServiceUrl());

        T result;
        try {
            // A fresh running state is built directly rather than taken from the context's STATE
            // entry, because stopping only applies to a container that is already running.
            result = new KubernetesRunningState(kubernetesClientAdaptor, taskInputs, containerizedPluginMetaData).stop(typeHelper);
        } catch (Exception e) {
            result = typeHelper.createResponseForFailure(FAILED_TO_STOP_TASK, e.getLocalizedMessage(), taskInputs.getExecutionContext(), Collections.emptyList());
        } finally {
                // The deployment and service are deleted after every stop attempt, whether it
                // succeeded or not; unlike finalizePolling, no closing-state check is made.
                kubernetesClientAdaptor.createServiceDeploymentAndExecute(new DeleteKubernetesAction(), containerizedPluginMetaData);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends PollableResult, V extends PollableInput> T doImportTests(String path, V testSourceInput, int maxResult, TypeHelper<T, V> typeHelper) throws Exception {
        logger.debug("Entering execute");
        T result = null;
        Map<String, String> executionContext = (testSourceInput.getExecutionContext() == null) ? new HashMap<>() : testSourceInput.getExecutionContext();
        ContainerizedPluginMetaData containerizedPluginMetaData = initMetaFromContext(testSourceInput, path, typeHelper);
        // Follows the same context, state, update and finalize sequence as startExecute, so one
        // poll cycle behaves identically for test import.
        ContainerizedKubernetesState state = ContainerizedKubernetesState.createKubernetesContainerizedStateFromName(kubernetesClientAdaptor, testSourceInput, containerizedPluginMetaData, executionContext.get(STATE));
        try {
            result = state.execute(typeHelper);
            updateContext(result, containerizedPluginMetaData);
        } catch (Exception e) {
            logger.error(FAILED_TO_RUN_TASK, e);
            result = typeHelper.createResponseForFailure(FAILED_TO_RUN_TASK, e.getLocalizedMessage(), testSourceInput.getExecutionContext(), Collections.emptyList());
        } finally {
            result = finalizePolling(result, testSourceInput, typeHelper, containerizedPluginMetaData);
        }
        return result;
    }

    /**
     * Retrieve vulnerabilities
     *
     * @param path           path in the plugin image of the method to call to get vulnerabilities
     * @param securitySourceInput input information about the container
     * @param maxResult      max number of vulnerabilities to retrieve
     * @param typeHelper     helper class to abstract differences between result classes
     */
    @Override
    public <T extends PollableResult, V extends PollableInput> T doGetVulnerabilities(String path, V securitySourceInput, int maxResult, TypeHelper<T, V> typeHelper)
            throws Exception {
        logger.debug("Entering get vulnerabilities...");
        T result = null;
        Map<String, String> executionContext = (securitySourceInput.getExecutionContext() == null) ? new HashMap<>() : securitySourceInput.getExecutionContext();
        ContainerizedPluginMetaData containerizedPluginMetaData = initMetaFromContext(securitySourceInput, path, typeHelper);
        // Same sequence as startExecute, so vulnerability retrieval also keeps its container
        // across polls and removes it on a closing state.
        ContainerizedKubernetesState state = ContainerizedKubernetesState.createKubernetesContainerizedStateFromName(kubernetesClientAdaptor, securitySourceInput, containerizedPluginMetaData, executionContext.get(STATE));
        try {
            result = state.execute(typeHelper);
            updateContext(result, containerizedPluginMetaData);
        } catch (Exception e) {
            logger.error(FAILED_TO_RUN_TASK, e);
            result = typeHelper.createResponseForFailure(FAILED_TO_RUN_TASK, e.getLocalizedMessage(), securitySourceInput.getExecutionContext(), Collections.emptyList());
        } finally {
            result = finalizePolling(result, securitySourceInput, typeHelper, containerizedPluginMetaData);
        }
        return result;
    }

    /**
     * Each field comes from the execution context when an earlier poll stored it there; otherwise
     * it is derived, so the first call produces new names and later calls reuse them.
     */
    private <T extends PollableResult, V extends PollableInput> ContainerizedPluginMetaData initMetaFromContext(V inputs, String path, TypeHelper<T, V> typeHelper) {
        Map<String, String> executionContext = (inputs.getExecutionContext() == null) ? new HashMap<>() : inputs.getExecutionContext();
        String executionId = inputs.getExecutionId();
        String executorId = null;
        String taskInputReportLocation = null;
        // Only test-suite execution inputs carry an executor id and a report base path; for any
        // other input both stay null.
        if (inputs instanceof PluginTestSuitesExecutionInputs) {
            executorId = ((PluginTestSuitesExecutionInputs)inputs).getExecutorId();
            taskInputReportLocation =  ((PluginTestSuitesExecutionInputs)inputs).getReportBasePath();
        }
        logger.debug("Execution Id: [" + executionId + "]. Executor Id: [" + executorId + "]");
        String containerName = executionContext.get(CONTAINER_NAME_KEY);
        if (containerName == null) {
            // The executor id wins over the execution id when present: with executor id "E" and
            // execution id "X", the container name is built from "E".
            String containerExtension = (executorId != null) ? executorId : executionId;
            logger.debug("initMetaFromContext: creating container name [" + containerExtension + "]");
            containerName = kubernetesClientAdaptor.createContainerName(containerExtension);
        }
        logger.debug("Using container name: [" + containerName + "]");
        String serviceName = executionContext.get(SERVICE_NAME_KEY);
        if (serviceName == null) {
            // The service name is derived from the container name, so a newly created container
            // name always comes with a matching new service name.
            serviceName = kubernetesClientAdaptor.createServiceName(containerName);
        }
        // There is no fallback here; the service URL stays null whenever the context does not hold
        // one.
        String serviceUrl = executionContext.get(SERVICE_URL_KEY);
        String reportLocation = executionContext.get(CONTAINER_REPORT_LOCATION);
        if (reportLocation == null) {
            String containerArtifactVolume = kubernetesClientAdaptor.getContainerizedProperties().getContainerArtifactVolume();
            // The report base path from the input has its mount part swapped for the configured
            // artifact volume; for non-test-suite inputs the path passed in is null.
            reportLocation = ContainerizedClientAdaptor.Utils.replaceMountWithVolume(taskInputReportLocation, containerArtifactVolume);
            logger.debug("Report Location: [{}], Task Input Report Location: [{}], Container Artifact Volume: [{}].", reportLocation, taskInputReportLocation, containerArtifactVolume);
        }
        logger.debug("Report Location: [{}].", reportLocation);

        ContainerizedPluginMetaData containerizedPluginMetaData = new ContainerizedPluginMetaData(containerName, serviceUrl);
        containerizedPluginMetaData.setServiceName(serviceName);
        containerizedPluginMetaData.setReportLocation(reportLocation);
        containerizedPluginMetaData.setTaskInputReportLocation(taskInputReportLocation);
        containerizedPluginMetaData.setPath(path);
        containerizedPluginMetaData.setTenantId(inputs.getTenantId());
        // Hands the populated metadata to the inherited four-argument overload for any further
        // setup before it is returned.
        initMetaFromContext(inputs, path, typeHelper, containerizedPluginMetaData);
        logger.debug ("Containerized Plugin MetaData [{}].", containerizedPluginMetaData);
        return containerizedPluginMetaData;
    }

    /**
     * {@code updateContext} Update execution context with the information from containerized plugin metadata
     * @param result result (of a method in {@link ContainerizedKubernetesState}) that will be updated
     * @param containerizedPluginMetaData object containing metadata for the containerized plugin
     */
    @Override
    protected void updateContext(final PollableResult result, final ContainerizedPluginMetaData containerizedPluginMetaData) {
        // A result without a context gets a new map, so the puts below cannot fail on a null
        // context.
        if (result.getExecutionContext() == null) {
            result.setExecutionContext(new HashMap<>());
        }
        // Four of these keys (service URL, container name, service name and report location) are
        // exactly what initMetaFromContext reads back on the next poll; null metadata values are
        // stored as null entries.
        result.getExecutionContext().put(SERVICE_URL_KEY, containerizedPluginMetaData.getServiceUrl());
        result.getExecutionContext().put(CONTAINER_NAME_KEY, containerizedPluginMetaData.getContainerName());
        result.getExecutionContext().put(SERVICE_NAME_KEY, containerizedPluginMetaData.getServiceName());
        result.getExecutionContext().put(CONTAINER_REPORT_LOCATION, containerizedPluginMetaData.getReportLocation());
        result.getExecutionContext().put(TASK_INPUT_REPORT_LOCATION, containerizedPluginMetaData.getTaskInputReportLocation());
        super.updateContext(result, containerizedPluginMetaData);
    }

    /**
     * finalizePolling provides the final polling action for the service
     * Stop the running deployment and service when the status is in closing state
     * @param result result (of a method in {@link ContainerizedKubernetesState}) with polling status information
     * @param input An abstract POJO shared between Input model classes
     * @param typeHelper Helper class
     * @param containerizedPluginMetaData object containing metadata for the containerized plugin
     * @return the same result, or a failure result if an exception is thrown in this method
     */
    private <T extends PollableResult, V extends PollableInput> T finalizePolling(T result, V input, TypeHelper<T, V> typeHelper, ContainerizedPluginMetaData containerizedPluginMetaData) {
        // Any exception from logging, the closing-state check or the deletion is caught and
        // replaces the result with a failure, so this method itself does not throw.
        try {
            logger.debug("External Task execution status is [{}]", typeHelper.getExecutionStatus(result));
            if (ContainerizedUtils.isClosingState(input, result, typeHelper)) {
                // Cleanup happens only when the input and result together indicate a closing
                // state; while the task is still running, the deployment and service stay up for
                // the next poll.
                kubernetesClientAdaptor.deleteServiceAndDeploymentIfFinished(containerizedPluginMetaData, result);
            }
        } catch (Exception e) {
            result = typeHelper.createResponseForFailure(Constants.FAILED_TO_RUN_TASK, e.getLocalizedMessage(), input.getExecutionContext(), Collections.emptyList());
        }
        return result;

    }
}
