/*
 * CaptureManager runs the scan, and each lifecycle, permission and state callback is forwarded to
 * it so the camera follows the activity's state and the scan state survives recreation.
 */
package com.pelratec.earphone.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pelratec.earphone.R;

/**
 * Camera scanner opened by IntentIntegrator (setCaptureActivity): CaptureManager reads the scan
 * options from the intent, decodes one code and returns it as the activity result.
 */
public class DeviceBTScanActivity extends Activity {

    private CaptureManager mCapture;
    private DecoratedBarcodeView mBarcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_bt_scan);
        mBarcodeView = findViewById(R.id.zxing_barcode_scanner);
        mCapture = new CaptureManager(this, mBarcodeView);
        // initializeFromIntent has to run before decode because it reads the scan options and any
        // saved state; decode then waits for a single result.
        mCapture.initializeFromIntent(getIntent(), savedInstanceState);
        mCapture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded so the camera runs only while the activity is resumed and is released in
        // onPause.
        mCapture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCapture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCapture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets CaptureManager add its own state to the bundle that initializeFromIntent reads back
        // on recreation.
        mCapture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results so CaptureManager can act on the camera permission answer.
        mCapture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A key the scanner view handles is consumed there; any other key goes on to the
        // activity's default handling.
        return mBarcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
