/*
 * Downloads a file from a URL into the public Music folder, or into an app-private Music folder
 * when external storage is not mounted, shows progress in a status-bar notification, and then asks
 * the media scanner to index the result. onPreExecute takes a notification id from default
 * SharedPreferences and builds the notification. doInBackground streams the bytes and updates that
 * same builder, and onPostExecute sets the final text and a tap action. mBuilder, notificationId
 * and the notification manager for the running SDK are set in onPreExecute and read in the later
 * stages, so that step must run first. postData posts a URL as a form field and takes a value out
 * of the returned HTML.
 */
package com.app.mp3musicdownload;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * The first parameter is the source URL and the second is the file name; the result is the saved
 * path, or null on failure.
 */
public class DownAsynTask extends AsyncTask<String, String, String> {
    Activity cnt;
    NotificationManagerCompat notificationManager;
    NotificationCompat.Builder mBuilder;
    /**
     * Derived in onPreExecute from the stored "NOTIF" counter and used as the id for every notify
     * call this task makes.
     */
    int notificationId = 0;
    String path;
    NotificationManager notificationManageroreo;
    /**
     * Gets a numeric suffix in onPreExecute, so tasks can post to differently named channels.
     */
    String CHANNEL_ID = "CHANNEL_ID";
    File folder;

    public DownAsynTask(Activity context) {
        this.cnt = context;
    }

    @Override

