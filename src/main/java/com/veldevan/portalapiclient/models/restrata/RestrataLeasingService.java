package com.veldevan.portalapiclient.models.restrata;

/**
 * Gson model; no field of it is read by the app.
 */
public class RestrataLeasingService {
}
