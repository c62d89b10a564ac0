/*
 * Plain bean for a recharge record, with a getter and setter per field and no checks. The coin
 * counts mcoins, extraMcoins and moreMcoins are stored separately, and nothing here adds them up
 * or relates them to amount or currency.
 */
package me.beldavia.sdk.bean;

/**
 * One recharge record.
 */
public class Recharge {

	private String orderId;
	private int payType;
	private String currency;
	private int amount;
	private int mcoins;
	private int extraMcoins;
	private int moreMcoins;
	private long payTime;
	private String title;

	public String getOrderId() { return orderId; }
	public void setOrderId(String orderId) { this.orderId = orderId; }
	public int getPayType() { return payType; }
	public void setPayType(int payType) { this.payType = payType; }
	public String getCurrency() { return currency; }
	public void setCurrency(String currency) { this.currency = currency; }
	public int getAmount() { return amount; }
	public void setAmount(int amount) { this.amount = amount; }
	public int getMcoins() { return mcoins; }
	public void setMcoins(int mcoins) { this.mcoins = mcoins; }
	public int getExtraMcoins() { return extraMcoins; }
	public void setExtraMcoins(int extraMcoins) { this.extraMcoins = extraMcoins; }
	public int getMoreMcoins() { return moreMcoins; }
	public void setMoreMcoins(int moreMcoins) { this.moreMcoins = moreMcoins; }
	public long getPayTime() { return payTime; }
	public void setPayTime(long payTime) { this.payTime = payTime; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
}
