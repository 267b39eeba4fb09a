/*
 * Fills the screen with a camera scanner view that runs only between onResume and onPause. It
 * hands the first decoded text to ConnectingPCActivity.
 */
package com.dallabex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans the PC's QR code, which holds its "address:port", and connects to it.
 */
public class ScanQRCodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler and camera are set up on every resume, and the camera is released on pause,
        // so leaving the screen frees it.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        mScannerView.stopCamera();
        super.onPause();
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent intent = new Intent(this, ConnectingPCActivity.class);
        // The decoded text is passed as it is, without checking its form here.
        intent.putExtra(ConnectingPCActivity.EXTRA_ADDRESS_PORT, rawResult.getText());
        startActivity(intent);
        // Finishing takes the scanner off the back stack, so Back from the connecting screen does
        // not return to it.
        finish();
    }
}
