/*
 * Extends the multi-flow conversion for purchase and sales orders. After the parent run has filled
 * a target entity from a source entity, it sets the header exchange rate and rebuilds the header
 * totals from the detail and charge/discount rows. handlerHardcodeField handles one field name per
 * call. For detail tables it rewrites source-link and unit fields row by row, pairing each target
 * row with the source row at the same index. For header tables it assigns the contact.
 * handlerFooterPercent scales quantities or charge amounts, and calc_invamt then turns row amounts
 * into totals on header row 1.
 */
package com.zaldator.erp.trdg.ejb.multiflow;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.Date;

//[扩展]订单
public class OrderMultiFactory extends TradingMultiFactory {

    @Override
    public CheckMsg run(SqlEntity srcEntity, SqlEntity tarEntity) {
        // A non-null message from the parent stops the run before rates and totals are touched.
        CheckMsg msg = super.run(srcEntity, tarEntity);
        if (msg != null) {
            return msg;
        }

        // 匯率
        SqlTable mainTable = tarEntity.getMainData();
        // The flag is true only when the target main table is mainso; any other main table passes
        // false.
        assignMainCurRate(tarEntity.getMainTableName().equals("mainso"), tarEntity);

        //计算合计值
        SqlTable footerTable = tarEntity.getModuleType().equals("po") ? tarEntity.getData("pot") : tarEntity.getData("sot");
        SqlTable discTable = tarEntity.getModuleType().equals("po") ? tarEntity.getData("podisc") : tarEntity.getData("sodisc");
        // Tables are 1-based, so the business entity id comes from the single header row 1.
        calc_invamt(mainTable.getLong(1, "beId"), footerTable, discTable, mainTable);

        // msg is always null here, because a non-null value returned earlier.
        return msg;
    }

    @Override
    public void handlerHardcodeField(Long beId, String fieldName, String tarTableName, SqlEntity tarEntity, String srcTableName, SqlEntity srcEntity) {
        // The parent's generic mapping runs first, so the assignments below overwrite whatever it
        // set for these fields.
        super.handlerHardcodeField(beId, fieldName, tarTableName, tarEntity, srcTableName, srcEntity);
        SqlTable tarTable = tarEntity.getData(tarTableName);
        SqlTable srcTable = srcEntity.getData(srcTableName);

        // 订单
        if (MacUtil.isIn(tarTableName, "pot", "sot")) {
            // Source-link fields keep the source document only when source and target share a
            // business entity. Otherwise they become "pro", 0L and an empty lot.
            if (MacUtil.isIn(fieldName, "sourceType", "sourceId", "sourceLot", "refCode", "unitId", "unit1Id", "unit2Id")) {
                long srcBeId = srcEntity.getMainData().getLong(1, "beId");
                long sourceId = srcEntity.getMainData().getLong(1, "id");
                String sourceType = srcEntity.getModuleType();
                Date tranDate = (Date) srcEntity.getMainData().getValue(1, "tDate");

                // Row rec of the source table is read for row rec of the target, so both tables
                // must hold the same rows in the same order.
                for (int rec = 1; rec <= tarTable.size(); rec++) {
                    long srcProId = srcTable.getLong(rec, "proId");
                    long tarProId = tarTable.getLong(rec, "proId");

                    if (fieldName.equals("sourceType")) {
                        if (srcBeId == beId) {
                            tarTable.setValue(rec, fieldName, sourceType);
                        } else {
                            tarTable.setValue(rec, fieldName, "pro");
                        }
                    } else if (fieldName.equals("sourceId")) {
                        if (srcBeId == beId) {
                            tarTable.setValue(rec, fieldName, sourceId);
                        } else {
                            tarTable.setValue(rec, fieldName, 0L);
                        }
                    } else if (fieldName.equals("sourceLot")) {
                        if (srcBeId == beId) {
                            tarTable.setValue(rec, fieldName, srcTable.getValueStr(rec, "lot"));
                        } else {
                            tarTable.setValue(rec, fieldName, "");
                        }
                    } else if (fieldName.equals("refCode")) {
                        // refCode is cleared for every row whatever the entity.
                        tarTable.setValue(rec, fieldName, "");
                    } else if (MacUtil.isIn(fieldName, "unitId", "unit1Id", "unit2Id")) {
                        // For the same product the unit is copied as is. For a changed product
                        // getUnitField maps the source unit onto the target product as of the
                        // source tDate. A result of 0 leaves the target row's existing value in
                        // place.
                        if (srcProId == tarProId) {
                            tarTable.setValue(rec, fieldName, srcTable.getLong(rec, fieldName));
                        } else {
                            long unitId = getUnitField(tranDate, srcProId, tarProId, srcTable.getLong(rec, fieldName));
                            if (unitId != 0) {
                                tarTable.setValue(rec, fieldName, unitId);
                            }
                        }
                    }
                }

            }
        }
        // 主表:联络人
        else if (MacUtil.isIn(tarTableName, "mainso", "mainpo")) {
            if (fieldName.equals("manId")) {
                // The contact is keyed on cusId for mainso and on venId for mainpo.
                assignContact(tarTableName.equals("mainso"), tarTable, tarTableName.equals("mainso") ? "cusId" : "venId");
            }
        }
    }

