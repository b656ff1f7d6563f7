/*
 * Checks that the room bridge and the cast bridge each report init once with the same initOK
 * message. It also checks testAdd's fixed result and a system property lookup that must match the
 * SDK level.
 */
package org.zendanex.droid.demo;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;

public class BridgeTest extends UnityHost {
    @Test
    public void bothBridgesAnswerInit() {
        room();
        cast();
        assertEquals(2, inited.size());
        for (String msg : inited) assertEquals("{\"action\":\"init\",\"data\":\"initOK\"}", msg);
    }

    @Test
    public void testAddAndSystemProperty() {
        assertEquals(160, room().testAdd());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), cast().getSysName("ro.build.version.sdk"));
    }
}
