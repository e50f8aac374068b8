/*
 * A MultiProcessor factory that gives each detected barcode its own BarcodeTracker, all reporting
 * to the Context passed in here, so that Context must implement the tracker's callback.
 */
package com.obleto.homeautomation.supportClasses.barcode;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private Context mContext;

    BarcodeTrackerFactory(Context context) {
        mContext = context;
    }

    @Override
    @NonNull
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeTracker(mContext);
    }
}
