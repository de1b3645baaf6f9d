/*
 * Common base for the Kubernetes steps of the same state machine. It holds the Kubernetes adaptor,
 * the poll input, the shared metadata, the image name and the execution context, all set once in
 * the constructor. The static factory maps a stored state name to the matching Kubernetes state
 * object. The concrete states read these fields and pass them to their successors.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.cdd.plugins.containerized.services.KubernetesClientAdaptor;
import com.ca.rp.plugins.dto.model.PollableInput;

import java.util.HashMap;
import java.util.Map;

public abstract class ContainerizedKubernetesState implements ContainerizedState {
    protected KubernetesClientAdaptor kubernetesClientAdaptor;
    protected ContainerizedPluginMetaData containerizedPluginMetaData;
    protected PollableInput input;
    protected String imageName;
    protected Map<String, String> executionContext;

    public ContainerizedKubernetesState(KubernetesClientAdaptor kubernetesClientAdaptor,PollableInput input, ContainerizedPluginMetaData containerizedPluginMetaData) {
        this.kubernetesClientAdaptor = kubernetesClientAdaptor;
        this.input = input;
        this.containerizedPluginMetaData = containerizedPluginMetaData;
        // The image name is taken from the adaptor's properties when the state is built, so each
        // state made in one poll sees the same value.
        this.imageName = kubernetesClientAdaptor.getContainerizedProperties().getImageName();
        // A null execution context becomes an empty HashMap, so states can always put their
        // successor's name into it.
        this.executionContext = input.getExecutionContext() != null? input.getExecutionContext():new HashMap<>();
    }


    public static ContainerizedKubernetesState createKubernetesContainerizedStateFromName(
        final KubernetesClientAdaptor kubernetesClientAdaptor,
        final PollableInput pollableInput,
        final ContainerizedPluginMetaData containerizedPluginMetaData,
        final String stateName
    ) {
        // valueOf throws IllegalArgumentException for an unknown or wrongly cased name. A null
        // name is treated as DOWNLOADING.
        ContainerizedStateEnum containerizedStateEnum = stateName!= null?ContainerizedStateEnum.valueOf(stateName): ContainerizedStateEnum.DOWNLOADING;
        switch (containerizedStateEnum) {
            case CONNECTING:
                return new KubernetesConnectingState(kubernetesClientAdaptor, pollableInput, containerizedPluginMetaData);
            case API_TEST:
                return new KubernetesApiTestState(kubernetesClientAdaptor, pollableInput, containerizedPluginMetaData);
            case RUNNING:
                return new KubernetesRunningState(kubernetesClientAdaptor, pollableInput, containerizedPluginMetaData);
            case DEPLOYING:
                return new KubernetesDeployingState(kubernetesClientAdaptor, pollableInput, containerizedPluginMetaData);
            // DOWNLOADING has no case here, so a null name also lands on KubernetesCleanupState,
            // as do FINISHED, STOPPED and CLEANUP. For example, null gives cleanup, and
            // "CONNECTING" gives KubernetesConnectingState.
            default:
                return new KubernetesCleanupState(kubernetesClientAdaptor, pollableInput,containerizedPluginMetaData);
        }
    }


}
