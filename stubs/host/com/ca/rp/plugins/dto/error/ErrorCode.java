/*
 * Stand-in for the host's plugin API type of the same name (the host program provides the real
 * one). Only what this webapp uses.
 */
package com.ca.rp.plugins.dto.error;

public enum ErrorCode {
    UNEXPECTED
}
