/*
 * Runs SDK start-up in one call: it fills in the distribution channel when the game info has none,
 * asks SdkConfigProvider for configuration, migrates the stored token and then asks LoginValidator
 * to check the login. Results reach the caller only through InitCallback. A failed validation
 * still reports false with a fresh empty User. A failed config load is only logged, so
 * onConfigLoaded is then never called.
 */
package cn.m4399.operate.control.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.LoginValidator;
import cn.m4399.operate.control.accountcenter.TokenExchanger;
import cn.m4399.operate.session.SdkConfigProvider;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.operate.utils.ApkChannelReader;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import org.json.JSONObject;

public class Initializer {
    private Context context;
    private SdkConfigProvider configLoader;
    private LoginValidator loginValidator;
    private TokenExchanger tokenExchanger;

    public interface InitCallback {
        void onConfigLoaded(JSONObject config);

        void onLoginFinished(boolean logined, User user);
    }

    public Initializer(Context context) {
        this.context = context;

        tokenExchanger = new TokenExchanger(context);
        loginValidator = new LoginValidator();
        configLoader = new SdkConfigProvider(context);
    }

    public void init(final InitCallback callback) {
        // The channel lookup runs only when the game info carries an empty channel, and it
        // finishes before the config request or the login check starts.
        if (StringUtils.isEmpty(SdkEnvironment.getInstance().getGameInfo().getChannel())) {
            SdkEnvironment.getInstance().setCanalIdentifier(resolveChannel());
        }

        configLoader.requestConfig(true, new SdkConfigProvider.ConfigCallback() {
            @Override
            public void onConfigLoaded(JSONObject config) {
                callback.onConfigLoaded(config);
            }

            @Override
            public void onConfigFailed() {
                FtnnLog.i("OpeInitilizer", "Failed to pre-init sdk config...");
            }
        });
        tokenExchanger.migrateOldToken();
        loginValidator.validate(context, true, new LoginValidator.ValidateCallback() {
            @Override
            public void onValidated(User user) {
                callback.onLoginFinished(true, user);
            }

            @Override
            public void onValidateFailed(String error) {
                callback.onLoginFinished(false, new User());
            }
        });
    }

    /**
     * Falls back in three steps, treating empty as missing. It tries the channel name read from
     * the installed APK at sourceDir, then the manifest metadata entry channelId, then the game
     * channel from the OperateCenter config, which is returned as is even if empty.
     */
    private String resolveChannel() {
        String channel = null;
        ApplicationInfo ai = SystemUtils.getAppInfo(context);
        if (ai != null) {
            channel = ApkChannelReader.getChannelName(ai.sourceDir);
        }
        if (!StringUtils.isEmpty(channel)) {
            return channel;
        }

        channel = readMetadata(context, "channelId");
        if (!StringUtils.isEmpty(channel)) {
            return channel;
        }

        return OperateCenter.getInstance().getConfig().getGameChannel();
    }

    /**
     * Metadata values need not be strings, so toString converts them; an absent entry gives null.
     */
    private String readMetadata(Context context, String name) {
        Object value = SystemUtils.getMetadata(context, name);
        return null == value ? null : value.toString();
    }
}
