/*
 * Local contract returning a tax code's rate as of a given date.
 */
package com.zaldator.erp.vat.share.interfaces.local;

import java.util.Date;

public interface TaxCodeLocal {

	public double getTaxRate(Long taxCodeId, Date taxValueDate);
}
