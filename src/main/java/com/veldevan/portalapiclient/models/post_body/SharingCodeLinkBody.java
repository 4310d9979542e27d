/*
 * Request body; Gson writes UserId and SharedCode under these names.
 */
package com.veldevan.portalapiclient.models.post_body;

public class SharingCodeLinkBody {
    public int UserId;
    public String SharedCode;
}
