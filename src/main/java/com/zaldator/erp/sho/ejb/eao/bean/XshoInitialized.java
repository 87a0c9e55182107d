/*
 * Implements the ERP server start-up callback with an empty body, so nothing runs here.
 */
package com.zaldator.erp.sho.ejb.eao.bean;

import com.zaldator.erp.core.share.interfaces.ErpServerInitialized;

public class XshoInitialized implements ErpServerInitialized  {

	@Override
	public void contextInitialized() {
	}

}
