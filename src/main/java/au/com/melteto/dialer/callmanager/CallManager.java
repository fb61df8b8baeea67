/*
 * Holds the state of one call, namely its id, number, address-book contact, current Callstate,
 * direction, confirmed flag and hold flag, and forwards accept, hold and DTMF requests for that id
 * to the SIP service. CallsManager creates one per call and passes state changes and confirmation
 * to it. Remote failures are logged and swallowed, so callers learn nothing of a failed request.
 */
package au.com.melteto.dialer.callmanager;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import au.com.melteto.dialer.callstate.Callstate;
import au.com.melteto.persistence.Contact;
import au.com.melteto.service.IPJSIPService;

public class CallManager {

    private static final String TAG = "CallManager";

    private IPJSIPService mService;

    private int mCallId;

    private String mNumber;

    private Contact mContact;

    private Callstate mCallstate;

    private boolean mIncoming;

    /**
     * True while not on hold; each call starts active.
     */
    private boolean mActive = true;

    /**
     * Set once on confirmation and never cleared; CallsManager uses it for the logged duration and
     * type.
     */
    private boolean mConfirmed = false;

    public CallManager(Context context, IPJSIPService service, int callId, String number, boolean incoming) {
        mService = service;
        mCallId = callId;
        mNumber = number;
        mIncoming = incoming;
        // Looked up once here; null when the number is not in the address book.
        mContact = Contact.lookup(context, number);
        // Starts at 2 (incoming) or 1 (calling), so isIncoming is true for a new incoming call
        // until a state update arrives.
        mCallstate = Callstate.createCallstate(incoming ? 2 : 1, 0);
    }

    public int getCallId() {
        return mCallId;
    }

    public String getNumber() {
        return mNumber;
    }

    public Contact getContact() {
        return mContact;
    }

    public Callstate getCallState() {
        return mCallstate;
    }

    public void setCallState(Callstate callstate) {
        mCallstate = callstate;
    }

    public boolean getIsIncoming() {
        return mIncoming;
    }

    public boolean getIsConfirmed() {
        return mConfirmed;
    }

    public void setConfirmed() {
        mConfirmed = true;
    }

    public boolean getIsActive() {
        return mActive;
    }

    public void setHold(boolean hold) {
        // Acts only on a change: active and asked to hold, or held and asked to resume; holding an
        // already held call sends nothing.
        if (mActive == hold) {
            // Flipped before the remote call, so the flag reflects the request even when the
            // service throws.
            mActive = !hold;
            try {
                mService.setCallHold(mCallId, hold);
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot hold call: remote exception");
            }
        }
    }

    public void acceptCall() {
        try {
            mService.acceptCall(mCallId);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot accept call: remote exception");
        }
    }

    public void sendDtmf(String key) {
        try {
            mService.sendDTMF(mCallId, key);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot send DTMF: remote exception");
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The call key answers only while the state is incoming; otherwise the event is left for
        // the caller to handle.
        if (keyCode == KeyEvent.KEYCODE_CALL && mCallstate.isIncoming()) {
            acceptCall();
            return true;
        }
        return false;
    }
}
