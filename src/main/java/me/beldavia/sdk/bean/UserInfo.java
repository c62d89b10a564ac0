/*
 * Bean with three string fields, each null until its setter runs.
 */
package me.beldavia.sdk.bean;

/**
 * Profile of the signed-in user.
 */
public class UserInfo {

	private String name;
	private String icon;
	private String uid;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
}
