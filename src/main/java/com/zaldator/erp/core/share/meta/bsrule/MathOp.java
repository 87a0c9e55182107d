/*
 * Lists five aggregate operations, named in lower case.
 */
package com.zaldator.erp.core.share.meta.bsrule;

public enum MathOp
{
	sum,
	avg,
	max,
	min,
	count
}
