/*
 * Reports whether the device runs API level 5 or later.
 */
package au.com.melteto.util;

import android.os.Build;

public class VersionManager {
	public static boolean isAndroid2() {
		return Build.VERSION.SDK_INT >= 5;
	}
}
