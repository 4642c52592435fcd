/*
 * Stand-in for the recharge library's balance bar: shows prefix + balance + suffix and asks the
 * pay server for the account's balance.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class InquiryBar extends TextView {
    private String prefix = "";
    private String suffix = "";

    public interface OnInquiryFinihsedListener {
        void onInquiryFinished(boolean successful, String retCode, String retMessage);
    }

    public InquiryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInquiryPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setInquirySuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setYoubiBalance(String balance) {
        setText(prefix + balance + suffix);
    }

    public void startInquiry(String uid, String accessToken, String gameUnion,
            final OnInquiryFinihsedListener listener) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("access_token", accessToken);
        params.put("game_union", gameUnion);
        new AsyncHttpClient().post("https://pay.example/openapi/balance.html", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        String code = response.optString("code");
                        listener.onInquiryFinished("100".equals(code), code,
                                response.optString("100".equals(code) ? "result" : "message"));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e,
                            JSONObject errorResponse) {
                        listener.onInquiryFinished(false, String.valueOf(statusCode), String.valueOf(e));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable e) {
                        listener.onInquiryFinished(false, String.valueOf(statusCode), String.valueOf(e));
                    }
                });
    }
}
