/*
 * Parses an HTTP response body, from OkHttp or Apache HttpClient, into a
 * PluginSecuritySourceResponse. Both overloads read the body to text through HttpUtils and pass it
 * to one parser. That parser uses Gson with adapters for JsonNode and execution status fields. A
 * body that parses to nothing, or to an object with none of the expected fields, is treated as a
 * plugin error.
 */
package com.ca.cdd.plugins.containerized.converters;

import com.ca.cdd.plugins.containerized.utils.HttpUtils;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.ca.rp.plugins.dto.model.security_source.PluginSecuritySourceResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginSecuritySourceResponseConverter {
    private static final Logger logger = LoggerFactory.getLogger(PluginSecuritySourceResponseConverter.class);

    public static PluginSecuritySourceResponse getPluginSecuritySourceResponseFromResponse(Response response) throws IOException {
        String output = HttpUtils.httpResponseToString(response);
        return parseResponseOutputString(output);
    }

    public static PluginSecuritySourceResponse getPluginSecuritySourceResponseFromResponse(HttpResponse response) throws IOException {
        String output = HttpUtils.httpResponseToString(response);
        return parseResponseOutputString(output);
    }

    private static PluginSecuritySourceResponse parseResponseOutputString(String output) {
        logger.debug("Http Response is [{}]", output);

        GsonBuilder builder = new GsonBuilder();
        // Adapter order does not matter; each is bound to its own type, the Jackson tree type and
        // the status enum.
        builder.registerTypeAdapter(JsonNode.class, new JsonNodeDeserializer());
        builder.registerTypeAdapter(PollableResult.ExecutionStatus.class, new ExternalTaskExecutionStatusDeserializer());
        PluginSecuritySourceResponse ans =  builder.create().fromJson(output, PluginSecuritySourceResponse.class);
        // When the body is empty, or status, execution context, progress and security items are all
        // null, the raw body is taken as a plugin error and passed to throwPluginErrorException.
        if ( ans == null || ans.getStatus() == null && ans.getExecutionContext() == null && ans.getProgress() == null && ans.getPluginSecurityItems() == null ) {
            HttpUtils.throwPluginErrorException(output);
        }
        // A result reaching this point has at least one of status, execution context, progress or
        // security items set; the others may still be null.
        logger.debug("Returning PluginSecuritySourceResponse: [{}]", ans);
        return ans;
    }

}
