/*
 * Keeps one process-wide MQTT client and one set of connect options in static fields, and wraps
 * connect, subscribe and publish around them. getClientInstance and getConnectionInstance create
 * their object on the first call and return that same object afterwards, ignoring later arguments.
 * connectToServer subscribes to the given topic once the connection succeeds and records the
 * outcome in a shared status string. Publishing and subscribing both use QoS 0.
 */
package com.obleto.homeautomation.mqttController;

import android.content.Context;
import android.support.annotation.NonNull;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

// Singleton class for holding instance of the mqtt client.
public class MqttRequest {
    /**
     * Created by the first getClientInstance call, so its context, server URI and client id stay
     * fixed for the life of the process.
     */
    private static MqttAndroidClient mClient;
    private static MqttConnectOptions mOptions;
    /**
     * Status shared across calls: "connected" or "disconnected" after a connect callback has run,
     * and its initial value before any callback has run.
     */
    @NonNull
    private static String response="";
    public static synchronized MqttAndroidClient getClientInstance(Context context,String serverUri, String clientId) {
        if (mClient == null) {
            mClient = new MqttAndroidClient(context,serverUri,clientId);
        }
        return mClient;
    }
    /**
     * The username and password take effect only on the first call; later calls return the same
     * options unchanged.
     */
    public static synchronized MqttConnectOptions getConnectionInstance(String username, @NonNull String password){
        if(mOptions==null){
            mOptions=new MqttConnectOptions();
            mOptions.setUserName(username);
            mOptions.setPassword(password.toCharArray());
        }
        return mOptions;
    }
    /**
     * A failed subscribe is only printed and is not reported to the caller.
     */
    private static void setSubscription(@NonNull MqttAndroidClient androidClient, String subscribeTopic){
        try {
            androidClient.subscribe(subscribeTopic,0);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    public static void publishMessage(String publishTopic,@NonNull String publishMessage,@NonNull MqttAndroidClient androidClient) throws MqttException {
        // Sent at QoS 0 and not retained, so the broker keeps no copy of it for subscribers that
        // join later.
        androidClient.publish(publishTopic, publishMessage.getBytes(),0,false);
    }
    @NonNull
    public static String connectToServer(@NonNull final MqttAndroidClient androidClient, MqttConnectOptions options, final String SubscribeTopic){
        try {
            androidClient.connect(options).setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                        // Subscribes only after a successful connect, because a client must be
                        // connected before it can subscribe.
                        setSubscription(androidClient,SubscribeTopic);
                        response="connected";
                }
                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    response="disconnected";
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
        return response;
    }
}
