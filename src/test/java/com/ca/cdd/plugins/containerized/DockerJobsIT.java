/*
 * Drives the deployed webapp over HTTP for a plugin run as Docker containers, through Webapp's
 * get, post and poll, and then reads the engine's container list. Most tests end by asserting that
 * no container is left, so each request path must remove what it started. The test-suite execution
 * test instead shows one container kept between two executors until the last one finishes. Some
 * tests feed the execution context of one answer into the next request by hand.
 */
package com.ca.cdd.plugins.containerized;

import com.ca.cdd.plugins.containerized.standins.StandInDockerEngine;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Manifest, icon, connectivity, tasks, test suites and vulnerabilities for a plugin on the
 * (stand-in) Docker engine, by HTTP on the deployed webapp.
 */
public class DockerJobsIT {
    private static final String PLUGIN = "cdd-demo-plugin/";
    /**
     * Icon cache folder for the demo plugin; tests delete it first so the icon cannot come from
     * the cache.
     */
    private static final File ICONS = new File(System.getProperty("java.io.tmpdir"), "cdd-plugin-icons/demo");

    @Test
    public void manifestRunsAContainerAndCachesTheIcon() throws Exception {
        FileUtils.deleteDirectory(ICONS);

        HttpResponse<byte[]> response = Webapp.get(PLUGIN + "manifest.json");

        assertEquals(200, response.statusCode());
        JsonNode manifest = Webapp.mapper.readTree(response.body());
        assertEquals("cdd-demo-plugin", manifest.path("name").asText());
        // The manifest request also caches the icon, and the container it ran is gone afterwards.
        assertTrue(new File(ICONS, "icon.png").isFile());
        assertTrue(containerNames().isEmpty());
    }

    @Test
    public void iconComesFromAFreshContainerThenFromTheCache() throws Exception {
        FileUtils.deleteDirectory(ICONS);

        HttpResponse<byte[]> fresh = Webapp.get(PLUGIN + "icon.png");
        assertEquals(200, fresh.statusCode());
        assertEquals("image/png", fresh.headers().firstValue("Content-Type").orElse(""));
        assertTrue(new File(ICONS, "icon.png").isFile());

        byte[] marker = "cached".getBytes();
        // Overwriting the cached file with marker bytes shows that the second request is served
        // from the cache and not from a container.
        FileUtils.writeByteArrayToFile(new File(ICONS, "icon.png"), marker);
        assertArrayEquals(marker, Webapp.get(PLUGIN + "icon.png").body());

        // An unknown icon name is answered with HTTP 400.
        assertEquals(400, Webapp.get(PLUGIN + "missing.png").statusCode());
        assertTrue(containerNames().isEmpty());
    }

    @Test
    public void connectivityTestAnswersThePluginsVerdict() throws Exception {
        Webapp.assertConnectivityVerdicts(PLUGIN);
        assertTrue(containerNames().isEmpty());
    }

    @Test
    public void taskWalksTheStatesToThePluginsResultAndRemovesItsContainer() throws Exception {
        ObjectNode input = Webapp.input("task");
        // The Cyrillic codename checks that non-ASCII text survives the round trip; the plugin
        // upper-cases both properties.
        input.putObject("taskProperties").put("version", "v1").put("codename", "жук");

        List<JsonNode> answers = Webapp.poll(PLUGIN + "api/tasks/deploy?action=execute", input);

        // The first four answers carry these states in order, and the last answer holds the final
        // status.
        assertEquals(List.of("DEPLOYING", "API_TEST", "RUNNING", "RUNNING"), answers.stream().limit(4)
                .map(a -> a.path("executionContext").path("containerized state").asText()).collect(Collectors.toList()));
        JsonNode last = answers.get(answers.size() - 1);
        assertEquals("FINISHED", last.path("executionStatus").asText());
        assertEquals("V1", last.path("outSystemParameters").path("deploy.version").asText());
        assertEquals("ЖУК", last.path("outSystemParameters").path("deploy.codename").asText());
        assertTrue(containerNames().isEmpty());
        // Running a task for tenant t1 leaves its shared artifacts folder under the webapp's home.
        assertTrue(new File(Webapp.home(), "artifacts/t1/shared").isDirectory());
    }

    @Test
    public void createdContainerBindsTheTenantsArtifactVolumes() throws Exception {
        ObjectNode input = Webapp.input("binds");
        input.putObject("taskProperties");
        String path = PLUGIN + "api/tasks/deploy?action=execute";
        // Two execute steps, each sent with the context the previous one returned, are enough for
        // the container to exist and be named in the context.
        input.set("executionContext", Webapp.post(path, input).get("executionContext"));
        input.set("executionContext", Webapp.post(path, input).get("executionContext"));
        String name = input.path("executionContext").path("container name").asText();

        StandInDockerEngine.Container container = Webapp.standIns().engine.getContainers().stream()
                .filter(c -> c.name.equals(name)).findFirst().orElseThrow();
        // Binds is read as JSON text from the configuration the engine received, and must map the
        // tenant's shared folder under /opt/cdd to /plugin/shared.
        String binds = container.config.path("HostConfig").path("Binds").toString();
        assertTrue(binds, binds.contains("/opt/cdd/artifacts/t1/shared:/plugin/shared"));

        // Stop, sent with that context, answers Stopped and removes the container by its name.
        JsonNode stopped = Webapp.post(PLUGIN + "api/tasks/deploy?action=stop", input);
        assertEquals("Stopped", stopped.path("status").asText());
        assertFalse(containerNames().contains(name));
    }

