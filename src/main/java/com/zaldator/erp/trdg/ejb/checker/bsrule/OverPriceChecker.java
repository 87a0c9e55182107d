/*
 * Checks each line of a trading document against a per-product maximum unit price and gathers the
 * lines where the rule's formula holds. overPrice reads the document header and sends the line's
 * distinct product and unit pairs to a stored procedure through loadMaxUc. That one call returns
 * max-price, currency, unit and purchase-info tables, which are indexed in memory. For each line
 * the rule parameters are filled, the formula is run, and matching lines become rows of a result
 * table. getBrowseItems supplies the column layout for that table, and the same paramList objects
 * are overwritten for every line.
 */
package com.zaldator.erp.trdg.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverPriceChecker {


    public BsRuleChkResult overPrice(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList,
                                     SqlEntity entity, double tolerance) {
        BsRuleChkResult chkResult = new BsRuleChkResult();

        // Returns null, not an empty result, when the checked detail table is missing or has no
        // rows, so callers must handle both outcomes.
        SqlTable chkTable = entity.getData(item.getChkTable());
        if (chkTable == null || chkTable.size() <= 0)
            return null;

        String[] keys = new String[]{"proId", "unitId"};
        // Only distinct proId and unitId pairs go into the XML list, so a product repeated on many
        // lines is sent to the procedure once.
        String proList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(chkTable, keys), keys);

        //로드를 위한 자료채움
        Long beId = entity.getMainData().getLong(1, "beId");
        // Header values are always read from row 1 of the main data. curId and rate are the
        // document currency and rate used later to convert maxUc.
        Long curId = entity.getMainData().getLong(1, "curId");
        double rate = entity.getMainData().getDouble(1, "rate");
        Long venId = entity.getMainData().getLong(1, "venId");
        String tDate = DateLib.dateToString((Date) entity.getMainData().getValue(1, "tDate"));

        // The procedure must return at least four result sets in this order: max prices,
        // currencies, units and purchase info. Fewer would make the get calls below throw.
        List<SqlTable> resultList = loadMaxUc(beId, proList, tDate);
        SqlTable myTable = resultList.get(0);
        SqlTable curTable = resultList.get(1);
        SqlTable unitTable = resultList.get(2);
        SqlTable proPurInfo = resultList.get(3);

        // With no max-price rows there is nothing to compare, so the method again returns null.
        if (myTable == null || myTable.size() == 0) {
            return null;
        }

        // Each key is a max-price column of myTable, paired with a name passed to
        // TradeUtil.changeProPurInfo along with proPurInfo.
        Map<String, String> fieldMap = new HashMap<>();
        fieldMap.put("maxUc", "maxUc");
        fieldMap.put("maxUcCurId", "ucCurId");
        fieldMap.put("maxUcRate", "openRate");
        fieldMap.put("maxUcUnitId", "unitCodeId");
        fieldMap.put("maxUcRatioD", "ratioD");
        fieldMap.put("maxUcRatioN", "ratioN");

        // The header's venId is copied onto every max-price row, so all rows share the document's
        // vendor before changeProPurInfo runs.
        myTable.addField(new SqlTableField("venId", Long.class));
        for (int i = 1; i <= myTable.size(); i++) {
            myTable.setValue(i, "venId", venId);
        }

        TradeUtil.changeProPurInfo(myTable, proPurInfo, fieldMap);

        TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
            @Override
            public String getIndexKey() {
                return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[]{"proId", "priceId"});
            }
        };
        myTableIndex.action();

        // Currencies and units are indexed by id, so a code can be looked up from either the
        // document's ids or the max-price row's ids.
        TableStaticIndexAdapter curTableIndex = new TableStaticIndexAdapter(curTable) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "id");
            }
        };
        curTableIndex.action();

        TableStaticIndexAdapter unitTableIndex = new TableStaticIndexAdapter(unitTable) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "id");
            }
        };
        unitTableIndex.action();

        // Besides the columns set up from the return type and parameters, extra text and number
        // columns hold the codes and the converted max price shown to the user.
        SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
        showTable.addField(new SqlTableField("itemNo", String.class));
        showTable.addField(new SqlTableField("proCode", String.class));
        showTable.addField(new SqlTableField("bDesc", String.class));

        showTable.addField(new SqlTableField("curCode", String.class));
        showTable.addField(new SqlTableField("unitCode", String.class));
        
        showTable.addField(new SqlTableField("maxUc2", Number.class));
        showTable.addField(new SqlTableField("maxUcCurCode", String.class));
        showTable.addField(new SqlTableField("maxUcUnitCode", String.class));

        TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);

        // A line is skipped when the condition index exists and has no entry for its key, or when
        // the item's condition formula fails for it.
        for (int rec = 1; rec <= chkTable.size(); rec++) {
            if (condChkIndex != null) {
                if (condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0) {
                    continue;
                }
            }
            if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) {
                continue;
            }

            // 연결을 위한 code
            int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));

            // The parameters are shared objects. A parameter with no EJB binding whose name is not
            // tolerance, netup or maxUc keeps the value set for an earlier line.
            for (BsRuleParam param : paramList) {
                if (!StringLib.isEmpty(param.getEjbClass())
                        && !StringLib.isEmpty(param.getEjbMethod())) {
                    BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), rec, tolerance);
                } else {
                    // 명시적인 자료채움.
                    if (param.getName().equals("tolerance")) {
                        param.setValue(tolerance);
                    } else if(param.getName().equals("netup")) {
                        // Net unit price is amt divided by qty, rounded to the business entity's
                        // unit-price decimals. The division is in double, so a qty of 0 gives
                        // Infinity or NaN rather than an exception.
                        double value = MathLib.round(chkTable.getDouble(rec, "amt") / chkTable.getDouble(rec, "qty"), TradeUtil.getUpDecimal(beId));
                        param.setValue(value);
                    } else if (param.getName().equals("maxUc")) {
                        // 가격과 단위차이를 고려한 값.
                        double value = 0D;
                        // When no max-price row matched this line, maxUc stays 0.
                        if(myIndex > 0) {
                            double myrate = 1;
                            // Conversion is skipped when the max-price currency is unset (≤ 0),
                            // matches the document currency, or either rate is not positive (a
                            // document without its currency has rate 0); in those cases the
                            // factor stays 1.
                            if (myTable.getLong(myIndex, "maxUcCurId") > 0 && curId.longValue() != myTable.getLong(myIndex, "maxUcCurId") && myTable.getDouble(myIndex, "maxUcRate") > 0 && rate > 0) {
                                // Rescales maxUc from its own currency rate to the document rate.
                                // Example: openRate 7.8 with document rate 1 gives a factor of
                                // 7.8.
                                myrate = myTable.getDouble(myIndex, "maxUcRate") / rate;
                            }
                            // When the max price is held in a different unit, the factor is the
                            // max unit's ratioD/ratioN over the line unit's ratioD/ratioN. For
                            // example, 12/1 over 1/1 gives 12, and maxUc 5 becomes 60.
                            double myunit = 1;
                            if (myTable.getLong(myIndex, "maxUcUnitId") > 0 && myTable.getValueNum(myIndex, "unitId") != myTable.getValueNum(myIndex, "maxUcUnitId")) {
                                myunit = ((myTable.getValueNum(myIndex, "maxUcRatioD") / myTable.getValueNum(myIndex, "maxUcRatioN")) /
                                        (myTable.getValueNum(myIndex, "ratioD") / myTable.getValueNum(myIndex, "ratioN")));
                            }
                            // The final value applies both factors. With maxUc 2, a currency
                            // factor of 7.8 and a unit factor of 1, it is 15.6 before rounding to
                            // the unit-price decimals.
                            value = MathLib.round( myTable.getDouble(myIndex, "maxUc")* myrate*myunit, TradeUtil.getUpDecimal(beId));
                        }
                        param.setValue(value);
                    }

                }
            }

            // A true formula result means the line breaks the rule and is recorded.
            Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
            if (ConvertLib.toBoolean(result)) {
                Object retValue = null;
                // When the return formula is the same text as the check formula, the result
                // already computed is reused instead of running it again.
                if (item.getFormula().equals(item.getRetFormula())) {
                    retValue = result;
                } else {
                    retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
                }
                int rowIndex = showTable.addRow();
                showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));

                //변수들을 채워줌.
                for (BsRuleParam param : paramList) {
                    // Every parameter's current value is written to a column of the same name, so
                    // the row shows the inputs that triggered it.
                    showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
                }
                showTable.setValue(rowIndex, "itemNo", (chkTable.getValueStr(rec, "itemNo")));
                showTable.setValue(rowIndex, "bDesc", (chkTable.getValueStr(rec, "bDesc")));
                if(myIndex > 0) {
                    showTable.setValue(rowIndex, "proCode", (myTable.getValueStr(myIndex, "proCode")));
                    showTable.setValue(rowIndex, "maxUc2", (myTable.getValueStr(myIndex, "maxUc")));
                }
                // The document currency code comes from the header curId. The max-price currency
                // code, which may differ, comes from the matched max-price row.
                int curIndex = curTableIndex.seek(String.valueOf(curId));
                if (curIndex > 0) {
                    showTable.setValue(rowIndex, "curCode", (curTable.getValueStr(curIndex, "code")));
                }
                curIndex = curTableIndex.seek(myTable.getValueStr(myIndex, "maxUcCurId"));
                if (curIndex > 0) {
                    showTable.setValue(rowIndex, "maxUcCurCode", (curTable.getValueStr(curIndex, "code")));
                }

                int unitIndex = unitTableIndex.seek(myTable.getValueStr(myIndex, "unitId"));
                if (unitIndex > 0) {
                    showTable.setValue(rowIndex, "unitCode", (unitTable.getValueStr(unitIndex, "code")));
                }
                unitIndex = unitTableIndex.seek(myTable.getValueStr(myIndex, "maxUcUnitId"));
                if (unitIndex > 0) {
                    showTable.setValue(rowIndex, "maxUcUnitCode", (unitTable.getValueStr(unitIndex, "code")));
                }
                
            }
        }


        // Status is true only when no line broke the rule, that is, when the result table is
        // empty.
        chkResult.setBeId(beId);
        chkResult.setStatus(showTable.size() == 0);
        chkResult.setShowTable(showTable);
        chkResult.setBrowseItems(getBrowseItems(beId));
        chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
        return chkResult;
    }

    /**
     * Builds a CALL statement by text. Both string arguments are quoted and escaped, and beId is
     * concatenated as is.
     */
    private List<SqlTable> loadMaxUc(Long beId, String proList, String tDate) {
        String sql = "CALL l_procons" + " (" + beId + ", " + "'"+escapeLiteral(proList)+"'" + ", " + "'"+escapeLiteral(tDate)+"'" + ")";
        return CawDs.getSqlResults(sql);
    }

    /**
     * Backslashes are doubled and single quotes are doubled, so "a'b" becomes "a''b". A null input
     * returns null, which the concatenation in loadMaxUc turns into the text null inside quotes.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Defines the columns shown for each recorded line. The two numeric columns use different
     * decimal settings: netup uses the unit-price decimals and maxUc2 uses the uc decimals of the
     * business entity.
     */
    private List<BrowseItem> getBrowseItems(long beId) {
        int upDecimal = TradeUtil.getUpDecimal(beId);
        int ucDecimal = TradeUtil.getUcDecimal(beId);
        List<BrowseItem> bsItems = new ArrayList<>();
        bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char30"));
        bsItems.add(new BrowseItem("proCode", "cawText", "ce01_core.proCode", "char30"));
        bsItems.add(new BrowseItem("bDesc", "cawText", "ce01_core.bDesc", "char80"));
        bsItems.add(new BrowseItem("netup", "cawNum", "ce01_core.netup", "number13_4", 120, false, upDecimal));
        bsItems.add(new BrowseItem("curCode", "cawText", "ce01_core.cur", "char80"));
        bsItems.add(new BrowseItem("unitCode", "cawText", "ce01_core.unit", "char80"));
        bsItems.add(new BrowseItem("maxUc2", "cawNum", "ce01_core.maxUc", "number13_4", 120, false, ucDecimal));
        bsItems.add(new BrowseItem("maxUcCurCode", "cawText", "ce01_core.maxUc_Cur", "char80"));
        bsItems.add(new BrowseItem("maxUcUnitCode", "cawText", "ce01_core.maxUc_Unit", "char80"));

        return bsItems;
    }
}
