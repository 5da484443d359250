/*
 * Stand-in for the gas utility's server behind MainActivity.URL, which can't be reached here.
 * It answers the app's account (XML), bill, payment-status, NIFT page, complaint and CNIC
 * requests from the consumers in stubs/consumers.json, on a free loopback port.
 * It stands in for the payment services too, and takes no payment.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilityServer {
    /* Orders that count as paid: only the tests add to it, as no payment is taken here */
    public static final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
    /* Complaints kept, complaint number n at index n - 1 */
    public static final List<String> complaints = new ArrayList<>();

    static final String[] BILL_FIELDS = { "billmonth", "billdate", "hm3", "billsts", "openingbal",
            "collection", "currbill", "adjustments", "totbill", "duedate" };

    static JSONObject consumers;

    /* Starts the server and returns its base URL, to set as MainActivity.URL */
    public static String start() throws IOException, JSONException {
        consumers = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/consumers.json")), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try {
                body = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()))
                        .getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/prodwebs";
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static synchronized String answer(String path, Map<String, String> query) throws JSONException {
        String url = query.getOrDefault("url", "");
        String consno = query.containsKey("consno") ? query.get("consno") : url.substring(url.lastIndexOf('/') + 1);
        JSONObject consumer = consumers.optJSONObject(consno);
        JSONObject bill = consumer == null ? null : consumer.optJSONObject("bill");

        if (path.endsWith("/mobile/search") && !"bill".equals(query.get("action"))) {
            return consumer == null ? "<consumer></consumer>" : xml(consumer);
        }
        if (consumer == null) {
            return new JSONObject().put("status", "ERROR").put("message", "Unknown account " + consno).toString();
        }
        JSONObject answer = new JSONObject().put("status", "OK");
        if (path.endsWith("/mobile/search")) {
            return answer.put("data", bill == null ? new JSONArray() : new JSONArray().put(bill)).toString();
        }
        if (path.endsWith("/epay/epaycontroller") && "NIFT".equals(query.get("gateway"))) {
            return "<html><body><h3>NIFT payment</h3><p>Account " + consno + "</p><p>Amount payable "
                    + (bill == null ? "0" : bill.getString("amt_payable")) + "</p></body></html>";
        }
        if (path.endsWith("/epay/epaycontroller")) {
            JSONObject order = new JSONObject().put("order_ref", consno)
                    .put("response_status", paidOrders.contains(consno) ? "PAID" : "UNPAID");
            return answer.put("status", "0000").put("message", "Order found").put("data", new JSONArray().put(order)).toString();
        }
        if (path.endsWith("/ComplaintController")) {
            complaints.add(consno + " " + query.get("mobile") + " " + query.get("type") + ": " + query.get("details"));
            return answer.put("complaint_no", complaints.size()).put("message", "Complaint registered").toString();
        }
        if (path.endsWith("/mobile/androidprofile")) {
            consumer.put("cnic", query.get("cnic"));
            return answer.put("message", "CNIC " + query.get("cnic") + " saved for account " + consno).toString();
        }
        return new JSONObject().put("status", "ERROR").put("message", "Unknown request " + path).toString();
    }

    /* The account as MainActivity's parser reads it: master, billhistory (billmonth first in each month), sainfo */
    static String xml(JSONObject consumer) throws JSONException {
        StringBuilder xml = new StringBuilder("<consumer><master>");
        JSONObject master = consumer.getJSONObject("master");
        for (Iterator<String> keys = master.keys(); keys.hasNext(); ) {
            String key = keys.next();
            element(xml, key, master.getString(key));
        }
        xml.append("</master><billhistory>");
        JSONArray months = consumer.getJSONArray("billhistory");
        for (int i = 0; i < months.length(); i++) {
            for (String field : BILL_FIELDS) {
                element(xml, field, months.getJSONObject(i).getString(field));
            }
        }
        xml.append("</billhistory><sainfo>");
        JSONArray balances = consumer.getJSONArray("sainfo");
        for (int i = 0; i < balances.length(); i++) {
            element(xml, "curbal", balances.getString(i));
        }
        return xml.append("</sainfo></consumer>").toString();
    }

    static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>')
                .append(text.replace("&", "&amp;").replace("<", "&lt;")).append("</").append(name).append('>');
    }
}
