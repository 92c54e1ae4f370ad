/*
 * Runs the download service against the loopback oEmbed server. Each test opens home, turns the
 * switch on and builds the service from the start intent the switch sent. It then copies clips to
 * the clipboard and checks the notifications, saved files, media-scan broadcasts and toasts that
 * follow. All tests share one server and one picture folder, and the server's lookup address is
 * published in the oembed.url system property before any test runs.
 */
package com.fenrenia.instadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Switch;

import com.fenrenia.instadownload._activities.IDHomeActivity;
import com.fenrenia.instadownload._services.IDDownloadService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import oembed.OEmbedServer;

@RunWith(RobolectricTestRunner.class)
public class IDDownloadServiceTest {

    /**
     * Folder the server serves from; putting <shortcode>.jpg here makes that post known, and any
     * other shortcode gets 404.
     */
    private static File pictures;
    private static OEmbedServer server;

    private IDHomeActivity home;
    private ServiceController<IDDownloadService> service;

    @BeforeClass
    public static void startServer() throws Exception {
        // A fresh temp folder and a server on a free loopback port, created once for the whole
        // class.
        pictures = Files.createTempDirectory("pictures").toFile();
        server = new OEmbedServer(pictures);
        System.setProperty("oembed.url", server.oembedUrl());
    }

    @AfterClass
    public static void stopServer() {
        // A stop delay of 0 ends the server at once, without waiting for exchanges in progress.
        server.stop();
    }

    /** Home from the launcher, and the service built from the intent that its switch started. */
    @Before
    public void startService() {
        home = AppHost.openHome();
        ((Switch) home.findViewById(R.id.activationSwitchButtonID)).setChecked(true);
        // Under Robolectric the switch only records the start intent; nothing runs the service
        // until it is built from that intent below.
        Intent started = shadowOf(home).getNextStartedService();
        // create() and then startCommand with flags 0 and startId 1 drive the service's lifecycle
        // by hand. The copies in the tests only start downloads after this.
        service = Robolectric.buildService(IDDownloadService.class, started).create().startCommand(0, 1);
    }

    /** Copies the clip, then waits for the downloads it started and for their results on the main thread. */
    private void copy(ClipData clip) throws Exception {
        ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
        // An empty task on the serial executor completes only after every task queued before it,
        // so getting its result waits for earlier AsyncTask work.
        FutureTask<Void> downloadsDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(downloadsDone);
        // Thirty seconds caps the wait: a hung download fails the test with a TimeoutException
        // instead of blocking the run.
        downloadsDone.get(30, TimeUnit.SECONDS);
        // Idling for zero time runs only what is already due on the main looper, such as posted
        // results, notifications and toasts.
        AppHost.idle(0);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void onlyCopiedPostLinksStartADownloadWhileTheServiceRuns() throws Exception {
        // Plain text, a raw content URI and the cleared clip below are not post links, so none of
        // the three posts a notification.
        copy(ClipData.newPlainText("", "just some text"));
        copy(ClipData.newRawUri("", Uri.parse("content://pictures/1")));
        ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        assertTrue(notifications().isEmpty());

        // No FIRST1.jpg is in the folder, so the lookup gets 404. Only the start of the download
        // is checked through its notification.
        copy(ClipData.newPlainText("", "https://www.instagram.com/p/FIRST1/"));
        assertEquals(1, notifications().size());
        assertEquals("downloading https://www.instagram.com/p/FIRST1/",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Once the service is destroyed, a copied link must start nothing, so the count stays at
        // one.
        service.destroy();
        copy(ClipData.newPlainText("", "https://www.instagram.com/p/AFTER1/"));
        assertEquals(1, notifications().size());
    }

    @Test
    public void aKnownPostIsSavedNotifiedScannedAndToasted() throws Exception {
        // A 5x3 picture saved as ABC123.jpg makes that shortcode known. JPEG may shift colours but
        // keeps the size, which later proves the saved file is this picture.
        Bitmap picture = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFE91E63);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "ABC123.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        copy(ClipData.newPlainText("", "https://www.instagram.com/p/ABC123/"));

        File saved = new File(Environment.getExternalStorageDirectory(), "InstaDownload/ABC123.jpg");
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decoding bounds only reads the header, so width and height are filled in without loading
        // pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), size);
        assertEquals(5, size.outWidth);
        assertEquals(3, size.outHeight);

        Notification done = notifications().get(0);
        assertEquals("Download Complete!", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification opens the saved file with ACTION_VIEW; its path must match the
        // file checked above.
        Intent view = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(saved.getPath(), view.getData().getPath());

        // The first broadcast asks the media scanner to index the saved file's URI.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        assertEquals("Download Complete!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPostThatCannotBeFetchedToastsTheErrorAndSavesNothing() throws Exception {
        // UNKNOWN.jpg is absent, so the server answers 404. The error toast's text is not fixed,
        // only that it is not the success text.
        copy(ClipData.newPlainText("", "https://www.instagram.com/p/UNKNOWN/"));

        assertFalse(new File(Environment.getExternalStorageDirectory(), "InstaDownload/UNKNOWN.jpg").exists());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNotEquals("Download Complete!", ShadowToast.getTextOfLatestToast());
        // An empty broadcast list means no media scan was requested for the failed post.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
