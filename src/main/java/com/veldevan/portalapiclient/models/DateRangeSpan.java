package com.veldevan.portalapiclient.models;

/**
 * Period of the analytics calls; name() is sent as the "span" query value.
 */
public enum DateRangeSpan {
    Week,
    Month,
    Quarter,
    HalfYear,
    Custom
}
