/*
 * Unchecked exception that only carries a message string and adds no behaviour of its own.
 */
package com.ca.cdd.plugins.containerized.exceptions;

public class PodNotExistsException extends RuntimeException{
    public PodNotExistsException(String errorMessage){
        super(errorMessage);
    }
}
