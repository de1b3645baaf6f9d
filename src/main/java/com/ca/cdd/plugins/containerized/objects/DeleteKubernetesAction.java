/*
 * Kubernetes action that deletes a list of resources in one call and maps the boolean outcome to a
 * finished or a failed ExternalTaskResult.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteKubernetesAction implements KubernetesAction {
    /**
     * The logger is keyed to the KubernetesAction interface, as in the create action, so both
     * actions log under one name.
     */
    private static final Logger logger = LoggerFactory.getLogger(KubernetesAction.class);

    @Override
    public ExternalTaskResult execute(KubernetesClient client, List<HasMetadata> hasMetadatas) {
        logger.debug("Trying to delete " + hasMetadatas.size() + " resources.");
        Boolean delete = client.resourceList(hasMetadatas).delete();
        // True gives a finished result. False is reported as a failure result rather than thrown,
        // so callers must check the status.
        if (delete) {
            logger.debug("Successfully deleted '{}' resources", hasMetadatas.size());
            return ExternalTaskResult.createResponseForFinished("Success", "resources were deleted");
        }
        // The log names only how many resources were in the request, not which ones failed.
        logger.error("Failed to delete '{}' resources", hasMetadatas.size());
        return ExternalTaskResult.createResponseForFailure("Failed", "Failed to deleted resources");
    }

    @Override
    public String getAction() {
        return "delete";
    }
}
