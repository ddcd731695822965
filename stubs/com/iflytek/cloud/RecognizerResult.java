// Part of the stand-in for iFlytek's cloud speech SDK (served by no registry); see SpeechRecognizer.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
