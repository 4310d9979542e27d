package com.veldevan.mhub.enums;

/**
 * Kind of a mode-of-transport lookup: static map around a position (water and railway), static map
 * of public transport stops, or elevation (aircraft).
 */
public enum RequestType {
    WaterAndRailway,
    Stop,
    Aircraft
}
