/*
 * Streams call audio between the device and the PJSIP wrapper as 8 kHz mono 16-bit PCM. startMedia
 * starts a thread that creates the recorder and starts playback and recording. That thread then
 * starts a loop thread that sends one captured frame and plays one received frame about every 15
 * ms. stopMedia clears the shared isRecording flag, which ends the loop, releases the recorder and
 * stops the player. The shared player is built once at class load and reused across calls, while a
 * new recorder is made for each start.
 */
package au.com.melteto.service;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;

import au.com.melteto.util.VersionManager;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;

public class PJSIPAudio {
	/**
	 * Keeps repeated startMedia calls from starting a second loop, and repeated stopMedia calls
	 * from doing anything, until the state flips.
	 */
	private static boolean sStarted; 
	private static boolean sMuted;
	
	/**
	 * Volatile because a stop thread writes it while the loop thread reads it on each pass.
	 */
	protected static volatile boolean isRecording;
	
	/**
	 * Samples per frame: 160 samples at 8000 Hz is 20 ms of audio.
	 */
	private static final int FRAME_SIZE = 160;

	private static OnRecordPositionUpdateListener sRecordListener = new OnRecordPositionUpdateListener() {
		public void onPeriodicNotification(AudioRecord recorder) {
		}

		public void onMarkerReached(AudioRecord recorder) {
		}
	};

	private static AudioRecord sRecorder;
	/**
	 * The recorder gets 32 times and the player 4 times the platform's minimum buffer for this
	 * format, leaving slack between 15 ms loop passes.
	 */
	private static int sRecordBufferSize = 32 * AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	private static int sPlayBufferSize = 4 * AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

	// Allocate Recorder and Player buffers
	private static short[] sRecordBuffer = new short[FRAME_SIZE * 2];
	private static short[] sPlayBuffer = new short[FRAME_SIZE];
	/**
	 * Stays all zeros and is sent instead of microphone samples while muted.
	 */
	private static short[] sNullBuffer = new short[FRAME_SIZE];

	/**
	 * Plays on the stream chosen by getCallStream, so that choice is fixed when the class first
	 * loads.
	 */
	private static AudioTrack sPlayer = new AudioTrack(getCallStream(), 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, sPlayBufferSize, AudioTrack.MODE_STREAM);

	public static void startMedia() {
		if (!sStarted) {
			sStarted = true;
			sMuted = false;
			
			// Initialize and start audio thread
			Thread audioThread = new Thread(new Runnable() {
				public void run() {
					// Set audio thread to urgent audio priority
					Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

					// Start audio
					initRecorder();
					sPlayer.play();
					sRecorder.startRecording();

					Thread recordThread = new Thread(new Runnable() {
						public void run() {
							isRecording = true;
							while (isRecording) {
								sendAudio();
								receiveAudio();
								try {
									Thread.sleep(15);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// Reached only after isRecording turns false; the player is stopped
							// but not released, so a later startMedia can play it again.
							sRecorder.release();
							sPlayer.stop();
						}
					});
					recordThread.start();
				}
			});
			
			audioThread.start();
		}
	}

	public static void stopMedia() {
		if (sStarted) {
			sStarted = false;

			// Stop audio thread
			Thread audioThread = new Thread(new Runnable() {
				// Only clears the flag; the loop notices it on its next pass, so audio may run up
				// to one more frame.
				public void run() {
					isRecording = false;
				}
			});
			audioThread.start();
		}
	}

	public static void enableRingbackMode() {
		sPlayer.setStereoVolume(0.8f, 0.8f);
	}

	public static void enableInCallMode() {
		sPlayer.setStereoVolume(0.4f, 0.4f);
	}

	public static int getCallStream() {
		// Uses the voice-call stream when VersionManager reports Android 2, otherwise the music
		// stream.
		return VersionManager.isAndroid2() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
	}
	
	public static void setMuted(boolean value) {
		sMuted = value;
	}

	private static void initRecorder() {
		sRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, sRecordBufferSize);
		sRecorder.setPositionNotificationPeriod(FRAME_SIZE);
		sRecorder.setRecordPositionUpdateListener(sRecordListener);
	}

	private static void sendAudio() {
		// Reads up to one frame; count can be below FRAME_SIZE, and only count samples are sent
		// when unmuted.
		int count = sRecorder.read(sRecordBuffer, 0, FRAME_SIZE);

		if (sMuted) {
			// Sends a full frame of silence whatever count was.
			PJSIPWrapper.sendAudio(sNullBuffer, FRAME_SIZE);
		} else {
			if (VersionManager.isAndroid2()) {
				for (int i = 0; i < count; i++) {
					// On Android 2 each sample is divided by 8 through an arithmetic shift, e.g.
					// 8000 becomes 1000 and -8 becomes -1.
					sRecordBuffer[i] >>= 3;
				}
			}
			PJSIPWrapper.sendAudio(sRecordBuffer, count);
		}
	}

	private static void receiveAudio() {
		// Always pulls and plays exactly one full frame, whatever the wrapper put into it.
		PJSIPWrapper.receiveAudio(sPlayBuffer, FRAME_SIZE);
		sPlayer.write(sPlayBuffer, 0, FRAME_SIZE);
	}
}