    /**
     * percent is a multiplier, not a percentage. For example, qty 10 with percent 0.5 becomes 5,
     * and with up 20 and disc 10 the amt becomes 20 × 0.9 × 5 = 90. Table names other than the
     * four listed are left unchanged.
     */
    public void handlerFooterPercent(Long beId, SqlEntity tarEntity, String tarTableName, Double percent) {
        SqlTable tarTable = tarEntity.getData(tarTableName);
        String moduleName = tarEntity.getModuleType();
        if (MacUtil.isIn(tarTableName, "pot", "sot")) {
            for (int rec = 1; rec <= tarTable.size(); rec++) {
                double qty = tarTable.getValueNum(rec, "qty");
                qty = MathLib.round(qty * percent, TradeUtil.getQtyDecimal(beId, moduleName));
                tarTable.setValue(rec, "qty", qty);
                // amt is recomputed from unit price and percent discount using the already rounded
                // qty, rather than scaled, so it stays consistent with the new quantity.
                tarTable.setDouble(rec, "amt", MathLib.round(tarTable.getDouble(rec, "up") * (1 - tarTable.getDouble(rec, "disc") / 100) * qty, MacUtil.getAmtDecimal(beId)));
                //装箱数
                calc_ctn(rec, tarTable);
            }
        }
        // This second check is independent of the first, so a single call touches at most one kind
        // of table.
        if (MacUtil.isIn(tarTableName, "podisc", "sodisc")) {
            for (int rec = 1; rec <= tarTable.size(); rec++) {
                double amt = tarTable.getValueNum(rec, "amt");
                amt = MathLib.round(amt * percent, MacUtil.getAmtDecimal(beId));
                tarTable.setValue(rec, "amt", amt);
            }
        }

    }

    /**
     * The carton count is 0 when there is no packing unit or qty is 0, and 1 when perCtn is 0.
     * Otherwise it is qty divided by perCtn, rounded up, so qty 25 with perCtn 12 gives 3.
     */
    private void calc_ctn(int rowIndex, SqlTable footer) {
        if (footer.getLong(rowIndex, "packingUnitId") == 0 || footer.getDouble(rowIndex, "qty") == 0d) {
            footer.setValue(rowIndex, "ctn", 0);
        } else if (footer.getDouble(rowIndex, "perCtn") == 0d) {
            footer.setValue(rowIndex, "ctn", 1);
        } else {
            double ctn = Math.ceil(footer.getDouble(rowIndex, "qty") / footer.getDouble(rowIndex, "perCtn"));
            footer.setValue(rowIndex, "ctn", ctn);
        }
    }

    //计算合计值
    //由子表更新到主表
    public void calc_invamt(long beId, SqlTable footerTable, SqlTable discTable, SqlTable mainTable) {
        //明细金额合计
        double totalamt = 0;
        for (int i = 1; i <= footerTable.size(); i++) {
            // Each row is rounded before it is added, so ttlAmt is a sum of rounded amounts.
            totalamt += MathLib.round(footerTable.getDouble(i, "amt"), MacUtil.getAmtDecimal(beId));
        }
        mainTable.setValue(1, "ttlAmt", totalamt);//合计金额

        //其他加单
        double ttlCharge = 0;
        //其他减单
        double ttlDiscount = 0;

        //charge 与discount
        for (int i = 1; i <= discTable.size(); i++) {
            // Rows without an account are left out of both totals.
            if (discTable.getLong(i, "accId") == 0) {
                continue;
            }
            // Only c_d equal to "discount" counts as a deduction; any other value, including null,
            // is added as a charge.
            if ("discount".equals(discTable.getString(i, "c_d"))) {
                ttlDiscount += discTable.getDouble(i, "amt");
            } else {
                ttlCharge += discTable.getDouble(i, "amt");
            }
        }
        // Charges and discounts are summed unrounded. Only the final header amt = ttlAmt +
        // ttlCharge − ttlDisc is rounded, for example 100 + 5 − 10 = 95.
        mainTable.setValue(1, "ttlCharge", ttlCharge);//其他计增金额

        mainTable.setValue(1, "ttlDisc", ttlDiscount);//其他减项金额

        //account _amt
        mainTable.setValue(1, "amt", MathLib.round(totalamt + ttlCharge - ttlDiscount, MacUtil.getAmtDecimal(beId)));//账户金额
    }
}
