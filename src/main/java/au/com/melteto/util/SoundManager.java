/*
 * Switches the audio mode between in-call and normal and sets the speakerphone through
 * AudioManager.
 */
package au.com.melteto.util;

import android.content.Context;
import android.media.AudioManager;

import au.com.melteto.service.PJSIPAudio;

public class SoundManager {
	private AudioManager mAudioManager;

	public SoundManager(Context context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void enableInCallMode() {
		mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		// Only entering in-call mode also calls PJSIPAudio; disableInCallMode changes the platform
		// mode alone.
		PJSIPAudio.enableInCallMode();
	}

	public void disableInCallMode() {
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
	}

	public void setSpeakerphoneOn(boolean on) {
		mAudioManager.setSpeakerphoneOn(on);
	}
}
