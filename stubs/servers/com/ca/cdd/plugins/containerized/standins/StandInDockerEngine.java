/*
 * Stand-in for a Docker engine (none runs here): an HTTP server on a loopback port answering the
 * Docker Engine API v1.23 requests that the webapp's Docker client sends. Starting a container runs
 * a StandInPlugin for its image and publishes the plugin's port for the image's exposed port.
 */
package com.ca.cdd.plugins.containerized.standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class StandInDockerEngine {
    private static final ObjectMapper mapper = new ObjectMapper();

    private final HttpServer server;
    private final int exposedPort;
    private final Set<String> pullable;
    private final Set<String> images = new CopyOnWriteArraySet<>();
    private final Map<String, Container> containers = new ConcurrentHashMap<>();

    /** A created container: its create request as sent, and its plugin while it runs. */
    public static class Container {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public final String name;
        public final JsonNode config;
        volatile StandInPlugin plugin;

        Container(String name, JsonNode config) {
            this.name = name;
            this.config = config;
        }
    }

    /**
     * @param exposedPort the port every stand-in image exposes
     * @param pullable the images ("name:tag") that a pull may fetch
     */
    public StandInDockerEngine(int port, int exposedPort, Set<String> pullable) throws IOException {
        this.exposedPort = exposedPort;
        this.pullable = pullable;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public Collection<Container> getContainers() {
        return containers.values();
    }

    public void stop() {
        containers.values().forEach(this::stopPlugin);
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+", "");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] parts = path.split("/");
        try {
            if (path.equals("/version")) {
                send(exchange, 200, mapper.createObjectNode().put("Version", "stand-in").put("ApiVersion", "1.23"));
            } else if (path.equals("/images/json")) {
                ArrayNode list = mapper.createArrayNode();
                // Id, Created and Size are fixed or made from the name's hash, not an image
                // digest, creation time and size as a Docker engine reports them.
                images.forEach(image -> list.addObject().put("Id", "sha256:" + Integer.toHexString(image.hashCode()))
                        .put("Created", 0).put("Size", 0).putArray("RepoTags").add(image));
                send(exchange, 200, list);
            } else if (path.equals("/images/search")) {
                ArrayNode list = mapper.createArrayNode();
                // Search only filters the configured pullable list by substring and gives a name
                // and an empty description, where Docker asks a registry and also returns
                // star_count, is_official and is_automated.
                pullable.stream().filter(image -> image.contains(query.getOrDefault("term", "")))
                        .forEach(image -> list.addObject().put("name", image).put("description", ""));
                send(exchange, 200, list);
            } else if (path.equals("/images/create") && method.equals("POST")) {
                pull(exchange, query.get("fromImage") + (query.containsKey("tag") ? ":" + query.get("tag") : ""));
            } else if (path.equals("/containers/create") && method.equals("POST")) {
                create(exchange, query.get("name"), mapper.readTree(exchange.getRequestBody()));
            } else if (path.equals("/containers/json")) {
                ArrayNode list = mapper.createArrayNode();
                // Only running containers are listed and the all query parameter is ignored, so
                // stopped containers never appear here, unlike Docker with all=1.
                containers.values().stream().filter(c -> c.plugin != null).forEach(c -> list.add(describe(c)));
                send(exchange, 200, list);
            } else if (parts.length >= 3 && parts[1].equals("containers")) {
                Container container = find(parts[2]);
                if (container == null) {
                    send(exchange, 404, message("No such container: " + parts[2]));
                } else if (method.equals("POST") && path.endsWith("/start")) {
                    // Starting a container that already runs answers 204 here, where Docker
                    // answers 304; the stop below likewise answers 204 for a container that is
                    // already stopped.
                    if (container.plugin == null) {
                        container.plugin = StandInPlugin.startForImage(container.config.path("Image").asText());
                    }
                    StandInPlugin.send(exchange, 204, new byte[0]);
                } else if (method.equals("POST") && path.endsWith("/stop")) {
                    stopPlugin(container);
                    StandInPlugin.send(exchange, 204, new byte[0]);
                } else if (method.equals("DELETE")) {
                    if (container.plugin != null && !"true".equals(query.get("force"))) {
                        send(exchange, 409, message("You cannot remove a running container " + container.id));
                        return;
                    }
                    stopPlugin(container);
                    containers.remove(container.id);
                    StandInPlugin.send(exchange, 204, new byte[0]);
                } else {
                    send(exchange, 404, message("page not found"));
                }
            } else {
                send(exchange, 404, message("page not found"));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, message(String.valueOf(e)));
        }
    }

    private void pull(HttpExchange exchange, String image) throws IOException {
        if (!pullable.contains(image)) {
            send(exchange, 404, message("pull access denied for " + image + ", repository does not exist or may require 'docker login'"));
            return;
        }
        StringBuilder progress = new StringBuilder();
        progress.append(mapper.writeValueAsString(mapper.createObjectNode().put("status", "Pulling from " + image))).append('\n');
        progress.append(mapper.writeValueAsString(mapper.createObjectNode().put("status", "Download complete"))).append('\n');
        progress.append(mapper.writeValueAsString(mapper.createObjectNode().put("status", "Status: Downloaded newer image for " + image))).append('\n');
        images.add(image);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        StandInPlugin.send(exchange, 200, progress.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void create(HttpExchange exchange, String name, JsonNode config) throws IOException {
        String image = config.path("Image").asText();
        // A name without a tag matches any pulled tag of that image, where Docker looks only for
        // the latest tag.
        if (!images.contains(image) && images.stream().noneMatch(i -> i.startsWith(image + ":"))) {
            send(exchange, 404, message("No such image: " + image));
        } else if (name != null && find(name) != null) {
            send(exchange, 409, message("Conflict. The container name \"/" + name + "\" is already in use"));
        } else {
            Container container = new Container(name != null ? name : UUID.randomUUID().toString(), config);
            containers.put(container.id, container);
            send(exchange, 201, mapper.createObjectNode().put("Id", container.id));
        }
    }

    private ObjectNode describe(Container container) {
        ObjectNode node = mapper.createObjectNode().put("Id", container.id).put("Image", container.config.path("Image").asText())
                .put("State", "running");
        node.putArray("Names").add("/" + container.name);
        ObjectNode port = node.putArray("Ports").addObject().put("PrivatePort", exposedPort).put("Type", "tcp");
        if (container.config.path("HostConfig").path("PublishAllPorts").asBoolean()) {
            port.put("IP", "0.0.0.0").put("PublicPort", container.plugin.getPort());
        }
        return node;
    }

    private Container find(String idOrName) {
        // Only a full id or an exact name is found here, while Docker also accepts a unique prefix
        // of the id.
        return containers.values().stream().filter(c -> c.id.equals(idOrName) || c.name.equals(idOrName)).findFirst().orElse(null);
    }

    private void stopPlugin(Container container) {
        if (container.plugin != null) {
            container.plugin.stop();
            container.plugin = null;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static ObjectNode message(String message) {
        return mapper.createObjectNode().put("message", message);
    }

    private static void send(HttpExchange exchange, int code, JsonNode body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        StandInPlugin.send(exchange, code, mapper.writeValueAsBytes(body));
    }
}
