/*
 * Wraps the native PJSIP wrapper as static calls that share account, server, user and port state.
 * setContext must come first, then initialize, then register. register reads settings, sets codec
 * priorities and stores the account id and address parts that buildURI and buildSIPLinkUserURI
 * use. Call, message and command methods build SIP URIs from that state. Accepting or placing a
 * call also sets the playback volume and starts media in PJSIPAudio. Failures reported by nonzero
 * or negative native results become PJSIPException.
 */
package au.com.melteto.service;

import android.content.Context;

import au.com.melteto.R;
import au.com.melteto.util.CodecsManager;
import au.com.melteto.util.SettingsManager;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Map;

public class PJSIPManager {
	/**
	 * -1 means no account yet; makeCall refuses any negative value, including a failed
	 * registration.
	 */
	private static int sAccountId = -1;
	private static Context sContext;
	/**
	 * Passed as the contact id when command messages are sent.
	 */
	private static String sCommandCallId;

	/**
	 * Filled by registerAccount; until then URIs built from them contain "null".
	 */
	private static String sServer;
	private static String sUserName;
	private static String sPort;

	public static void setContext(Context context) {
		sContext = context;
		PJSIPWrapper.setContext(context);
	}

	public static void setCommandCallId(String callId) {
		sCommandCallId = callId;
	}

	public static void initialize() throws PJSIPException {
		// Needs setContext first, since sContext supplies the user agent name.
		PJSIPWrapper.setUserAgent(sContext.getString(R.string.app_name));
		if (PJSIPWrapper.init() != 0) {
			throw new PJSIPException("Failed to initialize PJSIP.");
		}
		
		if (PJSIPWrapper.main() != 0) {
			throw new PJSIPException("Failed to start PJSUA.");
		}
	}

	public static void shutdown() throws PJSIPException {
		if (PJSIPWrapper.shutdown() != 0) {
			throw new PJSIPException("Cannot shut down PJSIP.");
		}
	}

	public static void register() throws PJSIPException {
		// Removes the previous accounts on re-registration so that only the new one remains.
		if (sAccountId != -1) {
			PJSIPWrapper.removeAccounts();
		}
		initCodecs();
		
		sAccountId = registerAccount();
		
		if (sAccountId < 0) {
			throw new PJSIPException("Cannot register account.");
		}
	}

	public static int makeCall(String number) throws PJSIPException {
		if(sAccountId < 0) {
			throw new PJSIPException("No account registered.");
		}
		
		// Strips formatting before the URI is built, e.g. "+1 (555) 010-9999" becomes
		// "+15550109999".
		number = cleanupNumber(number);
		
		int callId = PJSIPWrapper.makeCall(sAccountId, buildURI(number));
		
		if(callId < 0) {
			throw new PJSIPException("Cannot make call.");
		}
		// Ringback volume 0.8 is set before media starts; acceptCall uses 0.4 instead.
		PJSIPAudio.enableRingbackMode();
		PJSIPAudio.startMedia();
		
		return callId;
	}

	public static void releaseCall(int id) throws PJSIPException {
		if(PJSIPWrapper.releaseCall(id) != 0) {
			throw new PJSIPException("Cannot release call.");
		}
	}
	
	public static void acceptCall(int id) throws PJSIPException {
		// Answers with SIP 200 OK, then switches to the in-call volume.
		answerCall(id, 200);
		PJSIPAudio.enableInCallMode();
		PJSIPAudio.startMedia();
	}
	
	public static void rejectCall(int id) throws PJSIPException {
		// Answers with SIP 486 Busy Here and starts no media.
		answerCall(id, 486);
	}
	
	public static void sendSMS(String text, String number) {
		sendSMS(text, number, null);
	}
	
	public static void sendDTMF(int callId, String digits) {
		PJSIPWrapper.sendDTMF(callId, digits);
	}
	
	public static void checkRate(String countryCode) {
		sendSiplinkCommand(String.format("SIPLINK_COMMAND : Check rate : %s", countryCode));
	}
	
	public static void checkSms() {
		sendSiplinkCommand("SIPLINK_COMMAND : Get SMS messages");
	}
	
	public static void setCallHold(int id, boolean hold) {
		PJSIPWrapper.setCallHold(id, hold);
	}
	
	public static void makeConference(int destCallId) {
		PJSIPWrapper.makeConference(destCallId);
	}
	
	public static void transferCall(int id, String number) {
		PJSIPWrapper.transferCall(id, buildURI(number));
	}
	
	public static void transferCalls(int srcCallId, int destCallId) {
		PJSIPWrapper.transferCalls(srcCallId, destCallId);
	}
	
	public static void stopMedia() {
		PJSIPAudio.stopMedia();
	}

	private static void answerCall(int id, int responseCode) throws PJSIPException {
		if(PJSIPWrapper.answerCall(id, responseCode) != 0) {
			throw new PJSIPException("Cannot answer call.");
		}
	}
	
	private static int registerAccount() throws PJSIPException {
		SettingsManager mgr = new SettingsManager(sContext);
		
		sServer = mgr.getServer();
		sUserName = mgr.getUserName();
		// Uses the tunnel port when the tunnel is on, otherwise the configured SIP port;
		// initTunnel later parses this string as an int.
		sPort = PJSIPWrapper.isTunnelEnabled() ? String.valueOf(mgr.getTunnelPort()) : mgr.getSipPort();

		String userUri = buildSIPLinkUserURI();
		// Registrar URI with host and port but no user, e.g. "sip:host:5060".
		String regUri = String.format("sip:%s:%s", sServer, sPort);
		
		if (PJSIPWrapper.isTunnelEnabled()) {
			initTunnel(mgr);
		}
		
		return PJSIPWrapper.registerAccount(userUri, regUri, "*", mgr.getUserName(), mgr.getPassword(), "", true);
	}
	
	private static void initCodecs() {
		Hashtable<String, Integer> priorities = new CodecsManager(sContext).getPriorities();
        for (Map.Entry<String, Integer> e : priorities.entrySet()) {
        	PJSIPWrapper.setCodecPriority(e.getKey(), e.getValue());
        }
        
	}
	
	private static void sendSiplinkCommand(String command) {
		// Commands travel as a message to the "voipswitch" user on the same server.
		sendSMS(command, "voipswitch", sCommandCallId);
	}
	
	private static void sendSMS(String text, String number, String contactId) {
		String callerId = buildSIPLinkUserURI();
		
		// Pads a one-character text with a space, so "1" is sent as "1 ".
		if(text.length() == 1) {
			text += " ";
		}
		PJSIPWrapper.sendSMS(sAccountId, text, buildURI(number), callerId, contactId);
	}

	private static String cleanupNumber(String number) {
			return number.replaceAll("[^0-9+*#]", "");
	}

	private static void initTunnel(SettingsManager mgr) throws PJSIPException {
		PJSIPWrapper.setTunnelPort(Integer.parseInt(sPort));
		try {
			// Resolves the server name to a numeric address for the tunnel; a lookup failure
			// becomes PJSIPException.
			PJSIPWrapper.setTunnelIP(InetAddress.getByName(mgr.getServer()).getHostAddress());
        } catch (UnknownHostException e) {
            throw new PJSIPException("Cannot resolve domain address.");
        }
	}
	
	private static String buildURI(String number) {
		// Number 123, server host and port 5060 give "sip:123@host:5060".
		return String.format("sip:%s@%s:%s", number, sServer, sPort);
	}

	private static String buildSIPLinkUserURI() {
		return String.format("sip:%s@%s", sUserName, sServer);
	}
}
