/*
 * Stand-in for the host's plugin API type of the same name (the host program provides the real
 * one).
 */
package com.ca.rp.plugins.dto.model.test_source_execution;

import com.ca.rp.plugins.dto.model.PollableInput;

import java.util.List;

public class PluginTestSuitesExecutionInputs extends PollableInput {
    private List<String> testSuiteIds;
    private String reportBasePath;
    private Integer executionIndex;
    private String executorId;
    private Integer numberOfExecutions;

    public List<String> getTestSuiteIds() {
        return testSuiteIds;
    }

    public void setTestSuiteIds(List<String> testSuiteIds) {
        this.testSuiteIds = testSuiteIds;
    }

    public String getReportBasePath() {
        return reportBasePath;
    }

    public void setReportBasePath(String reportBasePath) {
        this.reportBasePath = reportBasePath;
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
