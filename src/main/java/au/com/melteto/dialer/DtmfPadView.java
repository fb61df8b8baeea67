/*
 * Builds a four-by-three keypad of buttons in code, each tagged with its key character, and sends
 * every press through one click handler. That handler appends the key to an attached EditText,
 * plays a DTMF tone and tells a listener, each step only when init or setOnDtmfKeyListener has
 * supplied it. Without init, a press reaches only the listener.
 */
package au.com.melteto.dialer;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class DtmfPadView extends LinearLayout implements View.OnClickListener {

    /**
     * Key labels in layout order, three per row: row 0 holds "123" and row 3 holds "*0#".
     */
    private static final String KEYS = "123456789*0#";

    /**
     * A key's position in this string is its ToneGenerator tone: digits map to TONE_DTMF_0 to
     * TONE_DTMF_9, "*" to 10 (TONE_DTMF_S) and "#" to 11 (TONE_DTMF_P).
     */
    private static final String TONES = "0123456789*#";

    public interface OnDtmfKeyListener {
        void onKey(String key);
    }

    private EditText mEdit;

    private ToneGenerator mToneGenerator;

    private OnDtmfKeyListener mListener;

    public DtmfPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int row = 0; row < 4; row++) {
            LinearLayout keys = new LinearLayout(context);
            // Row r covers KEYS indices 3r to 3r+2; for r = 3 that is 9 to 11, the "*0#" row.
            for (int i = row * 3; i < row * 3 + 3; i++) {
                Button key = new Button(context);
                key.setText(KEYS.substring(i, i + 1));
                // onClick reads the tag, not the label, so changing a button's text does not
                // change what it sends.
                key.setTag(KEYS.substring(i, i + 1));
                key.setOnClickListener(this);
                // Zero width with weight 1 gives the three keys equal shares of the row.
                keys.addView(key, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(keys);
        }
    }

    public void init(boolean playTone, EditText edit) {
        // Volume 80 on the DTMF stream; passing false leaves the generator null, so presses stay
        // silent.
        mToneGenerator = playTone ? new ToneGenerator(AudioManager.STREAM_DTMF, 80) : null;
        mEdit = edit;
    }

    public void setOnDtmfKeyListener(OnDtmfKeyListener listener) {
        mListener = listener;
    }

    public void onClick(View v) {
        String key = (String) v.getTag();
        if (mEdit != null) {
            mEdit.append(key);
        }
        if (mToneGenerator != null) {
            // Example: key "#" gives index 11, and the tone stops by itself after 150 ms.
            mToneGenerator.startTone(TONES.indexOf(key), 150);
        }
        if (mListener != null) {
            mListener.onKey(key);
        }
    }
}
