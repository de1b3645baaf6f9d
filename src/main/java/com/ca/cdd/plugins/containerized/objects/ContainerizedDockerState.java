/*
 * Common base for the Docker steps of a polled state machine. Each concrete state gets the same
 * four collaborators: the Docker adaptor, the engine client, the poll input and the shared
 * ContainerizedPluginMetaData. The constructor also fixes the image name and the execution-context
 * map once. Each state records the name of its successor under Constants.STATE in that map. The
 * static factory turns such a name back into a state object.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.cdd.plugins.containerized.docker.DockerEngineClient;
import com.ca.cdd.plugins.containerized.services.DockerClientAdaptor;
import com.ca.rp.plugins.dto.model.PollableInput;

import java.util.HashMap;
import java.util.Map;

public abstract class ContainerizedDockerState implements ContainerizedState {
    protected DockerEngineClient dockerEngineClient;
    protected DockerClientAdaptor dockerClientAdaptor;
    /**
     * Metadata is shared by reference along the chain, so the port and service URL that the
     * deploying state sets are what the API-test state reads.
     */
    protected ContainerizedPluginMetaData containerizedPluginMetaData;
    protected PollableInput input;
    protected String imageName;
    /**
     * The map into which states write the next state's enum name; it is never null after
     * construction.
     */
    protected Map<String, String> executionContext;

    public ContainerizedDockerState(DockerClientAdaptor dockerClientAdaptor, DockerEngineClient dockerEngineClient,
            PollableInput pollableInput, ContainerizedPluginMetaData containerizedPluginMetaData) {
        this.dockerClientAdaptor = dockerClientAdaptor;
        this.dockerEngineClient = dockerEngineClient;
        this.input = pollableInput;
        this.containerizedPluginMetaData = containerizedPluginMetaData;
        // The image name is read once from the adaptor's properties at construction, so every
        // state built for one poll reports the same image.
        this.imageName = dockerClientAdaptor.getContainerizedProperties().getImageName();
        // A null context from the input is replaced by an empty HashMap, so the states can put
        // into it without null checks.
        this.executionContext = input.getExecutionContext() != null ? input.getExecutionContext() : new HashMap<>();
    }

    public static ContainerizedDockerState createDockerContainerizedStateFromName(
            final DockerClientAdaptor dockerClientAdaptor, final DockerEngineClient dockerClient,
            final PollableInput pollableInput, final ContainerizedPluginMetaData containerizedPluginMetaData,
            final String stateName) {
        // A null name starts the chain at DOWNLOADING. valueOf is case-sensitive and throws
        // IllegalArgumentException for any text that is not an exact constant name.
        ContainerizedStateEnum containerizedStateEnum =
                stateName != null ? ContainerizedStateEnum.valueOf(stateName) : ContainerizedStateEnum.DOWNLOADING;
        switch (containerizedStateEnum) {
            case DEPLOYING:
                return new DockerDeployingState(dockerClientAdaptor, dockerClient, pollableInput,
                        containerizedPluginMetaData);
            case API_TEST:
                return new DockerApiTestState(dockerClientAdaptor, dockerClient, pollableInput,
                        containerizedPluginMetaData);
            case RUNNING:
                return new DockerRunningState(dockerClientAdaptor, dockerClient, pollableInput,
                        containerizedPluginMetaData);
            // The default branch covers DOWNLOADING and every constant with no Docker state
            // (CONNECTING, FINISHED, STOPPED, CLEANUP). For example, "API_TEST" yields
            // DockerApiTestState, while "FINISHED" yields a fresh DockerDownloadingState.
            default:
                return new DockerDownloadingState(dockerClientAdaptor, dockerClient, pollableInput,
                        containerizedPluginMetaData);
        }
    }

}
