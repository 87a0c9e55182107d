/*
 * Runs the shared prqResult source handling only when the bean module is po.
 */
package com.zaldator.erp.prq.bean.batchgen;

public class PoSourcePrqResultListener extends SourcePrqResultListener {

	private static final long serialVersionUID = 1L;

	@Override
	public String getSupportModule() {
		return "po";
	};

}
