/*
 * Parses an HTTP response body, from OkHttp or Apache HttpClient, into an
 * ExternalTestSourceResponse. Both overloads read the body to text through HttpUtils and send it
 * to one parser. The parser uses Gson with the same two custom adapters as the task result
 * converter and raises a plugin error when nothing recognisable was parsed. Unlike the task result
 * path, it leaves a missing execution context as null.
 */
package com.ca.cdd.plugins.containerized.converters;

import com.ca.cdd.plugins.containerized.utils.HttpUtils;
import com.ca.rp.plugins.dto.model.ExternalTestSourceResponse;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalTestSourceResponseConverter {
    private static final Logger logger = LoggerFactory.getLogger( ExternalTestSourceResponseConverter.class );


    public static ExternalTestSourceResponse getExternalTestSourceResponseFromResponse(Response response) throws IOException {
        String output = HttpUtils.httpResponseToString(response);
        return parseResponseOutputString(output);
    }

    public static ExternalTestSourceResponse getExternalTestSourceResponseFromResponse(HttpResponse response) throws IOException {
        String output = HttpUtils.httpResponseToString(response);
        return parseResponseOutputString(output);
    }


    private static ExternalTestSourceResponse parseResponseOutputString(String output) {
        logger.debug( "Http Response is [{}]", output);

        GsonBuilder builder = new GsonBuilder();
        // The JsonNode adapter lets free-form JSON inside the response keep its structure as a
        // Jackson tree.
        builder.registerTypeAdapter(JsonNode.class, new JsonNodeDeserializer());
        builder.registerTypeAdapter(PollableResult.ExecutionStatus.class, new ExternalTaskExecutionStatusDeserializer());
        ExternalTestSourceResponse ans =  builder.create().fromJson(output, ExternalTestSourceResponse.class);
        // If the body is empty, or status, execution context, progress and test suites are all
        // absent, it is treated as a plugin error and passed to throwPluginErrorException.
        if ( ans == null || ans.getStatus() == null && ans.getExecutionContext() == null && ans.getProgress() == null && ans.getTestSuites() == null ) {
            HttpUtils.throwPluginErrorException(output);
        }
        // Only reached with a result that has at least one of the four checked fields set.
        logger.debug("Returning ExternalTestSourceResponse: [{}]", ans);
        return ans;
    }

}
