/*
 * Runs the in-call screen. On creation it binds to the SIP service, registers receivers for cost
 * commands and tel: call requests, disables the keyguard and shows a persistent notification. Only
 * after the service connects does it build the calls manager and start listening for call-state
 * broadcasts. Each state broadcast updates the calls manager, starts the chronometer on the first
 * confirmed call and redraws through updateScreen. That method shows whichever call the manager
 * reports as active or, once no calls remain, switches to a disconnected state and finishes after
 * a delay. Static helpers let other screens start calls or send conference, transfer and selection
 * intents back here, where they arrive through onNewIntent.
 */
package au.com.melteto.dialer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import au.com.melteto.R;
import au.com.melteto.dialer.callmanager.CallManager;
import au.com.melteto.dialer.callmanager.CallsManager;
import au.com.melteto.dialer.callslist.CallsList;
import au.com.melteto.dialer.callstate.Callstate;
import au.com.melteto.dialer.callstate.DisconnectedCallstate;
import au.com.melteto.persistence.Contact;
import au.com.melteto.persistence.DatabaseHelper;
import au.com.melteto.service.IPJSIPService;
import au.com.melteto.util.NotificationHelper;
import au.com.melteto.util.RegstateHelper;
import au.com.melteto.util.SettingsManager;
import au.com.melteto.util.SiplinkCommand;
import au.com.melteto.util.SoundManager;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;

public class Calling extends Activity {

    public static final String ACTION_RESUME = "au.com.melteto.RESUME";

    public static final String ACTION_CONFERENCE = "au.com.melteto.CONFERENCE";

    public static final String ACTION_TRANSFER = "au.com.melteto.TRANSFER";

    public static final String EXTRA_CALL_IDS = "EXTRA_CALL_IDS";

    public static final String EXTRA_NUMBER = "EXTRA_NUMBER";

    private static final String TAG = "Calling";

    private static final String CALLING_KEYGUARD_LOCK = "CALLING_KEYGUARD_LOCK";

    /**
     * Set true at the end of onCreate and false at the end of onDestroy; static so isRunning can
     * be asked without an instance.
     */
    private static boolean sRunning = false;

    private Contact mContact;

    private ImageView mContactImage;

    private TextView mContactView;

    private TextView mInfoView;

    private Chronometer mTimer;

    private LinearLayout mCostLayout;

    private TextView mCostView;

    private ImageButton mAcceptButton;

    private ImageButton mEndButton;

    private ImageButton mInviteButton;

    private ImageButton mTransferButton;

    private ImageButton mCallsButton;

    private ImageButton mDialpadButton;

    private ToggleButton mSpeakerToggle;

    private ToggleButton mMuteToggle;

    private ToggleButton mHoldToggle;

    private DtmfPadView mDtmfPad;

    private SlidingDrawer mDrawer;

    private KeyguardManager.KeyguardLock mKeyguardLock;

    private IPJSIPService mService;

    private SoundManager mSoundManager;

    private SettingsManager mSettingsManager;

    private Vibrator mVibrator;

    private NotificationHelper mNotificationHelper;

    private CallsManager mCallsManager;

    private Callstate mCallstate;

    /**
     * Tracks whether the current state is in-call, so setState calls enableInCallMode only on the
     * transition into an in-call state, not on every in-call update.
     */
    private boolean mIsInCall = false;

    /**
     * Mirrors the speaker toggle; while true, setState does not switch audio into in-call mode.
     */
    private boolean mSpeakerphone = false;

    /**
     * Ensures the chronometer base is set once, on the first confirmed call; later confirmations,
     * such as a second call, do not reset the elapsed time.
     */
    private boolean mTimerStarted = false;

    /**
     * Set by the transfer button and passed to addIntent with the next intent that carries extras;
     * onNewIntent clears it afterwards whenever the calls manager exists.
     */
    private boolean mWaitingForBlindTransfer = false;

    private CallManager mCallManager;

    /**
     * Milliseconds between the last call ending and finish(), so the disconnected state stays on
     * screen for about 3.5 seconds.
     */
    private int mCloseDelay = 3500;

