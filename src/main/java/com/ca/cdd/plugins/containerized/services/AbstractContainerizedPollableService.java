/*
 * Dispatches polled plugin requests to subclass hooks. execute() sends the "execute" and "stop"
 * actions to startExecute and stopExecute, and turns any other action into a failure result built
 * by the TypeHelper. importTests and getVulnerabilities pass their arguments straight through to
 * abstract do-methods. Two helpers carry the report location across polls: initMetaFromContext
 * takes it from the execution context when an earlier poll stored it, and from the task input
 * otherwise. updateContext writes it back into the result's context, so the next poll's input can
 * find it.
 */
package com.ca.cdd.plugins.containerized.services;

import com.ca.cdd.plugins.containerized.objects.ContainerizedPluginMetaData;
import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;
import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.plugins.containerized.Constants.CONTAINER_REPORT_LOCATION_RELATIVE;

/**
 * Abstract implementation of Containerized PollableService
 */
public abstract class AbstractContainerizedPollableService implements ContainerizedPollableService {
    private static final Logger logger = LoggerFactory.getLogger(AbstractContainerizedPollableService.class);

    private final ContainerizedProperties containerizedProperties;

    protected AbstractContainerizedPollableService(ContainerizedProperties containerizedProperties) {
        this.containerizedProperties = containerizedProperties;
    }

    @Override
    public <T extends PollableResult, V extends PollableInput> T execute(String action,
            String path,
            V taskInputs , TypeHelper<T, V> typeHelper){
        logger.debug("Executing run-task. action is " + action);
        // Each branch assigns this exactly once, so the method has a single return for all
        // actions.
        T externalTaskResult;
        switch (action) {
            case "execute":
                externalTaskResult =  startExecute(path, taskInputs, typeHelper);
                break;
            case "stop":
                externalTaskResult =  stopExecute(path, taskInputs, typeHelper);
                break;
            default:
                // For action "pause" this gives "pause is not supported for this API as action
                // parameter".
                String detailedMessage = String.format("%s is not supported for this API as %s parameter", action, "action");
                // The failure result reuses the input's execution context, so state stored by
                // earlier polls is kept on the returned result.
                externalTaskResult = typeHelper.createResponseForFailure("Unknown Action", detailedMessage, taskInputs.getExecutionContext(), Collections.emptyList());
        }
        return externalTaskResult;
    }

    /**
     * Creates and attaches a map when the result has none, so the put below always lands in the
     * result that is returned.
     */
    protected void updateContext(PollableResult result, ContainerizedPluginMetaData metaData){
        Map<String, String> ctx = result.getExecutionContext();
        if (ctx == null) {
            ctx = new HashMap<>();
            result.setExecutionContext(ctx);

        }
        ctx.put(CONTAINER_REPORT_LOCATION_RELATIVE, metaData.getRelativeReportLocation());
    }

    /**
     * Mutates the metadata object it is given and returns that same instance, so callers can chain
     * or ignore the return value.
     */
    protected <T extends PollableResult, V extends PollableInput> ContainerizedPluginMetaData initMetaFromContext(V inputs,
                                                             String path,
                                                             TypeHelper<T, V> typeHelper,
                                                             ContainerizedPluginMetaData containerizedPluginMetaData){



        String relativeReportLocation;
        // A null context is treated as empty, so the lookup below yields null and the first-run
        // branch is taken.
        Map<String,String> executionContext = inputs.getExecutionContext() == null ? new HashMap<>() : inputs.getExecutionContext();
        String taskInputReportLocation = typeHelper.getTaskInputReportLocation(inputs);
        String containerRelativeReportLocation = executionContext.get(CONTAINER_REPORT_LOCATION_RELATIVE);
        logger.debug("Task Input Report Location: [{}], Container Relative Report Location: [{}], Path: [{}].", taskInputReportLocation, containerRelativeReportLocation, path);
        // A value stored by an earlier poll wins over the task input. If the context holds "r/1"
        // and the input says "r/2", "r/1" is used.
        if(containerRelativeReportLocation == null){
            // first run, using task input properties
            relativeReportLocation = taskInputReportLocation;
        } else {
            // property from previous runs
            relativeReportLocation= containerRelativeReportLocation;
        }
        containerizedPluginMetaData.setRelativeReportLocation(relativeReportLocation);
        logger.debug("Relative Report Location: [{}].", relativeReportLocation);
        return containerizedPluginMetaData;
    }

    /**
     * Subclass hooks for the two supported actions. They are reached only through execute(), which
     * picks one by the action string.
     */
    public abstract <T extends PollableResult, V extends PollableInput> T startExecute(String path,
                                                                                       V taskInputs,
                                                                                       TypeHelper<T, V> typeHelper);
    public abstract <T extends PollableResult, V extends PollableInput> T stopExecute(String path,
                                                                                      V taskInputs,
                                                                                      TypeHelper<T, V> typeHelper);

    /**
     * Pure delegation; subclasses implement doImportTests, and maxResult is passed through
     * unchanged.
     */
    @Override
    public <T extends PollableResult, V extends PollableInput> T importTests(String path,
            V testSourceInput, int maxResult,
            TypeHelper<T, V> typeHelper) throws Exception {
        return doImportTests(path, testSourceInput, maxResult, typeHelper);
    }

    public abstract <T extends PollableResult, V extends PollableInput> T doImportTests(String path,
            V testSourceInput, int maxResult,
            TypeHelper<T, V> typeHelper) throws Exception;

    @Override
    public <T extends PollableResult, V extends PollableInput> T getVulnerabilities(String path, V securitySourceInput, int maxResult, TypeHelper<T, V> typeHelper) throws Exception {
        return doGetVulnerabilities(path, securitySourceInput, maxResult, typeHelper);
    }

    protected abstract <T extends PollableResult, V extends PollableInput> T doGetVulnerabilities(String path, V securitySourceInput, int maxResult, TypeHelper<T, V> typeHelper) throws Exception;
}
