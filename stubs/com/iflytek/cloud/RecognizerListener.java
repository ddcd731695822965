// Part of the stand-in for iFlytek's cloud speech SDK (served by no registry); see SpeechRecognizer.
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
    /** volume: 0 to 30; data: the audio of this buffer. */
    void onVolumeChanged(int volume, byte[] data);

    void onResult(RecognizerResult result, boolean isLast);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);

    void onError(SpeechError error);

    void onEndOfSpeech();

    void onBeginOfSpeech();
}
