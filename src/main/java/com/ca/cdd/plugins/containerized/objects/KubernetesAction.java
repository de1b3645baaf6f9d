/*
 * Declares an operation run through a Kubernetes client over a list of resource objects, which
 * returns a task result, plus a name identifying the action.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.List;

public interface KubernetesAction {
    ExternalTaskResult execute(KubernetesClient kubernetesClient, List<HasMetadata> resources);
    String getAction();
}
