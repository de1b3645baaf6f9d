/*
 * Stand-in for the host's shared plugin exception (the host program provides the real one).
 */
package com.ca.cdd.plugins.shared.exceptions;

public class GenericPluginException extends RuntimeException {
    public GenericPluginException(String message) {
        super(message);
    }
}
