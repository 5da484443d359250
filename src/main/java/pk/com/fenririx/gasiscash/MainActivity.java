/*
 * Shows the bill and account details for one gas consumer account picked from the accounts saved
 * in the local database, and lets the user pay or move to other screens. Choosing an account in
 * the spinner starts two independent network loads. AsyncDownloader reads an XML profile into
 * MasterInformation, iBillHistory and saCurBalance, then showData draws the history line chart and
 * the arrears/current pie chart. fetchJSON reads the current bill and sets the amounts, the paid
 * status and the Easypay button. When the activity restarts with that button enabled, getPayStatus
 * asks for the payment status again. The static consumer fields, accountId and iBillHistory are
 * held on the class, so their values outlive any single instance.
 */
package pk.com.fenririx.gasiscash;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.charts.ValueLineChart;
import org.eazegraph.lib.models.PieModel;
import org.eazegraph.lib.models.ValueLinePoint;
import org.eazegraph.lib.models.ValueLineSeries;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import telenor.com.ep_v1_sdk.config.Easypay;

public class MainActivity extends BaseActivity {

    public static final String MASTER_INFO = "com.employee.administrator.fenririx.MASTER_INFO";
    /**
     * Filled by publishData with each child of the master section, keyed by its lowercased tag
     * name. It also gets "totbill" from the newest history row and "sacurbalance" after parsing;
     * it is cleared on every account selection.
     */
    public Bundle                MasterInformation   = new Bundle();
    public Bundle XMLValues = new Bundle();
    public Bundle BillHistory     = new Bundle();
    /**
     * Bill history table, newest bill in row 0. Columns: 0 bill date, 1 HM3, 2 BILLSTS, 3 opening
     * balance, 4 collection, 5 current bill, 6 adjustments, 7 total bill, 8 due date, 9 bill month
     * as yyyyMM. Rows whose column 1 is null are skipped when drawing.
     */
    public static String[][]     iBillHistory;
    public static String consumername, consumernamee, consumeraccountid, consumeraddress, consumermobile, consumerregion, consumersetupdate, consumercustclass, consumersiccode,officeAddress;
    /**
     * Sum of every CURBAL value in the sainfo section of the XML, reset to 0 before each download.
     */
    public double saCurBalance = 0.0;
    public static String accountId = "";
    /**
     * When true, onResume reloads the spinner. Every load finished by AsyncDownloader clears it,
     * and so does every button that opens another screen.
     */
    public static boolean  isRestarted = false;

    static {
        // 13 rows of 10 columns; the 10 columns match the column indexes 0 to 9 that publishData
        // writes.
        iBillHistory = new String[13][10];
    }

    public static String mobileNumber = "";

    public TextView consumerName, consumerName1, consumerAccountId, consumerAddress, consumerMobile, consumerRegion, consumerSetupDate, consumerCustClass, consumerSICCode;
    public TextView tvBalanceAsOn;
    TextView tvCurrentBill, tvArrears, tvTotalDue, tvDueDate;
    public TextView tvOfficeAddress;

    Spinner spnrCons;
    ImageView drop;
    LayoutInflater inflater;

    /**
     * Derived by showData from history row 0 and reset to zero by getXML before each download.
     */
    float currentBill = 0.0F, arrears = 0.0F, totalDue = 0.0F;
    String billMonth = "", billDate = "", dueDate = "";

    final DatabaseHandler db = new DatabaseHandler(this);

    /**
     * Two decimals are always shown and integer digits are optional, so 1234.5 prints as
     * "1,234.50" and 0 prints as ".00".
     */
    DecimalFormat df = new DecimalFormat("###,###,###,###.00");

    int PERMISSION_ALL = 1;

    /**
     * Base address; each request appends one of the controller paths below plus its query
     * parameters.
     */
    public static String URL = "https://ebill.example/prodwebs";

    public static String

            EPAY_CONTROLLER       = "/epay/epaycontroller?",
            MOBILE_CONTROLLER     = "/mobile/search?",
            COMPLAINT_CONTROLLER  = "/ComplaintController?",
            ANDROID_PROFILE       = "/mobile/androidprofile?";

