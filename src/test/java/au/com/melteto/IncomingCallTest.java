package au.com.melteto;

import android.provider.CallLog.Calls;
import android.view.KeyEvent;

import au.com.melteto.dialer.Calling;
import au.com.melteto.persistence.DatabaseHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import android.database.Cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IncomingCallTest extends PhoneTest {

    private Calling ring(int callId) {
        far(callId, 2);
        return open(Calling.class).get();
    }

    @Test
    public void incomingCallOpensTheCallScreen() {
        Calling calling = ring(900);
        assertEquals("0298765432", text(calling, R.id.calling_contact));
        assertEquals(app.getString(R.string.callstate_incoming), text(calling, R.id.calling_info));
        assertEquals(app.getColor(R.color.callstate_incoming), ((android.widget.TextView) calling
                .findViewById(R.id.calling_info)).getCurrentTextColor());
        assertTrue(shown(calling, R.id.calling_acceptcall_button));
    }

    @Test
    public void acceptButtonOrCallKeyAnswers() {
        Calling calling = ring(901);
        calling.findViewById(R.id.calling_acceptcall_button).performClick();
        idle();
        assertTrue(sent("SIP 200 -> call 901"));
        assertEquals(app.getString(R.string.callstate_in_call), text(calling, R.id.calling_info));
        assertTrue(shown(calling, R.id.calling_timer));

        calling = ring(902);
        calling.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
        idle();
        assertTrue(sent("SIP 200 -> call 902"));
        assertEquals(app.getString(R.string.callstate_in_call), text(calling, R.id.calling_info));
    }

    @Test
    public void endRejectsARingingCall() {
        Calling calling = ring(903);
        calling.findViewById(R.id.calling_endcall_button).performClick();
        idle();
        assertTrue(sent("SIP 486 -> call 903"));
        assertEquals(app.getString(R.string.callstate_ended), text(calling, R.id.calling_info));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertTrue(calling.isFinishing());
        Cursor log = DatabaseHelper.getCalls();
        log.moveToFirst();
        assertEquals(Calls.MISSED_TYPE, log.getInt(4));
    }

    @Test
    public void secondIncomingCallWaitsOnTheOpenScreen() {
        ActivityController<Calling> calling = inCall();
        int first = callId();
        far(904, 2);
        deliver(calling);
        assertTrue(shown(calling.get(), R.id.calling_calls_button));
        assertEquals("1001", text(calling.get(), R.id.calling_contact));
        assertEquals(app.getString(R.string.callstate_in_call), text(calling.get(), R.id.calling_info));
        assertFalse(sent("call " + first));
    }
}
