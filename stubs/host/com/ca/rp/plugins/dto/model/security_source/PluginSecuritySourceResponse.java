/*
 * Stand-in for the host's plugin API type of the same name (the host program provides the real
 * one).
 */
package com.ca.rp.plugins.dto.model.security_source;

import com.ca.rp.plugins.dto.model.PollableResult;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

public class PluginSecuritySourceResponse extends PollableResult {
    private List<JsonNode> pluginSecurityItems;

    public static PluginSecuritySourceResponse createResponseForFailure(String failedReason, String detailedFailedReason) {
        return (PluginSecuritySourceResponse) new PluginSecuritySourceResponse().with(ExecutionStatus.FAILED, failedReason, detailedFailedReason, null, null, null);
    }

    public static PluginSecuritySourceResponse createResponseForRunning(String status, String detailedStatus, Float progress, long delayTillNextPoll,
                                                                        Map<String, String> executionContext, List<JsonNode> pluginSecurityItems) {
        PluginSecuritySourceResponse response = (PluginSecuritySourceResponse) new PluginSecuritySourceResponse().with(ExecutionStatus.RUNNING, status, detailedStatus, progress, delayTillNextPoll, executionContext);
        response.pluginSecurityItems = pluginSecurityItems;
        return response;
    }

    public static PluginSecuritySourceResponse createResponseForFinished(String status, String detailedStatus, List<JsonNode> pluginSecurityItems,
                                                                         Map<String, String> executionContext) {
        PluginSecuritySourceResponse response = (PluginSecuritySourceResponse) new PluginSecuritySourceResponse().with(ExecutionStatus.FINISHED, status, detailedStatus, 100F, null, executionContext);
        response.pluginSecurityItems = pluginSecurityItems;
        return response;
    }

    public List<JsonNode> getPluginSecurityItems() {
        return pluginSecurityItems;
    }
}