    //Easy Paisa
    private static final String KEY_STATUS = "status";
    /**
     * Name of the JSON array that holds the records in both the bill response and the pay-status
     * response.
     */
    private static final String KEY_DATA = "data";
    /**
     * Created in populateBill only when the bill response has at least one record; the pay
     * button's handler calls configure and checkout on it.
     */
    private Easypay easypay;

    private Context context;
    /**
     * Written on the background thread by fetchJSON and getPayStatus and read in their
     * onPostExecute; both tasks share these two fields.
     */
    private String msg;
    private String status;
    private Button btnEasypay;
    private TextView tvWithinDueDate, tvAfterDueDate, tvBillStatus;
    /**
     * Taken from amt_payable in the bill response; used as the amount both in the signed request
     * string and in checkout.
     */
    private String strAmountPayable;
    private ImageView imgOnButton;
    /**
     * Bound to the main looper so the response handling in both JSON tasks runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onResume() {
        super.onResume();

        // addItemsOnSpinner selects the first entry, so the spinner's listener reloads all data
        // for that account.
        if (isRestarted) {
            addItemsOnSpinner(db.getConsumerList());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Checks again only while the bill is shown as unpaid. The status request goes through the
        // epay controller, with the order-status address ending in the current accountId passed as
        // the url parameter.
        if (btnEasypay.isEnabled()) {
            new getPayStatus().execute(URL + EPAY_CONTROLLER +
                    "url=" + "https://easypay.easypaisa.com.pk/easypay-service/rest/v1/order-status/YOUR_MERCHANT_ID/" + accountId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.proctise);

        // getSupportActionBar is used without a null check, so the theme must supply an action
        // bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.mipmap.ic_launcher);

        tvBillStatus = findViewById(R.id.tvBillStatus);
        tvWithinDueDate = findViewById(R.id.tvWithinDate);
        tvAfterDueDate = findViewById(R.id.tvAfterDueDate);
        tvBalanceAsOn = findViewById(R.id.balance);
        tvCurrentBill = findViewById(R.id.currentBill);
        tvTotalDue = findViewById(R.id.totalDue);
        tvDueDate = findViewById(R.id.dueDate);
        consumerName = findViewById(R.id.consumername);
        drop = findViewById(R.id.toggle_buttonm);
        tvOfficeAddress = findViewById(R.id.officeAddress);
        imgOnButton = findViewById(R.id.imgOnButton);

        // Kept as a field because the Easypay calls inside the click listener need a Context.
        context = this;
        inflater = getLayoutInflater();

        spnrCons = findViewById(R.id.spinnerConsumers);

        spnrCons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each selection resets the balance and the master data, then starts the XML and
                // JSON loads. The two run in parallel and may finish in either order.
                accountId = adapterView.getItemAtPosition(i).toString();
                mobileNumber = db.getConsumer(accountId).getCellNo();

                saCurBalance = 0.0;

                MasterInformation.clear();

                getXML();

                getBillData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // The popup reads the static consumer fields filled by AsyncDownloader.onPostExecute.
        // Before the first load they are null, and String.valueOf then shows the text "null".
        drop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View popupView = inflater.inflate(R.layout.portfolio, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);

                consumerName1 = popupView.findViewById(R.id.name);
                consumerAccountId = popupView.findViewById(R.id.acct);
                consumerAddress = popupView.findViewById(R.id.address);
                consumerMobile = popupView.findViewById(R.id.mobile);
                consumerRegion = popupView.findViewById(R.id.region);
                consumerSetupDate = popupView.findViewById(R.id.setupdate);
                consumerCustClass = popupView.findViewById(R.id.custclass);
                consumerSICCode = popupView.findViewById(R.id.siccode);
                // Points the tvOfficeAddress field at the popup's view, replacing the reference to
                // the main layout's view.
                tvOfficeAddress = popupView.findViewById(R.id.officeAddress);
                consumerName1.setText(String.valueOf(MainActivity.consumernamee));
                consumerAccountId.setText(String.valueOf(MainActivity.consumeraccountid));
                consumerAddress.setText(String.valueOf(MainActivity.consumeraddress));
                consumerMobile.setText(String.valueOf(MainActivity.consumermobile));
                consumerRegion.setText(String.valueOf(MainActivity.consumerregion));
                consumerSetupDate.setText(String.valueOf(MainActivity.consumersetupdate));
                consumerCustClass.setText(String.valueOf(MainActivity.consumercustclass));
                consumerSICCode.setText(String.valueOf(MainActivity.consumersiccode));
                tvOfficeAddress.setText(String.valueOf(MainActivity.officeAddress));

                dialogBuilder.setView(popupView);
                dialogBuilder.show();
            }
        });

        final Button registerBtn = findViewById(R.id.buttonregister);

        registerBtn .setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent goToNextActivity = new Intent(MainActivity.this, Registration.class);
                // Tells Registration that it was opened from this screen.
                goToNextActivity.putExtra("SOURCE", "MAIN");
                startActivity(goToNextActivity);
            }
        });
        // Opens the same profile popup as the drop toggle.
        final Button btnProfile = findViewById(R.id.btnProfile);
        btnProfile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View popupView = inflater.inflate(R.layout.portfolio, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);

                consumerName1 = popupView.findViewById(R.id.name);
                consumerAccountId = popupView.findViewById(R.id.acct);
                consumerAddress = popupView.findViewById(R.id.address);
                consumerMobile = popupView.findViewById(R.id.mobile);
                consumerRegion = popupView.findViewById(R.id.region);
                consumerSetupDate = popupView.findViewById(R.id.setupdate);
                consumerCustClass = popupView.findViewById(R.id.custclass);
                consumerSICCode = popupView.findViewById(R.id.siccode);
                tvOfficeAddress = popupView.findViewById(R.id.officeAddress);
                consumerName1.setText(String.valueOf(MainActivity.consumernamee));
                consumerAccountId.setText(String.valueOf(MainActivity.consumeraccountid));
                consumerAddress.setText(String.valueOf(MainActivity.consumeraddress));
                consumerMobile.setText(String.valueOf(MainActivity.consumermobile));
                consumerRegion.setText(String.valueOf(MainActivity.consumerregion));
                consumerSetupDate.setText(String.valueOf(MainActivity.consumersetupdate));
                consumerCustClass.setText(String.valueOf(MainActivity.consumercustclass));
                consumerSICCode.setText(String.valueOf(MainActivity.consumersiccode));
                tvOfficeAddress.setText(String.valueOf(MainActivity.officeAddress));

                dialogBuilder.setView(popupView);
                dialogBuilder.show();
            }
        });

        final Button pay = findViewById(R.id.btnPay);
        // A long press opens the payment context menu built by CreateMenu; a normal click opens
        // the online dialog below.
        registerForContextMenu(pay);
        pay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View popupView = inflater.inflate(R.layout.online, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);

                dialogBuilder.setView(popupView);

                AlertDialog dialog = dialogBuilder.create();

                dialog.show();

                // Resizes the shown dialog to a share of the screen; on a 1080x2340 display that
                // is 961x1170 pixels.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;
                int width = displayMetrics.widthPixels;
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = (int) (width *0.89f);
                layoutParams.height = (int) (height *0.5f);
                dialog.getWindow().setAttributes(layoutParams);

            }
        });

        final Button btnGasBill = findViewById(R.id.button1);

        btnGasBill.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent goToNextActivity = new Intent(MainActivity.this, Bill.class);
                startActivity(goToNextActivity);
                // Each screen launched from here clears isRestarted, so returning to this screen
                // does not reload the spinner.
                isRestarted = false;
            }
        });

        final Button btnBillHistory = findViewById(R.id.button2);

        btnBillHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent goToNextActivity = new Intent(MainActivity.this, BillHistory2.class);
                startActivity(goToNextActivity);
                isRestarted = false;
            }
        });


        final Button btnRegisterComplaint = findViewById(R.id.button3);

        btnRegisterComplaint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent goToNextActivity = new Intent(MainActivity.this, RegisterComplaint.class);
                startActivity(goToNextActivity);
                isRestarted = false;
            }
        });

        final Button btnCNIC = findViewById(R.id.btnCNIC);

        btnCNIC .setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent goToNextActivity = new Intent(MainActivity.this, CNICActivity.class);
                startActivity(goToNextActivity);
                isRestarted = false;
            }
        });

        btnEasypay = findViewById(R.id.btnPayBill);

        btnEasypay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the request parameters with a timestamp in yyyy-MM-dd'T'HH:mm:ss form
                // using the US locale. It encrypts them with encrypt and passes the result to
                // Easypay.configure before checkout with accountId as the order reference and
                // strAmountPayable as the amount.
                long epoch = new Date().getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                String timeStamp = dateFormat.format(epoch);

                String EASYPAY_STORE_ID = "YOUR_STORE_ID";
                String str = "amount=" + strAmountPayable + "&orderRefNum=" + accountId + "&paymentMethod=InitialRequest&storeId=" + EASYPAY_STORE_ID +
                        "&timeStamp=" + timeStamp;

                String encryptedStr = encrypt(str);

                easypay.configure(context,
                        EASYPAY_STORE_ID,
                        "EXAMPLE UTILITY COMPANY",
                        "",
                        "",
                        encryptedStr,
                        "https://easypay.easypaisa.com.pk/easypay-service/rest",
                        true,
                        "MA");

                easypay.checkout(context, "", "", accountId, strAmountPayable);
            }
        });

        // With no connection, a dialog that cannot be cancelled offers only Close, which ends the
        // activity. Otherwise populateData fills the spinner and the selection starts loading.
        if (!isNetworkAvailable()) {
            new AlertDialog.Builder(this)
                    .setTitle("Network")
                    .setMessage("Connectivity is not available")
                    .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            populateData();
        }
    }

    /**
     * Encrypts the UTF-8-independent platform-default bytes of str with AES in ECB mode with PKCS5
     * padding, then Base64-encodes them using java.util.Base64, which Android provides from API
     * level 26. Padding rounds up to whole 16-byte blocks, so a 100-byte input gives 112 bytes and
     * 152 Base64 characters. Any exception is printed and the method returns "".
     */
    public static String encrypt(String str) {
        String encryStr = "";

        try {
            SecretKeySpec skeyspec = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeyspec);

            byte[] encrypted = cipher.doFinal(str.getBytes());
            encryStr = Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        return encryStr;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        CreateMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        return MenuChoice(item);
    }

