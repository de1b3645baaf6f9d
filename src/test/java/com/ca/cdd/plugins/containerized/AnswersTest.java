/*
 * Checks how the four type helpers turn a plugin's JSON answer into result objects, using meta()
 * for metadata that holds only a relative report location. An answer with only a message field
 * becomes a PluginErrorException whose message is the raw answer. Report and log URLs are joined
 * from a base URL and the relative location for one plugin's settings and not another's. Status
 * names are matched case-sensitively.
 */
package com.ca.cdd.plugins.containerized;

import com.ca.cdd.plugins.containerized.exceptions.PluginErrorException;
import com.ca.cdd.plugins.containerized.objects.ContainerizedPluginMetaData;
import com.ca.cdd.plugins.containerized.utils.ContainerizedProperties;
import com.ca.cdd.plugins.containerized.utils.ExternalTaskTypeHelper;
import com.ca.cdd.plugins.containerized.utils.ExternalTestSourceTypeHelper;
import com.ca.cdd.plugins.containerized.utils.PluginSecuritySourceTypeHelper;
import com.ca.cdd.plugins.containerized.utils.PluginTestSuitesExecutionTypeHelper;
import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionResult;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * How the type helpers read a plugin's answer.
 */
public class AnswersTest {
    /**
     * The %s takes the execution status, and the two suites let a test check either index.
     */
    private static final String REPORT = "{\"executionStatus\":\"%s\",\"reportFilename\":\"r.html\",\"executionLogFilename\":\"run.log\","
            + "\"testSuiteResults\":[{\"testSuiteId\":\"s1\"},{\"testSuiteId\":\"s2\"}]}";

    @Test
    public void answerWithoutTheExpectedFieldsIsAPluginErrorCarryingItsText() {
        String answer = "{\"message\":\"token expired\"}";
        // Runs the same answer through all four helpers, so each one must throw rather than return
        // an empty result.
        for (TypeHelper<?, ?> helper : List.of(new ExternalTaskTypeHelper(), new ExternalTestSourceTypeHelper(),
                new PluginSecuritySourceTypeHelper(), new PluginTestSuitesExecutionTypeHelper())) {
            PluginErrorException error = assertThrows(PluginErrorException.class,
                    () -> helper.getExternalResponseFromResponse(answer, meta("t1/run"), Settings.of("cdd-demo-plugin")));
            assertEquals(answer, error.getMessage());
        }
        // A lone progress field still parses, even with null settings, and gives an empty
        // execution context.
        ExternalTaskResult progressOnly = new ExternalTaskTypeHelper().getExternalResponseFromResponse("{\"progress\":10}", meta(null), null);
        assertTrue(progressOnly.getExecutionContext().isEmpty());
    }

    @Test
    public void reportUrlsWhenFinishedAndLogUrlWhileRunning() {
        PluginTestSuitesExecutionTypeHelper helper = new PluginTestSuitesExecutionTypeHelper();
        ContainerizedProperties withBaseUrl = Settings.of("cdd-reports-plugin");

        PluginTestSuitesExecutionResult finished = helper.getExternalResponseFromResponse(String.format(REPORT, "FINISHED"), meta("t1/run"), withBaseUrl);
        assertEquals("http://files/t1/run/r.html", finished.getTestSuiteResults().get(1).getResultURL());
        assertNull(finished.getExecutionLogURL());
        assertTrue(finished.getExecutionContext().isEmpty());

        // While RUNNING, the log file name is joined the same way into the log URL and no suite
        // has a result URL yet; an answer without a log file name gets no log URL.
        PluginTestSuitesExecutionResult running = helper.getExternalResponseFromResponse(String.format(REPORT, "RUNNING"), meta("t1/run"), withBaseUrl);
        assertEquals("http://files/t1/run/run.log", running.getExecutionLogURL());
        assertNull(running.getTestSuiteResults().get(0).getResultURL());
        assertNull(helper.getExternalResponseFromResponse("{\"progress\":10}", meta("t1/run"), withBaseUrl).getExecutionLogURL());

        // The same finished answer under the demo plugin's settings gives no result URL, so the
        // URL depends on the plugin's settings.
        assertNull(helper.getExternalResponseFromResponse(String.format(REPORT, "FINISHED"), meta("t1/run"), Settings.of("cdd-demo-plugin"))
                .getTestSuiteResults().get(0).getResultURL());
    }

    @Test
    public void statusNamesMustMatchExactly() {
        ExternalTaskTypeHelper helper = new ExternalTaskTypeHelper();

        assertEquals("FAILED", helper.getExternalResponseFromResponse("{\"executionStatus\":\"FAILED\"}", meta(null), null).getExecutionStatus().name());
        // Mixed-case Failed is not mapped to FAILED and surfaces as IllegalArgumentException, not
        // as a plugin error.
        assertThrows(IllegalArgumentException.class, () -> helper.getExternalResponseFromResponse("{\"executionStatus\":\"Failed\"}", meta(null), null));
    }

    /**
     * Container name c and a null service URL; a null relative location leaves that field unset.
     */
    private static ContainerizedPluginMetaData meta(String relativeReportLocation) {
        ContainerizedPluginMetaData metaData = new ContainerizedPluginMetaData("c", null);
        metaData.setRelativeReportLocation(relativeReportLocation);
        return metaData;
    }
}
