// Stand-in for the SFU client library's entry point (native core not served): there is nothing to load in plain Java.
package org.zendanex.droid;

import android.content.Context;

public class ZendanexClient {
    public static void initialize(Context context) {
        Logger.d("ZendanexClient", "initialize " + context.getPackageName());
    }
}
