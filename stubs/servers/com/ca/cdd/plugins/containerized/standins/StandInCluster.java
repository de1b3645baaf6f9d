/*
 * Stand-in for a Kubernetes or OpenShift cluster's API server (none runs here): the served mock
 * server in CRUD mode, plus what a cluster does for the webapp and the mock does not. A created
 * Deployment gets a Pod in phase Running and a StandInPlugin for its image; deleting it ends both;
 * the service proxy forwards to the plugin that the Service's selector picks.
 */
package com.ca.cdd.plugins.containerized.standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class StandInCluster extends KubernetesCrudDispatcher {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Pattern PROXY = Pattern.compile("/api/v1/namespaces/([^/]+)/services/(?:http:)?([^/:]+):\\d+/proxy(/[^?]*)?(\\?.*)?");
    private static final Pattern DEPLOYMENTS = Pattern.compile("/apis/apps/v1/namespaces/([^/]+)/deployments(?:/([^/?]+))?(\\?.*)?");

    private final KubernetesMockServer server;
    private final HttpClient httpClient = HttpClient.newHttpClient();
    /** The plugins of the Deployments, by namespace and name. */
    private final Map<String, Running> running = new ConcurrentHashMap<>();

    private static class Running {
        final StandInPlugin plugin;
        final JsonNode labels;
        final String podName;

        Running(StandInPlugin plugin, JsonNode labels, String podName) {
            this.plugin = plugin;
            this.labels = labels;
            this.podName = podName;
        }
    }

    public StandInCluster(int port, String namespace) {
        server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(), this, false);
        server.init(InetAddress.getLoopbackAddress(), port);
        handleCreate("/api/v1/namespaces", "{\"apiVersion\":\"v1\",\"kind\":\"Namespace\",\"metadata\":{\"name\":\"" + namespace + "\"}}");
    }

    /** The stored object at an API path, or null. */
    public JsonNode get(String path) throws IOException {
        MockResponse response = handleGet(path);
        return response.getStatus().contains(" 200") ? mapper.readTree(response.getBody().readUtf8()) : null;
    }

    public void stop() {
        running.values().forEach(r -> r.plugin.stop());
        server.destroy();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        Matcher proxy = PROXY.matcher(path);
        if (proxy.matches()) {
            return forward(request, proxy.group(1), proxy.group(2), (proxy.group(3) == null ? "" : proxy.group(3)) + (proxy.group(4) == null ? "" : proxy.group(4)));
        }
        Matcher deployments = DEPLOYMENTS.matcher(path);
        try {
            if (deployments.matches() && request.getMethod().equals("POST")) {
                // A cluster gives every object a uid, which the webapp's event lookups read.
                ObjectNode deployment = (ObjectNode) mapper.readTree(request.getBody().readUtf8());
                ((ObjectNode) deployment.path("metadata")).put("uid", UUID.randomUUID().toString());
                MockResponse response = handleCreate(path, mapper.writeValueAsString(deployment));
                if (response.getStatus().contains(" 201") || response.getStatus().contains(" 200")) {
                    // Unlike a cluster, where the Deployment controller creates a ReplicaSet whose
                    // Pods start later and number spec.replicas, this stub at once stores a single
                    // Pod already in phase Running, whatever the replica count, and never fills in
                    // the Deployment's status.
                    startPod(deployments.group(1), deployment);
                }
                return response;
            }
            if (request.getMethod().equals("POST")) {
                ObjectNode object = (ObjectNode) mapper.readTree(request.getBody().readUtf8());
                ((ObjectNode) object.path("metadata")).put("uid", UUID.randomUUID().toString());
                return handleCreate(path, mapper.writeValueAsString(object));
            }
            // A PUT or PATCH of a Deployment only changes the stored object here, so its Pod and
            // plugin keep running as they were, where a cluster would roll out new Pods for a
            // changed template.
            MockResponse response = super.dispatch(request);
            if (deployments.matches() && deployments.group(2) != null && request.getMethod().equals("DELETE")
                    && response.getStatus().contains(" 200")) {
                stopPod(deployments.group(1), deployments.group(2));
            }
            return response;
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private void startPod(String namespace, JsonNode deployment) throws IOException {
        String name = deployment.path("metadata").path("name").asText();
        JsonNode template = deployment.path("spec").path("template");
        JsonNode labels = template.path("metadata").path("labels");
        StandInPlugin plugin = StandInPlugin.startForImage(template.path("spec").path("containers").path(0).path("image").asText());
        ObjectNode pod = mapper.createObjectNode().put("apiVersion", "v1").put("kind", "Pod");
        // Pod names are the Deployment's name plus the plugin's port in hex, not the template hash
        // and random suffix a cluster gives.
        pod.putObject("metadata").put("name", name + "-" + Integer.toHexString(plugin.getPort())).put("namespace", namespace)
                .put("uid", UUID.randomUUID().toString()).set("labels", labels);
        pod.set("spec", template.path("spec"));
        pod.putObject("status").put("phase", "Running");
        handleCreate("/api/v1/namespaces/" + namespace + "/pods", mapper.writeValueAsString(pod));
        running.put(namespace + "/" + name, new Running(plugin, labels, pod.path("metadata").path("name").asText()));
    }

    private void stopPod(String namespace, String name) {
        Running pod = running.remove(namespace + "/" + name);
        if (pod != null) {
            pod.plugin.stop();
            handleDelete("/api/v1/namespaces/" + namespace + "/pods/" + pod.podName);
        }
    }

    private MockResponse forward(RecordedRequest request, String namespace, String serviceName, String rest) {
        try {
            JsonNode service = get("/api/v1/namespaces/" + namespace + "/services/" + serviceName);
            if (service == null) {
                return new MockResponse().setResponseCode(404).setBody("services \"" + serviceName + "\" not found");
            }
            JsonNode selector = service.path("spec").path("selector");
            Running target = running.entrySet().stream()
                    .filter(e -> e.getKey().startsWith(namespace + "/") && matches(selector, e.getValue().labels))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            if (target == null) {
                return new MockResponse().setResponseCode(503).setBody("no endpoints available for service \"" + serviceName + "\"");
            }
            byte[] body = request.getBody().readByteArray();
            // The port named in the proxy path and the Service's targetPort are ignored: the
            // request always goes to the plugin's own port, and of the client's headers only
            // Content-Type is passed on, unlike a cluster's service proxy.
            HttpRequest.Builder forward = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + target.plugin.getPort() + rest))
                    .method(request.getMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
            String contentType = request.getHeader("Content-Type");
            if (contentType != null) {
                forward.header("Content-Type", contentType);
            }
            HttpResponse<byte[]> answer = httpClient.send(forward.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new MockResponse().setResponseCode(answer.statusCode())
                    .setHeader("Content-Type", answer.headers().firstValue("Content-Type").orElse("application/octet-stream"))
                    .setBody(new Buffer().write(answer.body()));
        } catch (IOException | InterruptedException e) {
            return new MockResponse().setResponseCode(502).setBody(String.valueOf(e));
        }
    }

    private static boolean matches(JsonNode selector, JsonNode labels) {
        for (Map.Entry<String, JsonNode> entry : (Iterable<Map.Entry<String, JsonNode>>) selector::fields) {
            if (!entry.getValue().equals(labels.path(entry.getKey()))) {
                return false;
            }
        }
        return selector.size() > 0;
    }
}
