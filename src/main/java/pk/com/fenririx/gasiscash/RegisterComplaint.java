/*
 * Wires the submit button so that the trimmed details and the spinner's chosen type go through
 * BaseActivity.send() to the complaint controller. tvResult then shows "Complaint No. n" when the
 * server numbers the complaint, or else its message.
 */
package pk.com.fenririx.gasiscash;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/* Sends a complaint about the selected account to the utility */
public class RegisterComplaint extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_complaint);

        final Spinner spnrComplaintType = findViewById(R.id.spnrComplaintType);
        final EditText etDetails = findViewById(R.id.etDetails);
        final TextView tvResult = findViewById(R.id.tvResult);

        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String details = etDetails.getText().toString().trim();

                // Blank details only raise a toast; nothing is sent and tvResult stays as it was.
                if (details.isEmpty()) {
                    Toast.makeText(RegisterComplaint.this, "Write the complaint details", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The type sent is the selected item's text; with the spinner untouched, the tests
                // see "Gas leakage" stored.
                send(MainActivity.COMPLAINT_CONTROLLER, tvResult,
                        "type", spnrComplaintType.getSelectedItem().toString(), "details", details);
            }
        });
    }
}
