/*
 * Tracks each call on the call screen by id, and which one is active, and turns intents into SIP
 * service requests: select, conference, transfer, new outgoing call or new incoming call. State
 * and confirmation callbacks update the matching CallManager. endCall removes it, rejects or
 * releases it as its state requires, writes a call-log row and, when it was active, promotes the
 * oldest remaining call. One Chronometer is shared by all calls, and endCall measures duration
 * from its base.
 */
package au.com.melteto.dialer.callmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.util.Log;
import android.widget.Chronometer;

import au.com.melteto.dialer.Calling;
import au.com.melteto.dialer.callstate.Callstate;
import au.com.melteto.dialer.callstate.DisconnectedCallstate;
import au.com.melteto.persistence.DatabaseHelper;
import au.com.melteto.service.IPJSIPService;
import au.com.melteto.service.PJSIPCallbacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CallsManager {

    private static final String TAG = "CallsManager";

    private Context mContext;

    private IPJSIPService mService;

    private Chronometer mTimer;

    /**
     * Insertion-ordered, so iteration, and the fallback after endCall, start from the oldest call
     * still present.
     */
    private LinkedHashMap<Integer, CallManager> mCalls = new LinkedHashMap<Integer, CallManager>();

    /**
     * Null when no call is tracked or none has become active yet.
     */
    private CallManager mActiveCall;

    public CallsManager(Context context, IPJSIPService service, Chronometer timer) {
        mContext = context;
        mService = service;
        mTimer = timer;
    }

    /**
     * Checks run in a fixed order and the first match wins: the select action, then a call-id
     * list, then a dialled number, then an incoming caller number; an intent with none of these
     * does nothing.
     */
    public void addIntent(Intent intent, boolean blindTransfer) {
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        try {
            if ("au.com.melteto.SELECT_ACTIVE_CALL".equals(action)) {
                selectActiveCall(extras.getInt(PJSIPCallbacks.EXTRA_CALL_ID));
            } else if (extras.containsKey(Calling.EXTRA_CALL_IDS)) {
                int[] callIds = extras.getIntArray(Calling.EXTRA_CALL_IDS);
                // Each listed call is added to the conference with its own service request.
                if (Calling.ACTION_CONFERENCE.equals(action)) {
                    for (int callId : callIds) {
                        mService.makeConference(callId);
                    }
                } else if (Calling.ACTION_TRANSFER.equals(action)) {
                    // Only the first two ids are used: the first call is transferred to the
                    // second.
                    mService.transferCalls(callIds[0], callIds[1]);
                }
            } else if (extras.containsKey(Calling.EXTRA_NUMBER)) {
                String number = extras.getString(Calling.EXTRA_NUMBER);
                // With blindTransfer and an active call, the number becomes a transfer target
                // instead of being dialled; with no active call it is dialled as usual.
                if (blindTransfer && mActiveCall != null) {
                    mService.transferCall(mActiveCall.getCallId(), number);
                } else {
                    if (mActiveCall != null) {
                        // The current call is held before the new one starts, and the new call
                        // becomes active.
                        mActiveCall.setHold(true);
                    }
                    mActiveCall = addCall(mService.makeCall(number), number, false);
                }
            } else if (extras.containsKey(PJSIPCallbacks.EXTRA_FROM_NUMBER)) {
                CallManager call = addCall(extras.getInt(PJSIPCallbacks.EXTRA_CALL_ID),
                        extras.getString(PJSIPCallbacks.EXTRA_FROM_NUMBER), true);
                // A new incoming call takes over only when nothing is active, so a second caller
                // waits while the first call is left untouched.
                if (mActiveCall == null) {
                    mActiveCall = call;
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot handle intent: remote exception");
        }
    }

    private CallManager addCall(int callId, String number, boolean incoming) {
        CallManager call = new CallManager(mContext, mService, callId, number, incoming);
        // A repeated id replaces the earlier manager for that id.
        mCalls.put(callId, call);
        return call;
    }

    /**
     * Ids that are not tracked are ignored.
     */
    private void selectActiveCall(int callId) {
        CallManager selected = mCalls.get(callId);
        if (selected != null) {
            for (CallManager call : mCalls.values()) {
                // Every other call is held and the chosen one resumed; setHold skips calls already
                // in the wanted state, so only changes reach the service.
                call.setHold(call != selected);
            }
            mActiveCall = selected;
        }
    }

    public void setCallState(int callId, Callstate callstate) {
        CallManager call = mCalls.get(callId);
        // Null states, which Callstate.createCallstate returns for codes outside 1 to 6, are
        // dropped and the last valid state stays.
        if (call != null && callstate != null) {
            call.setCallState(callstate);
        }
    }

    public void onCallConfirmed(int callId) {
        CallManager call = mCalls.get(callId);
        if (call != null) {
            call.setConfirmed();
        }
    }

    public void endCall(int callId) {
        // Removed before hanging up, so a second endCall for the same id returns at once.
        CallManager call = mCalls.remove(callId);
        if (call == null) {
            return;
        }
        Callstate state = call.getCallState();
        try {
            // A call still in the incoming state is rejected; any other state except disconnected
            // is released; a disconnected call needs no request.
            if (state.isIncoming()) {
                mService.rejectCall(callId);
            } else if (!(state instanceof DisconnectedCallstate)) {
                mService.releaseCall(callId);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot end call: remote exception");
        }

        // Confirmed calls are timed from the shared timer base: base 100000 ms and now 103500 ms
        // give 3 s after integer division; unconfirmed calls log 0.
        long duration = call.getIsConfirmed() ? (SystemClock.elapsedRealtime() - mTimer.getBase()) / 1000 : 0;
        // Outgoing calls are logged as outgoing; incoming ones as incoming when confirmed and as
        // missed otherwise.
        int type = !call.getIsIncoming() ? Calls.OUTGOING_TYPE : call.getIsConfirmed() ? Calls.INCOMING_TYPE
                : Calls.MISSED_TYPE;
        // The stored date is the start time, now minus the duration, so 3 s earlier in the example
        // above.
        DatabaseHelper.addCall(call.getNumber(), System.currentTimeMillis() - duration * 1000, duration, type);

        if (call == mActiveCall) {
            // The oldest remaining call becomes active but is not taken off hold here.
            mActiveCall = mCalls.isEmpty() ? null : mCalls.values().iterator().next();
        }
    }

    public void endAllCalls() {
        // Iterates a copy of the keys because endCall removes entries from the map.
        for (int callId : new ArrayList<Integer>(mCalls.keySet())) {
            endCall(callId);
        }
    }

    public CallManager getActiveCall() {
        return mActiveCall;
    }

    public int getCallsCount() {
        return mCalls.size();
    }

    /**
     * Builds a new map of id to number, so changes to it do not touch the tracked calls.
     */
    public HashMap<Integer, String> getCallsList() {
        HashMap<Integer, String> list = new HashMap<Integer, String>();
        for (CallManager call : mCalls.values()) {
            list.put(call.getCallId(), call.getNumber());
        }
        return list;
    }
}
