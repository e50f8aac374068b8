// Stand-in for the IBM push SDK's MFPPushResponseListener; not the real library.
package com.ibm.mobilefirstplatform.clientsdk.android.push.api;

public interface MFPPushResponseListener<T> {

    void onSuccess(T response);

    void onFailure(MFPPushException exception);
}
