/*
 * Sorts text that a web page's JavaScript hands to checkResponse into one of two expiry cases and
 * forwards the raw text to a SessionListener. Matching is a case-insensitive substring search, and
 * setListener must have been called before a matching response arrives.
 */
package cn.m4399.operate.control.accountcenter;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

import cn.m4399.recharge.utils.common.FtnnLog;

public class AccountJsHandler {

    private static final String TAG = "AccountUrlHandler";
    private SessionListener listener;

    @SuppressLint("DefaultLocale")
    @JavascriptInterface
    public void checkResponse(String response) {
        // A null response is ignored. Both cases also need the marker "invalid_request", so text
        // holding only an expiry phrase triggers nothing.
        if (response != null) {
            String lowerCase = response.toLowerCase();
            // This case is checked first, so a response holding both expiry phrases reports only
            // the session expiry.
            if (hasString(lowerCase, "invalid_request") && hasString(lowerCase, "session expired")
                    ) {
                FtnnLog.d(TAG, "TIME OUT! RESPONSE:" + response);
                listener.onSessionExpired(response);
            } else if (hasString(lowerCase, "invalid_request")
                    && hasString(lowerCase, "access token is invalid or expired")) {
                FtnnLog.d(TAG, "ACCESS TOKEN EXPIRED! RESPONSE:" + response);
                listener.onAccessTokenExpired(response);
            }
        }
    }

    private Boolean hasString(String str, String html) {
        if (str.indexOf(html) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    public interface SessionListener {
        void onSessionExpired(String response);

        void onAccessTokenExpired(String response);
    }
}
