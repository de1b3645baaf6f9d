/*
 * Adapts the generic TypeHelper contract to external-task plugins. The factory methods build
 * failure, running and stopped results, and three accessors read the execution index, executor id
 * and execution count from the task inputs. getExternalResponseFromResponse turns a plugin's HTTP
 * reply into an ExternalTaskResult. It rejects replies that set none of the expected fields and
 * fills in an empty execution context. Apart from a logger, no state is kept between calls.
 */
package com.ca.cdd.plugins.containerized.utils;

import com.ca.cdd.plugins.containerized.converters.ExternalTaskExecutionStatusDeserializer;
import com.ca.cdd.plugins.containerized.converters.JsonNodeDeserializer;
import com.ca.cdd.plugins.containerized.objects.ContainerizedPluginMetaData;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.ca.rp.plugins.dto.model.TestSuiteResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds TypeHelper to ExternalTaskResult as the result type and ExternalTaskInputs as the input
 * type; it has no mutable fields.
 */
public class ExternalTaskTypeHelper implements TypeHelper<ExternalTaskResult, ExternalTaskInputs> {

    private static final Logger logger = LoggerFactory.getLogger(ExternalTaskTypeHelper.class);

    /**
     * Only the two reason strings reach the factory; the execution context and test-suite results
     * passed in are not used.
     */
    @Override
    public ExternalTaskResult createResponseForFailure(String failedReason, String detailedFailedReason, Map<String, String> executionContext, List<TestSuiteResult> testSuitesResults) {
        return ExternalTaskResult.createResponseForFailure(failedReason,detailedFailedReason);
    }

    @Override
    public ExternalTaskResult createResponseForRunning(String status, String detailedStatus, Float progress, long delayTillNextPoll, Map<String, String> executionContext) {
        return ExternalTaskResult.createResponseForRunning(status,detailedStatus,progress,delayTillNextPoll,executionContext);
    }

    /**
     * Progress, both status strings and the context are forwarded; the test-suite results are not.
     */
    @Override
    public ExternalTaskResult createResponseForStopped(Float progress, String status, String detailedStatus, Map<String, String> executionContext, List<TestSuiteResult> testSuitesResults) {
        return ExternalTaskResult.createResponseForStopped(progress, status, detailedStatus, executionContext);
    }

    /**
     * This accessor and the next two read straight from the inputs, so a null taskInputs ends in a
     * NullPointerException.
     */
    @Override
    public Integer getExecutionIndex(ExternalTaskInputs taskInputs) {
        return taskInputs.getExecutionIndex();
    }

    @Override
    public String getExecutorId(ExternalTaskInputs taskInputs) {
        return taskInputs.getExecutorId();
    }

    @Override
    public Integer getNumberOfExecutions(ExternalTaskInputs taskInputs) { return taskInputs.getNumberOfExecutions(); }

    @Override
    public PollableResult.ExecutionStatus getExecutionStatus(ExternalTaskResult pollableResult) {
        return pollableResult.getExecutionStatus();
    }

    /**
     * Parses a plugin's HTTP reply into a result. An empty reply, or one that sets none of status,
     * context, progress or out-system parameters, is taken as error text and thrown as
     * PluginErrorException.
     */
    @Override
    public ExternalTaskResult getExternalResponseFromResponse(final String output, final ContainerizedPluginMetaData containerizedPluginMetaData, final ContainerizedProperties containerizedProperties) {
        logger.debug("Http Response is [{}]",output);
        // A fresh builder is made on every call and given two adapters, so the status enum and any
        // JsonNode field are read by the custom converters instead of Gson's defaults.
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(PollableResult.ExecutionStatus.class, new ExternalTaskExecutionStatusDeserializer());
        builder.registerTypeAdapter(JsonNode.class, new JsonNodeDeserializer());
        final ExternalTaskResult ans = builder.create().fromJson(output, ExternalTaskResult.class);
        // Because && binds tighter than ||, this throws when the parse is null (Gson gives null
        // for empty input) or when all four fields are null; e.g. {"foo":1} is rejected while
        // {"progress":0.5} passes. throwPluginErrorException always throws, so the lines below see
        // a non-null ans.
        if ( ans == null || (ans.getExecutionStatus()==null) &&
                (ans.getExecutionContext()==null) &&
                (ans.getProgress()==null) &&
                (ans.getOutSystemParameters()==null)) HttpUtils.throwPluginErrorException(output);
        // With this default, every result this method returns has a non-null execution context.
        if ( ans.getExecutionContext()==null ) ans.setExecutionContext(new HashMap<>());

        logger.debug("Returning ExternalTaskResult: [{}]", ans);

        return ans;
    }

	/**
	 * Reads the report home folder from the task properties under the key
	 * test_suite_result.report_home_folder.
	 */
	@Override
	public String getTaskInputReportLocation(ExternalTaskInputs taskInputs) {
		// Null when there are no task properties.
		return (taskInputs.getTaskProperties() != null) ? 
			taskInputs.getTaskProperties().get("test_suite_result.report_home_folder") :
			null;
	}

}
