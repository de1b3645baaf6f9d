/*
 * Holds one image pull's progress: the image name fixed at creation, a state that starts at
 * INITIATING and is replaced through setState, and a free status text set alongside it.
 */
package com.ca.cdd.plugins.containerized.docker;

/**
 * Progress of one image pull, kept per image name by DockerEngineClient.
 */
public class ImageDownloadStatus {
    private final String imageName;
    private ImageDownloadState state = ImageDownloadState.INITIATING;
    private String statusText;

    public ImageDownloadStatus(String imageName) {
        this.imageName = imageName;
    }

    public ImageDownloadState getState() {
        return state;
    }

    public void setState(ImageDownloadState state) {
        this.state = state;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
}
