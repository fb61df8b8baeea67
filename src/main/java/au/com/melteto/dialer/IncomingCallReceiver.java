/*
 * Opens the call screen when a call-state broadcast reports state 2, the incoming state, and
 * passes every extra of the broadcast on to it; other states are ignored.
 */
package au.com.melteto.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.melteto.service.PJSIPCallbacks;

public class IncomingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(PJSIPCallbacks.EXTRA_CALLSTATE, 0) == 2) {
            Intent call = new Intent(context, Calling.class).putExtras(intent);
            // A receiver's context is not an activity, so NEW_TASK is needed to start one;
            // REORDER_TO_FRONT brings an already running call screen forward.
            call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(call);
        }
    }
}
