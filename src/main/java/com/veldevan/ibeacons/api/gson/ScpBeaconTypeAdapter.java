/*
 * Converts ScpBeacon to and from JSON with explicit field names. Reading takes a nested
 * PersonalActivities array and hands it to the context. Writing instead emits a flat
 * PersonalActivityNames list built from the beacon's activityBeacons, so the two directions are
 * not symmetric.
 */
package com.veldevan.ibeacons.api.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.veldevan.ibeacons.model.ActivityBeacon;
import com.veldevan.ibeacons.model.ScpBeacon;
import com.veldevan.ibeacons.model.UserActivity;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

public class ScpBeaconTypeAdapter implements JsonSerializer<ScpBeacon>, JsonDeserializer<ScpBeacon> {
    @Override
    public ScpBeacon deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)
            throws JsonParseException {

        // Get asJsonObject because JsonElement only provides basic information
        // (hasMember, memberSet, isList, isNumber, ...)
        final JsonObject jsonObject = jsonElement.getAsJsonObject();

        // Name, UUId, MajorId and MinorId are required: Gson returns null for an absent member,
        // and the chained getter then throws NullPointerException.
        final ScpBeacon beacon = new ScpBeacon();
        beacon.name = jsonObject.getAsJsonPrimitive("Name").getAsString();
        beacon.UUId = jsonObject.getAsJsonPrimitive("UUId").getAsString();
        beacon.majorId = jsonObject.getAsJsonPrimitive("MajorId").getAsInt();
        beacon.minorId = jsonObject.getAsJsonPrimitive("MinorId").getAsInt();
        JsonPrimitive subscriptionIdJsonPrimitive = jsonObject.getAsJsonPrimitive("SubscriptionId");
        // An absent SubscriptionId becomes 0 rather than failing.
        beacon.subscriptionId = subscriptionIdJsonPrimitive != null ? subscriptionIdJsonPrimitive.getAsInt() : 0;
        final JsonPrimitive subscriptionUnitSerialNumberPrimitive =
                jsonObject.getAsJsonPrimitive("SubscriptionUnitSerialNumber");
        beacon.subscriptionUnitSerialNumber =
                subscriptionUnitSerialNumberPrimitive != null ? subscriptionUnitSerialNumberPrimitive.getAsString() : null;

        // Deserialize the personal activities
        final Type personalActivityType = new TypeToken<Collection<UserActivity>>() {
        }.getType();
        // The context picks whatever UserActivity adapter this Gson instance has registered. Gson
        // builds an ArrayList for a plain Collection type, which lets the raw List cast succeed. A
        // missing array deserializes to null.
        beacon.personalActivities =
                (List) context.deserialize(jsonObject.getAsJsonArray("PersonalActivities"), personalActivityType);

        return beacon;
    }

    @Override
    public JsonElement serialize(ScpBeacon beacon, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject j = new JsonObject();
        // addProperty writes JSON null when a string field such as UUId or
        // SubscriptionUnitSerialNumber is null.
        j.addProperty("UUId", beacon.UUId);
        j.addProperty("MajorId", beacon.majorId);
        j.addProperty("MinorId", beacon.minorId);
        j.addProperty("Name", beacon.name);
        j.addProperty("SubscriptionId", beacon.subscriptionId);
        j.addProperty("SubscriptionUnitSerialNumber", beacon.subscriptionUnitSerialNumber);

        JsonArray personalActivityNames = new JsonArray();
        // Only named activities are written, and a null activityBeacons list gives an empty array.
        // For example, two linked activities where one has a null name produce a one-element
        // array.
        if (beacon.activityBeacons != null) {
            for (ActivityBeacon activityBeacon : beacon.activityBeacons) {
                if (activityBeacon.activity != null && activityBeacon.activity.name != null) {
                    personalActivityNames.add(new JsonPrimitive(activityBeacon.activity.name));
                }
            }
        }

        j.add("PersonalActivityNames", personalActivityNames);

        return j;
    }

    /**
     * Gives the same output as the overridden serialize, but can be called directly without a
     * serialization context.
     */
    public JsonElement serialize(ScpBeacon beacon) {
        JsonObject j = new JsonObject();
        j.addProperty("UUId", beacon.UUId);
        j.addProperty("MajorId", beacon.majorId);
        j.addProperty("MinorId", beacon.minorId);
        j.addProperty("Name", beacon.name);
        j.addProperty("SubscriptionId", beacon.subscriptionId);
        j.addProperty("SubscriptionUnitSerialNumber", beacon.subscriptionUnitSerialNumber);

        JsonArray personalActivityNames = new JsonArray();
        if (beacon.activityBeacons != null) {
            for (ActivityBeacon activityBeacon : beacon.activityBeacons) {
                if (activityBeacon.activity != null && activityBeacon.activity.name != null) {
                    personalActivityNames.add(new JsonPrimitive(activityBeacon.activity.name));
                }
            }
        }

        j.add("PersonalActivityNames", personalActivityNames);

        return j;
    }
}
