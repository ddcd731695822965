/*
 * Routes script calls from the Cocos bridge through a static, ordered listener list, and handles
 * two of those calls itself. init must run first: it builds the picture picker on the activity,
 * installs the bridge callback that walks the list, and appends PlatMgr's own handler. That
 * handler asks for permissions through PermissionUtil or starts the picker. Results come back
 * asynchronously: the picker's activity result arrives through onActivityResult, and each outcome
 * is sent to the script under the callback index taken from the call's wrapper.
 */
package com.bk.lib.mgr_plat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bk.lib.mgr_plat.permission.PermissionUtil;
import com.cocos.lib.JsbBridge;
import com.cocos.service.SDKWrapper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hub between the game's script and the plug-ins. A script call (a method name and a string)
 * goes to the listeners in turn until one takes it; callbackJs answers the script by callback index.
 * Its own script calls reach the permission requests and the picture picker.
 */
public class PlatMgr implements SDKWrapper.SDKInterface {
    /**
     * Returning true means the listener has handled the call; false lets the next listener in the
     * list try it.
     */
    public interface My_ICallback {
        boolean onScript(String methodName, String jsonStr);
    }

    /**
     * Static and shared by every PlatMgr; listeners run in the order they were added, and nothing
     * here removes them.
     */
    private static final List<My_ICallback> mListeners = new ArrayList<My_ICallback>();
    /**
     * Set by init; onActivityResult and the picker call both dereference it, so they throw
     * NullPointerException if init has not run.
     */
    private static PicturePicker mPicturePicker;

    @Override
    public void init(Context ctx) {
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        mPicturePicker = new PicturePicker((Activity) ctx);
        // Replaces any earlier bridge callback; a call that no listener takes is dropped without a
        // reply.
        JsbBridge.setCallback(new JsbBridge.ICallback() {
            @Override
            public void onScript(String methodName, String jsonStr) {
                for (My_ICallback listener : mListeners) {
                    if (listener.onScript(methodName, jsonStr)) {
                        return;
                    }
                }
            }
        });
        // Appended to the end of the list, so listeners added before init are asked first.
        addScriptListener(new My_ICallback() {
            @Override
            public boolean onScript(String methodName, String jsonStr) {
                return PlatMgr.onScript(methodName, jsonStr);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result reaches the picker, whatever its request code.
        mPicturePicker.onActivityResult(requestCode, resultCode, data);
    }

    public static void addScriptListener(My_ICallback listener) {
        mListeners.add(listener);
    }

    /**
     * The index is sent as its decimal string, e.g. 7 goes out as "7", with result as the text.
     */
    public static void callbackJs(int callbackIdx, String result) {
        JsbBridge.sendToScript(String.valueOf(callbackIdx), result);
    }

    /**
     * True when the text is a JSON object.
     */
    public static boolean _checkStringIsJson(String str) {
        try {
            new JSONObject(str);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Lowers the JPEG quality from 100 in steps of 10 until the image encodes within targetSize KB
     * (or quality reaches 0), and returns that image decoded. The pixel size stays.
     */
    public static Bitmap compressImage(Bitmap image, int targetSize) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        // Example: targetSize 15 allows 15360 bytes, so noise at 57 KB at quality 100 and 14 KB at
        // 40 stops at 40. Quality steps 100, 90, … 0, so there are at most 11 encodes; a
        // targetSize of 0 or below runs down to quality 0.
        while (stream.size() > targetSize * 1024 && quality > 0) {
            quality -= 10;
            // reset empties the buffer, so each pass measures just the new encoding.
            stream.reset();
            image.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
        byte[] bytes = stream.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Input is {"callbackIdx":n,"jsonStr":"..."}: js_requestPermission takes a JSON array of
     * AndPermission's Permission field names, js_pickImageFromGallery the picker's options. The
     * picker answers with the image's path or data URL, or with the error's message.
     */
    static boolean onScript(String methodName, String jsonStr) {
        // These defaults cover a call that is not a wrapper object: the whole text becomes the
        // argument and the reply goes to index 0. A wrapper without jsonStr keeps its own full
        // text as the argument.
        int callbackIdx = 0;
        try {
            JSONObject joInput = new JSONObject(jsonStr);
            callbackIdx = joInput.optInt("callbackIdx", 0);
            jsonStr = joInput.optString("jsonStr", jsonStr);
        } catch (JSONException e1) {
        }
        // A final copy for the anonymous listener below to capture.
        final int methodIdx = callbackIdx;

        try {
            if (methodName.equals("js_requestPermission")) {
                // jsonStr must be a JSON array of names; e.g. ["RECORD_AUDIO"] gives a one-element
                // permission array.
                JSONArray names = new JSONArray(jsonStr);
                String[] permissions = new String[names.length()];
                for (int i = 0; i < permissions.length; i++) {
                    permissions[i] = PermissionUtil.getPermissionName(names.getString(i));
                }
                // The answer is not produced here; the permission code receives methodIdx and
                // replies later.
                PermissionUtil.requestPermission(methodIdx, permissions);
                return true;
            } else if (methodName.equals("js_pickImageFromGallery")) {
                JSONObject jo = new JSONObject(jsonStr);
                mPicturePicker.pickImageFromGallery(new PicturePicker.OnImagePickedListener() {
                    @Override
                    public void onImagePicked(String imagePath) {
                        callbackJs(methodIdx, imagePath);
                    }

                    @Override
                    public void onError(Exception e) {
                        callbackJs(methodIdx, e.getMessage());
                    }
                }, jo.optBoolean("isCropEnabled"), jo.optBoolean("isCompressionEnabled"),
                        jo.optInt("maxCompressionQuality", 100), jo.optInt("targetSize"), jo.optBoolean("convertBase64"));
                // true is returned once the picker starts; the reply comes later from one of the
                // two listener methods.
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed argument still counts as handled, so no later listener sees the call and
            // the script gets no reply.
            return true;
        }
        // Any other method name passes on to the next listener.
        return false;
    }
}
