/*
 * Lifecycle states of an image pull. COMPLETED and FAILED count as final and the other three as
 * running, so each state falls in exactly one group.
 */
package com.ca.cdd.plugins.containerized.docker;

public enum ImageDownloadState {
    INITIATING, STARTED, DOWNLOADING, COMPLETED, FAILED;

    public boolean isFinalState() {
        switch (this) {
            case COMPLETED:
                return true;
            case FAILED:
                return true;
            default:
                return false;
        }
    }

    public boolean isRunningState() {
        switch (this) {
            case INITIATING:
                return true;
            case STARTED:
                return true;
            case DOWNLOADING:
                return true;
            default:
                return false;
        }
    }
}
