/*
 * Adds the linked opportunity field to the results of sales-action searches. It does this by
 * adding to the StParameter before the lookup runs.
 */
package com.zaldator.erp.crm.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.StParameter;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_crm/SalesActionSearchSlave")
@Local(SearchSlave.class)
public class SalesActionSearchSlave extends SearchSlaveAdapter {
    public void beforeDatalookup(StParameter param) {
        // Only the crmSalesAction search type is changed.
        if (param.getStSearch().equals("crmSalesAction")) {
            param.addExtraField("crmSalesAction.opp");
        }
    }
}
