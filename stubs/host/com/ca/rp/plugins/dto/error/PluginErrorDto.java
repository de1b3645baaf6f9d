/*
 * Stand-in for the host's plugin API type of the same name (the host program provides the real
 * one): the error body of an HTTP 400 answer.
 */
package com.ca.rp.plugins.dto.error;

public class PluginErrorDto {
    private ErrorCode errorCode;
    private String message;

    public PluginErrorDto() {
    }

    public PluginErrorDto(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
