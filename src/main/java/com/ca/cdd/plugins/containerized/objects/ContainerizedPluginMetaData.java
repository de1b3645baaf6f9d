/*
 * Carries where one plugin container runs and where its reports go, all as mutable strings, with
 * toString listing every field. Container name and service URL are set at construction, and host
 * and port only by the four-argument constructor or, for the port, by setPort. The remaining
 * fields start null and are filled through setters.
 */
package com.ca.cdd.plugins.containerized.objects;

/**
 * Where a plugin's container runs and how to reach it. The values travel between polls in the
 * execution context, so the port is kept as text.
 */
public class ContainerizedPluginMetaData {
    /**
     * Has no setter, so it stays null for any object built with the two-argument constructor.
     */
    private String hostName;
    private String port;
    private String containerName;
    private String serviceName;
    private String serviceUrl;
    private String path;
    private String reportLocation;
    private String relativeReportLocation;
    private String taskInputReportLocation;
    private String tenantId;

    public ContainerizedPluginMetaData(String containerName, String serviceUrl) {
        this.containerName = containerName;
        this.serviceUrl = serviceUrl;
    }

    /**
     * Delegates first, so container name and service URL are set before host and port; the port is
     * stored as given text and is not checked as a number.
     */
    public ContainerizedPluginMetaData(String hostName, String port, String containerName, String serviceUrl) {
        this(containerName, serviceUrl);
        this.hostName = hostName;
        this.port = port;
    }

    public String getHostName() {
        return hostName;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getReportLocation() {
        return reportLocation;
    }

    public void setReportLocation(String reportLocation) {
        this.reportLocation = reportLocation;
    }

    public String getRelativeReportLocation() {
        return relativeReportLocation;
    }

    public void setRelativeReportLocation(String relativeReportLocation) {
        this.relativeReportLocation = relativeReportLocation;
    }

    public String getTaskInputReportLocation() {
        return taskInputReportLocation;
    }

    public void setTaskInputReportLocation(String taskInputReportLocation) {
        this.taskInputReportLocation = taskInputReportLocation;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String toString() {
        // A null field prints as the word null between quotes, for example hostName='null',
        // because string concatenation turns a null reference into that text.
        return "ContainerizedPluginMetaData{" +
                "hostName='" + hostName + '\'' +
                ", port='" + port + '\'' +
                ", containerName='" + containerName + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", serviceUrl='" + serviceUrl + '\'' +
                ", path='" + path + '\'' +
                ", reportLocation='" + reportLocation + '\'' +
                ", relativeReportLocation='" + relativeReportLocation + '\'' +
                ", taskInputReportLocation='" + taskInputReportLocation + '\'' +
                ", tenantId='" + tenantId + '\'' +
                '}';
    }
}
