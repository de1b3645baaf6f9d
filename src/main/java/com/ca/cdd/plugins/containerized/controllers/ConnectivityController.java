/*
 * Handles connectivity-test requests for a plugin. The plugin name from the URL picks a
 * ConnectivityService, and the connectivity name is turned into an "/api/connectivity-tests/..."
 * path. The request body goes with that path to the service, and the service's result is returned
 * as JSON.
 */
package com.ca.cdd.plugins.containerized.controllers;

import com.ca.cdd.plugins.containerized.services.ConnectivityService;
import com.ca.cdd.plugins.containerized.services.ServiceFactory;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import io.fabric8.kubernetes.client.utils.URLUtils;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import static com.ca.cdd.plugins.containerized.Constants.API;
import static com.ca.cdd.plugins.containerized.Constants.CONNECTIVITY_TEST;
import static com.ca.cdd.plugins.containerized.Constants.CONNECTIVITY_TESTS;
import static com.ca.cdd.plugins.containerized.Constants.CONNECTIVITY_TESTS_ENTITY_PATH;
import static com.ca.cdd.plugins.containerized.Constants.CONNECTIVITY_TESTS_PATH_PARAMETER;
import static com.ca.cdd.plugins.containerized.Constants.PLUGIN_NAME_PATH_PARAMETER;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * With the "/plugins" application root the full route is
 * "/plugins/{plugin_name}/api/connectivity-tests/{connectivity}".
 */
@Path(CONNECTIVITY_TESTS_ENTITY_PATH)
public class ConnectivityController {
    private ConnectivityService service;

    @POST
    @Path(CONNECTIVITY_TEST)
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public ConnectivityResult connect(ConnectivityInput connectivityInput,
                                      @PathParam(CONNECTIVITY_TESTS_PATH_PARAMETER) String connectivity,
                                      @PathParam(PLUGIN_NAME_PATH_PARAMETER) String pluginName) {
        // The service is looked up again on every request and stored in the instance field,
        // replacing any earlier value.
        service = ServiceFactory.getConnectivityService(pluginName);
        // For connectivity "ping" this gives "/api/connectivity-tests/ping", the service-side
        // path, without the plugin name segment.
        String connectivityPath = URLUtils.join("/", API, CONNECTIVITY_TESTS, connectivity);
        return service.testConnectivity(connectivityInput, connectivityPath);
    }
}
