/*
 * Gson adapter that turns a JSON string into a Joda DateTime by parsing it as ISO-8601 text.
 */
package com.veldevan.portalapiclient;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class DateDeserializer implements JsonDeserializer<DateTime> {
    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Malformed text makes parse throw IllegalArgumentException, which is not wrapped as a
        // JsonParseException.
        return DateTime.parse(json.getAsString());
    }
}
