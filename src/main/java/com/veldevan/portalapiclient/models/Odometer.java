package com.veldevan.portalapiclient.models;

/**
 * Gson model; no field of it is read by the app.
 */
public class Odometer {
}
