/*
 * Holds the name of the cached insured vehicles table.
 */
package com.veldevan.mamba

object Constrants {
    const val DB_CACHEDVEHICLES_TABLE = "cached_insured_vehicles"
}
