/*
 * Callbacks for one Routing request: start, failure, and success.
 */
package com.veldevan.mamba.findMyCar.map_utils

interface RoutingListener {
    fun onRoutingStart()
    fun onRoutingFailure()
    fun onRoutingSuccess(route: Route?)
}
