/*
 * Integration tests against the webapp that Webapp starts. One test checks that deployment created
 * the log folder and that a malformed plugin name in the URL gets a 400 with a JSON error body.
 * The other appends an image name to the live settings file and repeats a task request until an
 * answer shows the new value, with no restart.
 */
package com.ca.cdd.plugins.containerized;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The webapp deploys, sees settings changes, and answers plugin errors with 400.
 */
public class StartIT {

    @Test
    public void deploysAndAnswersAnInvalidPluginNameWith400() throws Exception {
        // The name bad-name lacks the cdd- prefix and -plugin suffix, so the request is answered
        // with an error body instead of a manifest.
        HttpResponse<byte[]> response = Webapp.get("bad-name/manifest.json");

        assertTrue(new File(Webapp.home(), "logs/containerized").isDirectory());
        assertEquals(400, response.statusCode());
        JsonNode error = Webapp.mapper.readTree(response.body());
        assertEquals("UNEXPECTED", error.path("errorCode").asText());
        assertTrue(error.path("message").asText(), error.path("message").asText().contains("[bad-name] is invalid"));
    }

    @Test
    public void aChangedSettingReachesTheNextRequest() throws Exception {
        String path = "cdd-late-plugin/api/tasks/deploy?action=execute";
        JsonNode before = Webapp.post(path, task());
        // Before the image setting is added, the task fails at an earlier step.
        assertEquals("Failed to run task", before.path("status").asText());

        Webapp.addSettings("late.container.image_name=plugins/cdd-late-plugin:2.0");
        JsonNode after = before;
        // The change is picked up asynchronously, so the request is retried up to 50 times at 200
        // ms intervals (about 10 s) while the old status persists.
        for (int i = 0; i < 50 && after.path("status").asText().equals("Failed to run task"); i++) {
            Thread.sleep(200);
            after = Webapp.post(path, task());
        }
        // The status now names the image from the appended line, which shows that a later request
        // read the new setting.
        assertEquals("Failed to pull image: plugins/cdd-late-plugin:2.0", after.path("status").asText());
    }

    private static ObjectNode task() {
        ObjectNode input = Webapp.input("late");
        // taskProperties is sent as an empty object, not left out.
        input.putObject("taskProperties");
        return input;
    }
}
