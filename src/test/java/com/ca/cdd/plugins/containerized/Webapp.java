/*
 * Helper for the integration tests that starts one server per test JVM and sends it requests.
 * standIns() runs before every request. On its first call it copies stubs/home/conf into a
 * temporary home, appends settings with free ports and extra plugin entries, and starts the server
 * on another free port; later calls return the same instance. addSettings appends to the live
 * settings file. get, postRaw and post send requests with java.net.http, and poll and
 * assertConnectivityVerdicts are built on post.
 */
package com.ca.cdd.plugins.containerized;

import com.ca.cdd.plugins.containerized.standins.StandIns;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;

/**
 * The deployed webapp with the stand-ins, started once per test run on a copy of stubs/home whose
 * ports are free ones.
 */
public final class Webapp {
    /**
     * Public so that tests parse response bodies with the same mapper that serializes request
     * bodies.
     */
    public static final ObjectMapper mapper = new ObjectMapper();
    public static final String DEMO_IMAGE = "plugins/cdd-demo-plugin:1.0";
    private static final HttpClient http = HttpClient.newHttpClient();
    /**
     * These three fields are set together inside synchronized standIns(); a null standIns means
     * the server has not started.
     */
    private static StandIns standIns;
    private static File home;
    private static String base;

    /**
     * Synchronized so that tests running at the same time start only one server and one home
     * folder.
     */
    public static synchronized StandIns standIns() throws Exception {
        if (standIns == null) {
            home = Files.createTempDirectory("cdd-home").toFile();
            // Only conf is copied, so each run starts from the same settings with no leftover
            // logs.
            FileUtils.copyDirectory(new File("stubs/home/conf"), new File(home, "conf"));
            // home is assigned just above, and addSettings needs it.
            addSettings("home_folder=" + home.getAbsolutePath(),
                    "container_engine.port=" + freePort(),
                    "cluster.server_url=http://127.0.0.1:" + freePort(),
                    "missing.container.image_name=plugins/cdd-missing-plugin:1.0",
                    "kbad.platform_provider=kubernetes",
                    "kbad.container.image_name=plugins/cdd-kbad-plugin:1.0",
                    "kbad.resources.cpu_request=lots");
            int port = freePort();
            standIns = new StandIns(home, Collections.singleton(DEMO_IMAGE), port);
            // The base ends with a slash, so callers pass paths relative to the plugins root, such
            // as "cdd-demo-plugin/manifest.json".
            base = "http://127.0.0.1:" + port + "/containerized/plugins/";
        }
        return standIns;
    }

    /**
     * Starting the server first guarantees that home is not null.
     */
    public static File home() throws Exception {
        standIns();
        return home;
    }

    /** Appends settings; a later line overrides an earlier one of the same key. */
    public static void addSettings(String... suffixesAndValues) throws IOException {
        // The leading newline keeps the first new line from joining a last line that has no line
        // break.
        StringBuilder lines = new StringBuilder("\n");
        for (String line : suffixesAndValues) {
            lines.append("cdd.plugins.containerized.").append(line).append('\n');
        }
        // Properties.load stores each line with put, so with APPEND a key written later replaces
        // its earlier value. home must already be set, so call this only after a request or
        // standIns() has run.
        Files.write(new File(home, "conf/settings.properties").toPath(), lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    public static HttpResponse<byte[]> get(String path) throws Exception {
        standIns();
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public static HttpResponse<String> postRaw(String path, JsonNode body) throws Exception {
        standIns();
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body))).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Any status other than 200 becomes an AssertionError carrying the body. Tests that expect
     * another status use postRaw.
     */
    public static JsonNode post(String path, JsonNode body) throws Exception {
        HttpResponse<String> response = postRaw(path, body);
        if (response.statusCode() != 200) {
            throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
        }
        return mapper.readTree(response.body());
    }

    /** Posts the input again with each answer's execution context until it is no longer RUNNING. */
    public static List<JsonNode> poll(String path, ObjectNode input) throws Exception {
        List<JsonNode> answers = new ArrayList<>();
        // The loop posts at least once and changes the caller's input, replacing its
        // executionContext with each answer's context. For example, answers RUNNING, RUNNING,
        // FINISHED give a list of three.
        do {
            JsonNode answer = post(path, input);
            answers.add(answer);
            input.set("executionContext", answer.get("executionContext"));
        } while (answers.get(answers.size() - 1).path("executionStatus").asText().equals("RUNNING") && answers.size() < 12);
        return answers;
    }

    /** A connectivity test succeeds with an endpoint url and fails with the plugin's message without one. */
    public static void assertConnectivityVerdicts(String plugin) throws Exception {
        // plugin is joined directly to "api/...", so it must end with a slash, as in
        // "cdd-demo-plugin/".
        ObjectNode input = input("ct");
        input.putObject("endpointProperties").put("url", "http://tool.example");
        Assert.assertTrue(post(plugin + "api/connectivity-tests/check", input).path("success").asBoolean());

        // putObject replaces the url-bearing map with an empty one on the same input, so the
        // second check sends no url.
        input.putObject("endpointProperties");
        JsonNode refused = post(plugin + "api/connectivity-tests/check", input);
        Assert.assertFalse(refused.path("success").asBoolean());
        Assert.assertEquals("Endpoint url is missing", refused.path("errorMessage").asText());
    }

    /** An input whose execution id is long enough to name a container, as the host's are. */
    public static ObjectNode input(String executionId) {
        // For "ct" the id is "t1_ct-0123456789abcdef0123456789abcdef". An empty executionContext
        // is added so that the first post already has one.
        ObjectNode input = mapper.createObjectNode().put("executionId", "t1_" + executionId + "-0123456789abcdef0123456789abcdef").put("tenantId", "t1");
        input.putObject("executionContext");
        return input;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed on return, so the port is
        // free at that moment but is not reserved afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Webapp() {
    }
}
