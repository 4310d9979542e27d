/*
 * Request body holding a rating date and four separate rating scores.
 */
package com.veldevan.portalapiclient.models.post_body;

public class ServiceRating {
    public String RatingDate;
    public Byte RatingTimeliness;
    public Byte RatingPrice;
    public Byte RatingFriendliness;
    public Byte RatingService;

    /**
     * Copies the one value into all four scores, so a single rating covers every category. Null
     * clears them all.
     */
    public void setRating(Byte rating) {
        RatingTimeliness = rating;
        RatingPrice = rating;
        RatingFriendliness = rating;
        RatingService = rating;
    }
}
