/*
 * Declares lookups for three lists of tax code ids and one per-entity account id.
 */
package com.zaldator.erp.sggst.share.interfaces.local;

import java.util.List;

public interface SgGstCommonLocal {
    List<Long> getRcTaxCodeIds();

    List<Long> getCaTaxCodeIds();

    List<Long> getOvrrTaxCodeIds();

    Long getGstOutputTaxAccId(Long beId);
}
