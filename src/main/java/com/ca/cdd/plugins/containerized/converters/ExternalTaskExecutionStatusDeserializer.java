/*
 * Gson adapter that turns a JSON string into the PollableResult.ExecutionStatus constant with
 * exactly that name, so the match is case-sensitive.
 */
package com.ca.cdd.plugins.containerized.converters;

import com.ca.rp.plugins.dto.model.PollableResult;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ExternalTaskExecutionStatusDeserializer implements JsonDeserializer<PollableResult.ExecutionStatus> {
    @Override
    public PollableResult.ExecutionStatus deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        // An unknown name makes valueOf throw IllegalArgumentException, which is not wrapped in
        // JsonParseException.
        return PollableResult.ExecutionStatus.valueOf(json.getAsString());
    }
}
