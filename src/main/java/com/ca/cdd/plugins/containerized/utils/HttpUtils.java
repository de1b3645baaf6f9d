package com.ca.cdd.plugins.containerized.utils;

import com.ca.cdd.plugins.containerized.Constants;
import com.ca.cdd.plugins.containerized.exceptions.PluginErrorException;
import com.ca.cdd.plugins.containerized.objects.PluginImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;

/**
 * Static helpers for building HTTP clients and basic-auth contexts, reading response bodies, and
 * loading plugin icons within Constants.MAX_ICON_SIZE.
 */
public class HttpUtils {

    public static HttpClient buildHttpClient() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // The default factory uses the JVM's standard trust material and hostname verification.
        final SSLConnectionSocketFactory socketFactory = SSLConnectionSocketFactory.getSocketFactory();
        return HttpClients.custom().setSSLSocketFactory(socketFactory).build();
    }

    /**
     * create a security context for that uri with that username and password
     * @param uri - uri for which to allows username and password authentication
     * @param username - username to use
     * @param password - password to use
     * @return security context set appropriately
     * @throws UnknownHostException - if uri host can't be resolved
     * @throws MalformedURLException - if uri is malformed
     */
    public static HttpClientContext createClientSecurityContext(final String uri, final String username, final String password) throws UnknownHostException, MalformedURLException {
        // The auth cache holds a Basic scheme for the host, so credentials are sent on the first
        // request without waiting for a 401 challenge.
        final HttpClientContext context = HttpClientContext.create();
        final CredentialsProvider credProvider = createCredentialsProvider(username,password,uri);
        final AuthCache authCache = createAuthCache(uri);
        context.setCredentialsProvider(credProvider);
        context.setAuthCache(authCache);
        return context;
    }

    /**
     * retrieve message from HttpResponse
     * @param response - http response
     * @return message from response
     * @throws IOException - if failure occurs during reading of the bytes from the inner http response object
     */
    public static String httpResponseToString(final Response response) throws IOException {
        // The body must be present; closing the reader also closes the body stream.
        String output = "";
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader((response.body().byteStream())))) {
            output = readBytesIntoString(output, br);
        }
        return output;
    }

    public static String httpResponseToString(final HttpResponse response) throws IOException {
        String output = "";
        // A null response or a response without an entity gives an empty string.
        if (response != null && response.getEntity()!=null) {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader((response.getEntity().getContent())))) {
                output = readBytesIntoString(output, br);
            }
        }
        return output;
    }

    /**
     * Appends every line to the given prefix with line breaks removed, so "a\nb" becomes "ab".
     * Reads until end of stream.
     */
    public static String readBytesIntoString(String output, final BufferedReader br) throws IOException {
        Boolean keepGoing = true;
        while(keepGoing){
            final String currentLine = br.readLine();
            if (currentLine==null) {
                keepGoing = false;
            } else {
                output += currentLine;
            }
        }
        return output;
    }

    /**
     * internal usage method to create credentials provider
     * @param username - username to register
     * @param password - password to register
     * @param uri - uri on which authentication is done
     * @return credentials provider with username and password set
     * @throws MalformedURLException - if uri is malformed
     * @throws UnknownHostException - if uri host can't be resolved
     */
    private static CredentialsProvider createCredentialsProvider(final String username, final String password, final String uri) throws MalformedURLException, UnknownHostException {
        final CredentialsProvider credProvider = new BasicCredentialsProvider();
        // The scope comes from the URI's scheme, host and port, so these credentials apply only to
        // that host.
        credProvider.setCredentials(new AuthScope(HttpHost.create(uri)), new UsernamePasswordCredentials(username,password));
        return credProvider;
    }

    /**
     * internal usage method to create the authentication cache
     * @param uri - uri on which authentication is allowed
     * @return authentication cache
     * @throws UnknownHostException - if uri host can't be resolved
     * @throws MalformedURLException - if uri is malformed
     */
    private static AuthCache createAuthCache(final String uri) throws UnknownHostException, MalformedURLException {
        final AuthCache authCache = new BasicAuthCache();
        final BasicScheme basicAuth = new BasicScheme();
        // Caching the scheme under the same host as the credentials is what makes authentication
        // preemptive.
        authCache.put(HttpHost.create(uri),basicAuth);
        return authCache;
    }

    /**
     * throw the plugin error exception
     * @param output - text to use for throwing exception
     */
    public static void throwPluginErrorException(final String output) {
        throw new PluginErrorException(output);
    }

    public static PluginImage retrieveIcon(URL iconUrl,String pluginName) throws IOException {
        InputStream inputStream = null;
        PluginImage pluginImage = null;
        try {
            URLConnection urlConnection = iconUrl.openConnection();
            // getContentLength is -1 when the server sends no length, which passes this check.
            int size = urlConnection.getContentLength();
            if (size > Constants.MAX_ICON_SIZE) {
                throw new PluginErrorException("Icon Image of plugin " + pluginName + " is too large");
            }
            inputStream = urlConnection.getInputStream();
            byte[] imgByte = IOUtils.toByteArray(inputStream);
            String contentType = urlConnection.getContentType();
            pluginImage = new PluginImage(contentType, imgByte);
        } catch (IOException e) {
            throw new PluginErrorException("Icon Image of plugin " + pluginName + " is too large");
        } finally {
            // Closed on both success and failure; the connection itself is left to URLConnection.
            if (inputStream != null)inputStream.close();
        }
        return pluginImage;
    }

    public static PluginImage retrieveIcon(File iconFile,String pluginName) {
        InputStream inputStream = null;
        try {
            // A missing file has length 0 and passes; reading it then throws IOException, which
            // becomes PluginErrorException.
            long size =iconFile.length();
            if (size > Constants.MAX_ICON_SIZE) {
                throw new PluginErrorException("Icon Image of plugin " + pluginName + " is too large");
            }
            byte[] imgByte = FileUtils.readFileToByteArray(iconFile);
            // probeContentType may return null when the type cannot be determined.
            final String contentType = Files.probeContentType(iconFile.toPath());
            return new PluginImage(contentType,imgByte);
        } catch (IOException e) {
            throw new PluginErrorException("Icon Image of plugin " + pluginName + " is too large");
        }
    }

}
