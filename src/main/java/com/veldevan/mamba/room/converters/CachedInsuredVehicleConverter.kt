/*
 * Stores a user's list of insured vehicles as one JSON text column: Room calls toJson on write and
 * toInsuredVehicle on read, both through the shared Gson instance.
 */
package com.veldevan.mamba.room.converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.veldevan.portalapiclient.models.InsuredVehicle

/**
 *  Converter for CachedInsuredVehicleDb
 */
class CachedInsuredVehicleConverter {

    companion object {

        var gson: Gson = Gson()

        @TypeConverter
        @JvmStatic
        fun toInsuredVehicle(json: String): ArrayList<InsuredVehicle> {
            // The anonymous TypeToken keeps the full generic type, so Gson builds InsuredVehicle
            // elements.
            val type = object : TypeToken<ArrayList<InsuredVehicle>>() {

            }.type
            return gson.fromJson(json, type)
        }

        @TypeConverter
        @JvmStatic
        fun toJson(torrent: ArrayList<InsuredVehicle>): String {
            val type = object : TypeToken<ArrayList<InsuredVehicle>>() {

            }.type
            return gson.toJson(torrent, type)
        }
    }
}
