// Stand-in for the game engine's SDKWrapper (the engine can't run here): only SDKInterface, the
// shape of a plug-in that the app's activity hands its lifecycle to.
package com.cocos.service;

import android.content.Context;
import android.content.Intent;

public final class SDKWrapper {
    private SDKWrapper() { }

    public interface SDKInterface {
        default void init(Context context) { }

        default void onPause() { }

        default void onActivityResult(int requestCode, int resultCode, Intent data) { }
    }
}
