/*
 * Ties the plug-ins to the activity's lifecycle by forwarding creation, pause and activity results
 * to each plug-in in array order. Each plug-in gets the Activity itself as its Context, and
 * PlatMgr's cast to Activity depends on that.
 */
package com.dornelio.dz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bk.lib.ify_recorder.IfyRecorder;
import com.bk.lib.mgr_plat.PlatMgr;
import com.bk.lib.mgr_plat.permission.PermissionUtil;
import com.cocos.service.SDKWrapper;
import com.syrarex.plugin.appsflyer.appsflyer_util;

/**
 * The launcher activity: creates the plug-ins, inits each with itself and hands each its lifecycle.
 */
public class AppActivity extends Activity {
    /**
     * PlatMgr comes first, so its bridge callback and its own listener are in place before the
     * other plug-ins initialize.
     */
    private final SDKWrapper.SDKInterface[] mPlugins = {
            new PlatMgr(), new PermissionUtil(), new IfyRecorder(), new appsflyer_util() };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (SDKWrapper.SDKInterface plugin : mPlugins) {
            plugin.init(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (SDKWrapper.SDKInterface plugin : mPlugins) {
            plugin.onPause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to all plug-ins; nothing here filters by request code.
        super.onActivityResult(requestCode, resultCode, data);
        for (SDKWrapper.SDKInterface plugin : mPlugins) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }
}
