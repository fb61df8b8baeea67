/*
 * Looks up the call rate for a dialled prefix. The activity binds to the SIP service and listens
 * for command broadcasts. The check button sends the prefix through checkRate, and the reply
 * arrives later as a RATE command broadcast. That reply is parsed into destination, rate and
 * duration and shown in the info table, which is made visible at that point. The receiver and the
 * binding are released in onDestroy.
 */
package au.com.melteto.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import au.com.melteto.R;
import au.com.melteto.service.IPJSIPService;
import au.com.melteto.util.RateInfo;
import au.com.melteto.util.SiplinkCommand;

public class CheckRate extends Activity {

    private static final String TAG = "CheckRate";

    private TableLayout mInfoTable;

    private TextView mDestination;

    private TextView mRate;

    private TextView mDuration;

    private EditText mPrefixEdit;

    private IPJSIPService mService;

    /**
     * mService stays null until binding completes; the check button does nothing until then.
     */
    private ServiceConnection mConn = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IPJSIPService.Stub.asInterface(service);
        }
    };

    private BroadcastReceiver mSiplinkCommandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String commands = intent.getStringExtra("EXTRA_COMMAND");
            // Commands of other types parse to null and are ignored. A null RateInfo also leaves
            // the table unchanged.
            SiplinkCommand command = SiplinkCommand.parse(commands, SiplinkCommand.SiplinkCommandType.RATE);
            if (command != null) {
                RateInfo rateInfo = RateInfo.buildRateInfo(command.getInfo());
                if(rateInfo != null) {
                    mDestination.setText(rateInfo.getDestination());
                    mRate.setText(rateInfo.getRate());
                    mDuration.setText(rateInfo.getDuration());
                    // The table is made visible only once a parsed rate has filled it.
                    mInfoTable.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindService(new Intent(IPJSIPService.class.getName()).setPackage(getPackageName()), mConn, BIND_AUTO_CREATE);
        registerReceiver(mSiplinkCommandReceiver, new IntentFilter("au.com.melteto.SIPLINK_COMMAND_RECEIVED"));

        setContentView(R.layout.check_rate);
        initViews();
        initButton();
    }

    private void initViews() {
        mInfoTable = (TableLayout) findViewById(R.id.check_rate_info_table);
        mDestination = (TextView) findViewById(R.id.check_rate_info_destination);
        mRate = (TextView) findViewById(R.id.check_rate_info_rate);
        mDuration = (TextView) findViewById(R.id.check_rate_info_duration);
        mPrefixEdit = (EditText) findViewById(R.id.check_rate_prefix_edit);
    }

    private void initButton() {
        Button checkButton = (Button) findViewById(R.id.check_rate_button);
        checkButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String prefix = mPrefixEdit.getText().toString();
                // An empty prefix or an unbound service makes the click do nothing.
                if (prefix != null && !prefix.equals("") && mService != null) {
                    try {
                        mService.checkRate(prefix);
                    } catch (RemoteException e) {
                        // The failure is only logged; no message is shown and the table keeps any
                        // earlier result.
                        Log.e(TAG, "Cannot check rate: remote exception");
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The call key is consumed here so it does not reach the default key handling.
        if(keyCode == KeyEvent.KEYCODE_CALL) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Both are undone before super.onDestroy, matching their registration in onCreate.
        unregisterReceiver(mSiplinkCommandReceiver);
        unbindService(mConn);
        super.onDestroy();
    }
}
