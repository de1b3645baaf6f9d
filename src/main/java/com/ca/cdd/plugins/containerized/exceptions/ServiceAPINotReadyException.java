package com.ca.cdd.plugins.containerized.exceptions;

/**
 * Unchecked and message-only; callers need not declare it.
 */
public class ServiceAPINotReadyException extends RuntimeException{
    public ServiceAPINotReadyException(String errorMessage){
        super(errorMessage);
    }
}
