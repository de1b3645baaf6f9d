/*
 * Serves a plugin's manifest and icon by starting a temporary Docker container, calling its HTTP
 * service and then removing the container. Each request that starts a container names it from a
 * prefix and a random UUID, and a failure to remove the container is only logged. getManifest also
 * fetches the icon named in the manifest when that name is a relative URI. getIcon serves a local
 * copy when one exists and starts a container only when none is found.
 */
package com.ca.cdd.plugins.containerized.services.impl;

import com.ca.cdd.plugins.containerized.docker.DockerEngineClient;
import com.ca.cdd.plugins.containerized.exceptions.PluginErrorException;
import com.ca.cdd.plugins.containerized.objects.PluginImage;
import com.ca.cdd.plugins.containerized.services.DockerClientAdaptor;
import com.ca.cdd.plugins.containerized.services.StaticFilesService;
import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;
import com.ca.cdd.plugins.containerized.utils.ContainerizedUtils;

import io.fabric8.kubernetes.client.utils.URLUtils;

import java.net.URI;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.plugins.containerized.Constants.ICON;
import static com.ca.cdd.plugins.containerized.Constants.MANIFEST;

public class DockerStaticFileServiceImpl implements StaticFilesService {

	private static final Logger logger = LoggerFactory.getLogger(DockerStaticFileServiceImpl.class);

	private DockerClientAdaptor dockerClientAdaptor;

	public DockerStaticFileServiceImpl(ContainerizedProperties containerizedProperties) {
		dockerClientAdaptor = new DockerClientAdaptor(containerizedProperties);

	}

	@Override
	public JSONObject getManifest(String manifest) throws Exception {
		
		DockerEngineClient dockerEngineClient = dockerClientAdaptor.getOrCreateDockerEngineClient();
		// Joining with "/" gives the manifest name a leading slash before it is appended to the
		// service URL.
		String path = URLUtils.join("/", manifest);
		String containerExtension = MANIFEST + "-" + UUID.randomUUID();
		logger.debug("getManifest: creating container name [" + containerExtension + "]");
		String containerName = dockerClientAdaptor.createContainerName(containerExtension);
		JSONObject result;
		try {
			// prepareCall returns the base service URL of the container, and the file paths are
			// joined to it.
			String serviceUrl = dockerClientAdaptor.prepareCall(dockerEngineClient, containerName, null);

			String callUrl = URLUtils.join(serviceUrl, path);
			result = dockerClientAdaptor.getStaticJsonFile(callUrl);
			String iconName = ContainerizedUtils.getIconName(result);
			// An absolute icon URI is left alone; a relative one names a file inside the
			// container, which is fetched now while the container still exists.
			if (!(new URI(iconName).isAbsolute())) {
				String pluginName = dockerClientAdaptor.getContainerizedProperties().getPluginName();
				dockerClientAdaptor.fetchIconFromContainer(serviceUrl, iconName, pluginName);
			}
		} catch(PluginErrorException ex){
			// Rethrown unchanged so that its message is not wrapped a second time by the branch
			// below.
			throw ex;
		}
		catch (Exception e) {
			logger.error("Exception caught during connectivity test [{}]", e);
			// Any other exception, including an invalid icon URI, becomes a PluginErrorException
			// carrying the original message.
			throw new PluginErrorException("Exception caught during retrieve manifest." + "Message: [" + e.getLocalizedMessage() + "]");
		} finally {
			try {
				dockerEngineClient.removeContainerByName(containerName);
			} catch (Exception e) {
				logger.error(e.getLocalizedMessage());
			}
		}

		return result;
	}

	@Override
	public Response getIcon(String path) throws Exception {
		PluginImage pluginImage = null;
		String pluginName = dockerClientAdaptor.getContainerizedProperties().getPluginName();
		// A locally stored icon is served without starting any container.
		if (ContainerizedUtils.isIconExistsLocally(pluginName, path)) {
			pluginImage = ContainerizedUtils.getIconFromLocal(pluginName, path);
		} else {
			
			DockerEngineClient dockerEngineClient = dockerClientAdaptor.getOrCreateDockerEngineClient();
			String containerExtension = ICON + "-" + UUID.randomUUID();
			logger.debug("getIcon: creating container name [" + containerExtension + "]");
			String containerName = dockerClientAdaptor.createContainerName(containerExtension);
			try {
				String serviceUrl = dockerClientAdaptor.prepareCall(dockerEngineClient, containerName, null);
				pluginImage = dockerClientAdaptor.fetchIconFromContainer(serviceUrl, path, pluginName);
			} finally {
				// The container is removed whether or not the icon was fetched. A removal failure is
				// only logged, and the fetched icon is still returned.
				try {
					dockerEngineClient.removeContainerByName(containerName);
				} catch (Exception e) {
					logger.error("Failed to remove container '{}'", containerName);
				}
			}
		}
		// pluginImage is set on both paths. If fetching throws, the exception leaves the method
		// after the container removal and this line is not reached.
		return pluginImage.toResponse();
	}

}
