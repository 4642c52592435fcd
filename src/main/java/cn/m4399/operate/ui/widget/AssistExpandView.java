/*
 * Builds a bubble-style floating menu whose buttons depend on flags in a JSON object. createView
 * inflates the root layout and keeps it in expandView and mContext, so it must run before
 * bindData. bindData always puts a user-center button first and a close button last, with optional
 * buttons between them. It then lays the list out in one or two rows with dividers, according to
 * how many buttons there are. Every button factory and createStateDrawable reads expandView, and
 * the click handlers route through PopWindowAssistant in three ways: a static call, the shared
 * getInstance() object, or the constructor's instance.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.control.popwindow.PopWindowAssistant;
import cn.m4399.operate.utils.DipUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 气泡式悬浮菜单生成工厂类。
 * 
 */
@SuppressWarnings("deprecation")
public class AssistExpandView{

	/**
	 * Used only by the close button, to dismiss the floating window.
	 */
	private PopWindowAssistant assistant;
	/**
	 * Set by createView and used only for the close and wait toasts, so it stays null until
	 * createView has run.
	 */
	private Context mContext;
	public AssistExpandView(PopWindowAssistant assistant) {
		this.assistant = assistant;
	}
	/**
	 * Root of the inflated menu, which holds the two row containers and the interval image. Every
	 * new button and divider takes its Context from this view.
	 */
	private View expandView;
	public View createView(Context context) {
		// 填充布局
		this.mContext = context;
		// Inflated with no parent, so the view is not attached here and the caller must place the
		// returned view itself.
		expandView = LayoutInflater.from(mContext)
				.inflate(FtnnRes.RLayout("m4399_ope_assist_expand"), null);
		return expandView;
	}
	/**
	 * Requires createView to have run first, because every lookup and button factory reads the
	 * expandView that it made.
	 */
	public void bindData(JSONObject result) {
		// 获取布局在第一行和第二行的线性布局子控件
		LinearLayout mLinearOne = (LinearLayout) expandView
				.findViewById(FtnnRes.RId("pop_window_line_one"));
		LinearLayout mLinearTwo = (LinearLayout) expandView
				.findViewById(FtnnRes.RId("pop_window_line_two"));
		ImageView pop_window_interval = (ImageView) expandView
				.findViewById(FtnnRes.RId("pop_window_interval"));
		// Sets the width in pixels to 50dp, replacing the WRAP_CONTENT default. This must happen
		// before any factory runs, because each factory reads itemWidth when it builds its
		// LayoutParams.
		itemWidth = DipUtils.dip2px(50.0F);
		FtnnLog.i("ExpandView", "mLinearOne : " + mLinearOne);
		// 获取扩展菜单各功能按钮的配置值
		String game_box_id = result.optString("game_box_id");
		String forums_id = result.optString("forums_id");
		String show_game_detail = result.optString("show_game_detail");
		String show_game_gift = result.optString("show_game_gift");
		String show_game_strategy = result.optString("show_game_strategy");
		FtnnLog.i("ExpandView",
				"game_box_id : " + game_box_id + "  " + "forums_id : "
						+ forums_id + "  " + "show_game_detail : "
						+ show_game_detail + "  " + "show_game_gift : "
						+ show_game_gift + "  " + "show_game_strategy : "
						+ show_game_strategy + "  ");
		// 气泡菜单的集合
		List<View> views = new ArrayList<View>();
		// 用户中心
		views.add(createUserButton());
		// 盒子和论坛
		if (result.optInt("game_box_id") > 0) {
			// 官网
			if (result.optInt("show_game_detail") == 1) {
				// With a positive box id the order is user, website, circle, raiders, gift, close,
				// so the list can reach six entries.
				views.add(createWebsiteButton());
			}
			// 拥有论坛ID
			if (result.optInt("forums_id") > 0) {
				views.add(createCircleButton());
			}
			// 攻略
			if (result.optInt("show_game_strategy") == 1) {
				views.add(createRaidersButton());
			}
			// 礼包
			if (result.optInt("show_game_gift") == 1) {
				views.add(createGiftButton());
			}
		} else {
			// 仅存论坛的时候
			if (result.optInt("forums_id") > 0) {
				// Without a box id only the circle button can be added, which leaves a list of two
				// or three entries.
				views.add(createCircleButton());
			}
		}
		// 加入关闭按钮
		views.add(createCloseButton());

		// User and close are always present and at most four optional buttons exist, so the count
		// always falls between 2 and 6.
		switch (views.size()) {
		case 2:
		case 3:
		case 4:
			// INVISIBLE rather than GONE, so the interval image still takes up its space in the
			// single-row layout.
			pop_window_interval.setVisibility(View.INVISIBLE);
			// 有两个到四个，全部放在第一行
			for (Iterator<View> iterator = views.iterator(); iterator.hasNext();) {
				View view = iterator.next();
				// A divider goes only between neighbours. For three buttons, the row receives
				// button, divider, button, divider, button, which is five children.
				mLinearOne.addView(view);
				// 非末尾数据， 添加 分隔线View
				if (iterator.hasNext()) {
					mLinearOne.addView(createDividerView());
				}
			}
			break;
		// Example with a box id, website, forum and strategy but no gift: the list is user,
		// website, circle, raiders, close. Row one gets user|website|circle and row two gets
		// raiders|wait|close, so both rows show three buttons.
		case 5:
			// 特殊处理：3 + 2，第二行中间添加敬请期待按钮
			pop_window_interval.setVisibility(View.VISIBLE);
			// 第一行的3个数据
			for (int i = 0; i < 3; i++) {
				View view = views.get(i);
				mLinearOne.addView(view);
				// 非末尾数据， 添加 分隔线View
				if (i != 2) {
					mLinearOne.addView(createDividerView());
				}
			}
			// 第二行数据
			mLinearTwo.addView(views.get(3));
			mLinearTwo.addView(createDividerView());
			// The placeholder button is created only in this five-button case, to fill the middle
			// slot of the second row.
			mLinearTwo.addView(createWaitButton());
			mLinearTwo.addView(createDividerView());
			mLinearTwo.addView(views.get(4));
			break;
		case 6:
			// 普通处理：两个3 布局
			pop_window_interval.setVisibility(View.VISIBLE);
			// 第一行的3个数据
			for (int i = 0; i < 3; i++) {
				View view = views.get(i);
				mLinearOne.addView(view);
				// 非末尾数据， 添加 分隔线View
				if (i != 2) {
					mLinearOne.addView(createDividerView());
				}
			}
			// 第二行数据
			for (int i = 3; i < 6; i++) {
				// Indexes 3 to 5 fill the second row, with a divider after each one except index
				// 5, the close button.
				View view = views.get(i);
				mLinearTwo.addView(view);
				if (i != 5) {
					mLinearTwo.addView(createDividerView());
				}
			}
			break;
		default:
			break;
		}
		// Runs after the rows are filled, whatever the button count.
		expandView.setBackgroundResource(FtnnRes
				.RDrawable("m4399_ope_pop_bottom_left"));
	}
	/**
	 * Passed straight to setPadding, so these are raw pixels and are not converted from dp.
	 */
	private int paddingVertical = 15;
	private int paddingHorizontal = 5;
	/**
	 * Stays WRAP_CONTENT because bindData never assigns it; only the width is changed to 50dp.
	 */
	private int itemWidth = LayoutParams.WRAP_CONTENT;
	private int itemHeight = LayoutParams.WRAP_CONTENT;
	// 创建个人中心按钮
	private TextView createUserButton() {
		// 创建TextView实例
		TextView mUser = new TextView(expandView.getContext());
		// Each factory builds its own LayoutParams object, so no two buttons share one instance.
		LayoutParams params = new LayoutParams(itemWidth, itemHeight);
		mUser.setLayoutParams(params);
		// 生成需要添加的状态列表图
		StateListDrawable stateDrawable = createStateDrawable(new Integer[] { FtnnRes.RDrawable("m4399_ope_pop_user"), FtnnRes.RDrawable("m4399_ope_pop_user_press") });
		mUser.setGravity(Gravity.CENTER_HORIZONTAL);
		// The drawable padding of 3 and the minimum width of 60 on the next lines are pixels.
		// setTextSize(11) is in sp, the default unit for TextView.setTextSize(float).
		mUser.setCompoundDrawablePadding(3);
		// 添加图片到文本上面
		mUser.setCompoundDrawablesWithIntrinsicBounds(null, stateDrawable, null, null);
		mUser.setMinimumWidth(60);
		mUser.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
		mUser.setText(FtnnRes.RString("m4399_ope_pop_user"));
		mUser.setTextSize(11);
		mUser.setOnClickListener(new OnClickListener() {
			// 开启个人中心界面
			@Override
			public void onClick(View v) {
				// This goes through a static call, while the other buttons use
				// PopWindowAssistant.getInstance(). Only the close button uses the assistant
				// passed to the constructor.
				PopWindowAssistant.openUserCenter(expandView.getContext());
			}
		});
		return mUser;
	}
	// 创建论坛按钮
	private TextView createCircleButton() {
		// 创建TextView实例
		TextView mCircle = new TextView(expandView.getContext());
		LayoutParams params = new LayoutParams(itemWidth, itemHeight);
		mCircle.setLayoutParams(params);
		// 生成需要添加的状态列表图
		StateListDrawable stateDrawable = createStateDrawable(new Integer[] { FtnnRes.RDrawable("m4399_ope_pop_circle"), FtnnRes.RDrawable("m4399_ope_pop_circle_press") });
		mCircle.setGravity(Gravity.CENTER_HORIZONTAL);
		mCircle.setCompoundDrawablePadding(3);
		// 添加图片到文本上面
		mCircle.setCompoundDrawablesWithIntrinsicBounds(null, stateDrawable, null, null);
		mCircle.setMinimumWidth(60);
		mCircle.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
		mCircle.setText(FtnnRes.RString("m4399_ope_pop_circle"));
		mCircle.setTextSize(11);
		mCircle.setOnClickListener(new OnClickListener() {
// 开启论坛界面
			@Override
			public void onClick(View v) {
				// Unlike the user button, this goes through the shared instance from getInstance()
				// rather than a static method.
				PopWindowAssistant.getInstance().openForumsDetails();
			}
		});
		return mCircle;
	}
	// 创建官网按钮
	private TextView createWebsiteButton() {
		// 创建TextView实例
		TextView mWebsite = new TextView(expandView.getContext());
		LayoutParams params = new LayoutParams(itemWidth, itemHeight);
		mWebsite.setLayoutParams(params);
		// 生成需要添加的状态列表图
		StateListDrawable stateDrawable = createStateDrawable(new Integer[] { FtnnRes.RDrawable("m4399_ope_pop_website"), FtnnRes.RDrawable("m4399_ope_pop_website_press") });
		mWebsite.setGravity(Gravity.CENTER_HORIZONTAL);
		mWebsite.setCompoundDrawablePadding(3);
		// 添加图片到文本上面
		mWebsite.setCompoundDrawablesWithIntrinsicBounds(null, stateDrawable,
				null, null);
		mWebsite.setMinimumWidth(60);
		mWebsite.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
		mWebsite.setText(FtnnRes.RString("m4399_ope_pop_website"));
		mWebsite.setTextSize(11);
		mWebsite.setOnClickListener(new OnClickListener() {
			// 开启官网界面
			@Override
			public void onClick(View v) {
				// Also uses the getInstance() object rather than the assistant passed to the
				// constructor.
				PopWindowAssistant.getInstance().openGameDetails();
			}
		});
		return mWebsite;
	}
	// 创建攻略按钮
	private TextView createRaidersButton() {
		// 创建TextView实例
		TextView mRaiders = new TextView(expandView.getContext());
		LayoutParams params = new LayoutParams(itemWidth, itemHeight);
		mRaiders.setLayoutParams(params);
		// 生成需要添加的状态列表图
		StateListDrawable stateDrawable = createStateDrawable(new Integer[] { FtnnRes.RDrawable("m4399_ope_pop_raiders"), FtnnRes.RDrawable("m4399_ope_pop_raiders_press") });
		mRaiders.setGravity(Gravity.CENTER_HORIZONTAL);
		mRaiders.setCompoundDrawablePadding(3);
		// 添加图片到文本上面
		mRaiders.setCompoundDrawablesWithIntrinsicBounds(null, stateDrawable,
				null, null);
		mRaiders.setMinimumWidth(60);
		mRaiders.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
		mRaiders.setText(FtnnRes.RString("m4399_ope_pop_raiders"));
		mRaiders.setTextSize(11);
		mRaiders.setOnClickListener(new OnClickListener() {
			// 开启攻略界面
			@Override
			public void onClick(View v) {
				// Also uses the getInstance() object.
				PopWindowAssistant.getInstance().openGameStrategy();
			}
		});
		return mRaiders;
	}
	// 创建礼包微件按钮
	private TextView createGiftButton() {
		// 创建TextView实例
		TextView mGift = new TextView(expandView.getContext());
		LayoutParams params = new LayoutParams(itemWidth, itemHeight);
		mGift.setLayoutParams(params);
		// 生成需要添加的状态列表图
		StateListDrawable stateDrawable = createStateDrawable(new Integer[] { FtnnRes.RDrawable("m4399_ope_pop_gift"), FtnnRes.RDrawable("m4399_ope_pop_gift_press") });
		mGift.setGravity(Gravity.CENTER_HORIZONTAL);
		mGift.setCompoundDrawablePadding(3);
		// 添加图片到文本上面
		mGift.setCompoundDrawablesWithIntrinsicBounds(null, stateDrawable, null, null);
		mGift.setMinimumWidth(60);
		mGift.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
		mGift.setText(FtnnRes.RString("m4399_ope_pop_gift"));
		mGift.setTextSize(11);
		mGift.setOnClickListener(new OnClickListener() {
			/**
			 * 开启礼包
			 */
			@Override
			public void onClick(View v) {
				// Also uses the getInstance() object.
				PopWindowAssistant.getInstance()
						.openGameGift();
			}
		});
		return mGift;
	}
	// 创建关闭按钮
	private TextView createCloseButton() {
		// 创建TextView实例
		TextView mClose = new TextView(expandView.getContext());
		LayoutParams params = new LayoutParams(itemWidth, itemHeight);
		mClose.setLayoutParams(params);
		// 生成需要添加的状态列表图
		StateListDrawable stateDrawable = createStateDrawable(new Integer[] { FtnnRes.RDrawable("m4399_ope_pop_close"), FtnnRes.RDrawable("m4399_ope_pop_close_press") });
		mClose.setGravity(Gravity.CENTER_HORIZONTAL);
		mClose.setCompoundDrawablePadding(3);
		// 添加图片到文本上面
		mClose.setCompoundDrawablesWithIntrinsicBounds(null, stateDrawable,
				null, null);
		mClose.setMinimumWidth(60);
		mClose.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
		mClose.setText(FtnnRes.RString("m4399_ope_pop_close"));
		mClose.setTextSize(11);
		mClose.setOnClickListener(new OnClickListener() {
			/**
			 * 关闭悬浮窗内容
			 */
			@Override
			public void onClick(View v) {
				// The window is dismissed through the constructor's assistant before the toast is
				// shown with mContext.
				assistant.dismissAssistWindow();
				Toast.makeText(
						mContext,
						FtnnRes.RString("m4399_ope_pop_close_toast"),
						1000).show();
			}
		});
		return mClose;
	}
	// 敬请期待帮助信息条目 按钮
	private TextView createWaitButton() {
		// 创建TextView实例
		TextView mWait = new TextView(expandView.getContext());
		LayoutParams params = new LayoutParams(itemWidth, itemHeight);
		mWait.setLayoutParams(params);
		// 生成需要添加的状态列表图
		StateListDrawable stateDrawable = createStateDrawable(new Integer[] { FtnnRes.RDrawable("m4399_ope_pop_wait"), FtnnRes.RDrawable("m4399_ope_pop_wait_press") });
		mWait.setGravity(Gravity.CENTER_HORIZONTAL);
		mWait.setCompoundDrawablePadding(3);
		// 添加图片到文本上面
		mWait.setCompoundDrawablesWithIntrinsicBounds(null, stateDrawable, null, null);
		mWait.setMinimumWidth(60);
		mWait.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
		mWait.setText(FtnnRes.RString("m4399_ope_pop_wait"));
		mWait.setTextSize(11);
		mWait.setOnClickListener(new OnClickListener() {
			/**
			 * 提示 敬请期待
			 */
			@Override
			public void onClick(View v) {
				// This button only shows a message and does not call PopWindowAssistant at all.
				Toast.makeText(mContext,
						"更多功能,敬请期待", Toast.LENGTH_LONG).show();
			}
		});
		return mWait;
	}
	/**
	 * 生成按下时切换图片的状态列表图
	 * @param drawableIds 图片组合：[0] 为普通状态，[1] 为按下状态
	 */
	public StateListDrawable createStateDrawable(Integer[] drawableIds) {
		// StateListDrawable uses the first state set that matches. For an enabled button being
		// pressed, both the pressed and the enabled entries match, so the pressed entry must be
		// added first. The empty set added last matches everything and covers disabled buttons.
		StateListDrawable drawable = new StateListDrawable();
		// Resources.getDrawable(int) is deprecated, which the class-level SuppressWarnings
		// annotation silences. Index 0 must be the normal image and index 1 the pressed image, and
		// a shorter array throws ArrayIndexOutOfBoundsException.
		Drawable normal = expandView.getResources().getDrawable(drawableIds[0]);
		Drawable pressed = expandView.getResources().getDrawable(
				drawableIds[1]);
		drawable.addState(new int[] { android.R.attr.state_pressed },
				pressed);
		drawable.addState(new int[] { android.R.attr.state_enabled }, normal);
		drawable.addState(new int[] {}, normal);
		return drawable;
	}
	// 创建分割线View
	private ImageView createDividerView() {
		// MATCH_PARENT height stretches the divider to the row's height, while its width comes
		// from the background drawable.
		ImageView line = new ImageView(expandView.getContext());
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		line.setLayoutParams(params);
		line.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_pop_line"));
		return line;
	}

}
