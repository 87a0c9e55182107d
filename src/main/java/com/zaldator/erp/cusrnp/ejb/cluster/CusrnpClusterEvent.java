/*
 * Constant holder: CUSRNPUSER is a fixed string key, defined once so every caller uses the same
 * value.
 */
package com.zaldator.erp.cusrnp.ejb.cluster;

public class CusrnpClusterEvent {
	
	public static final String CUSRNPUSER = "cusrnpUser";
}
