/*
 * Holds an app entry's image URL, package name and device type, each with a non-null default,
 * through plain getters and setters.
 */
package com.nortevia.contactremover.data;

public class LatestApplication {
	
	private String appImgUrl = "";
	private String appPakageName = "";
	/**
	 * Defaults to AppConstant.DEVICE_ALL (3) rather than 0.
	 */
	private int type = AppConstant.DEVICE_ALL;
	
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
