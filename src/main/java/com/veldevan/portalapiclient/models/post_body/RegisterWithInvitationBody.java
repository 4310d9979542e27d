/*
 * Request body for registering with an invitation secret. Acceptance times are strings.
 */
package com.veldevan.portalapiclient.models.post_body;

public class RegisterWithInvitationBody {
    public String Secret;
    public String UserName;
    public String TermsAndConditionsAcceptedOn;
    public String SpamAcceptedOn;
    public String CaptchaResponse = "";
}
