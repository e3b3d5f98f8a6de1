/*
 * Reads this app's version name and version code from the package manager, using the application
 * context captured when the class loads.
 */
package jp.lanmezo.coordisnap.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;

public class PackageUtil {
	
	private static final Context CTX = Application.getContext();
	
	public static String getVersionName() {
		PackageInfo packageInfo = getPackageInfo();
		// If the package info cannot be read, the name falls back to the version_not_found string,
		// and the code below falls back to 0.
		String versionName = (packageInfo != null) ? packageInfo.versionName : CTX.getString(R.string.version_not_found);
		return versionName;
	}
	public static int getVersionCode() {
		PackageInfo packageInfo = getPackageInfo();
		int versionCode = (packageInfo != null) ? packageInfo.versionCode : 0;
		return versionCode;
	}
	
	private static PackageInfo getPackageInfo() {
		PackageManager packageManager = CTX.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			// Looks up the app's own package; a NameNotFoundException is logged and becomes a null
			// result, which both getters handle.
			packageInfo = packageManager.getPackageInfo(CTX.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			GLog.e("", "not get package info", e);
		}
		return packageInfo;
	}
}
