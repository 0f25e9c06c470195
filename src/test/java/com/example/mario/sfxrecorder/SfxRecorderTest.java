/*
 * Robolectric tests drive SfxRecorder through plain and timed recording, playback, in-game sound,
 * toasts, vibration and lifecycle stops, checking its flags, the progress bar and the toasts it
 * shows. setUp gives each test a fresh recorder wired to a horizontal ProgressBar and to a file in
 * a temporary folder, and registers a listener that collects the MediaPlayers the shadow creates.
 * Countdowns are advanced by idling the paused main looper, so no real waiting is needed except in
 * the timeout test. Tests configured with DeviceMediaRecorder swap in a recorder shadow whose
 * stop() throws, so failure paths can be checked.
 */
package com.example.mario.sfxrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SfxRecorderTest {

    /**
     * Each test gets its own directory, removed afterwards, so a file recorded in one test cannot
     * satisfy an existence check in another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private SfxRecorder recorder;
    private ProgressBar bar;
    private File file;
    /**
     * Filled by the create listener registered in setUp; index 0 is the first player the recorder
     * creates within the current test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * A recorder that fails stop() as a device does: in any state but recording, and when no audio
     * came in since start().
     */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        /**
         * Static so a test can read the state of the most recently constructed recorder shadow
         * even after SfxRecorder has released it.
         */
        static DeviceMediaRecorder last;
        private long startedAt;

        public DeviceMediaRecorder() {
            last = this;
        }

        @Implementation
        protected void start() {
            super.start();
            // Taken from the Robolectric clock, which only moves when the looper is idled, so a
            // stop() with no idle in between sees the same value.
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            // stop() before start() or after release throws, as it does on hardware.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("stop in state " + getState());
            }
            // Equal uptime means no time passed: startRecording then stopRecording with no idle
            // gives 0 ms and throws, while idle(500) in between lets stop() succeed.
            if (SystemClock.uptimeMillis() == startedAt) {
                throw new RuntimeException("stop failed: no audio data");
            }
            super.stop();
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        recorder = new SfxRecorder();
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        recorder.setProgressBar(bar);
        file = new File(folder.getRoot(), "sfx.3gp");
        recorder.setFilePath(folder.getRoot().getPath());
        recorder.setFileName("sfx.3gp");
        // Registered before any player exists, so players.get(0) in a test is the first player
        // created after setup.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Lets the media player's stand-in decode the file as a clip of the given length. */
    private void clipOf(int durationMs) throws Exception {
        // An empty file makes existence checks pass; the media info maps its path to a clip of
        // durationMs with no preparation delay, so the shadow player reports that length.
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(durationMs, 0));
    }

    private void idle(long ms) {
        // idleFor moves the paused-looper clock forward and runs every message that falls due, so
        // timer ticks and finish callbacks fire here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    @Config(shadows = DeviceMediaRecorder.class)
    public void recordsIntoANewOrEmptiedFileUntilStopped() throws Exception {
        // Three old bytes make the later zero-length check prove that starting a recording empties
        // or recreates the file.
        try (FileOutputStream old = new FileOutputStream(file)) {
            old.write(new byte[] {1, 2, 3});
        }
        recorder.startRecording();
        assertTrue(recorder.isRecording());
        assertTrue(recorder.isRunning());
        assertEquals(0, file.length());

        // Lets time pass so the shadow's stop() succeeds on this first run.
        idle(500);
        recorder.stopRecording();
        assertFalse(recorder.isRecording());
        assertFalse(recorder.isRunning());

        // Stopped before any audio came in.
        recorder.startRecording();
        // The shadow's stop() throws here; the asserts show the flag is still cleared and the
        // recorder still released, through both stopRecording and stopPlayRec.
        recorder.stopRecording();
        assertFalse(recorder.isRecording());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceMediaRecorder.last.getState());
        recorder.startRecording();
        recorder.stopPlayRec();
        assertFalse(recorder.isRecording());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceMediaRecorder.last.getState());
    }

    @Test
    @Config(shadows = DeviceMediaRecorder.class)
    public void recordingToAPathThatCannotBeOpenedDoesNotStart() {
        // The parent directories do not exist, so the output file cannot be opened and recording
        // must fail at start.
        recorder.setFilePath(new File(folder.getRoot(), "missing/dir").getPath());
        recorder.startRecording2(3000);
        assertFalse(recorder.isRecording());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceMediaRecorder.last.getState());
        recorder.stopPlayRec();

        // Idling past the 3000 ms that was asked for shows that no countdown was scheduled: no
        // toast appears and the bar stays at 0.
        idle(4000);
        assertNull("no countdown runs for a failed recording", ShadowToast.getLatestToast());
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void timedRecordingMovesTheBarAndStopsAtTheEnd() {
        recorder.startRecording3();
        assertTrue(recorder.isRecording());

        // With a 3000 ms run, 1500 ms is half, so the bar reads 50 of its default maximum of 100,
        // give or take 4 for tick timing; 3100 ms in total passes the end.
        idle(1500);
        assertEquals(50, bar.getProgress(), 4);
        assertTrue(recorder.isRecording());

        idle(1600);
        assertFalse(recorder.isRecording());
        assertEquals("Operation done!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackWithInternalTimersCountsDownOverTheClip() throws Exception {
        // For a 2000 ms clip, 1000 ms in leaves about 1000 ms and puts the bar near 50; 2100 ms in
        // total is past the end.
        clipOf(2000);
        recorder.enableInternalTimers();
        recorder.startPlaying();
        assertTrue(recorder.isPlaying());

        idle(1000);
        assertEquals(1000, recorder.getPlaybackLeft(), 100);
        assertEquals(50, bar.getProgress(), 6);

        idle(1100);
        assertFalse(recorder.isPlaying());
        assertEquals(0, recorder.getPlaybackLeft());
        assertEquals("Operation done!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackWithoutInternalTimersRunsWithoutCountdown() throws Exception {
        clipOf(2000);
        recorder.startPlaying();
        assertTrue(recorder.isPlaying());
        assertTrue(players.get(0).isPlaying());

        idle(3000);
        // Without internal timers nothing moves the bar or shows the done toast, even well past
        // the clip's end.
        assertEquals(0, bar.getProgress());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void playingAMissingFileLeavesItNotPlaying() {
        // No clipOf call, so the file is absent and playback must not start.
        recorder.startPlaying();
        assertFalse(recorder.isPlaying());
        assertEquals(0, recorder.getPlaybackLeft());
    }

    @Test
    public void inGameSoundPlaysStopsAndReplays() throws Exception {
        clipOf(1000);
        assertTrue(recorder.fileForPlayingExist());
        assertTrue(recorder.preparedForPlaying());
        MediaPlayer player = players.get(0);

        recorder.playSfx();
        assertTrue(player.isPlaying());

        recorder.stopSfx();
        assertFalse(player.isPlaying());
        // stopSfx leaves the player prepared, which is what lets the next playSfx start without
        // preparing again.
        assertTrue("prepared again after stop", shadowOf(player).isPrepared());
        recorder.playSfx();
        assertTrue(player.isPlaying());

        // Volumes are clamped to 0..1: 1.5 gives 1 and -0.5 gives 0.
        recorder.setVolume(1.5f);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        recorder.setVolume(-0.5f);
        assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
    }

    @Test
    public void inGameSoundWithoutAFileIsNotReady() {
        assertFalse(recorder.fileForPlayingExist());
        assertFalse(recorder.preparedForPlaying());
        // With no prepared player these calls must return quietly rather than throw.
        recorder.playSfx();
        recorder.stopSfx();
        recorder.setVolume(0.5f);

        // A null path and file name still give false rather than an exception.
        recorder.setFilePath(null);
        recorder.setFileName(null);
        assertFalse(recorder.fileForPlayingExist());
    }

    @Test
    public void stopPlayRecStopsTheActionCancelsTheCountdownAndZeroesTheBar() {
        recorder.startRecording2(3000);
        idle(1500);
        // Halfway through a 3000 ms recording the bar must already have moved, so the zero after
        // stopPlayRec proves it was reset.
        assertTrue(bar.getProgress() > 0);

        recorder.stopPlayRec();
        assertFalse(recorder.isRunning());
        assertEquals(0, bar.getProgress());
        // Idling past the original end shows the countdown was cancelled: no toast, and the bar
        // stays at 0.
        idle(2000);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void onPauseAndTimerModeSwitchStopWhatRuns() throws Exception {
        recorder.startRecording();
        recorder.onPause();
        assertFalse(recorder.isRecording());

        clipOf(2000);
        recorder.startPlaying();
        recorder.onPause();
        assertFalse(recorder.isPlaying());

        recorder.startRecording();
        // Switching timer mode in either direction stops whatever is running, as onPause does.
        recorder.enableInternalTimers();
        assertFalse(recorder.isRecording());

        recorder.startPlaying();
        recorder.disableInternalTimers();
        assertFalse(recorder.isPlaying());
    }

    @Test
    public void timeoutStopsARunningRecordingAfterFiveSeconds() throws Exception {
        recorder.startRecording();
        recorder.startTimer();
        // Real sleeps rather than looper idling: at 4 s the recording must still run, then the
        // loop polls every 50 ms for up to 10 more seconds for the five-second timeout to end it.
        Thread.sleep(4000);
        assertTrue(recorder.isRecording());

        long deadline = System.currentTimeMillis() + 10000;
        while (recorder.isRecording() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(recorder.isRecording());
    }

    @Test
    public void vibratesOnlyOnceAVibratorIsSet() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Before setVibrator, vibrate does nothing.
        recorder.vibrate(100);
        assertFalse(shadowOf(vibrator).isVibrating());

        recorder.setVibrator(context);
        recorder.vibrate(100);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void toastsShowTheirMessages() {
        recorder.showPlayStartedToastMessage(context);
        recorder.showDoneToastMessage(context);
        recorder.showRecStartToastMessage(context);
        recorder.showNoSfxToastMessage(context);
        assertTrue(ShadowToast.showedToast("PLAYING SFX."));
        assertTrue(ShadowToast.showedToast("DONE."));
        assertTrue(ShadowToast.showedToast("RECORDING SFX. MAKE A SOUND!!"));
        assertTrue(ShadowToast.showedToast("NO CUSTOM SFX! PLEASE RECORD SFX FIRST."));

        recorder.showLongToast(context, "long one");
        assertEquals("long one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        recorder.showShortToast(context, "short one");
        assertEquals("short one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void actionTimeLeftIsKeptWithinZeroToHundred() {
        // Values are clamped to 0..100: -20 gives 0, 50 stays 50 and 250 gives 100.
        recorder.setActionTimeLeft(-20);
        assertEquals(0, recorder.getActionTimeLeft());
        recorder.setActionTimeLeft(50);
        assertEquals(50, recorder.getActionTimeLeft());
        recorder.setActionTimeLeft(250);
        assertEquals(100, recorder.getActionTimeLeft());
    }
}
