/*
 * Unchecked exception built from a message string alone, with no cause and no extra fields.
 */
package com.ca.cdd.plugins.containerized.docker.execptions;

public class EnvironmentVariableParsingException extends RuntimeException {
    public EnvironmentVariableParsingException(final String errorMessage) {
        super(errorMessage);
    }
}
