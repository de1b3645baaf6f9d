/*
 * Drives the deployed webapp over HTTP for plugins run on a Kubernetes cluster, one of them
 * through OpenShift, then reads the cluster's REST paths to see what was left. Deployments and
 * services live in the cdd-plugins namespace, and most tests end by checking that the deployment
 * list is empty, so each job must delete what it created. One test reads a created deployment's
 * spec to check resources, security context, environment and volume mounts taken from the plugin's
 * settings.
 */
package com.ca.cdd.plugins.containerized;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Manifest, icon, connectivity, tasks, test suites and vulnerabilities for plugins on the
 * (stand-in) Kubernetes and OpenShift clusters, by HTTP on the deployed webapp.
 */
public class KubernetesJobsIT {
    private static final String PLUGIN = "cdd-kdemo-plugin/";
    private static final String NAMESPACE = "/api/v1/namespaces/cdd-plugins/";
    /**
     * Deployments sit under the apps API group, while services and pods sit under the core path
     * held in NAMESPACE.
     */
    private static final String DEPLOYMENTS = "/apis/apps/v1/namespaces/cdd-plugins/deployments";

    @Test
    public void manifestAndIconRunADeploymentThatIsDeletedAfterwards() throws Exception {
        FileUtils.deleteDirectory(new File(System.getProperty("java.io.tmpdir"), "cdd-plugin-icons/kdemo"));

        HttpResponse<byte[]> manifest = Webapp.get(PLUGIN + "manifest.json");
        assertEquals(200, manifest.statusCode());
        assertEquals("cdd-kdemo-plugin", Webapp.mapper.readTree(manifest.body()).path("name").asText());
        // The manifest call fills the cache, so it is cleared again to keep the icon request from
        // being served from it.
        FileUtils.deleteDirectory(new File(System.getProperty("java.io.tmpdir"), "cdd-plugin-icons/kdemo"));
        HttpResponse<byte[]> icon = Webapp.get(PLUGIN + "icon.png");
        assertEquals(200, icon.statusCode());
        assertEquals("image/png", icon.headers().firstValue("Content-Type").orElse(""));
        assertEquals(400, Webapp.get(PLUGIN + "missing.png").statusCode());

        // Manifest and icon calls leave no deployment, service or pod behind.
        assertEquals(0, items(DEPLOYMENTS));
        assertEquals(0, items(NAMESPACE + "services"));
        assertEquals(0, items(NAMESPACE + "pods"));
    }

    @Test
    public void openshiftManifestGoesThroughItsServiceProxy() throws Exception {
        HttpResponse<byte[]> manifest = Webapp.get("cdd-odemo-plugin/manifest.json");

        assertEquals(200, manifest.statusCode());
        assertEquals("cdd-odemo-plugin", Webapp.mapper.readTree(manifest.body()).path("name").asText());
        assertEquals(0, items(DEPLOYMENTS));
    }

    @Test
    public void connectivityTestAnswersThePluginsVerdict() throws Exception {
        Webapp.assertConnectivityVerdicts(PLUGIN);
        assertEquals(0, items(DEPLOYMENTS));
    }

    @Test
    public void taskWalksTheStatesAndDeletesItsDeployment() throws Exception {
        for (String plugin : new String[] {PLUGIN, "cdd-odemo-plugin/"}) {
            ObjectNode input = Webapp.input("ktask");
            input.putObject("taskProperties").put("version", "v2");

            List<JsonNode> answers = Webapp.poll(plugin + "api/tasks/deploy?action=execute", input);

            // Here the first state is CONNECTING, and exactly four answers come back, the fourth
            // holding the output parameters.
            assertEquals(List.of("CONNECTING", "API_TEST", "RUNNING", "RUNNING"), answers.stream()
                    .map(a -> a.path("executionContext").path("containerized state").asText()).collect(Collectors.toList()));
            assertEquals("V2", answers.get(3).path("outSystemParameters").path("deploy.version").asText());
            String name = answers.get(3).path("executionContext").path("container name").asText();
            // The service is named s- plus the container name; both it and the deployment are gone
            // after the run.
            assertNull(Webapp.standIns().cluster.get(DEPLOYMENTS + "/" + name));
            assertNull(Webapp.standIns().cluster.get(NAMESPACE + "services/s-" + name));
        }
    }

