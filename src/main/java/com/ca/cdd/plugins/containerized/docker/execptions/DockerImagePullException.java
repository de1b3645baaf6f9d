/*
 * Unchecked exception that only carries a message text; it adds no fields or behaviour of its own.
 */
package com.ca.cdd.plugins.containerized.docker.execptions;

public class DockerImagePullException extends RuntimeException {
    public DockerImagePullException(final String errorMessage) {
        super(errorMessage);
    }
}
