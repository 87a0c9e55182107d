/*
 * Checks trading documents for negative stock and builds the SQL that posts their stock movements.
 * negativeStockChk reads the module's inc/dec inventory configuration rows and pairs the
 * document's current lot rows with its saved rows (on delete, the saved rows stand against empty
 * current rows). It hands them to efe_check_ophy, which loads running day balances through
 * reGenStockTable, adds the current quantities, backs out the saved ones and returns the lots that
 * go below zero as a TTLQTY table, or a CheckMsg when a lookup fails. upallstk turns the same
 * configuration into delete and multi-row insert statements for allstock, stockmovement and
 * promovement. The remaining methods build those statements, evaluate unit-cost and condition
 * formulas, load indexed master data and compute lot availability from assignlotno3.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.bean.general.entity.EntityCalcLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.ejb.udffn.FormulaLib;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.BsRuleUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.ejb.util.shopserver.ShopServerUtil;
import com.zaldator.erp.trdg.share.entity.NegativeStockInfo;
import com.zaldator.erp.trdg.share.interfaces.UpStkHelper;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.shopserver.ShopServerInfo;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has only static methods and no state, so every call works on the tables passed in. The
 * Object-returning methods give either a result (a table or a list of SQL strings) or a CheckMsg,
 * and callers must tell them apart with instanceof, as negativeStockChk does. Table rows are
 * addressed from 1 throughout.
 */
public class StockCheckerUtil {
    /**
     * Passes null for the shop-server data, so reGenStockTable reads balances only through the
     * local stored procedure and not from the head-office server.
     */
    public static Object efe_check_ophy(String tranType, long tranId, String beIdS, String tDate, String condFormula, String mainTableName, String footerTableName, SqlTable mainTable, SqlTable mainFooter,
                                        SqlTable lotnoTable, SqlTable v_mainTable, SqlTable v_mainFooter, SqlTable v_lotnoTable, boolean isPositive, int stock_in_out, String proField, String locField, String footerQtyField, String lotnoField,
                                        String qtyField, String unitField, boolean required) {
        return efe_check_ophy(tranType, tranId, beIdS, tDate, condFormula, mainTableName, footerTableName, mainTable, mainFooter, lotnoTable, v_mainTable, v_mainFooter, v_lotnoTable, isPositive, stock_in_out, proField, locField, footerQtyField, lotnoField, qtyField, unitField, required, null);
    }

