// Stand-in for the IBM push SDK's MFPSimplePushNotification: carries the alert text; not the real library.
package com.ibm.mobilefirstplatform.clientsdk.android.push.api;

public class MFPSimplePushNotification {

    private final String alert;

    public MFPSimplePushNotification(String alert) {
        this.alert = alert;
    }

    public String getAlert() {
        return alert;
    }
}
