/*
 * Request body; Gson writes the public fields under their own names.
 */
package com.veldevan.portalapiclient.models.post_body;

public class RegistrationUser {
    public String DeviceId;
    public String TermsAndConditionsAcceptedOn;
    public String SpamAcceptedOn;
}
