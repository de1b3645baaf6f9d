/*
 * JAX-RS exception mapper for PluginErrorException. When such an exception leaves a resource
 * method, toResponse logs it at error level. It then wraps the exception's localized message in a
 * PluginErrorDto with code UNEXPECTED. That DTO goes back as a 400 Bad Request response with a
 * JSON body.
 */
package com.ca.cdd.plugins.containerized.exceptions;

import com.ca.rp.plugins.dto.error.ErrorCode;
import com.ca.rp.plugins.dto.error.PluginErrorDto;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class PluginErrorExceptionHandler implements ExceptionMapper<PluginErrorException> {
    private static final Logger logger = LoggerFactory.getLogger(PluginErrorExceptionHandler.class);

    @Override
    public Response toResponse(PluginErrorException exception) {
        logger.error("Got Plugin Error: {}", exception);
        // The code is always UNEXPECTED, so clients can tell these errors apart only by the
        // message text.
        PluginErrorDto errorDto = new PluginErrorDto(ErrorCode.UNEXPECTED, exception.getLocalizedMessage());

        // JSON also on routes that produce no JSON themselves, such as the icons.
        return Response.status(Response.Status.BAD_REQUEST).entity(errorDto).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

}
