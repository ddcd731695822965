/*
 * Bridges script calls to speech recording, recognition and playback. init stores the activity in
 * static fields, prepares the shared player and a recognizer tool rooted at the app's soundRecord
 * folder, and registers a script listener. onScript then unwraps each call and routes it by method
 * name. Recording goes through a permission request and then the recognizer tool, whose callbacks
 * convert the WAV to AMR and send JSON back to script under the caller's callback index. Because
 * the fields are static, init must run before any recording or stop call, or mIflyTool is still
 * null.
 */
package com.bk.lib.ify_recorder;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bk.lib.mgr_plat.PlatMgr;
import com.bk.lib.mgr_plat.permission.PermissionUtil;
import com.cocos.service.SDKWrapper;

import io.kvh.media.amr.convertwav.Wav2amr;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class IfyRecorder implements SDKWrapper.SDKInterface {
    private static Activity mActivity;
    /**
     * Set only in init. Every recording and stop call goes through this one instance, so starting
     * a new recording replaces the listener of the previous one.
     */
    private static ZIFLYTool mIflyTool;
    @Override
    public void init(Context ctx){
        SDKWrapper.SDKInterface.super.init(ctx);
        mActivity = (Activity)ctx;

        // 初始化播放器
        ZMediaPlayer.getInstance().init(ctx);

        // 初始化ifly
        mIflyTool = new ZIFLYTool(mActivity);
        // Recordings go under the app's private files directory, for example
        // .../files/soundRecord/tempRecord.wav.
        String mPath = mActivity.getFilesDir().getAbsolutePath() + "/soundRecord";
        mIflyTool.onApplication(mActivity.getApplication(), mPath);

        PlatMgr.addScriptListener(new PlatMgr.My_ICallback() {
            @Override
            public boolean onScript(String methodName, String jsonStr) {
                return IfyRecorder.onScript(methodName,jsonStr);
            }
        });
    }

    static boolean onScript(String methodName, String jsonStr)
    {
        // Input is either a wrapper such as {"callbackIdx":3,"jsonStr":"10"}, giving index 3 and
        // parameter "10", or a plain value. A plain "10" is not a JSON object, so the parse throws
        // and the defaults stand: index 0 and the raw string.
        int callbackIdx = 0;
        String paramStr = jsonStr;
        try {
            JSONObject joInput = new JSONObject(jsonStr);
            callbackIdx = joInput.optInt("callbackIdx",0);
            paramStr = joInput.optString("jsonStr", jsonStr);
        } catch (JSONException e1) {
        }

        if(methodName.equals("js_startRecordVoice"))
        {
            // The parameter must be a decimal integer of seconds; otherwise parseInt throws out of
            // onScript.
            startRecordVoice(callbackIdx, Integer.parseInt(paramStr));
            return true;
        }
        else if(methodName.equals("js_stopRecordVoice"))
        {
            stopRecordVoice();
            return true;
        }
        else if(methodName.equals("js_setLang"))
        {
            // receives the raw, unwrapped input
            setLanguage(jsonStr);
            return true;
        }
        else if(methodName.equals("js_playRecordVoice"))
        {
            playRecordVoice(callbackIdx,paramStr);
            return true;
        }
        else if(methodName.equals("js_stopPlayVoice"))
        {
            stopPlayVoice();
            return true;
        }
        // Any name not matched above returns false, reporting the call as not handled by this
        // listener.
        return false;
    }

    public static void setLanguage(String lang){
        ZIFLYTool.setLang(lang);
    }

    /**
     * Recording only starts from the Runnable given to the RECORD_AUDIO permission request. With
     * methodIdx 0, the default when callbackIdx is absent, nothing is recorded.
     */
    public static void startRecordVoice(final int methodIdx, final int maxTime) {
        PermissionUtil.requestPermission_RECORD_AUDIO(new Runnable() {
            @Override
            public void run() {
                if(methodIdx>0)
                    realRecord(methodIdx,maxTime);
            }
        });
    }

    private static void realRecord(final int methodIdx, final int maxTime) {
        ZIFLYTool.iflyA2tListener listener = new ZIFLYTool.iflyA2tListener() {
            @Override
            public void onComplete(int state, String text, File file) {
                try {
                    // The AMR file sits beside the WAV. Deleting it first means exists() below
                    // reflects only this conversion, so filename is empty when none was written.
                    // This also runs for failure results, where the WAV may be absent; if
                    // conversion throws, the catch logs it and script gets no completed message.
                    File tempFile = new File(file.getParent(), "tempRecord.amr");
                    if(tempFile.exists())
                        tempFile.delete();
                    Wav2amr.convertWav(file, tempFile);
                    JSONObject jo = new JSONObject();
                    jo.put("state", state);
                    jo.put("filename", tempFile.exists() ? tempFile.getPath().replace("\\", "") : "");
                    jo.put("text", text);
                    // The type field lets script tell this final message from the volume messages
                    // that share the same callback index.
                    jo.put("type","completed");
                    PlatMgr.callbackJs(methodIdx,jo.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolume(int volume) {
                try {
                    Log.d("js jyz","vvvvvvv  "+volume);
                    JSONObject jo = new JSONObject();
                    jo.put("volume", volume);
                    jo.put("type","volume");
                    PlatMgr.callbackJs(methodIdx,jo.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // maxTime is in seconds, so 10 becomes 10000 ms.
        mIflyTool.iflyStartListener("tempRecord.wav", maxTime*1000,listener);
    }

    public static void stopRecordVoice() {
        mIflyTool.iflyStop();
    }

    public static void playRecordVoice(final int methodIdx,String filePath) {
        ZMediaPlayer.getInstance().play(filePath, new ZMediaPlayer.PlayCompleteCallback() {
            @Override
            public void onCompletion(int state, String fileName, String msg) {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("state", state);
                    jo.put("fileName", fileName);
                    jo.put("msg", msg);
                    PlatMgr.callbackJs(methodIdx,jo.toString());
                    Log.d("hyzjs播放",jo.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void stopPlayVoice() {
        ZMediaPlayer.getInstance().stop();
    }
}
