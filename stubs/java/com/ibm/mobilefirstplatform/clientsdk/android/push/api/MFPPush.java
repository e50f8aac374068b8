// Stand-in for the IBM push SDK's MFPPush; not the real library.
// The one instance stands for this device's registration: registerDeviceWithUserId records the user
// id and answers at once with `Text: {"deviceId":<ANDROID_ID>,"userId":<user id>}`; listen keeps
// the listener. The push service's side, for the backend stand-in:
//   public static boolean isRegistered(String userId)  - this device is registered for that user
//   public static boolean deliver(String userId, String alert) - when that user is registered and
//       a listener is kept, posts onReceive(new MFPSimplePushNotification(alert)) to the main
//       looper and answers true; otherwise answers false.
package com.ibm.mobilefirstplatform.clientsdk.android.push.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class MFPPush {

    private static final MFPPush instance = new MFPPush();

    private Context context;
    private volatile String registeredUserId;
    private volatile MFPPushNotificationListener notificationListener;

    public static MFPPush getInstance() {
        return instance;
    }

    public void initialize(Context context, String appGUID, String clientSecret) {
        this.context = context.getApplicationContext();
    }

    public void registerDeviceWithUserId(String userId, MFPPushResponseListener<String> listener) {
        if (context == null) {
            listener.onFailure(new MFPPushException("MFPPush is not initialized", 0));
            return;
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", deviceId == null ? "" : deviceId);
            json.put("userId", userId);
        } catch (JSONException e) {
            listener.onFailure(new MFPPushException(e.getMessage(), 0));
            return;
        }
        registeredUserId = userId;
        listener.onSuccess("Text: " + json.toString());
    }

    public void listen(MFPPushNotificationListener listener) {
        notificationListener = listener;
    }

    public static boolean isRegistered(String userId) {
        return userId != null && userId.equals(instance.registeredUserId);
    }

    public static boolean deliver(String userId, final String alert) {
        final MFPPushNotificationListener listener = instance.notificationListener;
        if (!isRegistered(userId) || listener == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceive(new MFPSimplePushNotification(alert));
            }
        });
        return true;
    }
}
