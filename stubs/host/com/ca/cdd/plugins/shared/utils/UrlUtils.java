/*
 * Stand-in for the host's shared URL helper (the host program provides the real one).
 */
package com.ca.cdd.plugins.shared.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

public class UrlUtils {

    public static URI buildUri(String scheme, String host, Integer port, String path, Map<String, String> queryParams) throws URISyntaxException {
        URIBuilder builder = new URIBuilder().setScheme(scheme).setHost(host).setPort(port).setPath(path);
        queryParams.forEach(builder::addParameter);
        return builder.build();
    }

    public static URI buildUri(String scheme, String host, String port, String path, Map<String, String> queryParams) throws URISyntaxException {
        return buildUri(scheme, host, Integer.valueOf(port), path, queryParams);
    }
}
