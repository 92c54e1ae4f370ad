/*
 * Drives a first start where storage is not yet granted and prints what home then shows. After one
 * idle second the launcher has asked for the storage permission. The test grants it, answers that
 * request, builds home from the intent the launcher started, and prints the state of the switch,
 * the status image, the go-to button and the toasts. Nothing is asserted, so a run fails only by
 * throwing, for example when no request was made or a view ID is not in the layout.
 */
package com.fenrenia.instadownload;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.fenrenia.instadownload._activities.IDHomeActivity;
import com.fenrenia.instadownload._activities.IDLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a tap on its icon would and prints what the home screen shows. Not a test:
 * run it with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Maps the drawable back to the resource entry name Robolectric recorded it was created from,
     * so the output shows a name such as instagram_on instead of an object.
     */
    private static String drawable(View view, android.graphics.drawable.Drawable drawable) {
        return view.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    @Test
    public void start() {
        // setup() runs create, start, post-create, resume and visible, so the launcher's
        // resume-time delay is already pending when the clock moves.
        IDLauncherActivity launcher = Robolectric.buildActivity(IDLauncherActivity.class).setup().get();
        // One second of main-looper time is the launcher's delay. Without the grant it then
        // requests the permission that is read just below.
        AppHost.idle(1000);

        // the user allows storage
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        // The grant is recorded before the callback so that later permission checks agree with the
        // PERMISSION_GRANTED answer passed next.
        shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // Robolectric only records started activities, so home is built here from that recorded
        // intent.
        IDHomeActivity home = Robolectric.buildActivity(IDHomeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // 100 ms lets work posted during home's setup run before its views are read.
        AppHost.idle(100);

        Switch activation = (Switch) home.findViewById(R.id.activationSwitchButtonID);
        ImageView condition = (ImageView) home.findViewById(R.id.switchButtonConditionViewID);
        View button = home.findViewById(R.id.instagramLauncherButtonID);
        System.out.println("launcher finished: " + launcher.isFinishing());
        System.out.println("home screen: " + home.getTitle());
        System.out.println("  switch \"" + activation.getText() + "\": " + (activation.isChecked() ? "on" : "off"));
        System.out.println("  status image: " + drawable(condition, condition.getDrawable()));
        System.out.println("  go-to button: " + (button.isEnabled() ? "enabled" : "disabled") + ", " + drawable(button, button.getBackground()));
        // The toast count covers every toast shown during this run, not only those from home.
        System.out.println("  toasts: " + ShadowToast.shownToastCount() + (ShadowToast.shownToastCount() > 0 ? ", last: " + ShadowToast.getTextOfLatestToast() : ""));
    }
}
