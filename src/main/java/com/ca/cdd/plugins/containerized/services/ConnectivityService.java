/*
 * Contract for testing connectivity from a connectivity input and a path string.
 */
package com.ca.cdd.plugins.containerized.services;

import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

public interface ConnectivityService {
    ConnectivityResult testConnectivity(ConnectivityInput connectivityInput, String path);
}
