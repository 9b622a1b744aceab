/*
 * Asks the user for the permission to draw over other apps through the system settings screen,
 * records the outcome in EGlobal and then closes itself.
 */
package com.mirino.effectplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.mirino.utils.EGlobal;

/**
 * Use to request overlays permission
 */
public class RequestShowOverlaysActivity extends AppCompatActivity {
    private ActivityResultLauncher<Intent> mReqeustDrawOverlays;

    public RequestShowOverlaysActivity() {
        // Registration happens at construction because result launchers must be registered before
        // the activity starts. The callback reads the permission again from Settings instead of
        // the result code.
        mReqeustDrawOverlays = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
            boolean grant = Settings.canDrawOverlays(this);
            EGlobal.setCanShowOverlays(grant);
            finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If allow overlays
        if (Settings.canDrawOverlays(this)) {
            EGlobal.setCanShowOverlays(true);
            finish();
        } else {// If not, redirect to system settings activity
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            // The settings screen opens on this app's own entry.
            mReqeustDrawOverlays.launch(intent);
        }
    }
}
