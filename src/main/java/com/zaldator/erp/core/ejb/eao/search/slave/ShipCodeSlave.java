/*
 * Adds fields to the ship code lookups and, for "v_shipcode", labels each row with its module's
 * message text. afterDatalookup reads the module column that beforeDatalookup requests, so both
 * hooks must apply to that search. "salesShipCode" gets only the email field.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(
        name = "ce01_core/ShipCodeSlave"
)
@Local({SearchSlave.class})
public class ShipCodeSlave extends SearchSlaveAdapter {
    public ShipCodeSlave() {
    }

    public void afterDatalookup(SearchResult result, StParameter param) {
        String stSearch = param.getStSearch();
        if (stSearch.equals("v_shipcode")) {
            SqlTable data = result.getResultTable();
            // moduleMess starts as a copy of the module code, so a row whose code names no known
            // module keeps the raw code as its label.
            data.addDupCol("module", "moduleMess");

            // Rows are numbered from 1 to size inclusive.
            for(int rec = 1; rec <= data.size(); ++rec) {
                Module codeModule = CawGlobal.getModule(data.getValueStr(rec, "module"));
                if (codeModule != null) {
                    data.setValue(rec, "moduleMess", CawGlobal.getMess(codeModule.getMess()));
                }
            }
        }

    }

    public void beforeDatalookup(StParameter param) {
        if (param.getStSearch().equals("v_shipcode")) {
            param.addExtraField("module");
            param.addExtraField("shipId");
            param.addExtraField("hId");
            param.addExtraField("email");
        } else if (param.getStSearch().equals("salesShipCode")) {
            param.addExtraField("email");
        }

    }
}
