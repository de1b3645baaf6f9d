/*
 * Serves a plugin's static files. JSON manifests are sent back as a JSONObject, and image files as
 * a raw Response. Both methods get a StaticFilesService for the plugin name in the URL and pass it
 * only the file name.
 */
package com.ca.cdd.plugins.containerized.controllers;

import com.ca.cdd.plugins.containerized.services.ServiceFactory;
import com.ca.cdd.plugins.containerized.services.StaticFilesService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.plugins.containerized.Constants.PLUGIN_NAME_PATH_PARAMETER;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("{" + PLUGIN_NAME_PATH_PARAMETER + "}")
public class StaticFilesController {

  private static final Logger logger = LoggerFactory.getLogger(StaticFilesController.class);

  @GET
  @Path("/{manifest_name: .*.(json)}")
  @Produces(APPLICATION_JSON)
  public JSONObject getManifest(@PathParam("manifest_name") String manifest, @PathParam(PLUGIN_NAME_PATH_PARAMETER) String pluginName) throws Exception {
    // Only the file name goes to the service; the plugin name is used solely to choose which
    // service handles it.
    StaticFilesService staticFilesService = ServiceFactory.getStaticFileService(pluginName);
    logger.debug("Getting manifest for plugin: '{}'", pluginName);
    return staticFilesService.getManifest(manifest);
  }

  /**
   * Matches svg, jpg, gif and png file names; getIcon builds the whole Response, including its
   * content type.
   */
  @GET
  @Path("/{file_name: .*.(svg|jpg|gif|png)}")
  public Response getImage(@PathParam("file_name") String fileName,  @PathParam(PLUGIN_NAME_PATH_PARAMETER) String pluginName) throws Exception {
    StaticFilesService staticFilesService = ServiceFactory.getStaticFileService(pluginName);
    logger.debug("Getting icon for plugin: '{}'", pluginName);
    return staticFilesService.getIcon(fileName);
  }

}
