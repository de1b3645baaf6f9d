/*
 * Abstracts one pair of pollable result and input types. Code written against it can build
 * running, stopped and failure results, read execution index, executor id and count from inputs,
 * and parse a plugin's raw response without knowing the concrete classes.
 */
package com.ca.cdd.plugins.containerized.utils;

import com.ca.cdd.plugins.containerized.objects.ContainerizedPluginMetaData;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.ca.rp.plugins.dto.model.TestSuiteResult;

import java.util.List;
import java.util.Map;

/**
 * T is the concrete result type returned by the factory and parsing methods, and V is the input
 * type the accessors read.
 */
public interface TypeHelper<T extends PollableResult, V extends PollableInput> {

    T createResponseForFailure(String failedReason, String detailedFailedReason, Map<String, String> executionContext,
                                          List<TestSuiteResult> testSuitesResults);

    T createResponseForRunning(String status, String detailedStatus, Float progress, long delayTillNextPoll,
                                          Map<String, String> executionContext);

    T createResponseForStopped(Float progress, String status, String detailedStatus, Map<String, String> executionContext,
                                          List<TestSuiteResult> testSuitesResults);

    Integer getExecutionIndex(V taskInputs);

    String getExecutorId(V taskInputs);

    Integer getNumberOfExecutions(V taskInputs);

    PollableResult.ExecutionStatus getExecutionStatus(T poll);

    /**
     * Implementations may throw instead of returning when the output is not a usable result, as
     * the test-suite helper does for empty or field-less payloads.
     */
    T getExternalResponseFromResponse(String output, ContainerizedPluginMetaData containerizedPluginMetaData,
                                                 ContainerizedProperties containerizedProperties);

    String getTaskInputReportLocation(V taskInputs);
}
