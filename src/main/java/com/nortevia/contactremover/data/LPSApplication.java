/*
 * A plain data holder for one listed app: an id plus texts and URLs filled through setters. Each
 * string starts empty rather than null, so getters return "" until it is set, and the id starts at
 * 0.
 */
package com.nortevia.contactremover.data;

/**
 * One of the maker's other apps, as the app-list service lists it.
 */
public class LPSApplication {

	private int id;
	private String title = "";
	private String description = "";
	private String packageName = "";
	private String appUrl = "";
	private String appIconUrl = "";

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public String getAppIconUrl() {
		return appIconUrl;
	}

	public void setAppIconUrl(String appIconUrl) {
		this.appIconUrl = appIconUrl;
	}
}
