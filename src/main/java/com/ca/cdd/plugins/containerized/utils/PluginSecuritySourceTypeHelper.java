/*
 * Adapts the TypeHelper contract to security-source plugins built on PluginSecuritySourceResponse.
 * Running responses carry an empty list of security items, and a stop is reported as a finished
 * response. The input accessors and the report location always return null.
 * getExternalResponseFromResponse parses a plugin's HTTP reply with custom converters for the
 * status enum and JsonNode fields. It throws PluginErrorException when none of status, context,
 * progress or security items is present.
 */
package com.ca.cdd.plugins.containerized.utils;

import com.ca.cdd.plugins.containerized.converters.ExternalTaskExecutionStatusDeserializer;
import com.ca.cdd.plugins.containerized.converters.JsonNodeDeserializer;
import com.ca.cdd.plugins.containerized.objects.ContainerizedPluginMetaData;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.ca.rp.plugins.dto.model.TestSuiteResult;
import com.ca.rp.plugins.dto.model.security_source.PluginSecuritySourceInput;
import com.ca.rp.plugins.dto.model.security_source.PluginSecuritySourceResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.GsonBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginSecuritySourceTypeHelper implements TypeHelper<PluginSecuritySourceResponse, PluginSecuritySourceInput> {

	private static final Logger logger = LoggerFactory.getLogger(PluginSecuritySourceTypeHelper.class);

	/**
	 * Only the two reason strings are passed on; the context and test-suite results are not used.
	 */
	@Override
	public PluginSecuritySourceResponse createResponseForFailure(String failedReason, String detailedFailedReason, Map<String, String> executionContext,
			List<TestSuiteResult> testSuitesResults) {
		return PluginSecuritySourceResponse.createResponseForFailure(failedReason, detailedFailedReason);
	}

	/**
	 * This factory takes one more argument than in the other helpers: the list of security items,
	 * here always empty for a running response.
	 */
	@Override
	public PluginSecuritySourceResponse createResponseForRunning(String status, String detailedStatus, Float progress, long delayTillNextPoll,
			Map<String, String> executionContext) {
		return PluginSecuritySourceResponse.createResponseForRunning(status, detailedStatus, progress, delayTillNextPoll, executionContext,
				Collections.emptyList());
	}

	/**
	 * A stop becomes a finished response built only from the status strings; progress, context and
	 * test-suite results are not passed on.
	 */
	@Override
	public PluginSecuritySourceResponse createResponseForStopped(Float progress, String status, String detailedStatus, Map<String, String> executionContext,
			List<TestSuiteResult> testSuitesResults) {
		return PluginSecuritySourceResponse.createResponseForFinished(status, detailedStatus, null, null);
	}

	/**
	 * Security-source inputs provide no execution index, executor id or count, so this method and
	 * the next two always return null.
	 */
	@Override
	public Integer getExecutionIndex(PluginSecuritySourceInput taskInputs) {
		return null;
	}

	@Override
	public String getExecutorId(PluginSecuritySourceInput taskInputs) {
		return null;
	}

	@Override
	public Integer getNumberOfExecutions(PluginSecuritySourceInput taskInputs) {
		return null;
	}

	@Override
	public PollableResult.ExecutionStatus getExecutionStatus(PluginSecuritySourceResponse pollableResult) {
		return pollableResult.getExecutionStatus();
	}

	/**
	 * Parses a plugin's HTTP reply. If it is empty, or none of status, context, progress or security
	 * items is set, the raw output is thrown as PluginErrorException. A null execution context is
	 * left as is.
	 */
	@Override
	public PluginSecuritySourceResponse getExternalResponseFromResponse(String output, ContainerizedPluginMetaData containerizedPluginMetaData,
			ContainerizedProperties containerizedProperties) {
		logger.debug("Http Response is [{}]", output);

		// Both adapters target different types, so their registration order has no effect on
		// parsing.
		final GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(JsonNode.class, new JsonNodeDeserializer());
		builder.registerTypeAdapter(PollableResult.ExecutionStatus.class, new ExternalTaskExecutionStatusDeserializer());
		final PluginSecuritySourceResponse ans = builder.create().fromJson(output, PluginSecuritySourceResponse.class);
		// && binds tighter than ||, so this fires only when parsing gives null or all four fields
		// are absent. A reply with only a list of security items is accepted.
		// throwPluginErrorException always throws, so ans is non-null below.
		if (ans == null || (ans.getExecutionStatus() == null) && (ans.getExecutionContext() == null) && (ans.getProgress() == null) && (ans.getPluginSecurityItems() == null)) {
			HttpUtils.throwPluginErrorException(output);
		}

		logger.debug("Returning PluginSecuritySourceResponse: [{}]", ans);

		return ans;
	}

	/**
	 * Always null: security sources have no report location here.
	 */
	@Override
	public String getTaskInputReportLocation(PluginSecuritySourceInput taskInputs) {
		return null;
	}

}
