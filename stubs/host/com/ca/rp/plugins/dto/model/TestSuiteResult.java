/*
 * Stand-in for the host's plugin API type of the same name (the host program provides the real
 * one).
 */
package com.ca.rp.plugins.dto.model;

public class TestSuiteResult {
    private String testSuiteId;
    private String status;
    private String resultURL;

    public String getTestSuiteId() {
        return testSuiteId;
    }

    public String getStatus() {
        return status;
    }

    public String getResultURL() {
        return resultURL;
    }

    public void setResultURL(String resultURL) {
        this.resultURL = resultURL;
    }
}
