/*
 * Records microphone audio into an AMR file and plays audio from a URL for the web side. execute
 * hands each action to the Cordova thread pool. The synchronized action methods share the
 * recorder, the player, the isRecording flag and the latest file path. Starting a recording first
 * ends any running recording and releases any player, while playing releases only the previous
 * player. A play keeps its callback open, so the completion listener can answer that same call a
 * second time when playback ends.
 */
package cordova.plugin.audio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.camera.FileHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for recording AMR audio and playing a URL. Every action runs on the thread pool
 * and answers OK with code 200, or an error with code 516 when a recording or player can't start.
 */
public class audio extends CordovaPlugin {

    /**
     * Action names matched in execute. STOP is never compared there, because every action other
     * than the first three falls through to stopAudio.
     */
    public static final String START_RECORD = "startRecordingAudio";
    public static final String STOP_RECORD = "stopRecordingAudio";
    public static final String PLAY = "playAudio";
    public static final String STOP = "stopAudio";

    /**
     * Set only for the play action and read by the completion listener.
     */
    private CallbackContext mCallbackContext;
    /**
     * Static, so every instance shares the activity stored by the latest initialize. It supplies
     * the package name for the recording folder.
     */
    private static Activity cordovaActivity;

    /**
     * Null between recordings: prepareRecordingAudio creates it, and stop() or a failed start
     * releases and clears it.
     */
    private MediaRecorder recorder;
    private MediaPlayer mPlayer;
    private String audioFilePath;
    /**
     * True only from a successful start until stop(); stop() does nothing while it is false.
     */
    private boolean isRecording;
    /**
     * Absolute path of the latest recording. It outlives stop(), so stopRecordingAudio can still
     * report it afterwards.
     */
    private String fileUriStr;

