/*
 * Flattens one speech-recognition result into plain text, keeping the order of its word slots and
 * dropping every candidate but the first.
 */
package com.bk.lib.ify_recorder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * The text of one dictation result: the word of each "ws" entry's first candidate, joined.
     * For example {"sn":2,"ws":[{"cw":[{"w":"hello"}]},{"cw":[{"w":" world"}]}]} gives "hello world".
     */
    public static String parseIatResult(String json) throws JSONException {
        StringBuilder text = new StringBuilder();
        JSONArray words = new JSONObject(json).getJSONArray("ws");
        for (int i = 0; i < words.length(); i++) {
            // An empty ws array gives an empty string; a missing key or an empty cw array throws
            // JSONException to the caller.
            text.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
        }
        return text.toString();
    }
}
