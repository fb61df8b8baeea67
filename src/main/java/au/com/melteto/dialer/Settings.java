/*
 * Shows the preference screen from R.xml.settings and keeps a binding to the SIP service for the
 * activity's lifetime. Each time the screen is left, onPause asks the service to register again so
 * edited account values take effect; a pause before the binding connects sends nothing.
 */
package au.com.melteto.dialer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceActivity;
import android.util.Log;

import au.com.melteto.R;
import au.com.melteto.service.IPJSIPService;

public class Settings extends PreferenceActivity {

    private static final String TAG = "Settings";

    private IPJSIPService mService;

    private ServiceConnection mConn = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            // Cleared on disconnect so onPause skips the remote call rather than using a dead
            // binder.
            mService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IPJSIPService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // Bound through the application context with the package set explicitly; onDestroy unbinds
        // through the same context, as it must.
        getApplicationContext().bindService(
                new Intent(IPJSIPService.class.getName()).setPackage(getPackageName()), mConn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mService != null) {
                mService.register();
            }
        } catch (RemoteException e) {
            // A failed re-registration is only logged; the pause itself goes on.
            Log.e(TAG, "Cannot register: remote exception");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplicationContext().unbindService(mConn);
    }
}
