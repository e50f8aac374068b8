/*
 * Application subclass that records itself in a static field on creation and creates one Volley
 * queue the first time a request is added. getContext and getInstance both depend on onCreate
 * having run; before that, getContext throws a NullPointerException.
 */
package com.obleto.homeautomation.supportClasses;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the app context and the one Volley request queue that every screen uses.
 */
public class AppSingleton extends Application {
    private static AppSingleton mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppSingleton getInstance() {
        return mInstance;
    }

    public static Context getContext() {
        return mInstance.getApplicationContext();
    }

    private RequestQueue getRequestQueue() {
        // The queue is built from the application context on first use, not in onCreate, so it is
        // not tied to any one screen.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
