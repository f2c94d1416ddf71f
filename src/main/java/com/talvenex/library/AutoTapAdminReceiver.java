package com.talvenex.library;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component that kiosk mode names when it asks for lock task.
 */
public class AutoTapAdminReceiver extends DeviceAdminReceiver {
}
