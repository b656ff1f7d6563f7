// Replacement for the permissions helper library (library not served): calls onGranted at once when every
// permission is granted. Otherwise a fragment without a view, added to the activity, asks for the missing ones
// and calls onGranted once the answer grants them all; a refusal calls nothing.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Permissions {
    private static final int REQUEST_CODE = 6739;

    /**
     * This stub never uses the rationale or the options. The library shows them in its rationale
     * and settings dialogs.
     */
    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (missing.isEmpty()) {
            handler.onGranted();
        } else if (context instanceof Activity activity) {
            Request request = new Request();
            request.missing = missing.toArray(new String[0]);
            request.handler = handler;
            activity.getFragmentManager().beginTransaction().add(request, null).commitNow();
        }
    }

    /** Asks for the missing permissions once added, and hands a granting answer to the handler. */
    public static class Request extends Fragment {
        String[] missing;
        PermissionHandler handler;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(missing, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commit();
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
            if (granted) handler.onGranted();
        }
    }

    public static class Options {
        String rationaleDialogTitle;
        String settingsDialogTitle;

        public Options setRationaleDialogTitle(String title) {
            rationaleDialogTitle = title;
            return this;
        }

        public Options setSettingsDialogTitle(String title) {
            settingsDialogTitle = title;
            return this;
        }
    }
}
