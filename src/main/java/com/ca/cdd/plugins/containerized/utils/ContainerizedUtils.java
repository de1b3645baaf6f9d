package com.ca.cdd.plugins.containerized.utils;

import com.ca.cdd.plugins.containerized.objects.PluginImage;
import com.ca.rp.plugins.dto.model.ExternalTestSourceInput;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.ca.rp.plugins.dto.model.security_source.PluginSecuritySourceInput;
import com.github.dockerjava.core.NameParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerizedUtils {

    private static Logger logger = LoggerFactory.getLogger(ContainerizedUtils.class);

    private static final String SHA256_SEPARATOR = "@sha256:";

    /**
     * A null result or a null status counts as closing, just like FAILED or FINISHED. Any other
     * status never closes.
     */
    public static <T extends PollableResult,V extends PollableInput> boolean isClosingState(V inputs, T result, TypeHelper<T, V> typeHelper) {
        if (result == null) {
            return true;
        }
        PollableResult.ExecutionStatus status = typeHelper.getExecutionStatus(result);
        if (PollableResult.ExecutionStatus.FAILED.equals(status) || PollableResult.ExecutionStatus.FINISHED.equals(status)|| status == null) {
            // These input types and inputs without an executor id close on the first terminal
            // status. Others close only on their last execution: with 3 executions, index 2 closes
            // but indexes 0 and 1 do not.
            if (inputs instanceof ExternalTestSourceInput || inputs instanceof PluginSecuritySourceInput) {
                return true;
            }
            if (typeHelper.getExecutorId(inputs) == null) {
                return true;
            }
            if (typeHelper.getExecutionIndex(inputs) >= typeHelper.getNumberOfExecutions(inputs) - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * It gets the image's name of a plugin
     * @param manifestJson JSONObject of manifest
     * @return image's name of a plugin or null if iconUrl is missing in manifest
     */
    public static String getIconName(JSONObject manifestJson) {

        String iconName = null;
        if( manifestJson.containsKey("iconUrl")){
            iconName = (String)manifestJson.get("iconUrl");
        } else {
            logger.warn("Icon url is missing");
        }

        return iconName;
    }

    /**
     * It gets the version's name of a plugin
     * @param manifestJson JSONObject of manifest
     * @return version's name of a plugin or null if version is missing in manifest
     */
    public static String getPluginVersion(JSONObject manifestJson) {

        String version = null;
        if( manifestJson.containsKey("version")){
            version = (String)manifestJson.get("version");
        } else {
            logger.error("Version is missing");
        }

        return version;
    }

    /**
     * Tells if image has already been retrieved from plugin and saved locally
     * @param pluginName name of plugin
     * @param iconName full name of the image for a plugin
     * @return true if the image file exists in the temp directory
     */
    public static boolean isIconExistsLocally(String pluginName, String iconName) {

        // getIconFile concatenates this property into the path, so the method returns false before
        // building it.
        if( System.getProperty("java.io.tmpdir") == null ) {
            logger.warn("temp dir is not exists");
            return false;
        }
        File fileLocation = getIconFile(pluginName, iconName);
        return fileLocation.exists();
    }

    private static File getIconFile(String pluginName, String iconName) {
        File iconsFolder = new File(System.getProperty("java.io.tmpdir") + File.separator + "cdd-plugin-icons");
        File pluginFolder = new File(iconsFolder.getPath() + File.separator + pluginName);
        File iconFile = new File(pluginFolder.getPath() + File.separator + iconName);

        // Normalizing resolves "..", so names that escape their folder are rejected. The plugin
        // folder must lie strictly inside the icons folder and the icon strictly inside the plugin
        // folder. Empty names resolve to the parent folder and are rejected too. Public callers
        // propagate the IllegalArgumentException.
        Path iconsPath = iconsFolder.toPath().toAbsolutePath().normalize();
        Path pluginPath = pluginFolder.toPath().toAbsolutePath().normalize();
        Path iconPath = iconFile.toPath().toAbsolutePath().normalize();
        if (!pluginPath.startsWith(iconsPath) || pluginPath.equals(iconsPath)
                || !iconPath.startsWith(pluginPath) || iconPath.equals(pluginPath)) {
            throw new IllegalArgumentException("Icon '" + iconName + "' of plugin '" + pluginName + "' is outside the icons folder");
        }
        return iconFile;
    }

    /**
     * It saves an image to the temp directory under subfolder cdd-plugin-icons
     *
     * @param pluginName name of plugin
     * @param iconName full name of the image for a plugin
     * @param pluginImage plugin's image
     * @throws IOException if the output stream cannot be closed
     */
    public static void saveImageLocally(String pluginName, String iconName, PluginImage pluginImage) throws IOException {
        logger.debug("Saving image '{}' locally", iconName);

        File fileLocation = getIconFile(pluginName, iconName);
        FileOutputStream fileOutputStream = null;

        // The old file is removed so that createNewFile and the stream start from an empty file.
        if( fileLocation.exists() ) {
            fileLocation.delete();
        }

        try {
            File dir = fileLocation.getParentFile();
            if( !dir.exists() ) {
                //The directory didn't exist, create it now
                dir.mkdirs();
            }
            fileLocation.createNewFile();
            fileOutputStream = new FileOutputStream(fileLocation);
            fileOutputStream.write(pluginImage.getImageBytes());

            logger.info("Image file save to '{}'", fileLocation.toString());
        } catch (FileNotFoundException e) {
            logger.warn("temp dir is not exists");
            fileLocation.delete();
        } catch (IOException e) {
            logger.warn("temp dir is not exists");
            fileLocation.delete();
        } finally {
            // Errors while writing are only logged, and the empty or partial file is deleted so it
            // is not served as the icon. A failure on close is the only IOException this method
            // lets escape.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * It gets image from local directory
     * @param pluginName name of plugin
     * @param iconName full name of the image for a plugin
     * @return an image
     */
    public static PluginImage getIconFromLocal(String pluginName, String iconName) {
        File fileLocation = getIconFile(pluginName, iconName);
        return HttpUtils.retrieveIcon(fileLocation, iconName);
    }

    public static void createDirectoriesIfNotExist(String path) {
        try {
            Path dir = Paths.get(path);
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
            }
        } catch (IOException e) {
            logger.error("Failed to create directory '{}' due to '{}'", path, e.getMessage(), e);
            throw new RuntimeException("Failed to create directory " + path);
        }
    }

    public static String getNormalizedPath(String path) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        // Null or empty input is returned unchanged, with no separator added.
        if (path.endsWith(File.separator)) {
            return path;
        } else {
            return path + File.separator;
        }
    }

    /**
     * For example, 2 gives "/report location/report location" where the separator is "/". A value
     * of 0 or less gives "".
     */
    public static String appendFolders(int numberOfParents) {
        StringBuilder folder = new StringBuilder();
        for (int i = 0; i < numberOfParents; i++) {
            folder.append(File.separator).append("report location");
        }
        return folder.toString();
    }

    public static String parseImageForTag(String imageUrl) {
        NameParser.ReposTag reposTag = NameParser.parseRepositoryTag(imageUrl);

        NameParser.resolveRepositoryName(reposTag.repos);

        String tag = reposTag.tag;
        String image;

        if (!StringUtils.containsIgnoreCase(imageUrl, SHA256_SEPARATOR)) {
            // A missing tag, or a parsed tag containing "/", is replaced with "latest", so "app"
            // becomes "app:latest". Digest references skip tagging and keep only the repository
            // part.
            if (StringUtils.isEmpty(tag) || tag.contains("/")) {
                logger.info("Adding default tag: latest");
                tag = "latest";
            }

            image = String.format("%s:%s",reposTag.repos,tag);
        } else {
            image = reposTag.repos;
        }

        return image;
    }

    public static String getTenantIdFromExecutionId(String executionId) {
        if (executionId == null) {
            return null;
        } else {
            // The id is cut at the first underscore, so "t1_run_5" gives "t1". An id without an
            // underscore is returned whole.
            if (executionId.indexOf('_') > -1) {
                return executionId.substring(0, executionId.indexOf('_'));
            } else {
                return executionId;
            }
        }
    }
}
