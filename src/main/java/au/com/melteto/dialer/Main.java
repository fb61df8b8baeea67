/*
 * Hosts three tabs, the dialer, the embedded settings activity and the call log, and wires the
 * dialer's number field, keypad, call button and check-rate button. The static tab host and the
 * special-info resource id are public or settable from outside, so other code can change the
 * selected tab or set a banner that this activity shows on resume. The call log list reads from
 * DatabaseHelper, which onCreate initialises before any query, and its cursor is replaced on every
 * resume so calls ended in the meantime appear.
 */
package au.com.melteto.dialer;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import au.com.melteto.R;
import au.com.melteto.persistence.DatabaseHelper;
import au.com.melteto.persistence.ViewHolder;

public class Main extends TabActivity {

    /**
     * Public and static so code outside this activity can change the tab; indexes follow the add
     * order below: 0 dialer, 1 settings, 2 call log.
     */
    public static TabHost sTabHost;

    /**
     * String resource id of the banner above the dialer, or 0 for none; static so it can be set
     * while no Main instance exists.
     */
    private static int sSpecialInfo = 0;

    private TextView mSpecialInfoView;

    private EditText mNumberEdit;

    private CursorAdapter mCallLogAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Must come before onResume, whose getCalls reads through the helper this creates.
        DatabaseHelper.init(getApplicationContext());

        sTabHost = getTabHost();
        sTabHost.addTab(sTabHost.newTabSpec("dialer").setIndicator(getText(R.string.tab_dialer)).setContent(
                R.id.main_dialer));
        sTabHost.addTab(sTabHost.newTabSpec("settings").setIndicator(getText(R.string.tab_settings)).setContent(
                new Intent(this, Settings.class)));
        sTabHost.addTab(sTabHost.newTabSpec("log").setIndicator(getText(R.string.tab_call_log)).setContent(
                R.id.main_call_log));

        mSpecialInfoView = (TextView) findViewById(R.id.main_special_info);
        mNumberEdit = (EditText) findViewById(R.id.main_number);
        ((DtmfPadView) findViewById(R.id.main_dtmf_pad)).init(true, mNumberEdit);

        findViewById(R.id.main_call_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Passes the field's raw text; any cleaning of the number happens in Calling.
                Calling.makeCall(Main.this, mNumberEdit.getText().toString());
                // Clears the banner once a number is dialled and hides it at once instead of
                // waiting for the next resume.
                setSpecialInfo(0);
                showSpecialInfo();
            }
        });
        findViewById(R.id.main_check_rate_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startActivity(new Intent(Main.this, CheckRate.class));
            }
        });

        // Starts with no cursor and no auto-requery; onResume supplies the cursor through
        // changeCursor.
        mCallLogAdapter = new CursorAdapter(this, null, false) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Each row finds its views and icons once and keeps them in a ViewHolder tag, so
                // bindView only fills values in.
                View view = getLayoutInflater().inflate(R.layout.call_log_row, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.number = (TextView) view.findViewById(R.id.call_log_number);
                holder.date = (TextView) view.findViewById(R.id.call_log_date);
                holder.duration = (TextView) view.findViewById(R.id.call_log_duration);
                holder.logIcon = (ImageView) view.findViewById(R.id.call_log_icon);
                holder.outgoingIcon = getResources().getDrawable(R.drawable.call_outgoing);
                holder.incomingIcon = getResources().getDrawable(R.drawable.call_incoming);
                holder.missedIcon = getResources().getDrawable(R.drawable.call_missed);
                view.setTag(holder);
                return view;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // Columns are read by position, which matches the table's creation order because
                // getCalls selects every column: 1 number, 2 date, 3 duration, 4 type.
                holder.number.setText(cursor.getString(1));
                holder.date.setText(DateFormat.format("yyyy-MM-dd kk:mm", cursor.getLong(2)));
                // Duration is stored in seconds; 125 shows as "02:05".
                holder.duration.setText(DateUtils.formatElapsedTime(cursor.getLong(3)));
                int type = cursor.getInt(4);
                // Every type other than outgoing or incoming, missed included, gets the missed
                // icon.
                holder.logIcon.setImageDrawable(type == Calls.OUTGOING_TYPE ? holder.outgoingIcon
                        : type == Calls.INCOMING_TYPE ? holder.incomingIcon : holder.missedIcon);
            }
        };
        ((ListView) findViewById(R.id.main_call_log)).setAdapter(mCallLogAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showSpecialInfo();
        // changeCursor closes the previous cursor, so repeated resumes do not leave old ones open.
        mCallLogAdapter.changeCursor(DatabaseHelper.getCalls());
    }

    /**
     * A nonzero id shows on the next resume or call; 0 clears the banner.
     */
    public static void setSpecialInfo(int resId) {
        sSpecialInfo = resId;
    }

    private void showSpecialInfo() {
        if (sSpecialInfo != 0) {
            // Only a nonzero id is set as text, since 0 names no resource.
            mSpecialInfoView.setText(sSpecialInfo);
        }
        mSpecialInfoView.setVisibility(sSpecialInfo != 0 ? View.VISIBLE : View.GONE);
    }
}
