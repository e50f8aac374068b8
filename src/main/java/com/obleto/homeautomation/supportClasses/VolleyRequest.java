package com.obleto.homeautomation.supportClasses;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that send Bearer-authenticated Volley requests through the shared AppSingleton
 * queue and report the result to the caller as a string.
 */
public class VolleyRequest {

    //String result callback
    public interface ServerStringCallback {
        /**
         * isError is false when message is a successful response body, and true when it is an
         * error text.
         */
        void onSuccess(String message, Boolean isError);
    }

    /**
     * GET a JSON array. On success the callback gets the array as text. On an HTTP error it gets
     * the body's "message" field. With no response at all, such as no connection or a timeout, or
     * an error body without a "message", it gets a fixed connection hint.
     */
    public static void reqJsonArrayWithAuth(String url,final String token, @NonNull final VolleyRequest.ServerStringCallback stringCallback) {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(@NonNull JSONArray response) {
                stringCallback.onSuccess(response.toString(),false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {

                Log.d("PAY_LOAD", ""+error);
                NetworkResponse response =  error.networkResponse;
                if (response != null) {
                    // Decoded with the platform default charset, not the charset the response
                    // declares.
                    String json = new String(response.data);
                    try {
                        JSONObject object = new JSONObject(json);
                        String message = object.getString("message");
                        Log.d("PAY_LOAD", "" + json);
                        stringCallback.onSuccess(message,true);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        stringCallback.onSuccess("Please check your connection",true);
                    }

                }else{
                    stringCallback.onSuccess("Please check your connection",true);
                }

            }
        }) {
            @NonNull
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The token follows 'Bearer ' exactly as given, and a null token becomes the text
                // "null".
                headers.put("Authorization", "Bearer "+token);
                return headers;
            }
        };

        // The first timeout is 10 s, with up to 5 retries; Volley adds timeout × multiplier on
        // each retry.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                5,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Added to the AppSingleton request queue
        AppSingleton.getInstance().addToRequestQueue(jsonArrayRequest); //The final request


    }

    /**
     * Sends reqType to Url with an optional JSON body; null sends none. Success passes the
     * response object as text, and an HTTP error with a JSON body passes its "message"; any other
     * error passes the same connection hint as reqJsonArrayWithAuth.
     */
    public static void reqJsonObjectWithAuth(int reqType, String Url, @Nullable JSONObject jsonObj, final String token, @NonNull final VolleyRequest.ServerStringCallback stringCallback) {
        //Sends a Json object request to the server
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(reqType, Url,jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(@NonNull JSONObject response) {
                Log.d("PAY_LOAD", ""+response);
                stringCallback.onSuccess(response.toString(),false);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                Log.d("PAY_LOAD", ""+error);
                NetworkResponse response =  error.networkResponse;
                if(response != null) {
                    String json = new String(response.data);
                    try {
                        JSONObject object = new JSONObject(json);
                        String message = object.getString("message");
                        stringCallback.onSuccess(message,true);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        stringCallback.onSuccess("Please check your connection",true);
                    }
                }else{
                    stringCallback.onSuccess("Please check your connection",true);
                }
            }
        }) {

            @NonNull
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer "+token);
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                5,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Added to the AppSingleton request queue
        AppSingleton.getInstance().addToRequestQueue(jsonObjectRequest); //The final request

    }


}