    private void CreateMenu(Menu menu) {
        // Item ids 0 and 1 are the values MenuChoice switches on.
        menu.add(0, 0, 0, "Easy Paisa");
        menu.add(0, 1, 1, "NIFT");
    }

    private boolean MenuChoice(MenuItem item) {
        switch (item.getItemId()) {
            // Easy Paisa is consumed here without further action; paying through it uses the
            // separate Easypay button.
            case 0:
                return true;
            case 1:
                // Opens the NIFT screen for the account currently selected in the spinner.
                Intent goToOnlinePayment = new Intent(MainActivity.this, NIFT.class);
                goToOnlinePayment.putExtra("ACCOUNT_ID", accountId);
                startActivity(goToOnlinePayment);
                return true;
        }

        return false;
    }

    private void populateData() {
        db.getConsumerCount();

        // The account labels from the database become the spinner entries; selecting one drives
        // all the loading.
        List<String> labels = db.getConsumerList();

        addItemsOnSpinner(labels);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // turns a yyyyMM value into e.g. "Jan-21"
    String formatBillMonth(String yearMonth) {
        String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
                "Nov", "Dec" };
        // For example "202103" gives months[3 - 1] = "Mar" and the year digits "21", so "Mar-21".
        // A non-numeric month throws NumberFormatException, which showData catches for that chart
        // point.
        String month = months[Integer.parseInt(yearMonth.substring(4, 6)) - 1];
        return month.concat("-" + yearMonth.substring(2, 4));
    }

