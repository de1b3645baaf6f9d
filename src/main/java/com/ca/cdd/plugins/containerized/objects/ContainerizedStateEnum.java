/*
 * Steps of the container lifecycle, each with a display text returned by message(). The factories
 * store and parse the constant's name(), not this text.
 */
package com.ca.cdd.plugins.containerized.objects;

public enum ContainerizedStateEnum {
    RUNNING("Running"),
    CONNECTING("Connecting"),
    FINISHED("Finished"),
    DEPLOYING("Service Readiness Check"),
    API_TEST("API Readiness Check"),
    STOPPED("Stopped"),
    DOWNLOADING("Downloading"),
    CLEANUP("Clean Up");

    private String value;

    ContainerizedStateEnum(String value) {
        this.value = value;
    }

    public String message() {
        return this.value;
    }
}
