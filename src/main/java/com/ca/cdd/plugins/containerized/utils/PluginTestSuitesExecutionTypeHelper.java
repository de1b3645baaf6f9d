/*
 * Turns a plugin's raw HTTP output into a test-suite execution result and fills in local URLs for
 * its reports and execution log. The other methods fit this result and input type to the generic
 * TypeHelper contract, either by calling the static factories of PluginTestSuitesExecutionResult
 * or by reading fields of the inputs. While parsing, report URLs are set only for FINISHED results
 * and the log URL only for RUNNING ones. Both are built from the local reports base path and the
 * relative report location in the plugin metadata. No state is kept between calls apart from the
 * logger.
 */
package com.ca.cdd.plugins.containerized.utils;

import com.ca.cdd.plugins.containerized.converters.ExternalTaskExecutionStatusDeserializer;
import com.ca.cdd.plugins.containerized.converters.JsonNodeDeserializer;
import com.ca.cdd.plugins.containerized.objects.ContainerizedPluginMetaData;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.ca.rp.plugins.dto.model.PollableResult.ExecutionStatus;
import com.ca.rp.plugins.dto.model.TestSuiteResult;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionInputs;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginTestSuitesExecutionTypeHelper
        implements TypeHelper<PluginTestSuitesExecutionResult, PluginTestSuitesExecutionInputs> {
    private static final Logger logger = LoggerFactory.getLogger(PluginTestSuitesExecutionTypeHelper.class);

    @Override
    public PluginTestSuitesExecutionResult createResponseForFailure(String failedReason, String detailedFailedReason,
                                                                    Map<String, String> executionContext,
                                                                    List<TestSuiteResult> testSuitesResults) {
        return PluginTestSuitesExecutionResult.createResponseForFailure(failedReason, detailedFailedReason, executionContext, Collections.EMPTY_LIST);
    }

    @Override
    public PluginTestSuitesExecutionResult createResponseForRunning(String status, String detailedStatus, Float progress,
                                                                    long delayTillNextPoll,
                                                                    Map<String, String> executionContext) {
        return PluginTestSuitesExecutionResult.createResponseForRunning(status, detailedStatus, progress, delayTillNextPoll, executionContext);
    }

    @Override
    public PluginTestSuitesExecutionResult createResponseForStopped(Float progress, String status, String detailedStatus,
                                                                    Map<String, String> executionContext,
                                                                    List<TestSuiteResult> testSuitesResults) {
        return PluginTestSuitesExecutionResult.createResponseForStopped(progress, status, detailedStatus, executionContext, testSuitesResults);
    }

    /**
     * These accessors let code written against TypeHelper read the execution index, executor id
     * and execution count without knowing the concrete input type.
     */
    @Override
    public Integer getExecutionIndex(PluginTestSuitesExecutionInputs taskInputs) {
        return taskInputs.getExecutionIndex();
    }

    @Override
    public String getExecutorId(PluginTestSuitesExecutionInputs taskInputs) {
        return taskInputs.getExecutorId();
    }

    @Override
    public Integer getNumberOfExecutions(PluginTestSuitesExecutionInputs taskInputs) {
        return taskInputs.getNumberOfExecutions();
    }

    @Override
    public ExecutionStatus getExecutionStatus(PluginTestSuitesExecutionResult executionResult) {
        return executionResult.getExecutionStatus();
    }

    @Override
    public PluginTestSuitesExecutionResult getExternalResponseFromResponse(String output,
                                                                           ContainerizedPluginMetaData containerizedPluginMetaData,
                                                                           ContainerizedProperties containerizedProperties) {
        logger.debug("Http Response is [{}]", output);
        // A new Gson is built on each call, and the registered adapters make ExecutionStatus and
        // JsonNode fields go through the project's own deserializers rather than Gson's default
        // reflection.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ExecutionStatus.class, new ExternalTaskExecutionStatusDeserializer());
        builder.registerTypeAdapter(JsonNode.class, new JsonNodeDeserializer());
        Gson gson = builder.create();
        PluginTestSuitesExecutionResult ans = gson.fromJson(output, PluginTestSuitesExecutionResult.class);
        // An empty body, or a response carrying none of the expected fields, is treated as a plugin
        // error payload
        if (ans == null || ans.getExecutionStatus() == null && ans.getExecutionContext() == null && ans.getProgress() == null) {
            HttpUtils.throwPluginErrorException(output);
        }
        // Putting an empty mutable map in place of a missing context lets later readers and
        // writers of the context skip a null check.
        if (ans.getExecutionContext() == null) {
            ans.setExecutionContext(new HashMap<>());
        }
        // The relative location comes from the plugin metadata, not the task inputs. For example,
        // base path "/reports", location "/run1" and report "r.html" give "/reports/run1/r.html".
        String reportBasePath = containerizedPluginMetaData.getRelativeReportLocation();
        logger.debug("Treat Local Reports If Needed: Relative Report Location [{}], Local Report Base Path [{}].", reportBasePath, containerizedProperties.getLocalReportsBasePath());
        // Each helper checks the status itself, so at most one of them changes the result: suite
        // report URLs for FINISHED, the log URL for RUNNING.
        treatLocalReportsIfNeeded(ans, reportBasePath, containerizedProperties.getLocalReportsBasePath());
        handleExecutionLog(ans, reportBasePath, containerizedProperties.getLocalReportsBasePath());
        logger.debug("Returning ExternalTaskResult: [{}]", ans);
        return ans;
    }

    /**
     * The log URL is set only while the task is RUNNING and both a local base path and a log file
     * name exist. Otherwise any log URL parsed from the response is left as it was.
     */
    private void handleExecutionLog(PluginTestSuitesExecutionResult ans, String reportBasePath, String localReportsBasePath) {
        if (!PollableResult.ExecutionStatus.RUNNING.equals(ans.getExecutionStatus()) || localReportsBasePath == null ||
                ans.getExecutionLogFilename() == null) {
            return;
        }
        // A null relative location is treated as empty, as for the report URLs.
        String resultUrl = localReportsBasePath + StringUtils.defaultString(reportBasePath) + "/" + ans.getExecutionLogFilename();
        ans.setExecutionLogURL(resultUrl);
    }

    /**
     * Points every test suite's result URL at the local copy of the report, and only once the
     * execution status is FINISHED.
     */
    private void treatLocalReportsIfNeeded(PluginTestSuitesExecutionResult ans, String reportBasePath, String localReportsBasePath) {
        if (!ExecutionStatus.FINISHED.equals(ans.getExecutionStatus())) {
            return;
        }

        logger.debug("Relative Report Location: [{}], Local Reports Base Path: [{}], Report File Name: [{}].", reportBasePath, localReportsBasePath, ans.getReportFilename());

        // With no local base path the URLs carried in the response are left unchanged.
        if (localReportsBasePath == null) {
            logger.debug("Using CDS reports.");
            return;
        }

        if (ans.getReportFilename() == null) {
            logger.debug("No report file found, while trying to treat local reports.");
            return;
        }

        // A missing relative location is logged as an error but tolerated by treating it as empty,
        // so the URL becomes base path + "/" + file name.
        if (reportBasePath == null) {
            logger.error("Relative Report Location is null.");
            reportBasePath = "";
        }

        logger.debug("Number of Test Suite Results: [{}].", ans.getTestSuiteResults().size());
        // Every suite gets the same URL because the response names a single report file. An empty
        // suite list leaves nothing to set.
        for (TestSuiteResult tsResult : ans.getTestSuiteResults()) {
            String resultUrl = localReportsBasePath + reportBasePath + "/" + ans.getReportFilename();
            logger.debug("Setting result url for TestSuitetId [{}] as [{}]", tsResult.getTestSuiteId(), resultUrl);
            tsResult.setResultURL(resultUrl);
        }
    }

    /**
     * Returns the report base path from the task inputs, which is separate from the metadata's
     * relative location used when building URLs.
     */
    @Override
    public String getTaskInputReportLocation(PluginTestSuitesExecutionInputs taskInputs) {
        return taskInputs.getReportBasePath();
    }
}
