package au.com.melteto.dialer.callstate;

import android.view.View;

import au.com.melteto.R;

public class DisconnectedCallstate extends Callstate {

    public DisconnectedCallstate() {
        super(R.string.callstate_ended, R.color.callstate_ended, false, false);
    }

    @Override
    public int getEndButtonVisibility() {
        return View.GONE;
    }
}
