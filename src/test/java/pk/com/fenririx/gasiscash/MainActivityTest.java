/*
 * Drives MainActivity and the screens it opens under Robolectric, against UtilityServer on a
 * loopback port. setUp points MainActivity.URL at that server, resets the statics that tests
 * change and routes AsyncTask work into a PausedExecutorService. Nothing runs in the background
 * until settle() runs it and idles the main looper. open() registers an account in the app's
 * SQLite table before launch, and next() follows the intent that an activity started into a newly
 * built screen.
 */
package pk.com.fenririx.gasiscash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.charts.ValueLineChart;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.UtilityServer;

/* What the app does, through MainActivity and the utility server's stand-in */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static, unlike the fields JUnit makes anew for each test, so UtilityServer.start() runs once
     * and later tests reuse its URL.
     */
    static String serverUrl;
    Context app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTask work queued here waits until settle() calls runAll.
     */
    PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        if (serverUrl == null) {
            serverUrl = UtilityServer.start();
        }
        // Some tests point URL at another server, so each test sets it back.
        MainActivity.URL = serverUrl;
        // Registration sets this flag; clearing it keeps one test's registration from affecting
        // MainActivity in the next test.
        MainActivity.isRestarted = false;
        // paymentStatusIsReadOnReturn marks its account paid, so clearing keeps that account
        // UNPAID elsewhere. complaints is not cleared, so tests compare its size instead.
        UtilityServer.paidOrders.clear();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /* Runs the queued downloads and what they hand to the main thread, until none is left */
    void settle() {
        // A finished task hands its result to the main looper, whose handling can queue another
        // download, so the loop repeats until the queue stays empty.
        do {
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.hasQueuedTasks());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /* Registers the account on the phone, starts the app and waits until its summary and bill came */
    ActivityController<MainActivity> open(String accountId) {
        // Every account open() registers gets the same mobile number, which
        // complaintIsSentAndNumbered expects in the stored complaint.
        new DatabaseHandler(app).addConsumer(new Consumer(accountId, "03001234567"));
        // setup() runs create, start and resume; the downloads these queue then wait in tasks
        // until settle().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the intent off the queue, so each started screen is
        // followed once; building with that intent passes its extras on.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // Registered accounts

    @Test
    public void registeredAccountIsListedAndLoaded() throws Exception {
        // No account is registered yet, so the pay button starts disabled.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(main.get().findViewById(R.id.btnPayBill).isEnabled());
        main.get().findViewById(R.id.buttonregister).performClick();
        // peek leaves the intent queued, so next() can still take it.
        Intent intent = shadowOf(main.get()).peekNextStartedActivity();
        assertEquals("MAIN", intent.getStringExtra("SOURCE"));
        Registration registration = next(main.get(), Registration.class);
        ((TextView) registration.findViewById(R.id.etAccountId)).setText("1234567890");
        ((TextView) registration.findViewById(R.id.etMobile)).setText("03009998887");
        registration.findViewById(R.id.btnSave).performClick();
        assertTrue(registration.isFinishing());

        // The resume after Registration finished brings the new account in, and settle() then runs
        // its downloads.
        main.pause().resume();
        settle();
        assertEquals("1234567890", main.get().spnrCons.getSelectedItem());
        assertEquals("03009998887", MainActivity.mobileNumber);
        assertEquals("Ahmed Khan", text(main.get(), R.id.consumername));
    }

    @Test
    public void registrationRefusesAnEmptyField() {
        Registration registration = Robolectric.buildActivity(Registration.class).setup().get();
        ((TextView) registration.findViewById(R.id.etAccountId)).setText("1234567890");
        registration.findViewById(R.id.btnSave).performClick();
        assertFalse(registration.isFinishing());
        assertEquals("Enter the account ID and the mobile number", ShadowToast.getTextOfLatestToast());
        // A refused save writes no row, and each test starts with an empty table, so the count
        // stays 0.
        assertEquals(0, new DatabaseHandler(app).getConsumerCount());
    }

    @Test
    public void noNetworkShowsDialogWhoseCloseEndsTheScreen() {
        // A null active network is how the device is made to look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connectivity is not available", text(dialog, android.R.id.message));
        dialog.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // Idling runs what the click posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    // Account summary, profile and bill status

    @Test
    public void accountSummaryShowsBalancesAndCharts() throws Exception {
        MainActivity activity = open("1234567890").get();
        // Amounts show with thousands separators and two decimals, e.g. 1400 as 1,400.00.
        assertEquals("1,400.00", text(activity, R.id.balance));
        assertEquals("1,150.00", text(activity, R.id.currentBill));
        assertEquals("1,450.00", text(activity, R.id.totalDue));
        assertEquals("20/11/2026", text(activity, R.id.dueDate));
        ValueLineChart chart = activity.findViewById(R.id.cubiclinechart);
        assertEquals("Oct-26", chart.getDataSeries().get(0).getSeries().get(0).getLegendLabel());
        // The first point carries the older month's label and the second the latest month's 85.4
        // hm3, so the chart runs oldest first, the reverse of iBillHistory.
        assertEquals(85.4f, chart.getDataSeries().get(0).getSeries().get(1).getValue(), 0.001f);
        PieChart pie = activity.findViewById(R.id.piechart);
        // The two slices, 300 and the 1,150.00 current bill, add up to the 1,450.00 total due.
        assertEquals(300f, pie.getData().get(0).getValue(), 0.001f);
        assertEquals(1150f, pie.getData().get(1).getValue(), 0.001f);

        // an empty charge or balance counts as none, and an account without bills shows none of the last one's
        DatabaseHandler db = new DatabaseHandler(app);
        db.addConsumer(new Consumer("5555000011", "03217654321"));
        db.addConsumer(new Consumer("7777000022", "03331112223"));
        // Spinner order follows getConsumerList's rowid order: index 0 is the account open()
        // registered, and 1 and 2 are the two added here.
        activity.addItemsOnSpinner(db.getConsumerList());
        activity.spnrCons.setSelection(1);
        settle();
        assertEquals("2,400.00", text(activity, R.id.currentBill));
        // An empty balance formats as ".00", with no digit before the point.
        assertEquals(".00", text(activity, R.id.balance));
        activity.spnrCons.setSelection(2);
        settle();
        // With no bills at all, current bill and total due also show ".00".
        assertEquals(".00", text(activity, R.id.currentBill));
        assertEquals(".00", text(activity, R.id.totalDue));
    }

    @Test
    public void profileOpensFromButtonAndToggle() throws Exception {
        MainActivity activity = open("1234567890").get();
        // Both views must open the same profile dialog; dismissing it makes the next
        // getLatestDialog return the new one.
        for (int id : new int[] { R.id.btnProfile, R.id.toggle_buttonm }) {
            activity.findViewById(id).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Ahmed Khan", text(dialog, R.id.name));
            assertEquals("21/03/2015", text(dialog, R.id.setupdate));
            assertEquals("Gas House, Lahore", text(dialog, R.id.officeAddress));
            dialog.dismiss();
        }
    }

    @Test
    public void billStatusShowsPaidAndUnpaid() throws Exception {
        MainActivity unpaid = open("1234567890").get();
        assertEquals("UN-PAID", text(unpaid, R.id.tvBillStatus));
        // Beside the 1450 total, the screen shows 1595 as payable after the due date.
        assertEquals("1595", text(unpaid, R.id.tvAfterDueDate));
        assertTrue(unpaid.findViewById(R.id.btnPayBill).isEnabled());
        ImageView image = unpaid.findViewById(R.id.imgOnButton);
        assertEquals(R.drawable.paybill, shadowOf(image.getDrawable()).getCreatedFromResId());

        new DatabaseHandler(app).addConsumer(new Consumer("5555000011", "03217654321"));
        unpaid.addItemsOnSpinner(new DatabaseHandler(app).getConsumerList());
        // Selecting index 1 is enough to load the second account, whose bill shows as PAID.
        unpaid.spnrCons.setSelection(1);
        settle();
        // Same activity object, named for the paid case.
        MainActivity paid = unpaid;
        assertEquals("PAID", text(paid, R.id.tvBillStatus));
        assertFalse(paid.findViewById(R.id.btnPayBill).isEnabled());
        image = paid.findViewById(R.id.imgOnButton);
        assertEquals(R.drawable.paybilldisable, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unknownAccountIsRefused() throws Exception {
        // The server knows no account 0000000000, so it sends an empty consumer element and an
        // ERROR bill answer.
        open("0000000000");
        assertEquals("Invalid Acct ID or Access denied.", ShadowToast.getTextOfLatestToast());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your bill is in process, please try again later", shadowOf(refused).getMessage());

        // so is a bill answer without a status
        HttpServer noStatus = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // This server answers {} to every path, the account request included; 2 is that body's
        // byte length.
        noStatus.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        noStatus.start();
        // The URL lacks the /prodwebs prefix, which makes no difference since the context is
        // mounted at /.
        MainActivity.URL = "http://localhost:" + noStatus.getAddress().getPort();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        noStatus.stop(0);
        // assertNotSame makes sure a new dialog appeared, rather than the earlier refusal still
        // being the latest.
        assertNotSame(refused, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Your bill is in process, please try again later",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void emptyBillSaysItIsUnderProcess() throws Exception {
        MainActivity activity = open("7777000022").get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the start is checked, as the message goes on after it.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Dear Consumer, Your Gas Bill is under process"));
        dialog.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.btnPayBill).isEnabled());
    }

    // Paying the bill

    @Test
    public void payPopupTakesMostOfTheScreenWidth() throws Exception {
        MainActivity activity = open("1234567890").get();
        activity.findViewById(R.id.btnPay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The popup's window width is 89% of the display width, truncated: e.g. a 320 px display
        // gives (int) 284.8 = 284.
        assertEquals((int) (width * 0.89f), dialog.getWindow().getAttributes().width);
    }

    @Test
    public void payBillHandsTheEncryptedOrderToEasypay() throws Exception {
        MainActivity activity = open("1234567890").get();
        // The click logs the order it configures under the payment log tag, then the checkout, and
        // the test reads both lines.
        activity.findViewById(R.id.btnPayBill).performClick();
        String configure = ShadowLog.getLogsForTag("Easypay").get(0).msg;
        // The order is the text after "order ", which is 6 characters long.
        String order = configure.substring(configure.indexOf("order ") + 6);
        // The order is Base64 of AES/ECB/PKCS5 ciphertext, decrypted here with the same key the
        // app uses.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES"));
        // startsWith is used because the plaintext ends in a timestamp that changes each run.
        assertTrue(new String(cipher.doFinal(Base64.getDecoder().decode(order)))
                .startsWith("amount=1450&orderRefNum=1234567890&paymentMethod=InitialRequest&storeId=YOUR_STORE_ID&timeStamp="));
        assertEquals("checkout order 1234567890 amount 1450: no payment taken", ShadowLog.getLogsForTag("Easypay").get(1).msg);
    }

    @Test
    public void paymentStatusIsReadOnReturn() throws Exception {
        ActivityController<MainActivity> main = open("1234567890");
        // Marking the order paid after the first load means only a re-read on return can show
        // PAID.
        UtilityServer.paidOrders.add("1234567890");
        // pause, stop, restart, start and resume imitate leaving for a payment screen and coming
        // back.
        main.pause().stop().restart().start().resume();
        settle();
        assertEquals("PAID", text(main.get(), R.id.tvBillStatus));
        assertFalse(main.get().findViewById(R.id.btnPayBill).isEnabled());
    }

    @Test
    public void failedPaymentStatusSaysResponseNotReceived() throws Exception {
        ActivityController<MainActivity> main = open("1234567890");
        // The socket closes when the try ends, so its port then refuses connections and the status
        // request fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            MainActivity.URL = "http://localhost:" + closed.getLocalPort();
        }
        main.pause().stop().restart().start().resume();
        settle();
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void niftFromPayMenuOpensThePaymentPage() throws Exception {
        MainActivity activity = open("1234567890").get();
        // A long click, not a click, opens the gateway menu; performLongClick returns true when it
        // is handled.
        assertTrue(activity.findViewById(R.id.btnPay).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Easy Paisa", menu.getListView().getAdapter().getItem(0).toString());
        assertEquals("NIFT", menu.getListView().getAdapter().getItem(1).toString());
        shadowOf(menu).clickOnItem(1);
        NIFT nift = next(activity, NIFT.class);
        String page = shadowOf((android.webkit.WebView) nift.findViewById(R.id.webView)).getLastLoadedUrl();
        // The expected URL shows that EPAY_CONTROLLER ends in ?, followed by consno and then
        // gateway.
        assertEquals(serverUrl + "/epay/epaycontroller?consno=1234567890&gateway=NIFT", page);
        // Robolectric's WebView only records the URL, so the page is fetched directly to check the
        // amount it shows.
        try (InputStream in = new URL(page).openStream()) {
            String html = new String(in.readAllBytes());
            assertTrue(html.contains("Account 1234567890") && html.contains("Amount payable 1450"));
        }
    }

    // Gas bill and bill history

    @Test
    public void gasBillShowsTheLatestMonth() throws Exception {
        MainActivity activity = open("1234567890").get();
        // button1 opens the bill screen, which reads row 0 of iBillHistory.
        activity.findViewById(R.id.button1).performClick();
        Bill bill = next(activity, Bill.class);
        assertEquals("Ahmed Khan", text(bill, R.id.name));
        assertEquals("202611", text(bill, R.id.billMonth));
        assertEquals("05/11/2026", text(bill, R.id.billDate));
        assertEquals("20/11/2026", text(bill, R.id.dueDate));
        assertEquals("85.4", text(bill, R.id.hm3));
        assertEquals("-50", text(bill, R.id.adjustments));
        assertEquals("1450", text(bill, R.id.totBill));
    }

    @Test
    public void billHistoryListsEveryMonthNewestFirst() throws Exception {
        MainActivity activity = open("1234567890").get();
        activity.findViewById(R.id.button2).performClick();
        ListView history = next(activity, BillHistory2.class).findViewById(R.id.lvHistory);
        // Two months are stored for this account, and row 0 is the newer one.
        assertEquals(2, history.getAdapter().getCount());
        assertTrue(history.getAdapter().getItem(0).toString().startsWith("202611   85.4 hm3   UNPAID"));
        assertTrue(history.getAdapter().getItem(1).toString().startsWith("202610   42.1 hm3   PAID"));
    }

    // Complaints and CNIC

    @Test
    public void complaintIsSentAndNumbered() throws Exception {
        MainActivity activity = open("1234567890").get();
        activity.findViewById(R.id.button3).performClick();
        RegisterComplaint complaint = next(activity, RegisterComplaint.class);
        ((TextView) complaint.findViewById(R.id.etDetails)).setText("Smell of gas near the meter");
        complaint.findViewById(R.id.btnSubmit).performClick();
        settle();
        // complaints is never cleared, so the expected number is its size after this complaint was
        // added.
        assertEquals("Complaint No. " + UtilityServer.complaints.size(), text(complaint, R.id.tvResult));
        // Stored as account, the mobile from open(), the spinner's type and the details.
        assertEquals("1234567890 03001234567 Gas leakage: Smell of gas near the meter",
                UtilityServer.complaints.get(UtilityServer.complaints.size() - 1));
    }

    @Test
    public void cnicIsSentToTheProfile() throws Exception {
        MainActivity activity = open("1234567890").get();
        activity.findViewById(R.id.btnCNIC).performClick();
        CNICActivity cnic = next(activity, CNICActivity.class);
        ((TextView) cnic.findViewById(R.id.etCNIC)).setText("3520212345671");
        cnic.findViewById(R.id.btnSubmit).performClick();
        settle();
        // tvResult shows the server's message, since the profile answer has no complaint_no.
        assertEquals("CNIC 3520212345671 saved for account 1234567890", text(cnic, R.id.tvResult));
    }

    @Test
    public void complaintAndCnicRefuseEmptyFields() {
        // Counted first, since earlier tests may already have added complaints.
        int complaints = UtilityServer.complaints.size();
        // Neither screen gets any text entered, and both refuse before making a request.
        Robolectric.buildActivity(RegisterComplaint.class).setup().get().findViewById(R.id.btnSubmit).performClick();
        assertEquals("Write the complaint details", ShadowToast.getTextOfLatestToast());
        CNICActivity cnic = Robolectric.buildActivity(CNICActivity.class).setup().get();
        cnic.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Enter the CNIC", ShadowToast.getTextOfLatestToast());
        // settle() would run any request that had been queued, so the checks below prove none was.
        settle();
        assertEquals(complaints, UtilityServer.complaints.size());
        assertEquals("", text(cnic, R.id.tvResult));
    }
}
