/*
 * Checks sound. On construction it preloads players into two maps, m_bgmHash for music and
 * m_seHash for effects, which the tests read through reflection. Numbers found in those maps play
 * the preloaded players. Other numbers load .ogg files from the app's files folder, with the music
 * player kept in m_bgm. A missing music file falls back to preloaded track 1, and a missing effect
 * file plays nothing. Only one music track plays at a time, and the file-descriptor check shows
 * that a loaded file is not left open.
 */
package com.fenrorio;

import static org.junit.Assert.*;

import android.app.Activity;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class soundTest {

    private Activity act;
    private sound s;

    @Before
    public void preload() throws Exception {
        // Every MediaPlayer source reports 500 ms and no preparation delay, so the preloaded
        // players can prepare in the constructor.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        act = Robolectric.setupActivity(Activity.class);
        s = new sound(act);
    }

    /**
     * Reads a private field of sound through reflection, so the tests can inspect players that
     * have no accessor.
     */
    private Object field(String name) throws Exception {
        Field f = sound.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(s);
    }

    @SuppressWarnings("unchecked")
    private MediaPlayer bgm(int key) throws Exception {
        return ((Map<Integer, MediaPlayer>) field("m_bgmHash")).get(key);
    }

    /**
     * Creates the named file in the files folder, so the file branch of play_bgm or play_se finds
     * it.
     */
    private void oggFile(String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(act.getFilesDir(), name))) {
            out.write(new byte[] { 'O', 'g', 'g', 'S' });
        }
    }

    /** Descriptors this process holds open on the file. */
    private long openFds(String name) throws Exception {
        // Entries under /proc/self/fd are links to the open files, so canonical paths are
        // compared. This works only where /proc exists, as on Linux.
        String path = new File(act.getFilesDir(), name).getCanonicalPath();
        return Arrays.stream(new File("/proc/self/fd").listFiles()).filter(fd -> {
            try {
                return fd.getCanonicalPath().equals(path);
            } catch (IOException e) {
                return false;
            }
        }).count();
    }

    @Test
    public void preloadedBgmAndSeByIndex() throws Exception {
        // Two music players and 26 effect players are preloaded when sound is built.
        assertEquals(2, ((Map<?, ?>) field("m_bgmHash")).size());
        assertEquals(26, ((Map<?, ?>) field("m_seHash")).size());

        s.play_bgm(0);
        assertTrue(bgm(0).isPlaying());
        s.pause_bgm();
        assertFalse(bgm(0).isPlaying());
        s.continue_bgm();
        assertTrue(bgm(0).isPlaying());
        s.stop_bgm();
        assertFalse(bgm(0).isPlaying());
        // continue_bgm resumes only after a pause; after stop_bgm the track stays silent.
        s.continue_bgm();
        assertFalse("stopped, not paused", bgm(0).isPlaying());

        s.play_se(25);
        assertTrue(s.is_playing_se(25));
        s.stop_se(25);
        assertFalse(s.is_playing_se(25));
    }

    @Test
    public void otherNumbersPlayOggFilesFromTheFilesFolder() throws Exception {
        oggFile("bgm_floor_05.ogg");
        s.play_bgm(5);
        MediaPlayer file = (MediaPlayer) field("m_bgm");
        assertTrue(file.isPlaying());
        // No descriptor on the file stays open while the player is playing, so the stream was
        // closed after the player took the data.
        assertEquals("the file is closed once the player has it", 0, openFds("bgm_floor_05.ogg"));
        s.pause_bgm();
        // Pausing a file track releases m_bgm to null, and continue_bgm builds a new player from
        // the same file.
        assertNull(field("m_bgm"));
        s.continue_bgm();
        assertTrue("continue restarts the file", ((MediaPlayer) field("m_bgm")).isPlaying());

        oggFile("se40_mas.ogg");
        s.play_se(40);
        assertTrue(s.is_playing_se(40));
        assertEquals(0, openFds("se40_mas.ogg"));
        s.all_stop_se();
        assertFalse(s.is_playing_se(40));
    }

    @Test
    public void missingBgmFileFallsBackToTheFloorTrack() throws Exception {
        // No file exists for 7, so play_bgm falls back to preloaded track 1, and stop_bgm stops
        // that track as well. Effect 41 has no file and plays nothing.
        s.play_bgm(7);
        assertTrue(bgm(1).isPlaying());
        s.stop_bgm();
        assertFalse("stop reaches the floor track", bgm(1).isPlaying());
        s.play_se(41);
        assertFalse(s.is_playing_se(41));
    }

    @Test
    public void anotherBgmStopsTheOneBefore() throws Exception {
        // Each play_bgm stops the current track first, whether it is preloaded or from a file.
        // Going from a file track back to a preloaded one also releases m_bgm.
        s.play_bgm(0);
        s.play_bgm(1);
        assertFalse(bgm(0).isPlaying());
        oggFile("bgm_floor_05.ogg");
        s.play_bgm(5);
        assertFalse(bgm(1).isPlaying());
        s.play_bgm(0);
        assertNull("the file track is released", field("m_bgm"));
        assertTrue(bgm(0).isPlaying());
    }
}
