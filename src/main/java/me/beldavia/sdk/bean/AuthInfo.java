/*
 * Plain holder of four strings, each with its own getter and setter and no checks, so every field
 * stays null until it is set.
 */
package me.beldavia.sdk.bean;

/**
 * Third-party sign-in details that come with a login callback.
 */
public class AuthInfo {

	private String authType;
	private String authId;
	private String authName;
	private String authPass;

	public String getAuthType() { return authType; }
	public void setAuthType(String authType) { this.authType = authType; }
	public String getAuthId() { return authId; }
	public void setAuthId(String authId) { this.authId = authId; }
	public String getAuthName() { return authName; }
	public void setAuthName(String authName) { this.authName = authName; }
	public String getAuthPass() { return authPass; }
	public void setAuthPass(String authPass) { this.authPass = authPass; }
}
