// Stand-in for the IBM push SDK's MFPPushNotificationListener; not the real library.
package com.ibm.mobilefirstplatform.clientsdk.android.push.api;

public interface MFPPushNotificationListener {

    void onReceive(MFPSimplePushNotification message);
}
