/*
 * Contract for containerized plugin services that answer polled requests: running or stopping a
 * task by action name, importing tests, and fetching vulnerabilities. Each call is generic over a
 * PollableResult and a PollableInput type. It takes a TypeHelper bound to those two types, so one
 * implementation can build results for several input kinds. The import and vulnerability calls
 * also take a result limit, and both may throw checked exceptions.
 */
package com.ca.cdd.plugins.containerized.services;

import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;

public interface ContainerizedPollableService {
    <T extends PollableResult, V extends PollableInput> T execute(String action,
                                                                  String path,
                                                                  V taskInputs, TypeHelper<T, V> typeHelper);
    <T extends PollableResult, V extends PollableInput> T importTests(String path,
                                                                                  V testSourceInput, int maxResult,
                                                                                  TypeHelper<T, V> typeHelper) throws Exception;
    <T extends PollableResult, V extends PollableInput> T getVulnerabilities(String path,
                                                                     V securitySourceInput, int maxResult,
                                                                     TypeHelper<T, V> typeHelper) throws Exception;
}
