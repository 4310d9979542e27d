/*
 * Plain contact record whose Serializable marker lets it pass through Java object serialization.
 */
package com.veldevan.portalapiclient.models.post_body;

import java.io.Serializable;

public class UserContactInformation implements Serializable {

    public String Name;
    public String Surname;
    public String Address;
    public String Phone;
    public String Email;

}
