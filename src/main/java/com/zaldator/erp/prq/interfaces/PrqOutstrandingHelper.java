/*
 * Builds the outstanding-quantity filter and loads footer lookup data for purchase requisitions in
 * the trading lookup flow. getOutStandingFormatCond wraps the predicate from getOutStandingSql,
 * and getLookupData sends non-empty "prqprfooter" searches to load_prq_footer, which gathers
 * header values and helper variables, queries footer tables, and keeps extra tables as helper
 * variables.
 */
package com.zaldator.erp.prq.interfaces;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.prq.bean.util.PrqQueryUtil;
import com.zaldator.erp.trdg.share.interfaces.ITradingHelper;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;

import java.util.Date;
import java.util.List;

public class PrqOutstrandingHelper  implements LoadDataHelper {

    /**
     * Arguments are concatenated as is, e.g. prefix "t" gives "calc_prq_outstand(5, 'mod', 9,
     * 'src', t.hId, t.proId, t.lot) > 0".
     */
    public String getOutStandingSql(String module, String sourceModule, String prefix, Long beId, Long tranId){

        String sql = "calc_prq_outstand"
                + "("+beId
                + ", '" + module + "'"
                + ", "+tranId
                + ", '" + sourceModule+"'"
                + ", " + prefix+ ".hId"
                + ", " + prefix + ".proId"
                + ", " + prefix + ".lot"
                + ") > 0";

        return sql;
    }

    @Override
    public FormatCond getOutStandingFormatCond(String module, String sourceModule, String keyLookupType, Long beId, Long tranId) {
        FormatCond cond = new FormatCond();
        // The prefix is the lookup type in hash marks, so columns read like "#prqprfooter#.hId".
        cond.setCondString(getOutStandingSql(module, sourceModule, "#" + keyLookupType + "#", beId, tranId));
        return cond;
    }

    @Override
    public SqlTable getLookupData(String keyLookupType, SqlTable searchTable, ITradingHelper helper) {
        // A null or empty table, or any other lookup type, returns searchTable unchanged.
        if (searchTable!=null &&
                searchTable.size() > 0 &&
                MacUtil.isIn(keyLookupType, "prqprfooter")
                ) {
            return load_prq_footer(keyLookupType, searchTable, helper);
        }
        return searchTable;
    }

    private SqlTable load_prq_footer(String keyLookupType, SqlTable searchTable, ITradingHelper helper) {
        long beId = helper.getBeId();
        // Stays 0 when the context has no user.
        long uId = 0;

        UserDto user = CawContext.getUser();
        if (user != null) {
            uId = user.getUid();
        }

        long tranId = helper.getMainData().getLong(1,"id");
        long venId = helper.getMainData().getLong(1,"venId");
        long curId = helper.getMainData().getLong(1,"curId");
        // Inverted: loadAll is 0 when the "_loadOutQty" variable is true and 1 otherwise.
        int loadAll = ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadOutQty")) ? 0 : 1;
        int loadGpCoData = ConvertLib.toBoolean(helper.getVariable("loadGpCoData")) ? 1 : 0;
        String tDate = DateLib.dateToString((Date)helper.getMainData().getValue(1,"tDate"));

        List<SqlTable> myTables = PrqQueryUtil.getPrqFooter(beId, uId, keyLookupType,  searchTable,venId, curId,tDate,tranId,helper.getModule(),loadAll,loadGpCoData);

        // The list must hold at least three tables: index 0 is returned, index 1 is stored only
        // when remarks are requested, and index 2 is always stored.
        if (myTables != null) {
            // load remark tables
            if (ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadRemarks"))){
                helper.setVariable("remTable",myTables.get(1));
            }
            helper.setVariable("mainTable",myTables.get(2));
            return myTables.get(0);
        }

        // Reached only when the query returns no list.
        return null;
    }

}
