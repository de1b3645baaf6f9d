/*
 * Stand-in for the host's plugin API type of the same name (the host program provides the real
 * one).
 */
package com.ca.rp.plugins.dto.model;

import java.util.Map;

public class ExternalTaskResult extends PollableResult {
    private Map<String, String> outSystemParameters;

    public static ExternalTaskResult createResponseForFailure(String failedReason, String detailedFailedReason) {
        return (ExternalTaskResult) new ExternalTaskResult().with(ExecutionStatus.FAILED, failedReason, detailedFailedReason, null, null, null);
    }

    public static ExternalTaskResult createResponseForRunning(String status, String detailedStatus, Float progress,
                                                              long delayTillNextPoll, Map<String, String> executionContext) {
        return (ExternalTaskResult) new ExternalTaskResult().with(ExecutionStatus.RUNNING, status, detailedStatus, progress, delayTillNextPoll, executionContext);
    }

    public static ExternalTaskResult createResponseForStopped(Float progress, String status, String detailedStatus,
                                                              Map<String, String> executionContext) {
        return (ExternalTaskResult) new ExternalTaskResult().with(ExecutionStatus.FINISHED, status, detailedStatus, progress, null, executionContext);
    }

    public static ExternalTaskResult createResponseForFinished(String status, String detailedStatus) {
        return (ExternalTaskResult) new ExternalTaskResult().with(ExecutionStatus.FINISHED, status, detailedStatus, 100F, null, null);
    }

    public Map<String, String> getOutSystemParameters() {
        return outSystemParameters;
    }
}
