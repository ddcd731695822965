// Part of the stand-in for iFlytek's cloud speech SDK (served by no registry); see SpeechRecognizer.
// The service's app id is not checked here: nothing reaches the service.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
