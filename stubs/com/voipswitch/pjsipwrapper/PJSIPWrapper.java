/*
 * Stand-in for the native PJSIP library and the SIP server behind it, which can't be had here: it reports
 * what follows from the app's requests as PJSIPCallbacks' broadcasts, echoes audio, and logs the rest.
 */
package com.voipswitch.pjsipwrapper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import au.com.melteto.service.PJSIPCallbacks;

public class PJSIPWrapper {
	private static Context sContext;
	private static int sNextId;
	private static short[] sEcho = new short[0];

	public static void setContext(Context context) {
		sContext = context;
	}

	public static int init() {
		return 0;
	}

	public static int main() {
		return 0;
	}

	public static int shutdown() {
		return 0;
	}

	public static boolean isTunnelEnabled() {
		return Boolean.getBoolean("pjsip.tunnel");
	}

	public static int registerAccount(String userUri, String regUri, String realm, String userName,
			String password, String proxy, boolean register) {
		log("REGISTER " + userUri, regUri);
		// The status comes only from whether the user name or password is empty, and no REGISTER
		// is sent; with a real SIP stack, the registrar's reply decides it.
		int status = TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) ? 401 : 200;
		sContext.sendBroadcast(new Intent(PJSIPCallbacks.INTENT_REGSTATE_CHANGED).putExtra(PJSIPCallbacks.EXTRA_REGSTATE, status));
		return sNextId++;
	}

	public static int makeCall(int accountId, String uri) {
		log("INVITE", uri);
		callstate(sNextId, 1, 0);
		return sNextId++;
	}

	public static int answerCall(int callId, int code) {
		log("SIP " + code, "call " + callId);
		callstate(callId, code == 200 ? 5 : 6, code);
		return 0;
	}

	public static int releaseCall(int callId) {
		log("BYE", "call " + callId);
		callstate(callId, 6, 200);
		return 0;
	}

	public static void transferCall(int callId, String uri) {
		log("REFER call " + callId, uri);
		callstate(callId, 6, 200);
	}

	public static void transferCalls(int srcCallId, int destCallId) {
		log("REFER call " + srcCallId + " with Replaces", "call " + destCallId);
		callstate(srcCallId, 6, 200);
		callstate(destCallId, 6, 200);
	}

	public static void sendAudio(short[] buffer, int count) {
		sEcho = java.util.Arrays.copyOf(buffer, Math.max(count, 0));
	}

	public static void receiveAudio(short[] buffer, int count) {
		// This returns the last buffer passed to sendAudio, not audio from the far end, and leaves
		// any slots past that buffer's length unchanged.
		System.arraycopy(sEcho, 0, buffer, 0, Math.min(count, sEcho.length));
	}

	public static void setUserAgent(String userAgent) {
		log("User-Agent " + userAgent, "all");
	}

	public static void setCodecPriority(String codec, int priority) {
		log("codec " + codec + " priority " + priority, "SDP");
	}

	public static void removeAccounts() {
		log("REGISTER expires 0", "all");
	}

	public static void setTunnelPort(int port) {
		log("tunnel port " + port, "tunnel");
	}

	public static void setTunnelIP(String ip) {
		log("tunnel address " + ip, "tunnel");
	}

	public static void setCallHold(int callId, boolean hold) {
		log(hold ? "re-INVITE sendonly" : "re-INVITE sendrecv", "call " + callId);
	}

	public static void makeConference(int destCallId) {
		log("conference join", "call " + destCallId);
	}

	public static void sendDTMF(int callId, String digits) {
		log("DTMF " + digits, "call " + callId);
	}

	public static void sendSMS(int accountId, String text, String uri, String from, String contactId) {
		log("MESSAGE from " + from + ": " + text, uri);
	}

	private static void log(String what, String to) {
		Log.i("PJSIPWrapper", what + " -> " + to);
	}

	private static void callstate(int callId, int state, int status) {
		sContext.sendBroadcast(new Intent(PJSIPCallbacks.INTENT_CALLSTATE_CHANGED).putExtra(PJSIPCallbacks.EXTRA_CALL_ID,
				callId).putExtra(PJSIPCallbacks.EXTRA_CALLSTATE, state).putExtra(PJSIPCallbacks.EXTRA_STATUS, status));
	}
}
