/*
 * Request body whose public fields Gson writes under their own names, Id through Notes.
 */
package com.veldevan.portalapiclient.models.post_body;

public class BookServiceJob {
    public int Id;
    public int WorkshopId;
    public String BookedDate;
    public String Notes;
}
