/*
 * Checks naming and path helpers, using a DockerClientAdaptor built from the demo plugin's
 * settings and the static helpers of ContainerizedUtils and ContainerizedClientAdaptor.Utils.
 */
package com.ca.cdd.plugins.containerized;

import com.ca.cdd.plugins.containerized.services.ContainerizedClientAdaptor;
import com.ca.cdd.plugins.containerized.services.DockerClientAdaptor;
import com.ca.cdd.plugins.containerized.utils.ContainerizedUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Container names, mount paths, artifact volumes, image tags, tenant ids and the icon cache's folder.
 */
public class NamesAndPathsTest {
    /**
     * Its settings give the /opt/cdd home and the cdd prefix seen in the expected values.
     */
    private final DockerClientAdaptor adaptor = new DockerClientAdaptor(Settings.of("cdd-demo-plugin"));

    @Test
    public void containerNameIsCutToItsLimitAndPaddedWithTheHash() {
        String extension = "t1_run-0123456789abcdef0123456789abcdef";
        // For t1_run-… the first 40 characters are cdd-, the extension with its underscore turned
        // into a dash, and a cut; the last 20 are the absolute hash padded with zeros.
        String name = adaptor.createContainerName(extension);

        assertEquals(60, name.length());
        assertEquals("cdd-t1-run-0123456789abcdef0123456789abc", name.substring(0, 40));
        assertEquals(String.format("%020d", Math.abs(extension.hashCode())), name.substring(40));
        // An extension too short for the cut throws instead of being padded.
        assertThrows(StringIndexOutOfBoundsException.class, () -> adaptor.createContainerName("short"));
        // A prefix that with the cut extension fills the limit leaves no room for the hash.
        assertEquals("cdd-twenty-four-chars-x-t1-run-0123456789abcdef0123456789abc",
                new DockerClientAdaptor(Settings.of("cdd-longprefix-plugin")).createContainerName(extension));
    }

    @Test
    public void mountPathsCutTheirLastFoldersUnderTheEngineHome() {
        // Null gives the artifacts folder under the home; a relative path loses its last three
        // folders and goes under the home only when the flag is true.
        assertEquals("/opt/cdd/artifacts", adaptor.getMountPath(null, true));
        assertEquals("/opt/cdd/a/b", adaptor.getMountPath("a/b/c/d/e", true));
        assertEquals("a/b", adaptor.getMountPath("a/b/c/d/e", false));
        // An absolute path stays as it is, minus its last three folders, and is not put under the
        // home.
        assertEquals("/x/y", adaptor.getMountPath("/x/y/c/d/e", true));
        // Here the leading /x is swapped for /v, so /x/a/b/c becomes /v/a/b/c.
        assertEquals("/v/a/b/c", ContainerizedClientAdaptor.Utils.replaceMountWithVolume("/x/a/b/c", "/v"));
        assertNull(ContainerizedClientAdaptor.Utils.replaceMountWithVolume(null, "/v"));
        // Cutting three parents from a two-part path gives null.
        assertNull(ContainerizedClientAdaptor.Utils.FileCutNParents("a/b", 3));
    }

    @Test
    public void artifactVolumesNeedATenantAndOneColonEach() {
        DockerClientAdaptor badVolumes = new DockerClientAdaptor(Settings.of("cdd-badvolumes-plugin"));

        // Without a tenant no volumes are built; with one, an entry lacking its colon fails and
        // the message quotes it.
        assertTrue(badVolumes.getArtifactVolumePaths(null).isEmpty());
        RuntimeException error = assertThrows(RuntimeException.class, () -> badVolumes.getArtifactVolumePaths("t1"));
        assertEquals("invalid artifact volumes format [broken]", error.getMessage());
    }

    @Test
    public void imageGetsTheDefaultTagAndDigestsStayAsGiven() {
        assertEquals("app:latest", ContainerizedUtils.parseImageForTag("app"));
        // A colon before the last slash is a registry port, not a tag, so latest is still added; a
        // digest after @ is left as given.
        assertEquals("registry:5000/app:latest", ContainerizedUtils.parseImageForTag("registry:5000/app"));
        assertEquals("app:1.2", ContainerizedUtils.parseImageForTag("app:1.2"));
        String digest = "repo/app@sha256:0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        assertEquals(digest, ContainerizedUtils.parseImageForTag(digest));
    }

    @Test
    public void tenantIdIsTheExecutionIdUpToItsFirstUnderscore() {
        assertEquals("t1", ContainerizedUtils.getTenantIdFromExecutionId("t1_run_5"));
        // An id with no underscore is returned whole.
        assertEquals("run", ContainerizedUtils.getTenantIdFromExecutionId("run"));
        assertNull(ContainerizedUtils.getTenantIdFromExecutionId(null));
    }

    @Test
    public void iconCacheRefusesNamesThatLeaveItsFolder() {
        // Names that climb out with .., and an empty icon name, are refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ContainerizedUtils.isIconExistsLocally("demo", "../../etc/passwd"));
        assertThrows(IllegalArgumentException.class, () -> ContainerizedUtils.isIconExistsLocally("..", "icon.png"));
        assertThrows(IllegalArgumentException.class, () -> ContainerizedUtils.isIconExistsLocally("demo", ""));
    }
}
