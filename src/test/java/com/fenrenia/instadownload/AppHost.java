package com.fenrenia.instadownload;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.fenrenia.instadownload._activities.IDHomeActivity;
import com.fenrenia.instadownload._activities.IDLauncherActivity;

import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The host's part: the app starts from its launcher, as a tap on its icon would start it.
 */
final class AppHost {

    /**
     * Moves the main looper's clock forward and runs every task due by then. With 0 it runs only
     * the tasks already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Storage already granted: the launcher opens home after its delay, and home builds its view. */
    static IDHomeActivity openHome() {
        IDLauncherActivity launcher = Robolectric.buildActivity(IDLauncherActivity.class).setup().get();
        // The grant comes before the wait, so the launcher's delayed step finds storage allowed
        // and asks for nothing.
        shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The launcher opens home 1000 ms after it resumes, and not at 900.
        idle(1000);
        // Android would not start home here, so it is built from the intent the launcher sent.
        IDHomeActivity home = Robolectric.buildActivity(IDHomeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle(100);
        return home;
    }
}
