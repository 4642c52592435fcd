/*
 * Carries a payment from the caller's request to the payment engine. recharge stores the amount,
 * mark and subject, and loads configuration first if init has not yet succeeded. fetchPayToken
 * then posts the user's state and device data to get a pay token. On code 100, payWithToken hands
 * that token to RechargeCenter, or to a new RechargeTester when test recharge is on. The stored
 * fields and the listener are read later by asynchronous callbacks, so each step uses whatever
 * values the latest recharge call stored.
 */
package cn.m4399.operate.control.c;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.session.ResultMessages;
import cn.m4399.operate.session.SdkConfigProvider;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class RechargeHelper {
    private RechargeCenter rechargeCenter;
    private final SdkEnvironment session;
    /**
     * The default listener ignores every result. recharge replaces it only with a non-null
     * listener, so a later call without one keeps the previous listener.
     */
    private OperateCenter.OnRechargeFinishedListener rechargeListener = new OperateCenter.OnRechargeFinishedListener() {
        @Override
        public void onRechargeFinished(boolean success, int code, String message) {
        }
    };

    /**
     * Set only by a successful init; while it is false, every recharge reloads the configuration
     * before asking for a token.
     */
    private boolean configLoaded;
    private boolean supportExcess;
    private String money;
    private String mark;
    private String subject;
    private String gameName;
    private String gameUnion;

    public RechargeHelper(Context context) {
        session = SdkEnvironment.getInstance();
        rechargeCenter = new RechargeCenter(context);
    }

    public void setSupportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
    }

    /**
     * A null config returns early and leaves configLoaded false, so the next recharge tries to
     * load it again. The money rate is parsed with 100 passed as fallback. supportExcess is baked
     * into the settings here, so setSupportExcess must come before init for the settings to see
     * it.
     */
    public void init(JSONObject config) {
        FtnnLog.v("RechargeHelper", "Rehcarge Helper init: " + config);
        if (null == config) {
            return;
        }
        String moneyRate = config.optString("money_rate");

        gameName = config.optString("name");
        gameUnion = config.optString("key");

        OperateCenterConfig opeConfig = OperateCenter.getInstance().getConfig();
        new RechargeSettings.Builder().setDebugEnabled(opeConfig.isDebugEnabled())
                .setGameName(gameName)
                .setGameUnion(gameUnion)
                .setOrientation(opeConfig.getOrientation())
                .setSupportExcess(supportExcess)
                .setGameCurrency(config.optString("money_name"), StringUtils.str2Int(moneyRate, 100))
                .create();
        rechargeCenter.init(config.optJSONObject("pay_config"));
        configLoaded = true;
    }

    public void recharge(final Context context, String money, String mark, String subject,
                         OperateCenter.OnRechargeFinishedListener listener) {
        this.money = money;
        this.mark = mark;
        this.subject = subject;
        if (null != listener) {
            rechargeListener = listener;
        }

        if (configLoaded) {
            fetchPayToken(context);
        } else {
            this.loadConfig(context);
        }
    }

    /**
     * A config failure ends the payment with code 66 through the current listener. On success init
     * runs first, so gameName and gameUnion are filled before the token request.
     */
    private void loadConfig(final Context context) {
        new SdkConfigProvider(context.getApplicationContext())
                .requestConfig(false, new SdkConfigProvider.ConfigCallback() {
                    @Override
                    public void onConfigLoaded(JSONObject config) {
                        init(config);
                        fetchPayToken(context);
                    }

                    @Override
                    public void onConfigFailed() {
                        int code = 66;
                        rechargeListener.onRechargeFinished(false, code, getErrorMessage(code));
                    }
                });
    }

    private void fetchPayToken(final Context context) {
        // supportExcess is pushed to the engine on every token request, so a change made after
        // init still reaches RechargeCenter.
        rechargeCenter.setSupportExcess(supportExcess);
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("state", session.getUserInfo().getState());
        params.put("device", session.getDeviceJson());
        params.put("rtnType", "info");
        FtnnLog.v("RechargeHelper", "rechargeImp," + ":{" + "https://pay.example/openapi/pay.html" + ", "
                + params);

        // The dialog is shown when the request starts and hidden when it finishes, whether it
        // succeeded or failed.
        final MyProgressDialog progressDialog = MyProgressDialog.create(context,
                FtnnRes.RStringStr("m4399_ope_requesting_recharge"));
        client.post("https://pay.example/openapi/pay.html", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog.showDialog();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progressDialog.hideDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FtnnLog.v("RechargeHelper", "onSuccess: [ statusCode="
                        + statusCode + ", response=" + response + "]");
                // Only a non-null body whose code is 100 counts as success; the token is then read
                // from its result object.
                if (null != response && 100 == response.optInt("code")) {
                    String token = response.optJSONObject("result").optString("token");
                    payWithToken(context, token);
                } else {
                    notifyFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                FtnnLog.v("RechargeHelper", "onSuccess: [ statusCode="
                        + statusCode + ", errorResponse=" + errorResponse + "]");
                notifyFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.v("RechargeHelper", "onSuccess: [ statusCode="
                        + statusCode + ", responseString=" + responseString + "]");
                notifyFailure();
            }

            // Every failed token request, whether a bad code or a transport error with a JSON or
            // text body, ends with code 68.
            private void notifyFailure() {
                int code = 68;
                rechargeListener.onRechargeFinished(false, code, getErrorMessage(code));
            }
        });
    }

    private void payWithToken(Context context, String token) {
        final OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        // In test mode the token goes to a fresh RechargeTester built with the game name and union
        // from init, and the real engine is skipped.
        if (config.isTestRecharge()) {
            new RechargeTester(gameName, gameUnion).recharge(context, token, mark, subject, money,
                    rechargeListener);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("uid", session.getUserInfo().getUid());
        params.put("uname", session.getUserInfo().getName());
        params.put("server", session.getUserInfo().getServer());
        params.put("mark", mark);
        params.put("subject", subject);
        // je carries the amount string exactly as the caller passed it to recharge.
        params.put("je", money);
        params.put("jelock", "1");
        FtnnLog.v("RechargeHelper", "RechargeHelper, pay params: " + params);
        rechargeCenter.pay(context, params, new RechargeCenter.OnPayFinishedListener() {
            @Override
            public void onPayFinished(boolean state, int code, String msg) {
                // The engine's state, code and message are forwarded unchanged.
                RechargeHelper.this.rechargeListener.onRechargeFinished(state, code, msg);
            }
        });
    }

    /**
     * Looks the code up in the shared result messages and falls back to the generic unknown-error
     * string when no entry exists.
     */
    private String getErrorMessage(int code) {
        return ResultMessages.messages.get(code, FtnnRes.RStringStr("m4399_ope_pay_failed_unknown_error"));
    }
}
