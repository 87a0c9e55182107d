/*
 * Adds the hId, percent and tarBeId fields to the "coreMultiFlowModule" lookup before it runs;
 * beforeDatalookup leaves every other search unchanged, and this class adds no step after the
 * lookup.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.StParameter;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/MultiFlowSearchSlave")
@Local(SearchSlave.class)
public class MultiFlowSearchSlave extends SearchSlaveAdapter {
    public MultiFlowSearchSlave() {
    }

    public void beforeDatalookup(StParameter param) {
        String searchName = param.getStSearch();
        if (searchName.equals("coreMultiFlowModule")) {
            param.addExtraField("hId");
            param.addExtraField("percent");
            param.addExtraField("tarBeId");
        }

    }
}
