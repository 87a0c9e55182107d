/*
 * Completes a target invoice that the inherited multi-flow copy builds from a source document. run
 * applies the base flow and the lot reset, sets the header currency rate, rebuilds the header
 * totals, drops the instalment rows unless the method is "hp", and resets the deposit currencies.
 * handlerHardcodeField fills art/apt lines by looking up three kinds of linked source documents in
 * a fixed order, maps product units, and sets the header contact for manId. handlerFooterPercent
 * scales line quantities and charge amounts, then recomputes each line's amount and carton count
 * from the new quantity.
 */
package com.zaldator.erp.trdg.ejb.multiflow;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InvoiceMultiFactory extends TradingMultiFactory {

    /**
     * Stops at the first non-null message from the base flow or the lot reset; after that, the
     * method returns null.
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
        // The flag passed is true only when the target header table is maintar.
        assignMainCurRate(tarEntity.getMainTableName().equals("maintar"), tarEntity); // for curRate

        // Module type "pi" selects the apt, pidisc, pihp and pidepo tables; any other type uses
        // art, sidisc, sihp and sidepo.
        boolean isAp = tarEntity.getModuleType().equals("pi");
        SqlTable mainTable = tarEntity.getMainData();
        SqlTable footerTable = tarEntity.getData(isAp ? "apt" : "art");
        SqlTable discTable = tarEntity.getData(isAp ? "pidisc" : "sidisc");
        calc_invamt(tarEntity.getMainData().getLong(1,"beId"), footerTable, discTable, mainTable);

        // Any method other than "hp" empties the instalment table, so stale rows from the copy are
        // not kept.
        if (!mainTable.getValueStr(1, "method").equals("hp")) {
            tarEntity.getData(isAp ? "pihp" : "sihp").clear();
        }
        long beId = mainTable.getLong(1,"beId");
        // The current date is the fallback when the header has no tDate field; when the field
        // exists, its value is used even if it is null.
        Date tDate = DateLib.getCurDate();
        if (mainTable.isFieldExist("tDate")) {
            tDate = (Date) mainTable.getValue(1,"tDate");
        }
        Map<Long, Double> rateMap = new HashMap<>();
        SqlTable depositTable = tarEntity.getData(isAp ? "pidepo" : "sidepo");
        // The map starts empty on each run, so resetCurrency gets no rates cached from earlier
        // documents.
        rateMap = resetCurrency(depositTable, beId, tDate, rateMap);

        return msg;
    }

    /**
     * Only the art and apt line tables get source-linked handling; of the header tables, only
     * maintar and maintap react, and only to manId.
     */
    @Override
    public void handlerHardcodeField(Long beId, String fieldName, String tarTableName, SqlEntity tarEntity, String srcTableName, SqlEntity srcEntity) {
        super.handlerHardcodeField(beId, fieldName, tarTableName, tarEntity, srcTableName, srcEntity);

        SqlTable tarTable = tarEntity.getData(tarTableName);
        SqlTable srcTable = srcEntity.getData(srcTableName);
        if (MacUtil.isIn(tarTableName, "art", "apt")) {
            long srcBeId = srcEntity.getMainData().getLong(1,"beId");
            if (fieldName.equals("sourceType")) {
                // Collects the distinct multiFlowSrcBeId rows from every lookup that finds rows:
                // the first hit becomes the table, and later hits are appended to it.
                SqlTable beTable = null;
                // First lookup: apt checks oldso rows with reference type po, and art checks po
                // rows with reference type oldso.
                String chkType = tarTableName.equals("apt") ? "oldso" : "po";
                String refType = tarTableName.equals("apt") ? "po" : "oldso";
                SqlTable chkTable = getSourceTable(srcBeId, beId, chkType, refType, srcTable);
                // A null or empty lookup is skipped, and the next type pair is still tried.
                if (chkTable != null && chkTable.size() > 0) {
                    assignedSourceField(srcTable, tarTable, chkTable, true); // for qty and amt, handleFooterPercent
                    // Only the first linked row supplies the party; cusId takes precedence when
                    // both sides have that field.
                    if (chkTable.isFieldExist("cusId") && tarEntity.getMainData().isFieldExist("cusId")) {
                        tarEntity.getMainData().setValue(1,"cusId",chkTable.getValue(1,"cusId"));
                    } else if (chkTable.isFieldExist("venId") && tarEntity.getMainData().isFieldExist("venId")) {
                        tarEntity.getMainData().setValue(1,"venId",chkTable.getValue(1,"venId"));
                    }
                    SqlTable distinctTable = MacSqlTableLib.selectDistinctTable(chkTable, "multiFlowSrcBeId");
                    if (beTable == null) {
                        beTable = distinctTable;
                    }
                }
                // Second lookup: apt checks dn against an, and art checks an against dn; a hit
                // here overwrites the party from the first lookup.
                chkType = tarTableName.equals("apt") ? "dn" : "an";
                refType = tarTableName.equals("apt") ? "an" : "dn";
                chkTable = getSourceTable(srcBeId, beId, chkType, refType, srcTable);
                if (chkTable != null && chkTable.size() > 0) {
                    assignedSourceField(srcTable, tarTable, chkTable, true);
                    if (chkTable.isFieldExist("cusId") && tarEntity.getMainData().isFieldExist("cusId")) {
                        tarEntity.getMainData().setValue(1,"cusId",chkTable.getValue(1,"cusId"));
                    } else if (chkTable.isFieldExist("venId") && tarEntity.getMainData().isFieldExist("venId")) {
                        tarEntity.getMainData().setValue(1,"venId",chkTable.getValue(1,"venId"));
                    }
                    SqlTable distinctTable = MacSqlTableLib.selectDistinctTable(chkTable, "multiFlowSrcBeId");
                    if (beTable == null) {
                        beTable = distinctTable;
                    } else {
                        // Appending keeps duplicate company ids that appear in more than one
                        // lookup, since each table is made distinct only on its own.
                        SqlTableLib.append(beTable, distinctTable);
                    }
                }
                // Third lookup: apt checks sret against pret, and art checks pret against sret;
                // when it finds rows, its party wins.
                chkType = tarTableName.equals("apt") ? "sret" : "pret";
                refType = tarTableName.equals("apt") ? "pret" : "sret";
                chkTable = getSourceTable(srcBeId, beId, chkType, refType, srcTable);
                if (chkTable != null && chkTable.size() > 0) {
                    assignedSourceField(srcTable, tarTable, chkTable, true);
                    if (chkTable.isFieldExist("cusId") && tarEntity.getMainData().isFieldExist("cusId")) {
                        tarEntity.getMainData().setValue(1,"cusId",chkTable.getValue(1,"cusId"));
                    } else if (chkTable.isFieldExist("venId") && tarEntity.getMainData().isFieldExist("venId")) {
                        tarEntity.getMainData().setValue(1,"venId",chkTable.getValue(1,"venId"));
                    }
                    SqlTable distinctTable = MacSqlTableLib.selectDistinctTable(chkTable, "multiFlowSrcBeId");
                    if (beTable == null) {
                        beTable = distinctTable;
                    } else {
                        SqlTableLib.append(beTable, distinctTable);
                    }
                }
            } else if (MacUtil.isIn(fieldName, "unitId", "unit1Id", "unit2Id")) {
                Date tranDate = (Date) srcEntity.getMainData().getValue(1, "tDate");
                // Lines are paired by row index, so the source and target tables must hold the
                // same products in the same order.
                for (int rec = 1; rec <= tarTable.size(); rec++) {
                    long srcProId = srcTable.getLong(rec,"proId");
                    long tarProId = tarTable.getLong(rec,"proId");

                    if (MacUtil.isIn(fieldName, "unitId", "unit1Id", "unit2Id")) {
                        // A matching product copies the unit directly; otherwise the source tDate
                        // drives getUnitField, and a result of 0 leaves the target unit as it was.
                        if (srcProId == tarProId) {
                            tarTable.setValue(rec,fieldName,srcTable.getLong(rec,fieldName));
                        } else {
                            long unitId = getUnitField(tranDate, srcProId, tarProId, srcTable.getLong(rec,fieldName));
                            if (unitId != 0) {
                                tarTable.setValue(rec,fieldName,unitId);
                            }
                        }
                    }
                }
            }
        } else if (MacUtil.isIn(tarTableName, "maintar", "maintap") && fieldName.equals("manId")) {
            // maintar resolves the contact through cusId, and maintap through venId.
            assignContact(tarTableName.equals("maintar"),tarTable,tarTableName.equals("maintar") ? "cusId" : "venId");
        }
    }

    /**
     * Scales line qty in apt/art, or charge amt in pidisc/sidisc, by percent; any other table is
     * ignored.
     */
    public void handlerFooterPercent(Long beId, SqlEntity tarEntity, String tarTableName, Double percent) {
        SqlTable tarTable = tarEntity.getData(tarTableName);
        String moduleName = tarEntity.getModuleType();
        if (MacUtil.isIn(tarTableName, "apt", "art")) {
            for (int rec = 1; rec <= tarTable.size(); rec++) {
                double qty = tarTable.getValueNum(rec, "qty");
                // Example: qty 8 at percent 0.25 gives 2; with up 50 and disc 10 the amount
                // becomes 50 × 0.9 × 2 = 90, rounded to the amount decimals.
                qty = MathLib.round(qty * percent, TradeUtil.getQtyDecimal(beId, moduleName));
                tarTable.setValue(rec, "qty", qty);
                tarTable.setDouble(rec,"amt",MathLib.round(tarTable.getDouble(rec,"up")*(1 - tarTable.getDouble(rec,"disc")/100)*qty,MacUtil.getAmtDecimal(beId)));

                // ctn depends on the scaled qty, so it is recomputed after that qty is stored.
                calc_ctn(rec, tarTable);
            }
        }
        if (MacUtil.isIn(tarTableName, "pidisc", "sidisc")) {
            for (int rec = 1; rec <= tarTable.size(); rec++) {
                double amt = tarTable.getValueNum(rec, "amt");
                amt = MathLib.round(amt * percent, MacUtil.getAmtDecimal(beId));
                tarTable.setValue(rec, "amt", amt);
            }
        }
    }

    /**
     * Sets ctn to 0 without a packing unit or with zero qty, and to 1 when perCtn is zero;
     * otherwise it is the ceiling of qty / perCtn, e.g. qty 30 with perCtn 8 gives 4.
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
     * Fills ttlAmt, ttlCharge, ttlDisc and amt on header row 1; with no rows, all four are 0.
     */
    public void calc_invamt(long beId, SqlTable footerTable, SqlTable discTable, SqlTable mainTable) {
        //#region TOTAL
        // Total Amt
        double totalamt = 0;
        for (int i = 1; i <= footerTable.size(); i++) {
            // Line amounts are rounded one by one, so a sum such as 10.005 + 20.005 at 2 decimals
            // depends on how each line rounds.
            totalamt += MathLib.round(footerTable.getDouble(i, "amt"), MacUtil.getAmtDecimal(beId));
        }
        mainTable.setValue(1, "ttlAmt", totalamt);

        // Total Charge and Discount
        double ttlCharge = 0;
        double ttlDiscount = 0;
        for (int i = 1; i <= discTable.size(); i++) {
            // Rows without accId are left out; "discount" rows reduce the total, and every other
            // c_d value adds as a charge.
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

        // Example: ttlAmt 200, charges 15 and discounts 20 give amt 195; only this final figure is
        // rounded.
        mainTable.setValue(1, "amt", MathLib.round(totalamt + ttlCharge - ttlDiscount ,MacUtil.getAmtDecimal(beId)));
        //#endregion
    }

}
