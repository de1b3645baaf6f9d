/*
 * API-readiness step of the Docker chain. execute asks the adaptor to validate the service URL
 * that the deploying state stored in the shared metadata. If that call returns without throwing,
 * the successor, a running state, is built. Its name goes into the execution context, and its
 * result is returned. generateResult reports this step with the service URL in the text.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.docker.DockerEngineClient;
import com.ca.cdd.plugins.containerized.services.DockerClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerApiTestState extends ContainerizedDockerState {
  private static final Logger logger = LoggerFactory.getLogger(DockerApiTestState.class);
  /**
   * An instance field, not a static one, though it holds the same constant in every instance.
   */
  private final ContainerizedStateEnum STATE= ContainerizedStateEnum.API_TEST;

  public DockerApiTestState(DockerClientAdaptor dockerClientAdaptor,
                            DockerEngineClient dockerEngineClient,
                            PollableInput input,ContainerizedPluginMetaData containerizedPluginMetaData) {
    super(dockerClientAdaptor, dockerEngineClient, input,containerizedPluginMetaData);
  }

  @Override
  public ContainerizedStateEnum getState() {
    return STATE;
  }

  @Override
  public ContainerizedState next() {
    return new DockerRunningState(dockerClientAdaptor, dockerEngineClient, input,containerizedPluginMetaData);
  }

  @Override
  public <T extends PollableResult, V extends PollableInput> T execute(TypeHelper<T, V> typeHelper) {
    return validateAPIReadiness(typeHelper);
  }

  @Override
  public <T extends PollableResult, V extends PollableInput> T generateResult(TypeHelper<T, V> typeHelper) {
    // The text reads, for example, "API Readiness Check: " followed by the stored service URL. 30F
    // and 3000L are passed through unchanged to the TypeHelper.
    return typeHelper.createResponseForRunning(STATE.message(), ContainerizedStateEnum.API_TEST.message()+ ": "+containerizedPluginMetaData.getServiceUrl(), 30F, 3000L, executionContext);
  }

  private <T extends PollableResult, V extends PollableInput> T validateAPIReadiness(TypeHelper<T, V> typeHelper){
    logger.debug("Validating API Readiness");

    // Any exception from validation propagates from here, so the context is not updated and the
    // state does not advance.
    dockerClientAdaptor.validatingAPIReadiness(containerizedPluginMetaData.getServiceUrl());


    // The successor's name is stored before its result is built, so
    // createDockerContainerizedStateFromName given that name rebuilds DockerRunningState.
    ContainerizedState nextState = next();
    executionContext.put(Constants.STATE, nextState.getState().name());
    return nextState.generateResult(typeHelper);
  }
}
