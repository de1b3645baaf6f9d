/*
 * Stand-in for the host's plugin API type of the same name (the host program provides the real
 * one).
 */
package com.ca.rp.plugins.dto.model.security_source;

import com.ca.rp.plugins.dto.model.PollableInput;

import java.util.Map;

public class PluginSecuritySourceInput extends PollableInput {
    private Map<String, String> securitySourceProperties;

    public Map<String, String> getSecuritySourceProperties() {
        return securitySourceProperties;
    }

    public void setSecuritySourceProperties(Map<String, String> securitySourceProperties) {
        this.securitySourceProperties = securitySourceProperties;
    }
}
