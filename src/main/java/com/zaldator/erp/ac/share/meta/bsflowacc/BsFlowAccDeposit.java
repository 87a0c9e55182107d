/*
 * Adds no members; only its type routes it to BsFlowAcc's deposit map.
 */
package com.zaldator.erp.ac.share.meta.bsflowacc;

public class BsFlowAccDeposit extends BsFlowAccSource {
	
	private static final long serialVersionUID = -8411261290753585787L;

}
