/*
 * Runs the plugin's task in a Docker-hosted container by POSTing the serialized pollable input to
 * the container's HTTP endpoint, then turns the reply into a pollable result. execute and stop
 * build the same URL from the plugin full name, metadata path, host and port, and differ only in
 * the action query parameter. Both hand off to buildAndExecuteTask, which stores the HTTP response
 * on the instance and records the state name in the execution context. It then calls
 * generateResult on next(), which is this same object, so the response it just stored gets parsed.
 * Calling generateResult before any response exists runs execute first.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.docker.DockerEngineClient;
import com.ca.cdd.plugins.containerized.exceptions.PluginErrorException;
import com.ca.cdd.plugins.containerized.services.DockerClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.HttpUtils;
import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.fabric8.kubernetes.client.utils.URLUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerRunningState extends ContainerizedDockerState {
    /**
     * Shared Jackson mapper, used only to serialize the pollable input into the POST body.
     */
    private static ObjectMapper om = new ObjectMapper();
    private static final Logger logger = LoggerFactory.getLogger(DockerRunningState.class);
    /**
     * Set by buildAndExecuteTask and read by generateResult. It stays null until the first POST,
     * which is how generateResult tells whether the task has been sent yet.
     */
    private HttpResponse response;
    private final ContainerizedStateEnum STATE = ContainerizedStateEnum.RUNNING;


    public DockerRunningState(DockerClientAdaptor dockerClientAdaptor, DockerEngineClient dockerEngineClient, PollableInput pollableInput, ContainerizedPluginMetaData containerizedPluginMetaData) {
        super(dockerClientAdaptor, dockerEngineClient, pollableInput, containerizedPluginMetaData);
    }

    @Override
    public ContainerizedStateEnum getState() {
        return STATE;
    }

    @Override
    public ContainerizedState next() {
        // Running is the last state, so the transition stays on this instance and
        // buildAndExecuteTask ends up parsing its own stored response.
        return this;
    }

    @Override
    public <T extends PollableResult, V extends PollableInput> T execute(TypeHelper<T, V> typeHelper) {
        // The report location is pushed into the input before serialization, so the POST body
        // carries it.
        dockerClientAdaptor.updateReportLocation(input, containerizedPluginMetaData.getReportLocation());
        try {

            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("action", "execute");
            // For example, plugin full name "my-plugin" and path "run" are joined with slash
            // separators, and the result is then combined with host, port and ?action=execute into
            // the full service URL.
            String extension = URLUtils.join("/", dockerClientAdaptor.getContainerizedProperties().getPluginFullName(), containerizedPluginMetaData.getPath());
            URI serviceUrl = UrlUtils.buildUri(Constants.HTTP, containerizedPluginMetaData.getHostName(),containerizedPluginMetaData.getPort(), extension, queryParams);
            logger.debug("Service Url: {}; composed from: {}, {}, {}, {}", serviceUrl.toASCIIString(), dockerClientAdaptor.getContainerizedProperties().getPluginFullName(), containerizedPluginMetaData.getPath(), containerizedPluginMetaData.getHostName(), containerizedPluginMetaData.getPort());
            // Stored on the shared metadata so that the value passed to buildAndExecuteTask, and
            // any later reader of the metadata, see the same URL.
            containerizedPluginMetaData.setServiceUrl(serviceUrl.toASCIIString());
            return buildAndExecuteTask( containerizedPluginMetaData.getServiceUrl(), typeHelper);
        } catch (PluginErrorException pe) {
            // A PluginErrorException from deeper calls passes through unchanged; any other
            // exception is wrapped with a generic message, keeping the cause.
            throw pe;
        } catch (Exception e) {
            throw new PluginErrorException("Failed to execute", e);
        }

    }

    public <T extends PollableResult, V extends PollableInput> T stop(TypeHelper<T, V> typeHelper) {

        try {
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("action", "stop");
            String extension = URLUtils.join("/", dockerClientAdaptor.getContainerizedProperties().getPluginFullName(), containerizedPluginMetaData.getPath());
            URI serviceUrl = UrlUtils.buildUri(Constants.HTTP, containerizedPluginMetaData.getHostName(),containerizedPluginMetaData.getPort(), extension, queryParams);
            logger.debug("Service Url: {}; composed from: {}, {}, {}, {}", serviceUrl.toASCIIString(), dockerClientAdaptor.getContainerizedProperties().getPluginFullName(), containerizedPluginMetaData.getPath(), containerizedPluginMetaData.getHostName(), containerizedPluginMetaData.getPort());
            containerizedPluginMetaData.setServiceUrl(serviceUrl.toASCIIString());

            return buildAndExecuteTask(containerizedPluginMetaData.getServiceUrl(), typeHelper);
        } catch (Exception e) {
            // Unlike execute, every failure here, a PluginErrorException included, is replaced by
            // one that carries only the stop-failure message and no cause.
            throw new PluginErrorException(Constants.FAILED_TO_STOP_TASK);
        }
    }




    @Override
    public <T extends PollableResult, V extends PollableInput> T generateResult(TypeHelper<T, V> typeHelper) {
        // No response yet means the task was never posted, so execute runs, posts it, and comes
        // back here with response set.
        if (response == null)
            return execute(typeHelper);
        try{
        String output = HttpUtils.httpResponseToString(response);
        // StringUtils.isEmpty treats null and "" alike, so an absent or empty body yields a
        // failure result labelled Stopped instead of a parse.
        if (!StringUtils.isEmpty(output)) {
            return typeHelper.getExternalResponseFromResponse(output,containerizedPluginMetaData,dockerClientAdaptor.getContainerizedProperties());
                 }
        return typeHelper.createResponseForFailure("Stopped", "Task Stopped", executionContext,null);
        }catch (PluginErrorException pe) {
            throw pe;
        } catch (Exception e) {
            logger.error("Failed to parse response due to = [{}] response = [{}]", e.getMessage(), response, e);
            throw new PluginErrorException("Failed to parse response from pollable");
        }
    }

    private <T extends PollableResult, V extends PollableInput> T buildAndExecuteTask(String serviceUrl, TypeHelper<T, V> typeHelper) throws Exception {
            logger.debug("start of buildAndExecuteTask");
        String jsonString = om.writeValueAsString(input);

       // Overwrites any earlier response, so a stop call replaces a stored execute reply.
       response = dockerClientAdaptor.executeHttpPostCall(serviceUrl, jsonString);
        StatusLine statusLine = response.getStatusLine();
        if (statusLine!= null){
            logger.info("got http response with status code = {} reason = {}", statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }
        ContainerizedState nextState=next();
        // Records the state name, which is RUNNING here, under Constants.STATE before the result
        // is generated.
        executionContext.put(Constants.STATE, nextState.getState().name());

        return nextState.generateResult(typeHelper);
    }

}
