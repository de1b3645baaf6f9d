/*
 * Three factories build provider-specific services for a plugin. Each one reads the plugin's
 * ContainerizedProperties and switches on the provider: Kubernetes and OpenShift share one
 * implementation, and Docker or any other provider value gets the Docker implementation. Each call
 * builds fresh properties and a new service instance, so no state is shared between calls.
 */
package com.ca.cdd.plugins.containerized.services;

import com.ca.cdd.plugins.containerized.services.impl.DockerConnectivityServiceImpl;
import com.ca.cdd.plugins.containerized.services.impl.DockerPollableServiceImpl;
import com.ca.cdd.plugins.containerized.services.impl.DockerStaticFileServiceImpl;
import com.ca.cdd.plugins.containerized.services.impl.KubernetesOpenshiftConnectivityServiceImpl;
import com.ca.cdd.plugins.containerized.services.impl.KubernetesOpenshiftPollableServiceImpl;
import com.ca.cdd.plugins.containerized.services.impl.KubernetesOpenshiftStaticFileServiceImpl;
import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;

import static com.ca.cdd.plugins.containerized.Constants.DOCKER_PROVIDER;
import static com.ca.cdd.plugins.containerized.Constants.KUBERNETES_PROVIDER;
import static com.ca.cdd.plugins.containerized.Constants.OPENSHIFT_PROVIDER;

public class ServiceFactory {
    public static ContainerizedPollableService getContainerizedService(String pluginName){
        ContainerizedProperties containerizedProperties = new ContainerizedProperties(pluginName);

        ContainerizedPollableService service;
        // A switch on a String throws NullPointerException if getProvider returns null, so the
        // default branch covers only unknown non-null values.
        switch(containerizedProperties.getProvider()){
            case KUBERNETES_PROVIDER:
            case OPENSHIFT_PROVIDER:
                service= new KubernetesOpenshiftPollableServiceImpl(containerizedProperties);
                break;
            case DOCKER_PROVIDER:
                service= new DockerPollableServiceImpl(containerizedProperties);
                break;
            default:
                service= new DockerPollableServiceImpl(containerizedProperties);
                break;
        }
        return service;
    }

    public static ConnectivityService getConnectivityService(String pluginName){
        ContainerizedProperties containerizedProperties = new ContainerizedProperties(pluginName);

        ConnectivityService service;
        // The same provider mapping as the pollable service: Kubernetes and OpenShift share one
        // class, and anything else falls back to Docker.
        switch(containerizedProperties.getProvider()){
            case KUBERNETES_PROVIDER:
            case OPENSHIFT_PROVIDER:
                service= new KubernetesOpenshiftConnectivityServiceImpl(containerizedProperties);
                break;
            case DOCKER_PROVIDER:
                service= new DockerConnectivityServiceImpl(containerizedProperties);
                break;
            default:
                service= new DockerConnectivityServiceImpl(containerizedProperties);
                break;
        }
        return service;
    }

    public static StaticFilesService getStaticFileService(String pluginName){
        ContainerizedProperties containerizedProperties = new ContainerizedProperties(pluginName);

        StaticFilesService service;
        // The same mapping again, for static files; an unrecognised provider name still gets the
        // Docker static file service.
        switch(containerizedProperties.getProvider()){
            case KUBERNETES_PROVIDER:
            case OPENSHIFT_PROVIDER:
                service= new KubernetesOpenshiftStaticFileServiceImpl(containerizedProperties);
                break;
            case DOCKER_PROVIDER:
                service= new DockerStaticFileServiceImpl(containerizedProperties);
                break;
            default:
                service= new DockerStaticFileServiceImpl(containerizedProperties);
                break;
        }
        return service;
    }
}
