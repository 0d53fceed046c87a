/*
 * Runs a barcode scan screen with the embedded scanner's CaptureManager driving a
 * DecoratedBarcodeView. The manager is configured from the launch intent, starts decoding, and
 * receives every lifecycle and save-state call. Two seconds after creation, camera contrast is
 * raised to the highest value the camera reports. A button toggles the torch, and key presses go
 * to the scanner view first.
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;
import com.orhanobut.logger.Logger;

public class ScanActivity extends Activity implements DecoratedBarcodeView.TorchListener {
    private CaptureManager captureManager;
    private DecoratedBarcodeView mDBV;
    /**
     * The torch is off when a scan screen opens. The camera flag is static, so it outlives this
     * activity instance.
     */
    private boolean isFlash = false;
    private static boolean isFrontCamara = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        Logger.d("ScanActivity");
        mDBV = findViewById(R.id.dbv_custom);
        mDBV.setTorchListener(this);

        captureManager = new CaptureManager(this, mDBV);
        // Scan options are read from the intent and saved state before decode starts.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);

        captureManager.decode();

        // The parameter change runs on the main thread 2000 ms after onCreate.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mDBV.changeCameraParameters(new CameraParametersCallback() {
                    @Override
                    public Camera.Parameters changeCameraParameters(Camera.Parameters cameraParameters) {
                        // The flattened parameters are "key=value" pairs joined by ";", parsed
                        // here one pair at a time.
                        String s = cameraParameters.flatten();
                        String[] sss = s.split(";");
                        int max_contrast = 0;
                        int contrast = 0;
                        for (String str : sss) {
                            Log.d("changeCameraParameters", "------------------str:" + str);
                            try {
                                // "max-contrast=" is tested first because that pair also contains
                                // "contrast="; in the other order "max-contrast=100" would be read
                                // as the current contrast.
                                if (str.contains("max-contrast=")) max_contrast = Integer.parseInt(str.split("=")[1]);
                                else if (str.contains("contrast=")) contrast = Integer.parseInt(str.split("=")[1]);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Contrast changes only when the camera reports a maximum above 0; for
                        // example, "max-contrast=100" sets contrast to 100.
                        if (max_contrast > 0 && contrast >= 0) cameraParameters.set("contrast", max_contrast);
                        return cameraParameters;
                    }
                });
            }
        }, 2000);

    }

    public void setFlash(View view) {
        // The torch state is tracked only in this field, because onTorchOn and onTorchOff do
        // nothing.
        if (isFlash) {
            isFlash = false;
            mDBV.setTorchOff();
        } else {
            isFlash = true;
            mDBV.setTorchOn();
        }
    }

    public void FinishScan(View view) {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view handles a key first; a key it does not handle falls through to the
        // default activity handling.
        return mDBV.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTorchOn() {

    }

    @Override
    public void onTorchOff() {

    }
}
