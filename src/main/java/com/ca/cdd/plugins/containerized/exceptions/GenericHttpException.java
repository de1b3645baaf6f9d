/*
 * Unchecked exception whose message joins a log text with an HTTP status code and its reason
 * phrase.
 */
package com.ca.cdd.plugins.containerized.exceptions;

public class GenericHttpException extends RuntimeException {

  public GenericHttpException(
      String errorLog, int statusCode, String statusReason) {
    // For ("Pull failed", 404, "Not Found") the message is "Pull failed. [http status  404 Not
    // Found]", with two spaces kept after "status".
    super(
        String.format("%s. [http status  %d %s]", errorLog, statusCode, statusReason));
  }
}
