/*
 * Runs the app once from the -Dtracks, -Dlink and -Dname system properties and prints what a user
 * would see. It prints any Toast first, then each notification's title, text and progress, then
 * each saved file. The server is stopped in finally, even when the run throws. Its download helper
 * is shared with MainActivityTest.
 */
package com.app.mp3musicdownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app the way it runs here, under Robolectric, with external storage mounted:
 * {@code mvn test -Dtest=Launch -Dtracks=<folder> -Dlink=<page link> -Dname=<file name>}.
 * The service's stand-in serves the tracks folder; link and name are typed into MainActivity,
 * Download is clicked, and what a user would see is printed, one item a line.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Without -Dtracks, getProperty returns null and new File throws a NullPointerException
        // before any server starts.
        ProcessServiceStub service = new ProcessServiceStub(new File(System.getProperty("tracks")));
        try {
            // Storage is set to mounted before the activity exists, so the track is expected in
            // the public Music folder.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Points postData at the local server's /process/ path.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("PROCESS_URL", service.address("/process/")).commit();
            download(activity, System.getProperty("link"), System.getProperty("name"));

            // This is null when no Toast was shown, which is what happens when the link resolved.
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("Notification title: " + n.extras.getString(Notification.EXTRA_TITLE));
                System.out.println("Notification text: " + n.extras.getString(Notification.EXTRA_TEXT));
                System.out.println("Notification progress: " + n.extras.getInt(Notification.EXTRA_PROGRESS)
                        + " of " + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
            // Each broadcast is read as a media-scan intent whose data is the saved file's Uri;
            // length() reports 0 if that file is gone.
            for (Intent scan : shadowOf(activity.getApplication()).getBroadcastIntents()) {
                File saved = new File(scan.getData().getPath());
                System.out.println("Saved file: " + saved + " (" + saved.length() + " bytes)");
            }
        } finally {
            service.stop();
        }
    }

    /**
     * Types link and name into the screen, clicks Download and idles the main looper until a Toast
     * shows or a notification has its content intent, which the finished task sets; a minute at most.
     */
    static void download(MainActivity activity, String link, String name) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.link)).setText(link);
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        // The click starts postData on its own thread and returns at once; its result reaches the
        // screen only through the main looper, which is why the loop follows.
        activity.findViewById(R.id.download).performClick();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // 600 rounds of 100 ms make the minute. The loop ends early on a Toast, meaning no
        // download, or on a notification with a content intent, meaning the download finished.
        for (int i = 0; i < 600 && ShadowToast.getLatestToast() == null
                && shadowOf(manager).getAllNotifications().stream().noneMatch(n -> n.contentIntent != null); i++) {
            // The sleep lets the background threads make progress before the looper runs what they
            // posted.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
