// Stand-in for the IBM push SDK's MFPPushException: an error message and a status code; not the real library.
package com.ibm.mobilefirstplatform.clientsdk.android.push.api;

public class MFPPushException extends Exception {

    private final int statusCode;

    public MFPPushException(String errorMessage, int statusCode) {
        super(errorMessage);
        this.statusCode = statusCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public int getStatusCode() {
        return statusCode;
    }
}