    // publishData stores an empty field as " ", which is no amount
    static double parseAmount(String value) {
        // Any other text must be a valid decimal; for example "1250.50" gives 1250.5, while other
        // non-numeric text throws NumberFormatException.
        return value.equals(" ") ? 0.0 : Double.parseDouble(value);
    }

    public void showData(String customerID) {
        tvBalanceAsOn.setText(String.valueOf(saCurBalance));
        consumerName.setText(String.valueOf(MainActivity.consumername));

        ValueLineChart mValueLineChart = findViewById(R.id.cubiclinechart);

        ValueLineSeries series = new ValueLineSeries();
        mValueLineChart.setShowDecimal(true);
        series.setColor(0xFF1976D2);

        // m is 13, so n runs from row 12 (oldest) down to row 0 (newest), and points are added in
        // time order.
        int m = iBillHistory.length;

        // walk the bill history from oldest to newest and add each month to the chart
        for (int n = m - 1; n >= 0; n--) {
            // Only rows with a value in column 1 were filled by the latest download, because
            // getXML nulls every cell first.
            if (iBillHistory[n][1] != null) {
                if (n == 0) {
                    // latest bill: current charges plus adjustments
                    currentBill = (float) (parseAmount(iBillHistory[n][5])
                            + parseAmount(iBillHistory[n][6]));

                    totalDue = (float) parseAmount(iBillHistory[n][7]);

                    arrears = totalDue - currentBill;

                    // Column 0 holds the bill date and column 8 the due date; both are turned into
                    // dd/MM/yyyy.
                    billDate = changeDateFormat(iBillHistory[n][0]);

                    dueDate = changeDateFormat(iBillHistory[n][8]);

                    billMonth = iBillHistory[n][8];
                }

                try {
                    // The label comes from column 9 and the value from column 1, rounded to three
                    // decimals by formatting and parsing again. For example "12.34567" becomes
                    // "12.346", then 12.346f.
                    series.addPoint(new ValueLinePoint(formatBillMonth(iBillHistory[n][9]),
                            Float.parseFloat(String.format(Locale.US, "%.3f", Float.parseFloat(iBillHistory[n][1])))));
                } catch (NumberFormatException e) {
                    System.out.println("Number Format Exception");
                }
            }
        }

        tvCurrentBill.setText(df.format(currentBill));
        tvTotalDue.setText(df.format(totalDue));
        tvBalanceAsOn.setText(df.format(saCurBalance));
        // tvDueDate is also set by populateBill from the JSON response, so whichever load finishes
        // last decides the text shown.
        tvDueDate.setText(dueDate);
        // Clears the previous account's series before adding the new one, so the charts show only
        // the current account.
        mValueLineChart.clearChart();
        mValueLineChart.addSeries(series);
        mValueLineChart.startAnimation();

        PieChart mPieChart = findViewById(R.id.piechart);
        mPieChart.clearChart();
        // An arrears slice is added only when the total due exceeds the current bill; otherwise
        // the pie holds the current bill alone.
        if (arrears > 0)
            mPieChart.addPieSlice(new PieModel("Arrears", arrears, Color.parseColor("#ff1f1f")));
        mPieChart.addPieSlice(new PieModel("Current", currentBill, Color.parseColor("#03A9F4")));
        mPieChart.startAnimation();

    }

