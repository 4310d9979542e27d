/*
 * Request body asking for a unit. The agreement flag starts as true.
 */
package com.veldevan.portalapiclient.models.post_body;

import com.veldevan.portalapiclient.models.Contacts;

public class RequestUnitBody {
    public boolean AgreementAccepted = true;
    public Contacts ContactPerson;
    public String Notes;
}
