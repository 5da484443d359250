/*
 * Turns each filled row of MainActivity's static iBillHistory into a three-line string, in array
 * order, and shows the strings in a plain one-text-per-row ListView.
 */
package pk.com.fenririx.gasiscash;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/* Every month of MainActivity.iBillHistory, newest first */
public class BillHistory2 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bill_history);

        List<String> months = new ArrayList<>();
        for (String[] bill : MainActivity.iBillHistory) {
            // Rows whose hm3 (column 1) is null are left out of the list.
            if (bill[1] != null) {
                // Each entry starts with the month, then e.g. "85.4 hm3", then the bill status
                // such as UNPAID; column 2 holds that status.
                months.add(bill[9] + "   " + bill[1] + " hm3   " + bill[2]
                        + "\nCurrent bill " + bill[5] + "   Total " + bill[7]
                        + "\nDue " + MainActivity.changeDateFormat(bill[8]));
            }
        }

        ListView lvHistory = findViewById(R.id.lvHistory);
        lvHistory.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, months));
    }
}
