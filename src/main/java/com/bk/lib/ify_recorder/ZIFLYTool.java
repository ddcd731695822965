/*
 * Wraps the cloud dictation SDK for one session at a time, fed either by the microphone or by an
 * in-memory buffer. onApplication must run first to set the storage folder and create the SDK
 * utility. Each start call then resets the collected text, configures a single lazily created
 * recognizer and starts it with the shared RecognizerListener. That listener scales volume into a
 * 0–100 range and gathers partial results in arrival order. On the last result, or on an error, it
 * hands the joined text and record file to the current iflyA2tListener at most once and then
 * clears it. The language is static, so setLang affects every instance.
 */
package com.bk.lib.ify_recorder;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ZIFLYTool {
    /**
     * Result codes passed to onComplete; the start methods also use them to mark whether startup
     * succeeded.
     */
    public static final int kIFLYSuccess = 1;
    public static final int kIFLYFail = 0;

    private Activity mActivity = null;
    private SpeechRecognizer mIat = null;
    private String mPath = null;
    /**
     * Keyed by each result's "sn" field. The LinkedHashMap keeps insertion order, so the final
     * text follows arrival order, and a repeated sn replaces its text in place.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

    private File mCurRecordFile = null;

    public ZIFLYTool(Activity activity) {
        mActivity = activity;
    }

    public void onApplication(Application application, String path) {
        mPath = path;
        SpeechUtility.createUtility(application, application.getResources().getString(R.string.iflyAppid));
    }

    /**
     * Read at each iflyStartListener call, so a change applies to the next recording, not one
     * already in progress.
     */
    private static String language = "zh_cn";

    public static void setLang(String lang) {
        language = lang;
    }

    /**
     * timeOutMs is passed to speech_timeout unchanged, in milliseconds.
     */
    public void iflyStartListener(String filename, long timeOutMs, iflyA2tListener listener) {
        mListener = listener;
        mIatResults.clear();
        // With mPath .../soundRecord and filename tempRecord.wav this gives
        // .../soundRecord/tempRecord.wav, which the SDK writes through asr_audio_path.
        mCurRecordFile = new File(mPath + "/" + filename);
        FucUtil.checkParentPath(mCurRecordFile);
        if (mCurRecordFile.exists()) {
            mCurRecordFile.delete();
        }
        if (null == mIat) {
            mIat = SpeechRecognizer.createRecognizer(mActivity, new InitListener() {
                @Override
                public void onInit(int code) {
                    Log.e("", "ifly-" + "初始化：" + code);
                }
            });
        }

        mIat.setParameter("params", null);
        mIat.setParameter("domain", "iat");
        mIat.setParameter("language", language);
        mIat.setParameter("accent", "mandarin ");
        mIat.setParameter("engine_type", "cloud");
        mIat.setParameter("asr_audio_path", mCurRecordFile.getPath());
        mIat.setParameter("audio_format", "wav");
        mIat.setParameter("audio_source", "1");//麦克风
        mIat.setParameter("sample_rate", "8000");
        mIat.setParameter("speech_timeout", "" + timeOutMs);
        int ret = mIat.startListening(mRecognizerListener);
        int result = 0;
        if (ret != 0) {
            Log.e("", "ifly-" + "听写失败,错误码：" + ret);
            result = kIFLYFail;
        } else {
            result = kIFLYSuccess;
        }
        // A start error reports failure through onComplete at once and clears the listener, so no
        // later callback reaches it.
        if (result == kIFLYFail) {
            if (mListener != null) {
                mListener.onComplete(kIFLYFail, "trans fail", mCurRecordFile);
                mListener = null;
            }
        }
    }

    public void iflyStop() {
        // Only an active session is stopped; when nothing is listening the call does nothing.
        if (null != mIat && mIat.isListening()) {
            mIat.stopListening();
        }
    }

    private iflyA2tListener mListener = null;

    /**
     * Recognizes a complete buffer instead of the microphone. It always uses zh_cn regardless of
     * setLang and sets no record path. onComplete therefore receives whatever mCurRecordFile the
     * last microphone session left, which is null if none has run.
     */
    public void iflyStartLocalListener(byte[] audioData, iflyA2tListener listener) {
        mListener = listener;
        mIatResults.clear();
        if (null == mIat) {
            mIat = SpeechRecognizer.createRecognizer(mActivity, new InitListener() {
                @Override
                public void onInit(int code) {
                    Log.e("", "ifly-" + "初始化：" + code);
                }
            });
        }
        mIat.setParameter("params", null);
        mIat.setParameter("domain", "iat");
        mIat.setParameter("language", "zh_cn");
        mIat.setParameter("accent", "mandarin ");
        mIat.setParameter("engine_type", "cloud");
        mIat.setParameter("audio_source", "-1");//传入音频数据
        mIat.setParameter("sample_rate", "8000");

        int ret = mIat.startListening(mRecognizerListener);
        int result = 0;
        if (ret != 0) {
            Log.e("", "ifly-" + "识别失败,错误码：" + ret);
            result = kIFLYFail;
        } else {
            // The whole buffer is written, then stopListening ends input so that results arrive
            // through the shared listener. A null buffer cancels the session and reports failure.
            if (audioData != null) {
                mIat.writeAudio(audioData, 0, audioData.length);
                mIat.stopListening();
                result = kIFLYSuccess;
            } else {
                mIat.cancel();
                Log.e("", "读取音频流失败");
                result = kIFLYFail;
            }
        }
        if (result == kIFLYFail) {
            if (mListener != null) {
                mListener.onComplete(kIFLYFail, "trans fail", mCurRecordFile);
                mListener = null;
            }
        }
    }

    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int v, byte[] datas) {
            Log.e("", "ifly-" + "当前正在说话，音量大小：" + v);
            Log.e("", "ifly-" + "返回音频数据：" + datas.length);
            if (mListener != null) {
                // The raw level is scaled by 100/22 with integer division and capped. For example,
                // 11 gives 50, 5 gives 22, and 30 gives 136, which is clamped to 100.
                int tv = v * 100 / 22;
                if (tv > 100) {
                    tv = 100;
                }
                mListener.onVolume(tv);
            }
        }

        @Override
        public void onResult(RecognizerResult result, boolean isLast) {
            Log.e("", "ifly-" + result.getResultString());
            printResult(result);
            if (isLast) {
                // 最后的结果
                StringBuffer sb = new StringBuffer();
                for (String key : mIatResults.keySet()) {
                    sb.append(mIatResults.get(key));
                }
                // Clearing the listener after completion keeps onError or a later result from
                // completing the same session twice.
                if (null != mListener) {
                    mListener.onComplete(kIFLYSuccess, sb.toString(), mCurRecordFile);
                    mListener = null;
                }
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }

        @Override
        public void onError(SpeechError error) {
            Log.e("", "ifly-" + error.getPlainDescription(true));
            if (null != mListener) {
                mListener.onComplete(kIFLYFail, error.getPlainDescription(true), mCurRecordFile);
                mListener = null;
            }
        }

        @Override
        public void onEndOfSpeech() {
            Log.e("", "ifly-" + "结束说话");
        }

        @Override
        public void onBeginOfSpeech() {
            Log.e("", "ifly-" + "开始说话");
        }
    };

    /**
     * Parsing errors are only logged, so a bad partial result leaves a gap in the text rather than
     * ending the session.
     */
    private void printResult(RecognizerResult results) {
        try {
            String jsonStr = results.getResultString();
            String sn = new JSONObject(jsonStr).optString("sn");
            String newResult = JsonParser.parseIatResult(results.getResultString());
            mIatResults.put(sn, newResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onVolume may fire many times during capture; onComplete fires at most once per start call,
     * with kIFLYSuccess or kIFLYFail.
     */
    public interface iflyA2tListener {
        public void onVolume(int volume);

        public void onComplete(int result, String text, File recordFile);
    }
}
