package au.com.melteto;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import au.com.melteto.dialer.Calling;
import au.com.melteto.dialer.Main;
import au.com.melteto.persistence.DatabaseHelper;
import au.com.melteto.service.PJSIPCallbacks;
import au.com.melteto.service.PJSIPService;
import au.com.melteto.util.RegstateHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.database.Cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OutgoingCallTest extends PhoneTest {

    @Test
    public void serviceRegistersTheAccountFromTheSettings() {
        assertTrue(sent("codec speex/8000 priority 4"));
        assertTrue(sent("REGISTER sip:alice@localhost -> sip:localhost:5060"));
        assertTrue(RegstateHelper.getIsRegistered());

        System.setProperty("pjsip.tunnel", "true");
        settings().putString("tunnel_port", "8443").commit();
        Robolectric.buildService(PJSIPService.class).create();
        System.clearProperty("pjsip.tunnel");
        assertTrue(sent("REGISTER sip:alice@localhost -> sip:localhost:8443"));
        assertTrue(sent("tunnel address 127.0.0.1"));

        settings().putString("username", "").commit();
        Robolectric.buildService(PJSIPService.class).create();
        idle();
        assertFalse(RegstateHelper.getIsRegistered());
    }

    @Test
    public void dialerPlacesTheCall() {
        Calling calling = dial("+61 (2) 9876-5432").get();
        assertTrue(sent("INVITE -> sip:+61298765432@localhost:5060"));
        assertEquals("+61 (2) 9876-5432", text(calling, R.id.calling_contact));
        assertEquals(app.getString(R.string.callstate_calling), text(calling, R.id.calling_info));
        assertEquals(app.getColor(R.color.callstate_progress), ((android.widget.TextView) calling
                .findViewById(R.id.calling_info)).getCurrentTextColor());
        assertTrue(shown(calling, R.id.calling_endcall_button));
        assertFalse(shown(calling, R.id.calling_acceptcall_button));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void dialerRefusesWithoutRegistrationOrNumber() {
        Main main = main();
        send(new Intent(PJSIPCallbacks.INTENT_REGSTATE_CHANGED).putExtra(PJSIPCallbacks.EXTRA_REGSTATE, 403));
        dial(main, "1001");
        assertEquals(app.getString(R.string.not_registered_error), ShadowToast.getTextOfLatestToast());
        send(new Intent(PJSIPCallbacks.INTENT_REGSTATE_CHANGED).putExtra(PJSIPCallbacks.EXTRA_REGSTATE, 200));
        dial(main, "");
        assertEquals(app.getString(R.string.empty_number_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void callScreenFollowsTheCallToItsEnd() throws Exception {
        Main main = main();
        dial(main, "1001");
        Calling calling = open(Calling.class).get();
        int callId = callId();
        far(callId, 3);
        assertEquals(app.getString(R.string.callstate_ringing), text(calling, R.id.calling_info));
        far(callId, 5);
        assertEquals(app.getString(R.string.callstate_in_call), text(calling, R.id.calling_info));
        assertTrue(shown(calling, R.id.calling_timer) && shown(calling, R.id.calling_hold_toggle));
        assertTrue(shown(calling, R.id.calling_dialpad_button));
        assertTrue(audioFlows());

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        far(callId, 6);
        assertEquals(app.getString(R.string.callstate_ended), text(calling, R.id.calling_info));
        assertFalse(shown(calling, R.id.calling_endcall_button));
        Thread.sleep(100);
        assertFalse(audioFlows());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(2, Main.mTabHost.getCurrentTab());
        assertFalse(calling.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertTrue(calling.isFinishing());
        Cursor log = DatabaseHelper.getCalls();
        assertTrue(log.moveToFirst());
        assertEquals("1001", log.getString(1));
        assertEquals(2, log.getLong(3));
    }

    @Test
    public void endButtonHangsUp() {
        Calling calling = inCall().get();
        calling.findViewById(R.id.calling_endcall_button).performClick();
        idle();
        assertTrue(sent("BYE -> call " + callId()));
        assertEquals(app.getString(R.string.callstate_ended), text(calling, R.id.calling_info));
    }

    @Test
    public void callIntentWhileTheCallScreenIsOpenPlacesTheCall() {
        ActivityController<Calling> calling = inCall();
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:1002"));
        // as Android does, and Robolectric does not: the receiver gets the context that registered it
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(call)) {
            receiver.onReceive(calling.get(), call);
        }
        deliver(calling);
        assertTrue(sent("INVITE -> sip:1002@localhost:5060"));
    }
}
