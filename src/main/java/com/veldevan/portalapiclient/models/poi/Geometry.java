/*
 * Holds a polygon geometry read through Gson: a type string plus nested coordinate lists.
 */
package com.veldevan.portalapiclient.models.poi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Geometry {

    public final static String TYPE_POLYGON = "Polygon";

    @SerializedName("type")
    public String type;
    @SerializedName("coordinates")
    public List<List<List<Double>>> coordinates = null;

}
