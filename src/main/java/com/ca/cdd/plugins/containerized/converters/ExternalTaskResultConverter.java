/*
 * Parses an HTTP response body, from OkHttp or Apache HttpClient, into an ExternalTaskResult. Both
 * overloads read the body to text through HttpUtils and hand it to one parser. The parser builds a
 * Gson with adapters for execution status and JsonNode fields. It treats a body with none of the
 * expected fields as a plugin error, and gives the result an empty execution context when none was
 * sent.
 */
package com.ca.cdd.plugins.containerized.converters;

import com.ca.cdd.plugins.containerized.utils.HttpUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalTaskResultConverter {
    private static final Logger logger = LoggerFactory.getLogger(ExternalTaskResultConverter.class);


    public static ExternalTaskResult getExternalTaskResultFromResponse(HttpResponse response) throws IOException {
        String output = HttpUtils.httpResponseToString(response);
        return parseResponseOutputString(output);
    }


    public static ExternalTaskResult getExternalTaskResultFromResponse(Response response) throws IOException {
        String output = HttpUtils.httpResponseToString(response);
        return parseResponseOutputString(output);
    }


    private static ExternalTaskResult parseResponseOutputString(String output) {
        logger.debug("Http Response is [{}]", output);

        GsonBuilder builder = new GsonBuilder();
        // Status values must match enum constant names exactly, and JsonNode fields are rebuilt as
        // Jackson trees instead of Gson's own types.
        builder.registerTypeAdapter(PollableResult.ExecutionStatus.class, new ExternalTaskExecutionStatusDeserializer());
        builder.registerTypeAdapter(JsonNode.class, new JsonNodeDeserializer());
        ExternalTaskResult ans = builder.create().fromJson(output, ExternalTaskResult.class);

        // An empty body, or one with none of the four expected fields set, is taken as a plugin
        // error payload and passed whole to throwPluginErrorException.
        if ( ans == null || (ans.getStatus() == null ) && (ans.getExecutionContext() == null) && (ans.getProgress() == null ) && (ans.getOutSystemParameters() == null) ) {
            HttpUtils.throwPluginErrorException(output);
        }

        // Gives callers a non-null, mutable execution context; for example, a body holding only a
        // status field comes back with an empty map here.
        if (ans.getExecutionContext() == null) {
            ans.setExecutionContext(new HashMap<String, Object>());
        }

        logger.debug("Returning ExternalTaskResult: [{}]", ans);
        return ans;
    }

}
