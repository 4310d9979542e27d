package com.veldevan.portalapiclient.models;

/**
 * Grouping of the score list; name() is sent as the "interval" query value.
 */
public enum ScoreInterval {
    Monthly
}
