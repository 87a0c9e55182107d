/*
 * Completes a target document that the inherited multi-flow copy builds from a source document.
 * run applies the base flow and the lot reset, sets the header currency rate, then rebuilds header
 * totals from the dn or an line and charge tables. handlerHardcodeField fills dnt/ant lines from
 * linked source rows and product units, and for manId it fills the header contact.
 * handlerFooterPercent scales line quantities and charge amounts by a fraction and recomputes each
 * line's amount and carton count.
 */
package com.zaldator.erp.trdg.ejb.multiflow;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.Date;

public class GoodsMultiFactory extends TradingMultiFactory {

    /**
     * Stops at the first non-null message, so a failing base step or lot reset skips the currency
     * rate and totals; on success the method returns null once the header totals are rebuilt.
     */
    @Override
    public CheckMsg run(SqlEntity srcEntity, SqlEntity tarEntity) {
        CheckMsg msg = super.run(srcEntity, tarEntity);
        if (msg != null) {
            return msg;
        }
        msg = resetLotno(srcEntity, tarEntity); // for Lotno
        if (msg != null) {
            return msg;
        }
        // The flag tells assignMainCurRate whether the target header table is maindn; any other
        // header name passes false.
        assignMainCurRate(tarEntity.getMainTableName().equals("maindn"), tarEntity); // for curRate

        // Header row 1's beId selects the amount decimals used when the totals are rounded.
        long tarBeId = tarEntity.getMainData().getLong(1,"beId");

        String tarModule = tarEntity.getModuleType();
        SqlTable mainTable = tarEntity.getMainData();
        // Module type "dn" picks the dnt lines and dndisc charges; every other type falls to ant
        // and andisc.
        SqlTable footerTable = tarModule.equals("dn") ? tarEntity.getData("dnt") : tarEntity.getData("ant");
        SqlTable discTable = tarModule.equals("dn") ? tarEntity.getData("dndisc") : tarEntity.getData("andisc");
        calc_invamt(tarBeId, footerTable, discTable, mainTable);

        return msg;
    }

    @Override
    public void handlerHardcodeField(Long beId, String fieldName, String tarTableName, SqlEntity tarEntity, String srcTableName, SqlEntity srcEntity) {
        super.handlerHardcodeField(beId, fieldName, tarTableName, tarEntity, srcTableName, srcEntity);

        SqlTable tarTable = tarEntity.getData(tarTableName);
        SqlTable srcTable = srcEntity.getData(srcTableName);
        // Only the line tables dnt and ant get source-linked handling; of the header tables, only
        // mainan and maindn react, and only to manId.
        if (MacUtil.isIn(tarTableName, "dnt", "ant")) {
            long srcBeId = srcEntity.getMainData().getLong(1,"beId");
            if (fieldName.equals("sourceType")) {
                // The two types swap with the table: ant looks up oldso rows with reference type
                // po, and dnt looks up po rows with reference type oldso.
                String chkType = tarTableName.equals("ant") ? "oldso" : "po";
                String refType = tarTableName.equals("ant") ? "po" : "oldso";
                SqlTable chkTable = getSourceTable(srcBeId, beId, chkType, refType, srcTable);
                // A null or empty lookup leaves the lines and header as the base class filled
                // them.
                if (chkTable != null && chkTable.size() > 0) {
                    assignedSourceField(srcTable, tarTable, chkTable, true); // for qty and amt, handleFooterPercent
                    // Only the first linked row supplies the party; cusId is used when both the
                    // linked table and the header have it, and venId only otherwise.
                    if (chkTable.isFieldExist("cusId") && tarEntity.getMainData().isFieldExist("cusId")) {
                        tarEntity.getMainData().setValue(1,"cusId",chkTable.getValue(1,"cusId"));
                    } else if (chkTable.isFieldExist("venId") && tarEntity.getMainData().isFieldExist("venId")) {
                        tarEntity.getMainData().setValue(1,"venId",chkTable.getValue(1,"venId"));
                    }
                    // The target table passed here is named by the target module's
                    // "multiFlowTable" parameter.
                    fixMultiFlowTable(chkTable,tarEntity.getData(CawGlobal.getModule(tarEntity.getModuleType()).getParam().get("multiFlowTable"))); // multiFlowObj
                }
            } else if (MacUtil.isIn(fieldName, "unitId", "unit1Id", "unit2Id")) {
                Date tranDate = (Date) srcEntity.getMainData().getValue(1, "tDate");
                // Source and target lines are paired by row position, so both tables must list
                // their products in the same order.
                for (int rec = 1; rec <= tarTable.size(); rec++) {
                    long srcProId = srcTable.getLong(rec,"proId");
                    long tarProId = tarTable.getLong(rec,"proId");

                    if (MacUtil.isIn(fieldName, "unitId", "unit1Id", "unit2Id")) {
                        // A matching product copies the unit id unchanged; otherwise getUnitField
                        // maps it using the source tDate, and a zero result keeps the target's
                        // current unit.
                        if (srcProId == tarProId) {
                            tarTable.setValue(rec,fieldName,srcTable.getLong(rec,fieldName));
                        } else {
                            long unitId = getUnitField(tranDate, srcProId, tarProId,srcTable.getLong(rec,fieldName));
                            if (unitId != 0) {
                                tarTable.setValue(rec,fieldName,unitId);
                            }
                        }
                    }
                }
            }
        } else if (MacUtil.isIn(tarTableName, "mainan", "maindn") && fieldName.equals("manId")) {
            // For mainan the contact is resolved against cusId, and for maindn against venId.
            assignContact(tarTableName.equals("mainan"), tarTable, tarTableName.equals("mainan") ? "cusId" : "venId");
        }
    }

