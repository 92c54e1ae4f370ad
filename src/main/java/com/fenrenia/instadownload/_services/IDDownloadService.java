/*
 * Runs in the background and watches the system clipboard while it exists. When copied text
 * contains both "instagram" and "/p/", the text is handed to IDDownloadManager to fetch the post's
 * data. The clipboard listener is added in onCreate and removed in onDestroy, so stopping the
 * service ends the watching.
 */
package com.fenrenia.instadownload._services;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.fenrenia.instadownload._download.IDDownloadManager;

public class IDDownloadService extends Service {

    /**
     * Tracks whether onStartCommand has run for this instance, so repeated start requests log
     * "Started" only once.
     */
    private boolean serviceRunning = false;
    private IASCopyListener copyListener = new IASCopyListener();

    @Override
    public void onCreate() {
        super.onCreate();

        if(!serviceRunning) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.addPrimaryClipChangedListener(copyListener);

            Log.d("SERVICE", "Created");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(!serviceRunning) {
            serviceRunning = true;
            Log.d("SERVICE", "Started");
        }

        // Keeps the base Service restart behaviour rather than choosing one here.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound: returning null refuses binding.
        return null;
    }

    @Override
    public void onDestroy() {

        if(serviceRunning) {
            serviceRunning = false;
            Log.d("SERVICE", "Destroyed");
        }

        // Stop watching the clipboard once the service is stopped
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.removePrimaryClipChangedListener(copyListener);

        super.onDestroy();
    }

    private class IASCopyListener implements ClipboardManager.OnPrimaryClipChangedListener {

        @Override
        public void onPrimaryClipChanged() {
            ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Only the first item of the new clip is looked at; a cleared clipboard has no clip.
            ClipData clip = clipBoard.getPrimaryClip();
            if(clip == null) {
                return;
            }
            ClipData.Item item = clip.getItemAt(0);
            CharSequence pasteData = item.getText();
            // Non-text clips (images, URIs) carry no text
            if(pasteData == null) {
                return;
            }

            String copyUrl = pasteData.toString();
            // Example: copied text containing "instagram" and "/p/" triggers a download, while a
            // profile link without "/p/" is ignored. The test is case-sensitive, so "Instagram"
            // with a capital letter does not match.
            if(copyUrl.contains("instagram") && copyUrl.contains("/p/")) {
                IDDownloadManager.getInstance().downloadPostDataFromUrl(copyUrl);
            }
        }
    }
}
