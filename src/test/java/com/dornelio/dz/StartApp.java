/*
 * Sets up every fake before the activity starts, because the microphone source, heard words and
 * media duration are all read while the app runs. It then registers the reply printer and replays
 * the script one line at a time. Between lines it drains the main looper and its clock, so each
 * call's replies print before the next call is made.
 */
package com.dornelio.dz;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.cocos.lib.JsbBridge;
import com.iflytek.cloud.SpeechRecognizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (README), not a test: starts AppActivity under Robolectric, grants the
 * manifest's permissions as a phone would, and plays the game script's part. -Dscript=FILE holds
 * one call a line, "methodName TAB jsonStr"; after each the main looper and its clock run until the
 * app is idle. Each reply that reaches the script is printed as "callbackIdx TAB text". Options:
 * -Dmic=WAV (16-bit mono: the microphone's sound, silence after it), -Dwords=TEXT (what the speech
 * service hears), -DplayMs=N (how long a played file lasts, 1000 unless given).
 */
public class StartApp extends ScriptTest {
    @Test
    public void run() throws Exception {
        String mic = System.getProperty("mic");
        if (mic != null) {
            byte[] wav = Files.readAllBytes(Paths.get(mic));
            // Skips a plain 44-byte WAV header, the same size SpeechRecognizer's writeWav writes,
            // and reads the rest as little-endian 16-bit samples; a file shorter than 44 bytes
            // throws here.
            ShortBuffer sound = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int length, boolean isBlocking) {
                    for (int i = 0; i < length; i++) {
                        // Once the file is used up, zeros fill the buffer, and the full length is
                        // always reported, so the recorder never sees its input end early.
                        buffer[offset + i] = sound.hasRemaining() ? sound.get() : 0;
                    }
                    return length;
                }
            });
        }
        // With no words given, the recognizer splits the empty string into one empty piece, so a
        // session still ends with one last result whose text is empty.
        SpeechRecognizer.setHeardWords(System.getProperty("words", ""));
        int playMs = Integer.getInteger("playMs", 1000);
        // Every data source gets the same duration, so a played file finishes after playMs of
        // looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(playMs, 0));

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        start(pm.getPackageInfo("com.dornelio.dz", PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Registered after start, so any reply sent during startup is dropped by
        // JsbBridge.sendToScript, which ignores sends while no script callback is set.
        JsbBridge.setScriptCallback((idx, text) -> System.out.println(idx + "\t" + text));
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script")));
        for (String line : lines) {
            if (!line.isBlank()) {
                // A limit of 2 keeps any later tabs inside jsonStr, and a line with no tab makes
                // the call with an empty jsonStr.
                String[] call = line.split("\t", 2);
                call(call[0], call.length > 1 ? call[1] : "");
                runUntilIdle();
            }
        }
    }

    /** Idle: nothing queued on the main looper, and nothing arrives from background work for a while. */
    private static void runUntilIdle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Returns only after 10 checks in a row find nothing queued, about 200 ms of real quiet;
        // any task found resets the count.
        for (int quiet = 0; quiet < 10; ) {
            if (main.getNextScheduledTaskTime().equals(Duration.ZERO)) {
                quiet++;
                // Real time passes here so background threads get the chance to post their work to
                // the main looper.
                Thread.sleep(20);
            } else {
                quiet = 0;
                // Also advances the looper clock past delayed tasks, so, for example, the
                // recognizer's 100 ms reads of a 2 s recording all run in one pass without waiting
                // in real time.
                main.runToEndOfTasks();
            }
        }
    }
}
