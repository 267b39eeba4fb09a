/*
 * Inflates the screen shown when no PC is connected and wires its one button. If camera permission
 * is already granted, the button opens ScanQRCodeActivity directly. Otherwise it only asks the
 * activity for the permission under MainActivity.ZBAR_CAMERA_PERMISSION and opens nothing itself.
 */
package com.dallabex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown while no PC is connected: its button scans the PC's QR code. The camera permission is
 * asked for on the activity, whose onRequestPermissionsResult opens the scanner.
 */
public class ConnectPCFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect_pc, container, false);
        view.findViewById(R.id.scan_qrcode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Checked on each press, since the permission can be revoked between presses.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                            MainActivity.ZBAR_CAMERA_PERMISSION);
                } else {
                    startActivity(new Intent(activity, ScanQRCodeActivity.class));
                }
            }
        });
        return view;
    }
}
