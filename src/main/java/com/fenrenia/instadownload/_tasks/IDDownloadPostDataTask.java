package com.fenrenia.instadownload._tasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.fenrenia.instadownload.R;
import com.fenrenia.instadownload._activities.IDHomeActivity;
import com.fenrenia.instadownload._download.IDHttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

/**
 * Takes an Instagram post URL as urls[0], fetches its oEmbed JSON, downloads the "thumbnail_url"
 * image and saves it as a JPEG under InstaDownload on external storage. A notification shows
 * progress throughout. Each instance serves one download, because fileName, fileUrl, fileImg and
 * the notification are kept in fields.
 */
public class IDDownloadPostDataTask extends AsyncTask<String, Integer, Bitmap>{

    // members
    // The system property "oembed.url" points the oEmbed address elsewhere, e.g. at a server on this machine
    private static final String postDataUrl = System.getProperty("oembed.url", "https://api.instagram.com/oembed?url=");
    private FileOutputStream fileOutputStream;
    private String fileName = null, fileUrl = null;
    private NotificationCompat.Builder notification;
    /**
     * This starting value is always replaced by a random ID at the start of doInBackground.
     */
    private int notificationID = 123;
    private Random randomID = new Random();
    private NotificationManager notificationManager = (NotificationManager)
        IDHomeActivity.instance.getSystemService(Context.NOTIFICATION_SERVICE);
    private File fileImg;
    /**
     * The constructor creates this directory only if it is missing. mkdir makes only this last
     * level.
     */
    private File fileDir = new File(Environment.getExternalStorageDirectory() +
                "/InstaDownload/");

    // constructor
    public IDDownloadPostDataTask() {

    		// set the download directory
            if (!fileDir.exists())
                fileDir.mkdir();
    }

    @Override
    protected Bitmap doInBackground(String... urls) {

            // downloaded image
            Bitmap bitmap = null;

        // Any failure here returns null, so onPostExecute saves nothing. That includes a URL with
        // no "/p/" segment (the split index fails), a response without "thumbnail_url", or a bad
        // stream. The notification is then left at its last progress value.
        try{

            // Each run gets a random ID so that parallel downloads keep separate notifications.
            // The same ID is the PendingIntent request code, so FLAG_UPDATE_CURRENT does not
            // overwrite another download's open intent.
            notificationID = randomID.nextInt();

            // set file url
            fileUrl = urls[0];

			// create notification
			createNotification();

            // update notification progress
            updateNotification(5);

            // set file name
            fileName = fileUrl.split("/p/")[1].split("/")[0];

            // update notification progress
            updateNotification(10);

            // generate data url
            String dataUrl = postDataUrl + fileUrl;

        	// update notification progress
            updateNotification(15);

            // make request to the data url
            String response = IDHttpRequest.makeRequestWithGetData(dataUrl);

            // update notification progress
            updateNotification(25);

            // create new json object
            JSONObject jsonObject = new JSONObject(response);

            // update notification progress
            updateNotification(30);

            // get media url
            String imageMediaUrl = jsonObject.getString("thumbnail_url");

            // update notification progress
            updateNotification(35);

       		// parse the url
       		URL url = new URL(imageMediaUrl);

            // update notification progress
            updateNotification(40);

       		// open connection
       		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // update notification progress
            updateNotification(45);

       		// set connection data
       		connection.setRequestMethod("GET");

            // update notification progress
            updateNotification(50);

       		// connect
       		connection.connect();

            // update notification progress
            updateNotification(55);

       		// check the response
       		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // update notification progress
                updateNotification(60);

                // get bitmap
                bitmap = BitmapFactory.decodeStream(connection.getInputStream());
       		}
       		connection.disconnect();

            // update notification progress
            updateNotification(65);

        }catch(final Exception e) {
        	// Toasts need the main thread, so the error is shown from there
        	IDHomeActivity.instance.runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(IDHomeActivity.instance, e.getMessage(), Toast.LENGTH_SHORT).show();
        		}
        	});
        	bitmap = null;
        }

		// return the bitmap
		return bitmap;
    }

    // override post execute method
    @Override
    protected void onPostExecute(final Bitmap bitmap) {

        // notify super
        super.onPostExecute(bitmap);

        // save only when an image was downloaded
        if (bitmap != null) {

            if(fileName != null) {

                // update notification progress
                updateNotification(70);

                // save the given bitmap as an image
                saveImage(bitmap, fileName);
            }

        }
    }

    // create notification
    private void createNotification() {

        // notification builder
        notification = new NotificationCompat.Builder(IDHomeActivity.instance);
        // The progress bar starts at 0 of 100. The update steps from 5 to 100 are fixed
        // milestones, not bytes transferred.
        notification.setSmallIcon(R.drawable.ic_launcher);
        notification.setContentTitle("Downloading..");
        notification.setContentText("downloading " + fileUrl);
        notification.setProgress(100, 0, false);

        // notification manager
        notificationManager.notify(notificationID, notification.build());
    }

    // update notification
    private void updateNotification(final int position) {

        // check if downloading is complete
        if (position == -1) {

            // create open pending intent
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // This reads fileImg, so the -1 completion update is valid only after saveImage has
            // assigned the file.
            intent.setDataAndType(Uri.parse("file://" + fileImg.getAbsolutePath()), "image/*");
            PendingIntent resultPendingIntent = PendingIntent.getActivity(IDHomeActivity.instance,
                    notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // set notification information
            notification.setContentTitle("Download Complete!");
            notification.setContentText("downloaded " + fileUrl);
            notification.setContentIntent(resultPendingIntent);
            // Setting max and progress to 0 removes the progress bar from the completed
            // notification.
            notification.setProgress(0, 0, false);
            notificationManager.notify(notificationID, notification.build());
            
        } else {

            // set notification information
            notification.setProgress(100, position, false);
            // Reposting under the same ID updates the existing notification instead of adding a
            // new one.
            notificationManager.notify(notificationID, notification.build());
        }
    }

    // save bitmap
    private void saveImage(Bitmap bitmap, String imageName) {

        // Write errors print a stack trace and show a toast. The notification then stays at the
        // step reached, and the file may be partly written.
        try {

            // update notification progress
            updateNotification(75);

            // create file
            fileImg = new File(fileDir, imageName + ".jpg");

        	// update notification progress
            updateNotification(80);

			// create output stream with file
			fileOutputStream = new FileOutputStream(fileImg);

            // update notification progress
            updateNotification(85);

			// save the image
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

            // update notification progress
            updateNotification(90);

            // flush stream
			fileOutputStream.flush();

            // update notification progress
            updateNotification(95);

			// close stream
			fileOutputStream.close();

            // update notification progress
            updateNotification(100);

            // mark the download as complete
            updateNotification(-1);

			// add to gallery
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			// The media scanner broadcast makes the saved JPEG show up in the gallery. Until then
			// the file exists on disk, but gallery apps may not list it.
			Uri contentUri = Uri.fromFile(fileImg);
			mediaScanIntent.setData(contentUri);
			IDHomeActivity.instance.sendBroadcast(mediaScanIntent);

			Toast.makeText(IDHomeActivity.instance, "Download Complete!", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(IDHomeActivity.instance, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
