package com.veldevan.portalapiclient.models.poi;

/**
 * Gson model; no field of it is read by the app.
 */
public class RuleEffectiveStatus {
}
