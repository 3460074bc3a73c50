package com.nortevia.contactremover.data;

public class LatestApplication {
	
	private String appImgUrl = "";
	private String appPakageName = "";
	/**
	 * Defaults to 3, the same value as AppConstant.DEVICE_ALL.
	 */
	private int type = 3;
	
	public String getAppImgUrl() {
		return appImgUrl;
	}

	public void setAppImgUrl(String appImgUrl) {
		this.appImgUrl = appImgUrl;
	}

	public String getAppPakageName() {
		return appPakageName;
	}

	public void setAppPakageName(String appPackageName) {
		this.appPakageName = appPackageName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
}
