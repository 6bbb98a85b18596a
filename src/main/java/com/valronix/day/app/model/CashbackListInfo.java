/*
 * Mutable record for one cashback request; uid starts at zero and the text fields start as empty
 * strings.
 */
package com.valronix.day.app.model;

public class CashbackListInfo {
	public int uid = 0;
	public String req_account = "";
	public String req_money = "";
	public String deposit_money = "";
	public String req_date = "";
	public String deposit_date = "";
	public String status = "";
}
