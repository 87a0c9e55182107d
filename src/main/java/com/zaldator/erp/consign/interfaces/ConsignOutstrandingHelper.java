/*
 * Supplies outstanding-quantity filters and footer lookup data for consignment sources.
 * getOutStandingSql builds a SQL predicate that calls the database function consign_calc_outstand
 * for each source row, and getOutStandingFormatCond wraps it with a "#lookupType#" placeholder as
 * the table prefix. getLookupData replaces the search result for three consignment footer lookup
 * types with rows loaded by ConsignQueryUtil.getConsFooter. The extra tables from that query are
 * stored as helper variables for later loading steps.
 */
package com.zaldator.erp.consign.interfaces;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.consign.bean.query.ConsignQueryUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.interfaces.ITradingHelper;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
import com.zaldator.erp.trdg.share.util.PapdUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ConsignOutstrandingHelper implements LoadDataHelper {

    @Override
    public String getOutStandingSql(String module, String sourceModule, String prefix, Long beId, Long tranId) {
        // Values are joined straight into the SQL text; with beId 5, module "inv", tranId 0 and
        // prefix "t" the result is "consign_calc_outstand(5, 'inv', 0, 'src', t.hId, t.proId,
        // t.lot) > 0". A null tranId becomes the word null.
        return "consign_calc_outstand(" + beId + ", '" + module + "', " + tranId + ", '" + sourceModule + "', " + prefix + ".hId, " + prefix + ".proId, "
               + prefix + ".lot) > 0";
    }

    @Override
    public FormatCond getOutStandingFormatCond(String module, String sourceModule, String keyLookupType, Long beId, Long tranId) {
        FormatCond cond = new FormatCond();
        cond.setCondString(
            getOutStandingSql(module, sourceModule, "#" + keyLookupType + "#", beId, tranId)
        );
        return cond;
    }
    
    @Override
    public SqlTable getLookupData(String keyLookupType, SqlTable searchTable, ITradingHelper helper) {
        // Null or empty search tables and any other lookup type are returned unchanged.
        if (searchTable != null && searchTable.size() > 0 && MacUtil.isIn(keyLookupType, new String[] {"consignCofooter", "consignCdnfooter", "consignCsrfooter"})) {
            return this.load_cons_footer(keyLookupType, searchTable, helper);
        }
        return searchTable;
    }

    private SqlTable load_cons_footer(String keyLookupType, SqlTable searchTable, ITradingHelper helper) {
        long beId = helper.getBeId();
        // The user id stays 0 when the context has no user.
        long uId = 0L;
        UserDto user = CawContext.getUser();
        if (user != null) {
            uId = user.getUid();
        }
        long tranId = helper.getMainData().getLong(1, "id");
        long cusId = helper.getMainData().getLong(1, "cusId");
        long curId = helper.getMainData().getLong(1, "curId");
        // The flag is inverted: a set "_loadOutQty" variable gives loadAll 0, and an unset one
        // gives 1.
        int loadAll = ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadOutQty")) ? 0 : 1;
        int loadGpCoData = ConvertLib.toBoolean(helper.getVariable("loadGpCoData")) ? 1 : 0;
        String tDate = DateLib.dateToString((Date) helper.getMainData().getValue(1, "tDate"));
        
        // The list holds footer rows at index 0, then discounts, remarks, main rows, lot numbers,
        // and process and material footers at indexes 1 to 6.
        List<SqlTable> myTables = ConsignQueryUtil.getConsFooter(beId, uId, keyLookupType, searchTable, cusId, curId, tDate, tranId, helper.getModule(), loadAll, loadGpCoData);
        if (myTables != null) {
            if (ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadDisc")))
                helper.setVariable("discTable", myTables.get(1));
            if (ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadRemarks"))) {
                helper.setVariable("remTable", myTables.get(2));
                // The remark table name defaults to "rem" and is replaced by the source module's
                // remTable parameter when that module defines one.
                helper.setVariable("remTableName", "rem");
                int rowIndex = ConvertLib.toInteger(helper.getVariable(helper.getFTName() + "_rowIndex"));
                String sourceType = helper.getMainFooter().getValueStr(rowIndex, "sourceType");
                if (!StringLib.isEmpty(sourceType) && CawGlobal.getModule(sourceType) != null) {
                    Module module = CawGlobal.getModule(sourceType);
                    if (module.getParam().containsKey("remTable")) {
                        helper.setVariable("remTableName", (Serializable) module.getParam().get("remTable"));
                    }
                }
            }
            helper.setVariable("mainTable", myTables.get(3));
            // Lot rows are recalculated with the document's quantity precision before they are
            // stored.
            SqlTable lotnoTable = TradeBeanUtil.reCalcLotnoInfo(myTables.get(4), helper.getQtyDecimal());
            helper.setVariable("lotnoTable", lotnoTable);
            
            // Process and material footers are stored only when this business entity uses papd and
            // the lookup is for delivery note lines.
            if (PapdUtil.enablePapd(beId) && MacUtil.isIn(keyLookupType, new String[] { "consignCdnfooter" })) {
                helper.setVariable("processFooter", myTables.get(5));
                helper.setVariable("matFooter", myTables.get(6));
            }
            return myTables.get(0);
        }
        // Returns null when the query gave no tables, so callers receive no footer rows.
        return null;
    }
}
