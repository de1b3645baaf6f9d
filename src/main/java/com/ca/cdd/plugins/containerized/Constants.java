/*
 * Shared string keys, REST path pieces, provider names and numeric limits for the containerized
 * plugin. They are read through static imports: the controllers use the path parameter names and
 * path templates to build their JAX-RS routes and the service paths they forward to. Some path
 * constants are built from others at class load, so changing a base value such as API or
 * CONNECTIVITY_TESTS also changes every template composed from it.
 */
package com.ca.cdd.plugins.containerized;

public class Constants {
  public static final String FAILED_TO_RUN_TASK = "Failed to run task";
  public static final String FAILED_TO_STOP_TASK = "Failed to stop task";
  public static final String FAILED_TO_PULL_IMAGE = "Failed to pull image";
  /**
   * The values in this block are plain text keys, spaces included, so any reader or writer of them
   * must use these exact strings.
   */
  public static final String CONTAINER_NAME_KEY = "container name";
  public static final String CONTAINER_PORT_NUMBER_KEY = "port number";
  public static final String CONTAINER_HOST_KEY = "host";
  public static final String CONTAINER_REPORT_LOCATION = "report location";
  public static final String CONTAINER_REPORT_LOCATION_RELATIVE = "relative report location";
  public static final String TASK_INPUT_REPORT_LOCATION = "task input report location";
  public static final String SERVICE_URL_KEY = "service url";
  public static final String SERVICE_NAME_KEY = "service name";
  public static final String STATE = "containerized state";
  public static final String API = "api";
  public static final String SERVICE_KIND = "Service";
  public static final String DEPLOYMENT_KIND = "Deployment";
  public static final String RUNNING_POD_STATE = "Running";
  public static final String API_VERSION_DEPLOYMENT = "apps/v1";
  /**
   * Compile-time false, so any branch that tests it is fixed when the code is compiled.
   */
  public static final boolean USE_SERVICE_DNS = false;
  public static final String API_VERSION_SERVICE = "v1";
  /**
   * Has a leading and a trailing slash, so a namespace name can be appended directly, giving for
   * example "/api/v1/namespaces/" + name.
   */
  public static final String API_VERSION_NAMESPACES = "/api/v1/namespaces/";
  public static final String PORT_PROTOCOL = "TCP";
  public static final String APP = "app";
  public static final String CT = "ct";
  public static final String MANIFEST = "manifest";
  public static final String ICON = "icon";
  public static final String HTTP = "http";
  public static final String HTTPS = "https";
  public static final String PROXY = "proxy";
  public static final String CPU = "cpu";
  public static final String MEMORY = "memory";


  public static final String OPENSHIFT_PROVIDER = "openshift";
  public static final String KUBERNETES_PROVIDER = "kubernetes";
  public static final String DOCKER_PROVIDER = "docker";



  //paths
  public static final String MAX_RESULTS = "max_results";
  public static final String PLUGIN_NAME_PATH_PARAMETER = "plugin_name";
  public static final String TASK_NAME_PATH_PARAMETER = "task_name";
  public static final String TEST_SOURCE_NAME_PATH_PARAMETER = "test_source_name";
  public static final String SECURITY_SOURCE_NAME_PATH_PARAMETER = "security_source_name";
  /**
   * Relative path with no leading slash, unlike the paths the controllers build with
   * URLUtils.join.
   */
  public static final String PING_PATH = "api/connectivity-tests/ping";
  public static final String LOGS_LOCATION = "logs/containerized";
  public static final String CERTIFICATE_LOCATION = "certificates";
  public static final String CONF_LOCATION = "conf";
  public static final String ARTIFACTS = "artifacts";
  public static final String CONNECTIVITY_TESTS = "connectivity-tests";

  public static final String USER_ID = "user_id";
  public static final String GROUP_ID = "group_id";
  public static final String FILE_SYSTEM_GROUP_ID = "file system group id";

  public static final String REPLICA_SET = "Replica Set";
  public static final String POD = "Pod";

  //config > connectivity
  public static final String REGISTRY_CREDENTIALS = "registrycredentials";
  /**
   * Key names inside the connectivity configuration; they must match the incoming field names
   * exactly.
   */
  public static final String PASSWORD = "password";
  public static final String SECRET = "secret";
  public static final String ACCESS_TOKEN = "access_token";

  // Paths
  private static final String PLUGIN_NAME_ID_VAR = "{" + PLUGIN_NAME_PATH_PARAMETER + "}";
  /**
   * Resolves to "{plugin_name}/api/connectivity-tests", a JAX-RS template whose first segment
   * binds to PLUGIN_NAME_PATH_PARAMETER.
   */
  public static final String CONNECTIVITY_TESTS_ENTITY_PATH = PLUGIN_NAME_ID_VAR + "/" + API + "/" + CONNECTIVITY_TESTS;
  public static final String CONNECTIVITY_TESTS_PATH_PARAMETER = "connectivity";
  /**
   * Resolves to "/{connectivity}"; appended to the entity path it gives
   * "{plugin_name}/api/connectivity-tests/{connectivity}".
   */
  public static final String CONNECTIVITY_TEST = "/{" + CONNECTIVITY_TESTS_PATH_PARAMETER + "}";



  /**
   * These limits are boxed Integer values, so comparing them with == against another Integer can
   * test identity rather than value.
   */
  public static final Integer SIZE_TO_CUT_FROM_EXECUTION_ID = 36;
  public static final Integer MAX_CONTAINER_NAME_LENGTH = 60;
  public static final Integer MAX_ICON_SIZE = 5000000; // 5MB
  /**
   * Not final, unlike the other constants, so any code can reassign it at runtime and every later
   * reader sees the new value.
   */
  public static int CONNECTION_TIMEOUT = 60000;
  public static final int NUMBER_OF_PARENTS = 3;


}
