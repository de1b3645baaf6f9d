package com.ca.cdd.plugins.containerized.exceptions;

/**
 * Unchecked; PluginErrorExceptionHandler turns it into an HTTP 400 answer carrying the error DTO.
 */
public class PluginErrorException extends RuntimeException {

    public PluginErrorException(String message) {
        super(message);
    }

    public PluginErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
