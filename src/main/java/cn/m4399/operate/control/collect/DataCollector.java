/*
 * Posts the device JSON from SdkEnvironment to the collect endpoint each time applyConfig is given
 * a non-null config, and only logs how the post went. The one AsyncHttpClient is kept in a field
 * and the context is passed with the post, so finalize can cancel that context's requests on the
 * same client.
 */
package cn.m4399.operate.control.collect;

import android.content.Context;

import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Sends the start-up record, the device JSON, once the SDK config has loaded.
 */
public class DataCollector {
    private Context context;
    /**
     * Shared by applyConfig and finalize, so that finalize cancels requests this collector
     * started.
     */
    private AsyncHttpClient client = new AsyncHttpClient();

    public DataCollector(Context context) {
        this.context = context;
    }

    public void applyConfig(JSONObject sdkConfig) {
        // No config means nothing is sent and no request is started.
        if (null == sdkConfig) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());
        // Passing the context tags the request, which is how cancelRequests(context, true) in
        // finalize finds it.
        client.post(context, "https://config.example/openapi/collect.html", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The answer is only logged; no caller gets a result from the post.
                        FtnnLog.v("DataCollector", "onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");
                    }

                    // Failure with a JSON error body; it logs only the status, like the string
                    // overload below.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e,
                            JSONObject errorResponse) {
                        FtnnLog.w("DataCollector", "onFailure: [ statusCode=" + statusCode + "]");
                    }

                    // Failure whose body is not JSON; it logs the same line, so both failures look
                    // alike in the log.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable e) {
                        FtnnLog.w("DataCollector", "onFailure: [ statusCode=" + statusCode + "]");
                    }
                });
    }

    /**
     * Cancels the collector's requests still under way.
     */
    @Override
    public void finalize() {
        // True lets requests already running be interrupted, not just those still queued.
        client.cancelRequests(context, true);
    }
}