    /**
     * Prepares what the core check needs and delegates to the single-unit overload. It returns an
     * empty TTLQTY table when there is nothing to check, a CheckMsg when master data cannot be
     * loaded, and otherwise whatever the core overload returns. Balances and master data are
     * loaded for the union of lot keys on the current and the saved side, so lots that an edit
     * removes are still found in the indexes.
     */
    public static Object efe_check_ophy(String tranType, long tranId, String beIdS, String tDate, String condFormula, String mainTableName, String footerTableName, SqlTable mainTable, SqlTable mainFooter,
                                        SqlTable lotnoTable, SqlTable v_mainTable, SqlTable v_mainFooter, SqlTable v_lotnoTable, boolean isPositive, int stock_in_out, String proField, String locField, String footerQtyField, String lotnoField,
                                        String qtyField, String unitField, boolean required, ShopServerInfo ssInfo) {
        // Created first so both early exits return a table with the full result schema; an empty
        // TTLQTY means no shortage.
        SqlTable TTLQTY = initTTLQTYTable();
        // Nothing to compare when either side is missing or both hold no lot rows. One empty side
        // is normal: a new document has no saved rows and a delete has no current rows.
        if (lotnoTable == null || v_lotnoTable == null || (lotnoTable.size() == 0 && v_lotnoTable.size() == 0))
            return TTLQTY;
        Long beId = ConvertLib.toLong(beIdS);
        // A check that is not required still returns a valid empty table, so the caller treats it
        // as passing.
        if (!required)
            return TTLQTY;

        // Defaults when the business entity has no trading settings: the total balance is checked
        // and the approved-only balance is not.
        boolean chkNSAllStk = true;
        boolean chkNSApvStkOnly = false;
        SqlTable tradingSetting = TradeUtil.getTradingSettingData(beId);
        if (tradingSetting != null && tradingSetting.size() > 0) {
            chkNSAllStk = tradingSetting.getBoolean(1, "chkNSAllStk");
            chkNSApvStkOnly = tradingSetting.getBoolean(1, "chkNSApvStkOnly");
        }
        // Only product, location and lot columns are kept, so the two sides can be stacked and
        // reduced to distinct keys; a key present on either side gets its balances loaded.
        SqlTable LOTUSED = SqlTableLib.subSelect(lotnoTable, Arrays.asList(proField, locField, lotnoField));
        SqlTable V_LOTUSED = SqlTableLib.subSelect(v_lotnoTable, Arrays.asList(proField, locField, lotnoField));
        SqlTable TEMP = MacSqlTableLib.joinDbf(new SqlTable[]{LOTUSED, V_LOTUSED});
        SqlTable disTEMP = MacSqlTableLib.selectDistinctTable(TEMP, new String[]{proField, locField, lotnoField});

        // Loads dated running balances for every distinct key, locally or from the head-office
        // server when ssInfo is given; the core overload later splits these rows at the document
        // date.
        SqlTable PROSTKLIST = reGenStockTable(ssInfo, tranType, tranId, beIdS, disTEMP, tDate, proField, locField, lotnoField);

        // The key columns are renamed to proId, locId and lotNoId for the procedure. Its result
        // sets are read by position as product, price, location and lot-cost tables, so their
        // order must not change. A null result stops the check with a message rather than a table.
        List<SqlTable> fmData = loadProPriceLocLotno(MacXMLUtil.buildXmlString(disTEMP, new String[]{proField, locField, lotnoField}, new String[]{"proId", "locId", "lotNoId"}));
        if (fmData == null) {
            CheckMsg msg = CheckMsgLib.createMsg(TrdgError.STKCHK_FM, "ce01_trdg.stockCheck");
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.stockCheck"));
            return msg;
        }

        SqlTable pro = fmData.get(0);
        SqlTable price = fmData.get(1);
        SqlTable loc = fmData.get(2);
        SqlTable lotcost = fmData.get(3);
        // Price rows are keyed by product and priceId, while lookups pass a product and a unit id,
        // so priceId is matched against unit ids. ratioN and ratioD on the found row convert that
        // unit's quantities to base units.
        ITableStaticIndex priceIndex = new TableStaticIndexAdapter(price) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "priceId");
            }
        };
        priceIndex.action();

        // Decimal places for every quantity rounding below, so that sums compare exactly against
        // zero.
        int qtyDeci = TradeUtil.getCalcQtyDecimal(beId);
        return efe_check_ophy(required, chkNSAllStk, chkNSApvStkOnly, beId, tranType, tranId, tDate, condFormula, mainTableName, footerTableName, mainTable, mainFooter, lotnoTable, v_mainTable, v_mainFooter, v_lotnoTable, isPositive, stock_in_out, proField, locField, footerQtyField, lotnoField, qtyField, unitField, TTLQTY, PROSTKLIST, pro, price, priceIndex, loc, lotcost, qtyDeci);
    }

    /**
     * Single-unit entry: isDualUnit is false, so every inventory product is checked and the
     * dual-unit filters never exclude anything.
     */
    public static Object efe_check_ophy(boolean required, boolean chkNSAllStk, boolean chkNSApvStkOnly, long beId, String tranType, long tranId, String tDate, String condFormula, String mainTableName, String footerTableName,
                                        SqlTable mainTable, SqlTable mainFooter, SqlTable lotnoTable, SqlTable v_mainTable, SqlTable v_mainFooter, SqlTable v_lotnoTable, boolean isPositive, int stock_in_out, String proField, String locField, String footerQtyField, String lotnoField, String qtyField,
                                        String unitField, SqlTable TTLQTY, SqlTable PROSTKLIST, SqlTable pro, SqlTable price, ITableStaticIndex priceIndex, SqlTable loc, SqlTable lotcost, int qtyDeci) {
        return efe_check_ophy(required, chkNSAllStk, chkNSApvStkOnly, false, beId, tranType, tranId, tDate, condFormula, mainTableName, footerTableName, mainTable, mainFooter, lotnoTable, v_mainTable, v_mainFooter, v_lotnoTable, isPositive, stock_in_out, proField, locField,
                footerQtyField, lotnoField, qtyField, unitField, TTLQTY, PROSTKLIST, pro, price, priceIndex, loc, lotcost, qtyDeci);
    }

    /**
     * Works out which product, location and lot balances would go negative. PROSTKLIST is first
     * rewritten into STKLIST, which has a row at the document date for every key. Each current lot
     * quantity is added to all rows of its key dated on or after tDate, and each saved lot
     * quantity is subtracted from rows on or after the saved document's date. Rows whose total
     * (bal) or approved (bal_a) balance then falls below zero, as the two flags select, are copied
     * into TTLQTY, enriched with codes and cut to one row per key. A missing product, location or
     * price returns a CheckMsg instead.
     */
    public static Object efe_check_ophy(boolean required, boolean chkNSAllStk, boolean chkNSApvStkOnly, boolean isDualUnit, long beId, String tranType, long tranId, String tDate, String condFormula, String mainTableName, String footerTableName, SqlTable mainTable, SqlTable mainFooter,
                                        SqlTable lotnoTable, SqlTable v_mainTable, SqlTable v_mainFooter, SqlTable v_lotnoTable, boolean isPositive, int stock_in_out, String proField, String locField, String footerQtyField, String lotnoField, String qtyField,
                                        String unitField, SqlTable TTLQTY, SqlTable PROSTKLIST, SqlTable pro, SqlTable price, ITableStaticIndex priceIndex, SqlTable loc, SqlTable lotcost, int qtyDeci) {
        // Each static index is built once by action() and does not see rows added later; that is
        // why the STKLIST index is rebuilt whenever a row is added to STKLIST.
        ITableStaticIndex proIndex = new TableStaticIndexAdapter(pro) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "proId");
            }
        };
        proIndex.action();

        ITableStaticIndex locIndex = new TableStaticIndexAdapter(loc) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "locId");
            }
        };
        locIndex.action();

        ITableStaticIndex lotcostIndex = new TableStaticIndexAdapter(lotcost) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "lotNoId");
            }
        };
        lotcostIndex.action();

        // The two lot-table indexes are keyed by the lot field value and are used only at the end,
        // to copy lotnoLot into TTLQTY.
        ITableStaticIndex lotnoTableIndex = new TableStaticIndexAdapter(lotnoTable) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, lotnoField);
            }
        };
        lotnoTableIndex.action();

        ITableStaticIndex v_lotnoTableIndex = new TableStaticIndexAdapter(v_lotnoTable) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, lotnoField);
            }
        };
        v_lotnoTableIndex.action();
        // Same columns as PROSTKLIST but no rows. It first receives a synthetic row at tDate for
        // each key that lacks one, then all loaded rows.
        SqlTable STKLIST = PROSTKLIST.genEmptyTable();

        // State carried across the scan: the current key, whether a row dated exactly tDate was
        // seen, the figures of the latest row before tDate, and skip, which stops reading a key's
        // rows once tDate is reached or passed.
        String proId = "";
        String lotno = "";
        String locId = "";
        boolean dateFound = false;
        double qty = 0;
        double bal = 0;
        double bal_a = 0;
        double neg_na = 0;
        boolean skip = false;
        // Relies on PROSTKLIST rows of one key being contiguous and in ascending date order: the
        // scan keeps the last earlier row's figures and stops at the first row on or after tDate.
        for (int i = 1; i <= PROSTKLIST.size(); i++) {
            // On a key change the previous key is closed. If it had no row at tDate, a row dated
            // tDate is added with the figures of its latest earlier row, and the orig columns are
            // frozen to the same values for reporting. Example: rows dated 05, 08 and 12 with bal
            // 10, 7 and 4 and a tDate of 10 add a row dated 10 with bal and origBal 7.
            if (!proId.equals(PROSTKLIST.getValueStr(i, "proId")) || !lotno.equals(PROSTKLIST.getValueStr(i, "lotno")) || !locId.equals(PROSTKLIST.getValueStr(i, "locId"))) {
                if (!dateFound && !proId.isEmpty()) {
                    int rec = STKLIST.addRow();
                    STKLIST.setValue(rec, "proId", proId);
                    STKLIST.setValue(rec, "lotno", lotno);
                    STKLIST.setValue(rec, "locId", locId);
                    STKLIST.setValue(rec, "tDate", tDate);
                    STKLIST.setValue(rec, "qty", qty);
                    STKLIST.setValue(rec, "bal", bal);
                    STKLIST.setValue(rec, "origBal", bal);
                    STKLIST.setValue(rec, "bal_a", bal_a);
                    STKLIST.setValue(rec, "origBal_a", bal_a);
                    STKLIST.setValue(rec, "neg_na", neg_na);
                    STKLIST.setValue(rec, "origNeg_na", neg_na);
                    qty = 0;
                    bal = 0;
                    bal_a = 0;
                    neg_na = 0;
                }
                // The key starts empty, so the first row never closes a key; the proId.isEmpty()
                // test above guards that case.
                proId = PROSTKLIST.getValueStr(i, "proId");
                lotno = PROSTKLIST.getValueStr(i, "lotno");
                locId = PROSTKLIST.getValueStr(i, "locId");
                dateFound = false;
                skip = false;
            }
            if (!skip) {
                // Dates are compared as strings, so PROSTKLIST values and tDate must share one
                // sortable format for compareTo to order them by time.
                if (PROSTKLIST.getValueStr(i, "tDate").equals(tDate)) {
                    dateFound = true;
                    skip = true;
                } else if (PROSTKLIST.getValueStr(i, "tDate").compareTo(tDate) > 0) {
                    skip = true;
                } else {
                    qty = PROSTKLIST.getDouble(i, "qty");
                    bal = PROSTKLIST.getDouble(i, "bal");
                    bal_a = PROSTKLIST.getDouble(i, "bal_a");
                    neg_na = PROSTKLIST.getDouble(i, "neg_na");
                }
            }
        }
        // Closes the last key, which the loop never reaches a key change for.
        if (!dateFound && !proId.equals("")) {
            int rec = STKLIST.addRow();
            STKLIST.setValue(rec, "proId", proId);
            STKLIST.setValue(rec, "lotno", lotno);
            STKLIST.setValue(rec, "locId", locId);
            STKLIST.setValue(rec, "tDate", tDate);
            STKLIST.setValue(rec, "qty", qty);
            STKLIST.setValue(rec, "bal", bal);
            STKLIST.setValue(rec, "origBal", bal);
            STKLIST.setValue(rec, "bal_a", bal_a);
            STKLIST.setValue(rec, "origBal_a", bal_a);
            STKLIST.setValue(rec, "neg_na", neg_na);
            STKLIST.setValue(rec, "origNeg_na", neg_na);
        }
        // Appends every loaded row after the synthetic ones. The whole table is then reordered by
        // product, date, location and lot; the updates below reach rows only through the key
        // index.
        ITableAppend append = new TableAppendAuto(STKLIST, PROSTKLIST) {
        };
        append.action();
        MacSqlTableLib.changeOrder(STKLIST, new String[]{"proId", "tDate", "locId", "lotno"}, true);

        // Finds all dated rows of one product, location and lot key; seekMultiple gives null when
        // the key has no row.
        ITableStaticIndex stkIndex = new TableStaticIndexAdapter(STKLIST) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "locId") + "^v^" + src.getValueStr(srcRow, "lotno");
            }
        };
        stkIndex.action();

        // exKeyList records keys touched by the current rows, so saved rows of those keys are not
        // counted in oldKeyMap. refDatas holds the tables the condition formula refers to, built
        // once from the header and reused for each row.
        List<String> exKeyList = new ArrayList<>();
        Map<String, SqlTable> refDatas = new HashMap<>();
        if (!StringLib.isEmpty(condFormula)) {
            refDatas = processRefTableMap(condFormula, mainTableName, mainTable, footerTableName, mainFooter);
        }

        // One entity is reused for every current row: its header stays fixed, and only the footer
        // row and its referenced tables are swapped in before the condition runs.
        SqlEntity calcEntity = new SqlEntity();
        calcEntity.setMainData(mainTable);
        calcEntity.setMainTableName(mainTableName);

        // Applies the current document. Rows failing the condition formula are skipped. Each row's
        // footerIndex, set by negativeStockChk, points at its footer row, which supplies both the
        // condition data and the quantity sign.
        for (int rec = 1; rec <= lotnoTable.size(); rec++) {
            if (!StringLib.isEmpty(condFormula)) {
                Map<String, SqlTable> subDatas = new HashMap<>();
                SqlTable chkTable = SqlTableLib.copyRow(lotnoTable.getInteger(rec, "footerIndex"), mainFooter);
                subDatas.put(footerTableName, chkTable);
                subDatas.putAll(getRefTableMap(refDatas, mainTableName, footerTableName, chkTable));
                calcEntity.setSubDatas(subDatas);
                FilterGroupDto dto = MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);
                if (!EntityCalcLib.isConditionPass(calcEntity, dto)) {
                    continue;
                }
            }
            // A footer quantity with the sign the configuration does not expect, or zero, flips
            // the direction. Example: a decrease configuration (stock_in_out 2) with positive
            // qtyType and a footer qty of -3 is treated as a stock-in (1).
            int cur_stock_in_out = stock_in_out;
            double footerQty = mainFooter.getDouble(lotnoTable.getInteger(rec, "footerIndex"), footerQtyField);
            if ((isPositive && footerQty <= 0.0) || (!isPositive && footerQty >= 0.0)) {
                cur_stock_in_out = stock_in_out == 1 ? 2 : 1;
            }

            // A location or product missing from master data ends the whole check with a message,
            // and nothing computed so far is returned.
            int l = locIndex.seek(lotnoTable.getValueStr(rec, locField));
            if (l <= 0) {
                CheckMsg msg = CheckMsgLib.createMsg(TrdgError.STKCHK_LOCATION, "ce01_trdg.stockCheckLocation");
                return msg;
            }
            int i = proIndex.seek(lotnoTable.getValueStr(rec, proField));
            if (i <= 0) {
                CheckMsg msg = CheckMsgLib.createMsg(TrdgError.STKCHK_PRO, "ce01_trdg.stockCheckProduct");
                return msg;
            }
            // Only inventory items move stock; in dual-unit mode the product must also need a dual
            // unit.
            if (pro.getBoolean(i, "inventoryItem") && (!isDualUnit || pro.getBoolean(i, "dualUnitNeed"))) {
                int row = priceIndex.seek(lotnoTable.getValueStr(rec, proField) + "^v^" + lotnoTable.getValueStr(rec, unitField));
                if (row <= 0) {
                    CheckMsg msg = CheckMsgLib.createMsg(TrdgError.STKCHK_PRICE, "ce01_trdg.stockCheckPrice");
                    return msg;
                }

                // Converts the lot quantity to base units and rounds it. Example: 2 in a unit with
                // ratioN 12 and ratioD 1 gives 24. A ratioN of 0 gives 0, which is logged below
                // but not treated as an error.
                double mqty = MathLib.round((lotnoTable.getDouble(rec, qtyField) * price.getInteger(row, "ratioN") / price.getInteger(row, "ratioD")), qtyDeci);
                String myProId = lotnoTable.getValueStr(rec, proField);
                String myLotno = lotnoTable.getValueStr(rec, lotnoField);
                String myLocId = lotnoTable.getValueStr(rec, locField);
                // An empty lot is replaced by the business entity's default lot id, so the key
                // matches the balances stored under that lot.
                if (StringLib.isEmpty(myLotno)) {
                    myLotno = TradeUtil.getdefaProLotno(ConvertLib.toLong(beId)) + "";
                }
                if (mqty == 0 && lotnoTable.getDouble(rec, qtyField) != 0) {
                    CawLog.error("efe_check_ophy: Product(" + myProId + ") ratio is missing!");
                }
                String myKey = myProId + "^v^" + myLocId + "^v^" + myLotno;
                if (!exKeyList.contains(myKey)) {
                    exKeyList.add(myKey);
                }

                // The direction alone sets the sign: a stock-in adds the absolute quantity and a
                // stock-out subtracts it, whatever sign was entered.
                mqty = cur_stock_in_out == 1 ? MathLib.abs(mqty) : -1 * MathLib.abs(mqty);

                // Every row of the key dated on or after tDate is shifted, because each later row
                // is a running balance that includes this movement. qty collects the document's
                // own effect, and bal always changes. bal_a changes only when the header status is
                // Approved; otherwise outgoing amounts go to neg_na. Example: bal 7 at tDate and 4
                // later, with an outgoing 5, become 2 and -1.
                Integer[] recList = stkIndex.seekMultiple(myKey);
                if (recList != null) {
                    for (Integer stkRec : recList) {
                        if (STKLIST.getValueStr(stkRec, "tDate").compareTo(tDate) >= 0) {
                            if (cur_stock_in_out == 1) {
                                STKLIST.setValue(stkRec, "qty", MathLib.round(STKLIST.getDouble(stkRec, "qty") + mqty, qtyDeci));
                                STKLIST.setValue(stkRec, "bal", MathLib.round(STKLIST.getDouble(stkRec, "bal") + mqty, qtyDeci));
                                if (mainTable.getValueStr(1, "status").equals(ApvStatus.Approved.getValue())) {
                                    STKLIST.setValue(stkRec, "bal_a", MathLib.round(STKLIST.getDouble(stkRec, "bal_a") + mqty, qtyDeci));
                                } else if (mqty < 0) {
                                    STKLIST.setValue(stkRec, "neg_na", MathLib.round(STKLIST.getDouble(stkRec, "neg_na") + mqty, qtyDeci));
                                }
                            } else {
                                STKLIST.setValue(stkRec, "qty", MathLib.round(STKLIST.getDouble(stkRec, "qty") + mqty, qtyDeci));
                                STKLIST.setValue(stkRec, "bal", MathLib.round(STKLIST.getDouble(stkRec, "bal") + mqty, qtyDeci));
                                if (mainTable.getValueStr(1, "status").equals(ApvStatus.Approved.getValue())) {
                                    STKLIST.setValue(stkRec, "bal_a", MathLib.round(STKLIST.getDouble(stkRec, "bal_a") + mqty, qtyDeci));
                                } else if (mqty > 0) {
                                    STKLIST.setValue(stkRec, "neg_na", MathLib.round(STKLIST.getDouble(stkRec, "neg_na") + mqty, qtyDeci));
                                }
                            }
                        }
                    }
                } else {
                    // With no balance rows at all, only an outgoing quantity can cause a shortage,
                    // so a row at tDate is created with every balance equal to it. The index is
                    // then rebuilt so that later lot rows of the same key find this row.
                    if (mqty < 0) {
                        int index = STKLIST.addRow();
                        STKLIST.setValue(index, "proId", myProId);
                        STKLIST.setValue(index, "lotno", myLotno);
                        STKLIST.setValue(index, "locId", myLocId);
                        STKLIST.setValue(index, "tDate", tDate);
                        STKLIST.setValue(index, "qty", mqty);
                        STKLIST.setValue(index, "bal", mqty);
                        STKLIST.setValue(index, "bal_a", mqty);
                        STKLIST.setValue(index, "neg_na", mqty);

                        stkIndex = new TableStaticIndexAdapter(STKLIST) {
                            public String getIndexKey() {
                                return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "locId") + "^v^" + src.getValueStr(srcRow, "lotno");
                            }
                        };
                        stkIndex.action();
                    }
                }
            }
        }
        // Net saved quantity per key, recorded only for keys the current rows do not touch, that
        // is, lines this edit removed; the final filter uses it.
        Map<String, Double> oldKeyMap = new HashMap<>();

        // Saved rows go through the same condition, direction, lookup and unit conversion as the
        // current rows, but against the saved header and footer.
        Map<String, SqlTable> v_refDatas = new HashMap<>();
        if (!StringLib.isEmpty(condFormula)) {
            v_refDatas = processRefTableMap(condFormula, mainTableName, v_mainTable, footerTableName, v_mainFooter);
        }

        SqlEntity v_calcEntity = new SqlEntity();
        v_calcEntity.setMainData(v_mainTable);
        v_calcEntity.setMainTableName(mainTableName);

        for (int rec = 1; rec <= v_lotnoTable.size(); rec++) {
            if (!StringLib.isEmpty(condFormula)) {
                Map<String, SqlTable> v_subDatas = new HashMap<>();
                SqlTable chkTable = SqlTableLib.copyRow(v_lotnoTable.getInteger(rec, "footerIndex"), v_mainFooter);
                v_subDatas.put(footerTableName, chkTable);
                v_subDatas.putAll(getRefTableMap(v_refDatas, mainTableName, footerTableName, chkTable));
                v_calcEntity.setSubDatas(v_subDatas);
                FilterGroupDto dto = MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);
                if (!EntityCalcLib.isConditionPass(v_calcEntity, dto)) {
                    continue;
                }
            }
            int cur_stock_in_out = stock_in_out;
            double footerQty = v_mainFooter.getDouble(v_lotnoTable.getInteger(rec, "footerIndex"), footerQtyField);
            if ((isPositive && footerQty <= 0.0) || (!isPositive && footerQty >= 0.0)) {
                cur_stock_in_out = stock_in_out == 1 ? 2 : 1;
            }

            int l = locIndex.seek(v_lotnoTable.getValueStr(rec, locField));
            if (l <= 0) {
                CheckMsg msg = CheckMsgLib.createMsg(TrdgError.STKCHK_LOCATION, "ce01_trdg.stockCheckLocation");
                return msg;
            }
            int i = proIndex.seek(v_lotnoTable.getValueStr(rec, proField));
            if (i <= 0) {
                CheckMsg msg = CheckMsgLib.createMsg(TrdgError.STKCHK_PRO, "ce01_trdg.stockCheckProduct");
                return msg;
            }
            if (pro.getBoolean(i, "inventoryItem") && (!isDualUnit || pro.getBoolean(i, "dualUnitNeed"))) {
                int row = priceIndex.seek(v_lotnoTable.getValueStr(rec, proField) + "^v^" + v_lotnoTable.getValueStr(rec, unitField));
                if (row <= 0) {
                    CheckMsg msg = CheckMsgLib.createMsg(TrdgError.STKCHK_PRICE, "ce01_trdg.stockCheckPrice");
                    return msg;
                }

                double mqty = MathLib.round(v_lotnoTable.getDouble(rec, qtyField) * price.getInteger(row, "ratioN") / price.getInteger(row, "ratioD"), qtyDeci);
                String myProId = v_lotnoTable.getValueStr(rec, proField);
                String myLotno = v_lotnoTable.getValueStr(rec, lotnoField);
                String myLocId = v_lotnoTable.getValueStr(rec, locField);
                // The saved effect is backed out from the saved document's own date when the saved
                // header has one, since that is the date it was booked on; otherwise tDate is
                // used.
                String myDate = tDate;
                if (v_mainTable.isFieldExist("tDate") && v_mainTable.size() > 0) {
                    myDate = v_mainTable.getValueStr(1, "tDate");
                }
                if (StringLib.isEmpty(myLotno)) {
                    myLotno = TradeUtil.getdefaProLotno(ConvertLib.toLong(beId)) + "";
                }
                if (mqty == 0 && v_lotnoTable.getDouble(rec, qtyField) != 0) {
                    CawLog.error("efe_check_ophy: Product(" + myProId + ") ratio is missing!");
                }
                String myKey = myProId + "^v^" + myLocId + "^v^" + myLotno;
                mqty = cur_stock_in_out == 1 ? MathLib.abs(mqty) : -1 * MathLib.abs(mqty);
                // Adds up signed saved quantities per removed key. Example: two removed saved
                // lines of one key, out 3 and out 2, leave -5.
                if (!exKeyList.contains(myKey)) {
                    double curQty = 0d;
                    if (oldKeyMap.containsKey(myKey)) {
                        curQty = oldKeyMap.get(myKey);
                    }
                    curQty = MathLib.round(curQty + mqty, qtyDeci);
                    oldKeyMap.put(myKey, curQty);
                }
                // Backing out reverses the sign: the saved quantity is added to v_qty and
                // subtracted from bal, and from bal_a only when the saved header is Approved. Keys
                // with no balance row are left alone here, unlike on the current side.
                Integer[] recList = stkIndex.seekMultiple(myKey);
                if (recList != null) {
                    for (Integer stkRec : recList) {
                        if (STKLIST.getValueStr(stkRec, "tDate").compareTo(myDate) >= 0) {
                            if (cur_stock_in_out == 1) {
                                STKLIST.setValue(stkRec, "v_qty", MathLib.round(STKLIST.getDouble(stkRec, "v_qty") + mqty, qtyDeci));
                                STKLIST.setValue(stkRec, "bal", MathLib.round(STKLIST.getDouble(stkRec, "bal") - mqty, qtyDeci));
                                if (v_mainTable.getValueStr(1, "status").equals(ApvStatus.Approved.getValue())) {
                                    STKLIST.setValue(stkRec, "bal_a", MathLib.round(STKLIST.getDouble(stkRec, "bal_a") - mqty, qtyDeci));
                                } else if (mqty < 0) {
                                    STKLIST.setValue(stkRec, "neg_na", MathLib.round(STKLIST.getDouble(stkRec, "neg_na") - mqty, qtyDeci));
                                }
                            } else {
                                STKLIST.setValue(stkRec, "v_qty", MathLib.round(STKLIST.getDouble(stkRec, "v_qty") + mqty, qtyDeci));
                                STKLIST.setValue(stkRec, "bal", MathLib.round(STKLIST.getDouble(stkRec, "bal") - mqty, qtyDeci));
                                if (v_mainTable.getValueStr(1, "status").equals(ApvStatus.Approved.getValue())) {
                                    STKLIST.setValue(stkRec, "bal_a", MathLib.round(STKLIST.getDouble(stkRec, "bal_a") - mqty, qtyDeci));
                                } else if (mqty > 0) {
                                    STKLIST.setValue(stkRec, "neg_na", MathLib.round(STKLIST.getDouble(stkRec, "neg_na") - mqty, qtyDeci));
                                }
                            }
                        }
                    }
                }
            }
        }
        // A row is reported when its total balance is negative and chkNSAllStk is on, or its
        // approved balance is negative and chkNSApvStkOnly is on (&& binds tighter than ||). In
        // dual-unit mode, products that do not need a dual unit are left out; products not found
        // in master data are kept.
        for (int stkRec = 1; stkRec <= STKLIST.size(); stkRec++) {
            if (STKLIST.getDouble(stkRec, "bal") < 0 && chkNSAllStk || STKLIST.getDouble(stkRec, "bal_a") < 0 && chkNSApvStkOnly) {
                int i = proIndex.seek(STKLIST.getValueStr(stkRec, "proId"));
                if (i <= 0 || !isDualUnit || pro.getBoolean(i, "dualUnitNeed")) {
                    int rec = TTLQTY.addRow();
                    TTLQTY.setValue(rec, "locId", STKLIST.getValue(stkRec, "locId"));
                    TTLQTY.setValue(rec, "proId", STKLIST.getValue(stkRec, "proId"));
                    TTLQTY.setValue(rec, "lotno", STKLIST.getValue(stkRec, "lotno"));
                    // lotnoId repeats the lot value so that the final lotnoLot lookups can seek by
                    // it.
                    TTLQTY.setValue(rec, "lotnoId", STKLIST.getValue(stkRec, "lotno"));
                    if (i > 0) {
                        TTLQTY.setValue(rec, "proCode", pro.getValue(i, "code"));
                        TTLQTY.setValue(rec, "proDesc", pro.getValue(i, "desc"));
                        TTLQTY.setValue(rec, "unitId", pro.getValue(i, "unitId"));
                        // The unit code comes from the price row of the product's own unitId.
                        int row = priceIndex.seek(pro.getValueStr(i, "proId") + "^v^" + pro.getValueStr(i, "unitId"));
                        if (row > 0) {
                            TTLQTY.setValue(rec, "unitCode", price.getValue(row, "code"));
                        }
                    }
                    TTLQTY.setValue(rec, "qty", STKLIST.getValue(stkRec, "qty"));
                    TTLQTY.setValue(rec, "v_qty", STKLIST.getValue(stkRec, "v_qty"));
                    // phy and phy_a are the balances before this document. neg_na is reported as a
                    // positive amount by negating origNeg_na.
                    TTLQTY.setValue(rec, "phy", STKLIST.getValue(stkRec, "origBal"));
                    TTLQTY.setValue(rec, "phy_a", STKLIST.getValue(stkRec, "origBal_a"));
                    TTLQTY.setValue(rec, "tDate", STKLIST.getValue(stkRec, "tDate"));
                    TTLQTY.setValue(rec, "neg_na", -STKLIST.getDouble(stkRec, "origNeg_na"));
                    TTLQTY.setValue(rec, "stock_in_out", stock_in_out);
                    // atHand is the balance with the saved version of the document taken out,
                    // origBal minus v_qty. Example: origBal 5 and a saved stock-out of 3 (v_qty
                    // -3) give 8. atHand_a takes out v_qty only when the saved header is Approved;
                    // otherwise origBal_a stays and neg_na is reduced by the saved movement in the
                    // configured direction.
                    if (stock_in_out == 1) {
                        TTLQTY.setValue(rec, "atHand", MathLib.round(STKLIST.getDouble(stkRec, "origBal") - STKLIST.getDouble(stkRec, "v_qty"), qtyDeci));
                        if (v_mainTable.size() > 0 && v_mainTable.getValueStr(1, "status").equals(ApvStatus.Approved.getValue())) {
                            TTLQTY.setValue(rec, "atHand_a", MathLib.round(STKLIST.getDouble(stkRec, "origBal_a") - STKLIST.getDouble(stkRec, "v_qty"), qtyDeci));
                        } else {
                            TTLQTY.setValue(rec, "atHand_a", STKLIST.getDouble(stkRec, "origBal_a"));
                            if (STKLIST.getDouble(stkRec, "v_qty") < 0) {
                                TTLQTY.setValue(rec, "neg_na", MathLib.round((TTLQTY.getDouble(rec, "neg_na") + STKLIST.getDouble(stkRec, "v_qty")), qtyDeci));
                            }
                        }
                    } else {
                        TTLQTY.setValue(rec, "atHand", MathLib.round(STKLIST.getDouble(stkRec, "origBal") - STKLIST.getDouble(stkRec, "v_qty"), qtyDeci));
                        if (v_mainTable.size() > 0 && v_mainTable.getValueStr(1, "status").equals(ApvStatus.Approved.getValue())) {
                            TTLQTY.setValue(rec, "atHand_a", MathLib.round(STKLIST.getDouble(stkRec, "origBal_a") - STKLIST.getDouble(stkRec, "v_qty"), qtyDeci));
                        } else {
                            TTLQTY.setValue(rec, "atHand_a", STKLIST.getDouble(stkRec, "origBal_a"));
                            if (STKLIST.getDouble(stkRec, "v_qty") > 0) {
                                TTLQTY.setValue(rec, "neg_na", MathLib.round((TTLQTY.getDouble(rec, "neg_na") - STKLIST.getDouble(stkRec, "v_qty")), qtyDeci));
                            }
                        }
                    }
                    // When approved-only checking is on, or the row was listed only for its
                    // approved balance (bal not negative), atHand shows the approved figure, so
                    // the report matches the balance that failed.
                    if (chkNSApvStkOnly || (chkNSAllStk && STKLIST.getDouble(stkRec, "bal") >= 0)) {
                        TTLQTY.setValue(rec, "atHand", TTLQTY.getDouble(rec, "atHand_a"));
                    }
                }
            }
        }
        // Walks TTLQTY from its last row back, so deleteRow never shifts a row still to be
        // visited. Only the first row visited for each key is kept; oldkey starts as a blank that
        // matches no key. A row is also dropped when it is dated before the document and was
        // already negative, or when its key belongs only to removed saved lines whose net is
        // negative or whose net plus atHand is still below zero. Example: a removed net of +4 with
        // atHand -6 gives -2, so the row goes.
        if (TTLQTY.size() > 0) {
            MacSqlTableLib.changeOrder(TTLQTY, new String[]{"proId", "locId", "lotno", "tDate"}, false);
            String oldkey = " ";
            Date tranDate = DateLib.parseDate(tDate);
            for (int rec = TTLQTY.size(); rec > 0; rec--) {
                String newkey = TTLQTY.getValueStr(rec, "proId") + "^v^" + TTLQTY.getValueStr(rec, "locId") + "^v^" + TTLQTY.getValueStr(rec, "lotno");
                Date asDate = (Date) TTLQTY.getValue(rec, "tDate");
                double atHand = TTLQTY.getDouble(rec, "atHand");
                double origBal = TTLQTY.getDouble(rec, "phy");
                if (oldkey.equals(newkey) || (asDate.before(tranDate) && origBal < 0) || (oldKeyMap.containsKey(newkey) && (oldKeyMap.get(newkey) < 0 || MathLib.round(oldKeyMap.get(newkey) + atHand, qtyDeci) < 0))) {
                    TTLQTY.deleteRow(rec);
                    continue;
                }
                // Fills the location code; a location not in master data leaves it empty.
                int l = locIndex.seek(TTLQTY.getValueStr(rec, "locId"));
                if (l > 0) {
                    TTLQTY.setValue(rec, "locCode", loc.getValue(l, "code"));
                }
                // lotnoLot comes from the current lot rows, then the saved lot rows, then the
                // lot-cost master, whichever source is first to have the lot (and, for the two lot
                // tables, the column).
                int m = lotnoTableIndex.seek(TTLQTY.getValueStr(rec, "lotnoId"));
                if (m > 0 && lotnoTable.isFieldExist("lotnoLot")) {
                    TTLQTY.setValue(rec, "lotnoLot", lotnoTable.getValue(m, "lotnoLot"));
                } else {
                    int n = v_lotnoTableIndex.seek(TTLQTY.getValueStr(rec, "lotnoId"));
                    if (n > 0 && v_lotnoTable.isFieldExist("lotnoLot")) {
                        TTLQTY.setValue(rec, "lotnoLot", v_lotnoTable.getValue(n, "lotnoLot"));
                    } else {
                        int o = lotcostIndex.seek(TTLQTY.getValueStr(rec, "lotnoId"));
                        if (o > 0) {
                            TTLQTY.setValue(rec, "lotnoLot", lotcost.getValue(o, "lotnoLot"));
                        }
                    }
                }
                oldkey = newkey;
                // The direction is derived again from the net document quantity: negative means
                // stock-out (2), otherwise stock-in (1). qty and v_qty are then stored as
                // magnitudes, so only stock_in_out carries the direction.
                TTLQTY.setValue(rec, "tranDate", tDate);
                if (TTLQTY.getValueNum(rec, "qty") < 0) {
                    TTLQTY.setValue(rec, "stock_in_out", 2);
                } else {
                    TTLQTY.setValue(rec, "stock_in_out", 1);
                }
                TTLQTY.setValue(rec, "qty", MathLib.abs(TTLQTY.getValueNum(rec, "qty")));
                TTLQTY.setValue(rec, "v_qty", MathLib.abs(TTLQTY.getValueNum(rec, "v_qty")));
            }
        }

        return TTLQTY;
    }

    /**
     * Result schema of the negative-stock check. itemNo is filled later by negativeStockChk, and
     * stk_mth is not set anywhere in this class.
     */
    public static SqlTable initTTLQTYTable() {
        SqlTable myTable = new SqlTable();
        myTable.addField(new SqlTableField("itemNo", String.class));
        myTable.addField(new SqlTableField("locId", Long.class));
        myTable.addField(new SqlTableField("locCode", String.class));
        myTable.addField(new SqlTableField("proId", Long.class));
        myTable.addField(new SqlTableField("proCode", String.class));
        myTable.addField(new SqlTableField("proDesc", String.class));
        myTable.addField(new SqlTableField("lotnoId", Long.class));
        myTable.addField(new SqlTableField("lotno", String.class));
        myTable.addField(new SqlTableField("lotnoLot", String.class));
        myTable.addField(new SqlTableField("unitId", Long.class));
        myTable.addField(new SqlTableField("unitCode", String.class));
        myTable.addField(new SqlTableField("tDate", Date.class));
        myTable.addField(new SqlTableField("tranDate", Date.class));
        myTable.addField(new SqlTableField("stock_in_out", Integer.class));
        myTable.addField(new SqlTableField("stk_mth", String.class));
        myTable.addField(new SqlTableField("qty", Double.class));
        myTable.addField(new SqlTableField("v_qty", Double.class));
        myTable.addField(new SqlTableField("phy", Double.class));
        myTable.addField(new SqlTableField("phy_a", Double.class));
        myTable.addField(new SqlTableField("atHand", Double.class));
        myTable.addField(new SqlTableField("atHand_a", Double.class));
        myTable.addField(new SqlTableField("neg_na", Double.class));
        return myTable;
    }

    /**
     * Runs a named lookup on the product or stock bean, passing param by position. getProUnitList
     * and getProcoInfo read two values, getProStkList four and getAssignLotno eight; fewer values
     * raise ArrayIndexOutOfBoundsException. An unknown name or an unavailable bean gives null.
     */
    public static SqlTable excuteQuery(String queryName, String... param) {
        if (MacUtil.isIn(queryName, new String[]{"getProUnitList", "getProcoInfo"})) {
            ProLocal search = MacCheckerUtil.getProEJB();
            if (search == null) {
                return null;
            }
            if (queryName.equals("getProUnitList")) {
                return search.getProUnitList(param[0], param[1]);
            } else if (queryName.equals("getProcoInfo")) {
                return search.getProcoInfo(param[0], param[1]);
            }
        } else if (MacUtil.isIn(queryName, new String[]{"getProStkList", "getAssignLotno"})) {
            StockLocal search = TradeCheckUtil.getStockEJB();
            if (search == null) {
                return null;
            }
            if (queryName.equals("getProStkList")) {
                return search.getProStkList(param[0], param[1], param[2], param[3]);
            } else if (queryName.equals("getAssignLotno")) {
                return search.getAssignLotno(param[0], param[1], param[2], param[3], param[4], param[5], param[6], param[7]);
            }
        }
        return null;
    }

    /**
     * Builds the statements that replace this transaction's stock rows. It returns null when no
     * configuration applies and a CheckMsg on a configuration or master-data problem. Otherwise it
     * returns a list of SQL strings: three deletes, then inserts into allstock, stockmovement and
     * promovement when any lot row produced stock, then each UpStkHelper's SQL. The entity's
     * footer data can change, since rows that pass the filters get isInventory set.
     */
    public static Object upallstk(String moduleName, SqlEntity entity, SqlTable stockconf) {
        CheckMsg msg = null;
        if (stockconf == null || stockconf.size() == 0) {
            return msg;
        }
        // Only rows whose stkType is inc or dec take part, so stkType below is always 1 or 2.
        SqlTable v_stockconf = stockconf.genEmptyTable();
        for (int rec = 1; rec <= stockconf.size(); rec++) {
            if (MacUtil.isIn(stockconf.getValueStr(rec, "stkType"), new String[]{"inc", "dec"})) {
                SqlTableLib.copyRow(rec, stockconf, v_stockconf);
            }
        }
        if (v_stockconf.size() == 0) {
            return msg;
        }
        List<String> genStockSql = new ArrayList();

        Long beId = entity.getMainData().getLong(1, "beId");
        Long tranId = entity.getMainData().getLong(1, "id");

        List<UpStkHelper> upStkHelperImpls = TradeUtil.getUpStkHelper();

        // The deletes come first, so that saving again replaces the earlier rows of this tranType
        // and tranId rather than adding to them.
        genStockSql.add(" delete from allstock where tranType = '" + moduleName + "' and tranId = " + tranId);
        genStockSql.add(" delete from stockmovement where tranType = '" + moduleName + "' and tranId = " + tranId);
        genStockSql.add(" delete from promovement where tranType = '" + moduleName + "' and tranId = " + tranId);

        // Each distinct footer, product-field and location-field set is checked once. The product
        // and location pairs its footer uses are collected and sent to the master-data procedure.
        SqlTable setting = MacSqlTableLib.selectDistinctTable(v_stockconf, new String[]{"footerTableName", "proFieldName", "locFieldName"});
        SqlTable dataSearch = new SqlTable();
        dataSearch.addField(new SqlTableField("proId", Long.class));
        dataSearch.addField(new SqlTableField("locId", Long.class));

        for (int rec = 1; rec <= setting.size(); rec++) {
            SqlTable footer = entity.getData(setting.getString(rec, "footerTableName"));
            if (!footer.isFieldExist(setting.getString(rec, "proFieldName"))) {
                msg = CheckMsgLib.createMsg(TrdgError.INV_CONFIG, "ce01_trdg.inventoryConfigError");
                if (CawLib.isApDebug()) {
                    CawLog.info(setting.getString(rec, "proFieldName") + " in " + setting.getString(rec, "footerTableName") + " is not exists");
                }
                return msg;
            }
            if (!footer.isFieldExist(setting.getString(rec, "locFieldName"))) {
                msg = CheckMsgLib.createMsg(TrdgError.INV_CONFIG, "ce01_trdg.inventoryConfigError");
                if (CawLib.isApDebug()) {
                    CawLog.info(setting.getString(rec, "locFieldName") + " in " + setting.getString(rec, "footerTableName") + " is not exists");
                }
                return msg;
            }
            SqlTable temp = MacSqlTableLib.selectDistinctTable(footer, new String[]{setting.getString(rec, "proFieldName"), setting.getString(rec, "locFieldName")});
            for (int index = 1; index <= temp.size(); index++) {
                dataSearch.addRow();
                dataSearch.setValue(dataSearch.size(), "proId", temp.getValue(index, setting.getString(rec, "proFieldName")));
                dataSearch.setValue(dataSearch.size(), "locId", temp.getValue(index, setting.getString(rec, "locFieldName")));
            }
        }
        // No product and location pairs means no inserts, but the deletes and helper SQL are still
        // returned so that old rows are cleared.
        if (dataSearch.size() <= 0) {
            for (UpStkHelper impl : upStkHelperImpls) {
                List<String> implSql = impl.getSqlAfterGenAllStock(moduleName, entity, stockconf);
                if (implSql != null && implSql.size() > 0) {
                    genStockSql.addAll(implSql);
                }
            }
            return genStockSql;
        }

        String xmlStr = MacXMLUtil.buildXmlString(dataSearch, new String[]{"proId", "locId"});
        // The four result sets are read by position: products, prices, locations, dual units.
        List<SqlTable> fmData = loadProPriceLoc(ConvertLib.toString(xmlStr));
        if (fmData == null) {
            msg = CheckMsgLib.createMsg(TrdgError.STKCHK_FM, "ce01_trdg.stockCheck");
            return msg;
        }

        SqlTable pro = fmData.get(0);
        SqlTable price = fmData.get(1);
        SqlTable loc = fmData.get(2);
        SqlTable dualUnit = fmData.get(3);

        ITableStaticIndex proIndex = new TableStaticIndexAdapter(pro) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "proId");
            }
        };
        proIndex.action();

        ITableStaticIndex priceIndex = new TableStaticIndexAdapter(price) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "priceId");
            }
        };
        priceIndex.action();

        ITableStaticIndex locIndex = new TableStaticIndexAdapter(loc) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "locId");
            }
        };
        locIndex.action();

        // Dual-unit rows are keyed by product and dualUnitId; a lot row's dual unit must be found
        // here for its dual quantity to be posted.
        ITableStaticIndex dualUnitIndex = new TableStaticIndexAdapter(dualUnit) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "dualUnitId");
            }
        };
        dualUnitIndex.action();

        String stockSql = "";
        String proMovementSql = "";
        Date tDate = DateLib.getEmptyTime();
        String tranCode = "";
        // tranCode comes from the module's generated-code field, or from code when none is set,
        // and stays empty if the header lacks that column.
        String codeField = CawGlobal.getModule(moduleName).getGenCode_Field();
        if (StringLib.isEmpty(codeField)) {
            codeField = "code";
        }
        if (entity.getMainData().isFieldExist(codeField)) {
            tranCode = entity.getMainData().getValueStr(1, codeField);
        }
        // effConfig records whether any footer row had the sign a configuration expects, even with
        // a zero quantity; at the end it decides between an empty result and the
        // no-matching-configuration error.
        boolean effConfig = false;
        for (int rec = 1; rec <= v_stockconf.size(); rec++) {
            CawLog.info("upStkSave 1:(" + rec + " start):" + DateLib.dateTimeToString(DateLib.getCurTime()));
            // The date is read from row 1 of the configured table and stripped of its time by
            // formatting and parsing it again, so the effective range compares whole days.
            tDate = (Date) entity.getData(v_stockconf.getString(rec, "dateTableName")).getValue(1, v_stockconf.getString(rec, "dateFieldName"));
            tDate = DateLib.parseDate(DateLib.dateToString(tDate));
            Date expDate = (Date) v_stockconf.getValue(rec, "expDate");
            // An empty expiry date means no upper bound; a document dated outside effDate to
            // expDate skips this configuration row.
            if (DateLib.isEmptyDate(expDate)) {
                expDate = DateLib.getMaxDate();
            }
            if (tDate.after(expDate) || tDate.before((Date) v_stockconf.getValue(rec, "effDate"))) {
                continue;
            }
            String footerTableName = v_stockconf.getString(rec, "footerTableName");
            String proField = v_stockconf.getString(rec, "proFieldName");
            String qtyField = v_stockconf.getString(rec, "qtyFieldName");
            String unitField = v_stockconf.getString(rec, "unitFieldName");
            String locField = v_stockconf.getString(rec, "locFieldName");
            String lotField = v_stockconf.getString(rec, "lotFieldName");
            String bDescField = v_stockconf.getString(rec, "bDescFieldName");
            String dDescField = v_stockconf.getString(rec, "dDescFieldName");
            String lotnoTableName = v_stockconf.getString(rec, "lotnoTableName");
            String lotnoField = v_stockconf.getString(rec, "lotnoName");
            String lotnoQtyField = v_stockconf.getString(rec, "lotnoQtyName");
            String lotnoUnitField = v_stockconf.getString(rec, "lotnoUnitName");
            String lotnoLocField = v_stockconf.getString(rec, "lotnoLocName");
            String dualQtyField = v_stockconf.getString(rec, "dualQtyFieldName");
            String dualUnitField = v_stockconf.getString(rec, "dualUnitFieldName");
            String lotnoDualQtyField = v_stockconf.getString(rec, "lotnoDualQtyFieldName");
            String lotnoDualUnitField = v_stockconf.getString(rec, "lotnoDualUnitFieldName");
            String condFormula = v_stockconf.getString(rec, "condFormula");
            String sourceTypeField = v_stockconf.getString(rec, "sourceTypeFieldName");
            String sourceTranField = v_stockconf.getString(rec, "sourceTranFieldName");
            String sourceLotField = v_stockconf.getString(rec, "sourceLotFieldName");
            String ucFormula = v_stockconf.getString(rec, "ucFormula");
            String curTableName = v_stockconf.getString(rec, "curTableName");
            String curFieldName = v_stockconf.getString(rec, "curFieldName");
            String rateTableName = v_stockconf.getString(rec, "rateTableName");
            String rateFieldName = v_stockconf.getString(rec, "rateFieldName");
            Long curId = 0L;
            Double rate = 0.0;
            // costType is 1 for stockIn, 2 for stockOut and 0 otherwise; only type 1 evaluates the
            // unit-cost formula. isPositive says which quantity sign this configuration row
            // handles.
            int costType = v_stockconf.getValueStr(rec, "costType").equals("stockIn") ? 1 : v_stockconf.getValueStr(rec, "costType").equals("stockOut") ? 2 : 0;
            int stkType = v_stockconf.getValueStr(rec, "stkType").equals("inc") ? 1 : v_stockconf.getValueStr(rec, "stkType").equals("dec") ? 2 : 0;
            boolean isPositive = v_stockconf.getValueStr(rec, "qtyType").equals("positive");

            SqlTable chkTable = entity.getData(footerTableName);
            SqlTable lotnoTable = entity.getData(lotnoTableName);
            SqlTable curTable = entity.getData(curTableName);
            SqlTable rateTable = entity.getData(rateTableName);
            // Currency and rate come from row 1 of their configured tables; when no currency is
            // found, the domestic currency and a rate of 1 are used.
            if (curTable != null && curTable.size() > 0 && curTable.isFieldExist(curFieldName)) {
                curId = curTable.getLong(1, curFieldName);
                if (rateTable != null && rateTable.size() > 0 && rateTable.isFieldExist(rateFieldName)) {
                    rate = rateTable.getDouble(1, rateFieldName);
                }
            }
            if (curId == 0l) {
                curId = MacUtil.getDomCurId(beId);
                rate = 1.0;
            }
            // When lot rows sit in the footer table itself, each footer row pairs with the lot row
            // of the same index (itemNo mode). Otherwise lot rows are sorted by footerKey and
            // matched to footer rows on that column.
            String subKey = "itemNo";
            if (!footerTableName.equals(lotnoTableName)) {
                subKey = "footerKey";
                MacSqlTableLib.changeOrder(lotnoTable, subKey);
            }
            Map<String, SqlTable> refDatas = new HashMap<>();
            if (!StringLib.isEmpty(condFormula)) {
                refDatas = processRefTableMap(condFormula, entity.getMainTableName(), entity.getMainData(), footerTableName, chkTable);
            }
            // updateInventory means rows that pass the filters below get isInventory set, which
            // changes the entity's own data.
            boolean updateInventory = chkTable.isFieldExist("isInventory");
            SqlEntity calcEntity = new SqlEntity();
            calcEntity.setMainData(entity.getMainData());
            calcEntity.setMainTableName(entity.getMainTableName());

            if (chkTable == null || chkTable.size() <= 0) {
                CawLog.info("upStkSave 1:(" + rec + " end):" + DateLib.dateTimeToString(DateLib.getCurTime()));
                continue;
            }
            for (int index = 1; index <= chkTable.size(); index++) {
                // A zero main quantity falls back to the dual quantity, so lines entered only in
                // the dual unit are still considered.
                Double qty = chkTable.getDouble(index, qtyField);
                if (qty == 0) {
                    qty = chkTable.getDouble(index, dualQtyField);
                }
                // Rows with the other sign belong to another configuration row. Zero rows count
                // toward effConfig but post nothing.
                if ((isPositive && qty < 0) || (!isPositive && qty > 0)) {
                    continue;
                }
                effConfig = true;
                if (qty == 0) {
                    continue;
                }
                // The product, location and unit-price lookups run before the condition, so a row
                // whose masters are missing aborts the whole call even if its condition would have
                // excluded it.
                int i = proIndex.seek(chkTable.getValueStr(index, proField));
                if (i <= 0) {
                    msg = CheckMsgLib.createMsg(TrdgError.STKCHK_PRO, "ce01_trdg.stockCheckProduct");
                    return msg;
                }
                int j = locIndex.seek(chkTable.getValueStr(index, locField));
                if (j <= 0) {
                    msg = CheckMsgLib.createMsg(TrdgError.STKCHK_LOCATION, "ce01_trdg.stockCheckLocation");
                    return msg;
                }
                int k = priceIndex.seek(chkTable.getValueStr(index, proField) + "^v^" + chkTable.getValueStr(index, unitField));
                if (k <= 0) {
                    msg = CheckMsgLib.createMsg(TrdgError.STKCHK_PRICE, "ce01_trdg.stockCheckPrice");
                    return msg;
                }
                if (!StringLib.isEmpty(condFormula)) {
                    Map<String, SqlTable> subDatas = new HashMap<>();
                    subDatas.put(footerTableName, SqlTableLib.copyRow(index, chkTable));
                    subDatas.putAll(getRefTableMap(refDatas, entity.getMainTableName(), footerTableName, SqlTableLib.copyRow(index, chkTable)));
                    calcEntity.setSubDatas(subDatas);
                    FilterGroupDto dto = MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);
                    if (!EntityCalcLib.isConditionPass(calcEntity, dto)) {
                        continue;
                    }
                }
                // isInventory is set before the inventory-item test, so non-inventory products
                // that pass the condition are flagged too, though they add no SQL.
                if (updateInventory) {
                    chkTable.setValue(index, "isInventory", true);
                }
                if (!pro.getBoolean(i, "inventoryItem")) {
                    continue;
                }
                // Unit cost is computed only for a stock-in cost type that has a formula, from the
                // header and this footer row. A NaN result stops with ucFormulaCalcError;
                // otherwise the cost stays 0.
                Double uc = 0.0;
                if (costType == 1 && !StringLib.isEmpty(ucFormula)) {
                    Object value = calcForluma(ucFormula, CawGlobal.getModule(moduleName).getMainTable(), entity.getMainData(), footerTableName, SqlTableLib.copyRow(index, chkTable));
                    if (ConvertLib.toString(value).equals("NaN")) {
                        msg = CheckMsgLib.createMsg(TrdgError.INV_CONFIG, "");
                        msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.ucFormulaCalcError"));
                        return msg;
                    }
                    uc = ConvertLib.toDouble(value);
                }
                // Converts the unit cost to the base unit, the inverse of the quantity conversion.
                // Example: uc 24 in a unit with ratioN 12 and ratioD 1 gives 2, and with a rate of
                // 7.8 the domestic cost is 15.6, each rounded to the unit-cost decimals.
                double curUc = MathLib.round(uc * price.getInteger(k, "ratioD") / price.getInteger(k, "ratioN"), TradeUtil.getCalcUcDecimal(beId));
                double curDomUc = MathLib.round(uc * rate * price.getInteger(k, "ratioD") / price.getInteger(k, "ratioN"), TradeUtil.getCalcUcDecimal(beId));

                // One promovement tuple per inventory footer row. Its 24 values must follow the
                // column order of getInsertProMovementSql and end with the JSON_OBJECT call
                // holding the translated descriptions.
                StringBuilder footerValue = new StringBuilder();
                footerValue.append("(");
                footerValue.append(v_stockconf.getValueStr(rec, "id") + ",");
                footerValue.append(beId + ",");
                footerValue.append("'" + moduleName + "',");
                footerValue.append(entity.getMainData().getLong(1, "id") + ",");
                footerValue.append("'" + DateLib.dateToString(tDate) + "',");
                footerValue.append("'" + tranCode.replace("'", "''") + "',");
                if (chkTable.isFieldExist("itemNo")) {
                    footerValue.append("'" + chkTable.getValue(index, "itemNo") + "',");
                } else {
                    // Without an itemNo column, the row number is left-padded with spaces to six
                    // characters; row 7 becomes five spaces followed by 7.
                    footerValue.append("'" + StringLib.padl(index + "", 6, ' ') + "',");
                }

                footerValue.append(chkTable.getValue(index, proField) + ",");
                footerValue.append("'" + String.valueOf(chkTable.getValue(index, lotField)).replace("'", "''") + "',");
                if (chkTable.isFieldExist("refCode")) {
                    footerValue.append("'" + chkTable.getValueStr(index, "refCode").replace("'", "''") + "',");
                } else {
                    footerValue.append("'',");
                }
                footerValue.append(chkTable.getValue(index, qtyField) + ",");
                footerValue.append(chkTable.getValue(index, unitField) + ",");
                if (chkTable.isFieldExist(dualQtyField)) {
                    footerValue.append(chkTable.getValue(index, dualQtyField) + ",");
                } else {
                    footerValue.append("0,");
                }
                if (chkTable.isFieldExist(dualUnitField)) {
                    footerValue.append(chkTable.getValue(index, dualUnitField) + ",");
                } else {
                    footerValue.append("0,");
                }
                if (chkTable.isFieldExist("up")) {
                    footerValue.append(chkTable.getValue(index, "up") + ",");
                } else {
                    footerValue.append("0,");
                }
                if (chkTable.isFieldExist("amt")) {
                    footerValue.append(chkTable.getValue(index, "amt") + ",");
                } else {
                    footerValue.append("0,");
                }
                // domAmt falls back to amt times the header rate rounded to 2 places, so amt 100
                // at rate 7.8 gives 780.0; with neither it is 0.
                if (chkTable.isFieldExist("domAmt")) {
                    footerValue.append(chkTable.getValue(index, "domAmt") + ",");
                } else if (chkTable.isFieldExist("amt") && entity.getMainData().isFieldExist("rate")) {
                    footerValue.append(MathLib.round(chkTable.getValueNum(index, "amt") * entity.getMainData().getValueNum(1, "rate"), 2) + ",");
                } else {
                    footerValue.append("0,");
                }
                if (chkTable.isFieldExist("disc")) {
                    footerValue.append(chkTable.getValue(index, "disc") + ",");
                } else {
                    footerValue.append("0,");
                }
                if (chkTable.isFieldExist(sourceTypeField)) {
                    footerValue.append("'" + chkTable.getValue(index, sourceTypeField) + "',");
                } else {
                    footerValue.append("'',");
                }
                if (chkTable.isFieldExist(sourceTranField)) {
                    footerValue.append(chkTable.getValue(index, sourceTranField) + ",");
                } else {
                    footerValue.append("0,");
                }
                if (chkTable.isFieldExist(sourceLotField)) {
                    footerValue.append("'" + sqlText(String.valueOf(chkTable.getValue(index, sourceLotField))) + "',");
                } else {
                    footerValue.append("'',");
                }
                if (chkTable.isFieldExist(bDescField)) {
                    footerValue.append("'" + chkTable.getValueStr(index, bDescField).replace("'", "''") + "',");
                } else {
                    footerValue.append("'',");
                }
                if (chkTable.isFieldExist(dDescField)) {
                    footerValue.append("'" + chkTable.getValueStr(index, dDescField).replace("'", "''") + "',");
                } else {
                    footerValue.append("'',");
                }
                footerValue.append(getDescI18nFieldInsertSql(chkTable, index, bDescField, dDescField));
                footerValue.append(")");
                // Tuples are joined with commas into one multi-row VALUES list, which is inserted
                // after the loop.
                proMovementSql += (proMovementSql.isEmpty() ? "" : ",") + footerValue;
                // In itemNo mode the range is just the current index; otherwise every lot row is
                // scanned and kept when its footerKey equals the footer row's. If either table
                // lacks the key column, every lot row in the range is used.
                for (int l = "itemNo".equals(subKey) ? index : 1; l <= ("itemNo".equals(subKey) ? index : lotnoTable.size()); l++) {
                    if (!chkTable.isFieldExist(subKey) || !lotnoTable.isFieldExist(subKey) || lotnoTable.getValue(l, subKey).equals(chkTable.getValue(index, subKey))) {
                        // The lot row's own unit picks the conversion ratio; a unit with no price
                        // row for the product aborts with a message.
                        int p = priceIndex.seek(chkTable.getValueStr(index, proField) + "^v^" + lotnoTable.getValueStr(l, lotnoUnitField));
                        if (p <= 0) {
                            msg = CheckMsgLib.createMsg(TrdgError.STKCHK_PRICE, "ce01_trdg.stockCheckPrice");
                            return msg;
                        }

                        // The stored quantity carries the stock effect: it is negated for a
                        // decrease with positive qtyType or an increase with negative qtyType.
                        // Example: a decrease of 3 in a unit with ratioN 12 becomes -36, and an
                        // increase entered as -5 in the same unit becomes +60.
                        double basicQty = MathLib.round((lotnoTable.getDouble(l, lotnoQtyField) * price.getInteger(p, "ratioN") / price.getInteger(p, "ratioD")), TradeUtil.getCalcQtyDecimal(beId));
                        if (stkType == 2 && isPositive || stkType == 1 && !isPositive) {
                            basicQty *= -1;
                        }

                        double basicDualQty = 0.0;
                        long dualUnitId = 0L;
                        // Dual quantities are posted only when the lot row's dual unit exists for
                        // the product in the dual-unit table; otherwise both the dual quantity and
                        // the dual unit are 0. The sign rule is the same as for the base quantity.
                        int u = dualUnitIndex.seek(chkTable.getValueStr(index, proField) + "^v^" + lotnoTable.getValueStr(l, lotnoDualUnitField));
                        if (u > 0) {
                            dualUnitId = lotnoTable.getLong(l, lotnoDualUnitField);
                            basicDualQty = MathLib.round((lotnoTable.getDouble(l, lotnoDualQtyField) * dualUnit.getInteger(u, "ratioN") / dualUnit.getInteger(u, "ratioD")), TradeUtil.getDualQtyDecimal(beId, moduleName));
                            if (stkType == 2 && isPositive || stkType == 1 && !isPositive) {
                                basicDualQty *= -1;
                            }
                        }

                        // One allstock tuple per matching lot row, in the 21-column order of
                        // getInsertStockSql. tUnitId takes the footer's unit, while location and
                        // lot come from the lot row.
                        StringBuilder rowValue = new StringBuilder();
                        rowValue.append("(");
                        rowValue.append(v_stockconf.getValueStr(rec, "id") + ",");
                        rowValue.append(entity.getMainData().getLong(1, "id") + ",");
                        rowValue.append("'" + DateLib.dateToString(tDate) + "',");
                        rowValue.append(basicDualQty + ",");
                        rowValue.append(dualUnitId + ",");
                        rowValue.append(chkTable.getValue(index, unitField) + ",");
                        rowValue.append(beId + ",");
                        // Without a lot column, the business entity's default lot is stored.
                        if (lotnoTable.isFieldExist(lotnoField)) {
                            rowValue.append("'" + lotnoTable.getValue(l, lotnoField) + "',");
                        } else {
                            rowValue.append("'" + TradeUtil.getdefaProLotno(beId) + "',");
                        }
                        rowValue.append("'" + moduleName + "',");
                        rowValue.append(chkTable.getValue(index, proField) + ",");
                        rowValue.append(basicQty + ",");
                        rowValue.append(lotnoTable.getValue(l, lotnoLocField) + ",");
                        if (entity.getMainData().isFieldExist("virDeptId")) {
                            rowValue.append(entity.getMainData().getValue(1, "virDeptId") + ",");
                        } else {
                            rowValue.append("0,");
                        }
                        rowValue.append("'" + entity.getMainData().getValue(1, "status") + "',");
                        if (chkTable.isFieldExist("itemNo")) {
                            rowValue.append("'" + chkTable.getValue(index, "itemNo") + "',");
                        } else {
                            rowValue.append("'" + StringLib.padl(index + "", 6, ' ') + "',");
                        }
                        rowValue.append(curDomUc + ",");
                        rowValue.append(curUc + ",");
                        rowValue.append(curId + ",");
                        rowValue.append(rate + ",");
                        rowValue.append(costType + ",");
                        rowValue.append(stkType);
                        rowValue.append(")");
                        stockSql += (stockSql.isEmpty() ? "" : ",") + rowValue.toString();
                    }
                }
            }
            CawLog.info("upStkSave 1:(" + rec + " end):" + DateLib.dateTimeToString(DateLib.getCurTime()));
        }

        // The three inserts are added only when at least one allstock tuple exists, so promovement
        // tuples are not written when no lot row matched. stockmovement gets a single row from the
        // header and from the remarks table named by the module's remTable parameter.
        if (!StringLib.isEmpty(stockSql)) {
            genStockSql.add(getInsertStockSql() + stockSql + ";");
            SqlTable remTable = entity.getData(CawGlobal.getModule(moduleName).getParam().get("remTable"));
            genStockSql.add(getInsertStockMovementSql() + getStockMovementValue(beId, moduleName, tranCode, entity.getMainData(), remTable) + ";");
            genStockSql.add(getInsertProMovementSql() + proMovementSql + ";");
        } else if (!effConfig) {
            msg = CheckMsgLib.createMsg(TrdgError.INV_CONFIG_NOT_EXISTS, "ce01_trdg.noResultsMatchCond");
            return msg;
        }

        // Helper SQL is appended after the inserts, so it follows them in the returned list.
        for (UpStkHelper impl : upStkHelperImpls) {
            List<String> implSql = impl.getSqlAfterGenAllStock(moduleName, entity, stockconf);
            if (implSql != null && implSql.size() > 0) {
                genStockSql.addAll(implSql);
            }
        }
        return genStockSql;
    }

    /**
     * Writes promovement rows directly through a batched prepared statement, one batch per
     * effective inc/dec configuration row. Unlike upallstk it deletes nothing and applies no sign,
     * condition or inventory filter, so every footer row is inserted. It returns false after
     * logging an SQLException and true otherwise; other exceptions reach the caller.
     */
    @Deprecated
    public static boolean upProMovement(Connection conn, String moduleName, SqlEntity entity, SqlTable stockconf) throws Exception {
        SqlTable v_stockconf = stockconf.genEmptyTable();
        for (int rec = 1; rec <= stockconf.size(); rec++) {
            if (MacUtil.isIn(stockconf.getValueStr(rec, "stkType"), new String[]{"inc", "dec"})) {
                SqlTableLib.copyRow(rec, stockconf, v_stockconf);
            }
        }
        Long beId = entity.getMainData().getLong(1, "beId");
        String proMovementSql = "";
        Date tDate = DateLib.getEmptyTime();
        String tranCode = "";
        String codeField = CawGlobal.getModule(moduleName).getGenCode_Field();
        if (StringLib.isEmpty(codeField)) {
            codeField = "code";
        }
        if (entity.getMainData().isFieldExist(codeField)) {
            tranCode = entity.getMainData().getValueStr(1, codeField);
        }
        for (int rec = 1; rec <= v_stockconf.size(); rec++) {
            // The same whole-day effective-range test as in upallstk decides whether the
            // configuration row applies.
            tDate = (Date) entity.getData(v_stockconf.getString(rec, "dateTableName")).getValue(1, v_stockconf.getString(rec, "dateFieldName"));
            tDate = DateLib.parseDate(DateLib.dateToString(tDate));
            Date expDate = (Date) v_stockconf.getValue(rec, "expDate");
            if (DateLib.isEmptyDate(expDate)) {
                expDate = DateLib.getMaxDate();
            }
            if (tDate.after(expDate) || tDate.before((Date) v_stockconf.getValue(rec, "effDate"))) {
                continue;
            }
            String footerTableName = v_stockconf.getString(rec, "footerTableName");
            String proField = v_stockconf.getString(rec, "proFieldName");
            String qtyField = v_stockconf.getString(rec, "qtyFieldName");
            String unitField = v_stockconf.getString(rec, "unitFieldName");
            String dualQtyField = v_stockconf.getString(rec, "dualQtyFieldName");
            String dualUnitField = v_stockconf.getString(rec, "dualUnitFieldName");
            String lotField = v_stockconf.getString(rec, "lotFieldName");
            String bDescField = v_stockconf.getString(rec, "bDescFieldName");
            String dDescField = v_stockconf.getString(rec, "dDescFieldName");
            String sourceTypeField = v_stockconf.getString(rec, "sourceTypeFieldName");
            String sourceTranField = v_stockconf.getString(rec, "sourceTranFieldName");
            String sourceLotField = v_stockconf.getString(rec, "sourceLotFieldName");

            SqlTable chkTable = entity.getData(footerTableName);
            SqlTable header = entity.getMainData();

            if (chkTable != null && chkTable.size() > 0) {
                PreparedStatement insertStmt = null;
                // 24 placeholders, one per column of getInsertProMovementSql; the setObject calls
                // below, counted by j, must stay in that column order.
                proMovementSql = getInsertProMovementSql() + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                CawLog.info(proMovementSql);
                try {
                    insertStmt = conn.prepareStatement(proMovementSql);
                    for (int index = 1; index <= chkTable.size(); index++) {
                        int j = 0;
                        insertStmt.setObject(++j, v_stockconf.getValueStr(rec, "id"));
                        insertStmt.setObject(++j, beId);
                        insertStmt.setObject(++j, moduleName);
                        insertStmt.setObject(++j, entity.getMainData().getLong(1, "id"));
                        insertStmt.setObject(++j, DateLib.dateToString(tDate));
                        insertStmt.setObject(++j, tranCode);
                        if (chkTable.isFieldExist("itemNo")) {
                            insertStmt.setObject(++j, chkTable.getValue(index, "itemNo"));
                        } else {
                            insertStmt.setObject(++j, StringLib.padl(index + "", 6, ' '));
                        }
                        insertStmt.setObject(++j, chkTable.getValue(index, proField));
                        insertStmt.setObject(++j, chkTable.getValue(index, lotField));
                        if (chkTable.isFieldExist("refCode")) {
                            insertStmt.setObject(++j, chkTable.getValue(index, "refCode"));
                        } else {
                            insertStmt.setObject(++j, "");
                        }
                        insertStmt.setObject(++j, chkTable.getValue(index, qtyField));
                        insertStmt.setObject(++j, chkTable.getValue(index, unitField));
                        insertStmt.setObject(++j, chkTable.getValue(index, dualQtyField));
                        insertStmt.setObject(++j, chkTable.getValue(index, dualUnitField));
                        if (chkTable.isFieldExist("up")) {
                            insertStmt.setObject(++j, chkTable.getValue(index, "up"));
                        } else {
                            insertStmt.setObject(++j, 0);
                        }
                        if (chkTable.isFieldExist("amt")) {
                            insertStmt.setObject(++j, chkTable.getValue(index, "amt"));
                        } else {
                            insertStmt.setObject(++j, 0);
                        }
                        if (chkTable.isFieldExist("domAmt")) {
                            insertStmt.setObject(++j, chkTable.getValue(index, "domAmt"));
                        } else if (chkTable.isFieldExist("amt") && header.isFieldExist("rate")) {
                            insertStmt.setObject(++j, MathLib.round(chkTable.getValueNum(index, "amt") * header.getValueNum(1, "rate"), 2));
                        } else {
                            insertStmt.setObject(++j, 0);
                        }
                        if (chkTable.isFieldExist("disc")) {
                            insertStmt.setObject(++j, chkTable.getValue(index, "disc"));
                        } else {
                            insertStmt.setObject(++j, 0);
                        }
                        if (chkTable.isFieldExist(sourceTypeField)) {
                            insertStmt.setObject(++j, chkTable.getValue(index, sourceTypeField));
                        } else {
                            insertStmt.setObject(++j, "");
                        }
                        if (chkTable.isFieldExist(sourceTranField)) {
                            insertStmt.setObject(++j, chkTable.getValue(index, sourceTranField));
                        } else {
                            insertStmt.setObject(++j, 0);
                        }
                        if (chkTable.isFieldExist(sourceLotField)) {
                            insertStmt.setObject(++j, chkTable.getValue(index, sourceLotField));
                        } else {
                            insertStmt.setObject(++j, "");
                        }
                        if (chkTable.isFieldExist(bDescField)) {
                            insertStmt.setObject(++j, chkTable.getValue(index, bDescField));
                        } else {
                            insertStmt.setObject(++j, "");
                        }
                        if (chkTable.isFieldExist(dDescField)) {
                            insertStmt.setObject(++j, chkTable.getValue(index, dDescField));
                        } else {
                            insertStmt.setObject(++j, "");
                        }
                        // Translated descriptions go in as a JSON string here, whereas upallstk
                        // uses a JSON_OBJECT SQL call.
                        insertStmt.setObject(++j, getDescI18nField(chkTable, index, bDescField, dDescField));
                        insertStmt.addBatch();
                    }
                    insertStmt.executeBatch();
                    insertStmt.close();
                } catch (SQLException e) {
                    CawLog.logException(e);
                    return false;
                } finally {
                    if (insertStmt != null) {
                        insertStmt.close();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds a JSON object of translated descriptions from the row's i18n column. An entry whose
     * key starts with bDescField becomes bDesc_part, otherwise one starting with dDescField
     * becomes dDesc_part, where part is the text between the key's first and second underscore.
     * Example: with bDescField desc, the key desc_en gives bDesc_en and desc_zh_TW gives bDesc_zh.
     * A missing or empty i18n column gives {}.
     */
    private static String getDescI18nField(SqlTable chkTable, int index, String bDescField, String dDescField) {
        JSONObject json = new JSONObject();
        if (chkTable.isFieldExist(MessLib.i18nField) && !chkTable.getString(index, MessLib.i18nField).isEmpty()) {
            JSONObject i18nObject = JSONObject.parseObject(chkTable.getString(index, MessLib.i18nField));
            Set<Map.Entry<String, Object>> entrySet = i18nObject.entrySet();
            for (Map.Entry<String, Object> i18nSingleItem : entrySet) {
                if (bDescField != null && !bDescField.isEmpty() && i18nSingleItem.getKey().startsWith(bDescField)) {
                    json.put("bDesc_" + i18nSingleItem.getKey().split("_")[1], i18nSingleItem.getValue().toString());
                } else if (dDescField != null && !dDescField.isEmpty() && i18nSingleItem.getKey().startsWith(dDescField)) {
                    json.put("dDesc_" + i18nSingleItem.getKey().split("_")[1], i18nSingleItem.getValue().toString());
                }
            }
        }
        return json.toJSONString();
    }

    /**
     * Applies the same key mapping as getDescI18nField but renders it as a SQL
     * JSON_OBJECT('key','value',...) call with single quotes doubled; with no matching entries it
     * returns JSON_OBJECT(), an empty object.
     */
    private static String getDescI18nFieldInsertSql(SqlTable chkTable, int index, String bDescField, String dDescField) {
        StringBuffer sql = new StringBuffer();
        if (chkTable.isFieldExist(MessLib.i18nField) && !chkTable.getString(index, MessLib.i18nField).isEmpty()) {
            JSONObject i18nObject = JSONObject.parseObject(chkTable.getString(index, MessLib.i18nField));
            Set<Map.Entry<String, Object>> entrySet = i18nObject.entrySet();
            for (Map.Entry<String, Object> i18nSingleItem : entrySet) {
                if (bDescField != null && !bDescField.isEmpty() && i18nSingleItem.getKey().startsWith(bDescField)) {
                    if (!sql.toString().isEmpty()) {
                        sql.append(",");
                    }
                    sql.append("'" + ("bDesc_" + i18nSingleItem.getKey().split("_")[1]).replace("'", "''") + "'");
                    sql.append(",'" + i18nSingleItem.getValue().toString().replace("'", "''") + "'");
                } else if (dDescField != null && !dDescField.isEmpty() && i18nSingleItem.getKey().startsWith(dDescField)) {
                    if (!sql.toString().isEmpty()) {
                        sql.append(",");
                    }
                    sql.append("'" + ("dDesc_" + i18nSingleItem.getKey().split("_")[1]).replace("'", "''") + "'");
                    sql.append(",'" + i18nSingleItem.getValue().toString().replace("'", "''") + "'");
                }
            }
        }
        return "JSON_OBJECT(" + sql.toString() + ")";
    }

    /**
     * Calls load_pro_price_loc with the XML as one quoted argument and returns all its result
     * sets; the caller treats null as a failure.
     */
    private static List<SqlTable> loadProPriceLoc(String xmlStr) {
        String sql = "CALL load_pro_price_loc ('" + sqlText(xmlStr) + "')";
        return CawDs.getSqlResults(sql);
    }

    /**
     * Calls load_pro_price_loc_lotno in the same way; efe_check_ophy reads its four result sets by
     * position.
     */
    private static List<SqlTable> loadProPriceLocLotno(String xmlStr) {
        String sql = "CALL load_pro_price_loc_lotno ('" + sqlText(xmlStr) + "')";
        return CawDs.getSqlResults(sql);
    }

    /**
     * Doubles single quotes for use inside a quoted SQL literal; String.valueOf turns null into
     * the text null.
     */
    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Column list for the allstock tuples built in upallstk; the 21 values of each tuple must
     * follow this order.
     */
    private static String getInsertStockSql() {
        return "insert into allstock(stockConfId, tranId,tDate, dualQty, dualUnitId,tUnitId,beId,lotNoId,tranType,proId,qty,locId,virDeptId,status,itemNo,domUc,uc,curId,rate,costType,stkType)values";
    }

    /**
     * 19 columns, filled in this order by getStockMovementValue.
     */
    private static String getInsertStockMovementSql() {
        return "insert into stockmovement(beId, tranType, tranId, tDate, tranCode, doctypeId, flowTypeId, cusId, venId, curId, rate, cnDeptId, staffId, virDeptId, amt, ttlAmt, ttlDisc, ttlCharge, remarks)values";
    }

    /**
     * 24 columns, shared by the tuples of upallstk and the placeholders of upProMovement.
     */
    private static String getInsertProMovementSql() {
        return "insert into promovement(stockConfId, beId, tranType, tranId, tDate, tranCode, itemNo, proId, lot, refCode, qty, unitId, dualQty, dualUnitId, up, amt, domAmt, disc, sourceType, sourceId, sourceLot, bDesc, dDesc, i18nField) values ";
    }

    /**
     * Builds the single stockmovement tuple from header row 1, with a default for each missing
     * column: today's date for tDate, jlTypeId when doctypeId is absent, the domestic currency for
     * curId, 1 for rate, and 0 for ids and amounts. Remarks come from row 1 of remTable when it
     * has a remarks column.
     */
    private static String getStockMovementValue(long beId, String moduleName, String tranCode, SqlTable mainData, SqlTable remTable) {
        StringBuilder tranValue = new StringBuilder();
        tranValue.append("(");
        tranValue.append(beId + ",");
        tranValue.append("'" + moduleName + "',");
        tranValue.append(mainData.getLong(1, "id") + ",");
        if (mainData.isFieldExist("tDate")) {
            tranValue.append("'" + DateLib.dateToString((Date) mainData.getValue(1, "tDate")) + "',");
        } else {
            tranValue.append("'" + DateLib.dateToString(DateLib.getCurDate()) + "',");
        }
        tranValue.append("'" + tranCode.replace("'", "''") + "',");
        if (mainData.isFieldExist("doctypeId")) {
            tranValue.append(mainData.getValue(1, "doctypeId") + ",");
        } else if (mainData.isFieldExist("jlTypeId")) {
            tranValue.append(mainData.getValue(1, "jlTypeId") + ",");
        } else {
            tranValue.append("0,");
        }
        if (mainData.isFieldExist("flowTypeId")) {
            tranValue.append(mainData.getValue(1, "flowTypeId") + ",");
        } else {
            tranValue.append("0,");
        }
        if (mainData.isFieldExist("cusId")) {
            tranValue.append(mainData.getValue(1, "cusId") + ",");
        } else {
            tranValue.append("0,");
        }
        if (mainData.isFieldExist("venId")) {
            tranValue.append(mainData.getValue(1, "venId") + ",");
        } else {
            tranValue.append("0,");
        }
        if (mainData.isFieldExist("curId")) {
            tranValue.append(mainData.getValue(1, "curId") + ",");
        } else {
            tranValue.append(MacUtil.getDomCurId(beId) + ",");
        }
        if (mainData.isFieldExist("rate")) {
            tranValue.append(mainData.getValue(1, "rate") + ",");
        } else {
            tranValue.append("1,");
        }
        if (mainData.isFieldExist("cnDeptId")) {
            tranValue.append(mainData.getValue(1, "cnDeptId") + ",");
        } else {
            tranValue.append("0,");
        }
        if (mainData.isFieldExist("staffId")) {
            tranValue.append(mainData.getValue(1, "staffId") + ",");
        } else {
            tranValue.append("0,");
        }
        if (mainData.isFieldExist("virDeptId")) {
            tranValue.append(mainData.getValue(1, "virDeptId") + ",");
        } else {
            tranValue.append("0,");
        }
        if (mainData.isFieldExist("amt")) {
            tranValue.append(mainData.getValue(1, "amt") + ",");
        } else {
            tranValue.append("0,");
        }
        if (mainData.isFieldExist("ttlAmt")) {
            tranValue.append(mainData.getValue(1, "ttlAmt") + ",");
        } else {
            tranValue.append("0,");
        }
        if (mainData.isFieldExist("ttlDisc")) {
            tranValue.append(mainData.getValue(1, "ttlDisc") + ",");
        } else {
            tranValue.append("0,");
        }
        if (mainData.isFieldExist("ttlCharge")) {
            tranValue.append(mainData.getValue(1, "ttlCharge") + ",");
        } else {
            tranValue.append("0,");
        }
        if (remTable != null && remTable.size() > 0 && remTable.isFieldExist("remarks")) {
            tranValue.append("'" + remTable.getValueStr(1, "remarks").replaceAll("'", "''") + "'");
        } else {
            tranValue.append("''");
        }
        tranValue.append(")");
        return tranValue.toString();
    }

    public static Object calcForluma(String formula, String mainTableName, SqlTable mainTable, String footerTableName, SqlTable footerTable) {
        if (formula.startsWith("@D_" + footerTableName + "_")) {
            String chkField = formula.substring(("@D_" + footerTableName + "_").length());
            if (footerTable.isFieldExist(chkField)) {
                return footerTable.getValue(1, chkField);
            }
        }
        Map<String, Object> formulaData = new HashMap<String, Object>();
        addFormulaData(formula, formulaData, mainTable, mainTableName, true);
        addFormulaData(formula, formulaData, footerTable, footerTableName, false);
        FormulaDto dto = new FormulaDto();
        dto.setFormula(formula);
        dto.setData(formulaData);
        dto.setType(FormulaReturnType.NUMBER);
        return FormulaLib.run(dto);
    }

    private static void addFormulaData(String formula, Map<String, Object> formulaData, SqlTable myTable, String myTableName, boolean isMainTable) {
        DdTable ddTable = CawGlobal.getDDTable(myTableName);
        for (DdColumn col : ddTable.getColumn().values()) {
            String keyValue = myTableName + "_" + col.getName();
            if (formula.contains("@D_" + keyValue)) {
                formulaData.put(keyValue, myTable.getValue(1, col.getName()));
            }
            if (formula.contains(keyValue + "_c") || formula.contains(keyValue + "_d")) {
                CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
                if (pattern instanceof LookupPattern && !pattern.getCode().equals("erp_import_id")) {
                    StLookupDto dto = StLookupLib.getDto(pattern.getCode(), myTable.getLong(1, col.getName()));
                    if (dto != null) {
                        formulaData.put(keyValue + "_c", dto.getCode());
                        formulaData.put(keyValue + "_d", dto.getDesc());
                    }
                }
            }
        }
    }

    /**
     * Delegates unchanged to MacCheckerUtil.
     */
    public static Map<String, SqlTable> getRefTableMap(Map<String, SqlTable> refDatas, String mainTableName, String sourceTableName, SqlTable sourceTable) {
        return MacCheckerUtil.getRefTableMap(refDatas, mainTableName, sourceTableName, sourceTable);
    }

    /**
     * Delegates unchanged to MacCheckerUtil; efe_check_ophy and upallstk call it once per header
     * before looping over rows.
     */
    public static Map<String, SqlTable> processRefTableMap(String condFormula, String mainTableName, SqlTable mainTable, String footerTablename, SqlTable footerTable) {
        return MacCheckerUtil.processRefTableMap(condFormula, mainTableName, mainTable, footerTablename, footerTable);
    }

    /**
     * Returns the configuration rows whose effective range covers the document date read from
     * their date table, of any stkType, unlike the inc/dec filtering elsewhere. Null or empty
     * input gives null; no effective row gives an empty table with the same columns.
     */
    public static SqlTable getEffectiveConf(SqlEntity entity, SqlTable stockconf) {
        if (stockconf == null || stockconf.size() == 0) {
            return null;
        }
        SqlTable v_stockconf = stockconf.genEmptyTable();
        for (int rec = 1; rec <= stockconf.size(); rec++) {
            Date tDate = (Date) entity.getData(stockconf.getString(rec, "dateTableName")).getValue(1, stockconf.getString(rec, "dateFieldName"));
            tDate = DateLib.parseDate(DateLib.dateToString(tDate));
            Date expDate = (Date) stockconf.getValue(rec, "expDate");
            if (DateLib.isEmptyDate(expDate)) {
                expDate = DateLib.getMaxDate();
            }
            if (tDate.after(expDate) || tDate.before((Date) stockconf.getValue(rec, "effDate"))) {
                continue;
            }
            SqlTableLib.copyRow(rec, stockconf, v_stockconf);
        }
        return v_stockconf;
    }


    /**
     * Returns local balances plus one bare row (keys and date asAt, no figures) for each requested
     * lot key the procedure returned nothing for, so every key appears. Both sides build keys as
     * loc^v^pro^v^lot; a null from the inner call, meaning no lot rows, is passed on.
     */
    public static SqlTable reGenStockTable(String tranType, long tranId, String beIds, SqlTable lotnoTable, String asAt, String proField, String locField, String lotnoField) {
        SqlTable retTable = reGenStockTable(null, tranType, tranId, beIds, lotnoTable, asAt, proField, locField, lotnoField);
        if (retTable != null) {
            List<String> lotList = ListLib.newList();

            for (int rec : retTable) {
                String locId = retTable.getValueStr(rec, "locId");
                String proId = retTable.getValueStr(rec, "proId");
                String lotNoId = retTable.getValueStr(rec, "lotno");
                String key = locId + "^v^" + proId + "^v^" + lotNoId;
                if (!lotList.contains(key)) {
                    lotList.add(key);
                }
            }

            for (int rec : lotnoTable) {
                String locId = lotnoTable.getValueStr(rec, locField);
                String proId = lotnoTable.getValueStr(rec, proField);
                String lotNoId = lotnoTable.getValueStr(rec, lotnoField);
                String key = locId + "^v^" + proId + "^v^" + lotNoId;
                if (!lotList.contains(key)) {
                    int i = retTable.addRow();
                    retTable.setValue(i, "locId", locId);
                    retTable.setValue(i, "proId", proId);
                    retTable.setValue(i, "lotno", lotNoId);
                    retTable.setValue(i, "tDate", DateLib.parseDate(asAt));
                }
            }
        }
        return retTable;
    }

    /**
     * Returns null for no lot rows, otherwise a balance table. Without ssInfo it queries the local
     * procedure. With ssInfo it builds an id mapping from a copy of the lot table, asks the
     * head-office server for stock under the mapped business entity, restores local ids in the
     * answer, and passes local balances with it to reduceLocalStock. A null answer is replaced by
     * an empty table with the expected balance columns, so callers can always index and append.
     */
    public static SqlTable reGenStockTable(ShopServerInfo ssInfo, String tranType, long tranId, String beIds, SqlTable lotnoTable, String asAt, String proField, String locField, String lotnoField) {
        if (lotnoTable.size() == 0) {
            return null;
        }
        SqlTable retTable = null;
        if (ssInfo == null) {
            String proXml = MacXMLUtil.buildXmlString(lotnoTable, new String[]{proField, locField, lotnoField}, new String[]{"proId", "locId", "lotno"});
            retTable = reGenStockTable(beIds, proXml, asAt, tranType, tranId);
        } else {
            Date tranDate = DateLib.parseDate(asAt);
            String tDate = DateLib.dateToString(tranDate);

            SqlTable curTable = ClassLib.copyObject(lotnoTable);
            Map<String, Map<Long, Long>> mappingMap = ShopServerUtil.getServerMap(curTable, proField, locField, lotnoField);
            String newbeIds = ShopServerUtil.getServerId("dept", ConvertLib.toLong(beIds));
            String proXml = MacXMLUtil.buildXmlString(curTable, new String[]{proField, locField, lotnoField}, new String[]{"proId", "locId", "lotno"});
            retTable = ShopServerUtil.getHQStock(ssInfo, tranType, tranId, newbeIds, proXml, tDate);

            if (retTable != null) {
                // The server answer is converted back to local ids before the local balances are
                // combined with it, so both tables use the same keys.
                ShopServerUtil.restoreLocalId(mappingMap, retTable, "proId", "locId", "lotno");
                proXml = MacXMLUtil.buildXmlString(lotnoTable, new String[]{proField, locField, lotnoField}, new String[]{"proId", "locId", "lotno"});
                SqlTable localTable = reGenStockTable(beIds, proXml, tDate, tranType, tranId);
                if (localTable != null && localTable.size() > 0) {
                    int qtyDeci = TradeUtil.getCalcQtyDecimal(ConvertLib.toLong(beIds));
                    ShopServerUtil.reduceLocalStock(qtyDeci, retTable, localTable);
                }
            }
        }
        if (retTable == null) {
            retTable = new SqlTable();
            retTable.addField(new SqlTableField("proId", Long.class));
            retTable.addField(new SqlTableField("locId", Long.class));
            retTable.addField(new SqlTableField("lotno", Long.class));
            retTable.addField(new SqlTableField("tDate", Date.class));
            retTable.addField(new SqlTableField("qty", Double.class));
            retTable.addField(new SqlTableField("v_qty", Double.class));
            retTable.addField(new SqlTableField("bal", Double.class));
            retTable.addField(new SqlTableField("bal_a", Double.class));
            retTable.addField(new SqlTableField("origBal", Double.class));
            retTable.addField(new SqlTableField("origBal_a", Double.class));
            retTable.addField(new SqlTableField("neg_na", Double.class));
            retTable.addField(new SqlTableField("origNeg_na", Double.class));
        }
        return retTable;
    }

    /**
     * Calls lstkday3 with the business entity, key XML, date and the skip list from
     * getSkipStockXml, and turns its rows into running balances per loc/pro/lot key. Each row's
     * bal, bal_a and neg_na are added to the previous row of the same key in the order returned;
     * bal values 10, -3 and 5 for one key become 10, 7 and 12. The orig columns freeze these
     * figures, and qty and v_qty are added empty for efe_check_ophy to fill. A null from the
     * procedure gives null.
     */
    public static SqlTable reGenStockTable(String beIds, String proXml, String asAt, String tranType, long tranId) {
        String skipXml = getSkipStockXml(tranType, tranId);
        String sql = "call lstkday3(" + ConvertLib.toLong(beIds) + ",'" + sqlText(proXml) + "', '" + sqlText(asAt) + "', '" + sqlText(skipXml) + "')";
        SqlTable stockTable = CawDs.getSqlResult(sql);
        if (stockTable != null) {
            SqlTable retTable = stockTable.genEmptyTable();
            retTable.addField(new SqlTableField("qty", Double.class));
            retTable.addField(new SqlTableField("v_qty", Double.class));
            retTable.addField(new SqlTableField("origBal", Double.class));
            retTable.addField(new SqlTableField("origBal_a", Double.class));
            retTable.addField(new SqlTableField("origNeg_na", Double.class));
            int qtyDeci = TradeUtil.getCalcQtyDecimal(ConvertLib.toLong(beIds));
            Map<String, List<StockChecker.StockLevel>> stockMap = new HashMap<String, List<StockChecker.StockLevel>>();
            for (int rec : stockTable) {
                String locId = stockTable.getValueStr(rec, "locId");
                String proId = stockTable.getValueStr(rec, "proId");
                String lotNoId = stockTable.getValueStr(rec, "lotno");
                Date tDate = (Date) stockTable.getValue(rec, "tDate");
                Double bal = stockTable.getValueNum(rec, "bal");
                Double bal_a = stockTable.getValueNum(rec, "bal_a");
                Double neg_na = stockTable.getValueNum(rec, "neg_na");

                String key = locId + "^v^" + proId + "^v^" + lotNoId;
                List<StockChecker.StockLevel> stockList = new LinkedList<StockChecker.StockLevel>();
                if (stockMap.containsKey(key)) {
                    stockList = stockMap.get(key);
                    // Only the last level of a key's list is read, carrying the running total
                    // forward.
                    if (stockList.size() > 0) {
                        StockChecker.StockLevel lastLevel = stockList.get(stockList.size() - 1);
                        bal = MathLib.round(bal + lastLevel.getBal(), qtyDeci);
                        bal_a = MathLib.round(bal_a + lastLevel.getBal_a(), qtyDeci);
                        neg_na = MathLib.round(neg_na + lastLevel.getNeg_na(), qtyDeci);
                    }
                }
                StockChecker.StockLevel sl = new StockChecker.StockLevel(locId, proId, lotNoId, tDate);
                sl.setBal(bal);
                sl.setBal_a(bal_a);
                sl.setNeg_na(neg_na);
                stockList.add(sl);

                stockMap.put(key, stockList);
                int i = retTable.addRow();
                retTable.setValue(i, "locId", locId);
                retTable.setValue(i, "proId", proId);
                retTable.setValue(i, "lotno", lotNoId);
                retTable.setValue(i, "tDate", tDate);
                retTable.setValue(i, "bal", bal);
                retTable.setValue(i, "bal_a", bal_a);
                retTable.setValue(i, "neg_na", neg_na);
                retTable.setValue(i, "origBal", bal);
                retTable.setValue(i, "origBal_a", bal_a);
                retTable.setValue(i, "origNeg_na", neg_na);
            }
            return retTable;
        }
        return null;
    }

    /**
     * System check: an allowNs trading setting skips the check entirely.
     */
    public static CheckMsg negativeStockChk(SeCurdParam param) {
        return negativeStockChk(param, true);
    }

    /**
     * Runs the negative-stock check for a save or a delete. It returns null when the check does
     * not apply or finds nothing, a CheckMsg from efe_check_ophy on a lookup error, or a
     * NEGATIVESTOCK message with locators on the offending rows and the shortage table as JSON.
     * Configuration rows are checked in order, and the first one with shortages ends the loop. The
     * message's pass flag is the inverse of probitted, so a business rule can let the save go
     * ahead despite the warning.
     */
    public static CheckMsg negativeStockChk(SeCurdParam param, boolean isSysChk) {
        CheckMsg msg = null;
        String moduleName = param.getModule();
        Module module = CawGlobal.getModule(moduleName);
        if (module != null && !module.isUseBe()) {
            return msg;
        }
        ShopServerInfo ssInfo = null;
        // Shop-server mode needs both the request flag and the ce01_possync flag; without server
        // info or an access token the check is skipped rather than run locally.
        boolean isShopServer = param.getJsonParam().getBooleanValue("isShopServer") && MacUtil.getFlag("ce01_possync");
        if (isShopServer) {
            ssInfo = ShopServerUtil.getServerInfo();
            if (ssInfo == null || StringLib.isEmpty(ssInfo.getAccess_token())) {
                return msg;
            }
        }

        Long beId = 0L;
        Long tranId = 0L;
        SqlEntity entity = null;
        boolean delete = false;
        // On save the entity comes with the request; on delete the stored document is loaded, and
        // a document not found in the database skips the check.
        if (param instanceof SeSaveParam) {
            entity = ((SeSaveParam) param).getSqlEntity();
            tranId = entity.getMainData().getLong(1, "id");
            beId = entity.getMainData().getLong(1, "beId");
        } else if (param instanceof SeDeleteParam) {
            SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
            if (curdEao == null) {
                CawLog.error("SqlEntityEAOLocal is null");
                return null;
            }
            SeReadParam readParam = new SeReadParam(param.getModule());
            readParam.setEntityId(param.getEntityId());
            entity = curdEao.loadEntity(readParam);
            if (entity != null) {
                tranId = entity.getMainData().getLong(1, "id");
                beId = entity.getMainData().getLong(1, "beId");
                delete = true;
            } else { //could not find the tran in DB
                return null;
            }
        }
        if (entity == null || beId == 0)
            return msg;

        SqlTable stockconf = TradeUtil.getInventoryConfTable(beId, moduleName);
        if (stockconf == null || stockconf.size() == 0) {
            return msg;
        }

        SqlTable v_stockconf = stockconf.genEmptyTable();
        for (int rec = 1; rec <= stockconf.size(); rec++) {
            if (MacUtil.isIn(stockconf.getValueStr(rec, "stkType"), new String[]{"inc", "dec"})) {
                SqlTableLib.copyRow(rec, stockconf, v_stockconf);
            }
        }
        if (v_stockconf.size() == 0) {
            return msg;
        }

        for (int rec = 1; rec <= v_stockconf.size(); rec++) {
            // The Date value drives the effective-range test, while the string form is what
            // efe_check_ophy compares against balance dates.
            Date tranDate = (Date) entity.getData(v_stockconf.getString(rec, "dateTableName")).getValue(1, v_stockconf.getString(rec, "dateFieldName"));
            String tDate = entity.getData(v_stockconf.getString(rec, "dateTableName")).getValueStr(1, v_stockconf.getString(rec, "dateFieldName"));
            Date expDate = (Date) v_stockconf.getValue(rec, "expDate");
            if (DateLib.isEmptyDate(expDate)) {
                expDate = DateLib.getMaxDate();
            }
            if (tranDate.after(expDate) || tranDate.before((Date) v_stockconf.getValue(rec, "effDate"))) {
                continue;
            }
            boolean isPositive = v_stockconf.getValueStr(rec, "qtyType").equals("positive");
            // inc maps to stock-in (1) and dec to stock-out (2); no other stkType reaches this
            // point.
            int stock_in_out = v_stockconf.getValueStr(rec, "stkType").equals("inc") ? 1 : 2;
            String footerTableName = v_stockconf.getString(rec, "footerTableName");
            String proField = v_stockconf.getString(rec, "proFieldName");
            String qtyField = v_stockconf.getString(rec, "qtyFieldName");
            String locField = v_stockconf.getString(rec, "locFieldName");
            String lotnoTableName = v_stockconf.getString(rec, "lotnoTableName");
            String lotnoField = v_stockconf.getString(rec, "lotnoName");
            String lotnoQtyField = v_stockconf.getString(rec, "lotnoQtyName");
            String lotnoUnitField = v_stockconf.getString(rec, "lotnoUnitName");
            String lotnoLocField = v_stockconf.getString(rec, "lotnoLocName");
            String condFormula = v_stockconf.getString(rec, "condFormula");

            SqlTable mainTable = entity.getMainData(); //header
            SqlTable mainFooter = entity.getData(footerTableName);
            SqlTable lotnoTable = entity.getData(lotnoTableName);

            // Sets up the current and saved sides. On a save with a nonzero id, the saved header,
            // footer and lot rows are loaded from the database, by hId for details and by id for
            // the header; with id 0 they stay empty. On delete the loaded document becomes the
            // saved side and the current side is emptied, so the check measures the effect of
            // removing it.
            SqlTable v_lotnoTable = lotnoTable.genEmptyTable();
            SqlTable v_mainFooter = mainFooter.genEmptyTable();
            SqlTable v_mainTable = mainTable.genEmptyTable();
            if (delete) {
                v_lotnoTable = entity.getData(lotnoTableName);
                v_mainFooter = entity.getData(footerTableName);
                v_mainTable = entity.getMainData(); //header
                lotnoTable = v_lotnoTable.genEmptyTable();
                mainFooter = v_mainFooter.genEmptyTable();
            } else if (tranId != 0) {
                v_lotnoTable = excQuery(lotnoTableName, tranId + "");
                v_mainFooter = excQuery(footerTableName, tranId + "");
                v_mainTable = excQuery(module.getMainTable(), tranId + "", false);
            }
            // A failed load returns at once, so later configuration rows are not checked either.
            if (v_lotnoTable == null || v_mainFooter == null || v_mainTable == null) {
                return msg;
            }

            // footerIndex links each lot row to its footer row; efe_check_ophy uses it for the
            // quantity sign and the condition formula.
            lotnoTable.addField(new SqlTableField("footerIndex", Integer.class));
            v_lotnoTable.addField(new SqlTableField("footerIndex", Integer.class));

            // For a separate lot table, the product, the footer row and, when the lot row has no
            // location, the footer's location are copied in by matching footerKey; unmatched lot
            // rows keep an empty footerIndex. When lot data lives in the footer table, each row is
            // its own footer row.
            if (!footerTableName.equals(lotnoTableName)) {
                if (!lotnoTable.isFieldExist(proField)) {
                    lotnoTable.addField(new SqlTableField(proField, Long.class));
                }
                if (!lotnoTable.isFieldExist(locField)) {
                    lotnoTable.addField(new SqlTableField(locField, Long.class));
                }
                ITableStaticIndex footerIndex = new TableStaticIndexAdapter(mainFooter) {
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "footerKey");
                    }
                };
                footerIndex.action();
                for (int index = 1; index <= lotnoTable.size(); index++) {
                    int row = footerIndex.seek(lotnoTable.getValueStr(index, "footerKey"));
                    if (row > 0) {
                        lotnoTable.setValue(index, proField, mainFooter.getValue(row, proField));
                        if (lotnoTable.getLong(index, lotnoLocField) == 0l) {
                            lotnoTable.setValue(index, lotnoLocField, mainFooter.getValue(row, locField));
                        }
                        lotnoTable.setValue(index, "footerIndex", row);
                    }
                }
                if (!v_lotnoTable.isFieldExist(proField)) {
                    v_lotnoTable.addField(new SqlTableField(proField, Long.class));
                }
                if (!v_lotnoTable.isFieldExist(locField)) {
                    v_lotnoTable.addField(new SqlTableField(locField, Long.class));
                }
                ITableStaticIndex v_footerIndex = new TableStaticIndexAdapter(v_mainFooter) {
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "footerKey");
                    }
                };
                v_footerIndex.action();
                for (int index = 1; index <= v_lotnoTable.size(); index++) {
                    int row = v_footerIndex.seek(v_lotnoTable.getValueStr(index, "footerKey"));
                    if (row > 0) {
                        v_lotnoTable.setValue(index, proField, v_mainFooter.getValue(row, proField));
                        if (v_lotnoTable.getLong(index, lotnoLocField) == 0l) {
                            v_lotnoTable.setValue(index, lotnoLocField, v_mainFooter.getValue(row, locField));
                        }
                        v_lotnoTable.setValue(index, "footerIndex", row);
                    }
                }
            } else {
                for (int index = 1; index <= lotnoTable.size(); index++) {
                    lotnoTable.setValue(index, "footerIndex", index);
                }
                for (int index = 1; index <= v_lotnoTable.size(); index++) {
                    v_lotnoTable.setValue(index, "footerIndex", index);
                }
            }
            // Without an allowNs setting, the check is required and a shortage blocks (probitted).
            // With allowNs, a system check returns at once; a user check becomes optional unless
            // the allowNs business rule says otherwise, and that rule's role and user lists decide
            // whether a shortage still blocks. The request parameter allowNs_required overrides
            // required last.
            boolean required = true;
            boolean probitted = true;

            SqlTable tradingSetting = TradeUtil.getTradingSettingData(beId);
            if (tradingSetting != null && tradingSetting.size() > 0) {
                if (tradingSetting.getBoolean(1, "allowNs")) { //allow negative stock
                    if (isSysChk) {
                        return null;
                    }
                    required = false;
                    SqlTable bsrule = BsRuleUtil.getBsRulet(beId, module.getName(), "allowNs");
                    if (bsrule != null && bsrule.size() > 0) {
                        required = bsrule.getBoolean(1, "required");
                        probitted = BsRuleUtil.checkProbitted(bsrule.getBoolean(1, "probitted"), beId, bsrule.getString(1, "roleList"), bsrule.getString(1, "userList"));
                    }
                }
            }
            if (param.getJsonParam().containsKey("allowNs_required")) {
                required = param.getJsonParam().getBooleanValue("allowNs_required");
            }
            // Arguments are mapped by role: the lot table's location, quantity and unit fields are
            // passed as locField, qtyField and unitField, while the footer's quantity field serves
            // the sign test.
            Object result = efe_check_ophy(moduleName, tranId, beId + "", tDate, condFormula, module.getMainTable(), footerTableName, mainTable, mainFooter, lotnoTable,
                    v_mainTable, v_mainFooter, v_lotnoTable, isPositive, stock_in_out, proField, lotnoLocField, qtyField, lotnoField, lotnoQtyField, lotnoUnitField, required, ssInfo);

            if (result instanceof CheckMsg) {
                return (CheckMsg) result;
            } else if (result instanceof SqlTable) {
                SqlTable TTLQTY = (SqlTable) result;
                // An empty table means this configuration row found no shortage, so the next one
                // is checked.
                if (TTLQTY == null || TTLQTY.size() <= 0) {
                    continue;
                }
                if (msg == null) {
                    msg = CheckMsgLib.createMsg(TrdgError.NEGATIVESTOCK, "ce01_core.negativeStock");
                }

                TableStaticIndexAdapter chkStaticIndex = new TableStaticIndexAdapter(TTLQTY) {
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "locId") + "^v^" + src.getValueStr(srcRow, "lotno");
                    }
                };
                chkStaticIndex.action();
                // On delete the current side is empty, so locators are placed on the saved rows,
                // which are the rows being removed.
                if (delete) {
                    mainFooter = v_mainFooter;
                    lotnoTable = v_lotnoTable;
                }
                List<Integer> footerRowList = new ArrayList<>();
                for (int index = 1; index <= lotnoTable.size(); index++) {
                    // The key must be built exactly like TTLQTY's proId^v^locId^v^lotno, using the
                    // lot row's own location field.
                    int row = chkStaticIndex.seek(lotnoTable.getValueStr(index, proField) + "^v^" + lotnoTable.getValueStr(index, lotnoLocField) + "^v^" + lotnoTable.getValueStr(index, lotnoField));
                    if (row > 0) {
                        // Lots held in the footer table get locators on their own row. Otherwise
                        // the owning footer row is found by footerKey, its itemNo is copied into
                        // TTLQTY, and it is flagged once however many of its lots fall short.
                        if (footerTableName.equals(lotnoTableName)) {
                            TTLQTY.setValue(row, "itemNo", lotnoTable.getValueStr(index, "itemNo"));
                            MsgLocator locator = new MsgLocator(footerTableName, proField);
                            locator.setRow(index);
                            msg.getLocators().add(locator);
                            MsgLocator locator2 = new MsgLocator(footerTableName, qtyField);
                            locator2.setRow(index);
                            msg.getLocators().add(locator2);
                        } else {
                            int row2 = MacSqlTableLib.seek(mainFooter, new String[]{"footerKey"}, SqlTableLib.copyRow(index, lotnoTable));
                            if (row2 != -1) {
                                TTLQTY.setValue(row, "itemNo", mainFooter.getValueStr(row2, "itemNo"));
                                if (!footerRowList.contains(row2)) {
                                    footerRowList.add(row2);
                                    MsgLocator locator = new MsgLocator(footerTableName, proField);
                                    locator.setRow(row2);
                                    msg.getLocators().add(locator);
                                    MsgLocator locator2 = new MsgLocator(footerTableName, qtyField);
                                    locator2.setRow(row2);
                                    msg.getLocators().add(locator2);
                                }
                            }

                            // For imports, the lot-table rows are flagged as well, on the product
                            // and lot quantity fields.
                            if (param.getJsonParam().getBooleanValue("import_check")) {
                                MsgLocator locator = new MsgLocator(lotnoTableName, proField);
                                locator.setRow(index);
                                msg.getLocators().add(locator);
                                MsgLocator locator2 = new MsgLocator(lotnoTableName, lotnoQtyField);
                                locator2.setRow(index);
                                msg.getLocators().add(locator2);
                            }
                        }
                    }
                }
                // The whole shortage table goes into the message as JSON, together with the
                // business entity and the module.
                NegativeStockInfo info = new NegativeStockInfo();
                info.setBeId(beId);
                info.setModule(moduleName);
                info.setChkData(TTLQTY);
                msg.setJsonStr(MacJSONUtil.objectToJson(info));
                msg.setPass(!probitted);
                return msg;
            }
        }
        return msg;
    }

    /**
     * Loads the rows whose hId equals the given header id, such as a document's detail rows.
     */
    public static SqlTable excQuery(String tableName, String hId) {
        return excQuery(tableName, hId, true);
    }

    /**
     * byCond selects rows by hId; otherwise one row is read by primary id, where Long.parseLong
     * throws on non-numeric text. Gives null when the search bean is unavailable.
     */
    public static SqlTable excQuery(String tableName, String hId, boolean byCond) {
        MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
        if (search == null) {
            return null;
        }
        if (byCond) {
            return search.searchDataByCond(tableName, " hId = " + ConvertLib.toLong(hId));
        } else {
            return search.searchDataById(tableName, Long.parseLong(hId));
        }
    }

    /**
     * Builds the XML list of (tarModule, tarId) pairs sent to the stock procedures as the skip
     * list. A module with a multiFlowTable parameter lists the targets recorded for this document.
     * The asb module lists the source of its own header, replacing any flow-table list when that
     * row is found. Gives an empty string when neither applies.
     */
    public static String getSkipStockXml(String tranType, long tranId) {
        String skipXml = "";
        Module module = CawGlobal.getModule(tranType);
        if (module != null && module.getParam().containsKey("multiFlowTable")) {
            String flowTableName = ConvertLib.toString(module.getParam().get("multiFlowTable"));
            if (!StringLib.isEmpty(flowTableName)) {
                StringBuilder sb = new StringBuilder();
                sb.append(" select tarModule, tarId");
                sb.append(" from " + flowTableName);
                sb.append(" where hId = " + tranId);
                SqlTable flowTable = CawDs.getResult(sb.toString());
                if (flowTable != null && flowTable.size() > 0) {
                    skipXml = MacXMLUtil.buildXmlString(flowTable, new String[]{"tarModule", "tarId"});
                }
            }
        }
        if (tranType.equals("asb")) {
            StringBuilder sb = new StringBuilder();
            sb.append(" select sourceType as tarModule, sourceId as tarId");
            sb.append(" from mainasb ");
            sb.append(" where id = " + tranId);
            SqlTable mainasb = CawDs.getResult(sb.toString());
            if (mainasb != null && mainasb.size() > 0) {
                skipXml = MacXMLUtil.buildXmlString(mainasb, new String[]{"tarModule", "tarId"});
            }
        }

        return skipXml;
    }

    /**
     * Computes the available quantity per product, location and lot as of tDate from assignlotno3,
     * whose first result set holds movements and second holds lot details. Unapproved incoming
     * movements are ignored, incoming ones after tDate count as zero, and outgoing ones always
     * count; +10 approved, -4 unapproved and +5 after tDate give 6. Negative totals are kept only
     * when loadAll is nonzero, and keys keep the order of their first appearance in the movements.
     */
    public static SqlTable reGenLotnoTable(String beIds, String proXml, String tDate, String approved, String tranType, String tranId, String virDeptId, int loadAll) {
        SqlTable retTable = genLotnoTableStru();
        String skipXml = getSkipStockXml(tranType, ConvertLib.toLong(tranId));
        String sql = "CALL assignlotno3(" + ConvertLib.toLong(beIds) + ", '" + sqlText(approved) + "', " + ConvertLib.toLong(virDeptId) + ", '" + sqlText(proXml) + "', '" + sqlText(tDate) + "', '" + sqlText(tranType) + "', " + ConvertLib.toLong(tranId) + ", '" + sqlText(skipXml) + "')";
        List<SqlTable> results = CawDs.getResults(sql);
        if (results != null && results.size() > 0) {
            SqlTable stock = results.get(0);
            SqlTable lotno = results.get(1);
            ITableStaticIndex lotnoIndex = new TableStaticIndexAdapter(lotno) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "lotNoId");
                }
            };
            lotnoIndex.action();
            Date asAt = DateLib.parseDate(tDate);
            int qtyDeci = TradeUtil.getCalcQtyDecimal(ConvertLib.toLong(beIds));
            Map<String, Double> lotnoMap = new LinkedHashMap<String, Double>();
            for (int rec : stock) {
                long proId = stock.getLong(rec, "proId");
                long locId = stock.getLong(rec, "locId");
                long lotNoId = stock.getLong(rec, "lotNoId");
                double curQty = stock.getDouble(rec, "qty");
                String curStatus = stock.getValueStr(rec, "status");
                Date curDate = (Date) stock.getValue(rec, "tDate");
                if (!"Y".equals(curStatus) && curQty > 0) {
                    continue;
                }
                // a stock-in dated after the document's date is not there yet; the balance before it stays
                if (curDate.after(asAt) && curQty > 0) {
                    curQty = 0;
                }
                // Keys use @ separators so they can be split back into three ids below.
                String curKey = proId + "@" + locId + "@" + lotNoId;
                if (lotnoMap.containsKey(curKey)) {
                    curQty = MathLib.round(curQty + lotnoMap.get(curKey), qtyDeci);
                }
                lotnoMap.put(curKey, curQty);
            }
            for (String curKey : lotnoMap.keySet()) {
                double curQty = lotnoMap.get(curKey);
                if (curQty < 0 && loadAll == 0) {
                    continue;
                }
                String[] keys = curKey.split("@");

                long proId = ConvertLib.toLong(keys[0]);
                long locId = ConvertLib.toLong(keys[1]);
                long lotNoId = ConvertLib.toLong(keys[2]);
                int i = retTable.addRow();
                retTable.setValue(i, "proId", proId);
                retTable.setValue(i, "locId", locId);
                retTable.setValue(i, "lotNoId", lotNoId);
                retTable.setValue(i, "qty", curQty);

                // Lot details are copied when the lot id is in the second result set; otherwise
                // only ids and quantity are set.
                int index = lotnoIndex.seek(keys[2]);
                if (index > 0) {
                    retTable.setValue(i, "lotno", lotno.getValue(index, "lotno"));
                    retTable.setValue(i, "expDate", lotno.getValue(index, "expDate"));
                    retTable.setValue(i, "tranDate", lotno.getValue(index, "tranDate"));
                    retTable.setValue(i, "tranType", lotno.getValue(index, "tranType"));
                    retTable.setValue(i, "beId", lotno.getValue(index, "beId"));
                    retTable.setValue(i, "unitId", lotno.getValue(index, "unitId"));
                    retTable.setValue(i, "basicUnitId", lotno.getValue(index, "basicUnitId"));
                    retTable.setValue(i, "fifoOrder", lotno.getValue(index, "fifoOrder"));
                }
            }
        }
        return retTable;
    }

    /**
     * Schema of reGenLotnoTable's result, which is returned empty with these columns when the
     * procedure yields nothing.
     */
    private static SqlTable genLotnoTableStru() {
        SqlTable lotnoTable = new SqlTable();
        lotnoTable.addField(new SqlTableField("proId", Long.class));
        lotnoTable.addField(new SqlTableField("locId", Long.class));
        lotnoTable.addField(new SqlTableField("lotNoId", Long.class));
        lotnoTable.addField(new SqlTableField("lotno", String.class));
        lotnoTable.addField(new SqlTableField("expDate", Date.class));
        lotnoTable.addField(new SqlTableField("tranDate", Date.class));
        lotnoTable.addField(new SqlTableField("tranType", String.class));
        lotnoTable.addField(new SqlTableField("beId", Long.class));
        lotnoTable.addField(new SqlTableField("unitId", Long.class));
        lotnoTable.addField(new SqlTableField("basicUnitId", Long.class));
        lotnoTable.addField(new SqlTableField("qty", Double.class));
        lotnoTable.addField(new SqlTableField("fifoOrder", Integer.class));
        return lotnoTable;
    }


}
