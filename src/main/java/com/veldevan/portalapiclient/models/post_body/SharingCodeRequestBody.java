/*
 * Mutual is a primitive boolean, so it is always sent, false unless set.
 */
package com.veldevan.portalapiclient.models.post_body;

public class SharingCodeRequestBody {
    public String DonorId;
    public String ExpirationDate;
    public String Permissions;
    public boolean Mutual;
}
