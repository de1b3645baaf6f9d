/*
 * Runs long tasks (test execution, test import and vulnerability retrieval) inside a Docker
 * container across repeated polls, and carries the container details between polls in the
 * execution context map. Each entry point gets an engine client and rebuilds the container
 * metadata from the context through initMetaFromContext. It then picks a state object from the
 * context's state value and executes it. It writes the metadata back with updateContext, so the
 * next poll finds the same container, port, host, service URL and report location. finalizePolling
 * removes the container once the result reaches a closing state, and stopExecute stops the task
 * and then removes the container.
 */
package com.ca.cdd.plugins.containerized.services.impl;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.docker.DockerEngineClient;
import com.ca.cdd.plugins.containerized.docker.execptions.DockerImagePullException;
import com.ca.cdd.plugins.containerized.exceptions.PluginErrorException;
import com.ca.cdd.plugins.containerized.objects.ContainerizedDockerState;
import com.ca.cdd.plugins.containerized.objects.ContainerizedPluginMetaData;
import com.ca.cdd.plugins.containerized.objects.ContainerizedState;
import com.ca.cdd.plugins.containerized.objects.DockerRunningState;
import com.ca.cdd.plugins.containerized.services.AbstractContainerizedPollableService;
import com.ca.cdd.plugins.containerized.services.ContainerizedClientAdaptor;
import com.ca.cdd.plugins.containerized.services.DockerClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;
import com.ca.cdd.plugins.containerized.utils.ContainerizedUtils;
import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.github.dockerjava.api.model.Container;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerPollableServiceImpl extends AbstractContainerizedPollableService {

	private static final Logger logger = LoggerFactory.getLogger(DockerPollableServiceImpl.class);

	private static final String STATE = "state";

	private static final String CONTAINER_REMOVED = "Task was successfully stopped and container removed";

	/**
	 * Built from the same properties given to the superclass; it also supplies the image name,
	 * artifact volume and container port settings used below.
	 */
	private DockerClientAdaptor dockerClientAdaptor;

	public DockerPollableServiceImpl(ContainerizedProperties containerizedProperties) {
		super(containerizedProperties);

		dockerClientAdaptor = new DockerClientAdaptor(containerizedProperties);
	}

	@Override
	public <T extends PollableResult, V extends PollableInput> T startExecute(String path, V taskInputs,
			TypeHelper<T, V> typeHelper) {

		logger.debug("Entering run");
		// Inputs may carry no context on a first call; the empty map lets the lookups below return
		// null and fall back to derived values. This map is local and is not attached to the
		// inputs.
		Map<String, String> executionContext = (taskInputs.getExecutionContext() == null) ? new HashMap<String, String>()
				: taskInputs.getExecutionContext();

		// The host saved in the context by an earlier poll is passed, so later polls reach the
		// engine that runs the container; on a first call it is absent.
		DockerEngineClient dockerEngineClient = dockerClientAdaptor.getOrCreateDockerEngineClient(executionContext.get(Constants.CONTAINER_HOST_KEY), taskInputs.getExecutionId(), typeHelper.getExecutorId(taskInputs));

		T result = null;
		logger.debug("Test Suite Index Id: '{}', Test Suite Total: '{}'", typeHelper.getExecutionIndex(taskInputs), typeHelper.getNumberOfExecutions(taskInputs));
		ContainerizedPluginMetaData containerizedPluginMetaData = initMetaFromContext(dockerEngineClient, taskInputs, path, typeHelper);

		// The value saved under the state key chooses the state implementation for this poll; on a
		// first call it is absent.
		ContainerizedDockerState state = ContainerizedDockerState.createDockerContainerizedStateFromName(
				dockerClientAdaptor, dockerEngineClient, taskInputs, containerizedPluginMetaData, executionContext.get(Constants.STATE));
		logger.debug("State is '{}'", state);

		try {

			result = state.execute(typeHelper);
			// Runs only when execute returns normally, so the failure responses built in the catch
			// blocks carry no container details.
			updateContext(result, containerizedPluginMetaData);

		} catch (DockerImagePullException e) {

			// This branch returns from inside the catch. The finally block still runs and may
			// remove the container, but its reassignment of result does not change the value
			// already being returned.
			logger.error(Constants.FAILED_TO_PULL_IMAGE, e);
			return typeHelper
					.createResponseForFailure(Constants.FAILED_TO_PULL_IMAGE + ": " + dockerClientAdaptor.getContainerizedProperties().getImageName(), null,
							taskInputs.getExecutionContext(), Collections.emptyList());

		} catch (Exception e) {

			logger.error(Constants.FAILED_TO_RUN_TASK, e);
			// Other failures become a failure result that still passes through finalizePolling, so
			// the container is removed if that result counts as closing.
			result = typeHelper.createResponseForFailure(Constants.FAILED_TO_RUN_TASK, e.getLocalizedMessage(), taskInputs.getExecutionContext(), Collections
					.emptyList());

		} finally {

			// Runs after success and after the generic failure, and replaces the result with a
			// failure if the closing check or the removal throws.
			result = finalizePolling(result, taskInputs, typeHelper, dockerEngineClient, containerizedPluginMetaData);

		}

		return result;

	}

	@Override
	public <T extends PollableResult, V extends PollableInput> T stopExecute(String path, V taskInputs,
			TypeHelper<T, V> typeHelper) {

		logger.debug("Entering stop");
		// No host is passed here, unlike startExecute; the host kept in the metadata still comes
		// from the context through initMetaFromContext.
		DockerEngineClient dockerEngineClient = dockerClientAdaptor.getOrCreateDockerEngineClient(null, taskInputs.getExecutionId(), typeHelper.getExecutorId(taskInputs));

		Map<String, String> executionContext = (taskInputs.getExecutionContext() == null) ? new HashMap<String, String>() : taskInputs.getExecutionContext();
		ContainerizedPluginMetaData containerizedPluginMetaData = initMetaFromContext(dockerEngineClient, taskInputs, path, typeHelper);

		T result;
		try {
			logger.info("Removing a docker with container name [{}], port [{}]", containerizedPluginMetaData.getContainerName(), containerizedPluginMetaData
					.getPort());
			// A running-state object is built directly, whatever state the context records, and
			// asked to stop.
			result = new DockerRunningState(dockerClientAdaptor, dockerEngineClient, taskInputs, containerizedPluginMetaData).stop(typeHelper);
		} catch (Exception e) {
			result = typeHelper
					.createResponseForFailure(Constants.FAILED_TO_STOP_TASK, e.getLocalizedMessage(), taskInputs.getExecutionContext(), Collections.emptyList());
		} finally {
			// Removal runs even after a failed stop; if it throws, that exception is not caught
			// here and leaves the method in place of the result.
			dockerClientAdaptor.removeContainerByName(dockerEngineClient, containerizedPluginMetaData.getContainerName());
		}

		return result;
	}

	/**
	 * A report location saved in the context by an earlier poll wins. Otherwise the task input's
	 * report location is rewritten through replaceMountWithVolume with the configured container
	 * artifact volume.
	 */
	private <T extends PollableResult, V extends PollableInput> String getReportPath(V taskInputs, TypeHelper<T, V> typeHelper, Map<String, String> executionContext) {
		String taskInputReportLocation = typeHelper.getTaskInputReportLocation(taskInputs);
		String reportLocation = executionContext.get(Constants.CONTAINER_REPORT_LOCATION);
		if (reportLocation == null) {
			reportLocation = ContainerizedClientAdaptor.Utils.replaceMountWithVolume(taskInputReportLocation, dockerClientAdaptor.getContainerizedProperties().getContainerArtifactVolume());
		}

		return reportLocation;

	}

	@Override
	public <T extends PollableResult, V extends PollableInput> T doImportTests(String path, V testSourceInput,
			int maxResult, TypeHelper<T, V> typeHelper) throws Exception {

		logger.debug("Entering run");
		Map<String, String> executionContext = (testSourceInput.getExecutionContext() != null) ? testSourceInput.getExecutionContext()
				: new HashMap<String, String>();

		// Import and vulnerability runs pass no executor id to the engine client lookup, only the
		// saved host and the execution id.
		DockerEngineClient dockerEngineClient = dockerClientAdaptor.getOrCreateDockerEngineClient(executionContext.get(Constants.CONTAINER_HOST_KEY), testSourceInput.getExecutionId(), null);

		T result = null;

		ContainerizedPluginMetaData containerizedPluginMetaData = initMetaFromContext(dockerEngineClient, testSourceInput, path, typeHelper);

		ContainerizedState state = ContainerizedDockerState.createDockerContainerizedStateFromName(dockerClientAdaptor,
				dockerEngineClient, testSourceInput, containerizedPluginMetaData,
				executionContext.get(Constants.STATE));
		logger.debug("State is '{}'", state);

		try {

			result = state.execute(typeHelper);
			updateContext(result, containerizedPluginMetaData);

		} catch (PluginErrorException pe) {

			// A PluginErrorException becomes a failure result carrying its message, without the
			// error log written by the generic branch.
			result = typeHelper
					.createResponseForFailure(Constants.FAILED_TO_RUN_TASK, pe.getLocalizedMessage(), testSourceInput.getExecutionContext(), Collections
							.emptyList());

		} catch (DockerImagePullException e) {

			logger.error(Constants.FAILED_TO_PULL_IMAGE, e);
			return typeHelper
					.createResponseForFailure(Constants.FAILED_TO_PULL_IMAGE + ": " + dockerClientAdaptor.getContainerizedProperties().getImageName(), null,
							testSourceInput.getExecutionContext(), Collections.emptyList());

		} catch (Exception e) {

			logger.error(Constants.FAILED_TO_RUN_TASK, e);
			result = typeHelper.createResponseForFailure(Constants.FAILED_TO_RUN_TASK, e.getLocalizedMessage(), testSourceInput.getExecutionContext(), Collections
					.emptyList());

		} finally {

			result = finalizePolling(result, testSourceInput, typeHelper, dockerEngineClient, containerizedPluginMetaData);

		}

		return result;
	}

	@Override
	public <T extends PollableResult, V extends PollableInput> T doGetVulnerabilities(String path,
			V securitySourceInput, int maxResult, TypeHelper<T, V> typeHelper) throws Exception {

		logger.debug("Entering run");
		Map<String, String> executionContext = (securitySourceInput.getExecutionContext() != null) ? securitySourceInput.getExecutionContext()
				: new HashMap<String, String>();

		// Follows doImportTests step for step, including the separate PluginErrorException branch
		// and the early return on an image pull failure.
		DockerEngineClient dockerEngineClient = dockerClientAdaptor.getOrCreateDockerEngineClient(executionContext.get(Constants.CONTAINER_HOST_KEY), securitySourceInput.getExecutionId(), null);

		T result = null;

		ContainerizedPluginMetaData containerizedPluginMetaData = initMetaFromContext(dockerEngineClient, securitySourceInput, path, typeHelper);

		ContainerizedState state = ContainerizedDockerState.createDockerContainerizedStateFromName(dockerClientAdaptor, dockerEngineClient,
				securitySourceInput, containerizedPluginMetaData, executionContext.get(Constants.STATE));
		logger.debug("State is '{}'", state);

		try {

			result = state.execute(typeHelper);
			updateContext(result, containerizedPluginMetaData);

		} catch (PluginErrorException pe) {

			result = typeHelper.createResponseForFailure(Constants.FAILED_TO_RUN_TASK, pe.getLocalizedMessage(), securitySourceInput.getExecutionContext(),
					Collections.emptyList());

		} catch (DockerImagePullException e) {

			logger.error(Constants.FAILED_TO_PULL_IMAGE, e);
			return typeHelper
					.createResponseForFailure(Constants.FAILED_TO_PULL_IMAGE + ": " + dockerClientAdaptor.getContainerizedProperties().getImageName(), null,
							securitySourceInput.getExecutionContext(), Collections.emptyList());

		} catch (Exception e) {

			logger.error(Constants.FAILED_TO_RUN_TASK, e);
			result = typeHelper.createResponseForFailure(Constants.FAILED_TO_RUN_TASK, e.getLocalizedMessage(), securitySourceInput.getExecutionContext(),
					Collections.emptyList());

		} finally {

			result = finalizePolling(result, securitySourceInput, typeHelper, dockerEngineClient, containerizedPluginMetaData);

		}

		return result;
	}

	/**
	 * Removes the container only when ContainerizedUtils.isClosingState judges the input and
	 * result to be final, so the container keeps running between intermediate polls. Any exception
	 * from that check or from the removal replaces the result with a FAILED_TO_RUN_TASK failure
	 * and is not thrown.
	 */
	private <T extends PollableResult, V extends PollableInput> T finalizePolling(T result, V input, TypeHelper<T, V> typeHelper, DockerEngineClient dockerEngineClient, ContainerizedPluginMetaData containerizedPluginMetaData) {
		try {
			if (ContainerizedUtils.isClosingState(input, result, typeHelper)) {
				logger.info("Removing a docker with container name [{}], port [{}] from host [{}]", containerizedPluginMetaData.getContainerName(), containerizedPluginMetaData
						.getPort(), containerizedPluginMetaData.getHostName());
				dockerClientAdaptor.removeContainerByName(dockerEngineClient, containerizedPluginMetaData.getContainerName());
			}
		} catch (Exception e) {
			result = typeHelper
					.createResponseForFailure(Constants.FAILED_TO_RUN_TASK, e.getLocalizedMessage(), input.getExecutionContext(), Collections
							.emptyList());
		}
		return result;
	}

	@Override
	protected void updateContext(PollableResult result, ContainerizedPluginMetaData metaData) {
		// A context map is created and attached when the result has none, so the keys below have
		// somewhere to go. The five keys written are the ones that initMetaFromContext and
		// getReportPath read back, so the next poll skips the name derivation, the port lookup and
		// the host lookup. The superclass then adds its own entries.
		Map<String, String> ctx = result.getExecutionContext();
		if (ctx == null) {
			ctx = new HashMap<>();
			result.setExecutionContext(ctx);
		}
		ctx.put(Constants.SERVICE_URL_KEY, metaData.getServiceUrl());
		ctx.put(Constants.CONTAINER_NAME_KEY, metaData.getContainerName());
		ctx.put(Constants.CONTAINER_PORT_NUMBER_KEY, metaData.getPort());
		ctx.put(Constants.CONTAINER_HOST_KEY, metaData.getHostName());
		ctx.put(Constants.CONTAINER_REPORT_LOCATION, metaData.getReportLocation());

		super.updateContext(result, metaData);
	}

	/**
	 * Builds the container metadata, taking values saved in the context first and deriving only
	 * the ones that are missing.
	 */
	private <T extends PollableResult, V extends PollableInput> ContainerizedPluginMetaData initMetaFromContext(DockerEngineClient dockerEngineClient, V inputs, String path, TypeHelper<T, V> typeHelper) {

		Map<String, String> executionContext = (inputs.getExecutionContext() == null) ? new HashMap<String, String>() : inputs.getExecutionContext();
		String executionId = inputs.getExecutionId();
		String executorId = typeHelper.getExecutorId(inputs);
		logger.debug("Execution Id: [" + executionId + "]. Executor Id: [" + executorId + "]");

		String containerName = executionContext.get(Constants.CONTAINER_NAME_KEY);

		if (containerName == null) {
			// Example: with no saved name, a null executor id and the execution id "e1", the name
			// is built from "e1". When an executor id is set it is used instead, so different
			// executor ids yield names from different extensions.
			String containerExtension = (executorId != null) ? executorId : executionId;
			logger.debug("initMetaFromContext: creating container name [" + containerExtension + "]");
			containerName = dockerClientAdaptor.createContainerName(containerExtension);
		}

		String publicPort = executionContext.get(Constants.CONTAINER_PORT_NUMBER_KEY);

		// The public port is asked from Docker only when none is saved; it is looked up on the
		// named container for the configured container port.
		if (publicPort == null && containerName != null) {
			final Container container = dockerClientAdaptor.getContainerByName(dockerEngineClient, containerName);
			publicPort = dockerClientAdaptor.getContainerPort(dockerEngineClient, container, dockerClientAdaptor.getContainerizedProperties().getContainerPort());
		}
		String dockerHost = executionContext.get(Constants.CONTAINER_HOST_KEY);
		if (dockerHost == null) {
			dockerHost = dockerClientAdaptor.getHostName(dockerEngineClient);
		}

		// The service URL is taken only from the context and may be null here, because it is not
		// derived.
		String serviceUrl = executionContext.get(Constants.SERVICE_URL_KEY);

		ContainerizedPluginMetaData containerizedPluginMetaData = new ContainerizedPluginMetaData(dockerHost, publicPort, containerName, serviceUrl);
		containerizedPluginMetaData.setPath(path);

		// The inherited overload fills further metadata from the inputs and path; the report
		// location is set after it.
		initMetaFromContext(inputs, path, typeHelper, containerizedPluginMetaData);
		String reportLocation = getReportPath(inputs, typeHelper, executionContext);
		containerizedPluginMetaData.setReportLocation(reportLocation);

		logger.debug("ContainerizedPluginMetaData is " + containerizedPluginMetaData);

		return containerizedPluginMetaData;
	}
}
