/*
 * Reads the account and dialer options from the default shared preferences, with a fallback value
 * for each missing key.
 */
package au.com.melteto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsManager {
	private SharedPreferences mPrefs;

	public SettingsManager(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getServer() {
		return mPrefs.getString("server", "");
	}

	public String getUserName() {
		return mPrefs.getString("username", "");
	}

	public String getPassword() {
		return mPrefs.getString("password", "");
	}

	public String getSipPort() {
		// Returned as a string, unlike the tunnel port.
		return mPrefs.getString("sip_port", "5060");
	}

	public int getTunnelPort() {
		// Parsed on every call; a stored value that is not an integer throws
		// NumberFormatException.
		return Integer.parseInt(mPrefs.getString("tunnel_port", "443"));
	}

	public boolean getIsKeyVibrationEnabled() {
		return mPrefs.getBoolean("key_vibration", true);
	}
}
