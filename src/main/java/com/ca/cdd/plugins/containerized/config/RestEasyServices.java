/*
 * JAX-RS application root that places every resource of the plugin under "/plugins" and, once at
 * class load, sends java.util.logging records to SLF4J.
 */
package com.ca.cdd.plugins.containerized.config;

import java.util.logging.LogManager;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.slf4j.bridge.SLF4JBridgeHandler;

@ApplicationPath("/plugins")
public class RestEasyServices extends Application {
  // route java.util.logging through SLF4J
  static {
    // Removes the existing java.util.logging handlers before the bridge is installed, so records
    // are not printed twice.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }
}
