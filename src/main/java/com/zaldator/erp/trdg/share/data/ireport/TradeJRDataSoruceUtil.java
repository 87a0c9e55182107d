/*
 * Builds quantity totals and display strings for report tables. The calc_tran_ttl_qty overloads
 * fill in defaults and all reach the last one. That one adds two text fields to the main table and
 * groups the detail rows by key and unit, once for each quantity/unit field pair, optionally
 * converting to a basic unit through a ratio table. It then merges the pairs and writes one line
 * per unit into the main row with the matching key. gen_displayqty fills per-row quantity and unit
 * strings, splitting paid and free quantities when buy-x-get-y applies. jmisNumericToString is the
 * shared formatter.
 */
package com.zaldator.erp.trdg.share.data.ireport;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.BuyXGetYUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.Arrays;
import java.util.List;

public class TradeJRDataSoruceUtil {

    /**
     * Uses the single qty/unitId field pair, the same as passing isBuyXGetY false.
     */
    public static void calc_tran_ttl_qty(SqlTable myQuery, SqlTable myMainTable, SqlTable myRatioTable, boolean isPrintQty, String unitType, String myKeyField) {
        calc_tran_ttl_qty(myQuery, myMainTable, myRatioTable, isPrintQty, unitType, myKeyField, false);
    }

    /**
     * With buy-x-get-y on, both the qty1/unitId1 and qty2/unitId2 pairs are totalled, so paid and
     * free quantities add up into one total per unit.
     */
    public static void calc_tran_ttl_qty(SqlTable myQuery, SqlTable myMainTable, SqlTable myRatioTable, boolean isPrintQty, String unitType, String myKeyField, boolean isBuyXGetY) {
        if (isBuyXGetY) {
            calc_tran_ttl_qty(myQuery, myMainTable, myRatioTable, isPrintQty, unitType, myKeyField, "proId", "ttlTranQty", "ttlTranUnit", new String[]{"unitId1", "unitId2"}, new String[]{"qty1","qty2"});
        } else {
            calc_tran_ttl_qty(myQuery, myMainTable, myRatioTable, isPrintQty, unitType, myKeyField, "proId", "ttlTranQty", "ttlTranUnit", new String[]{"unitId"}, new String[]{"qty"});
        }
    }

    /**
     * Takes the module name from ce01Module in row 1 of the main table when that field exists.
     * Otherwise it is empty, and the quantity decimals are later read without a module.
     */
    public static void calc_tran_ttl_qty(SqlTable myQuery, SqlTable myMainTable, SqlTable myRatioTable, boolean isPrintQty, String unitType, String myKeyField, String proField, String ttlQtyField, String ttlUnitField, String[] unitFields, String[] qtyFields){
        String moduleName = "";
        if(myMainTable != null && myMainTable.size() > 0 && myMainTable.isFieldExist("ce01Module")){
            moduleName = myMainTable.getValueStr(1, "ce01Module");
        }
        calc_tran_ttl_qty(myQuery, myMainTable, myRatioTable, isPrintQty, unitType, myKeyField, proField, ttlQtyField, ttlUnitField, unitFields, qtyFields, moduleName);
    }

