/*
 * Implements LoadDataHelper for trade documents, producing outstanding-quantity SQL and loading
 * lookup data into footer tables. getLookupData sends a non-empty search table, chosen by footer
 * name, to a sales, purchase or QC loader. Each loader reads header row 1 of the helper's main
 * data and asks TradeQueryUtil for a list of tables. It stores the secondary tables in the list as
 * helper variables such as mainTable, lotnoTable, discTable and remTable, then returns the first
 * table. Helper variables prefixed with the form name decide which of these tables are kept.
 */
package com.zaldator.erp.trdg.interfaces;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.interfaces.ITradingHelper;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
import com.zaldator.erp.trdg.share.util.OemIcsUtil;
import com.zaldator.erp.trdg.share.util.OutstandingUtil;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class TradeOutstrandingHelper implements LoadDataHelper {

    /**
     * Both slave methods pass their arguments unchanged to OutstandingUtil.
     */
    @Override
    public String getSlaveName(String m, String sourceModule) {
        return OutstandingUtil.getSlaveName(m, sourceModule);
    }

    @Override
    public String getSlaveOutStandingSql(boolean gpFull, String m, String sourceModule, SqlTable table, String hIds) {
        return OutstandingUtil.getSlaveOutStandingSql(gpFull, m, sourceModule, table, hIds);
    }

    /**
     * Builds a SQL predicate by string concatenation. Only m and sourceModule are quoted, and st
     * is used as a column alias, so with beId 5, m "so", tranId 9, sourceModule "qu" and st "t"
     * the result is calc_outstand(5, 'so', 9, 'qu', t.hId, t.proId, t.lot) > 0.
     */
    @Override
    public String getOutStandingSql(String m, String sourceModule, String st, Long beId, Long tranId) {
        String sql = "calc_outstand(" + beId + ", '" + m + "', " + tranId + ", '" + sourceModule + "', " + st + ".hId, " + st
                + ".proId, " + st + ".lot) > 0";
        return sql;
    }

    @Override
    public FormatCond getOutStandingFormatCond(String m, String sourceModule, String st, Long beId, Long tranId) {
        FormatCond formatCond = new FormatCond();
        // The alias from TradeUtil.getSrcSt is wrapped in # markers, so the condition reads
        // #alias#.hId, #alias#.proId and #alias#.lot.
        formatCond.setCondString(getOutStandingSql(m, sourceModule, "#" + TradeUtil.getSrcSt(st) + "#", beId, tranId));
        return formatCond;
    }

    @Override
    public SqlTable getLookupData(String st, SqlTable searchTable, ITradingHelper helper) {
        // The outer name list is exactly the union of the three inner lists, so any name that
        // passes it reaches one loader. The final return of the unchanged search table is reached
        // only for a null or empty table or an unlisted name. A loader can itself return null.
        if (searchTable != null && searchTable.size() > 0
                && MacUtil.isIn(st, "qufooter", "sofooter", "dnfooter", "sretfooter", "sifooter",
                "vqufooter", "pofooter", "anfooter", "pretfooter", "pifooter",
                "asifooter", "asofooter",
                "exstkfooter", "qcfooter", "qcfooter2", "defstkregfooter")) {

            if (MacUtil.isIn(st, "qufooter", "sofooter",
                    "dnfooter", "sretfooter", "sifooter")) {
                return load_sales_footer(st, searchTable, helper);
            } else if (MacUtil.isIn(st, "vqufooter", "pofooter",
                    "anfooter", "pretfooter", "pifooter")) {
                return load_purchase_footer(st, searchTable, helper);
            } else if (MacUtil.isIn(st, "asifooter", "asofooter",
                    "exstkfooter", "qcfooter", "qcfooter2", "defstkregfooter")) {
                return load_qc_footer(st, searchTable, helper);
            }
        }
        return searchTable;
    }

    /**
     * Runs TradeQueryUtil.getSalesFooter and unpacks its result by position: 0 is returned, 1
     * holds discounts, 2 remarks, 3 mainTable, 4 lot numbers, 5 and 6 process and material
     * footers, and 7 photos. Returns null when the query returns null.
     */
    private SqlTable load_sales_footer(String st, SqlTable searchTable, ITradingHelper helper) {
        long beId = helper.getBeId();
        // uId stays 0 when the context has no user.
        long uId = 0;
        UserDto user = CawContext.getUser();
        if (user != null) {
            uId = user.getUid();
        }

        SqlTable mainData = helper.getMainData();
        long tranId = mainData.getLong(1, "id");
        // The partner id comes from cusId, else asnRefId, else 0.
        long custId = mainData.isFieldExist("cusId") ?
                mainData.getLong(1, "cusId") :
                (mainData.isFieldExist("asnRefId") ?
                        mainData.getLong(1, "asnRefId") : 0L);
        long curId = mainData.getLong(1, "curId");
        int all;
        // all inverts the form's _loadOutQty flag, giving 0 when the flag is true and 1 otherwise.
        // gpFull maps loadGpCoData directly to 1 or 0.
        all = ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadOutQty")) ? 0 : 1;
        int gpFull;
        gpFull = ConvertLib.toBoolean(helper.getVariable("loadGpCoData")) ? 1 : 0;
        // The cast throws if the header's tDate value is not a java.util.Date. The date is passed
        // on as text.
        String tDate = DateLib.dateToString((java.util.Date) helper.getMainData().getValue(1, "tDate"));
        List<SqlTable> myTables = TradeQueryUtil.getSalesFooter(beId, uId, st, searchTable, custId, curId, tDate, tranId, helper.getModule(), all, gpFull);
        if (myTables != null) {
            // Discount and remark tables are stored only when the form's _loadDisc and
            // _loadRemarks flags are true. mainTable and lotnoTable are stored on every non-null
            // result.
            if (ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadDisc"))) {
                helper.setVariable("discTable", myTables.get(1));
            }
            if (ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadRemarks"))) {
                helper.setVariable("remTable", myTables.get(2));
                helper.setVariable("remTableName", "rem");

                // remTableName defaults to rem. If the main footer row at _rowIndex names a
                // registered sourceType module whose params contain remTable, that value replaces
                // the default.
                int index = ConvertLib.toInteger(helper.getVariable(helper.getFTName() + "_rowIndex"));
                SqlTable table = helper.getMainFooter();
                String sourceType = table.getValueStr(index, "sourceType");
                if (!StringLib.isEmpty(sourceType) && CawGlobal.getModule(sourceType) != null) {
                    Module module = CawGlobal.getModule(sourceType);
                    if (module.getParam().containsKey("remTable")) {
                        helper.setVariable("remTableName", (Serializable) module.getParam().get("remTable"));
                    }
                }
            }
            helper.setVariable("mainTable", myTables.get(3));
            helper.setVariable("lotnoTable", TradeBeanUtil.reCalcLotnoInfo(myTables.get(4), helper.getQtyDecimal(), helper.getDualQtyDecimal()));
            // Process and material footers at 5 and 6 are read for qufooter and sofooter when
            // OemIcsUtil enables them, and for dnfooter and sifooter when PapdUtil enables them.
            // The two name sets do not overlap, so at most one branch runs.
            if (OemIcsUtil.enableOemIcs(beId) && MacUtil.isIn(st, "qufooter", "sofooter")) {
                helper.setVariable("processFooter", myTables.get(5));
                helper.setVariable("matFooter", myTables.get(6));
            }
            if (PapdUtil.enablePapd(beId) && MacUtil.isIn(st, "dnfooter", "sifooter")) {
                helper.setVariable("processFooter", myTables.get(5));
                helper.setVariable("matFooter", myTables.get(6));
            }
            // For these two names the list must hold at least eight tables, or get(7) throws.
            if (MacUtil.isIn(st, "qufooter", "sofooter")) {
                helper.setVariable("photoFooter", myTables.get(7));
            }
            return myTables.get(0);
        }
        return null;
    }

    /**
     * Follows the same flow as the sales loader, but takes the vendor from the header and calls
     * getPurchaseFooter. Index 5 holds photos for pofooter, and for other names it holds an
     * optional remark table.
     */
    private SqlTable load_purchase_footer(String st, SqlTable searchTable, ITradingHelper helper) {
        long beId = helper.getBeId();
        long uId = 0;
        UserDto user = CawContext.getUser();
        if (user != null) {
            uId = user.getUid();
        }

        SqlTable mainData = helper.getMainData();
        long tranId = mainData.getLong(1, "id");
        // The partner id comes from venId, else asnRefId, else 0.
        long venId = mainData.isFieldExist("venId") ?
                mainData.getLong(1, "venId") :
                (mainData.isFieldExist("asnRefId") ?
                        mainData.getLong(1, "asnRefId") : 0L);
        long curId = mainData.getLong(1, "curId");
        int all;
        all = ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadOutQty")) ? 0 : 1;
        int gpFull = ConvertLib.toBoolean(helper.getVariable("loadGpCoData")) ? 1 : 0;
        String tDate = DateLib.dateToString((java.util.Date) helper.getMainData().getValue(1, "tDate"));
        List<SqlTable> myTables = TradeQueryUtil.getPurchaseFooter(beId, uId, st, searchTable, venId, curId, tDate, tranId, helper.getModule(), all, gpFull);
        if (myTables != null) {
            if (ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadDisc"))) {
                helper.setVariable("discTable", myTables.get(1));
            }
            if (ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadRemarks"))) {
                SqlTable remTable = myTables.get(2);
                helper.setVariable("remTable", remTable);
                helper.setVariable("remTableName", "rem");
                int index = ConvertLib.toInteger(helper.getVariable(helper.getFTName() + "_rowIndex"));
                SqlTable table = helper.getMainFooter();
                String sourceType = table.getValueStr(index, "sourceType");
                if (!StringLib.isEmpty(sourceType) && CawGlobal.getModule(sourceType) != null) {
                    Module module = CawGlobal.getModule(sourceType);
                    if (module.getParam().containsKey("remTable")) {
                        helper.setVariable("remTableName", (Serializable) module.getParam().get("remTable"));
                    }
                }
            }
            helper.setVariable("mainTable", myTables.get(3));
            helper.setVariable("lotnoTable", TradeBeanUtil.reCalcLotnoInfo(myTables.get(4), helper.getQtyDecimal(), helper.getDualQtyDecimal()));
            // For pofooter, index 5 is the photo footer. For other purchase names, a sixth table
            // is stored as poRemTable only when it exists and remarks are requested.
            if (MacUtil.isIn(st, "pofooter")) {
                helper.setVariable("photoFooter", myTables.get(5));
            } else {
                if (myTables.size() >= 6) {
                    if (ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadRemarks"))) {
                        helper.setVariable("poRemTable", myTables.get(5));
                    }
                }
            }
            return myTables.get(0);
        }
        return null;
    }

    /**
     * Uses a different layout from the other loaders: 0 is returned, 1 is mainTable, 2 lot
     * numbers, 3 remarks, 4 discounts and 5 a second remark table. No currency or gpFull value is
     * sent.
     */
    private SqlTable load_qc_footer(String st, SqlTable searchTable, ITradingHelper helper) {
        long beId = helper.getBeId();
        long uId = 0;
        UserDto user = CawContext.getUser();
        if (user != null) {
            uId = user.getUid();
        }
        long tranId = helper.getMainData().getLong(1, "id");

        // The reference comes from the first field present: asnRefId with its asnRefType, else
        // cusId tagged cus, else venId tagged ven. If none is present, the id is 0 and the type is
        // empty.
        long refId = 0;
        String refType = "";
        if (helper.getMainData().isFieldExist("asnRefId")) {
            refId = helper.getMainData().getLong(1, "asnRefId");
            refType = helper.getMainData().getValueStr(1, "asnRefType");
        } else if (helper.getMainData().isFieldExist("cusId")) {
            refId = helper.getMainData().getLong(1, "cusId");
            refType = "cus";
        } else if (helper.getMainData().isFieldExist("venId")) {
            refId = helper.getMainData().getLong(1, "venId");
            refType = "ven";
        }

        int all = ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadOutQty")) ? 0 : 1;
        String tDate = DateLib.dateToString((java.util.Date) helper.getMainData().getValue(1, "tDate"));

        List<SqlTable> myTables = TradeQueryUtil.getQcFooter(beId, uId, st, searchTable, tDate,
                refType, refId, tranId, helper.getModule(), all);
        if (myTables != null) {
            // mainTable comes from index 1 here, not 3. Lot numbers are set only when a third
            // table exists.
            helper.setVariable("mainTable", myTables.get(1));
            if (myTables.size() >= 3) {
                helper.setVariable("lotnoTable", TradeBeanUtil.reCalcLotnoInfo(myTables.get(2),
                        helper.getQtyDecimal(), helper.getDualQtyDecimal()));
            }
            // Remarks and discounts apply only to asifooter, asofooter, qcfooter and qcfooter2
            // with their flags on. exstkfooter and defstkregfooter get only the main and lot
            // tables.
            if (MacUtil.isIn(st, "asifooter", "asofooter", "qcfooter", "qcfooter2") &&
                    ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadRemarks"))) {
                SqlTable remTable = myTables.get(3);
                helper.setVariable("remTable", remTable);
                helper.setVariable("remTableName", "rem");
                // The remTableName column in row 1 of the remarks table overrides the rem default.
                if (remTable != null && remTable.size() > 0) {
                    if (remTable.isFieldExist("remTableName")) {
                        helper.setVariable("remTableName", remTable.getString(1, "remTableName"));
                    }
                }
                // A sixth table is first stored as poRemTable or soRemTable according to its
                // remTableName value, rempo or remso. For asifooter or asofooter it is then stored
                // again by footer name whatever that value is, even when the table is null or
                // empty.
                if (myTables.size() >= 6) {
                    SqlTable remTable6 = myTables.get(5);
                    if (remTable6 != null && remTable6.size() > 0) {
                        if (remTable6.isFieldExist("remTableName")) {
                            if ("rempo".equals(remTable6.getString(1, "remTableName"))) {
                                helper.setVariable("poRemTable", remTable6);
                            } else if ("remso".equals(remTable6.getString(1, "remTableName"))) {
                                helper.setVariable("soRemTable", remTable6);
                            }
                        }
                    }
                    if ("asifooter".equals(st)) {
                        helper.setVariable("poRemTable", remTable6);
                    } else if ("asofooter".equals(st)) {
                        helper.setVariable("soRemTable", remTable6);
                    }
                }
            }
            if (MacUtil.isIn(st, "asifooter", "asofooter", "qcfooter", "qcfooter2") &&
                    ConvertLib.toBoolean(helper.getVariable(helper.getFTName() + "_loadDisc"))) {
                // Reaching this line with discounts on requires at least five tables, or get(4)
                // throws.
                helper.setVariable("discTable", myTables.get(4));
            }
            return myTables.get(0);
        }
        return null;
    }

}
