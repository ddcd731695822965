/*
 * Drives the app's voice features through the script bridge under Robolectric: recording with the
 * recognizer stub, refusal of the microphone permission, the local listener, the result parser and
 * playback. Each test starts the activity, fakes the speaker or a media duration, and makes js_
 * calls as the script would. It then checks the replies, which are collected in order as
 * "callbackIdx TAB json", and the files left in soundRecord.
 */
package com.dornelio.dz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.bk.lib.ify_recorder.JsonParser;
import com.bk.lib.ify_recorder.ZIFLYTool;
import com.bk.lib.ify_recorder.ZMediaPlayer;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VoiceTest extends ScriptTest {
    /** The speaker: a 440 Hz tone into the microphone, and the words that the service hears. */
    private void speak(String words) {
        SpeechRecognizer.setHeardWords(words);
        // Kept in an array so the anonymous source can advance it; it counts samples across reads,
        // so the tone continues without a break.
        int[] t = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int length, boolean isBlocking) {
                for (int i = 0; i < length; i++) {
                    // The sample count is divided by 8000, so the tone is 440 Hz when the
                    // recording runs at 8 kHz; 800 samples hold exactly 44 cycles, an RMS near
                    // 5657, which the recognizer stub turns into
                    // round(30·log10(5658)/log10(32768)) = 25.
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t[0]++ / 8000));
                }
                return length;
            }
        });
    }

    private JSONObject reply(int index) throws Exception {
        // The JSON is everything after the first tab.
        return new JSONObject(replies.get(index).split("\t", 2)[1]);
    }

    private File recorded(String name) {
        return new File(activity.getFilesDir(), "soundRecord/" + name);
    }

    @Test
    public void recordingRepliesVolumesThenWordsAndAmr() throws Exception {
        start(Manifest.permission.RECORD_AUDIO);
        speak("hello big world");
        call("js_startRecordVoice", "{\"callbackIdx\":3,\"jsonStr\":\"2\"}");
        await(replied("completed"));

        // 2 s of 8 kHz audio, read 100 ms at a time.
        assertEquals(21, replies.size());
        for (int i = 0; i < 20; i++) {
            assertEquals("3\t{\"volume\":100,\"type\":\"volume\"}", replies.get(i));
        }
        JSONObject done = reply(20);
        assertEquals(1, done.getInt("state"));
        assertEquals("hello big world", done.getString("text"));
        assertEquals(recorded("tempRecord.amr").getPath(), done.getString("filename"));
        // A 44-byte header plus 16000 samples of 2 bytes each.
        assertEquals(44 + 2 * 16000, recorded("tempRecord.wav").length());
        // The 6-byte "#!AMR\n" header plus 16000 / 160 = 100 frames, and a 12.2 kbit/s frame is 32
        // bytes including its header byte.
        assertEquals(6 + 100 * 32, recorded("tempRecord.amr").length());
    }

    @Test
    public void stopEndsTheRecordingAtOnce() throws Exception {
        start(Manifest.permission.RECORD_AUDIO);
        speak("stop");
        // "60" would take 600 reads, so the result can only come from the stop.
        call("js_startRecordVoice", "{\"callbackIdx\":3,\"jsonStr\":\"60\"}");
        await(replied("volume"));
        int volumes = replies.size();
        call("js_stopRecordVoice", "");

        // The stop adds exactly one reply, the result, before the call returns.
        assertEquals(volumes + 1, replies.size());
        assertEquals("stop", reply(volumes).getString("text"));
        // Each 800-sample read makes five 160-sample AMR frames.
        assertEquals(6 + volumes * 5 * 32, recorded("tempRecord.amr").length());
    }

    @Test
    public void nothingIsRecordedWhenRefusedOrWithoutCallbackIndex() throws Exception {
        start();
        speak("no");
        call("js_startRecordVoice", "{\"callbackIdx\":3,\"jsonStr\":\"1\"}");
        // The permission is refused, and then the dialog that follows is dismissed with its
        // negative button.
        answerPermissionRequest(false);
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(replies.isEmpty());
        assertFalse(recorded("tempRecord.wav").exists());

        // Granted now: a call without callbackIdx records nothing, so the next one finds the
        // recognizer free and records.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("js_startRecordVoice", "1");
        call("js_startRecordVoice", "{\"callbackIdx\":4,\"jsonStr\":\"1\"}");
        await(replied("completed"));
        assertEquals(1, reply(replies.size() - 1).getInt("state"));
        // Every reply carries index 4, so the call without a callbackIdx sent nothing.
        assertTrue(replies.stream().allMatch(r -> r.startsWith("4\t")));
    }

    @Test
    public void localListenerGivesWordsOrFailsWithoutAudio() {
        start();
        SpeechRecognizer.setHeardWords("one two");
        List<String> done = new ArrayList<>();
        ZIFLYTool.iflyA2tListener listener = new ZIFLYTool.iflyA2tListener() {
            @Override
            public void onVolume(int volume) { }

            @Override
            public void onComplete(int result, String text, File recordFile) {
                done.add(result + " " + text);
            }
        };
        ZIFLYTool tool = new ZIFLYTool(activity);
        // 3200 bytes of silence still give the set words, because the recognizer stub ignores the
        // audio when it makes results.
        tool.iflyStartLocalListener(new byte[3200], listener);
        tool.iflyStartLocalListener(null, listener);
        // Checked without running the looper, so both results are expected to arrive during the
        // calls themselves.
        assertEquals(List.of("1 one two", "0 trans fail"), done);
    }

    @Test
    public void jsonParserJoinsTheFirstCandidateOfEachWord() throws Exception {
        // Only the first cw candidate of each ws item is used ("hello", not "yellow"), and "
        // world" keeps its leading space, which joins the words as "hello world".
        assertEquals("hello world", JsonParser.parseIatResult(
                "{\"sn\":2,\"ls\":false,\"ws\":[{\"cw\":[{\"w\":\"hello\"},{\"w\":\"yellow\"}]},{\"cw\":[{\"w\":\" world\"}]}]}"));
    }

    private String playFile(int durationMs) throws Exception {
        File file = new File(activity.getFilesDir(), "voice.amr");
        // Only the 6-byte AMR magic is written; the shadow player never decodes it.
        Files.write(file.toPath(), new byte[] {'#', '!', 'A', 'M', 'R', '\n'});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // The provider gives the same duration for any data source that addMediaInfo did not
        // register.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        call("js_playRecordVoice", "{\"callbackIdx\":5,\"jsonStr\":\"" + file.getPath() + "\"}");
        // The "play start" reply arrives before the call returns.
        assertEquals(1, replies.size());
        assertEquals("play start", reply(0).getString("msg"));
        assertEquals(file.getPath(), reply(0).getString("fileName"));
        return file.getPath();
    }

    @Test
    public void playbackEndsByItself() throws Exception {
        start();
        playFile(1000);
        // 900 ms is still short of the 1000 ms duration; the next 200 ms passes it, and the end
        // comes with state 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(1, replies.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, replies.size());
        assertEquals(2, reply(1).getInt("state"));
        assertEquals("play end", reply(1).getString("msg"));
    }

    @Test
    public void stopDuringPlaybackEndsIt() throws Exception {
        start();
        // A 10 s duration means only the stop can end playback within the test.
        playFile(10000);
        call("js_stopPlayVoice", "");
        assertEquals("play end", reply(1).getString("msg"));
    }

    @Test
    public void unplayableFileIsAnError() throws Exception {
        start();
        File file = new File(activity.getFilesDir(), "noise.amr");
        // Three bytes with no AMR header, so the file can't be played.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        call("js_playRecordVoice", "{\"callbackIdx\":5,\"jsonStr\":\"" + file.getPath() + "\"}");
        assertEquals("play error", reply(0).getString("msg"));
        assertFalse(ZMediaPlayer.getInstance().play(file, null));
        call("js_stopPlayVoice", "");
        // A stop while nothing plays sends no reply, so the error stays the only one.
        assertEquals(1, replies.size());
    }
}
