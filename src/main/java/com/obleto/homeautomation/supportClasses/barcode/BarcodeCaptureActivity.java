/*
 * Runs a QR-only barcode detector over the back camera's preview and finishes with the first code
 * detected. The camera starts only when three things hold: the detector is operational, the
 * preview surface is valid, and camera permission is granted. startCameraSource checks all three
 * and is called both when the surface appears and when permission arrives, so whichever comes last
 * starts it. Detections reach onDetectedQrCode through trackers from BarcodeTrackerFactory, and
 * that method returns the Barcode as the "Barcode" extra with a SUCCESS result. Losing the surface
 * stops the camera, and onDestroy releases both the camera and the detector.
 */
package com.obleto.homeautomation.supportClasses.barcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.obleto.homeautomation.R;

import java.io.IOException;

/**
 * Shows the camera preview and returns the first QR code it reads as the "Barcode" extra.
 */
public class BarcodeCaptureActivity extends AppCompatActivity
        implements BarcodeTracker.BarcodeGraphicTrackerCallback, SurfaceHolder.Callback {

    /**
     * onRequestPermissionsResult compares against this code to recognise this activity's own
     * camera request.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        setTitle("Scan QR code");

        surfaceView = findViewById(R.id.surfaceViewBarcode);
        surfaceView.getHolder().addCallback(this);

        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        // MultiProcessor gives each detected code its own tracker from the factory, which is built
        // with this activity as the callback.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(this)).build());

        // When the detector is not operational, cameraSource stays null and startCameraSource
        // returns at once, so the preview stays blank.
        if (barcodeDetector.isOperational()) {
            cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(1600, 1024)
                    .setRequestedFps(15.0f)
                    .setAutoFocusEnabled(true)
                    .build();
        } else {
            Log.w("QR_codeError", "Detector dependencies are not yet available.");
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Only the permission is requested here; the camera itself starts from surfaceCreated
            // or from the permission result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    private void startCameraSource() {
        // The first of the two callers may arrive before the other condition holds; returning
        // early lets the later call start the camera.
        if (cameraSource == null || surfaceView.getHolder().getSurface() == null
                || !surfaceView.getHolder().getSurface().isValid()) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            cameraSource.start(surfaceView.getHolder());
        } catch (IOException e) {
            Log.e("QR_codeError", "Unable to start camera source.", e);
            // After a failed start the source is released and set to null, so surfaceDestroyed and
            // onDestroy skip it.
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_HANDLE_CAMERA_PERM) {
            // An empty grantResults array, as on a cancelled request, is treated as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraSource();
            } else {
                Toast.makeText(getApplicationContext(), "Camera permission is needed to scan the QR code", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCameraSource();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // cameraSource is null when the detector was not operational or a start failed.
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    public void onDetectedQrCode(Barcode barcode) {
        // A null detection is ignored, so only a real code ends the activity.
        if (barcode != null) {
            Intent intent = new Intent();
            intent.putExtra("Barcode", barcode);
            setResult(CommonStatusCodes.SUCCESS, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        // The detector is released after the camera that feeds it frames.
        barcodeDetector.release();
    }
}
