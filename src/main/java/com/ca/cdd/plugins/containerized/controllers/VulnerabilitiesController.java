/*
 * Returns vulnerabilities from a named security source of a plugin. The plugin name picks a
 * ContainerizedPollableService, and the source name is appended to "/api/security-sources".
 * Together with the request body, the max_results value and a new PluginSecuritySourceTypeHelper,
 * that path goes to getVulnerabilities, whose response is returned as JSON.
 */
package com.ca.cdd.plugins.containerized.controllers;

import com.ca.cdd.plugins.containerized.services.ContainerizedPollableService;
import com.ca.cdd.plugins.containerized.services.ServiceFactory;
import com.ca.cdd.plugins.containerized.utils.PluginSecuritySourceTypeHelper;
import com.ca.rp.plugins.dto.model.security_source.PluginSecuritySourceInput;
import com.ca.rp.plugins.dto.model.security_source.PluginSecuritySourceResponse;

import io.fabric8.kubernetes.client.utils.URLUtils;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.plugins.containerized.Constants.API;
import static com.ca.cdd.plugins.containerized.Constants.MAX_RESULTS;
import static com.ca.cdd.plugins.containerized.Constants.PLUGIN_NAME_PATH_PARAMETER;
import static com.ca.cdd.plugins.containerized.Constants.SECURITY_SOURCE_NAME_PATH_PARAMETER;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * Full route is "/plugins/{plugin_name}/api/security-sources/{security_source_name}".
 */
@Path(value = "{" + PLUGIN_NAME_PATH_PARAMETER + "}/api/security-sources")
public class VulnerabilitiesController {

  private static final Logger logger = LoggerFactory.getLogger(VulnerabilitiesController.class);
  /**
   * Evaluates to "/api/security-sources" and is the base for the forwarded path.
   */
  private final String SECURITY_SOURCE_PATH = URLUtils.join("/", API, "security-sources");
  /**
   * Reassigned on every request before use, so it holds only the service for the latest plugin
   * name.
   */
  private ContainerizedPollableService service;

  @POST
  @Path(value = "/{" + SECURITY_SOURCE_NAME_PATH_PARAMETER + "}")
  @Consumes(APPLICATION_JSON)
  @Produces(APPLICATION_JSON)
  public PluginSecuritySourceResponse getVulnerabilities(PluginSecuritySourceInput securitySourceInput,
                                                         @PathParam(PLUGIN_NAME_PATH_PARAMETER) String pluginName,
                                                         @PathParam(SECURITY_SOURCE_NAME_PATH_PARAMETER) String securitySourceName,
                                                         @QueryParam(MAX_RESULTS) int maxResult)
      throws Exception {

    // The plugin name only selects the service; it does not appear in the path sent on.
    service = ServiceFactory.getContainerizedService(pluginName);
    // The helper is created per call and tells the service which response type to build.
    PluginSecuritySourceTypeHelper helper = new PluginSecuritySourceTypeHelper();
    logger.info("Getting items for security-source...");
    // For source "scanner" the path is "/api/security-sources/scanner". Because maxResult is a
    // primitive int, a request without max_results passes 0.
    return service.getVulnerabilities(URLUtils.join(SECURITY_SOURCE_PATH, securitySourceName), securitySourceInput, maxResult ,helper);
  }
}
