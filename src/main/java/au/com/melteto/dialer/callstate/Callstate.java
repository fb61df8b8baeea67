/*
 * Maps a numeric call state onto the text, colour and button visibility the call screen shows.
 * State numbers index parallel tables: 1 calling, 2 incoming, 3 ringing, 4 connecting, 5 in call,
 * 6 ended.
 */
package au.com.melteto.dialer.callstate;

import android.view.View;

import au.com.melteto.R;

public class Callstate {

    /**
     * Index 0 pads the tables so state numbers index them directly; createCallstate never builds
     * state 0.
     */
    private static final int[] INFO = { 0, R.string.callstate_calling, R.string.callstate_incoming,
            R.string.callstate_ringing, R.string.callstate_connecting, R.string.callstate_in_call,
            R.string.callstate_ended };

    private static final int[] COLOR = { 0, R.color.callstate_progress, R.color.callstate_incoming,
            R.color.callstate_progress, R.color.callstate_progress, R.color.callstate_in_call,
            R.color.callstate_ended };

    private int mState;

    protected Callstate(int state) {
        mState = state;
    }

    /**
     * 6 gives DisconnectedCallstate, 1 to 5 a plain Callstate and any other value null, which
     * callers must handle.
     */
    public static Callstate createCallstate(int state, int status) {
        if (state == 6) {
            return new DisconnectedCallstate();
        }
        return state >= 1 && state <= 5 ? new Callstate(state) : null;
    }

    public int getInfo() {
        return INFO[mState];
    }

    public int getColor() {
        return COLOR[mState];
    }

    public boolean isInCall() {
        return mState == 5;
    }

    public boolean isIncoming() {
        return mState == 2;
    }

    public int getAcceptButtonVisibility() {
        return isIncoming() ? View.VISIBLE : View.GONE;
    }

    public int getEndButtonVisibility() {
        // Every state except 6 offers the end button.
        return mState != 6 ? View.VISIBLE : View.GONE;
    }

    /**
     * Only the in-call state shows the other controls and, below, the timer.
     */
    public int getOtherButtonsVisibility() {
        return isInCall() ? View.VISIBLE : View.GONE;
    }

    public int getTimerVisibility() {
        return isInCall() ? View.VISIBLE : View.GONE;
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void shutdown() {
    }
}
