/*
 * Starts the stand-ins of stubs/ and the webapp together: the stand-in Docker engine and cluster
 * API server on the ports that the home folder's settings name, and target/containerized.war in an
 * embedded Jetty at http://127.0.0.1:<standins.port, 8080>/containerized, with the home folder
 * handed to it as the system property cdd.home.
 * Arguments: the home folder (default stubs/home), then the images the engine may pull.
 */
package com.ca.cdd.plugins.containerized.standins;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

public class StandIns {
    private static final String PREFIX = "cdd.plugins.containerized.";

    public final StandInDockerEngine engine;
    public final StandInCluster cluster;
    public final Server webapp;

    public StandIns(File home, Set<String> pullableImages, int webappPort) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "conf/settings.properties"))) {
            settings.load(in);
        }
        engine = new StandInDockerEngine(Integer.parseInt(settings.getProperty(PREFIX + "container_engine.port")),
                Integer.parseInt(settings.getProperty(PREFIX + "container.port")), pullableImages);
        cluster = new StandInCluster(URI.create(settings.getProperty(PREFIX + "cluster.server_url")).getPort(),
                settings.getProperty(PREFIX + "cluster.namespace"));

        System.setProperty("cdd.home", home.getAbsolutePath());
        webapp = new Server(new InetSocketAddress("127.0.0.1", webappPort));
        Configuration.ClassList.setServerDefault(webapp).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext context = new WebAppContext();
        context.setContextPath("/containerized");
        context.setWar(new File("target/containerized.war").getAbsolutePath());
        context.setThrowUnavailableOnStartupException(true);
        webapp.setHandler(context);
        webapp.start();
    }

    public void stop() throws Exception {
        webapp.stop();
        engine.stop();
        cluster.stop();
    }

    public static void main(String[] args) throws Exception {
        File home = new File(args.length > 0 ? args[0] : "stubs/home");
        Set<String> pullable = new HashSet<>(Arrays.asList(args).subList(Math.min(1, args.length), args.length));
        StandIns standIns = new StandIns(home, pullable, Integer.getInteger("standins.port", 8080));
        System.out.println("Serving http://127.0.0.1:" + Integer.getInteger("standins.port", 8080) + "/containerized (Ctrl-C stops)");
        standIns.webapp.join();
    }
}
