/*
 * Handles test-source requests for a plugin on two routes. One imports test suites and the other
 * runs them. Each looks up a ContainerizedPollableService by plugin name and builds a service path
 * under "/api/test-sources/<name>". It then calls importTests or execute with a new type helper
 * for that response type. Both calls store the service in the same instance field before use.
 */
package com.ca.cdd.plugins.containerized.controllers;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.services.ContainerizedPollableService;
import com.ca.cdd.plugins.containerized.services.ServiceFactory;
import com.ca.cdd.plugins.containerized.utils.ExternalTestSourceTypeHelper;
import com.ca.cdd.plugins.containerized.utils.PluginTestSuitesExecutionTypeHelper;
import com.ca.rp.plugins.dto.model.ExternalTestSourceInput;
import com.ca.rp.plugins.dto.model.ExternalTestSourceResponse;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionInputs;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionResult;

import io.fabric8.kubernetes.client.utils.URLUtils;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.plugins.containerized.Constants.API;
import static com.ca.cdd.plugins.containerized.Constants.MAX_RESULTS;
import static com.ca.cdd.plugins.containerized.Constants.PLUGIN_NAME_PATH_PARAMETER;
import static com.ca.cdd.plugins.containerized.Constants.TEST_SOURCE_NAME_PATH_PARAMETER;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * Full route base is "/plugins/{plugin_name}/api/test-sources".
 */
@Path(value = "{" + PLUGIN_NAME_PATH_PARAMETER + "}/api/test-sources")
public class TestSuiteController {

  private static final Logger logger = LoggerFactory.getLogger(TestSuiteController.class);
  /**
   * Evaluates to "/api/test-sources"; it is an instance field, so it is recomputed for each
   * controller instance.
   */
  private final String TEST_SOURCE_PATH = URLUtils.join("/", API, "test-sources");
  /**
   * Overwritten by every request handler before use, so it holds only the service looked up by the
   * latest call.
   */
  private ContainerizedPollableService service;

    @POST
    @Path(value = "/{" + TEST_SOURCE_NAME_PATH_PARAMETER + "}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public ExternalTestSourceResponse importTestSuites(ExternalTestSourceInput testSourceInput,
                                                       @PathParam(PLUGIN_NAME_PATH_PARAMETER) String pluginName,
                                                       @PathParam(TEST_SOURCE_NAME_PATH_PARAMETER) String testSourceName,
                                                       @QueryParam(MAX_RESULTS) int maxResult) throws Exception {
        // The plugin name is used only for the lookup and is left out of the forwarded path.
        service = ServiceFactory.getContainerizedService(pluginName);
        ExternalTestSourceTypeHelper externalTestSourceTypeHelper = new ExternalTestSourceTypeHelper();
        // For test source "junit" the path is "/api/test-sources/junit". maxResult is a primitive
        // int, so a missing max_results query parameter arrives as 0 and is passed through
        // unchanged.
        return service.importTests(URLUtils.join(TEST_SOURCE_PATH, testSourceName) ,testSourceInput, maxResult ,externalTestSourceTypeHelper);
    }

  /**
   * The trailing "/test" segment keeps this route apart from the import route on the same
   * test-source name.
   */
  @POST
  @Path(value = "/{" + Constants.TEST_SOURCE_NAME_PATH_PARAMETER + "}/test")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public PluginTestSuitesExecutionResult execute(PluginTestSuitesExecutionInputs taskInputs,
                                                 @PathParam(Constants.TEST_SOURCE_NAME_PATH_PARAMETER) String testSourceName,
                                                 @PathParam(Constants.PLUGIN_NAME_PATH_PARAMETER) String pluginName,
                                                 @QueryParam("action") String action) throws Exception {

    // The lookup comes before the path is built and the helper created, so a failing lookup fails
    // the request before anything else runs.
    service = ServiceFactory.getContainerizedService(pluginName);

    logger.debug("Executing test-source. action is " + action);
    // The execution helper differs from the import helper, matching the
    // PluginTestSuitesExecutionResult this route returns.
    PluginTestSuitesExecutionTypeHelper pluginTestSuitesExecutionTypeHelper = new PluginTestSuitesExecutionTypeHelper();
    // Builds "/api/test-sources/junit/test" for "junit".
    return service.execute(action, URLUtils.join(TEST_SOURCE_PATH, testSourceName, "test"), taskInputs, pluginTestSuitesExecutionTypeHelper);
  }
}
