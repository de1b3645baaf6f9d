/*
 * Runtime exception built either from a message alone or from a message plus the Throwable that
 * caused it.
 */
package com.ca.cdd.plugins.containerized.exceptions;

/**
 * Unchecked; callers need not declare it.
 */
public class ServiceAPINotReadyException extends RuntimeException{
    public ServiceAPINotReadyException(String errorMessage){
        super(errorMessage);
    }

    /**
     * This form keeps the cause, so getCause and the printed stack trace show the underlying
     * failure.
     */
    public ServiceAPINotReadyException(String errorMessage, Throwable cause){
        super(errorMessage, cause);
    }
}
