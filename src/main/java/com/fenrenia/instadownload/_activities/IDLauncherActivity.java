/*
 * Shows a splash layout and makes sure WRITE_EXTERNAL_STORAGE is granted before moving on to
 * IDHomeActivity. Each resume waits one second, and then checkForPermission either finds
 * everything granted, so home opens and the launcher finishes, or asks the system for the missing
 * permissions. When the permission dialog answers, onRequestPermissionsResult opens home whether
 * the request was granted or denied.
 */
package com.fenrenia.instadownload._activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.fenrenia.instadownload.R;

import java.util.ArrayList;
import java.util.List;

public class IDLauncherActivity extends AppCompatActivity {

    private View rootView = null;

    /**
     * Permissions checked on every resume; each one not yet granted goes into a single request.
     */
    private String[] permissionsName = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Request code that onRequestPermissionsResult uses to recognise this activity's own
     * permission request.
     */
    private int permissionsCode = 5454;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadView();
    }

    private void loadView() {
        if(rootView == null) {
            rootView = LayoutInflater.from(this).inflate(R.layout.id_launcher_layout, null);
            setContentView(rootView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including after the permission dialog closes; a launcher that
        // onRequestPermissionsResult has already finished opens home no second time.
        new Handler()
            .postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isFinishing() && checkForPermission()) {
                    startActivity(new Intent(IDLauncherActivity.this, IDHomeActivity.class));
                    IDLauncherActivity.this.finish();
                }
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns true only when every entry in permissionsName is granted; otherwise it fires a
     * request and returns false, so the caller does not open home yet.
     */
    private boolean checkForPermission() {

        List<String> permissionsNeeded = new ArrayList<>();
        for(int i = 0; i < permissionsName.length; i++) {
            String permission = permissionsName[i];

            int permissionStatus = ContextCompat.checkSelfPermission(this, permission);
            if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
                boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                if(shouldRequest) {
                    permissionsNeeded.add(permission);
                } else {
                    permissionsNeeded.add(permission);
                }
            }
        }

        // An empty list means nothing is missing; only the missing permissions are requested.
        if(permissionsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), permissionsCode);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not read, so a denial still leads to the home screen.
        if(requestCode == permissionsCode) {
            startActivity(new Intent(IDLauncherActivity.this, IDHomeActivity.class));
            IDLauncherActivity.this.finish();
        }
    }
}
