// Part of the stand-in for iFlytek's cloud speech SDK (served by no registry); see SpeechRecognizer.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int code;

    public SpeechError(int code, String description) {
        super(description);
        this.code = code;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + " (error " + code + ")" : getMessage();
    }
}
