/*
 * Image-download step of the Docker chain. Each execute asks the adaptor to pull the image and
 * gets back a status. Until that status is final, the successor is a fresh downloading state, so
 * repeated calls keep pulling. Once it is final, the successor is a deploying state. Either way,
 * the successor's name goes into the execution context and its result is returned.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.docker.DockerEngineClient;
import com.ca.cdd.plugins.containerized.docker.ImageDownloadStatus;
import com.ca.cdd.plugins.containerized.services.DockerClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerDownloadingState extends ContainerizedDockerState {
  private static final Logger logger = LoggerFactory.getLogger(DockerDownloadingState.class);
  private final ContainerizedStateEnum STATE= ContainerizedStateEnum.DOWNLOADING;

  public DockerDownloadingState(DockerClientAdaptor dockerClientAdaptor, DockerEngineClient dockerEngineClient,PollableInput input,
                                ContainerizedPluginMetaData containerizedPluginMetaData) {
    super(dockerClientAdaptor, dockerEngineClient, input,containerizedPluginMetaData);
  }

  @Override
  public ContainerizedStateEnum getState() {
    return STATE;
  }

  @Override
  public ContainerizedState next() {
    return new DockerDeployingState(dockerClientAdaptor, dockerEngineClient,input,containerizedPluginMetaData);
  }

  @Override
  public <T extends PollableResult, V extends PollableInput> T execute(TypeHelper<T, V> typeHelper) {
    return downloadImage(typeHelper);
  }

  @Override
  public <T extends PollableResult, V extends PollableInput> T generateResult(TypeHelper<T, V> typeHelper) {
    // The text reads "downloading image: " followed by the image name. 12F and 3000L are passed
    // through unchanged.
    return typeHelper.createResponseForRunning(STATE.message(), "downloading image: "+imageName, 12F, 3000L, executionContext);
  }


  private <T extends PollableResult, V extends PollableInput> T downloadImage(TypeHelper<T, V> typeHelper){

    // Each call pulls again and learns the progress only from the returned status, so this state
    // keeps nothing between polls.
    ImageDownloadStatus imageDownloadStatus = dockerClientAdaptor.pullImage(dockerEngineClient);

    ContainerizedState nextState;
    // Only isFinalState decides the branch. While it is false, the stored name stays DOWNLOADING.
    if(!imageDownloadStatus.getState().isFinalState()){
      // A fresh instance with the same collaborators and context, so the reported result is this
      // step's again.
      nextState = new DockerDownloadingState(dockerClientAdaptor, dockerEngineClient,input,containerizedPluginMetaData);

    }else{
      logger.debug("Image pulled successfully. now creating the docker container");
      nextState = next();

    }

    // Written on both branches, so the context always holds the name of the state to rebuild,
    // DOWNLOADING or DEPLOYING.
    executionContext.put(Constants.STATE, nextState.getState().name());
    return nextState.generateResult(typeHelper);
  }


}
