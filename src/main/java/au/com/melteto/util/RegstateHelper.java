/*
 * Records from registration-state broadcasts whether the account is registered, in a static flag
 * other code reads, and shows the not-registered toast.
 */
package au.com.melteto.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import au.com.melteto.R;
import au.com.melteto.service.PJSIPCallbacks;

public class RegstateHelper extends BroadcastReceiver {
	private static boolean sIsRegistered;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each broadcast overwrites the flag: only status 200 counts as registered, and a missing
		// extra reads as 0, so false.
		sIsRegistered = intent.getIntExtra(PJSIPCallbacks.EXTRA_REGSTATE, 0) == 200;
	}

	public static boolean getIsRegistered() {
		return sIsRegistered;
	}

	public static void showErrorToast(Context context) {
		Toast.makeText(context, R.string.not_registered_error, Toast.LENGTH_LONG).show();
	}
}
