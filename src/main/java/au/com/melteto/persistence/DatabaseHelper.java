/*
 * Keeps one process-wide SQLite helper for the calls table, created by init, and offers static
 * insert and query methods on it. init must run before addCall or getCalls, or sInstance is still
 * null.
 */
package au.com.melteto.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static DatabaseHelper sInstance;
	private static Context sContext;

	private DatabaseHelper(Context context) {
		super(context, "melteto.db", null, 1);
	}

	public static void init(Context context) {
		// The same context again keeps the helper; a different one replaces it.
		if (sContext != context) {
			sContext = context;
			sInstance = new DatabaseHelper(context);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters: Main reads rows by position, from 0 _id to 4 type.
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER, type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * date is epoch milliseconds, duration is seconds and type is a CallLog.Calls type.
	 */
	public static void addCall(String number, long date, long duration, int type) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("date", date);
		values.put("duration", duration);
		values.put("type", type);
		sInstance.getWritableDatabase().insert("calls", null, values);
	}

	public static Cursor getCalls() {
		// Newest date first; equal dates fall back to the later-inserted row first.
		return sInstance.getReadableDatabase().query("calls", null, null, null, null, null, "date DESC, _id DESC");
	}
}
