/*
 * Wires the submit button so that the trimmed CNIC goes through BaseActivity.send() to the profile
 * endpoint, along with the selected account's consno and mobile. The server's message then appears
 * in tvResult.
 */
package pk.com.fenririx.gasiscash;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/* Sends the CNIC of the selected account's holder to the utility's profile */
public class CNICActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cnic);

        final EditText etCNIC = findViewById(R.id.etCNIC);
        final TextView tvResult = findViewById(R.id.tvResult);

        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cnic = etCNIC.getText().toString().trim();

                // An empty entry stops here with a toast, so no request is sent and tvResult keeps
                // its text.
                if (cnic.isEmpty()) {
                    Toast.makeText(CNICActivity.this, "Enter the CNIC", Toast.LENGTH_SHORT).show();
                    return;
                }

                send(MainActivity.ANDROID_PROFILE, tvResult, "cnic", cnic);
            }
        });
    }
}
