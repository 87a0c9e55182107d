/*
 * Search hook for this module's lookups. Before the "mfcexcel" lookup runs, it adds "fileId" and
 * "beList" as extra fields. Other keys pass through unchanged, and nothing happens after the
 * lookup.
 */
package com.zaldator.erp.mfc.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_mfc/MfcSearchSlave")
@Local(SearchSlave.class)
public class MfcSearchSlave extends SearchSlaveAdapter {

    @Override
    public void beforeDatalookup(StParameter stParameter) {
        String stSearch = stParameter.getStSearch();

        // Comparing against the constant means a null search key simply skips the block.
        if ("mfcexcel".equals(stSearch)) {
            stParameter.addExtraField("fileId");
            stParameter.addExtraField("beList");
        }
    }

    @Override
    public void afterDatalookup(SearchResult searchResult, StParameter stParameter) {

    }
}
