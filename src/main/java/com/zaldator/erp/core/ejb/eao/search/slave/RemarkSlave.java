/*
 * Adds the desc field to the lookups of the seven searches pTerm, tTerm, rem, lTime, packing,
 * shipMark and statement; any other search is left as it is.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.util.MacUtil;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/RemarkSlave")
@Local(SearchSlave.class)
public class RemarkSlave extends SearchSlaveAdapter {
    public RemarkSlave() {
    }

    public void beforeDatalookup(StParameter param) {
        if (MacUtil.isIn(param.getStSearch(), new String[]{"pTerm", "tTerm", "rem", "lTime", "packing", "shipMark", "statement"})) {
            param.addExtraField("desc");
        }

    }
}
