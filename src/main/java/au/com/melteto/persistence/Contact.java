/*
 * Finds the address-book entry for a phone number through the contacts provider's phone lookup,
 * keeping its id and display name, and loads the contact's photo when asked.
 */
package au.com.melteto.persistence;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

public class Contact {
	private Context mContext;
	private long mId;
	private String mName;

	private Contact(Context context, long id, String name) {
		mContext = context;
		mId = id;
		mName = name;
	}

	/** The contact with this number, or null when the address book has none. */
	public static Contact lookup(Context context, String number) {
		// The number is URI-encoded so characters such as "+" or spaces stay inside one path
		// segment.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// With several matches only the first row is used; an empty result gives null.
			return cursor.moveToFirst() ? new Contact(context, cursor.getLong(0), cursor.getString(1)) : null;
		} finally {
			// Closed in finally, so the cursor is released even when reading a column throws.
			cursor.close();
		}
	}

	public String getName() {
		return mName;
	}

	public Bitmap getImage() {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mId);
		// Opens the stream anew on each call; null means the contact has no photo, and undecodable
		// data makes decodeStream return null.
		InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), uri);
		return photo == null ? null : BitmapFactory.decodeStream(photo);
	}
}
