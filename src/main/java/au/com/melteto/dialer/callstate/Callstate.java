package au.com.melteto.dialer.callstate;

import android.view.View;

import au.com.melteto.R;

/**
 * What the call screen shows for a PJSIP invite state.
 */
public class Callstate {

    private int mInfo;

    private int mColor;

    private boolean mIncoming;

    private boolean mInCall;

    protected Callstate(int info, int color, boolean incoming, boolean inCall) {
        mInfo = info;
        mColor = color;
        mIncoming = incoming;
        mInCall = inCall;
    }

    /**
     * @return the state for PJSIP's invite state 1 to 6, else null
     */
    public static Callstate createCallstate(int state, int status) {
        switch (state) {
        case 1:
            return new Callstate(R.string.callstate_calling, R.color.callstate_progress, false, false);
        case 2:
            return new Callstate(R.string.callstate_incoming, R.color.callstate_incoming, true, false);
        case 3:
            return new Callstate(R.string.callstate_ringing, R.color.callstate_progress, false, false);
        case 4:
            return new Callstate(R.string.callstate_connecting, R.color.callstate_progress, false, false);
        case 5:
            return new Callstate(R.string.callstate_in_call, R.color.callstate_in_call, false, true);
        case 6:
            return new DisconnectedCallstate();
        default:
            return null;
        }
    }

    public int getInfo() {
        return mInfo;
    }

    public int getColor() {
        return mColor;
    }

    public boolean isInCall() {
        return mInCall;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public int getAcceptButtonVisibility() {
        return mIncoming ? View.VISIBLE : View.GONE;
    }

    public int getEndButtonVisibility() {
        return View.VISIBLE;
    }

    public int getOtherButtonsVisibility() {
        return mInCall ? View.VISIBLE : View.GONE;
    }

    public int getTimerVisibility() {
        return mInCall ? View.VISIBLE : View.GONE;
    }

    /**
     * Called when the screen leaves this state; no state holds anything to release.
     */
    public void shutdown() {
    }
}
