/*
 * Unchecked exception that only carries a message string, so throwing it needs no throws clause.
 */
package com.ca.cdd.plugins.containerized.exceptions;

public class AuthenticationException extends RuntimeException {
  public AuthenticationException(String cause) {
    super(cause);
  }
}
