package com.veldevan.mamba.findMyCar.map_utils

import com.google.android.gms.maps.model.LatLng

/**
 * One route from the directions service: its path as map points, start to end.
 */
class Route(val points: List<LatLng>)
