/*
 * Converts UserActivity to and from JSON. The week-day repeat set is stored as a map from day
 * codes 1 to 7 to booleans, while the JSON holds an array of English day names. The two arrays are
 * paired by index, so Sunday is code 1 and Saturday is code 7.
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
import com.veldevan.common.models.TimeBoundaries;
import com.veldevan.ibeacons.model.UserActivity;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;

public class UserActivityTypeAdapter implements JsonSerializer<UserActivity>, JsonDeserializer<UserActivity> {
    private static final int[] WEEK_DAY_CODES = new int[]{
        1, 2, 3, 4, 5, 6, 7
    };

    private static final String[] WEEK_DAY_NAMES = new String[]{
            "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    };

    @Override
    public UserActivity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Get asJsonObject because JsonElement only provides basic information
        // (hasMember, memberSet, isList, isNumber, ...)
        final JsonObject jsonObject = json.getAsJsonObject();

        final UserActivity activity = new UserActivity();
        // Name is required, while From and Till are read only when present and otherwise left
        // unset.
        activity.name = jsonObject.getAsJsonPrimitive("Name").getAsString();

        if(jsonObject.has("From"))
            activity.startDate = jsonObject.getAsJsonPrimitive("From").getAsString();

        if(jsonObject.has("Till"))
            activity.endDate = jsonObject.getAsJsonPrimitive("Till").getAsString();

        final JsonObject timeBoundariesJsonObject = jsonObject.getAsJsonObject("TimeBoundaries");
        // A missing TimeBoundaries object passes null to the context, which yields null.
        activity.timeBoundaries = context.deserialize(timeBoundariesJsonObject, TimeBoundaries.class);

        final Type weekDayListType = new TypeToken<Collection<String>>() {
        }.getType();

        final HashMap<Integer, Boolean> weekDays = new HashMap<>();
        // Day names must match exactly, including case, and unknown names are ignored. The map
        // always holds all seven keys. For example, ["Monday","Friday"] gives true for 2 and 6 and
        // false for the other five keys.
        if(jsonObject.has("Repeat")) {
            final Collection<String> weekDaysStr = context.deserialize(jsonObject.getAsJsonArray("Repeat"), weekDayListType);
            for(int i = 0; i < WEEK_DAY_CODES.length; i++)
                weekDays.put(WEEK_DAY_CODES[i], weekDaysStr.contains(WEEK_DAY_NAMES[i]));
        } else {
            for(int i = 0; i < WEEK_DAY_CODES.length; i++)
                weekDays.put(WEEK_DAY_CODES[i], false);
        }

        activity.repeat = weekDays;

        return activity;
    }

    @Override
    public JsonElement serialize(UserActivity activity, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject j = new JsonObject();
        j.addProperty("Name", activity.name);
        j.addProperty("From", activity.startDate);
        j.addProperty("Till", activity.endDate);
        j.add("TimeBoundaries", context.serialize(activity.timeBoundaries));

        JsonArray repeatDays = new JsonArray();
        // Each of the seven keys must be present, because unboxing a missing value throws. A null
        // map writes an empty array.
        if(activity.repeat != null)
            for(int i = 0; i < WEEK_DAY_CODES.length; i++)
                if(activity.repeat.get(WEEK_DAY_CODES[i]))
                    repeatDays.add(new JsonPrimitive(WEEK_DAY_NAMES[i]));

        j.add("Repeat", repeatDays);

        return j;
    }
}
