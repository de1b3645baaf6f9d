/*
 * Stand-in for the host's plugin API type of the same name (the host program provides the real
 * one).
 */
package com.ca.rp.plugins.dto.model.test_source_execution;

import com.ca.rp.plugins.dto.model.PollableResult;
import com.ca.rp.plugins.dto.model.TestSuiteResult;

import java.util.List;
import java.util.Map;

public class PluginTestSuitesExecutionResult extends PollableResult {
    private List<TestSuiteResult> testSuiteResults;
    private String reportFilename;
    private String executionLogFilename;
    private String executionLogURL;

    public static PluginTestSuitesExecutionResult createResponseForFailure(String failedReason, String detailedFailedReason,
                                                                           Map<String, String> executionContext, List<TestSuiteResult> testSuiteResults) {
        PluginTestSuitesExecutionResult result = (PluginTestSuitesExecutionResult) new PluginTestSuitesExecutionResult().with(ExecutionStatus.FAILED, failedReason, detailedFailedReason, null, null, executionContext);
        result.testSuiteResults = testSuiteResults;
        return result;
    }

    public static PluginTestSuitesExecutionResult createResponseForRunning(String status, String detailedStatus, Float progress,
                                                                           long delayTillNextPoll, Map<String, String> executionContext) {
        return (PluginTestSuitesExecutionResult) new PluginTestSuitesExecutionResult().with(ExecutionStatus.RUNNING, status, detailedStatus, progress, delayTillNextPoll, executionContext);
    }

    public static PluginTestSuitesExecutionResult createResponseForStopped(Float progress, String status, String detailedStatus,
                                                                           Map<String, String> executionContext, List<TestSuiteResult> testSuiteResults) {
        PluginTestSuitesExecutionResult result = (PluginTestSuitesExecutionResult) new PluginTestSuitesExecutionResult().with(ExecutionStatus.FINISHED, status, detailedStatus, progress, null, executionContext);
        result.testSuiteResults = testSuiteResults;
        return result;
    }

    public List<TestSuiteResult> getTestSuiteResults() {
        return testSuiteResults;
    }

    public String getReportFilename() {
        return reportFilename;
    }

    public String getExecutionLogFilename() {
        return executionLogFilename;
    }

    public String getExecutionLogURL() {
        return executionLogURL;
    }

    public void setExecutionLogURL(String executionLogURL) {
        this.executionLogURL = executionLogURL;
    }
}
