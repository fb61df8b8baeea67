/*
 * Turns the ordered codec names in R.array.codecs into numeric priorities, highest for the first
 * name.
 */
package au.com.melteto.util;

import android.content.Context;

import au.com.melteto.R;

import java.util.Hashtable;

public class CodecsManager {
	private String[] mCodecs;

	public CodecsManager(Context context) {
		mCodecs = context.getResources().getStringArray(R.array.codecs);
	}

	public Hashtable<String, Integer> getPriorities() {
		Hashtable<String, Integer> priorities = new Hashtable<String, Integer>();
		for (int i = 0; i < mCodecs.length; i++) {
			// With four names, the first gets 4 and the last 1; a repeated name keeps the later,
			// lower value.
			priorities.put(mCodecs[i], mCodecs.length - i);
		}
		return priorities;
	}
}
