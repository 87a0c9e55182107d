/*
 * Builds a customer statement report. genIdsData calls the prtcmon2 stored procedure with the
 * report options and passes the query to fillAndAdjustData; initReportStru names the result sets
 * main, query, sumbal, cus and aging. adjustData copies each group's opening, closing and deposit
 * balances and its aging amounts from sumbal and aging onto the main rows. It then adds
 * placeholder detail rows to query, sorts both tables and computes a running balance on query rows
 * in that sorted order. Main and query rows match on groupCoId, groupAIId, groupCurId and
 * shipCodeId, and handleI18nField swaps in translated address and description text.
 */
package com.zaldator.erp.ac.ireport.provider.cmon;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.data.ireport.cmon.CmonJrDto;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJrVar;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Most methods cast getReportDto() to CmonJrDto and read every report option from it, so the
 * report DTO must be of that type.
 */
public class CmonProvider extends MacModuleProvider {
    /**
     * Each setAlias call takes the index returned by the previous one, starting from -1, so the
     * aliases are registered in sequence. These names are the ones later passed to getSqlResult
     * and removeTable.
     */
    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);
        int i = -1;
        i = MacReportUtil.setAlias(reData, i, "main", "main");
        i = MacReportUtil.setAlias(reData, i, "query", "query");
        i = MacReportUtil.setAlias(reData, i, "sumbal", "sumbal");
        i = MacReportUtil.setAlias(reData, i, "cus", "cus");
        i = MacReportUtil.setAlias(reData, i, "aging", "aging");
    }

    @Override
    public void handleI18nField(CawReportDataSet reData) {
        // The superclass handling runs first; the address and description columns specific to this
        // report are translated after it.
        super.handleI18nField(reData);
        CmonJrDto jrDto = (CmonJrDto) this.getReportDto();
        String lang = jrDto.getLangCode();
        CawReportSqlTable cus = reData.getSqlResult("cus");

        int i;
        // Four address lines are handled. shipAd1 to shipAd4 on main use MessLib.i18nField with
        // the cusship entity, while ad1 to ad4 on cus take their translations from the AI18nField
        // column.
        for (i = 1; i <= 4; ++i) {
            String columnName = "shipAd" + i;
            this.handleI18nField(lang, reData.getSqlResult("main"), columnName, MessLib.i18nField, "cusship", columnName);
            String cusColName = "ad" + i;
            this.handleI18nField(lang, cus, cusColName, "AI18nField", "cus", cusColName);
        }

        // cus rows are numbered from 1. The entity table name comes from each row's AIType in
        // lower case, and a translation is applied only when that entity uses i18n for desc.
        for (i = 1; i <= cus.size(); ++i) {
            String entityTable = cus.getValueStr(i, "AIType").toLowerCase();
            if (MessLib.isUseI18n(entityTable, "desc")) {
                // AI18nField holds a JSON object whose desc_ plus language code key carries the
                // translated description; for language code xx the key read is desc_xx. AIDesc
                // keeps its value when the JSON is missing or that key is empty.
                JSONObject json = JSONObject.parseObject(cus.getString(i, "AI18nField"));
                if (json != null && !StringLib.isEmpty(json.getString("desc_" + jrDto.getLangCode()))) {
                    cus.setString(i, "AIDesc", json.getString("desc_" + jrDto.getLangCode()));
                }
            }
        }

        // The JSON column serves only as a translation source. It is dropped after both the
        // address pass and the description loop have read it, so moving this line earlier would
        // break them.
        cus.deleteField("AI18nField");
    }

    @Override
    public void adjustData(CawReportDataSet reData) {
        // The steps run in a fixed order. Balances and aging are copied onto main while sumbal and
        // aging still exist. Sorting comes before the running balance because adjustQueryData
        // accumulates in row order. The two helper tables are removed only at the end, since
        // adjustQueryData still reads sumbal.
        CmonJrDto jrDto = (CmonJrDto) this.getReportDto();
        this.handleBalAndAging(reData.getSqlResult("main"), reData.getSqlResult("sumbal"), reData.getSqlResult("aging"));
        this.handleSortOrder(reData.getSqlResult("main"), reData.getSqlResult("query"));
        this.adjustQueryData(reData);
        // main is linked to cus through groupCoId when grouping by company and through groupAIId
        // otherwise, compared against cus.AIId.
        reData.setRelationTo("main", new String[]{jrDto.isGroupCo() ? "groupCoId" : "groupAIId"}, new String[]{"AIId"}, "cus");
        // query rows become the subreport of the main row that has the same four group fields; no
        // filter argument is passed.
        reData.assignSubReport("main", "query", null, new String[]{"groupCoId", "groupAIId", "groupCurId", "shipCodeId"});
        // When the statement text is not printed as HTML, handleHtmlField is applied to the
        // statement column of query.
        if (!jrDto.isPrtTextHtml()) {
            this.handleHtmlField(reData.getSqlResult("query"), new String[]{"statement"});
        }

        reData.removeTable("sumbal");
        reData.removeTable("aging");
    }

    @Override
    public CawReportDataSet genIdsData() {
        // FinanceUtil.resetCMonFormulaDate runs on the DTO before any date is read below, so the
        // procedure receives the dates as they stand after that call.
        super.genIdsData();
        CmonJrDto jrDto = (CmonJrDto) this.getReportDto();
        FinanceUtil.resetCMonFormulaDate(jrDto);
        String debtorList = "";
        String curList = "";
        String shipcodeList = "";
        String staffList = "";

        // Each selected lookup list becomes a comma-separated id string. Ids 5, 7 and 9 give
        // "5,7,9", and an empty selection leaves an empty string, which is passed to the procedure
        // as ''.
        for (StLookupDto thisdebtor : jrDto.getDebtorList()) {
            debtorList = debtorList.isEmpty() ? thisdebtor.getId() + "" : debtorList + "," + thisdebtor.getId();
        }

        for (StLookupDto thiscur : jrDto.getCurList()) {
            curList = curList.isEmpty() ? thiscur.getId() + "" : curList + "," + thiscur.getId();
        }

        for (StLookupDto thisship : jrDto.getShipcodeList()) {
            shipcodeList = shipcodeList.isEmpty() ? thisship.getId() + "" : shipcodeList + "," + thisship.getId();
        }

        for (StLookupDto thisstaff : jrDto.getStaffList()) {
            staffList = staffList.isEmpty() ? thisstaff.getId() + "" : staffList + "," + thisstaff.getId();
        }

        boolean exNoTran = jrDto.isExNoTran();
        String settleEDate = DateLib.dateToString(jrDto.getSettleEDate());
        // The chosen settle end date is sent only for the balance report type; every other type
        // sends 9999-12-31 instead. repType must not be null, because equals is called on it
        // directly.
        if (!jrDto.getRepType().equals("balance")) {
            settleEDate = "9999-12-31";
        }

        // the statement data is produced by the prtcmon2 stored procedure
        String sql = "{CALL prtcmon2(" + jrDto.getBeId() + ", '" + sqlText(jrDto.getRepType()) + "', '" + sqlText(jrDto.getDebtorType()) + "', '" + debtorList + "', '" + curList + "', '" + shipcodeList + "', '" + staffList + "', '" + sqlText(jrDto.getmStateLevel()) + "', " + (jrDto.isGroupCo() ? "1" : "0") + ", " + (jrDto.isGroupCus() ? "1" : "0") + ", " + (jrDto.isGroupCur() ? "1" : "0") + ", " + (jrDto.isGroupShipCode() ? "1" : "0") + ", '" + DateLib.dateToString(jrDto.getsDate()) + "', '" + DateLib.dateToString(jrDto.geteDate()) + "', '" + sqlText(jrDto.getSortOrder()) + "', '" + sqlText(jrDto.getMoveType()) + "', " + (jrDto.isPrtNonapproved() ? "1" : "0") + ", 1, " + (jrDto.isShowCpDate() ? "1" : "0") + ", " + (jrDto.isShowCusName() ? "1" : "0") + ", " + (jrDto.isExNilBal() ? "1" : "0") + ", " + (jrDto.isPrtStateDesc() ? "1" : "0") + ", " + (jrDto.isPrtOpening() ? "1" : "0") + ", " + (jrDto.isGroupSerial() ? "1" : "0") + ", " + (exNoTran ? "1" : "0") + ", " + (jrDto.isShowAging() ? "1" : "0") + ", " + jrDto.getPtOption() + ", " + jrDto.getCalcDate() + ", '" + sqlText(jrDto.getCalcAccording()) + "', " + jrDto.getPeriod1To() + ", " + jrDto.getPeriod2To() + ", " + jrDto.getPeriod3To() + ", " + jrDto.getPeriod4To() + ", " + jrDto.getPeriod5To() + ", '" + settleEDate + "')}";
        // The CALL arguments are positional, so their order must match the procedure's parameter
        // list. Text options are quoted and passed through sqlText, booleans go as 1 or 0, and
        // numeric options are written unquoted. The argument after the non-approved flag is always
        // 1.
        MacQuery query = new MacQuery();
        query.setQuery(sql);
        return this.fillAndAdjustData(query);
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal; for example
     * O'Neil becomes O''Neil. A null value becomes the text null.
     */
    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Copies balances and aging data onto main. sumbal and aging are first collapsed into group
     * rows with TableGroupSelectAdapter. Each collapsed row then finds its main row through a
     * static index on the four group fields, and a row whose group has no main row is skipped.
     * Aging titles are then built for every main row.
     */
    private void handleBalAndAging(CawReportSqlTable main, CawReportSqlTable sumbal, CawReportSqlTable aging) {
        CmonJrDto jrDto = (CmonJrDto) this.getReportDto();
        // The added balance and aging columns hold formatted text rather than numbers, because
        // several currencies of one group are stacked in one cell on separate lines.
        main.addField(new SqlTableField("openingSym", String.class));
        main.addField(new SqlTableField("openingBal", String.class));
        main.addField(new SqlTableField("closingSym", String.class));
        main.addField(new SqlTableField("closingBal", String.class));
        main.addField(new SqlTableField("openDepoSym", String.class));
        main.addField(new SqlTableField("openDepoBal", String.class));
        main.addField(new SqlTableField("closeDepoSym", String.class));
        main.addField(new SqlTableField("closeDepoBal", String.class));
        main.addField(new SqlTableField("agingSym", String.class));
        main.addField(new SqlTableField("agingAmt1", String.class));
        main.addField(new SqlTableField("agingAmt2", String.class));
        main.addField(new SqlTableField("agingAmt3", String.class));
        main.addField(new SqlTableField("agingAmt4", String.class));
        main.addField(new SqlTableField("agingAmt5", String.class));
        main.addField(new SqlTableField("hasAgingAmt1", Boolean.class));
        main.addField(new SqlTableField("hasAgingAmt2", Boolean.class));
        main.addField(new SqlTableField("hasAgingAmt3", Boolean.class));
        main.addField(new SqlTableField("hasAgingAmt4", Boolean.class));
        main.addField(new SqlTableField("hasAgingAmt5", Boolean.class));
        main.addField(new SqlTableField("agingTit1", String.class));
        main.addField(new SqlTableField("agingTit2", String.class));
        main.addField(new SqlTableField("agingTit3", String.class));
        main.addField(new SqlTableField("agingTit4", String.class));
        main.addField(new SqlTableField("agingTit5", String.class));
        main.addField(new SqlTableField("periodNo", Integer.class));
        main.addField(new SqlTableField("ptOption", Integer.class));
        main.addField(new SqlTableField("calcDate", Integer.class));
        main.addField(new SqlTableField("starting2", Integer.class));
        main.addField(new SqlTableField("ending2", Integer.class));
        main.addField(new SqlTableField("starting3", Integer.class));
        main.addField(new SqlTableField("ending3", Integer.class));
        main.addField(new SqlTableField("starting4", Integer.class));
        main.addField(new SqlTableField("ending4", Integer.class));
        main.addField(new SqlTableField("starting5", Integer.class));
        main.addField(new SqlTableField("ending5", Integer.class));
        // The index maps the four-field group key of each main row to its row number. seek gives a
        // positive row for a match, and only positive results are used below.
        TableStaticIndexAdapter myMainStaticIndex = new TableStaticIndexAdapter(main) {
            public String getIndexKey() {
                return MacUtil.getKeyStr(this.src, this.srcRow, new String[]{"groupCoId", "groupAIId", "groupCurId", "shipCodeId"});
            }
        };
        myMainStaticIndex.action();
        // The number of decimal places for amounts depends on the business entity; the same count
        // formats both the balances and the aging amounts.
        int inDecimal = MacUtil.getAmtDecimal(jrDto.getBeId());
        // merges the balance rows of each group into newline-separated text, one line per currency
        TableGroupSelectAdapter select = new TableGroupSelectAdapter(sumbal) {
            public void adjustResultStru(SqlTable result) {
                result.addField(new SqlTableField("dataType", String.class));
                result.addField(new SqlTableField("groupCoId", Long.class));
                result.addField(new SqlTableField("groupAIId", Long.class));
                result.addField(new SqlTableField("groupCurId", Long.class));
                result.addField(new SqlTableField("shipCodeId", Long.class));
                result.addField(new SqlTableField("sym", String.class));
                result.addField(new SqlTableField("bal", String.class));
            }

            // The id fields are set from the current source row, while sym and bal are appended to
            // what the group row already holds. The newline is added only when bal already has
            // text, so the first row fills the cell and a later row, such as a second currency,
            // goes on a new line.
            public void groupReuslt(SqlTable result, int row) {
                result.setString(row, "dataType", this.src.getValueStr(this.srcRow, "dataType"));
                result.setLong(row, "groupCoId", this.src.getLong(this.srcRow, "groupCoId"));
                result.setLong(row, "groupAIId", this.src.getLong(this.srcRow, "groupAIId"));
                result.setLong(row, "groupCurId", this.src.getLong(this.srcRow, "groupCurId"));
                result.setLong(row, "shipCodeId", this.src.getLong(this.srcRow, "shipCodeId"));
                String spac = StringLib.isEmpty(result.getString(row, "bal")) ? "" : "\n";
                result.setString(row, "sym", result.getString(row, "sym") + spac + this.src.getString(this.srcRow, "sym"));
                result.setString(row, "bal", result.getString(row, "bal") + spac + MacUtil.jmisNumericToString(this.src.getValueNum(this.srcRow, "bal"), inDecimal));
            }

            public boolean useUserGroup() {
                return true;
            }

            // Grouping includes dataType, so the opening, closing and both deposit balances of one
            // group stay in separate result rows.
            public String getGroupbyStr() {
                return MacUtil.getKeyStr(this.src, this.srcRow, new String[]{"dataType", "groupCoId", "groupAIId", "groupCurId", "shipCodeId"});
            }
        };
        SqlTable mySumbal = select.action();
        if (mySumbal != null && mySumbal.size() > 0) {
            for (int i = 1; i <= mySumbal.size(); ++i) {
                int mainIndex = myMainStaticIndex.seek(MacUtil.getKeyStr(mySumbal, i, new String[]{"groupCoId", "groupAIId", "groupCurId", "shipCodeId"}));
                if (mainIndex > 0) {
                    // dataType picks the pair of main columns to fill; any value other than
                    // openbal, closebal and opendepobal lands in the closing deposit columns.
                    if (mySumbal.getString(i, "dataType").equals("openbal")) {
                        main.setValue(mainIndex, "openingSym", mySumbal.getValue(i, "sym"));
                        main.setValue(mainIndex, "openingBal", mySumbal.getValue(i, "bal"));
                    } else if (mySumbal.getString(i, "dataType").equals("closebal")) {
                        main.setValue(mainIndex, "closingSym", mySumbal.getValue(i, "sym"));
                        main.setValue(mainIndex, "closingBal", mySumbal.getValue(i, "bal"));
                    } else if (mySumbal.getString(i, "dataType").equals("opendepobal")) {
                        main.setValue(mainIndex, "openDepoSym", mySumbal.getValue(i, "sym"));
                        main.setValue(mainIndex, "openDepoBal", mySumbal.getValue(i, "bal"));
                    } else {
                        main.setValue(mainIndex, "closeDepoSym", mySumbal.getValue(i, "sym"));
                        main.setValue(mainIndex, "closeDepoBal", mySumbal.getValue(i, "bal"));
                    }
                }
            }
        }

        // Aging data is merged only when aging is shown. Otherwise the aging, period and range
        // columns on main get no values here.
        if (jrDto.isShowAging()) {
            select = new TableGroupSelectAdapter(aging) {
                public void adjustResultStru(SqlTable result) {
                    result.addField(new SqlTableField("groupCoId", Long.class));
                    result.addField(new SqlTableField("groupAIId", Long.class));
                    result.addField(new SqlTableField("groupCurId", Long.class));
                    result.addField(new SqlTableField("shipCodeId", Long.class));
                    result.addField(new SqlTableField("sym", String.class));
                    result.addField(new SqlTableField("amt1", String.class));
                    result.addField(new SqlTableField("amt2", String.class));
                    result.addField(new SqlTableField("amt3", String.class));
                    result.addField(new SqlTableField("amt4", String.class));
                    result.addField(new SqlTableField("amt5", String.class));
                    result.addField(new SqlTableField("hasAmt1", Boolean.class));
                    result.addField(new SqlTableField("hasAmt2", Boolean.class));
                    result.addField(new SqlTableField("hasAmt3", Boolean.class));
                    result.addField(new SqlTableField("hasAmt4", Boolean.class));
                    result.addField(new SqlTableField("hasAmt5", Boolean.class));
                    result.addField(new SqlTableField("periodNo", Integer.class));
                    result.addField(new SqlTableField("ptOption", Integer.class));
                    result.addField(new SqlTableField("calcDate", Integer.class));
                    result.addField(new SqlTableField("starting2", Integer.class));
                    result.addField(new SqlTableField("ending2", Integer.class));
                    result.addField(new SqlTableField("starting3", Integer.class));
                    result.addField(new SqlTableField("ending3", Integer.class));
                    result.addField(new SqlTableField("starting4", Integer.class));
                    result.addField(new SqlTableField("ending4", Integer.class));
                    result.addField(new SqlTableField("starting5", Integer.class));
                    result.addField(new SqlTableField("ending5", Integer.class));
                }

                // amt1 to amt5 are appended line by line like the balances, with the newline
                // decided by amt1 alone. A hasAmt flag becomes true once any merged row has a
                // positive amount in that bucket and is never set back to false.
                public void groupReuslt(SqlTable result, int row) {
                    result.setLong(row, "groupCoId", this.src.getLong(this.srcRow, "groupCoId"));
                    result.setLong(row, "groupAIId", this.src.getLong(this.srcRow, "groupAIId"));
                    result.setLong(row, "groupCurId", this.src.getLong(this.srcRow, "groupCurId"));
                    result.setLong(row, "shipCodeId", this.src.getLong(this.srcRow, "shipCodeId"));
                    result.setLong(row, "periodNo", this.src.getInteger(this.srcRow, "periodNo"));
                    result.setLong(row, "ptOption", this.src.getInteger(this.srcRow, "ptOption"));
                    result.setLong(row, "calcDate", this.src.getInteger(this.srcRow, "calcDate"));
                    result.setLong(row, "starting2", this.src.getInteger(this.srcRow, "starting2"));
                    result.setLong(row, "ending2", this.src.getInteger(this.srcRow, "ending2"));
                    result.setLong(row, "starting3", this.src.getInteger(this.srcRow, "starting3"));
                    result.setLong(row, "ending3", this.src.getInteger(this.srcRow, "ending3"));
                    result.setLong(row, "starting4", this.src.getInteger(this.srcRow, "starting4"));
                    result.setLong(row, "ending4", this.src.getInteger(this.srcRow, "ending4"));
                    result.setLong(row, "starting5", this.src.getInteger(this.srcRow, "starting5"));
                    result.setLong(row, "ending5", this.src.getInteger(this.srcRow, "ending5"));
                    String spac = StringLib.isEmpty(result.getString(row, "amt1")) ? "" : "\n";
                    result.setString(row, "sym", result.getString(row, "sym") + spac + this.src.getString(this.srcRow, "sym"));

                    for (int i = 1; i <= 5; ++i) {
                        String field = "amt" + i;
                        result.setString(row, field, result.getString(row, field) + spac + MacUtil.jmisNumericToString(this.src.getValueNum(this.srcRow, field), inDecimal));
                        if (this.src.getValueNum(this.srcRow, field) > 0.0D) {
                            result.setValue(row, "hasAmt" + i, true);
                        }
                    }

                }

                public boolean useUserGroup() {
                    return true;
                }

                // Unlike the balance grouping, this key has no dataType, so all aging rows of one
                // group merge into one row.
                public String getGroupbyStr() {
                    return MacUtil.getKeyStr(this.src, this.srcRow, new String[]{"groupCoId", "groupAIId", "groupCurId", "shipCodeId"});
                }
            };
            SqlTable myAging = select.action();
            if (myAging != null && myAging.size() > 0) {
                for (int i = 1; i <= myAging.size(); ++i) {
                    // Each aging, period and range column is copied from the merged row. The
                    // period and range settings are set from a source row rather than appended, so
                    // they hold single values.
                    int mainIndex = myMainStaticIndex.seek(MacUtil.getKeyStr(myAging, i, new String[]{"groupCoId", "groupAIId", "groupCurId", "shipCodeId"}));
                    if (mainIndex > 0) {
                        main.setValue(mainIndex, "agingSym", myAging.getValue(i, "sym"));
                        main.setValue(mainIndex, "agingAmt1", myAging.getValue(i, "amt1"));
                        main.setValue(mainIndex, "agingAmt2", myAging.getValue(i, "amt2"));
                        main.setValue(mainIndex, "agingAmt3", myAging.getValue(i, "amt3"));
                        main.setValue(mainIndex, "agingAmt4", myAging.getValue(i, "amt4"));
                        main.setValue(mainIndex, "agingAmt5", myAging.getValue(i, "amt5"));
                        main.setValue(mainIndex, "hasAgingAmt1", myAging.getValue(i, "hasAmt1"));
                        main.setValue(mainIndex, "hasAgingAmt2", myAging.getValue(i, "hasAmt2"));
                        main.setValue(mainIndex, "hasAgingAmt3", myAging.getValue(i, "hasAmt3"));
                        main.setValue(mainIndex, "hasAgingAmt4", myAging.getValue(i, "hasAmt4"));
                        main.setValue(mainIndex, "hasAgingAmt5", myAging.getValue(i, "hasAmt5"));
                        main.setValue(mainIndex, "periodNo", myAging.getValue(i, "periodNo"));
                        main.setValue(mainIndex, "ptOption", myAging.getValue(i, "ptOption"));
                        main.setValue(mainIndex, "calcDate", myAging.getValue(i, "calcDate"));
                        main.setValue(mainIndex, "starting2", myAging.getValue(i, "starting2"));
                        main.setValue(mainIndex, "ending2", myAging.getValue(i, "ending2"));
                        main.setValue(mainIndex, "starting3", myAging.getValue(i, "starting3"));
                        main.setValue(mainIndex, "ending3", myAging.getValue(i, "ending3"));
                        main.setValue(mainIndex, "starting4", myAging.getValue(i, "starting4"));
                        main.setValue(mainIndex, "ending4", myAging.getValue(i, "ending4"));
                        main.setValue(mainIndex, "starting5", myAging.getValue(i, "starting5"));
                        main.setValue(mainIndex, "ending5", myAging.getValue(i, "ending5"));
                    }
                }
            }
        }

        // builds the aging column titles, by month or by day ranges depending on ptOption
        for (Iterator iterator = main.iterator(); iterator.hasNext();) {
            // The iterator yields the row numbers of main. Titles start empty and stay empty when
            // the parameter map has no MacJrVar under macvar, but all five agingTit values are
            // written for every row either way.
            int i = (Integer) iterator.next();
            String agingTit1 = "";
            String agingTit2 = "";
            String agingTit3 = "";
            String agingTit4 = "";
            String agingTit5 = "";
            Object ob = this.getParaMap().get("macvar");
            if (ob != null && ob instanceof MacJrVar) {
                MacJrVar jrvar = (MacJrVar) ob;
                int periodNo = main.getInteger(i, "periodNo");
                Date edate = jrDto.geteDate();
                // ptOption 1 builds month titles with jmisSimpleMonth from the report end date;
                // any other value builds day-range titles from the starting and ending columns.
                if (main.getInteger(i, "ptOption") == 1) {
                    agingTit1 = CawGlobal.getMess("ce01_core.notYetDue");
                    // periodNo 2 gives only a not-yet-due bucket and an overdue bucket. With more
                    // periods, the second title is the end-date month itself.
                    if (periodNo == 2) {
                        agingTit2 = CawGlobal.getMess("ce01_ac.overdue");
                    } else {
                        agingTit2 = jrvar.jmisSimpleMonth(edate, 0, true);
                    }

                    // For periodNo 3 the last bucket reads as "before" the month: in the tw and cn
                    // languages the month comes first and the word after it, otherwise the word
                    // leads. For periodNo above 3, the third title is instead the month offset by
                    // ending2.
                    if (periodNo == 3) {
                        if (MacUtil.isIn(jrDto.getLangCode(), new String[]{MessLib.sys_tw, MessLib.sys_cn})) {
                            agingTit3 = jrvar.jmisSimpleMonth(edate, 0, true) + " " + CawGlobal.getMess("ce01_core.before");
                        } else {
                            agingTit3 = CawGlobal.getMess("ce01_core.before") + " " + jrvar.jmisSimpleMonth(edate, 0, true);
                        }
                    } else if (periodNo > 3) {
                        agingTit3 = jrvar.jmisSimpleMonth(edate, main.getInteger(i, "ending2"), true);
                    }

                    if (periodNo == 4) {
                        if (MacUtil.isIn(jrDto.getLangCode(), new String[]{MessLib.sys_tw, MessLib.sys_cn})) {
                            agingTit4 = jrvar.jmisSimpleMonth(edate, main.getInteger(i, "ending2"), true) + " " + CawGlobal.getMess("ce01_core.before");
                        } else {
                            agingTit4 = CawGlobal.getMess("ce01_core.before") + " " + jrvar.jmisSimpleMonth(edate, main.getInteger(i, "ending2"), true);
                        }
                    } else if (periodNo > 4) {
                        agingTit4 = jrvar.jmisSimpleMonth(edate, main.getInteger(i, "ending3"), true);
                    }

                    // periodNo 5 or more gets a fifth bucket, titled "before" the month offset by
                    // ending3. Titles beyond the period count stay empty.
                    if (periodNo >= 5) {
                        if (MacUtil.isIn(jrDto.getLangCode(), new String[]{MessLib.sys_tw, MessLib.sys_cn})) {
                            agingTit5 = jrvar.jmisSimpleMonth(edate, main.getInteger(i, "ending3"), true) + " " + CawGlobal.getMess("ce01_core.before");
                        } else {
                            agingTit5 = CawGlobal.getMess("ce01_core.before") + " " + jrvar.jmisSimpleMonth(edate, main.getInteger(i, "ending3"), true);
                        }
                    }
                } else {
                    agingTit1 = CawGlobal.getMess("ce01_core.notYetDue");
                    if (periodNo == 2) {
                        agingTit2 = CawGlobal.getMess("ce01_ac.overdue");
                    } else {
                        // With starting2 1 and ending2 30 this gives "1 - 30" followed by the days
                        // text. calcDate 1 replaces it with the withinDay message, where XXXX
                        // becomes 30.
                        agingTit2 = main.getInteger(i, "starting2") + " - " + main.getInteger(i, "ending2") + " " + CawGlobal.getMess("ce01_core.days");
                        if (main.getInteger(i, "calcDate") == 1) {
                            agingTit2 = CawGlobal.getMess("ce01_ac.withinDay").replace("XXXX", main.getInteger(i, "ending2") + "");
                        }
                    }

                    if (periodNo == 3) {
                        agingTit3 = CawGlobal.getMess("ce01_core.over") + " " + main.getInteger(i, "ending2") + " " + CawGlobal.getMess("ce01_core.days");
                    } else if (periodNo > 3) {
                        // ending2 + 1 is added as a number before the string is joined, so ending2
                        // 30 and ending3 60 give "31 - 60" days.
                        agingTit3 = main.getInteger(i, "ending2") + 1 + " - " + main.getInteger(i, "ending3") + " " + CawGlobal.getMess("ce01_core.days");
                    }

                    // For example, periodNo 4 with starting2 1, ending2 30 and ending3 60 gives
                    // these titles: not yet due, 1 - 30 days, 31 - 60 days, over 60 days, and an
                    // empty fifth title.
                    if (periodNo == 4) {
                        agingTit4 = CawGlobal.getMess("ce01_core.over") + " " + main.getInteger(i, "ending3") + " " + CawGlobal.getMess("ce01_core.days");
                    } else if (periodNo > 4) {
                        agingTit4 = main.getInteger(i, "ending3") + 1 + " - " + main.getInteger(i, "ending4") + " " + CawGlobal.getMess("ce01_core.days");
                    }

                    if (periodNo >= 5) {
                        agingTit5 = CawGlobal.getMess("ce01_core.over") + " " + main.getInteger(i, "ending4") + " " + CawGlobal.getMess("ce01_core.days");
                    }
                }
            }

            // The titles are written on every main row, even when aging is not shown.
            main.setValue(i, "agingTit1", agingTit1);
            main.setValue(i, "agingTit2", agingTit2);
            main.setValue(i, "agingTit3", agingTit3);
            main.setValue(i, "agingTit4", agingTit4);
            main.setValue(i, "agingTit5", agingTit5);
        }

    }

    /**
     * Adds placeholder detail rows for groups that lack them, then sorts main and query by the
     * chosen sort order.
     */
    private void handleSortOrder(CawReportSqlTable main, CawReportSqlTable query) {
        CmonJrDto jrDto = (CmonJrDto) this.getReportDto();
        // The suffix wraps the void message, read in the report language, in brackets after a
        // leading space; it is appended to the code of each voided query row.
        final String voidStr = " (" + CawGlobal.getMess(jrDto.getLangCode(), "void") + ")";
        // indexing also marks voided documents in their code
        TableStaticIndexAdapter myQueryStaticIndex = new TableStaticIndexAdapter(query) {
            public String getIndexKey() {
                if (query.getInteger(this.srcRow, "isVoid") == 1) {
                    query.setValue(this.srcRow, "code", query.getValueStr(this.srcRow, "code") + voidStr);
                }

                // The index key is the four group fields plus sortOrder, so the lookups below can
                // ask for a given sortOrder within a group.
                return MacUtil.getKeyStr(this.src, this.srcRow, new String[]{"groupCoId", "groupAIId", "groupCurId", "shipCodeId", "sortOrder"});
            }
        };
        myQueryStaticIndex.action();

        for (int i = 1; i <= main.size(); ++i) {
            String keyStr = MacUtil.getKeyStr(main, i, new String[]{"groupCoId", "groupAIId", "groupCurId", "shipCodeId"});
            // Appending a sortOrder value and the separator to the group key gives the five-field
            // index key. This line asks whether the group has a row with sortOrder 1, and the next
            // asks whether it has sortOrder 0 when openings are printed.
            int queryIndex = myQueryStaticIndex.seek(keyStr + "1" + "^v^");
            boolean hasOpeningAsDetail = jrDto.isPrtOpening() && myQueryStaticIndex.seek(keyStr + "0" + "^v^") > 0;
            // When neither row exists, the main row is copied into query with sortOrder "11", so
            // the group still has a line in the detail.
            if (!hasOpeningAsDetail && queryIndex == -1) {
                int rowIndex = SqlTableLib.copyRow(i, main, query);
                query.setValue(rowIndex, "sortOrder", "11");
            }

            // The bare four-field key is looked up next; when seek returns -1, another copy of the
            // main row is added with sortOrder 4.
            queryIndex = myQueryStaticIndex.seek(keyStr);
            if (queryIndex == -1) {
                int rowIndex = SqlTableLib.copyRow(i, main, query);
                query.setValue(rowIndex, "sortOrder", 4);
            }
        }

        String[] mainKeys;
        String[] queryKeys;
        // Each sort option puts its own field first and then adds group fields only for active
        // groupings. The query keys extend main's with sortOrder, tDate, ce01Module and code, so
        // detail lines stay in sequence within a group.
        if (jrDto.getSortOrder().equals("cus")) {
            mainKeys = new String[]{"AICode"};
            mainKeys = this.addSorderOrderString(jrDto, mainKeys, new String[]{"curCode", "groupCoCode", "shipCode"});
            queryKeys = new String[]{"AICode"};
            queryKeys = this.addSorderOrderString(jrDto, queryKeys, new String[]{"curCode", "groupCoCode", "shipCode", "sortOrder", "tDate", "ce01Module", "code"});
        } else if (jrDto.getSortOrder().equals("groupCo")) {
            mainKeys = new String[]{"groupCoCode"};
            mainKeys = this.addSorderOrderString(jrDto, mainKeys, new String[]{"AICode", "curCode", "shipCode"});
            queryKeys = new String[]{"groupCoCode"};
            queryKeys = this.addSorderOrderString(jrDto, queryKeys, new String[]{"AICode", "curCode", "shipCode", "sortOrder", "tDate", "ce01Module", "code"});
        } else if (jrDto.getSortOrder().equals("region")) {
            mainKeys = new String[]{"region"};
            mainKeys = this.addSorderOrderString(jrDto, mainKeys, new String[]{"AICode", "curCode", "groupCoCode", "shipCode"});
            queryKeys = new String[]{"region"};
            queryKeys = this.addSorderOrderString(jrDto, queryKeys, new String[]{"AICode", "curCode", "groupCoCode", "shipCode", "sortOrder", "tDate", "ce01Module", "code"});
        } else if (jrDto.getSortOrder().equals("staff")) {
            mainKeys = new String[]{"staff"};
            mainKeys = this.addSorderOrderString(jrDto, mainKeys, new String[]{"AICode", "curCode", "groupCoCode", "shipCode"});
            queryKeys = new String[]{"staff"};
            queryKeys = this.addSorderOrderString(jrDto, queryKeys, new String[]{"AICode", "curCode", "groupCoCode", "shipCode", "sortOrder", "tDate", "ce01Module", "code"});
        } else if (jrDto.getSortOrder().equals("stateLevel")) {
            mainKeys = new String[]{"stateLevel"};
            mainKeys = this.addSorderOrderString(jrDto, mainKeys, new String[]{"AICode", "curCode", "groupCoCode", "shipCode"});
            queryKeys = new String[]{"stateLevel"};
            queryKeys = this.addSorderOrderString(jrDto, queryKeys, new String[]{"AICode", "curCode", "groupCoCode", "shipCode", "sortOrder", "tDate", "ce01Module", "code"});
        } else {
            // Any other sortOrder value starts with AICode and is also used itself as a query
            // column name, right after sortOrder.
            mainKeys = new String[]{"AICode"};
            mainKeys = this.addSorderOrderString(jrDto, mainKeys, new String[]{"groupCoCode", "curCode", "shipCode"});
            queryKeys = new String[]{"AICode"};
            queryKeys = this.addSorderOrderString(jrDto, queryKeys, new String[]{"groupCoCode", "curCode", "shipCode", "sortOrder", jrDto.getSortOrder(), "tDate", "ce01Module", "code"});
        }

        // This sort also fixes the row order that adjustQueryData follows when it builds the
        // running balance.
        MacSqlTableLib.changeOrder(main, mainKeys);
        MacSqlTableLib.changeOrder(query, queryKeys);
    }

    /**
     * Returns keys with qualifying field names appended in order. AICode, groupCoCode, curCode and
     * shipCode are added only when the matching group flag is on, and any other name always. For
     * example, keys {region} with fields {AICode, curCode, sortOrder} and only groupCur on give
     * {region, curCode, sortOrder}. The input array is never written; each addition builds a new
     * array.
     */
    public String[] addSorderOrderString(CmonJrDto jrDto, String[] keys, String[] fieldNames) {
        for (int i = 0; i < fieldNames.length; ++i) {
            String fieldName = fieldNames[i];
            boolean needAdd = false;
            if (fieldName.equals("AICode") && jrDto.isGroupCus()) {
                needAdd = true;
            } else if (fieldName.equals("groupCoCode") && jrDto.isGroupCo()) {
                needAdd = true;
            } else if (fieldName.equals("curCode") && jrDto.isGroupCur()) {
                needAdd = true;
            } else if (fieldName.equals("shipCode") && jrDto.isGroupShipCode()) {
                needAdd = true;
            } else if (!MacUtil.isIn(fieldName, new String[]{"AICode", "groupCoCode", "curCode", "shipCode"})) {
                needAdd = true;
            }

            if (needAdd) {
                String[] newKeys = new String[keys.length + 1];
                System.arraycopy(keys, 0, newKeys, 0, keys.length);
                newKeys[newKeys.length - 1] = fieldName;
                keys = newKeys;
            }
        }

        return keys;
    }

    /**
     * Computes a running balance per group and currency on query rows, following their current
     * order.
     */
    private void adjustQueryData(CawReportDataSet reData) {
        CmonJrDto jrDto = (CmonJrDto) this.getReportDto();
        SqlTable query = reData.getSqlResult("query");
        SqlTable sumbal = reData.getSqlResult("sumbal");
        // invAmt keeps each row's original amt, because opening rows have amt replaced by outAmt
        // below.
        query.addField(new SqlTableField("invAmt", Double.class));
        query.addField(new SqlTableField("curBal", Double.class));
        Map<String, Double> openingAmtMap = new HashMap<>();
        // Without printed opening rows, the running balance starts from the openbal and
        // opendepobal amounts in sumbal. With them, the map starts empty and the opening rows
        // themselves carry the starting amount.
        if (!jrDto.isPrtOpening()) {
            Iterator iterator = sumbal.iterator();

            while (iterator.hasNext()) {
                int i = (Integer) iterator.next();
                if (MacUtil.isIn(sumbal.getValueStr(i, "dataType"), new String[]{"openbal", "opendepobal"})) {
                    String key = MacUtil.getIndexStr(sumbal, i, new String[]{"dataType", "groupCoId", "groupAIId", "groupCurId", "shipCodeId", "curId"});
                    openingAmtMap.put(key, sumbal.getValueNum(i, "bal"));
                }
            }
        }

        int inDecimal = MacUtil.getAmtDecimal(jrDto.getBeId());
        Iterator queryIterator = query.iterator();

        // running balance per group, starting from the opening balance
        while (queryIterator.hasNext()) {
            int rowIndex = (Integer) queryIterator.next();
            query.setValue(rowIndex, "invAmt", query.getValueNum(rowIndex, "amt"));

            // sortOrder is read before it is relabeled, so an opening row with 0 or a deposit
            // opening row with 2 still picks its balance type from the original value.
            double openOutAmt = query.getValueNum(rowIndex, "outAmt");
            String sortOrder = query.getValueStr(rowIndex, "sortOrder");
            if (jrDto.isPrtOpening()) {
                // Printed opening rows with sortOrder 0 and 2 become 1 and 3 and take outAmt as
                // their amount.
                if (sortOrder.equals("0")) {
                    query.setValue(rowIndex, "sortOrder", "1");
                    query.setValue(rowIndex, "amt", openOutAmt);
                } else if (sortOrder.equals("2")) {
                    query.setValue(rowIndex, "sortOrder", "3");
                    query.setValue(rowIndex, "amt", openOutAmt);
                }
            }

            String dataType = "openbal";
            // Rows with sortOrder 2 or 3 accumulate on the deposit balance; all other rows
            // accumulate on the ordinary balance.
            if (MacUtil.isIn(sortOrder, new String[]{"2", "3"})) {
                dataType = "opendepobal";
            }

            // The key mirrors the one stored from sumbal: the balance type, then the group fields
            // and curId. Each currency of a group therefore keeps its own running total.
            String key = dataType + "^v^" + MacUtil.getIndexStr(query, rowIndex, new String[]{"groupCoId", "groupAIId", "groupCurId", "shipCodeId", "curId"});
            double bal = 0.0D;
            if (openingAmtMap.containsKey(key)) {
                bal = openingAmtMap.get(key).doubleValue();
            }

            // For example, an opening balance of 100 followed by rows of 50 and -30 gives curBal
            // 150, then 120. Each total is rounded to the entity's decimals and stored back as the
            // starting value for the next row.
            bal = MathLib.round(bal + query.getValueNum(rowIndex, "amt"), inDecimal);
            query.setValue(rowIndex, "curBal", bal);
            openingAmtMap.put(key, bal);
        }
    }
}
