/*
 * Maps MissingActivityMessage to and from JSON using capitalised keys: ActivityName, BeaconName,
 * LastKnownAddress and LastTimeSeen. LizyFrameworkService uses it to decode the JSON strings that
 * clients send with codes 2 and 4.
 */
package com.veldevan.lizy.interaction;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MissingActivityMessageTypeAdapter implements JsonSerializer<MissingActivityMessage>, JsonDeserializer<MissingActivityMessage> {
    @Override
    public MissingActivityMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // json must be an object; otherwise Gson throws.
        final JsonObject jsonObject = json.getAsJsonObject();
        final MissingActivityMessage activity = new MissingActivityMessage();
        // Both names are read unconditionally, so the JSON must contain ActivityName and
        // BeaconName.
        activity.activityName = jsonObject.getAsJsonPrimitive("ActivityName").getAsString();
        activity.beaconName = jsonObject.getAsJsonPrimitive("BeaconName").getAsString();

        // Address and time are optional; when absent they stay null.
        final JsonPrimitive lastAddress = jsonObject.getAsJsonPrimitive("LastKnownAddress");
        if (lastAddress != null) {
            activity.lastKnownAddress = lastAddress.getAsString();
        }

        final JsonPrimitive lastTimeSeen = jsonObject.getAsJsonPrimitive("LastTimeSeen");
        if (lastTimeSeen != null) {
            activity.lastTimeSeen = lastTimeSeen.getAsString();
        }

        return activity;
    }

    @Override
    public JsonElement serialize(MissingActivityMessage src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object1 = new JsonObject();
        // A null field is written as a JSON null, not left out.
        object1.addProperty("ActivityName", src.activityName);
        object1.addProperty("BeaconName", src.beaconName);
        object1.addProperty("LastKnownAddress", src.lastKnownAddress);
        object1.addProperty("LastTimeSeen", src.lastTimeSeen);
        return object1;
    }
}
