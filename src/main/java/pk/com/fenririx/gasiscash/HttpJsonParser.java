/*
 * Performs one blocking HTTP call and turns the body into a JSONObject, so callers run it off the
 * main thread, as BaseActivity does on an AsyncTask. I/O and JSON failures come back as an
 * ordinary object instead of an exception, so the caller reads them like any answer.
 */
package pk.com.fenririx.gasiscash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpJsonParser {

    /*
     * Appends params, URL-encoded, to url (which ends its path with "?") and returns the
     * JSON answer; a failed request answers status "ERROR" with the reason as message
     */
    public JSONObject makeHttpRequest(String url, String method, Map<String, String> params) {
        try {
            StringBuilder request = new StringBuilder(url);
            // Empty before the first pair and & after it, giving e.g. consno=1&mobile=2; the pair
            // order follows the map's iteration, not insertion.
            String separator = "";
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    request.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    separator = "&";
                }
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(request.toString()).openConnection();
            connection.setRequestMethod(method);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // For an HTTP error status getInputStream throws IOException, which ends in the ERROR
            // answer below.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, read);
                }
            }
            // The whole body must be one JSON object; an XML body or an array throws
            // JSONException.
            return new JSONObject(answer.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Map<String, String> error = new HashMap<>();
            error.put("status", "ERROR");
            error.put("message", e.toString());
            return new JSONObject(error);
        }
    }
}
