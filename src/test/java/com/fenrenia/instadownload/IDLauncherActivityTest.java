/*
 * Checks the launcher's start-up timing and permission path. One second after resume it either
 * opens home at once when storage is granted, or requests WRITE_EXTERNAL_STORAGE with code 5454.
 * In the second case it opens home only once an answer arrives, and a denial still opens it. In
 * both paths the launcher finishes itself after starting home.
 */
package com.fenrenia.instadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.fenrenia.instadownload._activities.IDHomeActivity;
import com.fenrenia.instadownload._activities.IDLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IDLauncherActivityTest {

    @Test
    public void grantedOpensHomeOneSecondAfterResume() {
        IDLauncherActivity launcher = Robolectric.buildActivity(IDLauncherActivity.class).setup().get();
        // Granting after setup still counts, because the permission check happens when the delayed
        // task runs, not at resume.
        shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // At 900 ms nothing has started. The next 100 ms reaches the one-second mark.
        AppHost.idle(900);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        AppHost.idle(100);
        assertEquals(IDHomeActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // With the grant already in place, no permission request is made.
        assertNull(shadowOf(launcher).getLastRequestedPermission());
        // finished, so back from home leaves the app
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void notGrantedRequestsThenOpensHomeAndFinishesOnTheAnswer() {
        IDLauncherActivity launcher = Robolectric.buildActivity(IDLauncherActivity.class).setup().get();
        AppHost.idle(1000);

        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        // 5454 is the code the answer must carry; it is passed back below.
        assertEquals(5454, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // only the permission dialog has opened so far
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(launcher).getNextStartedActivity().getAction());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // A denial still opens home.
        launcher.onRequestPermissionsResult(5454, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(IDHomeActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}
