// Stand-in for the OneTrust headless consent SDK (com.onetrust.otpublishers.headless), which no
// registry here serves. Written from its callers (SplashActivity, consents, assistance).
package com.onetrust.otpublishers.headless.Public.Response;

/** Outcome of an SDK call: a type ("success" / "failure"), a code, a message and optional data. */
public class OTResponse {

    private final String responseType;
    private final int responseCode;
    private final String responseMessage;
    private final String responseData;

    public OTResponse(String responseType, int responseCode, String responseMessage, String responseData) {
        this.responseType = responseType;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseData = responseData;
    }

    public String getResponseType() {
        return responseType;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getResponseData() {
        return responseData;
    }

    @Override
    public String toString() {
        return "OTResponse{type=" + responseType + ", code=" + responseCode
                + ", message=" + responseMessage + ", data=" + responseData + "}";
    }
}
