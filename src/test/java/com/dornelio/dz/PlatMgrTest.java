/*
 * Checks PlatMgr's dispatch: a call reaching a plug-in's handler, and listeners running in order
 * until one returns true.
 */
package com.dornelio.dz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bk.lib.mgr_plat.PlatMgr;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlatMgrTest extends ScriptTest {
    @Test
    public void scriptCallIsAnsweredThroughTheBridgeByAPlugin() {
        start();
        // A plug-in other than PlatMgr answers, and org.json escapes the slashes in the file name.
        call("js_playRecordVoice", "{\"callbackIdx\":5,\"jsonStr\":\"/no/such.amr\"}");
        assertEquals(List.of("5\t{\"state\":0,\"fileName\":\"\\/no\\/such.amr\",\"msg\":\"play error\"}"), replies);
    }

    @Test
    public void callGoesToListenersInTurnUntilOneTakesIt() {
        start();
        List<String> seen = new ArrayList<>();
        // List.add returns true, so this listener takes js_mine and passes anything else on, while
        // the second takes everything.
        PlatMgr.addScriptListener((method, json) -> seen.add("first " + method) && method.equals("js_mine"));
        PlatMgr.addScriptListener((method, json) -> seen.add("second " + method));
        call("js_mine", "{}");
        call("js_nobodys", "{}");
        assertEquals(List.of("first js_mine", "first js_nobodys", "second js_nobodys"), seen);
        assertTrue(replies.isEmpty());

        assertTrue(PlatMgr._checkStringIsJson("{\"a\":1}"));
        // A bare number is not a JSON object.
        assertFalse(PlatMgr._checkStringIsJson("12"));
    }
}
