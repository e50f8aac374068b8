/*
 * Wraps the push SDK to start push notifications and register this device under a user id.
 * initializeNotification sets up the cloud client for its region and initializes the push
 * instance. registerDeviceForNotification then registers through getPushInstance, which fetches
 * the instance again whenever the field is null. The registration listener writes its outcome into
 * the shared field responseResult: the user id on success, or an error text on failure. A failure
 * also clears push, so the next call fetches a fresh instance.
 */
package com.obleto.homeautomation.supportClasses;

import android.content.Context;
import android.util.Log;

import com.ibm.mobilefirstplatform.clientsdk.android.core.api.BMSClient;
import com.ibm.mobilefirstplatform.clientsdk.android.push.api.MFPPush;
import com.ibm.mobilefirstplatform.clientsdk.android.push.api.MFPPushException;
import com.ibm.mobilefirstplatform.clientsdk.android.push.api.MFPPushResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class IbmNotification {

    private MFPPush push;
    private Context mContext;
    /**
     * Only the registration listener writes these; responseResult is what
     * registerDeviceForNotification returns.
     */
    private String responseResult, errLog;

    public IbmNotification(Context context)
    {
        mContext = context;
    }

    public void initializeNotification()
    {
        //intiate ibmcloud push notification
        BMSClient.getInstance().initialize(mContext, BMSClient.REGION_US_SOUTH);

        push = MFPPush.getInstance();
        push.initialize(mContext, "YOUR_PUSH_APP_GUID", "YOUR_PUSH_CLIENT_SECRET");
    }

    public MFPPush getPushInstance()
    {
        if (push == null)
        {
            // push notification instance created only if push object is null
            push = MFPPush.getInstance();
        }

        return push;
    }

    public String registerDeviceForNotification(String userId)
    {
        MFPPushResponseListener<String> response = new MFPPushResponseListener<String>()
        {
            @Override
            public void onSuccess(String s)
            {
                Log.d("Main_Activity", "log 3" + s);

                // get user id from push notification response
                // response is in format -> Text: {"deviceId":"...","userId":"..."}
                String[] strRemoveText = s.split("Text: ");
                try
                {
                    // For s = Text: {"deviceId":"d1","userId":"u1"}, the split leaves the JSON
                    // object in element 1 and responseResult becomes u1; on a JSONException the
                    // field keeps its old value.
                    JSONObject deviceInfoJson = new JSONObject(strRemoveText[1]);
                    responseResult = deviceInfoJson.getString("userId");

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(MFPPushException e)
            {
                errLog = "Error registering for push notifications: ";
                String msg = e.getErrorMessage();
                int statusCode = e.getStatusCode();

                // Any other status, such as 403, leaves errLog as the bare prefix.
                if (statusCode == 401)
                {
                    // cannot authenticate with server
                    errLog = errLog + "Cannot authenticate successfully with Bluemix Push instance, ensure your CLIENT SECRET was set correctly.";
                } else if (statusCode == 404 && msg.contains("Push GCM Configuration"))
                {
                    //no GCM configuration found
                    errLog = errLog + "Push GCM Configuration does not exist, ensure you have configured GCM Push credentials on your Bluemix Push dashboard correctly.";
                } else if (statusCode == 404 && msg.contains("PushApplication"))
                {
                    //no push application found
                    errLog = errLog + "Cannot find Bluemix Push instance, ensure your APPLICATION ID was set correctly and your phone can successfully connect to the internet.";
                } else if (statusCode >= 500)
                {
                    errLog = errLog + "Bluemix and/or your Push instance seem to be having problems, please try again later.";
                }

                // A user id already stored by an earlier success is kept instead of the error
                // text.
                if (responseResult == null)
                    responseResult = errLog;

                // Clearing push makes getPushInstance fetch a new instance on the next
                // registration.
                push = null;
            }
        };
        getPushInstance().registerDeviceWithUserId(userId,response);

        // Returns whatever responseResult holds when this line runs, which stays null until a
        // listener call has set it.
        return responseResult;
    }

}
