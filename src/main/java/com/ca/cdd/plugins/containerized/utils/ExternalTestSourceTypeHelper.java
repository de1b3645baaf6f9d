/*
 * Adapts the TypeHelper contract to external test-source plugins, whose inputs carry no execution
 * index, executor id, count or report location, so those lookups return null. The factory methods
 * wrap ExternalTestSourceResponse: a stop is reported as a finished response.
 * getExternalResponseFromResponse parses a plugin's HTTP reply with Gson, using custom converters
 * for the status enum and JsonNode fields. It throws PluginErrorException when the reply carries
 * none of the expected fields.
 */
package com.ca.cdd.plugins.containerized.utils;

import com.ca.cdd.plugins.containerized.converters.ExternalTaskExecutionStatusDeserializer;
import com.ca.cdd.plugins.containerized.converters.JsonNodeDeserializer;
import com.ca.cdd.plugins.containerized.objects.ContainerizedPluginMetaData;
import com.ca.rp.plugins.dto.model.ExternalTestSourceInput;
import com.ca.rp.plugins.dto.model.ExternalTestSourceResponse;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.ca.rp.plugins.dto.model.TestSuiteResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalTestSourceTypeHelper implements TypeHelper<ExternalTestSourceResponse, ExternalTestSourceInput> {

    private static final Logger logger = LoggerFactory.getLogger(ExternalTestSourceTypeHelper.class);

    /**
     * Only the two reason strings are forwarded; the context and test-suite results passed in are
     * not used.
     */
    @Override
    public ExternalTestSourceResponse createResponseForFailure(String failedReason, String detailedFailedReason, Map<String, String> executionContext, List<TestSuiteResult> testSuitesResults) {
        return ExternalTestSourceResponse.createResponseForFailure(failedReason,detailedFailedReason);
    }

    @Override
    public ExternalTestSourceResponse createResponseForRunning(String status, String detailedStatus, Float progress, long delayTillNextPoll, Map<String, String> executionContext) {
        return ExternalTestSourceResponse.createResponseForRunning(status,detailedStatus,progress,delayTillNextPoll,executionContext);
    }

    /**
     * A stop is built with the finished factory from the two status strings alone; progress,
     * context and test-suite results are dropped, and the two trailing arguments are passed as
     * null.
     */
    @Override
    public ExternalTestSourceResponse createResponseForStopped(Float progress, String status, String detailedStatus, Map<String, String> executionContext, List<TestSuiteResult> testSuitesResults) {
        return ExternalTestSourceResponse.createResponseForFinished(status, detailedStatus,null,null);
    }

    /**
     * This method and the next two always return null for test sources, so callers must accept
     * null here.
     */
    @Override
    public Integer getExecutionIndex(ExternalTestSourceInput taskInputs) {
        return null;
    }

    @Override
    public String getExecutorId(ExternalTestSourceInput taskInputs) {
        return null;
    }

    @Override
    public Integer getNumberOfExecutions(ExternalTestSourceInput taskInputs) { return null; }

    @Override
    public PollableResult.ExecutionStatus getExecutionStatus(ExternalTestSourceResponse pollableResult) {
        return pollableResult.getExecutionStatus();
    }

    /**
     * Parses a plugin's HTTP reply into a test-source response. If the reply is empty, or none of
     * status, context, progress or test suites is set, the raw output is thrown as
     * PluginErrorException. Unlike the external task helper, a null execution context is left as
     * is.
     */
    @Override
    public ExternalTestSourceResponse getExternalResponseFromResponse(final String output, final ContainerizedPluginMetaData containerizedPluginMetaData, final ContainerizedProperties containerizedProperties) {
        logger.debug("Http Response is [{}]",output);

        // The same two adapters as in the external-task helper are registered; the order does not
        // matter because they target different types.
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(JsonNode.class, new JsonNodeDeserializer());
        builder.registerTypeAdapter(PollableResult.ExecutionStatus.class, new ExternalTaskExecutionStatusDeserializer());
        final ExternalTestSourceResponse ans = builder.create().fromJson(output, ExternalTestSourceResponse.class);
        // && binds tighter than ||, so the reply is rejected only when parsing gives null or all
        // four fields are null. A reply holding just a testSuites array therefore passes.
        // throwPluginErrorException always throws.
        if (ans == null || (ans.getExecutionStatus()==null) &&
                (ans.getExecutionContext()==null) &&
                (ans.getProgress()==null) &&
                (ans.getTestSuites()==null)) HttpUtils.throwPluginErrorException(output);

        logger.debug("Returning ExternalTestSourceResponse: [{}]", ans);

        return ans;
    }

	/**
	 * A test source never reports a report location through this helper.
	 */
	@Override
	public String getTaskInputReportLocation(ExternalTestSourceInput taskInputs) {
		return null;
	}

}
