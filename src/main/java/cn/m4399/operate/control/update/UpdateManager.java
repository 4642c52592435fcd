/*
 * Keeps one shared object per process that holds the first caller's context, an upgrade folder
 * under the app's files folder, the last check result and the UpgradeHelper that downloads and
 * installs. checkUpdate stores a CheckApkResult that download and install read later, so neither
 * has anything to act on until a check has come back with upgrade info. download creates the
 * helper that install, the cancel button and destroy reuse. checkUpdateOnInit chains these behind
 * dialogs: check, update dialog, then either install of an APK already present or a download
 * dialog that installs when the download succeeds.
 */
package cn.m4399.operate.control.update;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.control.update.upgrade.UpgradeHelper;
import cn.m4399.operate.model.CheckApkResult;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.session.ResultMessages;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.operate.ui.widget.CheckErrorDialog;
import cn.m4399.operate.ui.widget.CommonDialog;
import cn.m4399.operate.ui.widget.DownloadingDialog;
import cn.m4399.operate.ui.widget.UpdateDialog;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Checks for a new version of the game, downloads it and installs it, by hand or, with auto-update
 * on in the config, with dialogs at start.
 */
public class UpdateManager {

    /**
     * Set and cleared only inside the synchronized static methods.
     */
    private static UpdateManager instance;

    private Context context;
    private String gameDir;
    private CheckApkResult checkResult;
    private UpgradeHelper upgradeHelper;

    private UpdateManager(Context context) {
        this.context = context;
        // The folder's path is handed to each CheckApkResult built from a check answer.
        File dir = new File(context.getFilesDir(), "upgrade");
        dir.mkdirs();
        gameDir = dir.getAbsolutePath();
    }

    public static synchronized UpdateManager getInstance(Context context) {
        // Only the first caller's context is kept; later contexts are ignored until destroy drops
        // the instance.
        if (instance == null) {
            instance = new UpdateManager(context);
        }
        return instance;
    }

    /**
     * Cancels a running download and drops the instance.
     */
    public static synchronized void destroy() {
        // A helper exists only once download or install has created one.
        if (instance != null && instance.upgradeHelper != null) {
            instance.upgradeHelper.cancelDownload();
        }
        // The next getInstance builds a fresh manager with no check result and no helper.
        instance = null;
    }

    public void checkUpdate(final OperateCenter.OnCheckFinishedListener listener) {
        RequestParams params = new RequestParams();
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());
        params.put("versioncode",
                String.valueOf(SdkEnvironment.getInstance().getGameInfo().getVersionCode()));
        new AsyncHttpClient().post("https://m.gameapi.example/openapi/upgrade-check.html", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        FtnnLog.v("UpdateManager", "checkUpdate, onSuccess: " + response);
                        // A success carrying no JSON body is reported just like a failed request.
                        if (response == null) {
                            onCheckFailed();
                            return;
                        }
                        // Each answer replaces the stored result, so download and install always
                        // use the latest check.
                        checkResult = new CheckApkResult(gameDir, response);
                        listener.onCheckResponse(checkResult.toUpgradeInfo());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e,
                            JSONObject errorResponse) {
                        onCheckFailed();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable e) {
                        onCheckFailed();
                    }

