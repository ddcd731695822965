/*
 * Connects script calls to the AppsFlyer SDK. init registers the script listener and initializes
 * the SDK with a conversion listener that only logs attribution data. It then starts the SDK with
 * a request listener that logs the launch outcome. onScript unwraps each call and maps its method
 * name to one static setter or logging method. Those methods use the activity stored by init, so
 * init must run first. onPause forwards the host's pause to the SDK.
 */
package com.syrarex.plugin.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.bk.lib.mgr_plat.PlatMgr;
import com.cocos.service.SDKWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class appsflyer_util implements SDKWrapper.SDKInterface {

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private static Activity mActivity;

    @Override
    public void init(Context ctx){
        mActivity = (Activity)ctx;
        PlatMgr.addScriptListener(new PlatMgr.My_ICallback() {
            @Override
            public boolean onScript(String methodName, String jsonStr) {
                return appsflyer_util.onScript(methodName,jsonStr);
            }
        });

        // 定义 conversionDataListener 对象
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Attribution data is only logged key by key; nothing is stored or sent to script.
                for (String attrName : conversionData.keySet()) {
                    Log.d("appsFlyer", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }
            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.e("appsFlyer", "error getting conversion data: " + errorMessage);
            }
            @Override
            public void onAppOpenAttribution(Map<String, String>
                                                     conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("appsFlyer", "attribute: " + attrName + " = " +
                            conversionData.get(attrName));
                }

            }
            @Override
            public void onAttributionFailure(String
                                                     errorMessage) {
                Log.d("appsFlyer", "error onAttributionFailure : " +  errorMessage);
            }
        };

        // init registers the dev key and conversion listener. The start call that follows sends
        // the launch and reports through the request listener.
        AppsFlyerLib.getInstance().init(
                AF_DEV_KEY,
                conversionListener,
                mActivity.getApplicationContext()
        );

        AppsFlyerLib.getInstance().start(mActivity.getApplication(), AF_DEV_KEY, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d("appsFlyer", "Launch sent successfully, got 200 response code from server");
            }

            @Override
            public void onError(int i, String s) {
                Log.e("appsFlyer", "Launch failed to be sent:\n" +
                        "Error code: " + i + "\n"
                        + "Error description: " + s);
            }
        });
    }

    static boolean onScript(String methodName, String jsonStr)
    {
        // A wrapper {"callbackIdx":n,"jsonStr":payload} replaces jsonStr with its payload; input
        // that is not a JSON object stays as given.
        int callbackIdx = 0;
        try {
            JSONObject joInput = new JSONObject(jsonStr);
            callbackIdx = joInput.optInt("callbackIdx",0);
            jsonStr = joInput.optString("jsonStr", jsonStr);
        } catch (JSONException e1) {
        }

        // jo stays null unless the payload is JSON. Only js_trackEvent and js_trackLocation read
        // it; the setters take the payload as a plain string.
        JSONObject jo = null;
        try {
            if (PlatMgr._checkStringIsJson(jsonStr)) {
                jo = new JSONObject(jsonStr);
            }
        } catch (JSONException e) {}

        if(methodName.equals("js_trackEvent"))
        {
            // Expects a payload such as {"eventId":"level_up","json":"{\"level\":3}"}, where json
            // holds the event values as a JSON string.
            String eventId = jo.optString("eventId");
            String eventValues = jo.optString("json");
            trackEvent(eventId,eventValues);
            return true;
        }
        else if(methodName.equals("js_setCustomerUserId"))
        {
            setCustomerUserId(jsonStr);
            return true;
        }
        else if(methodName.equals("js_setPhoneNumber"))
        {
            setPhoneNumber(jsonStr);
            return true;
        }
        else if(methodName.equals("js_setEmail"))
        {
            setEmail(jsonStr);
            return true;
        }
        else if(methodName.equals("js_setCurrencyCode"))
        {
            setCurrencyCode(jsonStr);
            return true;
        }
        else if(methodName.equals("js_setAppInviteOneLink"))
        {
            setAppInviteOneLink(jsonStr);
            return true;
        }
        else if(methodName.equals("js_trackLocation"))
        {
            // optDouble gives NaN for a missing or non-numeric key, and that value is passed
            // through to logLocation.
            trackLocation(jo.optDouble("latitude"),jo.optDouble("longitude"));
            return true;
        }
        // Any other method name returns false, marking the call as not handled here.
        return false;
    }

    @Override
    public void onPause(){
        AppsFlyerLib.getInstance().onPause(mActivity);
    }

    public static void setPhoneNumber(String phone) {
        AppsFlyerLib.getInstance().setPhoneNumber(phone);
    }

    public static void setEmail(String email){
        AppsFlyerLib.getInstance().setUserEmails(email);
    }

    public static void setCurrencyCode(String currency){
        AppsFlyerLib.getInstance().setCurrencyCode(currency);
    }

    public static void setCustomerUserId(String gid){
        AppsFlyerLib.getInstance().setCustomerUserId(gid);
    }

    public static void setAppInviteOneLink(String link){
        AppsFlyerLib.getInstance().setAppInviteOneLink(link);
    }

    public static void trackLocation(double latitude, double longitude){
        // Uses the application context of the activity stored by init, so init must have run.
        AppsFlyerLib.getInstance().logLocation(mActivity.getApplicationContext(), latitude, longitude);
    }

    public static void trackEvent(String event_Name,String eventValues){
        // Each top-level key of the values object becomes a map entry with its parsed value; for
        // {"level":3,"mode":"hard"} the map holds level=3 and mode=hard. If parsing fails, the
        // error is logged and the event is still sent with whatever entries were already added.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        try {
            JSONObject obj = new JSONObject(eventValues);
            Iterator<String> iterator = obj.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                eventValue.put(key,obj.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppsFlyerLib.getInstance().logEvent(
                mActivity.getApplicationContext(),
                event_Name,
                eventValue);
    }
}
