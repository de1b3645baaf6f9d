/*
 * Serves a plugin's manifest and icons by starting a temporary plugin container through the
 * adaptor, reading static content from its service URL, and deleting the deployment and service
 * afterwards in a finally block. Icons are served from local storage when present, and the
 * container is started only when they are not. Every icon name first passes
 * validateUrlNotAbsolute, which rejects blank names, malformed URIs and absolute URIs.
 */
package com.ca.cdd.plugins.containerized.services.impl;

import com.ca.cdd.plugins.containerized.exceptions.PluginErrorException;
import com.ca.cdd.plugins.containerized.objects.ContainerizedPluginMetaData;
import com.ca.cdd.plugins.containerized.objects.DeleteKubernetesAction;
import com.ca.cdd.plugins.containerized.objects.PluginImage;
import com.ca.cdd.plugins.containerized.services.KubernetesClientAdaptor;
import com.ca.cdd.plugins.containerized.services.StaticFilesService;
import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;
import com.ca.cdd.plugins.containerized.utils.ContainerizedUtils;
import com.ca.cdd.plugins.shared.exceptions.GenericPluginException;

import io.fabric8.kubernetes.client.utils.URLUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.plugins.containerized.Constants.MANIFEST;

/**
 * Implementation of static file service that runs on Kubernetes or Openshift.
 */
public class KubernetesOpenshiftStaticFileServiceImpl implements StaticFilesService {
    private static final Logger logger = LoggerFactory.getLogger(KubernetesOpenshiftStaticFileServiceImpl.class);
    private KubernetesClientAdaptor kubernetesClientAdaptor;

    /**
     * Create static file service
     *
     */
    public KubernetesOpenshiftStaticFileServiceImpl(ContainerizedProperties containerizedProperties) {
        kubernetesClientAdaptor = new KubernetesClientAdaptor(containerizedProperties);
    }

    @Override
    public JSONObject getManifest(String manifest) {
        // The manifest name is joined onto "/", so the container is asked for a path rooted at the
        // service root.
        String path = URLUtils.join("/", manifest);

        kubernetesClientAdaptor.createContainerName(MANIFEST + "-" + UUID.randomUUID());
        ContainerizedPluginMetaData containerizedPluginMetaData = kubernetesClientAdaptor.prepareCall();
        containerizedPluginMetaData.setPath(path);
        JSONObject result = null;
        try {
            // The manifest is fetched first because the icon name to validate and fetch is read
            // from it.
            result = kubernetesClientAdaptor.getStaticJsonFile(containerizedPluginMetaData);
            String iconName = ContainerizedUtils.getIconName(result);
            // An absolute or blank icon name in the manifest makes the whole manifest request
            // fail, since the exception lands in the catch below.
            validateUrlNotAbsolute(iconName);
            String pluginName = kubernetesClientAdaptor.getContainerizedProperties().getPluginName();
            kubernetesClientAdaptor.fetchIconFromContainer(containerizedPluginMetaData.getServiceUrl(), iconName, pluginName);
        } catch (Exception e) {
            // Every failure, including validation, is reported with this single message, and the
            // original exception is not attached.
            throw new PluginErrorException("Failed To Retrieve manifest");
        } finally {
            // The temporary deployment is deleted on both the success and the failure path.
            kubernetesClientAdaptor.createServiceDeploymentAndExecute(new DeleteKubernetesAction(), containerizedPluginMetaData);
        }
        return result;
    }

    @Override
    public Response getIcon(String iconName) {
        // The name is checked before any local or container lookup, so a rejected name never
        // starts a container.
        validateUrlNotAbsolute(iconName);
        String pluginName = kubernetesClientAdaptor.getContainerizedProperties().getPluginName();

        PluginImage pluginImage = null;
        // The local copy is preferred; a container is created, queried and deleted only when no
        // local icon exists.
        if (ContainerizedUtils.isIconExistsLocally(pluginName, iconName)) {
            pluginImage = ContainerizedUtils.getIconFromLocal(pluginName, iconName);
        } else {
            ContainerizedPluginMetaData containerizedPluginMetaData = kubernetesClientAdaptor.prepareCall();
            try {
                pluginImage = kubernetesClientAdaptor.fetchIconFromContainer(containerizedPluginMetaData.getServiceUrl(), iconName, pluginName);
            } catch (Exception e) {
                throw new PluginErrorException("Failed To Retrieve Icon from container");
            } finally {
                kubernetesClientAdaptor.createServiceDeploymentAndExecute(new DeleteKubernetesAction(), containerizedPluginMetaData);
            }
        }

        // A null image from either source ends in an error rather than an empty response.
        if (null != pluginImage) {
            return pluginImage.toResponse();
        } else {
            throw new PluginErrorException("Plugin Image is not found");
        }
    }

    private void validateUrlNotAbsolute(String iconName) {
        try {
            if (StringUtils.isBlank(iconName)) {
                throw new GenericPluginException("Icon Name is invalied. iconName: " + iconName);
            }
            URI iconUri = new URI(iconName);
            if (iconUri.isAbsolute()) {
                String errMessage = "Can't ask for absolute icon";
                logger.error(errMessage);
                throw new PluginErrorException(errMessage);
            }
        } catch (GenericPluginException e) {
            // The blank-name exception thrown above is caught here and rethrown with the same
            // message as a PluginErrorException, so callers see only that exception type.
            throw new PluginErrorException(e.getMessage());
        } catch (URISyntaxException e) {
            throw new PluginErrorException("Icon Url Syntax is invalid");
        }
    }


}
