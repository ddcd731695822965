// Stand-in for iFlytek's cloud speech recognizer (served by no registry), with the members that the
// app calls. It does the device's part for real: with audio_source 1 it records 16-bit mono PCM at
// sample_rate from the microphone (AudioRecord), reports each buffer's loudness (0 to 30), ends
// after speech_timeout ms of audio or at stopListening, and writes what it recorded as a WAV file at
// asr_audio_path; with audio_source -1 it takes the audio handed to writeAudio. Recognition needs
// iFlytek's service: the words it would hear are handed in by whoever plays the speaker
// (setHeardWords) and come back through onResult as dictation results, one piece a word.
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {
    private static final int ERROR_AUDIO_RECORD = 20006;
    private static final int ERROR_ENGINE_BUSY = 20007;
    private static final int ERROR_FILE_ACCESS = 20009;
    private static final int BUFFER_MS = 100;
    private static String heardWords = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> params = new HashMap<>();
    private RecognizerListener listener;
    private AudioRecord recorder;
    private ByteArrayOutputStream pcm;
    private int sampleRate;
    private long samplesLeft;

    /** What the speech service would hear in the next sessions. */
    public static void setHeardWords(String words) {
        heardWords = words;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        listener.onInit(0);
        return new SpeechRecognizer();
    }

    /** "params" with null clears every parameter. */
    public void setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
    }

    public boolean isListening() {
        return listener != null;
    }

    public int startListening(RecognizerListener l) {
        if (listener != null) {
            return ERROR_ENGINE_BUSY;
        }
        String rate = params.get("sample_rate");
        sampleRate = rate == null ? 16000 : Integer.parseInt(rate);
        pcm = new ByteArrayOutputStream();
        if ("1".equals(params.get("audio_source"))) {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, sampleRate * 2 * BUFFER_MS / 1000 * 4);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                recorder = null;
                return ERROR_AUDIO_RECORD;
            }
            String timeout = params.get("speech_timeout");
            samplesLeft = (timeout == null ? 60000L : Long.parseLong(timeout)) * sampleRate / 1000;
            recorder.startRecording();
            handler.postDelayed(readBuffer, BUFFER_MS);
        }
        listener = l;
        l.onBeginOfSpeech();
        return 0;
    }

    private final Runnable readBuffer = new Runnable() {
        @Override
        public void run() {
            short[] samples = new short[(int) Math.min(samplesLeft, sampleRate * BUFFER_MS / 1000)];
            int n = recorder.read(samples, 0, samples.length);
            if (n < 0) {
                RecognizerListener l = listener;
                cancel();
                l.onError(new SpeechError(ERROR_AUDIO_RECORD, "microphone read failed"));
                return;
            }
            ByteBuffer bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(samples, 0, n);
            writeAudio(bytes.array(), 0, n * 2);
            samplesLeft -= n;
            if (samplesLeft > 0) {
                handler.postDelayed(this, BUFFER_MS);
            } else {
                stopListening();
            }
        }
    };

    /** Audio for the session: 16-bit little-endian mono PCM. */
    public int writeAudio(byte[] data, int offset, int length) {
        if (listener == null) {
            return ERROR_ENGINE_BUSY;
        }
        pcm.write(data, offset, length);
        double sum = 0;
        for (int i = offset; i + 1 < offset + length; i += 2) {
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / Math.max(1, length / 2));
        int volume = (int) Math.round(30 * Math.log10(1 + rms) / Math.log10(32768));
        byte[] buffer = new byte[length];
        System.arraycopy(data, offset, buffer, 0, length);
        listener.onVolumeChanged(volume, buffer);
        return 0;
    }

    /** Ends the audio: writes it to asr_audio_path, then gives the results. */
    public void stopListening() {
        if (listener == null) {
            return;
        }
        RecognizerListener l = listener;
        cancel();
        l.onEndOfSpeech();
        String path = params.get("asr_audio_path");
        if (path != null) {
            try {
                writeWav(path, pcm.toByteArray());
            } catch (IOException e) {
                l.onError(new SpeechError(ERROR_FILE_ACCESS, "cannot write " + path));
                return;
            }
        }
        // The split happens before each whitespace, so "hello big world" gives "hello", " big" and
        // " world", each piece keeping its leading space. The pieces never depend on the recorded
        // audio, unlike the service, which recognizes what it receives.
        String[] words = heardWords.split("(?=\\s)");
        try {
            for (int i = 0; i < words.length; i++) {
                boolean last = i == words.length - 1;
                JSONObject word = new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", words[i])));
                JSONObject result = new JSONObject().put("sn", i + 1).put("ls", last).put("ws", new JSONArray().put(word));
                l.onResult(new RecognizerResult(result.toString()), last);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the session without results. */
    public void cancel() {
        handler.removeCallbacks(readBuffer);
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        listener = null;
    }

    private void writeWav(String path, byte[] data) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.length);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(header.array());
            out.write(data);
        }
    }
}
