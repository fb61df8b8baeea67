/*
 * Bundles four text views, three image views and three icon drawables as public fields with no
 * logic, so callers fill and read them directly.
 */
package au.com.melteto.persistence;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Class to provide easy access to added controls.
 */
public class ViewHolder {
	public TextView date;
	public TextView duration;
	public TextView number;
	public TextView numberDescLabel;
	public ImageView logIcon;
	public ImageView sendBtn;
	public ImageView previewBtn;
	public Drawable outgoingIcon;
	public Drawable incomingIcon;
	public Drawable missedIcon;
}
