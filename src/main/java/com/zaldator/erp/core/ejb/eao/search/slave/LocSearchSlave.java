/*
 * Adds location-type fields to the location lookups before they run, and leaves their results as
 * the lookup returns them.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/LocSearchSlave")
@Local({SearchSlave.class})
public class LocSearchSlave extends SearchSlaveAdapter {
    public void afterDatalookup(SearchResult result, StParameter param) {
    }

    public void beforeDatalookup(StParameter param) {
        String searchName = param.getStSearch();
        // "approvedLoc" and "loc" ask for the same two fields: locTypeId and a dotted path through
        // it to the loctype's calcCost; "loctype" searches that table itself, so it needs only its
        // own calcCost.
        if (searchName.equals("approvedLoc")) {
            param.addExtraField("locTypeId");
            param.addExtraField("loc.locTypeId.loctype.calcCost");
        } else if (searchName.equals("loc")) {
            param.addExtraField("locTypeId");
            param.addExtraField("loc.locTypeId.loctype.calcCost");
        } else if (searchName.equals("loctype")) {
            param.addExtraField("calcCost");
        }

    }
}
