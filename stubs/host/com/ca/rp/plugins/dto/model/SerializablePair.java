/*
 * Stand-in for the host's plugin API type of the same name (the host program provides the real
 * one).
 */
package com.ca.rp.plugins.dto.model;

public class SerializablePair {
    private final String key;
    private final String value;

    public SerializablePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
