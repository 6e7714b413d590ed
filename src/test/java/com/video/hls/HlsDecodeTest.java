/*
 * JUnit tests that build a four-second HLS stream with ffmpeg once, then drive HlsDecode through a
 * per-test PlayerCore whose two flags start, pause and stop it. They cover opening, frame polling,
 * pause, seek, stop and the log switch. Each test opens with ThreadisTrue set, and @After clears
 * it.
 */
package com.video.hls;

import static org.junit.Assert.*;

import com.Player.Core.PlayerCore;
import com.Player.Source.HlsMediaInfo;
import com.Player.Source.TSourceFrame;

import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** HlsDecode's jobs on a 4 s stream: H.264 at 25 fps, a key frame a second, AAC at 44100 Hz. */
public class HlsDecodeTest {
    private static String playlist;
    /**
     * JUnit makes one instance per test, so each test gets fresh flags.
     */
    private final PlayerCore playerCore = new PlayerCore();

    @BeforeClass
    public static void makeStream() throws Exception {
        playlist = Files.createTempDirectory("hls") + "/t.m3u8";
        // -g 25 at 25 fps puts a key frame every second; -hls_list_size 0 keeps all segments
        // listed.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=25:duration=4", "-f", "lavfi", "-i", "sine=sample_rate=44100:duration=4",
                "-c:v", "libx264", "-g", "25", "-c:a", "aac", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0",
                playlist).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
    }

    private HlsDecode open() {
        playerCore.ThreadisTrue = true;
        return HlsDecode.Initiaze(playerCore, playlist);
    }

    @After
    public void stop() {
        // Lets the test's decoder thread end; paused tests unpause themselves first.
        playerCore.ThreadisTrue = false;
    }

    /** Waits up to 2 s for the next video or audio frame. */
    private static TSourceFrame next(HlsDecode decode, boolean video) throws InterruptedException {
        // 200 polls at 10 ms each.
        for (int i = 0; i < 200; i++) {
            TSourceFrame frame = video ? decode.GetNextVideoFrame() : decode.GetNextAudioFrame();
            if (frame != null) {
                return frame;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no frame");
    }

    @Test
    public void openFillsMediaInfoOrGivesError() {
        HlsDecode decode = open();
        HlsMediaInfo info = decode.GetMediaInfo();
        // For a missing file, the test expects handle 0 and a negative state instead.
        assertEquals(0, decode.GetState());
        assertEquals(1, info.iVideoCodecId);
        assertEquals(25, info.iVideoFrameRate);
        assertEquals(1, info.iAudioCodecId);
        assertEquals(44100, info.iAudioSampleRate);

        HlsDecode missing = HlsDecode.Initiaze(playerCore, playlist + ".none");
        assertEquals(0, missing.GetHandle());
        assertTrue(missing.GetState() < 0);
    }

    @Test
    public void videoFramesCarryTypeRateOwnDataAndPosition() throws Exception {
        HlsDecode decode = open();
        byte[] lastData = null;
        for (int i = 0; i < 50; i++) {
            TSourceFrame frame = next(decode, true);
            assertEquals(0, frame.EncodeType);
            assertEquals(25, frame.iVideoFrameRate);
            // Each frame must carry a new byte array; lastData is null on the first pass.
            assertNotSame(lastData, frame.iData);
            assertEquals(frame.iPTS, decode.GetiPTS());
            lastData = frame.iData;
        }
        // 50 frames cover two of the four seconds; the test then waits up to 2 s more for state 5
        // without taking frames.
        for (int i = 0; i < 200 && decode.GetState() != 5; i++) {
            Thread.sleep(10);
        }
        assertEquals(5, decode.GetState());
    }

    @Test
    public void audioFramesCarryTypeAndSampleRate() throws Exception {
        HlsDecode decode = open();
        for (int i = 0; i < 20; i++) {
            TSourceFrame frame = next(decode, false);
            assertEquals(17, frame.EncodeType);
            assertEquals(44100, frame.iAudioSampleRate);
        }
    }

    @Test
    public void seekDropsQueuedFramesAndResumesAtKeyFrame() throws Exception {
        HlsDecode decode = open();
        next(decode, true);
        // Paused, the decode thread leaves the seek pending
        playerCore.IsPausing = true;
        // Gives the decode thread time to see the pause before seeking.
        Thread.sleep(100);
        decode.Seek(2);
        // Seconds go in and milliseconds come out at once: 2 becomes 2000.
        assertEquals(2000, decode.GetiPTS());
        assertNull(decode.GetNextVideoFrame());
        assertNull(decode.GetNextAudioFrame());
        playerCore.IsPausing = false;
        TSourceFrame frame = next(decode, true);
        assertEquals(1, frame.iFrameFlag);
        // With a key frame each second, the test allows up to 1000 ms from the target.
        assertTrue(Math.abs(frame.iPTS - 2000) < 1000);

        // A seek before the first frame is asked for starts the decode thread too
        HlsDecode fresh = open();
        fresh.Seek(1);
        frame = next(fresh, true);
        assertEquals(1, frame.iFrameFlag);
        assertTrue(Math.abs(frame.iPTS - 1000) < 1000);
    }

    @Test
    public void pauseQueuesNothingAndStopReleasesHandle() throws Exception {
        HlsDecode decode = open();
        playerCore.IsPausing = true;
        assertNull(decode.GetNextVideoFrame());
        Thread.sleep(200);
        assertNull(decode.GetNextVideoFrame());
        assertNull(decode.GetNextAudioFrame());
        playerCore.IsPausing = false;
        assertNotNull(next(decode, true));

        assertNotEquals(0, decode.GetHandle());
        playerCore.ThreadisTrue = false;
        // Up to 2 s for the handle to drop to 0.
        for (int i = 0; i < 200 && decode.GetHandle() != 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, decode.GetHandle());
    }

    /** For runWithLog: sets the log switch to args[1], then opens the playlist args[0]. */
    public static void main(String[] args) {
        PlayerCore core = new PlayerCore();
        // The switch is set through a separate instance; the log test relies on it applying to the
        // open that follows.
        new HlsDecode(core).setOpenLog(Boolean.parseBoolean(args[1]));
        HlsDecode.Initiaze(core, args[0]);
    }

    private static String runWithLog(boolean isOpen) throws Exception {
        // A fresh JVM with the same class and library paths, so the switch and native logging
        // start anew; stderr is merged into the capture.
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp",
                System.getProperty("java.class.path"), HlsDecodeTest.class.getName(), playlist, "" + isOpen)
                .redirectErrorStream(true).start();
        // Reading to end of stream also waits for the child to close its output.
        return new String(java.getInputStream().readAllBytes());
    }

    @Test
    public void logSwitchShowsOrHidesFFmpegLog() throws Exception {
        assertTrue(runWithLog(true).contains("probed"));
        // With logging off, the child must print nothing at all.
        assertEquals("", runWithLog(false));
    }
}
