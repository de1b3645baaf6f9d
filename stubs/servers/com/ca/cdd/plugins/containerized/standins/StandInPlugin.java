/*
 * Stand-in for the program a plugin image runs (no plugin image exists here): an HTTP server on a
 * free loopback port answering under /<plugin-full-name>/. Its answers are computed from what is
 * posted to it.
 */
package com.ca.cdd.plugins.containerized.standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class StandInPlugin {
    private static final ObjectMapper mapper = new ObjectMapper();

    private final String name;
    private final HttpServer server;

    /**
     * The plugin's name is the image's last path segment without its tag, so image
     * "plugins/cdd-demo-plugin:1.0" runs "cdd-demo-plugin".
     */
    public static StandInPlugin startForImage(String image) throws IOException {
        String name = image.substring(image.lastIndexOf('/') + 1);
        return new StandInPlugin(name.contains(":") ? name.substring(0, name.indexOf(':')) : name);
    }

    private StandInPlugin(String name) throws IOException {
        this.name = name;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/" + name + "/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(name.length() + 2);
        String query = exchange.getRequestURI().getQuery();
        String action = query != null && query.contains("action=stop") ? "stop" : "execute";
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                if (path.equals("manifest.json")) {
                    send(exchange, 200, mapper.createObjectNode().put("name", name).put("version", "1.0.0").put("iconUrl", "icon.png"));
                } else if (path.equals("icon.png")) {
                    sendIcon(exchange);
                } else if (path.equals("api/connectivity-tests/ping")) {
                    send(exchange, 200, mapper.createObjectNode().put("status", "up"));
                } else {
                    send(exchange, 404, error("No such file: " + path));
                }
                return;
            }
            JsonNode input = mapper.readTree(exchange.getRequestBody());
            String[] parts = path.split("/");
            if (path.startsWith("api/connectivity-tests/")) {
                send(exchange, 200, connectivity(input));
            } else if (path.startsWith("api/tasks/")) {
                send(exchange, input.path("taskProperties").size() > 0 || action.equals("stop") ? 200 : 400, task(parts[2], action, input));
            } else if (path.startsWith("api/test-sources/") && path.endsWith("/test")) {
                send(exchange, 200, testSuitesExecution(action, input));
            } else if (path.startsWith("api/test-sources/")) {
                send(exchange, 200, testSuites(parts[2], input));
            } else if (path.startsWith("api/security-sources/")) {
                send(exchange, 200, securityItems(parts[2], input));
            } else {
                send(exchange, 404, error("No such route: " + path));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, error(String.valueOf(e)));
        }
    }

    private ObjectNode connectivity(JsonNode input) {
        String url = input.path("endpointProperties").path("url").asText("");
        ObjectNode result = mapper.createObjectNode().put("success", !url.trim().isEmpty());
        return url.trim().isEmpty() ? result.put("errorMessage", "Endpoint url is missing") : result;
    }

    /**
     * Answers RUNNING on the first call of an execution and FINISHED on the next, counting in the
     * execution context it was handed.
     */
    private ObjectNode task(String task, String action, JsonNode input) {
        ObjectNode context = context(input);
        if (action.equals("stop")) {
            return status("FINISHED", "Stopped", "Task " + task + " stopped", context);
        }
        if (input.path("taskProperties").size() == 0) {
            return error("Task '" + task + "' has no task properties");
        }
        if (!context.has("plugin.started")) {
            context.put("plugin.started", task);
            return status("RUNNING", "Running", "Task " + task + " started", context).put("progress", 50);
        }
        ObjectNode result = status("FINISHED", "Finished", "Task " + task + " finished", context);
        ObjectNode out = result.putObject("outSystemParameters");
        for (Iterator<Map.Entry<String, JsonNode>> it = input.path("taskProperties").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> property = it.next();
            out.put(task + "." + property.getKey(), property.getValue().asText().toUpperCase());
        }
        return result;
    }

    private ObjectNode testSuites(String source, JsonNode input) {
        ObjectNode result = status("FINISHED", "Finished", "Imported from " + source, context(input));
        ArrayNode suites = result.putArray("testSuites");
        for (String suite : commaList(input.path("testSourceProperties").path("suites"))) {
            suites.addObject().put("id", source + "-" + suite).put("name", suite);
        }
        return result;
    }

    /**
     * The first call of an execution answers RUNNING with its log file, the next FINISHED with a
     * result for each suite and the report file.
     */
    private ObjectNode testSuitesExecution(String action, JsonNode input) {
        ObjectNode context = context(input);
        if (action.equals("stop")) {
            return status("FINISHED", "Stopped", "Test suites stopped", context);
        }
        int index = input.path("executionIndex").asInt(0);
        if (!context.has("plugin.started")) {
            context.put("plugin.started", String.valueOf(index));
            return status("RUNNING", "Running", "Test suites started", context).put("progress", 50)
                    .put("executionLogFilename", "execution-" + index + ".log");
        }
        ObjectNode result = status("FINISHED", "Finished", "Test suites finished", context)
                .put("reportFilename", "report-" + index + ".html");
        ArrayNode results = result.putArray("testSuiteResults");
        for (JsonNode suite : input.path("testSuiteIds")) {
            results.addObject().put("testSuiteId", suite.asText()).put("status", "PASSED");
        }
        return result;
    }

    private ObjectNode securityItems(String source, JsonNode input) {
        ObjectNode result = status("FINISHED", "Finished", "Scanned by " + source, context(input));
        ArrayNode items = result.putArray("pluginSecurityItems");
        for (String component : commaList(input.path("securitySourceProperties").path("components"))) {
            items.addObject().put("component", component).put("source", source);
        }
        return result;
    }

    /** The trimmed, non-blank entries of a comma-separated property. */
    private static List<String> commaList(JsonNode property) {
        return Arrays.stream(property.asText("").split(",")).map(String::trim).filter(e -> !e.isEmpty()).collect(Collectors.toList());
    }

    private ObjectNode context(JsonNode input) {
        return input.path("executionContext").isObject() ? ((ObjectNode) input.get("executionContext")).deepCopy() : mapper.createObjectNode();
    }

    private ObjectNode status(String executionStatus, String status, String detailedStatus, ObjectNode context) {
        ObjectNode result = mapper.createObjectNode().put("executionStatus", executionStatus).put("status", status)
                .put("detailedStatus", detailedStatus);
        result.set("executionContext", context);
        return result;
    }

    private ObjectNode error(String message) {
        return mapper.createObjectNode().put("message", message);
    }

    private void sendIcon(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    private void send(HttpExchange exchange, int code, JsonNode body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, code, mapper.writeValueAsBytes(body));
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
