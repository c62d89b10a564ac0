/*
 * Pairs one page of recharge records with the total page count. The list is stored as passed and
 * is null until set.
 */
package me.beldavia.sdk.bean;

import java.util.List;

/**
 * One page of recharge records.
 */
public class RechargeList {

	private int totalPage;
	private List<Recharge> rechargeList;

	public int getTotalPage() { return totalPage; }
	public void setTotalPage(int totalPage) { this.totalPage = totalPage; }
	public List<Recharge> getRechargeList() { return rechargeList; }
	public void setRechargeList(List<Recharge> rechargeList) { this.rechargeList = rechargeList; }
}
