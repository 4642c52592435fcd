/*
 * Holds one snapshot of device facts: network type, device id, screen width and height, model,
 * system version and SDK version. The platform name is a constant shared by every instance.
 * toString joins all of them for logging.
 */
package cn.m4399.operate.model;

/*
 * 设备信息对象
 */
public class DeviceInfo {
	private String networkType;
	private String deviceId;
	private int width;
	private int height;
	private String model;
	private String systemVersion;
	private String sdkVersion;

	/**
	 * Each value is stored through its setter, so any logic added to a setter also applies at
	 * construction.
	 */
	public DeviceInfo(String networkType, String deviceId, int width, int height,
			String model, String systemVersion, String sdkVersion) {
		setNetworkType(networkType);
		setDeviceId(deviceId);
		setWidth(width);
		setHeight(height);
		setModel(model);
		setSystemVersion(systemVersion);
		setSdkVersion(sdkVersion);
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	/**
	 * Returns the value set by setDeviceId. The getter and setter use different names for the same
	 * field.
	 */
	public String getId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSystemVersion() {
		return systemVersion;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	/**
	 * Static and fixed, so it is the same for every instance and needs no object.
	 */
	public static String getPlatform() {
		return "Android";
	}

	public String toString() {
		StringBuilder deviceInfo = new StringBuilder();

		// The output order is platform, network, id, width, height, model, system version, then
		// SDK version.
		deviceInfo.append("DeviceInfo: [").append(getPlatform()).append(", ")
				.append(getNetworkType()).append(", ").append(getId()).append(", ")
				.append(getWidth()).append(", ").append(getHeight())
				.append(", ").append(getModel()).append(", ")
				.append(getSystemVersion()).append(", ")
				.append(getSdkVersion()).append("]");

		return deviceInfo.toString();
	}

}
