/*
 * Unchecked exception that only carries a message string and adds no behaviour of its own.
 */
package com.ca.cdd.plugins.containerized.exceptions;

public class PathNotFoundException extends RuntimeException {

    public PathNotFoundException(String message) {
        super(message);
    }
}
