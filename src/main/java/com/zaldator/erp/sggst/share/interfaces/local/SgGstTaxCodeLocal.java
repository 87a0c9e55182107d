/*
 * Declares one lookup resolving a tax code id from two ids and a date.
 */
package com.zaldator.erp.sggst.share.interfaces.local;

import java.util.Date;

public interface SgGstTaxCodeLocal {
    Long getTaxCodeId(long baseEntityId, long supId, Date transactionDate);
}
