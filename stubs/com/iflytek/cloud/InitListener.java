// Part of the stand-in for iFlytek's cloud speech SDK (served by no registry); see SpeechRecognizer.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
