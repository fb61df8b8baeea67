/*
 * Android service that owns the SIP stack's lifetime. onCreate sets the context, initializes and
 * registers, logging each failure and carrying on, so register is still tried after a failed init.
 * It also opens a TCP socket held for the service's life. onDestroy shuts the stack down and
 * closes that socket, and binding returns a PJSIPServiceBinder.
 */
package au.com.melteto.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class PJSIPService extends Service {
	private static final String TAG = "PJSIPService";

	private final PJSIPServiceBinder mBinder = new PJSIPServiceBinder();
	private Socket mKeepAliveSocket;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i(TAG, "Creating PJSIPService...");
		
		PJSIPManager.setContext(this);
		try {
			PJSIPManager.initialize();
		} catch (PJSIPException e) {
			Log.e(TAG, e.getMessage());
		}
		
		try {
			PJSIPManager.register();
		} catch (PJSIPException e) {
			Log.e(TAG, e.getMessage());
		} 

		// Open socket to google.com:80 to keep internet connection
		try {
			// The host comes from the keepalive.host system property, defaulting to google.com, on
			// port 80; any failure leaves the socket null.
			mKeepAliveSocket = new Socket(System.getProperty("keepalive.host", "google.com"), 80);
		} catch (UnknownHostException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i(TAG, "Destroying PJSIPService...");
		
		try {
			PJSIPManager.shutdown();
		} catch (PJSIPException e) {
			Log.e(TAG, e.getMessage());
		}

		// Close connection to google.com:80
		try {
			// Null when the connection failed in onCreate.
			if (mKeepAliveSocket != null) {
				mKeepAliveSocket.close();
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
}
