/*
 * Stand-in for the Easypay payment SDK, which no registry serves: only the members that
 * MainActivity calls. It takes no payment; it logs (tag "Easypay") what it was given.
 */
package telenor.com.ep_v1_sdk.config;

import android.content.Context;
import android.util.Log;

public class Easypay {

    public void configure(Context context, String storeId, String merchantName, String email, String mobile,
                          String encryptedRequest, String serviceUrl, boolean sandbox, String paymentMethod) {
        Log.i("Easypay", "configure store " + storeId + " (" + merchantName + ") at " + serviceUrl
                + ", method " + paymentMethod + ", order " + encryptedRequest);
    }

    public void checkout(Context context, String email, String mobile, String orderId, String amount) {
        Log.i("Easypay", "checkout order " + orderId + " amount " + amount + ": no payment taken");
    }
}
