/*
 * Builds one ongoing notification under a fixed id that opens a given intent, then posts it with a
 * title and text or cancels it.
 */
package au.com.melteto.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationHelper {
	private NotificationManager mManager;
	private int mId;
	private Notification.Builder mBuilder;

	public NotificationHelper(Context context, int id, int icon, int ticker, Intent intent) {
		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mId = id;
		// The id is also the PendingIntent request code, so helpers with different ids keep
		// separate pending intents; being ongoing, only hide removes it.
		mBuilder = new Notification.Builder(context).setSmallIcon(icon).setTicker(context.getText(ticker))
				.setContentIntent(PendingIntent.getActivity(context, id, intent, 0)).setOngoing(true);
	}

	public void show(String title, String text) {
		// The builder is reused, so each show replaces the title and text of the same
		// notification.
		mManager.notify(mId, mBuilder.setContentTitle(title).setContentText(text).build());
	}

	public void hide() {
		mManager.cancel(mId);
	}
}