    @Test
    public void deploymentCarriesTheSettingsAndStopDeletesIt() throws Exception {
        ObjectNode input = Webapp.input("kstop");
        input.putObject("taskProperties").put("version", "v3");
        // One execute step is enough for the deployment to exist under the container name returned
        // in the context.
        JsonNode connecting = Webapp.post(PLUGIN + "api/tasks/deploy?action=execute", input);
        String name = connecting.path("executionContext").path("container name").asText();

        JsonNode deployment = Webapp.standIns().cluster.get(DEPLOYMENTS + "/" + name);
        assertNotNull(deployment);
        JsonNode container = deployment.path("spec").path("template").path("spec").path("containers").path(0);
        // Requests and limits are compared as JSON trees, so key order does not matter.
        assertEquals(Webapp.mapper.readTree("{\"cpu\":\"100m\",\"memory\":\"64Mi\"}"), container.path("resources").path("requests"));
        assertEquals(Webapp.mapper.readTree("{\"cpu\":\"500m\",\"memory\":\"128Mi\"}"), container.path("resources").path("limits"));
        assertEquals(1000, container.path("securityContext").path("runAsUser").asInt());
        assertEquals(1000, container.path("securityContext").path("runAsGroup").asInt());
        // Compared as text, so the environment must hold this one variable and nothing else.
        assertEquals("[{\"name\":\"PLUGIN_MODE\",\"value\":\"demo\"}]", container.path("env").toString());
        String mounts = container.path("volumeMounts").toString();
        // The tenant's artifacts folder is mounted read-write as a sub path of
        // plugincontainervolume; another mount uses logs/containerized as its sub path.
        assertTrue(mounts, mounts.contains("{\"mountPath\":\"/plugin/shared\",\"name\":\"plugincontainervolume\",\"readOnly\":false,\"subPath\":\"artifacts/t1/shared\"}"));
        assertTrue(mounts, mounts.contains("\"subPath\":\"logs/containerized\""));

        input.set("executionContext", connecting.get("executionContext"));
        // A second execute step moves the job on before stop is sent with its context.
        input.set("executionContext", Webapp.post(PLUGIN + "api/tasks/deploy?action=execute", input).get("executionContext"));
        JsonNode stopped = Webapp.post(PLUGIN + "api/tasks/deploy?action=stop", input);
        assertEquals("Stopped", stopped.path("status").asText());
        assertNull(Webapp.standIns().cluster.get(DEPLOYMENTS + "/" + name));
    }

    @Test
    public void invalidQuantityComesBackAsAFailure() throws Exception {
        ObjectNode input = Webapp.input("kbad");
        input.putObject("taskProperties").put("version", "v1");

        JsonNode failure = Webapp.post("cdd-kbad-plugin/api/tasks/deploy?action=execute", input);

        // A CPU request of lots is not a valid quantity, so the first answer is FAILED and the
        // message names the property key and the bad value.
        assertEquals("FAILED", failure.path("executionStatus").asText());
        assertTrue(failure.path("detailedStatus").asText(),
                failure.path("detailedStatus").asText().startsWith("Invalid property value: [cdd.plugins.containerized.resources.cpu_request] [lots]"));
    }

    @Test
    public void importAndExecuteTestSuites() throws Exception {
        ObjectNode source = Webapp.input("kimport");
        source.putObject("testSourceProperties").put("suites", "api");
        List<JsonNode> imported = Webapp.poll(PLUGIN + "api/test-sources/junit?max_results=10", source);
        assertEquals("junit-api", imported.get(imported.size() - 1).path("testSuites").path(0).path("id").asText());

        ObjectNode execution = Webapp.input("kexec");
        // This input has no executor id or execution count, and the report URL still ends in
        // report-0.html.
        execution.put("reportBasePath", "t1/krun/reports").putArray("testSuiteIds").add("s9");
        List<JsonNode> executed = Webapp.poll(PLUGIN + "api/test-sources/junit/test?action=execute", execution);
        JsonNode finished = executed.get(executed.size() - 1);
        assertEquals("s9", finished.path("testSuiteResults").path(0).path("testSuiteId").asText());
        assertEquals("http://127.0.0.1:8080/cdd-files/t1/krun/reports/report-0.html", finished.path("testSuiteResults").path(0).path("resultURL").asText());
        assertEquals(0, items(DEPLOYMENTS));
    }

    @Test
    public void vulnerabilitiesAreThePluginsSecurityItems() throws Exception {
        ObjectNode input = Webapp.input("ksecurity");
        input.putObject("securitySourceProperties").put("components", "libC");

        List<JsonNode> answers = Webapp.poll(PLUGIN + "api/security-sources/scanner?max_results=5", input);

        assertEquals("libC", answers.get(answers.size() - 1).path("pluginSecurityItems").path(0).path("component").asText());
        assertEquals(0, items(DEPLOYMENTS));
    }

    /**
     * Counts the entries of the items array in the list the cluster returns for the path.
     */
    private static int items(String path) throws Exception {
        return Webapp.standIns().cluster.get(path).path("items").size();
    }
}
