/*
 * A Vision tracker that passes each newly seen barcode with a display value to the Context that
 * created it. That Context must implement BarcodeGraphicTrackerCallback, or the constructor throws
 * ClassCastException.
 */
package com.obleto.homeautomation.supportClasses.barcode;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeTracker extends Tracker<Barcode> {


    private BarcodeGraphicTrackerCallback mListener;

    public interface BarcodeGraphicTrackerCallback {
        void onDetectedQrCode(Barcode barcode);
    }

    BarcodeTracker(Context context) {

        mListener = (BarcodeGraphicTrackerCallback) context;
    }

    @Override
    public void onNewItem(int id, @NonNull Barcode item) {
        if (item.displayValue != null) {
            mListener.onDetectedQrCode(item);
        }
    }
}
