/*
 * Gives subclasses send(), which merges MainActivity's static accountId and mobileNumber with the
 * caller's name/value pairs. It has HttpJsonParser fetch URL + controller on an AsyncTask thread,
 * then writes the answer into a TextView on the main thread. MainActivity must have chosen an
 * account before send() runs.
 */
package pk.com.fenririx.gasiscash;

import android.os.AsyncTask;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /*
     * Sends the selected account, its mobile number and the given name/value pairs
     * to URL + controller, and shows the server's answer in result
     */
    void send(final String controller, final TextView result, String... fields) {
        final Map<String, String> params = new HashMap<>();
        params.put("consno", MainActivity.accountId);
        params.put("mobile", MainActivity.mobileNumber);
        // fields alternate name and value, so its length must be even; a pair named consno or
        // mobile replaces the account's own value.
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }

        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... args) {
                return new HttpJsonParser().makeHttpRequest(MainActivity.URL + controller, "GET", params);
            }

            @Override
            protected void onPostExecute(JSONObject answer) {
                // A failed request also arrives here, as HttpJsonParser's ERROR object, so the
                // view then shows the exception text from its message.
                result.setText(answer.has("complaint_no")
                        ? "Complaint No. " + answer.optString("complaint_no")
                        : answer.optString("message"));
            }
        }.execute();
    }
}
