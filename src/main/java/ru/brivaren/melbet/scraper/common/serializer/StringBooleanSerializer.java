/*
 * Jackson serializer that writes a Boolean as a JSON string instead of a JSON boolean, so Task
 * maps keep string values.
 */
package ru.brivaren.melbet.scraper.common.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class StringBooleanSerializer extends JsonSerializer<Boolean> {

    @Override
    public void serialize(Boolean aBoolean, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        // Writes "true" or "false" as a quoted string.
        jsonGenerator.writeString(String.valueOf(aBoolean));
    }
}
