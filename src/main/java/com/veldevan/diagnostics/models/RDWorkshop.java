package com.veldevan.diagnostics.models;

/**
 * Gson model of the remote-diagnostics API; no field of it is read by the app.
 */
public class RDWorkshop {
}
