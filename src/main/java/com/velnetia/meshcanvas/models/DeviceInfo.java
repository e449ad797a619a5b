/*
 * Collects display and device facts into static fields that other code reads once getDeviceInfo
 * has run; until then they hold defaults such as null and 0. The method writes page width and
 * height into DimensionInfo.layout, falling back to the activity's default display when the
 * metrics report a zero size. It then trims the height by the status bar on notched devices at SDK
 * 27 or lower, and restores the navigation bar height for one manufacturer when a gesture setting
 * is on. It also records the status-bar height, Android ID, build strings, SDK level and total
 * RAM, and sets AppInfo.noMetaReader.
 */
package com.velnetia.meshcanvas.models;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import com.velnetia.meshcanvas.Main;

public class DeviceInfo {
	public static String platform = "android";
	public static float displayDensity;
	public static int barheight;
	public static String uniqueID;
	public static String manufacturer;
	public static String brand;
	public static String model;
	public static String ID;
	public static String system;
	public static String systemVersion;
	public static int sdkVersion;
	public static long RAMSize;
	
	public static void getDeviceInfo(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		displayDensity = dm.density;
		// Both page sizes are reassigned on each call, so the height adjustments below start
		// afresh each time and do not pile up across calls.
		DimensionInfo.layout.pageWidth = dm.widthPixels;
		DimensionInfo.layout.pageHeight = dm.heightPixels;
		if (DimensionInfo.layout.pageWidth == 0 || DimensionInfo.layout.pageHeight == 0) {//确保100%获取宽高
			// Needs Main.mActivity to be set; this path runs only when the metrics report a zero
			// width or height.
			Display d = Main.mActivity.getWindowManager().getDefaultDisplay();
			Point p = new Point();
			d.getSize(p);
			DimensionInfo.layout.pageWidth = p.x;
			DimensionInfo.layout.pageHeight = p.y;
            if (displayDensity == 0) displayDensity = 1;
		}
		Resources res = context.getResources();
		int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
		// If the resource is missing, barheight keeps its earlier value, which is 0 before any
		// assignment.
		if (resourceId > 0) {
			barheight = res.getDimensionPixelSize(resourceId);
		}

		uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		manufacturer = Build.MANUFACTURER;
		AppInfo.noMetaReader = manufacturer.equalsIgnoreCase("xiaomi") || manufacturer.equalsIgnoreCase("asus") || manufacturer.equalsIgnoreCase("huawei");//小米/华硕/华为 不支持读取metadata
		brand = Build.BRAND;
		model = Build.MODEL;

		// Runs after barheight is read, so the subtraction uses the resolved status-bar height.
		if (AppInfo.isNotch && Build.VERSION.SDK_INT <= 27) {//9.0以下 若所有信息展示不全，需手动缩放展示区，否则系统会自动留白状态栏。
			DimensionInfo.layout.pageHeight -= barheight;
		}
		//获取底部自带navBar的高度（非沉浸）
		int navgationBarHeight = 0;
		int rid = res.getIdentifier("navigation_bar_height", "dimen", "android");
		// If the resource is missing, navgationBarHeight stays 0 and the addition below leaves the
		// height unchanged.
		if (rid > 0) {
			navgationBarHeight = res.getDimensionPixelSize(rid);
		}
		if (manufacturer.equalsIgnoreCase("xiaomi")) {
			final boolean menuKeyFlag = Settings.Global.getInt(context.getContentResolver(), "force_fsg_nav_bar", 0) != 0;
			if (menuKeyFlag) DimensionInfo.layout.pageHeight += navgationBarHeight;//开启后，window的height被切掉了navBar高度，需要加回来（view的height没变）
		}

		ID = Build.BOARD;
		system = "Android";
		systemVersion = Build.VERSION.RELEASE;
		sdkVersion = Build.VERSION.SDK_INT;

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Fills info in place, so totalMem can only be read after this call.
        am.getMemoryInfo(info);
        // totalMem is the total RAM available to the kernel, in bytes.
        RAMSize = info.totalMem;
	}
}
