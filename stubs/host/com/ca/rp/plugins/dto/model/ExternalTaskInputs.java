/*
 * Stand-in for the host's plugin API type of the same name (the host program provides the real
 * one).
 */
package com.ca.rp.plugins.dto.model;

import java.util.Map;

public class ExternalTaskInputs extends PollableInput {
    private Map<String, String> taskProperties;
    private Integer executionIndex;
    private String executorId;
    private Integer numberOfExecutions;

    public Map<String, String> getTaskProperties() {
        return taskProperties;
    }

    public void setTaskProperties(Map<String, String> taskProperties) {
        this.taskProperties = taskProperties;
    }

    public Integer getExecutionIndex() {
        return executionIndex;
    }

    public void setExecutionIndex(Integer executionIndex) {
        this.executionIndex = executionIndex;
    }

    public String getExecutorId() {
        return executorId;
    }

    public void setExecutorId(String executorId) {
        this.executorId = executorId;
    }

    public Integer getNumberOfExecutions() {
        return numberOfExecutions;
    }

    public void setNumberOfExecutions(Integer numberOfExecutions) {
        this.numberOfExecutions = numberOfExecutions;
    }
}