    private ServiceConnection mConn = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            // The call-state receiver is registered only in onServiceConnected, so it is removed
            // here; nulling mService also makes onDestroy skip a second unregister.
            unregisterReceiver(mCallstateReceiver);
            mService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IPJSIPService.Stub.asInterface(service);
            // init runs before the receiver is registered because the receiver dereferences
            // mCallsManager, which init creates.
            init();
            registerReceiver(mCallstateReceiver,
                    new IntentFilter("au.com.melteto.CALLSTATE_CHANGED"));
        }
    };

    private BroadcastReceiver mCallstateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            // Missing extras read as 0 through getInt.
            int callId = extras.getInt("EXTRA_CALL_ID");
            int state = extras.getInt("EXTRA_CALLSTATE");
            int status = extras.getInt("EXTRA_STATUS");

            mCallsManager.setCallState(callId, Callstate.createCallstate(state, status));

            // 6: disconnected, 5: confirmed
            if (state == 6) {
                // The ended call is removed before updateScreen, so the call count can drop to
                // zero there and start the close sequence.
                mCallsManager.endCall(callId);
            } else if (state == 5) {
                if (!mTimerStarted) {
                    mTimer.setBase(SystemClock.elapsedRealtime());
                    mTimer.start();
                    mTimerStarted = true;
                }
                mCallsManager.onCallConfirmed(callId);
            }

            // Redraws after the manager has the new state, so the screen reflects this broadcast.
            updateScreen();
        }
    };

    private BroadcastReceiver mSiplinkCommandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String commands = intent.getStringExtra("EXTRA_COMMAND");
            // Only CALL_COST commands are taken; a null result leaves the cost row as it was,
            // which starts hidden or visible according to the layout.
            SiplinkCommand command = SiplinkCommand.parse(commands, SiplinkCommand.SiplinkCommandType.CALL_COST);
            if (command != null) {
                mCostView.setText(command.getInfo());
                mCostLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    private BroadcastReceiver mCallRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Relays system ACTION_CALL tel: intents through makeCall, so the registration and
            // empty-number checks apply; the number passed is the full URI string including its
            // scheme.
            Calling.makeCall(context, intent.getData().toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DatabaseHelper.init(getApplicationContext());

        // Binding is asynchronous, so mService and mCallsManager stay null until
        // onServiceConnected; later handlers therefore null-check them.
        bindService(new Intent(IPJSIPService.class.getName()).setPackage(getPackageName()), mConn, BIND_AUTO_CREATE);
        registerReceiver(mSiplinkCommandReceiver, new IntentFilter("au.com.melteto.SIPLINK_COMMAND_RECEIVED"));
        IntentFilter callRequestFilter = new IntentFilter(Intent.ACTION_CALL);
        callRequestFilter.addDataScheme("tel");
        registerReceiver(mCallRequestReceiver, callRequestFilter);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mSettingsManager = new SettingsManager(this);

        setContentView(R.layout.calling);
        initViews();
        initButtons();

        // Marks the activity persistent and shows the ongoing-call notification for the lifetime
        // of the screen.
        setPersistent(true);
        showNotification();

        mSoundManager = new SoundManager(this);
        initKeyguardLock();
        // The keyguard stays disabled until onDestroy re-enables it, so the call screen is
        // reachable while the device is locked.
        mKeyguardLock.disableKeyguard();

        sRunning = true;
    }

    private void init() {
        mCallsManager = new CallsManager(this, mService, mTimer);
        // The launching intent is processed here, not in onNewIntent, and is never treated as a
        // blind transfer.
        mCallsManager.addIntent(getIntent(), false);
        showActiveCall();
    }

    private void showActiveCall() {
        // The contact is read before setState because setState draws the image from mContact.
        mCallManager = mCallsManager.getActiveCall();
        setContactInfo();
        setState(mCallManager.getCallState());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents arriving before the service connects are dropped; only intents with extras are
        // handed to the manager.
        if (mCallsManager != null) {
            if (intent.getExtras() != null) {
                mCallsManager.addIntent(intent, mWaitingForBlindTransfer);
                updateScreen();
            }
            // Cleared even when the intent carried no extras, so a pending transfer lasts for one
            // returning intent only.
            mWaitingForBlindTransfer = false;
        }
    }

    private void showNotification() {

        Intent intent = new Intent(this, Main.class);
        // Tapping the notification opens Main in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

        mNotificationHelper = new NotificationHelper(this, R.layout.calling, R.drawable.icon,
                R.string.calling_notification_ticker, intent);

        mNotificationHelper.show(getText(R.string.calling_notification_title).toString(), getText(
                R.string.calling_notification_text).toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mNotificationHelper.hide();
        mKeyguardLock.reenableKeyguard();
        // Any calls still open are ended when the screen is destroyed.
        if (mCallsManager != null) {
            mCallsManager.endAllCalls();
        }
        // A non-null mService means the call-state receiver is still registered.
        if (mService != null) {
            unregisterReceiver(mCallstateReceiver);
        }
        unregisterReceiver(mCallRequestReceiver);
        unregisterReceiver(mSiplinkCommandReceiver);
        unbindService(mConn);
        // Speaker and in-call mode are turned off so the device audio returns to normal after the
        // screen closes.
        mSoundManager.setSpeakerphoneOn(false);
        mSoundManager.disableInCallMode();
        sRunning = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The active call gets the first chance to consume key events; only unhandled keys reach
        // the default handling.
        if (mCallManager != null && mCallManager.onKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen only after disconnection; during a call it sends the task to the
        // background so the call continues.
        if (mCallstate instanceof DisconnectedCallstate) {
            finish();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Checks registration first, then the number, showing a toast on failure. Otherwise it starts
     * the outgoing-call action with reorder-to-front, so a running instance is brought forward
     * rather than stacked.
     */
    public static void makeCall(Context context, String number) {
        if (!RegstateHelper.getIsRegistered()) {
            RegstateHelper.showErrorToast(context);
        } else if (number == null || number.equals("")) {
            Toast.makeText(context, R.string.empty_number_error, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent("au.com.melteto.OUTGOING_CALL");
            intent.putExtra(EXTRA_NUMBER, number);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }

    /**
     * Sends an explicit intent carrying the action and the call-id array; a running instance
     * receives it in onNewIntent.
     */
    public static void callAction(Context context, String action, int[] callIds) {
        Intent intent = new Intent(context, Calling.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_CALL_IDS, callIds);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Like callAction but carries a single call id under EXTRA_CALL_ID for the selection action.
     */
    public static void selectActiveCall(Context context, int callId) {
        Intent intent = new Intent(context, Calling.class);
        intent.setAction("au.com.melteto.SELECT_ACTIVE_CALL");
        intent.putExtra("EXTRA_CALL_ID", callId);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Null is ignored. The previous state is shut down before replacement. Example: the first
     * in-call state with speaker off enables in-call mode; further in-call states leave it alone;
     * a non-in-call state clears mIsInCall, so the next in-call state enables it again.
     */
    protected void setState(Callstate state) {
        if (state != null) {
            if (mCallstate != null) {
                mCallstate.shutdown();
            }
            mCallstate = state;

            if (!mIsInCall && state.isInCall()) {
                mIsInCall = true;
                if (!mSpeakerphone) {
                    mSoundManager.enableInCallMode();
                }
            } else if (!state.isInCall()) {
                mIsInCall = false;
            }
            setContactImage();
            mTimer.setVisibility(state.getTimerVisibility());
            mAcceptButton.setVisibility(state.getAcceptButtonVisibility());
            mEndButton.setVisibility(state.getEndButtonVisibility());
            int othersVisibility = state.getOtherButtonsVisibility();
            // The invite button is hidden whenever the tunnel is enabled, regardless of the
            // state's visibility.
            mInviteButton.setVisibility(PJSIPWrapper.isTunnelEnabled() ? View.GONE
                    : othersVisibility);
            mCallsButton.setVisibility(othersVisibility);
            mTransferButton.setVisibility(othersVisibility);
            mDialpadButton.setVisibility(othersVisibility);
            // Hold is shown as checked when the current call is not active.
            mHoldToggle.setChecked(!mCallManager.getIsActive());
            mInfoView.setText(state.getInfo());

            // The state supplies a colour resource id, shared by the info text and the timer.
            int color = getResources().getColor(state.getColor());
            mInfoView.setTextColor(color);
            mTimer.setTextColor(color);
        }
    }

    private void setContactInfo() {
        mContact = mCallManager.getContact();
        if (mContact != null) {
            mContactView.setText(mContact.getName());
        } else {
            // Without a matching contact, the raw number is shown.
            mContactView.setText(mCallManager.getNumber());
        }
    }

    private void setContactImage() {
        if (mContact != null) {
            Bitmap image = mContact.getImage();
            if (image != null) {
                mContactImage.setImageBitmap(image);
                return;
            }
        }
        // Reached when there is no contact or the contact has no image.
        mContactImage.setImageResource(R.drawable.calling_unknown_image);
    }

    private void initViews() {

        mContactImage = (ImageView) findViewById(R.id.calling_image);
        mContactView = (TextView) findViewById(R.id.calling_contact);
        mInfoView = (TextView) findViewById(R.id.calling_info);
        mTimer = (Chronometer) findViewById(R.id.calling_timer);
        mCostLayout = (LinearLayout) findViewById(R.id.calling_cost_layout);
        mCostView = (TextView) findViewById(R.id.calling_cost);

        mAcceptButton = (ImageButton) findViewById(R.id.calling_acceptcall_button);
        mEndButton = (ImageButton) findViewById(R.id.calling_endcall_button);
        mInviteButton = (ImageButton) findViewById(R.id.calling_invite_button);
        mTransferButton = (ImageButton) findViewById(R.id.calling_transfer_button);
        mCallsButton = (ImageButton) findViewById(R.id.calling_calls_button);
        mDialpadButton = (ImageButton) findViewById(R.id.calling_dialpad_button);

        mSpeakerToggle = (ToggleButton) findViewById(R.id.calling_speaker_toggle);
        mMuteToggle = (ToggleButton) findViewById(R.id.calling_mute_toggle);
        mHoldToggle = (ToggleButton) findViewById(R.id.calling_hold_toggle);

        mDtmfPad = (DtmfPadView) findViewById(R.id.dtmf_pad);
        mDtmfPad.init(true, null);
        mDtmfPad.setOnDtmfKeyListener(new DtmfPadView.OnDtmfKeyListener() {

            @Override
            public void onKey(String key) {
                // The same 25 ms key vibration as vibrate(), then the key is sent as DTMF on the
                // current call.
                if (mSettingsManager.getIsKeyVibrationEnabled()) {
                    mVibrator.vibrate(25L);
                }
                mCallManager.sendDtmf(key);
            }
        });

        mDrawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);
    }

    private void initButtons() {

        mEndButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                vibrate();
                // Ends the call shown on screen; updateScreen then switches to another call or
                // starts closing if none remain.
                mCallsManager.endCall(mCallManager.getCallId());
                updateScreen();
            }
        });

        mAcceptButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                vibrate();
                mCallManager.acceptCall();
            }
        });

        mInviteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                vibrate();
                // Leaves the call running and brings Main forward with an invite hint, so the user
                // can pick another number.
                Main.setSpecialInfo(R.string.special_info_invite);
                hide();

            }
        });

        mTransferButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                vibrate();
                // Flags the next returning intent so the calls manager treats its number as a
                // blind-transfer target.
                mWaitingForBlindTransfer = true;
                Main.setSpecialInfo(R.string.special_info_transfer);
                hide();
            }
        });

        mCallsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                vibrate();
                Intent intent = new Intent(Calling.this, CallsList.class);
                // CallsList receives the manager's calls list as an extra.
                intent.putExtra("EXTRA_CALLS_LIST", mCallsManager.getCallsList());
                startActivity(intent);
            }
        });

        mDialpadButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                vibrate();
                mDrawer.animateToggle();
            }
        });

        mSpeakerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Speaker on leaves in-call audio mode; speaker off returns to it.
                mSpeakerphone = isChecked;
                if (isChecked) {
                    mSoundManager.disableInCallMode();
                } else {
                    mSoundManager.enableInCallMode();
                }
            }
        });

        mMuteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (mService != null) {
                        // Muting goes through the service; the toggle has no effect before the
                        // service connects.
                        mService.setMuted(isChecked);
                    }
                } catch (RemoteException e) {
                }
            }
        });

        mHoldToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means held, matching how setState sets this toggle from the call's
                // active flag.
                mCallManager.setHold(isChecked);
            }
        });
    }

    private void vibrate() {
        if (mSettingsManager.getIsKeyVibrationEnabled()) {
            mVibrator.vibrate(25L);
        }
    }

    private void initKeyguardLock() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The lock is created once here; onCreate disables it and onDestroy re-enables it.
        mKeyguardLock = keyguardManager.newKeyguardLock(CALLING_KEYGUARD_LOCK);
    }

    private void updateScreen() {
        if (mCallsManager.getCallsCount() > 0) {
            // When the manager's active call differs from the one shown, the contact info is
            // redrawn as well; otherwise only the state is refreshed.
            if (mCallManager.getCallId() != mCallsManager.getActiveCall().getCallId()) {
                showActiveCall();
            } else {
                setState(mCallManager.getCallState());
            }

            int callsCount = mCallsManager.getCallsCount();
            // These override the visibilities from setState. Example: with 2 calls the calls
            // button shows and transfer hides; with 1 call it is the reverse.
            mCallsButton.setVisibility(callsCount > 1 ? View.VISIBLE : View.GONE);
            mTransferButton.setVisibility(callsCount == 1 ? View.VISIBLE : View.GONE);
        } else {
            // With no calls left, the screen shows the disconnected state, drops the notification,
            // switches Main to tab index 2 if its tab host exists and finishes after mCloseDelay.
            setDisconnectedState();
            mNotificationHelper.hide();
            if (Main.sTabHost != null) {
                Main.sTabHost.setCurrentTab(2);
            }
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    finish();

                }
            }, mCloseDelay);
        }
    }

    private void setDisconnectedState() {
        try {
            if (mService != null) {
                // A remote failure is only logged; the timer still stops and the disconnected
                // state is still applied.
                mService.stopMedia();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot stop media: remote exception");
        }
        mTimer.stop();
        setState(new DisconnectedCallstate());
    }

    private void hide() {
        // Brings Main to the front without finishing this activity, so the call keeps running
        // behind it.
        startActivity(new Intent(Calling.this, Main.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    public static boolean isRunning() {
        return sRunning;
    }
}
