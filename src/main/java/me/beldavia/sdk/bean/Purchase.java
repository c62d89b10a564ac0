/*
 * Plain data holder with a getter and setter per field and no checks or derived values. Unset ints
 * and payTime read 0, and unset strings read null.
 */
package me.beldavia.sdk.bean;

/**
 * One mcoin purchase: a record, or the outcome of a purchase call with its status code.
 */
public class Purchase {

	/**
	 * Set only for a bean that reports a purchase call's outcome; for a plain record it remains 0
	 * unless set.
	 */
	private int statusCode;
	private String orderId;
	private String itemId;
	private String itemName;
	private int money;
	private long payTime;

	public int getStatusCode() { return statusCode; }
	public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
	public String getOrderId() { return orderId; }
	public void setOrderId(String orderId) { this.orderId = orderId; }
	public String getItemId() { return itemId; }
	public void setItemId(String itemId) { this.itemId = itemId; }
	public String getItemName() { return itemName; }
	public void setItemName(String itemName) { this.itemName = itemName; }
	public int getMoney() { return money; }
	public void setMoney(int money) { this.money = money; }
	public long getPayTime() { return payTime; }
	public void setPayTime(long payTime) { this.payTime = payTime; }
}
