// Stand-in for the game engine's bridge between its script and Java (the engine can't run here).
// Java registers the callback that receives (methodName, jsonStr) from the script and answers with
// sendToScript; whoever plays the script (the start command, a test) calls callByScript and reads
// the replies through its own callback.
package com.cocos.lib;

public final class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static ICallback javaSide;
    private static ICallback scriptSide;

    private JsbBridge() { }

    /** Java's side: receives the script's calls. */
    public static void setCallback(ICallback callback) {
        javaSide = callback;
    }

    /** Java's side: hands (callbackIdx, text) to the script. */
    public static void sendToScript(String arg0, String arg1) {
        if (scriptSide != null) {
            scriptSide.onScript(arg0, arg1);
        }
    }

    /** The script's side: receives what Java sends. */
    public static void setScriptCallback(ICallback callback) {
        scriptSide = callback;
    }

    /** The script's side: a call into Java. */
    public static void callByScript(String arg0, String arg1) {
        if (javaSide != null) {
            javaSide.onScript(arg0, arg1);
        }
    }
}
