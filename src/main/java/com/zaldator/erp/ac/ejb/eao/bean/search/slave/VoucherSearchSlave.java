/*
 * Adjusts the account lookups named accDF, accDFS, accDFE and allAccDf around their data lookup.
 * Before the lookup it requests the module and genModel columns. When a quick search string is
 * given and the search defines a module keyword, it also narrows the search to modules whose
 * display message contains that string. After the lookup it replaces each row's module code with
 * that module's display message.
 */
package com.zaldator.erp.ac.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.meta.search.UdfLookupInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_ac/VoucherSearchSlave")
@Local(SearchSlave.class)
public class VoucherSearchSlave extends SearchSlaveAdapter {

    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {

        String searchName = param.getStSearch();

        if (MacUtil.isIn(searchName, "accDF", "accDFS", "accDFE", "allAccDf")) {
            SqlTable myTable = result.getResultTable();
            // Rows are numbered from 1 to size; a row whose code maps to no module keeps its raw
            // code.
            for (int rec = 1; rec <= myTable.size(); rec++) {
                Module module = CawGlobal.getModule(myTable.getValueStr(rec, "module"));
                if (module != null)// module may be null
                    myTable.setValue(rec, "module", CawGlobal.getMess(module.getMess()));
            }
        }
    }

    @Override
    public void beforeDatalookup(StParameter param) {

        String searchName = param.getStSearch();

        if (MacUtil.isIn(searchName, "accDF", "accDFS", "accDFE", "allAccDf")) {
            param.addExtraField("module");
            param.addExtraField("genModel");
            // Upper-cased so the contains test below compares it case-insensitively against
            // upper-cased messages.
            String searchStr = ConvertLib.toString(param.getQuickSearchStr()).toUpperCase();

            if (!StringLib.isEmpty(searchStr)) {
                StSearchInfo myInfo = CawGlobal.getSearchInfo(searchName);

                if (myInfo != null) {
                    UdfLookupInfo udfLook = myInfo.getUdfLookup();
                    boolean searchModule = false;

                    if (udfLook != null) {
                        // Module filtering applies only when the search's user-defined lookup
                        // lists module as a search keyword.
                        if (udfLook.getUdfSearchKeyWord().containsKey("module")) {
                            searchModule = true;
                        }
                    }
                    if (searchModule) {
                        // Starts with an empty quoted literal so the in list stays valid SQL when
                        // no module matches. For example, if modules X and Y match, the list is
                        // '', 'X', 'Y'.
                        StringBuffer buf = new StringBuffer("''");
                        // Candidates come from the keys of moduleCache, and each key is looked up
                        // again to get its message.
                        List<Object> moduleList = CawCache.getCache("moduleCache").getKeys();

                        for (Object name : moduleList) {
                            String moduleName = ConvertLib.toString(name);
                            Module module = CawGlobal.getModule(moduleName);
                            if (module != null) {// module may be null
                                if (CawGlobal.getMess(module.getMess()).toUpperCase().contains(searchStr))
                                    buf.append(", '" + moduleName + "'");
                            }
                        }

                        // The condition refers to the table alias a and is handed to the parameter
                        // as its user-defined search condition.
                        String udfStr = " a.module in (" + buf.toString() + ") ";
                        param.setUdfSearchCondStr(udfStr);
                    }
                }
            }
        }
    }
}