                    // Both failure overloads and the empty body end here, so the listener hears
                    // back on failure too, with APK_CHECK_ERROR and the named message resource.
                    private void onCheckFailed() {
                        checkResult = new CheckApkResult(UpgradeInfo.APK_CHECK_ERROR,
                                "m4399_ope_update_result_check_error");
                        listener.onCheckResponse(checkResult.toUpgradeInfo());
                    }
                });
    }

    public void download(OperateCenter.OnDownloadListener listener) {
        // Null when no check has run yet or the last check returned no upgrade info.
        GameUpgradeInfo info = checkResult == null ? null : checkResult.getGameUpgradeInfo();
        if (info == null) {
            // Without upgrade info nothing is downloaded and the listener gets code 54 at once, on
            // the caller's thread.
            listener.onDownloadFail(54, ResultMessages.messages.get(54));
            return;
        }
        // Every download builds a new helper, replacing the old one, so cancel and install act on
        // the latest.
        upgradeHelper = UpgradeHelper.create(context, info);
        upgradeHelper.download(listener);
    }

    public void install() {
        GameUpgradeInfo info = checkResult == null ? null : checkResult.getGameUpgradeInfo();
        // Install can follow a check without a download, as when the APK is already on disk; with
        // neither a helper nor upgrade info it does nothing.
        if (upgradeHelper == null && info != null) {
            upgradeHelper = UpgradeHelper.create(context, info);
        }
        if (upgradeHelper != null) {
            // The running app's own APK path is handed to the helper's upgrade.
            upgradeHelper.upgrade(context.getApplicationInfo().sourceDir);
        }
    }

    /**
     * With auto-update on in the config, checks at start and shows the update dialog or the error.
     */
    public void checkUpdateOnInit() {
        // With auto-update off no request is made at all.
        if (!SdkEnvironment.getInstance().getGameInfo().isAutoUpgrade()) {
            return;
        }
        checkUpdate(new OperateCenter.OnCheckFinishedListener() {
            @Override
            public void onCheckResponse(UpgradeInfo info) {
                // A needed update opens the update dialog, no update stays silent, and any other
                // code shows the error dialog with its code and message.
                if (info.getResultCode() == UpgradeInfo.APK_CHECK_NEED_UPDATE) {
                    // checkResult was set by checkUpdate just before the listener was called, so
                    // it matches this info.
                    showUpdateDialog(checkResult.getGameUpgradeInfo());
                } else if (info.getResultCode() != UpgradeInfo.APK_CHECK_NO_UPDATE) {
                    new CheckErrorDialog(context, info.getResultCode(), info.getResultMsg()).show();
                }
            }
        });
    }

    private void showUpdateDialog(final GameUpgradeInfo info) {
        final UpdateDialog dialog = new UpdateDialog(context);
        dialog.showUpdateDialog(info);
        dialog.setRightListener(new CommonDialog.RightClickListener() {
            @Override
            public void onRightClick() {
                dialog.dismiss();
                // The right button installs a local APK that is already there, and downloads only
                // when it is not.
                if (info.isLocalApkExists()) {
                    install();
                } else {
                    downloadWithDialog(info);
                }
            }
        });
        dialog.setLeftListener(new CommonDialog.LeftClickListener() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
            }
        });
        // A compulsory update gets the forced form of the dialog, any other the optional form.
        if (info.isCompel()) {
            dialog.showForced();
        } else {
            dialog.showOptional();
        }
    }

    private void downloadWithDialog(final GameUpgradeInfo info) {
        final DownloadingDialog dialog = new DownloadingDialog(context);
        // Set before the dialog binds its one button, so that button is the cancel on the left.
        dialog.setLeftListener(new CommonDialog.LeftClickListener() {
            @Override
            public void onLeftClick() {
                // The helper read here is the one download() below sets, as the button can only be
                // clicked after the dialog is up.
                upgradeHelper.cancelDownload();
                dialog.stop();
            }
        });
        // The dialog is filled with the upgrade info before show() puts it on screen, and start()
        // runs once it is showing.
        dialog.showDownloading(info);
        dialog.show();
        dialog.start();
        download(new OperateCenter.OnDownloadListener() {
            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onDownloadProgress(long current, long total) {
                // Only the bytes done so far are passed on; the total is not used here.
                dialog.updateDownloaded(current);
            }

            @Override
            public void onDownloadSuccess() {
                // The dialog is stopped before install hands over to the installer.
                dialog.stop();
                install();
            }

            @Override
            public void onDownloadFail(int code, String msg) {
                FtnnLog.w("UpdateManager", "download failed: " + code + ", " + msg);
                // A failure leaves the dialog up and only arms retry, which stops this dialog and
                // starts a new dialog and download for the same info.
                dialog.setRetryListener(new DownloadingDialog.RetryListener() {
                    @Override
                    public void onRetry() {
                        dialog.stop();
                        downloadWithDialog(info);
                    }
                });
            }
        });
    }
}
