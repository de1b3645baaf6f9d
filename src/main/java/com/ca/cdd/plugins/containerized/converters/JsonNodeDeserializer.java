/*
 * Gson adapter that produces a Jackson JsonNode. It does this by writing the Gson element back to
 * JSON text and reading that text with a fresh ObjectMapper.
 */
package com.ca.cdd.plugins.containerized.converters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonNodeDeserializer implements JsonDeserializer<JsonNode> {
    private static final Logger logger = LoggerFactory.getLogger(JsonNodeDeserializer.class);

    @Override
    public JsonNode deserialize(JsonElement json, Type typeOfT,
                                     JsonDeserializationContext context) throws JsonParseException {

        // Re-serializing is what lets Jackson build its own tree from a value Gson has already
        // parsed.
        String str = json.toString();
        ObjectMapper mapper = new ObjectMapper();

        JsonNode actualObj = null;
        try {
            actualObj = mapper.readTree(str);
        } catch (IOException e) {
            // On failure only the text is logged and null is returned, so the field ends up null
            // rather than failing the whole Gson parse.
            logger.error("Failed to deserialize [{}]", str);
        }

        return actualObj;
    }

}
