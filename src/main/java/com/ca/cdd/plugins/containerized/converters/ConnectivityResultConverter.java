/*
 * Converts an HTTP response body, from either an OkHttp or an Apache HttpClient response, into a
 * ConnectivityResult. Both public overloads read the body to text through HttpUtils and pass it to
 * one shared parser, which logs the raw text and the parsed result at debug level.
 */
package com.ca.cdd.plugins.containerized.converters;

import com.ca.cdd.plugins.containerized.utils.HttpUtils;
import com.ca.rp.plugins.dto.model.ConnectivityResult;
import com.google.gson.GsonBuilder;

import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectivityResultConverter {
    private static final Logger logger = LoggerFactory.getLogger(ConnectivityResultConverter.class);

    public static ConnectivityResult getExternalTaskResultFromResponse(Response response) throws Exception {
        String output = HttpUtils.httpResponseToString(response);
        return parseResponseOutputString(output);
    }

    public static ConnectivityResult getExternalTaskResultFromResponse(HttpResponse response) throws Exception {
        String output = HttpUtils.httpResponseToString(response);
        return parseResponseOutputString(output);
    }

    /**
     * Uses a plain Gson with no custom adapters and no check on the result, so an empty body
     * yields null instead of raising a plugin error.
     */
    private static ConnectivityResult parseResponseOutputString(String output){
        logger.debug("Http Response is [{}]", output);
        GsonBuilder builder = new GsonBuilder();
        ConnectivityResult ans = builder.create().fromJson(output, ConnectivityResult.class);

        logger.debug("Returning ConnectivityResult: [{}]", ans);
        return ans;
    }


}