    public static void calc_tran_ttl_qty(SqlTable myQuery, SqlTable myMainTable, SqlTable myRatioTable, boolean isPrintQty, String unitType, String myKeyField, String proField, String ttlQtyField, String ttlUnitField, String[] unitFields, String[] qtyFields, String moduleName){

        // The two fields are added before any early return, so the report always has the columns,
        // even when quantities are not printed or the field arrays are unusable; they are simply
        // left unfilled.
        myMainTable.addField(new SqlTableField(ttlQtyField,String.class));
        myMainTable.addField(new SqlTableField(ttlUnitField,String.class));

        if(!isPrintQty){
            return;
        }

        // The arrays are read in parallel by index, so a missing array or a length mismatch leaves
        // the totals unfilled.
        if (unitFields == null || qtyFields == null || unitFields.length != qtyFields.length) {
            return;
        }

        // The ratio rows are keyed on the fixed columns proId and unitId, each passed through padr
        // with widths 30 and 10 and the fill character 'z'. The lookups in groupReuslt and
        // getGroupbyStr rebuild this exact key from proField and unitField, and a seek result
        // above zero counts as a match.
        TableStaticIndexAdapter ratioStaticIndex = new TableStaticIndexAdapter(myRatioTable) {
            @Override
            public String getIndexKey() {
                return StringLib.padr(src.getValueStr(srcRow, "proId"), 30, 'z')
                        + StringLib.padr(src.getValueStr(srcRow,"unitId"),10,'z');
            }
        };
        ratioStaticIndex.action();

        // Indexes the main table by the raw key text, so that each total can be written back to
        // its row.
        TableStaticIndexAdapter myMainStaticIndex = new TableStaticIndexAdapter(myMainTable) {

            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, myKeyField);
            }

        };
        myMainStaticIndex.action();

        // Detail rows whose key field is empty are skipped in both grouping passes.
        final List<String> keyFields = Arrays.asList(myKeyField);

        SqlTable myQtyTableAll = new SqlTable();

        for (int i = 0; i < qtyFields.length; i++){
            String qtyField = qtyFields[i];
            String unitField = unitFields[i];
            // One pass per quantity/unit pair. Each pass yields rows of key, ttlQty and unitCode,
            // grouped by the string from getGroupbyStr.
            TableGroupSelectAdapter select = new TableGroupSelectAdapter(myQuery) {

                @Override
                public void adjustResultStru(SqlTable result) {
                    result.addField(src.getField(myKeyField).getCopy());
                    result.addField(new SqlTableField("ttlQty",Double.class));
                    result.addField(new SqlTableField("unitCode",String.class));
                }

                @Override
                public boolean condition() {
                    return !SqlTableLib.isEmptyRow(src, srcRow, keyFields);
                }

                @Override
                public void groupReuslt(SqlTable result, int row) {

                    // The key is copied with getLong, so the key field must hold a number.
                    result.setLong(row, myKeyField, src.getLong(srcRow, myKeyField));

                    if(unitType.equals("inputUnit")){ ////// 1. merge by the input qty and unit

                        result.setDouble(row, "ttlQty", result.getDouble(row,"ttlQty") + myQuery.getDouble(srcRow, qtyField));
                        // The code column name is derived from the id column name, for example
                        // unitId1 becomes unitCode1 and unitId becomes unitCode.
                        result.setValue(row, "unitCode", src.getValue(srcRow, unitField.replace("Id", "Code")));

                    } else if(unitType.equals("basicUnit")){ ////// 2. merge by the qty converted to the basic unit

                        // Converts through the ratio row as qty times ratioN divided by ratioD,
                        // rounded to 2 places per row before summing. For example, 3 at 12/1 adds
                        // 36, and 1 at 1/3 adds 0.33. A row with no ratio match adds nothing, and
                        // a ratioD of zero gives an infinite or NaN double rather than an
                        // exception.
                        int ratioRow = ratioStaticIndex.seek(StringLib.padr(src.getValueStr(srcRow, proField), 30, 'z')
                                + StringLib.padr(src.getValueStr(srcRow,unitField),10,'z'));

                        if(ratioRow > 0){
                            double basicQty= src.getDouble(srcRow, qtyField)*myRatioTable.getValueNum(ratioRow, "ratioN")/myRatioTable.getValueNum(ratioRow, "ratioD");
                            result.setDouble(row, "ttlQty", result.getDouble(row,"ttlQty") + MathLib.round(basicQty, 2));
                            result.setValue(row, "unitCode", myRatioTable.getString(ratioRow,"basicUnitCode"));
                        }

                    } else { ////// 3. merge by qty only

                        // Any other unitType sums the raw quantities and leaves the unit blank.
                        result.setDouble(row, "ttlQty", result.getDouble(row,"ttlQty") + src.getDouble(srcRow, qtyField));
                        result.setValue(row, "unitCode", "");
                    }
                }

                @Override
                public boolean useUserGroup() {
                    return true;
                }

                @Override
                public String getGroupbyStr() {
                    // The ratio row is looked up again here because the group string must carry
                    // the basic unit code. Then rows entered in different units that convert to
                    // the same basic unit fall into one group.
                    int ratioRow = 0;

                    if(unitType.equals("basicUnit")){
                        ratioRow = ratioStaticIndex.seek(StringLib.padr(myQuery.getValueStr(srcRow, proField), 30, 'z')
                                + StringLib.padr(myQuery.getValueStr(srcRow, unitField), 10, 'z'));
                    }

                    // The group string is the padded key plus one of three things: the padded unit
                    // id for inputUnit, the matched basic unit code for basicUnit, or nothing
                    // otherwise. So with inputUnit, one key with PCS and BOX rows yields two
                    // groups.
                    return StringLib.padr(src.getValueStr(srcRow, myKeyField),30,'z')
                            + (unitType.equals("inputUnit") ? StringLib.padr(src.getValueStr(srcRow, unitField),10,'z') :
                                (unitType.equals("basicUnit") && ratioRow > 0 ? myRatioTable.getValueStr(ratioRow ,"basicUnitCode") : ""));
                }
            };

            SqlTable myQtyTableTemp = select.action();

            // The first non-null result supplies the table structure, and every result is then
            // appended to it.
            if (myQtyTableTemp != null){
                if (myQtyTableAll.size() == 0){
                    myQtyTableAll = myQtyTableTemp.genEmptyTable();
                }
                SqlTableLib.append(myQtyTableAll,myQtyTableTemp);
            }

        }

        // Merges the per-pair results by key and unit code. For example, 10 PCS paid plus 2 PCS
        // free gives 12 PCS.
        TableGroupSelectAdapter select = new TableGroupSelectAdapter(myQtyTableAll) {

            @Override
            public void adjustResultStru(SqlTable result) {
                result.addField(src.getField(myKeyField).getCopy());
                result.addField(src.getField("ttlQty").getCopy());
                result.addField(src.getField("unitCode").getCopy());
            }

            @Override
            public boolean condition() {
                return !SqlTableLib.isEmptyRow(src, srcRow, keyFields);
            }

            @Override
            public void groupReuslt(SqlTable result, int row) {
                result.setLong(row,myKeyField, src.getLong(srcRow, myKeyField));
                result.setDouble(row,"ttlQty", result.getDouble(row,"ttlQty") + src.getDouble(srcRow,"ttlQty"));
                result.setString(row,"unitCode",src.getString(srcRow,"unitCode"));
            }

            @Override
            public boolean useUserGroup() {
                return true;
            }

            @Override
            public String getGroupbyStr() {
                return StringLib.padr(src.getValueStr(srcRow, myKeyField).toString(), 30, 'z') + StringLib.padr(src.getValueStr(srcRow, "unitCode"), 10, 'z');

            }
        };
        SqlTable myQtyTable = select.action();

        // Sorts by key and then unit, so a record with several units lists them in a fixed order.
        MacSqlTableLib.changeOrder(myQtyTable, new String[]{myKeyField, "unitCode"});

        // The decimals come from the beId in row 1 of the main table. A module-specific value
        // replaces it when a module name is known.
        int inDecimal = TradeUtil.getQtyDecimal(myMainTable.getLong(1, "beId"));
        if(!StringLib.isEmpty(moduleName)) {
            inDecimal = TradeUtil.getQtyDecimal(myMainTable.getLong(1, "beId"), moduleName);
        }

        for(int i = 1 ; i <= myQtyTable.size(); i++){
            // Zero totals are not written, which also drops groups where no ratio matched.
            if (myQtyTable.getDouble(i,"ttlQty") != 0){
                int mainRow = myMainStaticIndex.seek(myQtyTable.getValueStr(i,myKeyField));
                if (mainRow > 0){
                    String mainQty = "";
                    String mainUnit = "";

                    // When the field already holds text, the new total goes on a further line. A
                    // record with 12 PCS and 3 BOX therefore gets "12\n3" and "PCS\nBOX", with
                    // quantity and unit lines kept aligned.
                    if (myMainTable.getString(mainRow, ttlQtyField) != null && !myMainTable.getString(mainRow, ttlQtyField).trim().isEmpty()){
                        mainQty = myMainTable.getValueStr(mainRow,ttlQtyField).trim() + "\n";
                        mainUnit = myMainTable.getValueStr(mainRow,ttlUnitField).trim() + "\n";
                    }

                    // This is the same rule as jmisNumericToString: 12.0 is shown with no decimals
                    // unless showIntQtyDeci is set for the beId; otherwise inDecimal places are
                    // used.
                    int deciplace = !TradeUtil.showIntQtyDeci(myMainTable.getLong(1,"beId"))  && MathLib.round(myQtyTable.getDouble(i, "ttlQty"), 0) == myQtyTable.getDouble(i, "ttlQty") ? 0 : inDecimal;
                    myMainTable.setValue(mainRow,ttlQtyField, mainQty + MacUtil.jmisNumericToString(myQtyTable.getDouble(i,"ttlQty"), deciplace));
                    myMainTable.setValue(mainRow,ttlUnitField, mainUnit +myQtyTable.getValueStr(i,"unitCode"));
                }
            }
        }
    }

    /**
     * Adds displayQty and displayUnit to every row of the query and fills them. Buy-x-get-y
     * applies only when moduleName is in the getBgxyTran list and the feature is enabled for beId.
     */
    public static void gen_displayqty(long beId, String moduleName, CawReportSqlTable query, String lang) {
        query.addField(new SqlTableField("displayQty",String.class));
        query.addField(new SqlTableField("displayUnit",String.class));

        int inDecimal = TradeUtil.getQtyDecimal(beId);
        if(!StringLib.isEmpty(moduleName)) {
            inDecimal = TradeUtil.getQtyDecimal(beId, moduleName);
        }

        String myDisplayQty = "";
        String myDisplayUnit = "";

        boolean isBuyXGetY = MacUtil.isIn(moduleName, BuyXGetYUtil.getBgxyTran()) && BuyXGetYUtil.enableBuyXGetY(beId);

        for(int i = 1 ; i <= query.size(); i++){
            // Both strings are reset for each row so that no text carries over from the previous
            // row.
            myDisplayQty = "";
            myDisplayUnit = "";

            // The split form needs both qty1 and qty2 fields, and at least one of them nonzero.
            // Otherwise the row falls back to the qty field, and it stays empty if there is no qty
            // field. For example, qty1 10 and qty2 2 give the localized free label before 2, on a
            // second line.
            if (isBuyXGetY && query.isFieldExist("qty1") && query.isFieldExist("qty2") && (query.getDouble(i, "qty1") != 0 || query.getDouble(i, "qty2") != 0) ) {
                if (query.getDouble(i, "qty1") != 0){
                    myDisplayQty = myDisplayQty + (myDisplayQty.isEmpty() ? "" : "\n") + jmisNumericToString(beId, query.getDouble(i, "qty1"),inDecimal);
                    myDisplayUnit = myDisplayUnit + (myDisplayUnit.isEmpty() ? "" : "\n") + query.getString(i,"unit1Code");
                }
                if (query.getDouble(i, "qty2") != 0){
                    myDisplayQty = myDisplayQty + (myDisplayQty.isEmpty() ? "" : "\n") + CawGlobal.getMess(lang,"ce01_trdg.free") + " " + jmisNumericToString(beId, query.getDouble(i, "qty2"),inDecimal);
                    myDisplayUnit = myDisplayUnit + (myDisplayUnit.isEmpty() ? "" : "\n") + query.getString(i,"unit2Code") ;
                }
            } else if (query.isFieldExist("qty")) {
                myDisplayQty = myDisplayQty + (myDisplayQty.isEmpty() ? "" : "\n") + jmisNumericToString(beId, query.getDouble(i, "qty"),inDecimal);
                myDisplayUnit = myDisplayUnit + (myDisplayUnit.isEmpty() ? "" : "\n") + query.getString(i,"unitCode");
            }

            query.setValue(i,"displayQty",myDisplayQty);
            query.setValue(i,"displayUnit",myDisplayUnit);
        }
    }

    public static String jmisNumericToString(long beId, double value, int inDecimal){
        // inDecimal is changed only locally. A whole value such as 5.0 is formatted with 0
        // decimals unless showIntQtyDeci holds for beId, while 5.25 keeps inDecimal places.
        if (!TradeUtil.showIntQtyDeci(beId) && value == MathLib.round(value, 0)) {
            inDecimal = 0;
        }

        return MacUtil.jmisNumericToString(value, inDecimal);
    }
}
