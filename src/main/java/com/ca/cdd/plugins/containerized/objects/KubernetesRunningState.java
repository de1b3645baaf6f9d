/*
 * Final Kubernetes step: POSTs the serialized pollable input to the service URL plus the metadata
 * path and turns the reply into a pollable result. execute and stop differ only in the action
 * query parameter. buildAndExecuteTask keeps the okhttp response on the instance, records RUNNING,
 * and calls generateResult, which reads the body through the type helper. Calling generateResult
 * with no response yet runs execute first. The API test state enters this way, so the first result
 * it returns already comes from the posted task.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.exceptions.PluginErrorException;
import com.ca.cdd.plugins.containerized.services.KubernetesClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.HttpUtils;
import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubernetesRunningState extends ContainerizedKubernetesState {
    private static ObjectMapper om = new ObjectMapper();
    private static final Logger logger = LoggerFactory.getLogger(KubernetesRunningState.class);
    private final ContainerizedStateEnum STATE = ContainerizedStateEnum.RUNNING;
    /**
     * Null until buildAndExecuteTask stores a reply; generateResult uses it to choose between
     * posting and parsing.
     */
    private Response response;

    public KubernetesRunningState(KubernetesClientAdaptor kubernetesClientAdaptor, PollableInput pollableInput, ContainerizedPluginMetaData containerizedPluginMetaData) {
        super(kubernetesClientAdaptor, pollableInput, containerizedPluginMetaData);
    }

    @Override
    public ContainerizedStateEnum getState() {
        return STATE;
    }

    @Override
    public ContainerizedState next() {
        // Running is the last state, so transitions stay on this instance.
        return this;
    }

    @Override
    public <T extends PollableResult, V extends PollableInput> T execute(TypeHelper<T, V> typeHelper) {
        // The report location is set on the input before it is serialized into the request body.
        kubernetesClientAdaptor.updateReportLocation(input, containerizedPluginMetaData.getReportLocation());
        NameValuePair nameValuePair = new BasicNameValuePair("action", "execute");
        return buildAndExecuteTask(Arrays.asList(nameValuePair), typeHelper);
    }

    public <T extends PollableResult, V extends PollableInput> T stop(TypeHelper<T, V> typeHelper) {
        NameValuePair nameValuePair = new BasicNameValuePair("action", "stop");
        return buildAndExecuteTask(Arrays.asList(nameValuePair), typeHelper);
    }

    @Override
    public <T extends PollableResult, V extends PollableInput> T generateResult(TypeHelper<T, V> typeHelper) {
        if (response == null) {
            return execute(typeHelper);
        } else {
            try {
                String output = HttpUtils.httpResponseToString(response);
                return typeHelper.getExternalResponseFromResponse(output, containerizedPluginMetaData,kubernetesClientAdaptor.getContainerizedProperties());
            } catch (Exception e) {
                // Any failure while reading or converting the body, exceptions from the type
                // helper included, becomes the same generic parse error without the cause.
                throw new PluginErrorException("Failed to parse response from pollable");
            }
        }
    }

    private <T extends PollableResult, V extends PollableInput> T buildAndExecuteTask(List<NameValuePair> nameValuePair, TypeHelper<T, V> typeHelper) {
        logger.debug("start of buildAndExecuteTask");
        String uriString = null;
        URI uri = null;
        try {
            logger.info("buildAndExecuteTask: Parsing task input...");
            String jsonString = om.writeValueAsString(input);
            // The serialized input may carry credentials, so only its size is logged
            logger.info("Parsed task input of length [{}]", jsonString.length());
            uriString = containerizedPluginMetaData.getServiceUrl() + containerizedPluginMetaData.getPath();
            uri = new URIBuilder(uriString).addParameters(nameValuePair).build();
            logger.debug("Executing HTTP call to [{}].", uri);
            // Overwrites any earlier response, so stop replaces a stored execute reply.
            response = kubernetesClientAdaptor.callHttp(uri, jsonString);
        } catch (URISyntaxException e) {
            // uriString is assigned before the build, so the message shows the exact text that
            // failed to parse.
            String errorMessage = "Containerized failed to build url [" + uriString + "] [" + e.getMessage() + "].";
            logger.error(errorMessage);
            throw new PluginErrorException(errorMessage, e);
        } catch (IOException e) {
            // Jackson serialization errors are IOExceptions too, so this branch also catches them,
            // and in that case uri is still null in the message.
            String errorMessage = "Containerized failed to post a request to [" + uri + "] [" + e.getMessage() + "].";
            logger.error(errorMessage);
            throw new PluginErrorException(errorMessage, e);
        }
        // Recorded before parsing, so the context shows RUNNING even if parsing then throws.
        executionContext.put(Constants.STATE, this.getState().name());
        return generateResult(typeHelper);
    }

}
