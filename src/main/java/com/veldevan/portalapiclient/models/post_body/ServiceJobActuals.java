/*
 * ActualOdometer and Price are boxed, so a null is left out of Gson's output, while the int Id is
 * always written.
 */
package com.veldevan.portalapiclient.models.post_body;

public class ServiceJobActuals {
    public int Id;
    public String ActualDate;
    public Integer ActualOdometer;
    public Float Price;
}
