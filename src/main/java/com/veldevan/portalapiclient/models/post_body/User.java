/*
 * Request body for a user account. The constructor fills only the name and password; contact,
 * device and acceptance fields stay null until assigned.
 */
package com.veldevan.portalapiclient.models.post_body;

import com.veldevan.portalapiclient.models.Contacts;

public class User {
    public String UserName;
    public String Password;
    public Contacts ContactPerson;
    public String DeviceId;
    public String SpamAcceptance;
    public String TermsAndConditionsAcceptance;

    public User(String userName, String password) {
        UserName = userName;
        Password = password;
    }
}
