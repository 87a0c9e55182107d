/*
 * Adds no members; only its type routes it to BsFlowAcc's utilised map.
 */
package com.zaldator.erp.ac.share.meta.bsflowacc;

public class BsFlowAccDepUtilised extends BsFlowAccSource {
	
	private static final long serialVersionUID = -5374782622302577580L;

}
