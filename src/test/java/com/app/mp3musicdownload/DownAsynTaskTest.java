/*
 * Tests DownAsynTask against a ProcessServiceStub that serves a temporary folder holding one
 * 5000-byte track. Each test builds MainActivity and runs a task through download(), which waits
 * for the result and then idles the main looper. It then checks the saved file and the Robolectric
 * records of notifications and broadcasts. Notification ids come from the "NOTIF" default shared
 * preference, through getNotifID and saveNotifID. The server is stopped after every test, and
 * stopping it twice is harmless.
 */
package com.app.mp3musicdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownAsynTaskTest {
    @Rule
    public TemporaryFolder tracks = new TemporaryFolder();
    private final byte[] track = new byte[5000];
    private ProcessServiceStub service;
    private String address;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The fixed seed 7 gives the same track bytes on every run, so a failed comparison can be
        // repeated.
        new Random(7).nextBytes(track);
        Files.write(tracks.newFile("song.mp3").toPath(), track);
        service = new ProcessServiceStub(tracks.getRoot());
        // This address points straight at the file, so postData is skipped in every test but the
        // last.
        address = service.address("/tracks/song.mp3");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private String download(String name) throws Exception {
        DownAsynTask task = new DownAsynTask(activity);
        task.execute(address, name);
        // get blocks until the task returns its result, either the saved path or null.
        String path = task.get();
        // Anything the task posted to the main looper runs only once the looper is idled here, so
        // this comes before any check on notifications or broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        return path;
    }

    private Notification notification(int id) {
        // Robolectric keeps only the latest notification posted under an id, so this gives a
        // download's final state.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void savesTheFileInTheMusicFolderAndEndsTheNotification() throws Exception {
        for (String state : new String[] {Environment.MEDIA_MOUNTED, Environment.MEDIA_REMOVED}) {
            ShadowEnvironment.setExternalStorageState(state);
            // When storage is mounted, the file is expected in the public Music folder; when
            // storage is removed, it is expected in a Music folder under the app's files dir.
            File music = state.equals(Environment.MEDIA_MOUNTED)
                    ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                    : new File(activity.getFilesDir(), Environment.DIRECTORY_MUSIC);
            File saved = new File(music, "name.mp3");

            assertEquals(saved.getPath(), download("name.mp3"));
            assertArrayEquals(state, track, Files.readAllBytes(saved.toPath()));

            // The task is expected to post under the id held in the "NOTIF" preference.
            Notification done = notification(DownAsynTask.getNotifID("NOTIF", activity));
            assertEquals("Music file download", done.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Download complete", done.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));
            assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // The content intent is what marks the notification as finished; Launch.download waits
            // on it too.
            assertNotNull(done.contentIntent);

            List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
            // Only the last broadcast is checked, because the broadcast from the first pass of the
            // loop is still in the list.
            Intent scan = sent.get(sent.size() - 1);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            assertEquals(Uri.fromFile(saved), scan.getData());
        }
    }

    @Test
    public void aNameThatLeavesTheFolderWritesNothingOutsideIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // A name holding "../" must give a null path and leave no x.mp3 in the folder above Music.
        assertNull(download("../x.mp3"));
        assertFalse(new File(music.getParentFile(), "x.mp3").exists());
    }

    @Test
    public void aDownloadThatCannotConnectReturnsNoPathAndSaysItFailed() throws Exception {
        // With the server stopped, the task's connection fails.
        service.stop();
        assertNull(download("name.mp3"));
        Notification failed = notification(DownAsynTask.getNotifID("NOTIF", activity));
        assertEquals("Download failed", failed.extras.getString(Notification.EXTRA_TEXT));
        // A failed download is expected to send no media-scan broadcast.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void eachDownloadTakesTheNextNotificationIdAndItsChannel() throws Exception {
        // In a fresh test the counter starts unset, and one download leaves it at 1, on channel
        // CHANNEL_ID1.
        download("one.mp3");
        assertEquals(1, DownAsynTask.getNotifID("NOTIF", activity));
        assertEquals("CHANNEL_ID1", notification(1).getChannelId());

        // With the counter set to 3 by hand, the next download is expected to take id 4 but to use
        // channel CHANNEL_ID3.
        DownAsynTask.saveNotifID(3, "NOTIF", activity);
        download("two.mp3");
        // The preference is read directly, with 0 as the default if it is missing.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("NOTIF", 0));
        assertEquals("CHANNEL_ID3", notification(4).getChannelId());
    }

    @Test
    public void postDataResolvesALinkThroughTheService() {
        DownAsynTask task = new DownAsynTask(activity);
        // The task reaches the service through the "PROCESS_URL" preference, which is set here to
        // the /process/ path.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("PROCESS_URL", service.address("/process/")).commit();
        // "song" resolves because the folder holds song.mp3, which gives the same address that
        // setUp built; "missing" has no such file, so "" is expected.
        assertEquals(address, task.postData("https://example.com/artist/song"));
        assertEquals("", task.postData("https://example.com/artist/missing"));

        service.stop();
        // A request to a stopped server is also expected to give "" and not to throw.
        assertEquals("", task.postData("https://example.com/artist/song"));
    }
}
