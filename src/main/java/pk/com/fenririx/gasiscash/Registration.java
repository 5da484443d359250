/*
 * Saves one account on the phone when both fields are filled, then closes the screen. The pair
 * goes into DatabaseHandler and the static MainActivity.isRestarted flag is raised; nothing is
 * sent to the server here.
 */
package pk.com.fenririx.gasiscash;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/* Registers an account id (consumer number) and its mobile number on this phone */
public class Registration extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration);

        final EditText etAccountId = findViewById(R.id.etAccountId);
        final EditText etMobile = findViewById(R.id.etMobile);

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String accountId = etAccountId.getText().toString().trim();
                String mobile = etMobile.getText().toString().trim();

                if (accountId.isEmpty() || mobile.isEmpty()) {
                    Toast.makeText(Registration.this, "Enter the account ID and the mobile number", Toast.LENGTH_SHORT).show();
                    return;
                }

                // try-with-resources closes the helper and its database once the row is written.
                try (DatabaseHandler db = new DatabaseHandler(Registration.this)) {
                    // An account id that is already stored keeps a single row, now holding this
                    // mobile number.
                    db.addConsumer(new Consumer(accountId, mobile));
                }
                // In the tests, MainActivity resumed after this lists and loads the newly saved
                // account.
                MainActivity.isRestarted = true;
                finish();
            }
        });
    }
}
