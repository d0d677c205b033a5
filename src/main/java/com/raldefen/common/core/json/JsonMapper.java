/*
 * Turns any object into JSON text through one shared, preconfigured Jackson mapper reached via
 * INSTANCE, so every caller gets the same field-based output.
 */
package com.raldefen.common.core.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.raldefen.common.core.exception.SystemException;

public class JsonMapper {
    public static final JsonMapper INSTANCE = new JsonMapper();

    // Objects are written by their fields of any visibility, not by getters. Dates are ISO text.
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    /**
     * Checked Jackson failures, such as an object the mapper cannot write, surface as a
     * SystemException wrapping the cause, so callers need no try block.
     */
    public String toJsonUnchecked(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new SystemException(e);
        }
    }
}
