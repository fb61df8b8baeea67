package au.com.melteto;

import android.content.Intent;
import android.widget.ListView;

import au.com.melteto.dialer.Calling;
import au.com.melteto.dialer.Main;
import au.com.melteto.dialer.callslist.CallsList;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SeveralCallsTest extends PhoneTest {

    /** Taps the button, dials the number on the Main it brings, and hands the call to the call screen. */
    private Main dialFrom(ActivityController<Calling> calling, int button, String number) {
        calling.get().findViewById(button).performClick();
        Main main = open(Main.class).get();
        dial(main, number);
        deliver(calling);
        return main;
    }

    @Test
    public void inviteAddsASecondCall() {
        ActivityController<Calling> calling = inCall();
        int first = callId();
        calling.get().findViewById(R.id.calling_invite_button).performClick();
        Main main = open(Main.class).get();
        assertEquals(app.getString(R.string.special_info_invite), text(main, R.id.main_special_info));
        dial(main, "1002");
        deliver(calling);
        assertTrue(sent("INVITE -> sip:1002@localhost:5060"));
        assertTrue(sent("re-INVITE sendonly -> call " + first));
        assertEquals("1002", text(calling.get(), R.id.calling_contact));
        assertTrue(shown(calling.get(), R.id.calling_calls_button));
        assertFalse(shown(calling.get(), R.id.calling_transfer_button));
        assertFalse(shown(main, R.id.main_special_info));
    }

    @Test
    public void callsListSelectsJoinsAndTransfers() {
        ActivityController<Calling> calling = inCall();
        int first = callId();
        dialFrom(calling, R.id.calling_invite_button, "1002");
        int second = callId();

        calling.get().findViewById(R.id.calling_calls_button).performClick();
        Intent list = shadowOf(app).peekNextStartedActivity();
        ListView rows = open(CallsList.class).get().getListView();
        assertEquals("1001", rows.getItemAtPosition(0));
        assertEquals("1002", rows.getItemAtPosition(1));
        shadowOf(rows).performItemClick(0);
        deliver(calling);
        assertEquals("1001", text(calling.get(), R.id.calling_contact));
        assertTrue(sent("re-INVITE sendonly -> call " + second));

        shadowOf(app).getNextStartedActivity();
        CallsList calls = org.robolectric.Robolectric.buildActivity(CallsList.class, list).setup().get();
        calls.findViewById(R.id.calls_list_conference_button).performClick();
        deliver(calling);
        assertTrue(sent("conference bridge join -> call " + first));
        assertTrue(sent("conference bridge join -> call " + second));

        calls = org.robolectric.Robolectric.buildActivity(CallsList.class, list).setup().get();
        calls.findViewById(R.id.calls_list_transfer_button).performClick();
        deliver(calling);
        assertTrue(sent("REFER call " + first + " with Replaces -> call " + second));
        assertEquals(app.getString(R.string.callstate_ended), text(calling.get(), R.id.calling_info));
    }

    @Test
    public void transferSendsTheCallToTheNextNumberDialled() {
        ActivityController<Calling> calling = inCall();
        calling.get().findViewById(R.id.calling_transfer_button).performClick();
        Main main = open(Main.class).get();
        assertEquals(app.getString(R.string.special_info_transfer), text(main, R.id.main_special_info));
        calling.newIntent(new Intent(app, Calling.class));
        dial(main, "1002");
        deliver(calling);
        assertTrue(sent("INVITE -> sip:1002@localhost:5060"));

        calling = inCall();
        int callId = callId();
        dialFrom(calling, R.id.calling_transfer_button, "1003");
        assertTrue(sent("REFER call " + callId + " -> sip:1003@localhost:5060"));
        assertEquals(app.getString(R.string.callstate_ended), text(calling.get(), R.id.calling_info));
    }
}
