// Stand-in for the permissions helper library's callback (library not served).
package com.nabinbhandari.android.permissions;

public abstract class PermissionHandler {
    public abstract void onGranted();
}
