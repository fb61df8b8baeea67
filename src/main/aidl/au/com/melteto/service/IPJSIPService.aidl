package au.com.melteto.service;

interface IPJSIPService {
	void acceptCall(int id);
	int makeCall(String number);
	void rejectCall(int id);
	void releaseCall(int id);
	void register();
	void sendDTMF(int callId, String digits);
	void sendSMS(String text, String number);
	void checkRate(String countryCode);
	void checkSms();
	void setCallHold(int id, boolean hold);
	void setMuted(boolean value);
	void makeConference(int destCallId);
	void transferCall(int id, String number);
	void transferCalls(int srcCallId, int destCallId);
	void stopMedia();
}
