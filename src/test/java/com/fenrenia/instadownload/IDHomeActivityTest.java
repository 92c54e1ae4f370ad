/*
 * Checks how home handles the mode. On opening, the saved SERVICE_MODE preference sets how the
 * switch, the status image and the go-to button look. The switch starts or stops the download
 * service and saves the mode. The go-to button opens Instagram's launcher activity or toasts when
 * none is installed. Each test opens home through the launcher with storage granted. Robolectric
 * gives each test a fresh application, so preferences and the running-service list start empty.
 */
package com.fenrenia.instadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.fenrenia.instadownload._activities.IDHomeActivity;
import com.fenrenia.instadownload._services.IDDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IDHomeActivityTest {

    /**
     * The same preferences file home restores from. commit() is used on it so the value is written
     * before home opens.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("InstaDownload_Preference", Context.MODE_PRIVATE);
    }

    /** The switch, the status image and the go-to button all show the given mode. */
    private static void assertMode(IDHomeActivity home, boolean on) {
        Switch activation = (Switch) home.findViewById(R.id.activationSwitchButtonID);
        ImageView condition = (ImageView) home.findViewById(R.id.switchButtonConditionViewID);
        View launcher = home.findViewById(R.id.instagramLauncherButtonID);
        // On means checked, instagram_on, enabled and go_to_button_on; off means unchecked,
        // instagram_off, disabled and go_to_button_off.
        assertEquals(on, activation.isChecked());
        assertEquals(on ? R.drawable.instagram_on : R.drawable.instagram_off,
                shadowOf(condition.getDrawable()).getCreatedFromResId());
        assertEquals(on, launcher.isEnabled());
        assertEquals(on ? R.drawable.go_to_button_on : R.drawable.go_to_button_off,
                shadowOf(launcher.getBackground()).getCreatedFromResId());
    }

    @Test
    public void homeRestoresTheSavedMode() {
        preferences().edit().putString("SERVICE_MODE", "MODE_ON").commit();
        assertMode(AppHost.openHome(), true);

        preferences().edit().putString("SERVICE_MODE", "MODE_OFF").commit();
        assertMode(AppHost.openHome(), false);
        // Restoring either mode shows no toast, unlike the running-service case below.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeToastsWhenTheServiceIsRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), IDDownloadService.class);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow ActivityManager reports this one entry as running, so home sees the service
        // as running without it being started.
        shadowOf(manager).setServices(Collections.singletonList(running));

        AppHost.openHome();
        assertEquals("Service Running", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchStartsAndStopsTheServiceAndSavesTheMode() {
        IDHomeActivity home = AppHost.openHome();
        Switch activation = (Switch) home.findViewById(R.id.activationSwitchButtonID);

        // Checking the switch sends a start intent for the service and stores MODE_ON.
        activation.setChecked(true);
        assertEquals(IDDownloadService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        assertEquals("MODE_ON", preferences().getString("SERVICE_MODE", null));
        assertMode(home, true);

        // A second home from the launcher must restore MODE_ON from preferences, which shows the
        // mode was saved and not only shown on the first view.
        home = AppHost.openHome();
        assertMode(home, true);
        activation = (Switch) home.findViewById(R.id.activationSwitchButtonID);
        activation.setChecked(false);
        // Unchecking sends a stop for the same component and stores MODE_OFF.
        assertEquals(IDDownloadService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
        assertEquals("MODE_OFF", preferences().getString("SERVICE_MODE", null));
        assertMode(home, false);
    }

    @Test
    public void goToButtonOpensInstagramOrToastsWhenItIsMissing() {
        IDHomeActivity home = AppHost.openHome();
        ((Switch) home.findViewById(R.id.activationSwitchButtonID)).setChecked(true);
        View button = home.findViewById(R.id.instagramLauncherButtonID);

        // No package is installed yet that can launch Instagram, so the click only toasts.
        button.performClick();
        assertEquals("Sorry, Instagram Apps Not Found", ShadowToast.getTextOfLatestToast());

        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the activity with a MAIN/LAUNCHER filter lets the package manager resolve
        // it, so the second click starts it.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(instagram);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(instagram, filter);
        button.performClick();
        assertEquals(instagram, shadowOf(home).getNextStartedActivity().getComponent());
    }
}
