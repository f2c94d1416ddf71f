/*
 * Registers, once when the application class is loaded, each runtime permission the app can
 * request, together with the string resources that describe what that permission enables.
 */
package com.talvenex.auto.brightness;

import android.app.Application;

import com.talvenex.library.device.BootCompletedPermission;
import com.talvenex.library.device.OverlayPermission;
import com.talvenex.library.device.Permission;
import com.talvenex.library.device.UsageStatsPermission;
import com.talvenex.library.device.WriteSettingsPermission;

public class VABApp extends Application {
	static {
		// Because registration sits in a static block, it runs before any instance of the
		// application exists and happens only once per process.
		Permission.register(new WriteSettingsPermission(true),new Integer[]{R.string.de_activate_system_auto_brightness,R.string.optionally_adjust_system_brightness,R.string.support_devices_boost_brightness});
		Permission.register(new OverlayPermission(false),new Integer[]{R.string.adjust_screen_brightness,R.string.detect_screen_touches_for_steady_screen_functionality,R.string.enable_superdim_functionality});
		Permission.register(new BootCompletedPermission(),new Integer[]{R.string.automatically_start_on_boot});
		Permission.register(new CameraSensor.CameraPermissionGate(),new Integer[]{R.string.use_cameras_permission});
		Permission.register(new UsageStatsPermission(),new Integer[]{R.string.detect_top_running_app_permission,R.string.disable_for_system_apps_permission,R.string.differently_handle_apps_permission});
	}
}
