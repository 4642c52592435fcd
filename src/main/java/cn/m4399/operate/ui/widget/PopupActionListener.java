package cn.m4399.operate.ui.widget;

/**
 * 弹出操作监听器。
 */
public interface PopupActionListener {
	/**
	 * 在边界改变时被调用。
	 */
	void onBoundsChanged(int left, int top, int right, int bottom);

	/**
	 * 在悬浮菜单显示时被调用。
	 */
	void onShow();

	/**
	 * 在悬浮菜单消失时调用。
	 */
	void onDismiss();
}
