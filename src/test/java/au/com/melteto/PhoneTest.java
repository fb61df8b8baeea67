package au.com.melteto;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.com.melteto.dialer.Calling;
import au.com.melteto.dialer.Main;
import au.com.melteto.service.PJSIPAudio;
import au.com.melteto.service.PJSIPCallbacks;
import au.com.melteto.service.PJSIPService;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The phone registered as alice at localhost; the far end and the user's hands. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void register() {
        settings().putString("server", "localhost").putString("username", "alice").putString("password", "secret")
                .commit();
        Robolectric.buildService(PJSIPService.class).create();
        idle();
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

    protected SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the stand-in logged a line with that text. */
    protected static boolean sent(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PJSIPWrapper")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The call id of the last call state reported. */
    protected int callId() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1;; i--) {
            if (sent.get(i).hasExtra(PJSIPCallbacks.EXTRA_CALL_ID)) {
                return sent.get(i).getIntExtra(PJSIPCallbacks.EXTRA_CALL_ID, -1);
            }
        }
    }

    /** The far end reports a call state, from 0298765432. */
    protected void far(int callId, int state) {
        send(new Intent(PJSIPCallbacks.INTENT_CALLSTATE_CHANGED).putExtra(PJSIPCallbacks.EXTRA_CALL_ID, callId)
                .putExtra(PJSIPCallbacks.EXTRA_CALLSTATE, state).putExtra(PJSIPCallbacks.EXTRA_FROM_NUMBER,
                        "0298765432"));
    }

    protected void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    protected Main main() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Types the number into Main's dialer and taps Call. */
    protected void dial(Main main, String number) {
        ((EditText) main.findViewById(R.id.main_number)).setText(number);
        main.findViewById(R.id.main_call_button).performClick();
    }

    /** The call screen of a call placed from the dialer. */
    protected ActivityController<Calling> dial(String number) {
        dial(main(), number);
        return open(Calling.class);
    }

    /** A call to 1001 that the far end has answered. */
    protected ActivityController<Calling> inCall() {
        ActivityController<Calling> calling = dial("1001");
        far(callId(), 5);
        return calling;
    }

    /** The activity the app started last, as the system would create it. */
    protected <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity())
                .setup();
        idle();
        return controller;
    }

    /** Hands the intent the app started last to the open activity. */
    protected void deliver(ActivityController<?> controller) {
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Whether the audio recorded now reaches the far end. */
    protected static boolean audioFlows() throws Exception {
        short[] heard = new short[160];
        PJSIPWrapper.sendAudio(heard, 160);
        Thread.sleep(300);
        PJSIPWrapper.receiveAudio(heard, 160);
        return heard[0] != 0;
    }
}