    protected void onPreExecute() {
        super.onPreExecute();

        // Worked example: on the first run nothing is stored (-1), so the id becomes 1, the
        // channel is "CHANNEL_ID1" and 1 is saved; on the next run the stored 1 gives
        // "CHANNEL_ID1", then the id becomes 2 and 2 is saved.
        if (getNotifID("NOTIF", cnt) == -1) {
            notificationId++;
            CHANNEL_ID = CHANNEL_ID + notificationId;
            saveNotifID(notificationId, "NOTIF", cnt);
        } else {
            notificationId = getNotifID("NOTIF", cnt);
            CHANNEL_ID = CHANNEL_ID + notificationId;
            notificationId++;
            saveNotifID(notificationId, "NOTIF", cnt);
        }

        // From API 26 a notification must belong to a channel, so the channel is created before
        // the first notify.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel chan1 = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            // Removing the channel sound keeps the many progress updates from making a noise.
            chan1.setSound(null, null);

            chan1.setDescription("MUSIC NOTIF");

            mBuilder = new NotificationCompat.Builder(cnt, CHANNEL_ID);
            mBuilder.setContentTitle("Music file download")
                    .setContentText("Download in Progress")
                    .setSmallIcon(R.drawable.ic_cloud_download_black_24dp)
                    .setPriority(Notification.PRIORITY_LOW);
            // Only this branch sets notificationManageroreo; later stages repeat the same SDK
            // check, so they always use the manager that was set here.
            notificationManageroreo = cnt.getSystemService(NotificationManager.class);

            notificationManageroreo.createNotificationChannel(chan1);

            notificationManageroreo.notify(notificationId, mBuilder.build());

        } else {
            notificationManager = NotificationManagerCompat.from(cnt);
            mBuilder = new NotificationCompat.Builder(cnt, CHANNEL_ID);
            mBuilder.setContentTitle("Music file download")
                    .setContentText("Download in Progress")
                    .setSmallIcon(R.drawable.ic_cloud_download_black_24dp)
                    .setPriority(Notification.PRIORITY_LOW);
            notificationManager.notify(notificationId, mBuilder.build());
        }
    }

    protected String doInBackground(String... aurl) {
        InputStream input = null;
        OutputStream output = null;
        try {
            int count;
            URL url = new URL(aurl[0]);
            // The connection is used only to read the content length, which is -1 when the server
            // does not send it; the bytes come from a second stream.
            URLConnection connection = url.openConnection();
            connection.connect();
            int lenghtOfFile = connection.getContentLength();
            input = new BufferedInputStream(url.openStream());

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC + "/").toString());

                if (!folder.exists()) {
                    folder.mkdir();
                }
                // path is built by plain concatenation for the later scan, while the file itself
                // is opened through resolveInFolder.
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/" + aurl[1];
                output = new FileOutputStream(resolveInFolder(folder, aurl[1]));
            } else {

                folder = new File(cnt.getFilesDir() + File.separator + Environment.DIRECTORY_MUSIC);

                if (!folder.exists()) {
                    folder.mkdir();
                }
                // Used when external storage is unavailable; the file goes under getFilesDir
                // instead.
                path = cnt.getFilesDir() + File.separator + Environment.DIRECTORY_MUSIC + "/" + aurl[1];
                output = new FileOutputStream(resolveInFolder(folder, aurl[1]));
            }


            byte data[] = new byte[1024];

            // total is a long so that total * 100 cannot overflow: a 30 MB file gives
            // 3,000,000,000, which is beyond the int range.
            long total = 0;

            while ((count = input.read(data)) != -1) {
                // Example: with a length of 2048, the first 1024-byte read shows 50 and the second
                // shows 100.
                total += count;

                // Unknown content length shows an indeterminate progress bar
                mBuilder.setContentText(aurl[1]).setProgress(100,
                        lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0, lenghtOfFile <= 0);

                // A notification update is posted for every chunk read, before that chunk is
                // written.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    notificationManageroreo.notify(notificationId, mBuilder.build());
                } else {
                    notificationManager.notify(notificationId, mBuilder.build());
                }
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            // A failed download returns no path, so nothing is scanned and the notification says so.
            path = null;
        } finally {
            // Runs on every path; errors while closing are ignored so the final notification is
            // still posted.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {
            }
            // A null path here means the catch ran, so the notification shows failure with an
            // empty bar.
            mBuilder.setContentText(path != null ? "Download complete" : "Download failed")
                    .setProgress(100, path != null ? 100 : 0, false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notificationManageroreo.notify(notificationId, mBuilder.build());
            } else {
                notificationManager.notify(notificationId, mBuilder.build());
            }

        }
        // On failure, null is returned before any scan broadcast is sent.
        if (path == null) {
            return null;
        }
        // From KitKat the single file is scanned by its file URI; older versions are sent a
        // media-mounted broadcast for the path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(path);
            Uri contentUri = Uri.fromFile(f);
            intent.setData(contentUri);
            cnt.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(path));
            cnt.sendBroadcast(intent);
        }
        return path;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // This runs on the UI thread after doInBackground and sets the same final text again, this
        // time with a tap action attached.
        mBuilder.setContentText(result != null ? "Download complete" : "Download failed")
                .setProgress(100, result != null ? 100 : 0, false);

        PendingIntent pIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Tapping the notification opens a picker over external audio media.
            Intent resultIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            pIntent = PendingIntent.getActivity(cnt, 0, resultIntent, 0);
            mBuilder.setContentIntent(pIntent);
            notificationManageroreo.notify(notificationId, mBuilder.build());
        } else {
            Intent resultIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            pIntent = PendingIntent.getActivity(cnt, 0, resultIntent, 0);
            mBuilder.setContentIntent(pIntent);
            notificationManager.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * Rejects any name whose canonical path falls outside base; for example, "../x.mp3" resolves
     * to the parent folder and throws, and doInBackground's catch then turns that into a null
     * path.
     */
    private static File resolveInFolder(File base, String name) throws IOException {
        File target = new File(base, name);
        // The trailing separator stops a sibling folder whose name begins with the base name from
        // passing the prefix test.
        String basePath = base.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    public static void saveNotifID(int notifID, String key, Activity context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putInt(key, notifID);
        // apply writes the value in the background without waiting; a later read in the same
        // process sees the new value.
        editor.apply();
    }

    public static int getNotifID(String key, Activity context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns -1 when the key has never been saved, which onPreExecute treats as the first
        // run.
        return sharedPrefs.getInt(key, -1);
    }

    /**
     * A blocking network call, so it must not run on the main thread; it returns "" when nothing
     * matches or an I/O or protocol error is swallowed.
     */
    public String postData(String urlFromWeb) {
        HttpClient httpclient = new DefaultHttpClient();
        // The endpoint can be overridden with the "PROCESS_URL" preference; otherwise the built-in
        // default URL is used.
        HttpPost httppost = new HttpPost(PreferenceManager.getDefaultSharedPreferences(cnt).getString("PROCESS_URL", "https://soundcloudify.com/process/"));
        String asseturl = "";

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>(1);
            nameValuePairs.add(new BasicNameValuePair("url", urlFromWeb));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);

            String response_string = EntityUtils.toString(response.getEntity());
            Document doc = Jsoup.parse(response_string);
            Elements links = doc.select("div.artwork-common.artwork-single")
                    .select("form.single-form")
                    .select("input");
            // Elements.attr returns the value from the first matched input that has a value
            // attribute.
            asseturl = links.attr("value");

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        return asseturl;
    }
}
