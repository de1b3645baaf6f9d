/*
 * Kubernetes action that submits a list of resources in one createOrReplace call and reports a
 * finished result carrying the count returned.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateOrReplaceKubernetesAction implements KubernetesAction {
    /**
     * The logger is keyed to the KubernetesAction interface rather than to this class, so its
     * lines appear under that name.
     */
    private static final Logger logger = LoggerFactory.getLogger(KubernetesAction.class);

    @Override
    public ExternalTaskResult execute(KubernetesClient client, List<HasMetadata> hasMetadatas) {
        logger.debug("Trying to create or replace " + hasMetadatas.size() + " resources.");
        // The reported count is the size of the list createOrReplace returns, not of the input.
        List<HasMetadata> output = client.resourceList(hasMetadatas).createOrReplace();
        // The status is always finished. For 3 returned resources the text reads "3 resources was
        // created". Any failure surfaces only as an exception from the client.
        return ExternalTaskResult.createResponseForFinished("Success", output.size() + " resources was created");
    }

    @Override
    public String getAction() {
        return "deploy";
    }
}
