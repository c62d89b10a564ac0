/*
 * Pairs one page of purchase records with the total page count. The list is stored as passed and
 * is null until set.
 */
package me.beldavia.sdk.bean;

import java.util.List;

/**
 * One page of purchase records.
 */
public class PurchaseList {

	private int totalPage;
	private List<Purchase> purchaseList;

	public int getTotalPage() { return totalPage; }
	public void setTotalPage(int totalPage) { this.totalPage = totalPage; }
	public List<Purchase> getPurchaseList() { return purchaseList; }
	public void setPurchaseList(List<Purchase> purchaseList) { this.purchaseList = purchaseList; }
}
