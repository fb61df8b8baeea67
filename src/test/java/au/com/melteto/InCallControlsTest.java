package au.com.melteto;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.widget.SlidingDrawer;
import android.widget.ToggleButton;

import au.com.melteto.dialer.Calling;
import au.com.melteto.dialer.DtmfPadView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InCallControlsTest extends PhoneTest {

    @Test
    public void dialPadSendsDtmf() {
        Calling calling = inCall().get();
        int callId = callId();
        calling.findViewById(R.id.calling_dialpad_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(((SlidingDrawer) calling.findViewById(R.id.sliding_drawer)).isOpened());
        DtmfPadView pad = (DtmfPadView) calling.findViewById(R.id.dtmf_pad);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        settings().putBoolean("key_vibration", true).commit();
        pad.findViewWithTag("1").performClick();
        assertEquals(25, shadowOf(vibrator).getMilliseconds());
        vibrator.cancel();
        settings().putBoolean("key_vibration", false).commit();
        pad.findViewWithTag("2").performClick();
        pad.findViewWithTag("#").performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(sent("DTMF 1 -> call " + callId));
        assertTrue(sent("DTMF 2 -> call " + callId));
        assertTrue(sent("DTMF # -> call " + callId));
    }

    @Test
    public void muteSendsSilence() throws Exception {
        ToggleButton mute = (ToggleButton) inCall().get().findViewById(R.id.calling_mute_toggle);
        assertTrue(audioFlows());
        mute.performClick();
        assertFalse(audioFlows());
        mute.performClick();
        assertTrue(audioFlows());
    }

    @Test
    public void holdTogglesTheCallsHold() {
        Calling calling = inCall().get();
        int callId = callId();
        ToggleButton hold = (ToggleButton) calling.findViewById(R.id.calling_hold_toggle);
        hold.performClick();
        assertTrue(sent("re-INVITE sendonly -> call " + callId));
        far(callId, 5);
        assertTrue(hold.isChecked());
        hold.performClick();
        assertTrue(sent("re-INVITE sendrecv -> call " + callId));
    }

    @Test
    public void speakerLeavesInCallMode() {
        Calling calling = inCall().get();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        ToggleButton speaker = (ToggleButton) calling.findViewById(R.id.calling_speaker_toggle);
        speaker.performClick();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        far(callId(), 5);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        speaker.performClick();
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
    }

    @Test
    public void backKeepsTheCallUntilItEnds() {
        Calling calling = inCall().get();
        calling.onBackPressed();
        assertTrue(shadowOf(calling).isTaskMovedToBack());
        assertFalse(calling.isFinishing());
        far(callId(), 6);
        calling.onBackPressed();
        assertTrue(calling.isFinishing());
    }
}
