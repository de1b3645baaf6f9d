/*
 * Stand-in for the host's plugin API type of the same name (the host program provides the real
 * one). Jackson writes it to the host; Gson reads it from the plugin, so fields and getters share
 * their names.
 */
package com.ca.rp.plugins.dto.model;

import java.util.Map;

public abstract class PollableResult {

    public enum ExecutionStatus {
        RUNNING, FINISHED, FAILED
    }

    private ExecutionStatus executionStatus;
    private String status;
    private String detailedStatus;
    private Float progress;
    private Long delayTillNextPoll;
    private Map<String, String> executionContext;

    protected PollableResult with(ExecutionStatus executionStatus, String status, String detailedStatus, Float progress,
                                  Long delayTillNextPoll, Map<String, String> executionContext) {
        this.executionStatus = executionStatus;
        this.status = status;
        this.detailedStatus = detailedStatus;
        this.progress = progress;
        this.delayTillNextPoll = delayTillNextPoll;
        this.executionContext = executionContext;
        return this;
    }

    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    public String getStatus() {
        return status;
    }

    public String getDetailedStatus() {
        return detailedStatus;
    }

    public Float getProgress() {
        return progress;
    }

    public Long getDelayTillNextPoll() {
        return delayTillNextPoll;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }

    @SuppressWarnings("unchecked")
    public void setExecutionContext(Map<String, ?> executionContext) {
        this.executionContext = (Map<String, String>) executionContext;
    }
}
