/*
 * Shows one web page, whose address comes from the "custom.web.url" intent extra, inside a
 * full-screen container built in code. onCreate builds the container, gives it a fixed id and puts
 * a CustomWebFragment into it. Closing the web view finishes the activity, and the back key is
 * passed to the fragment.
 */
package cn.m4399.operate.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.CustomWebListener;
import cn.m4399.recharge.utils.common.FtnnRes;

public class CustomWebActivity extends FragmentActivity {

    /**
     * Id set on the container in onCreate and used as the target of the replace transaction; both
     * uses must agree.
     */
    private int layoutId = 1134100481;
    private String url;

    CustomWebFragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        final LinearLayout container = new LinearLayout(this);
        container.setId(layoutId);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);
        setContentView(container);

        fragment = new CustomWebFragment();
        fragment.setTitle(FtnnRes.RStringStr("m4399_ope_game_store"));
        // A missing extra gives null, which is passed on to the fragment unchanged.
        url = getIntent().getStringExtra("custom.web.url");
        fragment.setUrl(url);
        fragment.setListener(new CustomWebListener() {
            @Override
            public void onCloseWebView(CustomWebFragment customWebFragment) {
                super.onCloseWebView(customWebFragment);
                CustomWebActivity.this.finish();
            }
        });
        // Replace, so a fragment restored after recreation gives way to this configured one.
        getSupportFragmentManager().beginTransaction().replace(layoutId, fragment).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the fragment. Because false is returned and super is not called, the
        // activity's own back handling does not run, so leaving is up to the fragment and its
        // close listener.
        if (keyCode == KeyEvent.KEYCODE_BACK && fragment != null) {
            fragment.handleBack();
        }

        return false;
    }
}