    /**
     * Multiplies each line qty, or each charge amount, in the named table by percent, so 0.5
     * halves them; other table names are left unchanged.
     */
    public void handlerFooterPercent(Long beId, SqlEntity tarEntity, String tarTableName, Double percent) {
        SqlTable tarTable = tarEntity.getData(tarTableName);
        String moduleName = tarEntity.getModuleType();
        if (MacUtil.isIn(tarTableName, "dnt", "ant")) {
            for (int rec = 1; rec <= tarTable.size(); rec++) {
                double qty = tarTable.getValueNum(rec, "qty");
                // Example: qty 5 at percent 0.5 with 2 quantity decimals gives 2.5; with up 10 and
                // disc 20 the amount becomes 10 × 0.8 × 2.5 = 20.
                qty = MathLib.round(qty * percent, TradeUtil.getQtyDecimal(beId, moduleName));
                tarTable.setValue(rec, "qty", qty);
                tarTable.setDouble(rec,"amt",MathLib.round(tarTable.getDouble(rec,"up")*(1 - tarTable.getDouble(rec,"disc")/100)*qty,MacUtil.getAmtDecimal(beId)));

                // Carton count is derived from the new qty, so it must run after the qty update.
                calc_ctn(rec, tarTable);
            }
        }
        if (MacUtil.isIn(tarTableName, "dndisc", "andisc")) {
            for (int rec = 1; rec <= tarTable.size(); rec++) {
                double amt = tarTable.getValueNum(rec, "amt");
                amt = MathLib.round(amt * percent, MacUtil.getAmtDecimal(beId));
                tarTable.setValue(rec, "amt", amt);
            }
        }
    }

    /**
     * Sets ctn to 0 when there is no packing unit or qty is zero, and to 1 when perCtn is zero;
     * otherwise it is qty / perCtn rounded up, e.g. qty 25 with perCtn 12 gives 3.
     */
    private void calc_ctn(int rowIndex, SqlTable footer){
        if (footer.getLong(rowIndex, "packingUnitId") == 0 || footer.getDouble(rowIndex, "qty") == 0) {
            footer.setValue(rowIndex, "ctn", 0);
        } else {
            if (footer.getDouble(rowIndex, "perCtn") == 0) {
                footer.setValue(rowIndex, "ctn", 1);
            } else {
                double ctn = Math.ceil(footer.getDouble(rowIndex, "qty")/ footer.getDouble(rowIndex, "perCtn"));
                footer.setValue(rowIndex, "ctn", ctn);
            }
        }
    }

    /**
     * Writes ttlAmt, ttlCharge, ttlDisc and amt to header row 1; empty tables give zeros.
     */
    public void calc_invamt(long beId, SqlTable footerTable, SqlTable discTable, SqlTable mainTable) {
        //#region TOTAL
        // Total Amt
        double totalamt = 0;
        for (int i = 1; i <= footerTable.size(); i++) {
            // Each line is rounded before it is added, e.g. 100.004 and 50 with 2 decimals sum to
            // 150.00.
            totalamt += MathLib.round(footerTable.getDouble(i, "amt"), MacUtil.getAmtDecimal(beId));
        }
        mainTable.setValue(1, "ttlAmt", totalamt);

        // Total Charge and Discount
        double ttlCharge = 0;
        double ttlDiscount = 0;
        for (int i = 1; i <= discTable.size(); i++) {
            // Rows with no account id are skipped; a c_d of "discount" is subtracted, and any
            // other value, including null, counts as a charge.
            if (discTable.getLong(i, "accId") != 0) {
                if ("discount".equals(discTable.getString(i, "c_d"))) {
                    ttlDiscount = ttlDiscount + discTable.getDouble(i, "amt");
                } else {
                    ttlCharge = ttlCharge + discTable.getDouble(i, "amt");
                }
            }
        }
        mainTable.setValue(1, "ttlCharge", ttlCharge);
        mainTable.setValue(1, "ttlDisc", ttlDiscount);

        // Charges and discounts are summed unrounded and only the final amount is rounded;
        // continuing the example, charge 10 and discount 5 give 155.
        mainTable.setValue(1, "amt", MathLib.round(totalamt + ttlCharge - ttlDiscount ,MacUtil.getAmtDecimal(beId)));
        //#endregion
    }

}
