/*
 * Unit tests that pin three rules of the polling code. The first covers when
 * ContainerizedUtils.isClosingState treats a poll as the last one. The second covers which state
 * the Docker and Kubernetes factories resume from a stored state name. The third covers which
 * failures InvokerWithRetries repeats and which it throws at once. The tests need no server. Their
 * adaptors get settings from Settings.of, so the temporary home folder exists before any property
 * is read.
 */
package com.ca.cdd.plugins.containerized;

import com.ca.cdd.plugins.containerized.objects.ContainerizedDockerState;
import com.ca.cdd.plugins.containerized.objects.ContainerizedKubernetesState;
import com.ca.cdd.plugins.containerized.objects.ContainerizedPluginMetaData;
import com.ca.cdd.plugins.containerized.objects.ContainerizedStateEnum;
import com.ca.cdd.plugins.containerized.services.DockerClientAdaptor;
import com.ca.cdd.plugins.containerized.services.KubernetesClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.ContainerizedUtils;
import com.ca.cdd.plugins.containerized.utils.ExternalTaskTypeHelper;
import com.ca.cdd.plugins.containerized.utils.ExternalTestSourceTypeHelper;
import com.ca.cdd.plugins.containerized.utils.InvokerWithRetries;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.ExternalTestSourceInput;
import com.ca.rp.plugins.dto.model.ExternalTestSourceResponse;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * When polling closes, which state a stored name resumes, and which failures are retried.
 */
public class PollingRulesTest {

    @Test
    public void closingStateWaitsForTheLastExecutionIndex() {
        // One helper instance serves every task-type check below; the test-source check builds its
        // own helper.
        ExternalTaskTypeHelper tasks = new ExternalTaskTypeHelper();
        ExternalTaskResult finished = ExternalTaskResult.createResponseForFinished("Done", null);
        ExternalTaskInputs task = new ExternalTaskInputs();

        // A null result counts as closing, as does a finished result for a task with no executor
        // fields set.
        assertTrue(ContainerizedUtils.isClosingState(task, null, tasks));
        // A running result never closes, even with no executor fields.
        assertFalse(ContainerizedUtils.isClosingState(task, ExternalTaskResult.createResponseForRunning("Running", null, 1F, 1, null), tasks));
        assertTrue(ContainerizedUtils.isClosingState(task, finished, tasks));
        // Once an executor and an execution count are set, a finished result alone is not enough:
        // the execution index must be the last one.
        task.setExecutorId("executor");
        task.setNumberOfExecutions(3);
        task.setExecutionIndex(1);
        // With three executions, index 1 is not the last, so a finished result keeps polling open.
        assertFalse(ContainerizedUtils.isClosingState(task, finished, tasks));
        // A failure at a non-last index does not close either.
        assertFalse(ContainerizedUtils.isClosingState(task, ExternalTaskResult.createResponseForFailure("Failed", null), tasks));
        // Index 2 of three executions closes, so the last index here is numberOfExecutions - 1.
        task.setExecutionIndex(2);
        assertTrue(ContainerizedUtils.isClosingState(task, finished, tasks));
        // A test-source input has no executor fields, so a finished response closes it.
        assertTrue(ContainerizedUtils.isClosingState(new ExternalTestSourceInput(),
                ExternalTestSourceResponse.createResponseForFinished("Done", null, null, null), new ExternalTestSourceTypeHelper()));
    }

    @Test
    public void storedStateNameChoosesTheStateToResume() {
        ContainerizedPluginMetaData metaData = new ContainerizedPluginMetaData("c", null);
        DockerClientAdaptor docker = new DockerClientAdaptor(Settings.of("cdd-demo-plugin"));
        ExternalTaskInputs input = new ExternalTaskInputs();

        // With no stored name, the Docker factory starts from DOWNLOADING.
        assertSame(ContainerizedStateEnum.DOWNLOADING, ContainerizedDockerState.createDockerContainerizedStateFromName(docker, null, input, metaData, null).getState());
        // A stored name that matches a state resumes that state.
        assertSame(ContainerizedStateEnum.API_TEST, ContainerizedDockerState.createDockerContainerizedStateFromName(docker, null, input, metaData, "API_TEST").getState());
        // A stored CLEANUP name does not resume cleanup; Docker starts over from DOWNLOADING.
        assertSame(ContainerizedStateEnum.DOWNLOADING, ContainerizedDockerState.createDockerContainerizedStateFromName(docker, null, input, metaData, "CLEANUP").getState());
        // Names are matched case-sensitively, and an unknown spelling throws instead of falling
        // back.
        assertThrows(IllegalArgumentException.class, () -> ContainerizedDockerState.createDockerContainerizedStateFromName(docker, null, input, metaData, "api_test"));

        KubernetesClientAdaptor kubernetes = new KubernetesClientAdaptor(Settings.of("cdd-demo-plugin"), null);
        // The Kubernetes factory starts from CLEANUP when no name is stored, unlike Docker.
        assertSame(ContainerizedStateEnum.CLEANUP, ContainerizedKubernetesState.createKubernetesContainerizedStateFromName(kubernetes, input, metaData, null).getState());
        // A stored DOWNLOADING name is not resumed for Kubernetes; it gives CLEANUP as well.
        assertSame(ContainerizedStateEnum.CLEANUP, ContainerizedKubernetesState.createKubernetesContainerizedStateFromName(kubernetes, input, metaData, "DOWNLOADING").getState());
        assertSame(ContainerizedStateEnum.CONNECTING, ContainerizedKubernetesState.createKubernetesContainerizedStateFromName(kubernetes, input, metaData, "CONNECTING").getState());
    }

    @Test
    public void invokerRetriesOnlyWhatItsStrategyAccepts() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The retry count 2 allows up to three calls. Here the first two throw IOException and the
        // third returns "ok".
        assertEquals("ok", InvokerWithRetries.invokeWithRetries(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new IOException("not yet");
            }
            return "ok";
        }, 2, 0, "flaky", e -> e instanceof IOException));
        // The call count proves there was exactly one call per attempt: two failures plus one
        // success.
        assertEquals(3, calls.get());

        calls.set(0);
        // When every call fails, the exception from the last attempt is rethrown. With two retries
        // that is the third call, so its message ends in 3.
        IOException exhausted = assertThrows(IOException.class, () -> InvokerWithRetries.invokeWithRetries(() -> {
            throw new IOException("down " + calls.incrementAndGet());
        }, 2, 0, "down", e -> e instanceof IOException));
        assertEquals("down 3", exhausted.getMessage());

        calls.set(0);
        // The strategy accepts only IOException, so an IllegalStateException is thrown after one
        // call even though five retries are allowed.
        assertThrows(IllegalStateException.class, () -> InvokerWithRetries.invokeWithRetries(() -> {
            calls.incrementAndGet();
            throw new IllegalStateException("fatal");
        }, 5, 0, "fatal", e -> e instanceof IOException));
        assertEquals(1, calls.get());
    }
}
