/*
 * Shows the signed-in user's avatar, nickname, username, account-type badge and a balance bar, all
 * looked up once from a layout inflated into the view itself. Setters write to those views and
 * skip quietly when a view was not found, except updateAccountType, which uses the username and
 * badge views directly. The switch-user button forwards clicks to a listener that callers may set
 * at any time.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 用户视图
 */
public class UserInfoView extends LinearLayout {

    private ImageView avatarView = null;
    private TextView nicknameView = null;
    private TextView usernameView = null;
    private ImageView accountTypeView = null;

    private InquiryBar inquiryBar = null;

    private SwitchUserListener switchUserListener;


    public UserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context)
                .inflate(FtnnRes.RLayout("m4399_ope_view_user_info"), this);
        this.avatarView = (ImageView) view.findViewById(FtnnRes.RId("userinfo_avatar"));
        this.nicknameView = (TextView) view.findViewById(FtnnRes.RId("userinfo_nickname"));
        this.usernameView = (TextView) view.findViewById(FtnnRes.RId("userinfo_username"));
        // The button is kept only by its click handler, which reads the listener field on each
        // click, so a listener set later still takes effect and a missing one is ignored.
        final Button switchUserButton = (Button) view.findViewById(FtnnRes.RId("userinfo_switch_user"));
        this.accountTypeView = (ImageView) view.findViewById(FtnnRes.RId("userinfo_account_type"));

        this.inquiryBar = (InquiryBar) view.findViewById(FtnnRes.RId("inquiry_bar"));
        switchUserButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserInfoView.this.switchUserListener != null) {
                    UserInfoView.this.switchUserListener.onSwitchUser();
                }
            }
        });
    }

    public void setNickname(String nickname) {
        if (this.nicknameView != null) {
            this.nicknameView.setText(nickname);
        }
    }

    /**
     * Sets the same prefix and suffix labels as setYoubiBalance, then hands the uid, token, union
     * value and listener to the bar unchanged.
     */
    public void showInquiry(String uid, String accessToken, String gameUnion, InquiryBar.OnInquiryFinihsedListener listener) {
        if (this.inquiryBar != null) {
            // 设置inquirybar的共有属性
            this.inquiryBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_pre_label"));
            this.inquiryBar.setInquirySuffix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_unit"));

            // 发起请求
            this.inquiryBar.startInquiry(uid, accessToken, gameUnion, listener);
        }
    }

    // 设置余币信息
    public void setYoubiBalance(String balanceMoney) {
        // Same label setup as showInquiry, but the given balance string is shown directly instead
        // of being obtained by the bar.
        if (this.inquiryBar != null) {
            // 设置inquirybar的共有属性
            this.inquiryBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_pre_label"));
            this.inquiryBar.setInquirySuffix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_unit"));

            // 设置
            this.inquiryBar.setYoubiBalance(balanceMoney);
        }
    }

    public void setUsername(String username) {
        if (this.usernameView != null) {
            // The label is prepended with no separator, so any spacing has to come from the string
            // itself.
            this.usernameView.setText(FtnnRes.RStringStr("m4399_ope_usercenter_username_label") + username);
        }
    }

    /**
     * Exposes the avatar view so callers can load an image into it.
     */
    public ImageView getAvatar() {
        return this.avatarView;
    }

    public void setSwitchUserListener(SwitchUserListener switchUserListener) {
        this.switchUserListener = switchUserListener;
    }

    /**
     * 修改用户帐号类型
     */
    public void updateAccountType(String accountType) {
        // Example: "4399" hides both the username and the badge and stops here; "qq" shows both
        // with the QQ badge; any other value, such as "other", shows both with the unknown badge.
        // Matching is case-sensitive.
        if (accountType.equals("4399")) {
            usernameView.setVisibility(GONE);
            accountTypeView.setVisibility(GONE);
            return;
        } else {
            usernameView.setVisibility(VISIBLE);
            accountTypeView.setVisibility(VISIBLE);
        }
        if (accountType.equals("qq")) {//QQ 登录
            accountTypeView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_qq"));
        } else if (accountType.equals("weibo")) {//微博登录
            accountTypeView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_sina_weibo"));
        } else {
            accountTypeView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_unknow"));
        }
    }

    public interface SwitchUserListener {
        void onSwitchUser();
    }
}
