package au.com.melteto.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationHelper {
	private Context mContext;
	private NotificationManager mManager;
	private int mId;
	private int mIcon;
	private int mTicker;
	private Intent mIntent;

	public NotificationHelper(Context context, int id, int icon, int ticker, Intent intent) {
		mContext = context;
		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mId = id;
		mIcon = icon;
		mTicker = ticker;
		mIntent = intent;
	}

	public void show(String title, String text) {
		Notification notification = new Notification.Builder(mContext).setSmallIcon(mIcon)
				.setTicker(mContext.getText(mTicker)).setContentTitle(title).setContentText(text)
				.setContentIntent(PendingIntent.getActivity(mContext, mId, mIntent, 0)).setOngoing(true).build();
		mManager.notify(mId, notification);
	}

	public void hide() {
		mManager.cancel(mId);
	}
}
