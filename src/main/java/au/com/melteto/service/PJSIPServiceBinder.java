/*
 * Implements the IPJSIPService interface by forwarding each call to PJSIPManager or PJSIPAudio.
 * PJSIPException is caught, logged and not rethrown, so remote callers never see those failures;
 * only makeCall signals one, through its return value. Methods without a try block pass any
 * runtime exception on unchanged.
 */
package au.com.melteto.service;

import android.os.RemoteException;
import android.util.Log;

public class PJSIPServiceBinder extends IPJSIPService.Stub {
	private static final String TAG = "PJSIPServiceBinder";

	public void acceptCall(int id) throws RemoteException {
		try {
			PJSIPManager.acceptCall(id);
		} catch (PJSIPException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public int makeCall(String number) throws RemoteException {
		// Stays -1 when makeCall throws, so callers test for a negative id.
		int callId = -1;
		try {
			callId = PJSIPManager.makeCall(number);
		} catch (PJSIPException e) {
			Log.e(TAG, e.getMessage());
		}
		
		return callId;
	}

	public void rejectCall(int id) throws RemoteException {
		try {
			PJSIPManager.rejectCall(id);
		} catch (PJSIPException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void releaseCall(int id) throws RemoteException {
		try {
			PJSIPManager.releaseCall(id);
		} catch (PJSIPException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void register() throws RemoteException {
		try {
			PJSIPManager.register();
		} catch (PJSIPException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void sendDTMF(int callId, String digits) throws RemoteException {
		PJSIPManager.sendDTMF(callId, digits);
	}
	
	public void sendSMS(String text, String number) throws RemoteException {
		PJSIPManager.sendSMS(text, number);
	}
	
	public void checkRate(String countryCode) throws RemoteException {
		PJSIPManager.checkRate(countryCode);
	}
	
	public void checkSms() throws RemoteException {
		PJSIPManager.checkSms();
	}

	public void setCallHold(int id, boolean hold) throws RemoteException {
		PJSIPManager.setCallHold(id, hold);
	}
	
	/**
	 * Goes straight to PJSIPAudio; takes effect on the next captured frame.
	 */
	public void setMuted(boolean value) throws RemoteException {
		PJSIPAudio.setMuted(value);
	}

	public void makeConference(int destCallId) throws RemoteException {
		PJSIPManager.makeConference(destCallId);
	}
	
	public void transferCall(int id, String number) throws RemoteException {
		PJSIPManager.transferCall(id, number);
	}

	public void transferCalls(int srcCallId, int destCallId) throws RemoteException {
		PJSIPManager.transferCalls(srcCallId, destCallId);
	}

	public void stopMedia() throws RemoteException {
		// Calls PJSIPAudio directly, the same effect as PJSIPManager.stopMedia.
		PJSIPAudio.stopMedia();
	}
}
