/*
 * Parses a rate reply of the form destination;rate;duration into its three fields.
 */
package au.com.melteto.util;

public class RateInfo {
	private String[] mFields;

	private RateInfo(String[] fields) {
		mFields = fields;
	}

	/** Null when the info is not three fields. */
	public static RateInfo buildRateInfo(String info) {
		// Limit -1 keeps trailing empty fields: "a;b;" gives three fields with an empty duration,
		// not two.
		String[] fields = info.split(";", -1);
		return fields.length == 3 ? new RateInfo(fields) : null;
	}

	public String getDestination() {
		return mFields[0];
	}

	public String getRate() {
		return mFields[1];
	}

	public String getDuration() {
		return mFields[2];
	}
}
