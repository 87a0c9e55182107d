/*
 * Serves as the outstanding-data and lookup helper for the trading framework: slave-table names
 * and slave outstanding SQL are delegated to VehdOutstandingUtil, while the outstanding filter is
 * built here as a call to the database function calc_outstand_vds. Footer lookups of four specific
 * types are rebuilt through VdsBeanUtil.getVdsFooter; all other lookups pass through unchanged.
 */
package com.zaldator.erp.vehd.interfaces;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.ITradingHelper;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
import com.zaldator.erp.vehd.bean.query.VdsBeanUtil;
import com.zaldator.erp.vehd.share.util.VehdOutstandingUtil;

import java.util.List;

public class VdsDataHelper implements LoadDataHelper {

    @Override
    public String getSlaveName(String module, String sourceModule) {
        return VehdOutstandingUtil.getSlaveName(module, sourceModule);
    }

    @Override
    public String getSlaveOutStandingSql(boolean loadGpCoData, String module, String sourceModule, SqlTable mainTable, String sourceIds) {
        return VehdOutstandingUtil.getSlaveOutStandingSql(loadGpCoData, module, sourceModule, mainTable, sourceIds);
    }

    public String getOutStandingSql(String module, String sourceModule, String prefix, Long beId, Long tranId) {
        // Values are concatenated straight into SQL, with module and sourceModule quoted and
        // prefix used as a table alias; prefix "t" yields "t.hId, t.proId, t.lot", and a row
        // qualifies only when the function returns more than zero.
        return "calc_outstand_vds("+beId+", '"+module+"', "+tranId+", '"+sourceModule+"', "+prefix+".hId, "+prefix+".proId, "+prefix+".lot) > 0";
    }

    @Override
    public FormatCond getOutStandingFormatCond(String module, String sourceModule, String keyLookupType, Long beId, Long tranId) {
        StSearchInfo stSearch = CawGlobal.getSearchInfo(keyLookupType);
        String st = stSearch.getSrcSt();
        FormatCond cond = new FormatCond();
        // The source table from the lookup's search info is wrapped in # markers and passed as the
        // column prefix.
        cond.setCondString(getOutStandingSql(module, sourceModule, "#"+st+"#", beId, tranId));

        return cond;
    }

    @Override
    public SqlTable getLookupData(String keyLookupType, SqlTable searchTable, ITradingHelper helper) {
        // Null or empty tables, and any other lookup type, are returned as given.
        if(searchTable != null && searchTable.size() > 0) {
            if(MacUtil.isIn(keyLookupType, new String[]{"sofooter", "dnfooter", "vdsSifooter", "vdsMovefooter"})) {
                return load_vds_footer(keyLookupType, searchTable, helper);
            }
        }
        return searchTable;
    }

    private SqlTable load_vds_footer(String keyLookupType, SqlTable searchTable, ITradingHelper helper) {
        long beId = helper.getBeId();
        // With no user in the context, uId stays 0.
        long uId = 0;
        UserDto user = CawContext.getUser();
        if(user != null) {
            uId = user.getUid();
        }

        long vdsId = helper.getMainData().getLong(1, "id");
        // The flag is inverted: when the variable named by the FT name plus "_loadOutQty" is true,
        // loadAll is 0; otherwise it is 1.
        int loadAll = ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadOutQty")) ? 0 : 1;
        List<SqlTable> myTables = VdsBeanUtil.getVdsFooter(beId, uId, keyLookupType, searchTable,  "vds", vdsId, loadAll);
        // Only the first returned table is used, and null is returned when the list is null.
        if(myTables != null) {
            return myTables.get(0);
        }

        return null;
    }

}
