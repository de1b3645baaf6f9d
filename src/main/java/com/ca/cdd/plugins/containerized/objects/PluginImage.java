/*
 * Holds an image's bytes and content type and turns them into a JAX-RS 200 response. The
 * constructor, getter and setter each copy the array, so callers never share it with this object.
 * A null array throws on clone.
 */
package com.ca.cdd.plugins.containerized.objects;

import javax.ws.rs.core.Response;

public class PluginImage {


    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getImageBytes() {
        return imageBytes.clone();
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes.clone();
    }

    private String contentType;
    private byte[] imageBytes;



    public PluginImage( String contentType,byte[] imageBytes){
        this.contentType=contentType;
        this.imageBytes=imageBytes.clone();
    }

    public Response toResponse(){

        // The response entity is the internal array itself, not a copy.
        return Response.ok(imageBytes).type(contentType).build();

    }
}
