/*
 * Supplies consignment schedule lookups with an outstanding-quantity SQL predicate. For the
 * consignCdnfooter lookup, it replaces the searched rows with the footer table fetched through
 * ConsignvehdQueryUtil.
 */
package com.zaldator.erp.consignvehd.interfaces;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.consignvehd.bean.query.ConsignvehdQueryUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.ITradingHelper;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;

import java.util.List;

public class ConsignvehdOutstrandingHelper implements LoadDataHelper {
    /**
     * For example, beId 5, tranId 9, sourceModule consignCdn and prefix ft give
     * consignvehd_calc_outstand(5, 'module', 9, 'consignCdn', ft.hId, ft.proId, ft.lot) > 0, with
     * module inserted as given.
     */
    public String getOutStandingSql(String module, String sourceModule, String prefix, Long beId, Long tranId) {
        return "consignvehd_calc_outstand(" + beId + ", '" + module + "', " + tranId + ", '" + sourceModule + "', " + prefix + ".hId, " + prefix + ".proId, " + prefix + ".lot) > 0";
    }

    public FormatCond getOutStandingFormatCond(String module, String sourceModule, String keyLookupType, Long beId, Long tranId) {
        StSearchInfo stSearch = CawGlobal.getSearchInfo(keyLookupType);
        String st = stSearch.getSrcSt();
        FormatCond cond = new FormatCond();
        // The #st# prefix makes hId, proId and lot come from the lookup's source table.
        cond.setCondString(getOutStandingSql(module, sourceModule, "#" + st + "#", beId, tranId));
        return cond;
    }

    public SqlTable getLookupData(String keyLookupType, SqlTable searchTable, ITradingHelper helper) {
        // A null or empty table, or any other lookup type, is returned exactly as given.
        if (searchTable != null && searchTable.size() > 0) {
            if (MacUtil.isIn(keyLookupType, new String[]{"consignCdnfooter"})) {
                return this.load_vds_footer(keyLookupType, searchTable, helper);
            }
        }
        return searchTable;
    }

    private SqlTable load_vds_footer(String keyLookupType, SqlTable searchTable, ITradingHelper helper) {
        long beId = helper.getBeId();
        // uId stays 0 when the context has no user.
        long uId = 0L;
        UserDto user = CawContext.getUser();
        if (user != null) {
            uId = user.getUid();
        }
        long vdsId = helper.getMainData().getLong(1, "id");
        // 0 loads outstanding quantities only, 1 loads all
        int loadAll = ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadOutQty")) ? 0 : 1;
        // The module is passed as tranType; a null list gives null, otherwise only the first table
        // is returned.
        List<SqlTable> myTables = ConsignvehdQueryUtil.getConsignvdsFooter(beId, uId, keyLookupType, searchTable, helper.getModule(), vdsId, loadAll);
        if (myTables != null) {
            return myTables.get(0);
        }
        return null;
    }
}
