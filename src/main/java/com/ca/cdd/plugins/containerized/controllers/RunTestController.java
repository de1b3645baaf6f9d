/*
 * Runs a named task for a plugin. The plugin name picks a ContainerizedPollableService, and the
 * task name becomes an "/api/tasks/<task>" path. The optional "action" query value, the body and a
 * new ExternalTaskTypeHelper go to execute. Its ExternalTaskResult is returned as JSON.
 */
package com.ca.cdd.plugins.containerized.controllers;

import com.ca.cdd.plugins.containerized.services.ContainerizedPollableService;
import com.ca.cdd.plugins.containerized.services.ServiceFactory;
import com.ca.cdd.plugins.containerized.utils.ExternalTaskTypeHelper;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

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
import static com.ca.cdd.plugins.containerized.Constants.PLUGIN_NAME_PATH_PARAMETER;
import static com.ca.cdd.plugins.containerized.Constants.TASK_NAME_PATH_PARAMETER;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * Full route is "/plugins/{plugin_name}/api/tasks/{task_name}", because the "/plugins" root comes
 * from the application class.
 */
@Path("{" + PLUGIN_NAME_PATH_PARAMETER + "}/api/tasks")
public class RunTestController {

    private static final Logger logger = LoggerFactory.getLogger(RunTestController.class);
    private ContainerizedPollableService service;

    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @Path("/{" + TASK_NAME_PATH_PARAMETER + "}")
    public ExternalTaskResult task(ExternalTaskInputs taskInputs,
                                   @PathParam(TASK_NAME_PATH_PARAMETER) String taskName,
                                   @PathParam(PLUGIN_NAME_PATH_PARAMETER) String pluginName,
                                   @QueryParam("action") String action) {
        // action comes from an optional query parameter, so it is null when the request leaves it
        // out, and null is passed on to execute.
        logger.debug("Executing task. action is " + action);
        // For task "deploy" this builds "/api/tasks/deploy"; the plugin name is not part of the
        // forwarded path.
        String path = URLUtils.join("/", API, "tasks", taskName);
        service = ServiceFactory.getContainerizedService(pluginName);
        // A new helper is built per call and handed to the service alongside the path and inputs.
        ExternalTaskTypeHelper externalTaskTypeHelper = new ExternalTaskTypeHelper();
        return service.execute(action, path, taskInputs, externalTaskTypeHelper);
    }
}
