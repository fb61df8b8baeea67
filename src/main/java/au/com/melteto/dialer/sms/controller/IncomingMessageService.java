/*
 * Keeps a receiver for incoming text-message broadcasts registered for the service's whole life
 * and shows each message as its own notification, titled with the sender's number and opening Main
 * when tapped. The service cannot be bound; it only needs to be started for messages to appear.
 */
package au.com.melteto.dialer.sms.controller;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import au.com.melteto.R;
import au.com.melteto.dialer.Main;
import au.com.melteto.service.PJSIPCallbacks;
import au.com.melteto.util.NotificationHelper;

public class IncomingMessageService extends Service {

    /**
     * Used as the notification id and pre-incremented, so ids start at 1 and each message gets a
     * new one instead of replacing the last.
     */
    private int mCount = 0;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationHelper helper = new NotificationHelper(context, ++mCount, R.drawable.icon,
                    R.string.message_notification_ticker, new Intent(context, Main.class));
            helper.show(intent.getStringExtra(PJSIPCallbacks.EXTRA_FROM_NUMBER), intent
                    .getStringExtra(PJSIPCallbacks.EXTRA_MESSAGE));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and removed in onDestroy, so after the service stops, messages are no
        // longer shown.
        registerReceiver(mMessageReceiver, new IntentFilter(PJSIPCallbacks.INTENT_MESSAGE_RECEIVED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
