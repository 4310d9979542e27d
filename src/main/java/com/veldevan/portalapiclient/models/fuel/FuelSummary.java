package com.veldevan.portalapiclient.models.fuel;

/**
 * Gson model; no field of it is read by the app.
 */
public class FuelSummary {
}
