/*
 * Request body; Gson writes the public fields under their own PascalCase names.
 */
package com.veldevan.portalapiclient.models.post_body;

public class PasswordResetWithCode {
    public String ResetCode;
    public String NewPassword;
    public String ConfirmPassword;
}
