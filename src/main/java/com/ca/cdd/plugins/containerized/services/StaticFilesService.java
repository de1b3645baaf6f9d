/*
 * Contract for serving a plugin's manifest as JSON and its icons as responses.
 */
package com.ca.cdd.plugins.containerized.services;

import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

public interface StaticFilesService {

    JSONObject getManifest(String pluginManifestName) throws Exception;

    Response getIcon(String iconName) throws Exception;
}
