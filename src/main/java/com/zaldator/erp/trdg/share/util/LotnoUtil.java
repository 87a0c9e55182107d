/*
 * Helpers that declare and fill lot-number (lotno) columns on SqlTable rows, and that net negative
 * lot quantities against positive ones. addLotnoInfoFields declares the columns that
 * assignedLotnoFieldValue can then fill from a source row, matching attribute columns under either
 * their lotno-prefixed or short names. reCalcLotnoInfo works on rows keyed by orderId, footerKey,
 * proId and lotNoId: it copies rows with positive qty into a new table, lets each source row with
 * negative qty draw down the balances of the copies with the same key, and returns only copies
 * whose balances stay above zero. It also adds balance columns to the table passed in and changes
 * that table's qty values as they are used up.
 */
package com.zaldator.erp.trdg.share.util;

import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.trdg.share.TradeStaticVar;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 批(Lotno)信息相关的一些辅助方法
 */
public class LotnoUtil {

    /**
     * Adds three fixed lot columns plus four typed attribute columns for each index from 1 to
     * TradeStaticVar.numLotnoAttr, so with numLotnoAttr = 3 the table gains 3 + 12 = 15 fields.
     */
    public static void addLotnoInfoFields(SqlTable lotno) {
        lotno.addField(new SqlTableField("lotno", String.class));
        lotno.addField(new SqlTableField("lotnoLot", String.class));
        lotno.addField(new SqlTableField("lotnoExpDate", Date.class));
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            lotno.addField(new SqlTableField("lotnoTextAttr" + i, String.class));
            lotno.addField(new SqlTableField("lotnoDateAttr" + i, Date.class));
            lotno.addField(new SqlTableField("lotnoNumAttr" + i, Double.class));
            lotno.addField(new SqlTableField("lotnoLookupAttr" + i, Long.class));
        }
    }

    /**
     * Same copy, but never touches newLotno.
     */
    public static void assignedLotnoFieldValue(SqlTable lotnoTable, int rowIndex, SqlTable lotnoInfo, int rec) {
        assignedLotnoFieldValue(lotnoTable, rowIndex, lotnoInfo, rec, false);
    }

    /**
     * 将批号信息复制到 lotnoTable
     */
    public static void assignedLotnoFieldValue(SqlTable lotnoTable, int rowIndex, SqlTable lotnoInfo, int rec, boolean setNewLotno) {
        // Each copy runs only when both tables have the column, so a missing column is skipped
        // rather than raising an error.
        if (lotnoTable.isFieldExist("lotNoId") && lotnoInfo.isFieldExist("lotNoId")) {
            lotnoTable.setValue(rowIndex, "lotNoId", lotnoInfo.getValue(rec, "lotNoId"));
        }
        // Clears newLotno when the source row points at an existing lot (lotNoId above 0); this
        // check does not test whether lotnoInfo has a lotNoId column.
        if (setNewLotno && lotnoTable.isFieldExist("newLotno") && lotnoInfo.getLong(rec, "lotNoId") > 0) {
            lotnoTable.setValue(rowIndex, "newLotno", 0);
        }
        if (lotnoTable.isFieldExist("lotno") && lotnoInfo.isFieldExist("lotno")) {
            lotnoTable.setValue(rowIndex, "lotno", lotnoInfo.getValue(rec, "lotno"));
        }
        if (lotnoTable.isFieldExist("lotnoLot") && lotnoInfo.isFieldExist("lotnoLot")) {
            lotnoTable.setValue(rowIndex, "lotnoLot", lotnoInfo.getValue(rec, "lotnoLot"));
        }

        // Maps each lotno-prefixed attribute name to its short name, e.g. lotnoNumAttr2 to
        // numAttr2. No two entries share a target field, so HashMap iteration order does not
        // change the result.
        Map<String, String> attrMap = new HashMap<>();
        attrMap.put("lotnoExpDate", "expDate");
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            attrMap.put("lotnoTextAttr" + i, "textAttr" + i);
            attrMap.put("lotnoDateAttr" + i, "dateAttr" + i);
            attrMap.put("lotnoNumAttr" + i, "numAttr" + i);
            attrMap.put("lotnoLookupAttr" + i, "lookupAttr" + i);
        }
        for (String attrField : attrMap.keySet()) {
            String refField = attrMap.get(attrField);

            // 目标字段优先取来源表中另一种命名的字段, 没有则取同名字段
            if (lotnoTable.isFieldExist(attrField)) {
                if (lotnoInfo.isFieldExist(refField)) {
                    lotnoTable.setValue(rowIndex, attrField, lotnoInfo.getValue(rec, refField));
                } else if (lotnoInfo.isFieldExist(attrField)) {
                    lotnoTable.setValue(rowIndex, attrField, lotnoInfo.getValue(rec, attrField));
                }
            }

            // Mirror of the block above for a target that uses the short name: a source column
            // lotnoDateAttr1 wins over dateAttr1 when filling dateAttr1.
            if (lotnoTable.isFieldExist(refField)) {
                if (lotnoInfo.isFieldExist(attrField)) {
                    lotnoTable.setValue(rowIndex, refField, lotnoInfo.getValue(rec, attrField));
                } else if (lotnoInfo.isFieldExist(refField)) {
                    lotnoTable.setValue(rowIndex, refField, lotnoInfo.getValue(rec, refField));
                }
            }
        }
    }

    /**
     * 批号拣配重新计算
     */
    @Deprecated
    public static SqlTable reCalcLotnoInfo(SqlTable lotnoTable, final int qtyDeci) {
        // Uses qtyDeci as the rounding precision for dual quantities as well.
        return reCalcLotnoInfo(lotnoTable, qtyDeci, qtyDeci);
    }

    /**
     * 批号拣配重新计算
     */
    public static SqlTable reCalcLotnoInfo(SqlTable lotnoTable, final int qtyDeci, final int dualQtyDeci) {
        // Null or empty input is returned unchanged and no balance columns are added.
        if (lotnoTable == null || lotnoTable.size() == 0) {
            return lotnoTable;
        }

        // qty_bal and qty_basic_bal come from the qty column through addDupCol, so each copied
        // row's balance starts from its own qty. The dual columns are added only when dualQty
        // exists, and every later dual step checks the same field.
        lotnoTable.addDupCol("qty", "qty_bal");
        lotnoTable.addDupCol("qty", "qty_basic_bal");
        if (lotnoTable.isFieldExist("dualQty")) {
            lotnoTable.addDupCol("dualQty", "dualQty_bal");
            lotnoTable.addDupCol("dualQty", "dualQty_basic_bal");
        }

        // The result table has the source's structure but starts empty; srcLotnoTable is a final
        // alias so the anonymous classes below can read it.
        final SqlTable myLotnoTable = lotnoTable.genEmptyTable();
        final SqlTable srcLotnoTable = lotnoTable;

        ITableAppend append = new TableAppendAuto(myLotnoTable, srcLotnoTable) {
            @Override
            public boolean condition() {
                // Side effect run per source row before the qty test: basic quantity = qty *
                // ratioN / ratioD, e.g. qty 2 with ratio 12/1 gives 24. Negative rows, which stay
                // only in the source, need this value later as their basic demand.
                srcLotnoTable.setValue(incRow, "qty_basic_bal", MathLib.round(srcLotnoTable.getDouble(incRow, "qty") * srcLotnoTable.getInteger(incRow, "ratioN") / srcLotnoTable.getInteger(incRow, "ratioD"), qtyDeci));

                if (srcLotnoTable.isFieldExist("dualQty")) {
                    srcLotnoTable.setValue(incRow, "dualQty_basic_bal", MathLib.round(srcLotnoTable.getDouble(incRow, "dualQty") * srcLotnoTable.getInteger(incRow, "dualRatioN") / srcLotnoTable.getInteger(incRow, "dualRatioD")
                            , dualQtyDeci));
                }
                // Only rows with positive qty are copied into the result; zero and negative rows
                // stay only in the source.
                return srcLotnoTable.getDouble(incRow,"qty") > 0.0;
            }
        };
        append.action();

        // Flags added after copying so they exist only on the result; they turn true when any
        // consumed negative row used a different unit.
        myLotnoTable.addField(new SqlTableField("unitChanged", Boolean.class));
        myLotnoTable.addField(new SqlTableField("dualUnitChanged", Boolean.class));
        int rec ;
        int index;
        for (rec = 1; rec <= myLotnoTable.size(); rec++) {
            // Finds where source rows with this result row's key start; the while loop then walks
            // forward while all four keys match, so same-key rows must lie next to each other from
            // index on.
            index = MacSqlTableLib.seek(srcLotnoTable, new String[]{"orderId", "footerKey", "proId", "lotNoId"}, myLotnoTable, rec);
            myLotnoTable.setValue(rec, "unitChanged", false);
            myLotnoTable.setValue(rec, "dualUnitChanged", false);
            while (index <= srcLotnoTable.size()
                    && myLotnoTable.getValue(rec, "orderId").equals(srcLotnoTable.getValue(index, "orderId"))
                    && myLotnoTable.getValue(rec, "footerKey").equals(srcLotnoTable.getValue(index, "footerKey"))
                    && myLotnoTable.getValue(rec, "proId").equals(srcLotnoTable.getValue(index, "proId"))
                    && myLotnoTable.getValue(rec, "lotNoId").equals(srcLotnoTable.getValue(index, "lotNoId"))
                    ) {
                // Only negative source rows are netted; the positive source row that this result
                // row was copied from also matches the key and is skipped here.
                if (srcLotnoTable.getDouble(index, "qty") < 0) {
                    double qty_assign = srcLotnoTable.getValueNum(index,"qty");
                    double qty_basic_assign = srcLotnoTable.getValueNum(index,"qty_basic_bal");
                    double qty_bal = myLotnoTable.getValueNum(rec, "qty_bal");
                    double qty_basic_bal = myLotnoTable.getValueNum(rec, "qty_basic_bal");

                    if (!myLotnoTable.getValue(rec, "unitId").equals(srcLotnoTable.getValue(index, "unitId"))) {
                        myLotnoTable.setValue(rec, "unitChanged", true);
                        // Converts the negative qty into this row's unit through the basic unit:
                        // source qty * srcN / srcD * recD / recN. E.g. -12 pieces (1/1) into boxes
                        // of 12 (12/1) gives -12 * 1 / 1 * 1 / 12 = -1.
                        qty_assign = MathLib.round(qty_assign * srcLotnoTable.getInteger(index, "ratioN") / srcLotnoTable.getInteger(index, "ratioD") * myLotnoTable.getInteger(rec, "ratioD") / myLotnoTable.getInteger(rec, "ratioN"), qtyDeci);
                    }
                    // Caps the draw at what remains: balance 5 against a demand of -8 gives 5 < 8,
                    // so only -5 is assigned and the balance falls to 0. Basic and unit balances
                    // are capped independently.
                    if (qty_bal < -qty_assign) qty_assign = -qty_bal;
                    if (qty_basic_bal < -qty_basic_assign) qty_basic_assign = -qty_basic_bal;

                    myLotnoTable.setValue(rec, "qty_bal", MathLib.round(myLotnoTable.getDouble(rec, "qty_bal") + qty_assign, qtyDeci));
                    myLotnoTable.setValue(rec, "qty_basic_bal", MathLib.round(myLotnoTable.getDouble(rec, "qty_basic_bal") + qty_basic_assign, qtyDeci));
                    // Converts the assigned amount back into the source row's unit so the source's
                    // own qty is reduced in its own unit.
                    double qty_src_assign = myLotnoTable.getValue(rec, "unitId").equals(srcLotnoTable.getValue(index, "unitId")) ? qty_assign
                            : MathLib.round(qty_assign * myLotnoTable.getInteger(rec, "ratioN") / myLotnoTable.getInteger(rec, "ratioD") * srcLotnoTable.getInteger(index, "ratioD") / srcLotnoTable.getInteger(index, "ratioN"), qtyDeci);
                    // Subtracting the negative assignment moves the source qty toward zero, e.g.
                    // -8 minus -5 leaves -3 for the next matching result row, so one negative row
                    // can be spread across several positive ones.
                    srcLotnoTable.setValue(index, "qty", MathLib.round(srcLotnoTable.getDouble(index, "qty") - qty_src_assign, qtyDeci));
                    srcLotnoTable.setValue(index, "qty_basic_bal", MathLib.round(srcLotnoTable.getDouble(index, "qty_basic_bal") - qty_basic_assign, qtyDeci));

                    if (srcLotnoTable.isFieldExist("dualQty")) {
                        double dualQty_assign = srcLotnoTable.getValueNum(index,"dualQty");
                        double dualQty_basic_assign = srcLotnoTable.getValueNum(index,"dualQty_basic_bal");
                        double dualQty_bal = myLotnoTable.getValueNum(rec, "dualQty_bal");
                        double dualQty_basic_bal = myLotnoTable.getValueNum(rec, "dualQty_basic_bal");

                        // Same netting for the dual quantity, using the dual ratios, dualUnitId
                        // and dualQtyDeci.
                        if (!myLotnoTable.getValueStr(rec, "dualUnitId").equals(srcLotnoTable.getValueStr(index, "dualUnitId"))) {
                            myLotnoTable.setValue(rec, "dualUnitChanged", true);
                            dualQty_assign = MathLib.round(dualQty_assign * srcLotnoTable.getInteger(index, "dualRatioN") / srcLotnoTable.getInteger(index, "dualRatioD") * myLotnoTable.getInteger(rec, "dualRatioD") / myLotnoTable.getInteger(rec, "dualRatioN"), dualQtyDeci);
                        }

                        if (dualQty_bal < -dualQty_assign) dualQty_assign = -dualQty_bal;
                        if (dualQty_basic_bal < -dualQty_basic_assign) dualQty_basic_assign = -dualQty_basic_bal;

                        myLotnoTable.setValue(rec, "dualQty_bal", MathLib.round(myLotnoTable.getDouble(rec, "dualQty_bal") + dualQty_assign, dualQtyDeci));
                        myLotnoTable.setValue(rec, "dualQty_basic_bal", MathLib.round(myLotnoTable.getDouble(rec, "dualQty_basic_bal") + dualQty_basic_assign, dualQtyDeci));
                        double dualQty_src_assign = myLotnoTable.getValueStr(rec, "dualUnitId").equals(srcLotnoTable.getValueStr(index, "dualUnitId")) ? dualQty_assign
                                : MathLib.round(dualQty_assign * myLotnoTable.getInteger(rec, "dualRatioN") / myLotnoTable.getInteger(rec, "dualRatioD") * srcLotnoTable.getInteger(index, "dualRatioD") / srcLotnoTable.getInteger(index, "dualRatioN"), dualQtyDeci);
                        srcLotnoTable.setValue(index, "dualQty", MathLib.round(srcLotnoTable.getDouble(index, "dualQty") - dualQty_src_assign, dualQtyDeci));
                        srcLotnoTable.setValue(index, "dualQty_basic_bal", MathLib.round(srcLotnoTable.getDouble(index, "dualQty_basic_bal") - dualQty_basic_assign, dualQtyDeci));
                    }

                }
                index++;
            }
        }
        ITableDelete delete = new TableDeleteAdapter(myLotnoTable) {
            @Override
            public boolean condition() {
                // Drops result rows whose unit or basic balance was used up; a row is kept only
                // while both stay above zero.
                return src.getDouble(srcRow, "qty_basic_bal") <= 0 || src.getDouble(srcRow, "qty_bal") <= 0;
            }
        };
        delete.action();
        // Reorders the result by its four key fields before returning it.
        MacSqlTableLib.changeOrder(myLotnoTable, new String[]{"orderId", "footerKey", "proId", "lotNoId"});
        return myLotnoTable;
    }

}
