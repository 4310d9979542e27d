/*
 * Request body; Gson writes the public fields under their own PascalCase names.
 */
package com.veldevan.portalapiclient.models.post_body;

public class PasswordChange {
    public String OldPassword;
    public String NewPassword;
    public String ConfirmPassword;
}