    /**
     * Reports completion through the callback of the latest play.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        // Runs when the player reaches the end. The play answer was sent with keepCallback set, so
        // this second OK still reaches the same caller.
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.v("OnCompletionListener", "播放完成");

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("message", "播放完成");
                jsonObject.put("code", 200);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mCallbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK, jsonObject ));
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaActivity = cordova.getActivity();
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Kept for the completion of the latest play; other actions answer only their own call.
        if (action.equals(PLAY))
            mCallbackContext = callbackContext;

        if (action.equals(START_RECORD)) {
            // Queued so execute returns at once; the synchronized action methods keep two queued
            // tasks from touching the recorder or player at the same time.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.sendPluginResult(startRecordingAudio());
                }
            });
        } else if (action.equals(STOP_RECORD)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.sendPluginResult(stopRecordingAudio(args));
                }
            });
        } else if (action.equals(PLAY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.sendPluginResult( playAudio(args) );
                }
            });
        } else {
            // Reached by stopAudio and by any action name not matched above.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.sendPluginResult( stopAudio() );
                }
            });
        }

        // True for every action string, so Cordova never answers an unknown action as invalid.
        return true;
    }

    private void prepareRecordingAudio() {
        // 停止之前的录音
        stop();

        // stop() has already finished any running recording and cleared the recorder, so a new
        // recorder is configured below; playback is released too.
        releasePlayer();

        if (recorder == null) {
            recorder = new MediaRecorder();

            // MediaRecorder needs the source before the output format and the format before the
            // encoder; calling these out of order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);

        }

        final String recordingDirectory;
        // Writes under external storage when it is mounted, otherwise under the data directory.
        if ( isExternalStorageWritable() ) {
            recordingDirectory = Environment
                    .getExternalStorageDirectory().getAbsolutePath();
        } else {
            recordingDirectory = Environment.getDataDirectory().getAbsolutePath();
        }
        // Recordings go in a folder named after the package, such as
        // <root>/com.app.medical2760.cn, created on first use.
        String recordingFileAbsolutePath = recordingDirectory + File.separator + cordovaActivity.getPackageName();
        File recordingDir = new File(recordingFileAbsolutePath);
        if (!recordingDir.exists()) {
            recordingDir.mkdirs();
        }
        // Names each file by the current time in milliseconds, so two recordings share a name only
        // if they start in the same millisecond.
        fileUriStr = recordingDir.getAbsolutePath() + File.separator + new Date().getTime() + ".amr";

        // The output file has to be set after the format and before prepare(), which
        // startRecordingAudio calls next.
        recorder.setOutputFile(FileHelper.stripFileProtocol(fileUriStr));
    }

    /**
     * Prepares the recorder, then starts it. stop() cleared isRecording during setup, so the flag
     * turns true only if prepare and start both succeed.
     */
    private synchronized PluginResult startRecordingAudio() {
        prepareRecordingAudio();

        try {
            recorder.prepare();
            recorder.start();
            isRecording = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A recorder that failed to start is released, so the next start builds a new one.
        if (!isRecording) {
            recorder.release();
            recorder = null;
            return failure("录制失败");
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("message", "录制成功");
            jsonObject.put("code", 200);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new PluginResult(
                PluginResult.Status.OK, jsonObject );
    }

    /**
     * If recorder.stop throws, the audio file is deleted and the recorder released all the same.
     */
    private void stop() {
        if (recorder != null && isRecording) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example when it is stopped right after starting.
                recorder.stop();
            } catch (RuntimeException e) {
                // Stopping failed; removes the audio file too.
                File fileToDelete = new File(fileUriStr);
                fileToDelete.delete();
            }
            // Cleared on both paths before release, so a repeated stop() does nothing.
            isRecording = false;
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Ends the recording and answers with the latest file path and the caller's time. With no
     * active recording, the path left by the previous recording, or null, is sent.
     */
    private synchronized PluginResult stopRecordingAudio(JSONArray args) {
        stop();

        JSONObject result = null;
        try {
            // Expects args[0] as a JSON string holding an integer "time"; if missing, the result
            // is null and OK is sent with no payload.
            int time = new JSONObject(args.getString(0)).getInt("time");

            // For args holding the string {"time":12}, the answer carries url = latest path, time
            // = 12 and code 200.
            result = new JSONObject();
            result.put("message", "停止录制成功");
            result.put("url", fileUriStr);
            result.put("time", time);
            result.put("code", 200);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (result == null)
            return new PluginResult( PluginResult.Status.OK );
        return new PluginResult(
                PluginResult.Status.OK, result );
    }

    /**
     * Replaces any previous player and loads the source asynchronously. The OK answer means
     * loading began; playback itself starts in onPrepared.
     */
    private synchronized PluginResult playAudio(JSONArray data) {
        releasePlayer();

        mPlayer = new MediaPlayer();
        boolean started = false;
        try {
            // args[0] is a JSON string holding "url", a path or URL handed to setDataSource; any
            // exception caught below leaves started false.
            JSONObject result = new JSONObject(data.getString(0));
            String audioUrl = result.getString("url");

            mPlayer.setDataSource(audioUrl);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // prepareAsync returns at once; the listener above starts playback when the source is
            // ready.
            mPlayer.prepareAsync();
            mPlayer.setOnCompletionListener(mOnCompletionListener);
            started = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any caught exception ends here as ERROR with code 516.
        if (!started)
            return failure("播放失败");

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("message", "播放成功");
            jsonObject.put("code", 200);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PluginResult result = new PluginResult(
                PluginResult.Status.OK, jsonObject );
        // Keeps the callback open for the completion answer.
        result.setKeepCallback(true);
        return result;
    }

    /**
     * Releases the player and answers OK with no payload.
     */
    private synchronized PluginResult stopAudio() {
        releasePlayer();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", "停止播放成功");
            jsonObject.put("code", 200);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new PluginResult( PluginResult.Status.OK );
    }

    /**
     * Stops and releases any player, whether it is playing, done or still preparing.
     */
    private void releasePlayer() {
        // stop() is called only while playing; a preparing or finished player is freed by
        // release() alone.
        if (mPlayer != null) {
            if (mPlayer.isPlaying())
                mPlayer.stop();
            mPlayer.release();
            // Cleared so a second call does nothing and playAudio can build a fresh player.
            mPlayer = null;
        }
    }

    /**
     * Error answer shared by record and play failures: ERROR status, the given message and code
     * 516.
     */
    private PluginResult failure(String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", message);
            jsonObject.put("code", 516);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new PluginResult(PluginResult.Status.ERROR, jsonObject);
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only or absent card sends recordings to the data
        // directory.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

}
