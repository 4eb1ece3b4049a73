/*
 * Drives MainActivity through its screen with Launch.download against a ProcessServiceStub whose
 * folder holds song.mp3. Storage is mounted and PROCESS_URL points at the service's /process/
 * path, so the whole path from link to saved file is covered.
 */
package com.app.mp3musicdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tracks = new TemporaryFolder();
    /**
     * A short fixed byte string is enough, because only byte-for-byte equality of the saved file
     * is checked.
     */
    private final byte[] track = "ID3 a few bytes of a track".getBytes();
    private ProcessServiceStub service;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Files.write(tracks.newFile("song.mp3").toPath(), track);
        service = new ProcessServiceStub(tracks.getRoot());
        // Mounted storage sends the saved file to the public Music folder, which is where the
        // first test reads it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("PROCESS_URL", service.address("/process/")).commit();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void downloadSavesTheLinkedTrackUnderTheGivenName() throws Exception {
        // The last segment "song" matches song.mp3 in the folder, so the link resolves and the
        // track is saved as mine.mp3.
        Launch.download(activity, "https://example.com/artist/song", "mine.mp3");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "mine.mp3");
        assertArrayEquals(track, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aLinkWithoutATrackShowsAToastAndStartsNoDownload() throws Exception {
        // For "missing" the service answers a page without the form, so postData gives "" and
        // MainActivity shows its Toast.
        Launch.download(activity, "https://example.com/artist/missing", "mine.mp3");
        assertEquals("No download found for this link", ShadowToast.getTextOfLatestToast());
        // An empty notification list shows that the task was never executed.
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
