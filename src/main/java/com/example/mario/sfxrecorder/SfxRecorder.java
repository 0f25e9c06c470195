/*
 * Records microphone audio into one file at mFilePath/mFileName as 3GPP with AMR-NB encoding, and
 * plays that file back with a MediaPlayer. Each start method first calls stopPlayRec, so at most
 * one recorder or player is live and any running countdown is cancelled. An optional
 * CountDownTimer moves an attached ProgressBar from 0 to 100 and stops the action when it ends. A
 * separate one-shot java.util.Timer can stop the action after 5000 ms. The mRecording and mPlaying
 * flags report the state.
 */
package com.example.mario.sfxrecorder;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SfxRecorder {

    private static final String LOG_TAG = "SvS_RecordSystem";
    private String      mFileName = null;
    private String      mFilePath = null;
    private MediaRecorder   mRecorder = null;
    private MediaPlayer     mPlayer = null;
    private int         recordLength = 5;

    private ProgressBar mProgressBar;
    private SfxRecCountDownTimer mCountdownTimer;

    private boolean     mRecording = false;
    private boolean     mPlaying = false;

    private Timer           mTimeoutTimer;
    private SfxRecTimerTask mTimerTask;

    private long        mActionTimeLeft = 0;
    /**
     * When true, startPlaying runs a countdown over the clip length and startRecording sets no
     * recorder limit. The flag is read only when an action starts.
     */
    private boolean     enableInternalTimers = false;
    /**
     * Limit in milliseconds, passed to setMaxDuration only when internal timers are off. The
     * default 3000 stops a recording after 3 s.
     */
    private int         maxDuration = 3000;

    private Vibrator    mVibeHandle = null;
    private float       volume = 0.7f;

    // ACTIONS

    public void startPlaying() {
        // Releases any earlier recorder or player, cancels the countdown and zeroes the bar before
        // a new player is made.
        stopPlayRec();
        mPlayer = new MediaPlayer();

        try {
            File file = new File(mFilePath, mFileName);
            mPlayer.setDataSource(String.valueOf(file));
            mPlayer.prepare();
            mPlayer.start();

            mPlaying = true;

            if (enableInternalTimers) {
                // The countdown runs for the clip's duration in ms and ticks every 100 ms. onTick
                // turns the elapsed time into a percentage.
                mCountdownTimer = new SfxRecCountDownTimer(this, mPlayer.getDuration(), 100);
                if (mPlaying) {
                    mCountdownTimer.start();
                }
            }
        } catch (Exception e) {
            // On any failure, such as a missing file or a bad format, the flag stays false, so
            // isRunning reports idle.
            mPlaying = false;
        }
    }

    public void setVibrator(Context appContext){
        mVibeHandle = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate(int time_ms){
        if(mVibeHandle!=null)
            mVibeHandle.vibrate(time_ms);
    }

    public void showPlayStartedToastMessage(Context appContext){
        Toast.makeText(appContext, "PLAYING SFX.", Toast.LENGTH_SHORT).show();
    }

    public void showDoneToastMessage(Context appContext){
        Toast.makeText(appContext, "DONE.", Toast.LENGTH_SHORT).show();
    }

    public void showRecStartToastMessage(Context appContext){
        Toast.makeText(appContext, "RECORDING SFX. MAKE A SOUND!!", Toast.LENGTH_SHORT).show();
    }

    public void showNoSfxToastMessage(Context appContext){
        Toast.makeText(appContext, "NO CUSTOM SFX! PLEASE RECORD SFX FIRST.", Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(Context appContext, String msg){
        try {
            Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
        }catch(Exception e){
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    public void showShortToast(Context appContext, String msg){
        try {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        }catch(Exception e){
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Clamps to the range 0 to 1 and applies it to both channels. For example, 1.5 becomes 1 and
     * -0.2 becomes 0. It has no effect when no player exists.
     */
    public void setVolume(float volume){
        if(volume < 0) volume = 0;
        if(volume > 1) volume = 1;

        if(mPlayer!=null){
            mPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Replaces the player with a freshly prepared one that has not started, for later use by
     * playSfx and stopSfx. On failure it returns false and leaves mPlayer null.
     */
    public boolean preparedForPlaying(){
        boolean result = true;

        if (mPlayer != null) {
            mPlayer.release();
        }

        try {
            mPlayer = new MediaPlayer();
            File file = new File(mFilePath, mFileName);
            mPlayer.setDataSource(String.valueOf(file));
            mPlayer.prepare();
        } catch (Exception e) {
            result = false;
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = null;
        }

        return result;
    }

    public boolean fileForPlayingExist(){
        boolean result = false;

        try{
            File file = new File(mFilePath, mFileName);
            result = file.exists();
        }catch(Exception e){
            result = false;
        }

        return result;
    }

    public void playSfx(){
        try {
            // Needs a prior preparedForPlaying. Any exception drops the player reference.
            if (mPlayer != null) {
                mPlayer.start();
            }
        }catch(Exception e){
            mPlayer = null;
        }
    }

    public void stopSfx(){
        try {
            if (mPlayer != null) {
                // stop() leaves the player stopped, and prepare() makes it ready again, so the
                // next playSfx starts from the beginning.
                mPlayer.stop();
                mPlayer.prepare();
            }
        }catch(Exception e){
            mPlayer = null;
        }
    }

    public void setFileName(String filename){
        mFileName = filename;
    }

    public String getFileName(){
        return mFileName;
    }

    public void setFilePath(String filepath){
        mFilePath = filepath;
    }

    public String getFilePath(){
        return mFilePath;
    }

    public void setProgressBar(ProgressBar pg){
        mProgressBar = pg;
    }

    /**
     * Requires a live player, which startPlaying or preparedForPlaying creates. It does not cancel
     * the countdown.
     */
    public void stopPlaying(){
        mPlayer.release();
        mPlayer = null;
        mPlaying = false;
    }

    public void enableInternalTimers(){
        // Ends the current action, because the timer setting only applies to actions that start
        // after the change.
        stopPlayRec();
        enableInternalTimers = true;
    }

    public void disableInternalTimers(){
        stopPlayRec();
        enableInternalTimers = false;
    }

    public void recordDuration(int duration_milliseconds){
        maxDuration = duration_milliseconds;
    }

    public void startRecording() {
        stopPlayRec();
        mRecorder = new MediaRecorder();
        try {

            File file = new File(mFilePath, mFileName);
            // Creates the output file, or empties an existing one, before the recorder is set up.
            // If the path cannot be opened, the catch releases the recorder and leaves mRecording
            // false.
            FileOutputStream fos = new FileOutputStream(file);
            fos.close();

            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

            // With internal timers off, the recorder ends itself after maxDuration ms. With them
            // on, only a countdown or an explicit stop ends it.
            if(!enableInternalTimers)
                mRecorder.setMaxDuration(maxDuration);

            mRecorder.setOutputFile(String.valueOf(file));
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.prepare();
            mRecorder.start();

            mRecording = true;

        } catch (Exception e) {
            mRecorder.release();
            mRecorder = null;
            mRecording = false;
        }

    }

    /**
     * Starts a recording, then a countdown of the given length whose onFinish stops it. The
     * countdown starts only if the recording began. For example, 3000 gives about 30 ticks of 100
     * ms. The timer is created after startRecording, because stopPlayRec inside it cancels and
     * clears mCountdownTimer.
     */
    public void startRecording2(long length_in_miliseconds){

        startRecording();

        mCountdownTimer = new SfxRecCountDownTimer(this, length_in_miliseconds, 100);

        if(mRecording) {
            mCountdownTimer.start();
        }
    }

    public void startRecording3(){
        startRecording2(3000);
    }

    public void stopRecording() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no audio came in since start(); the recorder is released anyway.
            }
            mRecorder.release();
            mRecorder = null;
            mRecording = false;
        }
    }

    /**
     * Releases without calling stop() and leaves any countdown running. Its onFinish then finds
     * both flags false and stops nothing.
     */
    public void onPause() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
            mRecording = false;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mPlaying = false;
        }
    }

    public void stopPlayRec(){

        if (mRecorder != null) {
            try {
                // stop() finalizes the output file before release frees the recorder.
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no audio came in since start(); the recorder is released anyway.
            }
            mRecorder.release();
            mRecorder = null;
            mRecording = false;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mPlaying = false;
        }

        if(mCountdownTimer != null){
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }

        // Resets an attached bar to 0 so the next action starts from an empty bar.
        setProgressBarValue(0);

    }



    public boolean isPlaying(){
        return mPlaying;
    }

    public boolean isRecording(){
        return mRecording;
    }

    public boolean isRunning(){
        return (mPlaying || mRecording);
    }


    // UTILITY FUNCTIONS

    public void setActionTimeLeft(long milisecondsLeft){
        mActionTimeLeft = milisecondsLeft;
    }

    public void setProgressBarValue(int value){

        if(mProgressBar!=null){
            mProgressBar.setProgress(value);
        }

    }

    public long getActionTimeLeft(){
        // Clamps the stored value to the range 0 to 100. For example, -5 gives 0, 40 gives 40 and
        // 250 gives 100.
        return (mActionTimeLeft<=100)? (mActionTimeLeft<0) ? 0 : mActionTimeLeft : 100;
    }

    /**
     * Returns the player's current position in ms, or 0 when nothing is playing.
     */
    public int getPlaybackLeft(){
        int position  = 0;

        if(mPlaying){
            position = mPlayer.getCurrentPosition() ;
        }

        return position;
    }

    /**
     * Schedules a one-shot check 5000 ms ahead. Its run executes on the Timer's own thread, not
     * the main thread. Each call creates a new Timer.
     */
    public void startTimer(){
        mTimeoutTimer = new Timer();
        mTimerTask = new SfxRecTimerTask(this);
        mTimeoutTimer.schedule(mTimerTask, 5000);
    }

    /**
     * Drives the progress bar and ends the recording or playback on the owning SfxRecorder when
     * its time runs out.
     */
    class SfxRecCountDownTimer extends CountDownTimer {

        private SfxRecorder mRec = null;
        private long mMillisInFuture;
        private long mCountDownInterval;

        public SfxRecCountDownTimer(SfxRecorder recorder, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mRec = recorder;
            mMillisInFuture = millisInFuture;
            mCountDownInterval = countDownInterval;
        }

        @Override
        public void onFinish() {
            // The toast borrows the progress bar's context, so it shows only when a bar was set.
            if(mRec!=null && mRec.mProgressBar!=null){
                Toast.makeText(mRec.mProgressBar.getContext(), "Operation done!", Toast.LENGTH_SHORT).show();
            }

            // Each stop runs only if its flag is still set, so an action that was already stopped
            // is not stopped twice.
            if(mRec!=null && mRec.isRecording()){
                mRec.stopRecording();
            }

            if(mRec!=null && mRec.isPlaying()){
                mRec.stopPlaying();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(mRec!=null){
                // The cast to double avoids integer division. For example, a total of 3000 with
                // 1200 left gives 1800 / 3000 * 100 = 60.
                mRec.setProgressBarValue((int) ((double) (mMillisInFuture - millisUntilFinished) / mMillisInFuture * 100));
            }
        }
    }

    /**
     * The work that startTimer schedules, which stops whichever action is still running when the
     * 5000 ms delay ends.
     */
    class SfxRecTimerTask extends TimerTask{

        private SfxRecorder mRec = null;

        public SfxRecTimerTask(SfxRecorder recorder){
            super();
            this.mRec = recorder;
        }

        @Override
        public void run(){
            // Recording is checked first, then playback. Both stops can run if both flags are set.
            if(mRec!=null && mRec.isRecording()){
                mRec.stopRecording();
            }

            if(mRec!=null && mRec.isPlaying()){
                mRec.stopPlaying();
            }
        }

    }
}
