/*
 * Drives the dialer end to end under Robolectric, with each test acting as the user by clicking
 * views and as the far end by broadcasting the service's callback intents. Results are read from
 * the log lines tagged "PJSIPWrapper", where SIP traffic appears as text, and from screen text,
 * toasts, notifications, the audio mode and a round trip of audio frames. Every test starts with a
 * stored account and a registered SIP service, and each action idles the main looper so broadcasts
 * and posted work finish before the asserts.
 */
package au.com.melteto;

import android.app.*;
import android.content.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.preference.*;
import android.view.*;
import android.widget.*;

import au.com.melteto.dialer.*;
import au.com.melteto.dialer.callslist.CallsList;
import au.com.melteto.dialer.sms.controller.IncomingMessageService;
import au.com.melteto.persistence.ViewHolder;
import au.com.melteto.service.*;
import au.com.melteto.util.*;
import au.com.melteto.util.SiplinkCommand.SiplinkCommandType;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Tests play the user and the far end. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Records broadcasts sent and activities and services started; the helpers below read and
     * consume them.
     */
    private final ShadowApplication system = shadowOf(app);

    @Before
    public void register() {
        // Committed before the service is created, so the registration sent at creation uses these
        // account values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", "localhost")
                .putString("username", "alice").putString("password", "secret").commit();
        Robolectric.buildService(PJSIPService.class).create();
        idle();
        // The microphone yields 800 in every sample, so received audio can be told apart from
        // silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(buffer, offset, offset + size, (short) 800);
                return size;
            }
        });
    }

    @After
    public void stopMedia() throws Exception {
        PJSIPAudio.stopMedia();
        Thread.sleep(100);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(int seconds) {
        // Advances the clock, running delayed tasks that fall due, such as timed screen closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static boolean sent(String text) {
        // Substring search over every line logged for the tag so far, so a match may come from any
        // earlier step of the same test.
        return ShadowLog.getLogsForTag("PJSIPWrapper").toString().contains(text);
    }

    private int callId() {
        List<Intent> sent = system.getBroadcastIntents();
        // Walks back from the newest broadcast and returns the id from the latest one carrying
        // EXTRA_CALL_ID; with none, the index drops below zero and get throws.
        for (int i = sent.size() - 1;; i--) {
            if (sent.get(i).hasExtra("EXTRA_CALL_ID")) {
                return sent.get(i).getIntExtra("EXTRA_CALL_ID", -1);
            }
        }
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private void far(int callId, int state) {
        // Plays the far end with a Callstate code (2 incoming, 3 ringing, 5 in call, 6 ended) and
        // always the same caller number.
        send(new Intent(PJSIPCallbacks.INTENT_CALLSTATE_CHANGED).putExtra("EXTRA_CALL_ID", callId).putExtra(
                "EXTRA_CALLSTATE", state).putExtra("EXTRA_FROM_NUMBER", "0298765432"));
    }

    private void siplink(String commands) {
        send(new Intent(PJSIPCallbacks.INTENT_SIPLINK_COMMAND_RECEIVED).putExtra("EXTRA_COMMAND", commands));
    }

    private static Main main() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    private static void dial(Main main, String number) {
        ((EditText) main.findViewById(R.id.main_number)).setText(number);
        // Goes through the real call button, so the registration and empty-number checks a user
        // meets apply.
        click(main, R.id.main_call_button);
    }

    private ActivityController<Calling> inCall() {
        // Dialling starts the call screen, which is opened from that start request, and the far
        // end then answers with 5.
        dial(main(), "1001");
        ActivityController<Calling> calling = open(Calling.class);
        far(callId(), 5);
        return calling;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // Consumes the next queued start request, so the same one cannot be opened twice.
        ActivityController<T> controller = Robolectric.buildActivity(type, system.getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    private void deliver(ActivityController<?> controller) {
        // Hands the next queued start request to the running screen as a new intent instead of
        // building another instance.
        controller.newIntent(system.getNextStartedActivity());
        idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertState(int info, Activity calling) {
        assertEquals(app.getString(info), text(calling, R.id.calling_info));
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static boolean audioFlows() throws Exception {
        // The frame sent is all zeros, so a nonzero first sample after the 300 ms wait means
        // received audio overwrote the buffer.
        short[] heard = new short[160];
        PJSIPWrapper.sendAudio(heard, 160);
        Thread.sleep(300);
        PJSIPWrapper.receiveAudio(heard, 160);
        return heard[0] != 0;
    }

    /**
     * Registration at service start: codec priorities and a REGISTER to the default port, then
     * through the tunnel on its own port, then no registration with an empty user name.
     */
    @Test
    public void serviceRegistersTheAccountFromTheSettings() {
        assertTrue(sent("codec speex/8000 priority 4"));
        assertTrue(sent("REGISTER sip:alice@localhost -> sip:localhost:5060"));
        assertTrue(RegstateHelper.getIsRegistered());

        // The system property enables the tunnel for this one creation and is cleared at once so
        // later creations use plain SIP.
        System.setProperty("pjsip.tunnel", "true");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tunnel_port", "8443").commit();
        Robolectric.buildService(PJSIPService.class).create();
        System.clearProperty("pjsip.tunnel");
        assertTrue(sent("REGISTER sip:alice@localhost -> sip:localhost:8443") && sent("tunnel address 127.0.0.1"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "").commit();
        Robolectric.buildService(PJSIPService.class).create();
        idle();
        assertFalse(RegstateHelper.getIsRegistered());
    }

    /**
     * A failed registration status and an empty number each stop the dial with their own toast,
     * and no screen starts.
     */
    @Test
    public void dialerRefusesWithoutRegistrationOrNumber() {
        Main main = main();
        // 403 sets RegstateHelper's flag false; the 200 below sets it true, so only the empty
        // number stops the second dial.
        send(new Intent(PJSIPCallbacks.INTENT_REGSTATE_CHANGED).putExtra("EXTRA_REGSTATE", 403));
        dial(main, "1001");
        assertEquals(app.getString(R.string.not_registered_error), ShadowToast.getTextOfLatestToast());
        send(new Intent(PJSIPCallbacks.INTENT_REGSTATE_CHANGED).putExtra("EXTRA_REGSTATE", 200));
        dial(main, "");
        assertEquals(app.getString(R.string.empty_number_error), ShadowToast.getTextOfLatestToast());
        assertNull(system.getNextStartedActivity());
    }

    /**
     * An outgoing call through to the far end's hang-up: the screen follows each state, audio
     * flows only while connected, the notification lasts the call, and afterwards the log tab is
     * selected and the screen closes by itself.
     */
    @Test
    public void dialerPlacesTheCallAndTheCallScreenFollowsItToItsEnd() throws Exception {
        dial(main(), "+61 (2) 9876-5432");
        Calling calling = open(Calling.class).get();
        // Spaces, brackets and dashes are dropped from the request URI, while the screen keeps the
        // number as typed.
        assertTrue(sent("INVITE -> sip:+61298765432@localhost:5060"));
        assertEquals("+61 (2) 9876-5432", text(calling, R.id.calling_contact));
        assertState(R.string.callstate_calling, calling);
        assertEquals(1, notifications().size());
        int callId = callId();
        far(callId, 3);
        assertState(R.string.callstate_ringing, calling);
        far(callId, 5);
        assertState(R.string.callstate_in_call, calling);
        assertTrue(shown(calling, R.id.calling_timer) && shown(calling, R.id.calling_dialpad_button));
        assertTrue(audioFlows());
        far(callId, 6);
        assertState(R.string.callstate_ended, calling);
        assertFalse(audioFlows());
        assertEquals(0, notifications().size());
        // Tab 2 is the call log, in the order Main adds its tabs.
        assertEquals(2, Main.sTabHost.getCurrentTab());
        later(4);
        assertTrue(calling.isFinishing());
    }

    /**
     * Back during a call only moves the task behind, the end button sends BYE, and back on an
     * ended call closes the screen.
     */
    @Test
    public void endButtonHangsUpAndBackKeepsTheCallUntilItEnds() {
        Calling calling = inCall().get();
        calling.onBackPressed();
        assertTrue(shadowOf(calling).isTaskMovedToBack() && !calling.isFinishing());
        click(calling, R.id.calling_endcall_button);
        assertTrue(sent("BYE -> call " + callId()));
        assertState(R.string.callstate_ended, calling);
        calling.onBackPressed();
        assertTrue(calling.isFinishing());
    }

    /**
     * A call intent for another number, arriving while a call is up, reaches the running screen as
     * a new intent and is dialled.
     */
    @Test
    public void callIntentWhileTheCallScreenIsOpenPlacesTheCall() {
        ActivityController<Calling> calling = inCall();
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:1002"));
        // as Android does, and Robolectric does not: the receiver gets the context that registered it
        for (BroadcastReceiver receiver : system.getReceiversForIntent(call)) {
            receiver.onReceive(calling.get(), call);
        }
        deliver(calling);
        assertTrue(sent("INVITE -> sip:1002@localhost:5060"));
    }

    /**
     * The far end rings with the given id; the broadcast starts the call screen, which is built
     * and returned.
     */
    private Calling ring(int callId) {
        far(callId, 2);
        return open(Calling.class).get();
    }

    /**
     * A call key and destroy on a screen whose service never connected must not fail; a ringing
     * call then shows the caller and the incoming colour, and is answered by accept or by the call
     * key.
     */
    @Test
    public void incomingCallOpensTheCallScreenAndAcceptOrCallKeyAnswers() {
        ActivityController<Calling> early = Robolectric.buildActivity(Calling.class).create();
        early.get().onKeyDown(KeyEvent.KEYCODE_CALL, null);
        early.destroy(); // before the service connects
        Calling calling = ring(901);
        // With no address-book entry the raw caller number is shown.
        assertEquals("0298765432", text(calling, R.id.calling_contact));
        assertState(R.string.callstate_incoming, calling);
        assertEquals(app.getColor(R.color.callstate_incoming),
                ((TextView) calling.findViewById(R.id.calling_info)).getCurrentTextColor());
        click(calling, R.id.calling_acceptcall_button);
        assertTrue(sent("SIP 200 -> call 901"));
        assertState(R.string.callstate_in_call, calling);
        assertTrue(shown(calling, R.id.calling_timer));

        ring(902).onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
        assertTrue(sent("SIP 200 -> call 902"));
    }

    /**
     * Ending a call still in the incoming state rejects it with a 486 instead of a BYE.
     */
    @Test
    public void endRejectsARingingCall() {
        Calling calling = ring(903);
        click(calling, R.id.calling_endcall_button);
        assertTrue(sent("SIP 486 -> call 903"));
        assertState(R.string.callstate_ended, calling);
    }

    /**
     * A second caller during a live call adds a calls button but does not take over: the screen
     * keeps the first call.
     */
    @Test
    public void secondIncomingCallWaitsOnTheOpenScreen() {
        ActivityController<Calling> calling = inCall();
        int first = callId();
        far(904, 2);
        deliver(calling);
        assertTrue(shown(calling.get(), R.id.calling_calls_button));
        assertEquals("1001", text(calling.get(), R.id.calling_contact));
        // No log line names the first call, so it was neither held nor ended.
        assertFalse(sent("call " + first));
    }

    /**
     * The dial-pad button opens the drawer; each key sends DTMF for the active call and vibrates
     * for 25 ms only while key vibration is enabled.
     */
    @Test
    public void dialPadSendsDtmf() {
        Calling calling = inCall().get();
        int callId = callId();
        click(calling, R.id.calling_dialpad_button);
        later(1);
        assertTrue(((SlidingDrawer) calling.findViewById(R.id.sliding_drawer)).isOpened());
        View pad = calling.findViewById(R.id.dtmf_pad);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        pad.findViewWithTag("1").performClick();
        assertEquals(25, shadowOf(vibrator).getMilliseconds());
        vibrator.cancel();
        // The setting is read per press, so turning it off mid-call stops vibration from the next
        // key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_vibration", false).commit();
        pad.findViewWithTag("#").performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(sent("DTMF 1 -> call " + callId) && sent("DTMF # -> call " + callId));
    }

    /**
     * Mute stops the audio round trip and unmute restores it; hold and resume send sendonly and
     * sendrecv re-INVITEs; the speaker toggle switches the audio mode.
     */
    @Test
    public void muteHoldAndSpeakerToggles() throws Exception {
        Calling calling = inCall().get();
        int callId = callId();
        assertTrue(audioFlows());
        click(calling, R.id.calling_mute_toggle);
        assertFalse(audioFlows());
        click(calling, R.id.calling_mute_toggle);
        assertTrue(audioFlows());

        click(calling, R.id.calling_hold_toggle);
        assertTrue(sent("re-INVITE sendonly -> call " + callId));
        // A state update while held must leave the hold toggle checked.
        far(callId, 5);
        assertTrue(((ToggleButton) calling.findViewById(R.id.calling_hold_toggle)).isChecked());
        click(calling, R.id.calling_hold_toggle);
        assertTrue(sent("re-INVITE sendrecv -> call " + callId));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        click(calling, R.id.calling_speaker_toggle);
        // Speaker on leaves the platform in normal mode even across a state update, and off
        // returns it to in-call mode.
        far(callId, 5);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        click(calling, R.id.calling_speaker_toggle);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
    }

    /**
     * The invite button returns to the dialer with a banner, and the number dialled there becomes
     * a second call while the first is held; the calls list then switches between calls, joins
     * both and transfers one to the other.
     */
    @Test
    public void inviteAddsACallThatTheCallsListSelectsJoinsAndTransfers() {
        ActivityController<Calling> calling = inCall();
        int first = callId();
        click(calling.get(), R.id.calling_invite_button);
        Main main = open(Main.class).get();
        assertEquals(app.getString(R.string.special_info_invite), text(main, R.id.main_special_info));
        dial(main, "1002");
        deliver(calling);
        int second = callId();
        assertTrue(sent("INVITE -> sip:1002@localhost:5060") && sent("re-INVITE sendonly -> call " + first));
        assertTrue(shown(calling.get(), R.id.calling_calls_button));
        // With two calls the transfer button is hidden, and dialling cleared the banner.
        assertFalse(shown(calling.get(), R.id.calling_transfer_button) || shown(main, R.id.main_special_info));

        click(calling.get(), R.id.calling_calls_button);
        // Peeked, not consumed, so open below takes this same intent, and it is reused later for
        // fresh list screens.
        Intent list = system.peekNextStartedActivity();
        ListView rows = open(CallsList.class).get().getListView();
        assertEquals("1002", rows.getItemAtPosition(1));
        // Row 0 makes the first call active again and holds the second.
        shadowOf(rows).performItemClick(0);
        deliver(calling);
        assertEquals("1001", text(calling.get(), R.id.calling_contact));
        assertTrue(sent("re-INVITE sendonly -> call " + second));

        // A new list screen from the saved intent asks for a conference, and each listed call gets
        // a join.
        click(Robolectric.buildActivity(CallsList.class, list).setup().get(), R.id.calls_list_conference_button);
        deliver(calling);
        assertTrue(sent("join -> call " + first) && sent("join -> call " + second));
        // The transfer refers the first call with Replaces to the second, and the screen shows the
        // call ended.
        click(Robolectric.buildActivity(CallsList.class, list).setup().get(), R.id.calls_list_transfer_button);
        deliver(calling);
        assertTrue(sent("REFER call " + first + " with Replaces -> call " + second));
        assertState(R.string.callstate_ended, calling.get());
    }

    /**
     * After the transfer button, a number dialled once the screen has received an ordinary intent
     * is placed as an INVITE; dialled straight after, it becomes the REFER target and the call
     * ends.
     */
    @Test
    public void transferSendsTheCallToTheNextNumberDialled() {
        ActivityController<Calling> calling = inCall();
        click(calling.get(), R.id.calling_transfer_button);
        Main main = open(Main.class).get();
        assertEquals(app.getString(R.string.special_info_transfer), text(main, R.id.main_special_info));
        calling.newIntent(new Intent(app, Calling.class));
        dial(main, "1002");
        deliver(calling);
        assertTrue(sent("INVITE -> sip:1002@localhost:5060"));

        calling = inCall();
        int callId = callId();
        click(calling.get(), R.id.calling_transfer_button);
        dial(open(Main.class).get(), "1003");
        deliver(calling);
        assertTrue(sent("REFER call " + callId + " -> sip:1003@localhost:5060"));
        assertState(R.string.callstate_ended, calling.get());
    }

    /**
     * Check-rate requests go to the server as a command message; replies are broadcast back, and
     * the rate screen and the call screen each show only the command type they parse.
     */
    @Test
    public void checkRateAsksTheServerAndEachScreenTakesItsOwnReply() {
        Calling calling = inCall().get();
        click(main(), R.id.main_check_rate_button);
        // Built and clicked before its service connects, then cycled through stop and restart,
        // none of which may fail.
        ActivityController<CheckRate> early = Robolectric.buildActivity(CheckRate.class).create();
        ((EditText) early.get().findViewById(R.id.check_rate_prefix_edit)).setText("48");
        click(early.get(), R.id.check_rate_button); // before the service connects
        early.start().stop().restart().stop();
        CheckRate rate = open(CheckRate.class).get();
        // With an empty prefix nothing is sent.
        click(rate, R.id.check_rate_button);
        assertFalse(sent("Check rate"));
        ((EditText) rate.findViewById(R.id.check_rate_prefix_edit)).setText("48");
        click(rate, R.id.check_rate_button);
        assertTrue(sent("alice@localhost: SIPLINK_COMMAND : Check rate : 48 -> sip:voipswitch@localhost:5060"));
        // Only two fields, so RateInfo is null and the table stays hidden; with no call-cost line
        // the call screen shows no cost either.
        siplink("SIPLINK_COMMAND : Rate : Poland;0.05 USD/min");
        assertFalse(shown(rate, R.id.check_rate_info_table) || shown(calling, R.id.calling_cost_layout));
        // Lines end in "\r\n", which the trim in SiplinkCommand handles, and each screen takes its
        // own line from the same reply.
        siplink("SIPLINK_COMMAND : Call cost : 0.42 USD\r\nSIPLINK_COMMAND : Rate : Poland;0.05 USD/min;120 min");
        assertTrue(shown(rate, R.id.check_rate_info_table) && shown(calling, R.id.calling_cost_layout));
        assertEquals("Poland0.05 USD/min120 min", text(rate, R.id.check_rate_info_destination)
                + text(rate, R.id.check_rate_info_rate) + text(rate, R.id.check_rate_info_duration));
        assertEquals("0.42 USD", text(calling, R.id.calling_cost));
    }

    /**
     * Parser edge cases: wrong command type, missing prefix, extra colons kept in the payload,
     * four fields rejected, trailing empty field kept.
     */
    @Test
    public void siplinkCommandAndRateInfoParse() {
        assertNull(SiplinkCommand.parse("SIPLINK_COMMAND : Call cost : 1 USD", SiplinkCommandType.RATE));
        assertNull(SiplinkCommand.parse("Rate : a;b;c", SiplinkCommandType.RATE));
        assertEquals("1 : 2", SiplinkCommand.parse("SIPLINK_COMMAND : Call cost : 1 : 2",
                SiplinkCommandType.CALL_COST).getInfo());
        assertNull(RateInfo.buildRateInfo("a;b;c;d"));
        assertEquals("", RateInfo.buildRateInfo("a;b;").getDuration());
    }

    /**
     * Logs an outgoing call answered for 3 s, an incoming call accepted for 2 s and an incoming
     * call never answered, then checks the list shows them newest first with matching durations
     * and icons.
     */
    @Test
    public void callLogListsTheCallsNewestFirst() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        dial(main.get(), "1001");
        open(Calling.class);
        far(callId(), 5);
        later(3);
        far(callId(), 6);
        click(ring(910), R.id.calling_acceptcall_button);
        later(2);
        far(910, 6);
        // Never accepted, so never confirmed: logged as missed with duration 00:00.
        ring(911);
        far(911, 6);
        // Main reloads the call log only on resume.
        main.pause().resume();

        ListView list = (ListView) main.get().findViewById(R.id.main_call_log);
        assertEquals(3, list.getCount());
        String[] rows = { "0298765432 00:00", "0298765432 00:02", "1001 00:03" };
        for (int i = 0; i < 3; i++) {
            // With no recycled view, getView builds a fresh row whose tag holds the ViewHolder.
            ViewHolder row = (ViewHolder) list.getAdapter().getView(i, null, list).getTag();
            assertEquals(rows[i], row.number.getText() + " " + row.duration.getText());
            assertTrue(row.date.length() > 0);
            // Icons are compared by identity with the holder's own drawables, in the order missed,
            // incoming, outgoing.
            assertSame(new Object[] { row.missedIcon, row.incomingIcon, row.outgoingIcon }[i],
                    row.logIcon.getDrawable());
        }
    }

    /**
     * Each preference edit is saved at once, and leaving the screen registers again with the new
     * values.
     */
    @Test
    public void settingsEditTheAccountAndRegisterItAgain() {
        // Main's tab embeds it through LocalActivityManager, which Robolectric cannot run
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        idle();
        String[] values = { "server", "localhost", "username", "bob", "password", "pw", "sip_port", "5070",
                "tunnel_port", "9000" };
        for (int i = 0; i < values.length; i += 2) {
            ((EditTextPreference) controller.get().findPreference(values[i])).setText(values[i + 1]);
        }
        ((CheckBoxPreference) controller.get().findPreference("key_vibration")).setChecked(false);
        SettingsManager saved = new SettingsManager(app);
        assertEquals(9000, saved.getTunnelPort());
        assertFalse(saved.getIsKeyVibrationEnabled());
        controller.pause();
        // The pause triggered a registration with the new user name and SIP port.
        assertTrue(sent("REGISTER sip:bob@localhost -> sip:localhost:5070"));
    }

    private void message(String from, String text) {
        send(new Intent(PJSIPCallbacks.INTENT_MESSAGE_RECEIVED).putExtra("EXTRA_FROM_NUMBER", from).putExtra(
                "EXTRA_MESSAGE", text));
    }

    /**
     * Boot starts the SIP service and the message service, which shows one notification per
     * message until destroyed; the SIP service's binder then sends texts and asks the server for
     * stored messages.
     */
    @Test
    public void bootStartsTheMessageServiceAndTheSipServiceSendsTexts() throws Exception {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PJSIPService.class.getName(), app.getPackageManager().resolveService(
                system.getNextStartedService(), 0).serviceInfo.name);
        Intent started = system.getNextStartedService();
        ServiceController<IncomingMessageService> service = Robolectric.buildService(IncomingMessageService.class,
                started).create();
        message("0298765432", "See you at 5");
        message("1001", "Late");
        assertEquals(2, notifications().size());
        // Notification ids start at 1, so id 1 is the first message.
        Notification shown = notifications().getNotification(1);
        assertEquals("0298765432: See you at 5", shown.extras.getString(Notification.EXTRA_TITLE) + ": "
                + shown.extras.getString(Notification.EXTRA_TEXT));
        service.destroy();
        // After destroy the receiver is gone, so this message adds no notification.
        message("1001", "Gone");
        assertEquals(2, notifications().size());

        IPJSIPService sip = IPJSIPService.Stub.asInterface(Robolectric.buildService(PJSIPService.class).create()
                .get().onBind(null));
        sip.sendSMS("Hello", "1001");
        assertTrue(sent("MESSAGE from sip:alice@localhost: Hello -> sip:1001@localhost:5060"));
        sip.sendSMS("A", "1001");
        assertTrue(sent(": A  -> sip:1001@localhost:5060"));
        // Sends the server a command message asking for stored messages.
        sip.checkSms();
        assertTrue(sent("SIPLINK_COMMAND : Get SMS messages -> sip:voipswitch@localhost:5060"));
    }
}
