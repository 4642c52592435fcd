/*
 * A lazily created singleton that holds one init listener and one switch-account listener, so the
 * code that registers a callback and the code that later fires it share the same reference. Each
 * setter replaces the previous listener, and each getter returns null until its listener is set.
 */
package cn.m4399.operate.session;

import cn.m4399.operate.OperateCenter;

public class ListenerHolder {
	private static ListenerHolder instance = null;

	public static ListenerHolder getInstance() {
		synchronized (ListenerHolder.class) {
			if (instance == null) {
				instance = new ListenerHolder();
			}
		}
		return instance;
	}

	private OperateCenter.OnInitGloabListener initListener;
	private OperateCenter.OnSwitchUserAccountListener switchListener;

	public OperateCenter.OnInitGloabListener getInitListener() {
		return initListener;
	}

	public void setInitListener(OperateCenter.OnInitGloabListener initListener) {
		this.initListener = initListener;
	}

	public OperateCenter.OnSwitchUserAccountListener getSwitchUserAccountListener() {
		return switchListener;
	}

	public void setSwitchUserAccountListener(
			OperateCenter.OnSwitchUserAccountListener switchListener) {
		this.switchListener = switchListener;
	}

}
