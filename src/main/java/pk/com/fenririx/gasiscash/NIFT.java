package pk.com.fenririx.gasiscash;

import android.os.Bundle;
import android.webkit.WebView;

/* NIFT online payment: the utility's payment page for the account in ACCOUNT_ID */
public class NIFT extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nift);

        WebView webView = findViewById(R.id.webView);
        webView.loadUrl(MainActivity.URL + MainActivity.EPAY_CONTROLLER
                + "consno=" + getIntent().getStringExtra("ACCOUNT_ID") + "&gateway=NIFT");
    }
}