    @Test
    public void unknownActionAndUnpullableImageFail() throws Exception {
        ObjectNode input = Webapp.input("fail");
        input.putObject("taskProperties");

        // The pause action comes back as status Unknown Action instead of an HTTP error.
        assertEquals("Unknown Action", Webapp.post(PLUGIN + "api/tasks/deploy?action=pause", input).path("status").asText());
        // A plugin whose image cannot be pulled fails with the image name and tag in the status.
        assertEquals("Failed to pull image: plugins/cdd-missing-plugin:1.0",
                Webapp.post("cdd-missing-plugin/api/tasks/deploy?action=execute", input).path("status").asText());
    }

    @Test
    public void pluginErrorAnswerBecomesAFailureWithItsText() throws Exception {
        ObjectNode input = Webapp.input("noprops");
        input.putObject("taskProperties");

        List<JsonNode> answers = Webapp.poll(PLUGIN + "api/tasks/deploy?action=execute", input);

        JsonNode last = answers.get(answers.size() - 1);
        assertEquals("Failed to run task", last.path("status").asText());
        // The plugin's own error text about the absent task properties reaches detailedStatus, and
        // the container is still removed.
        assertTrue(last.path("detailedStatus").asText(), last.path("detailedStatus").asText().contains("has no task properties"));
        assertTrue(containerNames().isEmpty());
    }

    @Test
    public void importTestSuites() throws Exception {
        ObjectNode input = Webapp.input("import");
        input.putObject("testSourceProperties").put("suites", "smoke, regression");

        // Suites given as smoke, regression come back as ids prefixed junit-, in the order given.
        List<JsonNode> answers = Webapp.poll(PLUGIN + "api/test-sources/junit?max_results=10", input);

        JsonNode suites = answers.get(answers.size() - 1).path("testSuites");
        assertEquals("[\"junit-smoke\",\"junit-regression\"]", Webapp.mapper.valueToTree(
                List.of(suites.path(0).path("id").asText(), suites.path(1).path("id").asText())).toString());
        assertTrue(containerNames().isEmpty());
    }

    @Test
    public void executeTestSuitesKeepsTheContainerUntilTheLastExecutor() throws Exception {
        List<JsonNode> first = Webapp.poll(PLUGIN + "api/test-sources/junit/test?action=execute", execution(0));
        // The answer before the last is still running and carries the log URL for execution 0
        // under the report base path; the finished one carries the report URL.
        JsonNode running = first.get(first.size() - 2);
        assertEquals("http://127.0.0.1:8080/cdd-files/t1/run1/reports/execution-0.log", running.path("executionLogURL").asText());
        JsonNode finished = first.get(first.size() - 1);
        assertEquals("FINISHED", finished.path("executionStatus").asText());
        assertEquals("http://127.0.0.1:8080/cdd-files/t1/run1/reports/report-0.html", finished.path("testSuiteResults").path(0).path("resultURL").asText());
        String name = finished.path("executionContext").path("container name").asText();
        // After executor 0 of 2 finishes, its container is still there for the next executor.
        assertTrue(containerNames().contains(name));

        // Executor 1 gets the context executor 0 finished with, less its plugin.started key; its
        // second answer is already FINISHED, and the container is then gone.
        ObjectNode last = execution(1);
        last.set("executionContext", finished.get("executionContext"));
        ((ObjectNode) last.get("executionContext")).remove("plugin.started");
        JsonNode lastAnswer = Webapp.poll(PLUGIN + "api/test-sources/junit/test?action=execute", last).get(1);
        assertEquals("FINISHED", lastAnswer.path("executionStatus").asText());
        assertFalse(containerNames().contains(name));
    }

    @Test
    public void vulnerabilitiesAreThePluginsSecurityItems() throws Exception {
        ObjectNode input = Webapp.input("security");
        input.putObject("securitySourceProperties").put("components", "libA,libB");

        List<JsonNode> answers = Webapp.poll(PLUGIN + "api/security-sources/scanner?max_results=5", input);

        JsonNode items = answers.get(answers.size() - 1).path("pluginSecurityItems");
        // Each comma-separated component becomes one security item, kept in order.
        assertEquals(2, items.size());
        assertEquals("libB", items.path(1).path("component").asText());
        assertTrue(containerNames().isEmpty());
    }

    /**
     * Input for one of two executions by the same executor, both writing under t1/run1/reports.
     */
    private static ObjectNode execution(int index) {
        ObjectNode input = Webapp.input("suites");
        input.put("executorId", "executor-0123456789abcdef0123456789abcdef").put("executionIndex", index).put("numberOfExecutions", 2)
                .put("reportBasePath", "t1/run1/reports").putArray("testSuiteIds").add("s1");
        return input;
    }

    /**
     * Names of all containers the engine holds now, used to see what a scenario left behind.
     */
    private static List<String> containerNames() throws Exception {
        return Webapp.standIns().engine.getContainers().stream().map(c -> c.name).collect(Collectors.toList());
    }
}
