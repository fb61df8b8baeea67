/*
 * Lists the numbers of the current calls, passed in as an id-to-number map extra, and turns the
 * user's choice into a request for the call screen. Tapping a row makes that call active; the two
 * buttons ask for a conference or a transfer across all listed ids. Each choice finishes the list.
 */
package au.com.melteto.dialer.callslist;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import au.com.melteto.R;
import au.com.melteto.dialer.Calling;

import java.util.HashMap;
import java.util.Map;

public class CallsList extends ListActivity implements View.OnClickListener {

    private int[] mCallIds;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calls_list);

        // The extra must hold a HashMap<Integer, String>; the unchecked cast is not verified here.
        HashMap<Integer, String> calls = (HashMap<Integer, String>) getIntent().getSerializableExtra(
                "EXTRA_CALLS_LIST");
        // Ids and numbers are filled in parallel in the map's iteration order, so row position i
        // is call mCallIds[i].
        mCallIds = new int[calls.size()];
        String[] numbers = new String[calls.size()];
        int i = 0;
        for (Map.Entry<Integer, String> call : calls.entrySet()) {
            mCallIds[i] = call.getKey();
            numbers[i++] = call.getValue();
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, numbers));

        findViewById(R.id.calls_list_conference_button).setOnClickListener(this);
        findViewById(R.id.calls_list_transfer_button).setOnClickListener(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Calling.selectActiveCall(this, mCallIds[position]);
        finish();
    }

    public void onClick(View v) {
        // Any click other than the conference button counts as a transfer.
        boolean conference = v.getId() == R.id.calls_list_conference_button;
        // All ids are passed; for a transfer CallsManager uses only the first two.
        Calling.callAction(this, conference ? Calling.ACTION_CONFERENCE : Calling.ACTION_TRANSFER, mCallIds);
        finish();
    }
}
