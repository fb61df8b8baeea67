/*
 * Holds the broadcast action names for call-state, registration-state, command and message events.
 * It also holds the extra keys that carry their fields, such as call id, state, URI, sender
 * number, status and date. Senders and receivers must use these same strings to match.
 */
package au.com.melteto.service;

public class PJSIPCallbacks {
	public static final String INTENT_CALLSTATE_CHANGED = "au.com.melteto.CALLSTATE_CHANGED";
	public static final String INTENT_REGSTATE_CHANGED = "au.com.melteto.REGSTATE_CHANGED";
	public static final String INTENT_SIPLINK_COMMAND_RECEIVED = "au.com.melteto.SIPLINK_COMMAND_RECEIVED";
	public static final String INTENT_MESSAGE_RECEIVED = "au.com.melteto.MESSAGE_RECEIVED";

	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String EXTRA_CALLSTATE = "EXTRA_CALLSTATE";
	public static final String EXTRA_URI = "EXTRA_URI";
	public static final String EXTRA_FROM_NUMBER = "EXTRA_FROM_NUMBER";
	public static final String EXTRA_REGSTATE = "EXTRA_REGSTATE";
	public static final String EXTRA_COMMAND = "EXTRA_COMMAND";
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	public static final String EXTRA_STATUS = "EXTRA_STATUS";
	public static final String EXTRA_STATUS_INFO = "EXTRA_STATUS_INFO";
	public static final String EXTRA_DATE = "EXTRA_DATE";
}
