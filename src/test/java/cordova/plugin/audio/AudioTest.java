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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    private static final String URL = "http://127.0.0.1/voice.amr";

    private PageBridge page;

    @Before
    public void startApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page = new PageBridge();
    }

    private Object field(String name) throws Exception {
        java.lang.reflect.Field f = audio.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(page.pluginManager().getPlugin("audio"));
    }

    private ShadowMediaRecorder startRecording() throws Exception {
        String call = page.exec("audio", "startRecordingAudio", "[]");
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
        assertTrue(file.getName().matches("\\d{13}\\.amr"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
    }

    @Test
    public void stopRecordingAnswersTheFileAndTime() throws Exception {
        ShadowMediaRecorder recorder = startRecording();

        String call = page.exec("audio", "stopRecordingAudio", "[\"{\\\"time\\\":7}\"]");
        JSONObject answer = new JSONObject(page.answer(call).substring(4));
        assertEquals("停止录制成功", answer.getString("message"));
        assertEquals(recorder.getOutputPath(), answer.getString("url"));
        assertEquals(7, answer.getInt("time"));
        assertEquals(200, answer.getInt("code"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        // Without a time, still OK, with no payload.
        call = page.exec("audio", "stopRecordingAudio", "[\"{}\"]");
        assertEquals("S01 sOK", page.answer(call));
    }

    private String play() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(500, 0));
        String call = page.exec("audio", "playAudio", "[\"{\\\"url\\\":\\\"" + URL + "\\\"}\"]");
        assertEquals("S11 {\"message\":\"播放成功\",\"code\":200}", page.answer(call));
        return call;
    }

    @Test
    public void playAnswersAtOnceAndAgainWhenPlaybackCompletes() throws Exception {
        String call = play();
        ShadowMediaPlayer player = Shadow.extract(field("mPlayer"));

        assertEquals("S01 {\"message\":\"播放完成\",\"code\":200}", page.answer(call));
        assertEquals(DataSource.toDataSource(URL), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
    }

    @Test
    public void stopAudioStopsAndReleasesThePlayer() throws Exception {
        play();
        ShadowMediaPlayer player = Shadow.extract(field("mPlayer"));
        PageBridge.await(() -> player.getState() == ShadowMediaPlayer.State.STARTED);

        String call = page.exec("audio", "stopAudio", "[]");
        assertEquals("S01 sOK", page.answer(call));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
