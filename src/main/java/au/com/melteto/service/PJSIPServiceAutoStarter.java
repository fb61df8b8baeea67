/*
 * Broadcast receiver that, on each broadcast it receives, starts the service answering the
 * IPJSIPService action, restricted to this package, and also IncomingMessageService.
 */
package au.com.melteto.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import au.com.melteto.dialer.sms.controller.IncomingMessageService;

public class PJSIPServiceAutoStarter extends BroadcastReceiver {
	private static final String TAG = "PJSIPServiceAutoStarter";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Starting PJSIPService...");
		context.startService(new Intent(IPJSIPService.class.getName()).setPackage(context.getPackageName()));
		context.startService(new Intent(context, IncomingMessageService.class));
	}
}
