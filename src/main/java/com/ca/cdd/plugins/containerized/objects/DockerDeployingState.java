/*
 * Deployment step of the Docker chain. execute picks a report folder and a force-deploy flag from
 * the concrete input type, then calls deploy. deploy builds volume binds and deploys the image
 * through the adaptor, which returns the container's public port. From the host, that port and the
 * plugin's full name it composes the service URL. The port and URL are stored in the shared
 * metadata for the API-test state. The step then moves to the API-test state, writes its name to
 * the execution context and returns that state's result. A blank port or a malformed URL stops the
 * step with PluginErrorException.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.docker.DockerEngineClient;
import com.ca.cdd.plugins.containerized.exceptions.PluginErrorException;
import com.ca.cdd.plugins.containerized.services.DockerClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionInputs;
import com.github.dockerjava.api.model.Bind;

import io.fabric8.kubernetes.client.utils.URLUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerDeployingState extends ContainerizedDockerState {
  private static final Logger logger = LoggerFactory.getLogger(DockerDeployingState.class);
  private final ContainerizedStateEnum STATE= ContainerizedStateEnum.DEPLOYING;

  public DockerDeployingState(DockerClientAdaptor dockerClientAdaptor,DockerEngineClient dockerEngineClient,PollableInput input,
                              ContainerizedPluginMetaData containerizedPluginMetaData) {
    super(dockerClientAdaptor, dockerEngineClient,input, containerizedPluginMetaData);
  }

  @Override
  public ContainerizedStateEnum getState() {
    return STATE;
  }

  @Override
  public ContainerizedState next() {
    return new DockerApiTestState(dockerClientAdaptor, dockerEngineClient,input,containerizedPluginMetaData);
  }

  @Override
  public <T extends PollableResult, V extends PollableInput> T execute(TypeHelper<T, V> typeHelper) {
    // The report location stays null for inputs that are neither test-suite nor external-task
    // inputs, and getBinds receives that null.
    String htmlReportLocation = null;
    String logsLocation = Constants.LOGS_LOCATION;
    // The flag is true only in the last branch, so test-suite and external-task inputs deploy
    // without forcing.
    Boolean forceDeploy = false;
    if(input instanceof PluginTestSuitesExecutionInputs){
      htmlReportLocation = ((PluginTestSuitesExecutionInputs) input).getReportBasePath();
    }else if(input instanceof ExternalTaskInputs){
      // For external tasks, the report folder comes from the task property
      // "test_suite_result.report_home_folder".
      htmlReportLocation = ((ExternalTaskInputs)input).getTaskProperties().get("test_suite_result.report_home_folder");
    }else{
      // any other input type forces a fresh deployment
      forceDeploy = true;
    }
    // The tenant id is passed on so getBinds can build binds per tenant together with both
    // locations.
    return deploy(htmlReportLocation,logsLocation,forceDeploy,typeHelper,input.getTenantId());
  }

  @Override
  public <T extends PollableResult, V extends PollableInput> T generateResult(TypeHelper<T, V> typeHelper) {
    // The text reads "deploying image: " followed by the image name fixed at construction. 20f and
    // 3000L are handed to the TypeHelper as they are.
    return typeHelper.createResponseForRunning(STATE.message(), "deploying image: " + imageName, 20f, 3000L, executionContext);
  }

  private <T extends PollableResult, V extends PollableInput> T deploy(String htmlReportLocation, String
      logsLocation, Boolean forceDeploy,
                                                                       TypeHelper<T, V> typeHelper, String tenantId){
    // The binds are built first because deployImage needs them to create the container.
    List<Bind> binds = dockerClientAdaptor.getBinds(htmlReportLocation,logsLocation, tenantId);
    // The image name is read again from the same properties the constructor used, so it matches
    // the imageName field.
    String publicPort = dockerClientAdaptor.deployImage(dockerEngineClient, containerizedPluginMetaData.getContainerName(),  dockerClientAdaptor.getContainerizedProperties().getImageName(),binds,forceDeploy);
    // isBlank catches null, empty and whitespace-only ports alike. In each case nothing is written
    // to the metadata.
    if(StringUtils.isBlank(publicPort)) {
      logger.error("Docker public port not found");
      throw new PluginErrorException("Docker public port not found");
    }

    // The port is stored before the URL is built, so it stays set even when the URL step throws.
    containerizedPluginMetaData.setPort(publicPort);
    try {
      // The plugin's full name becomes the path under the root, so the service URL points at the
      // plugin's own context.
      String extension = URLUtils.join("/", dockerClientAdaptor.getContainerizedProperties().getPluginFullName(),"");
      // A non-numeric port makes Integer.valueOf throw NumberFormatException, which the
      // URISyntaxException catch below does not handle.
      URI serviceUrl = UrlUtils.buildUri(Constants.HTTP, containerizedPluginMetaData.getHostName(), Integer.valueOf(publicPort),extension, Collections.emptyMap());
      logger.debug("Service Url: {}; composed from: {}, {}, {}",
          serviceUrl.toASCIIString(),
          dockerClientAdaptor.getContainerizedProperties().getPluginFullName(), containerizedPluginMetaData.getHostName(), publicPort
      );
      // toASCIIString escapes any non-ASCII characters, so the stored URL is plain ASCII.
      containerizedPluginMetaData.setServiceUrl(serviceUrl.toASCIIString());
    } catch (URISyntaxException e) {
      // The URI failure is rethrown as PluginErrorException naming only the host, and the original
      // exception is not kept as its cause.
      throw new PluginErrorException("Failed to build url of service in host: " + containerizedPluginMetaData.getHostName());
    }

    logger.debug("Docker host is: '{}', port is: '{}'", containerizedPluginMetaData.getHostName(), containerizedPluginMetaData.getPort());


    // The API-test state's name is recorded before its result is built. The factory can then
    // resume at API_TEST from the context.
    ContainerizedState nextState = next();
    executionContext.put(Constants.STATE, nextState.getState().name());
    return nextState.generateResult(typeHelper);
  }


}
