/*
 * Lazily created shared entry point that hands each copied post URL to a new
 * IDDownloadPostDataTask and starts it through execute.
 */
package com.fenrenia.instadownload._download;

import com.fenrenia.instadownload._tasks.IDDownloadPostDataTask;

public class IDDownloadManager {

    public IDDownloadManager() {}

    private static IDDownloadManager instance = null;

    public static IDDownloadManager getInstance() {
        if(instance == null)
            instance = new IDDownloadManager();

        return instance;
    }

    public void downloadPostDataFromUrl(String urlString) {
        new IDDownloadPostDataTask().execute(urlString);
    }
}
