package com.talvenex.library.device;

public class BootCompletedPermission extends Permission {

    public BootCompletedPermission() {
        super(false);
    }

    @Override
    public String getPermissionName() {
        return "android.permission.RECEIVE_BOOT_COMPLETED";
    }

    /**
     * Each time an activity attaches, request() runs, but only while the permission is missing.
     */
    @Override
    protected void onActivityAttached() {
        if (!isGranted(null))
            request();
    }
}
