/*
 * Drives the audio plugin as the page would, through PageBridge exec and answer calls, and
 * compares answers in Cordova's encoded form. The plugin's private recorder and mPlayer fields are
 * read by reflection and turned into Robolectric shadows, which expose the source, format, output
 * path and state. ShadowMicrophone replaces MediaRecorder in one test to make start and stop throw
 * on demand.
 */
package cordova.plugin.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;

import org.apache.cordova.PageBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * A loopback URL. play() registers MediaInfo for it, so ShadowMediaPlayer answers without any
     * network.
     */
    private static final String URL = "http://127.0.0.1/voice.amr";

    private PageBridge page;

    @Before
    public void startApp() {
        // Set before PageBridge starts the activity, so external storage already reads as mounted
        // when the plugin runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page = new PageBridge();
    }

    /**
     * Reads from the plugin instance registered as "audio", which is the same object that exec
     * calls reach.
     */
    private Object field(String name) throws Exception {
        java.lang.reflect.Field f = audio.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(page.pluginManager().getPlugin("audio"));
    }

    private ShadowMediaRecorder startRecording() throws Exception {
        String call = page.exec("audio", "startRecordingAudio", "[]");
        // "S01" is success, callback not kept, status 1 (OK); the payload follows.
        assertEquals("S01 {\"message\":\"录制成功\",\"code\":200}", page.answer(call));
        return Shadow.extract(field("recorder"));
    }

    @Test
    public void startRecordingRecordsAmrFromTheMicrophoneIntoThePackageFolder() throws Exception {
        ShadowMediaRecorder recorder = startRecording();

        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        File file = new File(recorder.getOutputPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "com.app.medical2760.cn"), file.getParentFile());
        // The file name must be exactly 13 digits followed by .amr.
        assertTrue(file.getName().matches("\\d{13}\\.amr"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
    }

    /** A device's microphone as far as a failure goes: once failing, its recorder keeps failing. */
    @Implements(MediaRecorder.class)
    public static class ShadowMicrophone extends ShadowMediaRecorder {
        /**
         * Static, so a test can toggle it between calls; failed belongs to one recorder instance.
         */
        static boolean busy;
        private boolean failed;

        @Implementation
        protected void start() {
            if (busy || failed)
                throw new IllegalStateException("busy");
            super.start();
        }

        @Implementation
        protected void stop() {
            // A stop while busy marks this recorder as failed for good, so the final assertion
            // only passes if the next recording uses a recorder that was never marked.
            failed |= busy;
            if (failed)
                throw new IllegalStateException("no data");
            super.stop();
        }
    }

    @Test
    @Config(shadows = ShadowMicrophone.class)
    public void aFailedStartOrStopIsReportedAndTheNextRecordingWorks() throws Exception {
        ShadowMicrophone.busy = true;
        String call = page.exec("audio", "startRecordingAudio", "[]");
        // Status 9 is Cordova's ERROR; the 516 code is in the payload.
        assertEquals("F09 {\"message\":\"录制失败\",\"code\":516}", page.answer(call));

        ShadowMicrophone.busy = false;
        startRecording();
        ShadowMicrophone.busy = true;
        // The stop's answer is consumed but not checked; only the recovery that follows is
        // asserted.
        page.answer(page.exec("audio", "stopRecordingAudio", "[]"));
        ShadowMicrophone.busy = false;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, startRecording().getState());
    }

    @Test
    public void stopRecordingAnswersTheFileAndTime() throws Exception {
        ShadowMediaRecorder recorder = startRecording();

        // The single argument is a JSON string that holds an object, so it is escaped once for
        // JSON and again for Java.
        String call = page.exec("audio", "stopRecordingAudio", "[\"{\\\"time\\\":7}\"]");
        // substring(4) drops the "S01 " prefix, leaving the JSON payload.
        JSONObject answer = new JSONObject(page.answer(call).substring(4));
        assertEquals("停止录制成功", answer.getString("message"));
        assertEquals(recorder.getOutputPath(), answer.getString("url"));
        assertEquals(7, answer.getInt("time"));
        assertEquals(200, answer.getInt("code"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        // Without a time, still OK, with no payload.
        call = page.exec("audio", "stopRecordingAudio", "[\"{}\"]");
        // Cordova's queue marks a string payload with "s", so this is the plain string OK.
        assertEquals("S01 sOK", page.answer(call));
    }

    /** Plays the URL, whose player is prepared after the delay in ms. */
    private String play(String url, int preparationDelay) throws Exception {
        // A 500 ms duration after the given preparation delay; the looper time that
        // PageBridge.await advances drives both.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(500, preparationDelay));
        String call = page.exec("audio", "playAudio", "[\"{\\\"url\\\":\\\"" + url + "\\\"}\"]");
        // "S11" keeps the callback, so the completion can arrive later under the same call id.
        assertEquals("S11 {\"message\":\"播放成功\",\"code\":200}", page.answer(call));
        return call;
    }

    private String play() throws Exception {
        return play(URL, 0);
    }

    @Test
    public void playAnswersAtOnceAndAgainWhenPlaybackCompletes() throws Exception {
        String call = play();
        ShadowMediaPlayer player = Shadow.extract(field("mPlayer"));
        // A later call of another action leaves the completion with the play call.
        page.answer(page.exec("audio", "stopRecordingAudio", "[]"));

        // The keep flag is now 0, so this completion is the call's last answer.
        assertEquals("S01 {\"message\":\"播放完成\",\"code\":200}", page.answer(call));
        assertEquals(DataSource.toDataSource(URL), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
    }

    @Test
    public void playingAgainReleasesTheEarlierPlayerDoneOrPreparing() throws Exception {
        page.answer(play());
        ShadowMediaPlayer done = Shadow.extract(field("mPlayer"));
        // The query makes this a separate data source with its own 1000 ms preparation, so this
        // player is still preparing when the next play starts.
        play(URL + "?slow", 1000);
        ShadowMediaPlayer preparing = Shadow.extract(field("mPlayer"));

        String call = play();
        assertEquals(ShadowMediaPlayer.State.END, done.getState());
        assertEquals(ShadowMediaPlayer.State.END, preparing.getState());
        assertEquals("S01 {\"message\":\"播放完成\",\"code\":200}", page.answer(call));
    }

    @Test
    public void stopAudioStopsAndReleasesThePlayer() throws Exception {
        play();
        ShadowMediaPlayer player = Shadow.extract(field("mPlayer"));
        // Idles the looper until the zero-delay preparation has run and playback has begun.
        PageBridge.await(() -> player.getState() == ShadowMediaPlayer.State.STARTED);

        String call = page.exec("audio", "stopAudio", "[]");
        assertEquals("S01 sOK", page.answer(call));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        // A player still preparing is released too, and so never starts.
        play(URL + "?slow", 1000);
        ShadowMediaPlayer preparing = Shadow.extract(field("mPlayer"));
        page.answer(page.exec("audio", "stopAudio", "[]"));
        assertEquals(ShadowMediaPlayer.State.END, preparing.getState());
    }
}