    public void addItemsOnSpinner(List<String> strings) {

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, strings);
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);

        spnrCons.setAdapter(dataAdapter);
        dataAdapter.notifyDataSetChanged();
        // Selecting the first entry lets the spinner's listener load that account; an empty list
        // leaves the screen without a selection.
        if (spnrCons.getCount()>0) {
            spnrCons.setSelection(0);
        }
    }

    public void getBillData() {
        // The bill request adds action=bill to the same search query that the XML profile download
        // uses.
        String getBillURL = URL + MOBILE_CONTROLLER + "consno=" + accountId + "&imei=00000000ANDROID&action=bill";
        new fetchJSON().execute(getBillURL);
    }

    public void getXML() {
        // Every history cell is nulled so that rows the new download does not fill are skipped by
        // showData.
        for (int i = 0; i < iBillHistory.length; i++) {
            Arrays.fill(iBillHistory[i],null);
        }

        saCurBalance = 0.0;
        currentBill = arrears = totalDue = 0.0F;
        billMonth = billDate = dueDate = "";

        // The downloader reads accountId, so it must already be set for the selected account.
        new AsyncDownloader().execute();
    }

    public static String changeDateFormat(String dateString) {
        String newDate = "";

        if (dateString != null) {
            // Expects yyyy-MM-dd at the start: characters 0-3 are the year, 5-6 the month and 8-9
            // the day, rearranged into dd/MM/yyyy. Null or strings of up to 8 characters give "".
            if (dateString.length() > 8) {
                newDate = dateString.substring(8, 10).concat("/").concat(dateString.substring(5, 7)).concat("/").concat(dateString.substring(0, 4));
                return newDate;
            }
            else {
                return newDate;
            }
        }
        else {
            return newDate;
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below Android M, or when context or permissions is null, the method returns true without
        // checking. Otherwise it returns false at the first permission that is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /*Custom Async Task*/
    private class AsyncDownloader extends AsyncTask<Object, String, Integer>
    {
        /**
         * Parser position shared between processReceivedData and publishData: row is the current
         * history row, col the last column written and saveTag the section most recently
         * published.
         */
        public Integer row = 0, col = 0;
        public String saveTag = "";
        ProgressDialog pd;

        @Override
        protected Integer doInBackground(Object... params)
        {
            // A failed download yields a null parser, which tryParsingXmlData skips. The result is
            // 0 in every case and is not used by onPostExecute.
            XmlPullParser xmlPullParser = tryDownloadingXmlData();

            int flag = 0;

            try {
                flag = tryParsingXmlData(xmlPullParser);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (XmlPullParserException e) {
                e.printStackTrace();
            }

            return flag;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Shown until onPostExecute, with outside touches disabled so the user cannot dismiss
            // it during the download.
            pd = new ProgressDialog(MainActivity.this);
            pd.setTitle("Loading Data");
            pd.setMessage("Please wait...");
            pd.setIndeterminate(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);

            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached, such as after the activity has gone; that exception is ignored.
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }
            catch (IllegalArgumentException iae) {
                // do nothing
            }

            // A missing name tag means no master data was parsed, so the consumer fields keep the
            // previous account's values and a toast is shown. showData still runs and draws
            // whatever history was filled, possibly nothing.
            if (MasterInformation.getString("name") != null) {
                consumername = MasterInformation.getString("name");
                consumernamee = MasterInformation.getString("name");
                consumeraccountid = MasterInformation.getString("acctid");
                consumeraddress = MasterInformation.getString("address");
                consumermobile = MasterInformation.getString("mobile");
                consumerregion = MasterInformation.getString("region");
                consumersetupdate = changeDateFormat(MasterInformation.getString("setupdate"));
                consumercustclass = MasterInformation.getString("custclass");
                consumersiccode = MasterInformation.getString("siccode");
                officeAddress = MasterInformation.getString("office_address");
                MasterInformation.putString("sacurbalance", String.valueOf(saCurBalance));
            }
            else {
                Toast.makeText(MainActivity.this, "Invalid Acct ID or Access denied.", Toast.LENGTH_LONG).show();
            }

            isRestarted = false;

            showData(accountId);
        }

        private XmlPullParser tryDownloadingXmlData()
        {
            // Same search query as getBillData but without the action parameter; this request
            // returns the XML profile.
            String xmlURL = URL + MOBILE_CONTROLLER + "consno=" + accountId + "&imei=00000000ANDROID";
            XmlPullParser xmlPullParser = null;

            try {
                URL url = new URL(xmlURL);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                xmlPullParser = factory.newPullParser();
                // A null encoding lets the parser detect the encoding from the stream.
                xmlPullParser.setInput(url.openStream(), null);
            }
            catch (XmlPullParserException xppe) {
                xppe.printStackTrace();
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }

            return xmlPullParser;
        }

        private int tryParsingXmlData(XmlPullParser xpp) throws IOException, XmlPullParserException {
            int done = 0;
            if (xpp != null) {
                done = processReceivedData(xpp);
            }
            return done;
        }

        private void publishData(String xmlTag, String key, String value)
        {
            // Empty text is stored as a single space, which parseAmount reads as 0.
            if (value.isEmpty()) {
                value = " ";
            }
            // The first value published for a new section sets row to -1, so the first BILLMONTH
            // moves it to row 0.
            if (!xmlTag.equals(saveTag)) {
                row = -1;
                col = 0;
                saveTag = xmlTag;
            }

            if (xmlTag.toLowerCase().equals("master") && !key.toLowerCase().equals("master")) {
                // Each master child is stored under its lowercased tag name; the closing master
                // tag itself is skipped.
                MasterInformation.putString(key.toLowerCase(), value);
            }
            else if (xmlTag.toLowerCase().equals("billhistory") && !key.toLowerCase().equals("billhistory") && row < 12) {
                switch (key.toUpperCase()) {
                    case "BILLDATE":
                        col = 0;
                        iBillHistory[row][col] = value;
                        break;
                    case "HM3":
                        col = 1;
                        iBillHistory[row][col] = value;
                        break;
                    case "BILLSTS":
                        col = 2;
                        iBillHistory[row][col] = value;
                        break;
                    case "OPENINGBAL":
                        col = 3;
                        iBillHistory[row][col] = value;
                        break;
                    case "COLLECTION":
                        col = 4;
                        iBillHistory[row][col] = value;
                        break;
                    case "CURRBILL":
                        col = 5;
                        iBillHistory[row][col] = value;
                        break;
                    case "ADJUSTMENTS":
                        col = 6;
                        iBillHistory[row][col] = value;
                        break;
                    case "TOTBILL":
                        col = 7;
                        iBillHistory[row][col] = value;

                        if (row == 0) {
                            // The newest bill's total is also kept in the master data as
                            // "totbill".
                            MasterInformation.putString(key.toLowerCase(), value);
                        }

                        break;
                    case "DUEDATE":
                        col = 8;
                        iBillHistory[row][col] = value;
                        break;
                    case "BILLMONTH":
                        row = row + 1;
                        col = 9;
                        iBillHistory[row][col] = value;
                        break;
                }
            }
            else if (xmlTag.toLowerCase().equals("sainfo") && !key.toLowerCase().equals("sainfo") && row < 19) {
                switch (key.toUpperCase()) {
                    case "CURBAL":
                        col = 5;
                        saCurBalance = saCurBalance + parseAmount(value);
                        break;
                }
            }
        }

        private int processReceivedData(XmlPullParser xpp) throws IOException, XmlPullParserException {
            int eventType = -1;
            String tag = "", text = "";

            // Walks the events in order: a listed section's start tag resets the position and sets
            // the current section. A text event keeps the last trimmed text, and each end tag
            // publishes that text under the section and closing tag name, then clears it.
            do {
                eventType = xpp.next();
                String tagname = xpp.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Tag names are matched exactly in lowercase. Elements outside these
                        // sections are published under whichever section started last; publishData
                        // ignores the meter, hhuhistory and accountlog sections.
                        if (tagname.equals("master") || tagname.equals("billhistory")
                                || tagname.equals("sainfo") || tagname.equals("meter")
                                || tagname.equals("hhuhistory") || tagname.equals("accountlog")) {
                            row = 0;
                            col = 0;
                            text = "";
                            tag = tagname;
                        }

                        break;
                    case XmlPullParser.TEXT:
                        // Whitespace between tags trims to "" and overwrites the text, so only
                        // text directly before an end tag is published.
                        text = xpp.getText().trim();
                        break;
                    case XmlPullParser.END_TAG:
                        publishData(tag, tagname, text);

                        // Cleared so that an end tag with no text of its own, such as a section's
                        // closing tag, publishes "" instead of the previous value.
                        text = "";
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        publishProgress();
                        break;
                }
            }
            while (eventType != XmlPullParser.END_DOCUMENT);

            // Always 0; the parsed data is passed back through the activity's fields, not through
            // this result.
            return 0;
        }
    }

    /*
     * fetchJSON
     *
     * To fetch JSON result from URL
     */
    private class fetchJSON extends AsyncTask<String, String, String> {
        JSONObject response;
        String content;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Posting to the main handler runs the handling after the current message, still on
            // the UI thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Any status other than "OK", including no response status at all, shows a
                    // dialog whose Close button ends the activity.
                    if ("OK".equals(status)) {
                        try {
                            JSONArray ja = response.getJSONArray(KEY_DATA);

                            populateBill(ja);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        new android.app.AlertDialog.Builder(MainActivity.this)
                                .setTitle("Bill")
                                .setMessage("Your bill is in process, please try again later")
                                .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                }
            });
        }

        @Override
        protected String doInBackground(String... args) {
            String getBillURL = args[0];

            HttpJsonParser httpJsonParser = new HttpJsonParser();
            // HttpJsonParser sends the GET request; the response object and the shared status
            // field are then read in onPostExecute.
            response = httpJsonParser.makeHttpRequest(getBillURL,
                    "GET",
                    null);

            try {
                status = response.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private void populateBill(JSONArray ja) {
        // An empty data array means no bill is available yet. Closing the dialog clears the
        // amounts and status and disables the Easypay button.
        if (ja.length() == 0) {
            new android.app.AlertDialog.Builder(MainActivity.this)
                    .setTitle("Bill")
                    .setMessage("Dear Consumer, Your Gas Bill is under process, please try again later")
                    .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tvAfterDueDate.setText("");
                            tvWithinDueDate.setText("");

                            btnEasypay.setEnabled(false);
                            tvBillStatus.setText("");
                            imgOnButton.setImageDrawable(getResources().getDrawable(R.drawable.paybilldisable));
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            try {
                // A new Easypay object is made for each loaded bill, just before the button can be
                // enabled.
                easypay = new Easypay();

                String paymentStatus = ja.getJSONObject(0).getString("pay_sts");

                // Only "Y" counts as paid; any other value enables the Easypay button and shows
                // UN-PAID.
                if (paymentStatus.equals("Y")) {
                    btnEasypay.setEnabled(false);
                    tvBillStatus.setText("PAID");
                    imgOnButton.setImageDrawable(getResources().getDrawable(R.drawable.paybilldisable));
                } else {
                    btnEasypay.setEnabled(true);
                    tvBillStatus.setText("UN-PAID");
                    imgOnButton.setImageDrawable(getResources().getDrawable(R.drawable.paybill));
                }

                // All amounts and the due date come from the first record of the data array.
                strAmountPayable = ja.getJSONObject(0).getString("amt_payable");
                String amtWithinDate = ja.getJSONObject(0).getString("amt_within_date");
                String amtAfterDate = ja.getJSONObject(0).getString("amt_after_date");

                tvWithinDueDate.setText(amtWithinDate);
                tvAfterDueDate.setText(amtAfterDate);
                tvDueDate.setText(ja.getJSONObject(0).getString("due_date"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * getPayStatus
     *
     * To get payment status of a bill
     */
    private class getPayStatus extends AsyncTask<String, String, String> {
        JSONObject response;
        String content;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Accepts either "OK" or "0000" as success; any other status shows an error
                    // whose Close button ends the activity.
                    if ("OK".equals(status) || "0000".equals(status)) {
                        try {
                            JSONArray ja = response.getJSONArray(KEY_DATA);

                            populatePayStatus(ja);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        new android.app.AlertDialog.Builder(MainActivity.this)
                                .setTitle("Error")
                                .setMessage("Response not received")
                                .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                }
            });
        }

        @Override
        protected String doInBackground(String... args) {
            String payStatusURL = args[0];

            HttpJsonParser httpJsonParser = new HttpJsonParser();
            response = httpJsonParser.makeHttpRequest(payStatusURL,
                    "GET",
                    null);
            try {
                // Also stores the response message in msg; a missing key stops reading at that
                // point and prints the JSONException.
                status = response.getString(KEY_STATUS);
                msg = response.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private void populatePayStatus(JSONArray ja) {
        try {
            String responseStatus = ja.getJSONObject(0).getString("response_status");

            // Only "PAID" changes the screen; any other status leaves the button and the status
            // text as populateBill set them.
            if (responseStatus.equals("PAID")) {
                btnEasypay.setEnabled(false);
                tvBillStatus.setText("PAID");
                imgOnButton.setImageDrawable(getResources().getDrawable(R.drawable.paybilldisable));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
