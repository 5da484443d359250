/*
 * Fills the bill screen from the static account data MainActivity loaded, taking the figures from
 * row 0 of iBillHistory, the row the history list shows first as the newest. It only reads that
 * state, so at least one bill row must exist when this screen opens.
 */
package pk.com.fenririx.gasiscash;

import android.os.Bundle;
import android.widget.TextView;

/* The selected account's latest bill, from what MainActivity loaded */
public class Bill extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bill);

        String[] latest = MainActivity.iBillHistory[0];
        // ids[i] is filled with values[i], so both arrays must keep the same order and the same
        // length of 12.
        int[] ids = { R.id.name, R.id.acct, R.id.address, R.id.billMonth, R.id.billDate, R.id.dueDate,
                R.id.hm3, R.id.openingBal, R.id.collection, R.id.currentBill, R.id.adjustments, R.id.totBill };
        String[] values = { MainActivity.consumernamee, MainActivity.consumeraccountid, MainActivity.consumeraddress,
                latest[9], MainActivity.changeDateFormat(latest[0]), MainActivity.changeDateFormat(latest[8]),
                latest[1], latest[3], latest[4], latest[5], latest[6], latest[7] };

        for (int i = 0; i < ids.length; i++) {
            ((TextView) findViewById(ids[i])).setText(values[i]);
        }
    }
}
