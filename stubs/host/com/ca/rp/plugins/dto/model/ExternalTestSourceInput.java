/*
 * Stand-in for the host's plugin API type of the same name (the host program provides the real
 * one).
 */
package com.ca.rp.plugins.dto.model;

import java.util.Map;

public class ExternalTestSourceInput extends PollableInput {
    private Map<String, String> testSourceProperties;

    public Map<String, String> getTestSourceProperties() {
        return testSourceProperties;
    }

    public void setTestSourceProperties(Map<String, String> testSourceProperties) {
        this.testSourceProperties = testSourceProperties;
    }
}
