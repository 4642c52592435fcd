package cn.m4399.operate.model;

/*
 * 设备信息对象
 */
public class DeviceInfo {
	private String brand;
	private String deviceId;
	private int width;
	private int height;
	private String model;
	private String manufacturer;
	private String sdkVersion;

	public DeviceInfo(String brand, String deviceId, int width, int height,
			String model, String manufacturer, String sdkVersion) {
		setBrand(brand);
		setDeviceId(deviceId);
		setWidth(width);
		setHeight(height);
		setModel(model);
		setManufacturer(manufacturer);
		setSdkVersion(sdkVersion);
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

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

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public static String getPlatform() {
		return "Android";
	}

	public String toString() {
		StringBuilder deviceInfo = new StringBuilder();

		deviceInfo.append("DeviceInfo: [").append(getPlatform()).append(", ")
				.append(getBrand()).append(", ").append(getId()).append(", ")
				.append(getWidth()).append(", ").append(getHeight())
				.append(", ").append(getModel()).append(", ")
				.append(getManufacturer()).append(", ")
				.append(getSdkVersion()).append("]");

		return deviceInfo.toString();
	}

}
