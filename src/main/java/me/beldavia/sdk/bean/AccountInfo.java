package me.beldavia.sdk.bean;

/**
 * Balance of the signed-in account.
 */
public class AccountInfo {

	private int mcoins;

	public int getMcoins() { return mcoins; }
	public void setMcoins(int mcoins) { this.mcoins = mcoins; }
}
