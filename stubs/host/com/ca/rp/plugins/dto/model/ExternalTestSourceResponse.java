/*
 * Stand-in for the host's plugin API type of the same name (the host program provides the real
 * one).
 */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

public class ExternalTestSourceResponse extends PollableResult {
    private List<JsonNode> testSuites;

    public static ExternalTestSourceResponse createResponseForFailure(String failedReason, String detailedFailedReason) {
        return (ExternalTestSourceResponse) new ExternalTestSourceResponse().with(ExecutionStatus.FAILED, failedReason, detailedFailedReason, null, null, null);
    }

    public static ExternalTestSourceResponse createResponseForRunning(String status, String detailedStatus, Float progress,
                                                                      long delayTillNextPoll, Map<String, String> executionContext) {
        return (ExternalTestSourceResponse) new ExternalTestSourceResponse().with(ExecutionStatus.RUNNING, status, detailedStatus, progress, delayTillNextPoll, executionContext);
    }

    public static ExternalTestSourceResponse createResponseForFinished(String status, String detailedStatus, List<JsonNode> testSuites,
                                                                       Map<String, String> executionContext) {
        ExternalTestSourceResponse response = (ExternalTestSourceResponse) new ExternalTestSourceResponse().with(ExecutionStatus.FINISHED, status, detailedStatus, 100F, null, executionContext);
        response.testSuites = testSuites;
        return response;
    }

    public List<JsonNode> getTestSuites() {
        return testSuites;
    }
}
