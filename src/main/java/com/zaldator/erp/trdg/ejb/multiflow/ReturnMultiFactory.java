/*
 * Extends the multi-flow conversion for sales and purchase returns. After the parent run it sets
 * the header exchange rate and recomputes header totals, as the order variant does. In
 * handlerHardcodeField the sourceType field of a return detail table triggers a lookup of earlier
 * documents through getSourceTable. When that lookup finds rows, it copies source fields, the
 * customer or vendor, and the multi-flow linking table from them. Unit fields are remapped per row
 * by product, and header tables get a contact. handlerFooterPercent and calc_invamt scale rows and
 * roll them up to header row 1.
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

//[扩展]退货
public class ReturnMultiFactory extends TradingMultiFactory {

    @Override
    public CheckMsg run(SqlEntity srcEntity, SqlEntity tarEntity) {
        // A parent failure is returned at once, leaving rates and totals unchanged.
        CheckMsg msg = super.run(srcEntity, tarEntity);
        if (msg != null) {
            return msg;
        }
        // 匯率
        assignMainCurRate(tarEntity.getMainTableName().equals("mainsret"), tarEntity);
        SqlTable mainTable = tarEntity.getMainData();

        //计算合计值
        SqlTable footerTable = tarEntity.getModuleType().equals("sret") ? tarEntity.getData("srett") : tarEntity.getData("prett");
        SqlTable discTable = tarEntity.getModuleType().equals("sret") ? tarEntity.getData("sretdisc") : tarEntity.getData("pretdisc");
        calc_invamt(tarEntity.getMainData().getLong(1, "beId"), footerTable, discTable, mainTable);

        // Reaching this line means the parent returned null, so null is returned.
        return msg;
    }

    @Override
    public void handlerHardcodeField(Long beId, String fieldName, String tarTableName, SqlEntity tarEntity, String srcTableName, SqlEntity srcEntity) {
        // The parent's mapping runs first, and the branches below overwrite its result for these
        // fields.
        super.handlerHardcodeField(beId, fieldName, tarTableName, tarEntity, srcTableName, srcEntity);
        SqlTable tarTable = tarEntity.getData(tarTableName);
        SqlTable srcTable = srcEntity.getData(srcTableName);

        if (MacUtil.isIn(tarTableName, "srett", "prett")) {
            long srcBeId = srcEntity.getMainData().getLong(1, "beId");
            //退货
            if (fieldName.equals("sourceType")) {
                // prett pairs chkType "dn" with refType "an"; srett swaps the two.
                String chkType = tarTableName.equals("prett") ? "dn" : "an";
                String refType = tarTableName.equals("prett") ? "an" : "dn";
                // A null or empty result skips all source, party and linking-table updates.
                SqlTable chkTable = getSourceTable(srcBeId, beId, chkType, refType, srcTable);
                //源头码
                if (chkTable != null && chkTable.size() > 0) {
                    // Row 1 of chkTable then supplies cusId. venId is used only when cusId is not
                    // a field of both tables. Finally the linking table named by the target
                    // module's multiFlowTable parameter is fixed from chkTable.
                    assignedSourceField(srcTable, tarTable, chkTable, true);
                    //cusId / venId
                    if (chkTable.isFieldExist("cusId") && tarEntity.getMainData().isFieldExist("cusId")) {
                        tarEntity.getMainData().setValue(1, "cusId", chkTable.getValue(1, "cusId"));
                    } else if (chkTable.isFieldExist("venId") && tarEntity.getMainData().isFieldExist("venId")) {
                        tarEntity.getMainData().setValue(1, "venId", chkTable.getValue(1, "venId"));
                    }
                    //多流程关联表
                    fixMultiFlowTable(chkTable, tarEntity.getData(CawGlobal.getModule(tarEntity.getModuleType()).getParam().get("multiFlowTable")));
                }
            } else if (MacUtil.isIn(fieldName, "unitId", "unit1Id", "unit2Id")) {
                Date tranDate = (Date) srcEntity.getMainData().getValue(1, "tDate");
                // Source and target rows are paired by index, so both tables must list the same
                // rows in the same order.
                for (int rec = 1; rec <= tarTable.size(); rec++) {
                    long srcProId = srcTable.getLong(rec, "proId");
                    long tarProId = tarTable.getLong(rec, "proId");
                    if (MacUtil.isIn(fieldName, "unitId", "unit1Id", "unit2Id")) {
                        // For the same product the unit is copied. For another product the mapped
                        // unit is written only when getUnitField returns a non-zero value.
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
        } else if (MacUtil.isIn(tarTableName, "mainsret", "mainpret")) {
            if (fieldName.equals("manId")) {
                // The contact is taken through cusId for mainsret and through venId for mainpret.
                assignContact(tarTableName.equals("mainsret"), tarTable, tarTableName.equals("mainsret") ? "cusId" : "venId");
            }
        }
    }

    /**
     * percent multiplies each value. For example, qty 8 with percent 0.25 gives 2, and with up 50
     * and disc 0 the amt becomes 100.
     */
    public void handlerFooterPercent(Long beId, SqlEntity tarEntity, String tarTableName, Double percent) {
        SqlTable tarTable = tarEntity.getData(tarTableName);
        String moduleName = tarEntity.getModuleType();
        if (MacUtil.isIn(tarTableName, "srett", "prett")) {
            for (int rec = 1; rec <= tarTable.size(); rec++) {
                double qty = tarTable.getValueNum(rec, "qty");
                qty = MathLib.round(qty * percent, TradeUtil.getQtyDecimal(beId, moduleName));
                tarTable.setValue(rec, "qty", qty);
                // The amount is rebuilt from up, disc and the rounded qty, so price × (1 −
                // disc/100) × qty holds after scaling.
                tarTable.setDouble(rec, "amt", MathLib.round(tarTable.getDouble(rec, "up") * (1 - tarTable.getDouble(rec, "disc") / 100) * qty, MacUtil.getAmtDecimal(beId)));
                //装箱数
                calc_ctn(rec, tarTable);
            }
        }
        // Charge and discount rows have no quantity, so only their amt is scaled.
        if (MacUtil.isIn(tarTableName, "sretdisc", "pretdisc")) {
            for (int rec = 1; rec <= tarTable.size(); rec++) {
                double amt = tarTable.getValueNum(rec, "amt");
                // 新金額
                amt = MathLib.round(amt * percent, MacUtil.getAmtDecimal(beId));
                tarTable.setValue(rec, "amt", amt);
            }
        }
    }

    /**
     * qty 24 with perCtn 12 gives exactly 2 cartons. qty 0 or no packing unit gives 0, and a
     * perCtn of 0 gives 1.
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
            // Rounding each row first means two rows of 10.004 at two decimals total 20.00, not
            // 20.01.
            totalamt += MathLib.round(footerTable.getDouble(i, "amt"), MacUtil.getAmtDecimal(beId));
        }
        mainTable.setValue(1, "ttlAmt", totalamt);//合计金额

        //其他加单
        double ttlCharge = 0d;
        //其他减单
        double ttlDiscount = 0d;
        //charge 与discount
        for (int i = 1; i <= discTable.size(); i++) {
            // Rows with accId 0 add to neither total.
            if (discTable.getLong(i, "accId") == 0) {
                continue;
            }
            // Only c_d "discount" subtracts; every other value counts as a charge.
            if ("discount".equals(discTable.getString(i, "c_d"))) {
                ttlDiscount += discTable.getDouble(i, "amt");
            } else {
                ttlCharge += discTable.getDouble(i, "amt");
            }

        }

        mainTable.setValue(1, "ttlCharge", ttlCharge);//其他计增金额
        // The header amt that follows is ttlAmt + ttlCharge − ttlDisc, rounded once to the amount
        // decimals.
        mainTable.setValue(1, "ttlDisc", ttlDiscount);//其他减项金额
        //account _amt
        mainTable.setValue(1, "amt", MathLib.round(totalamt + ttlCharge - ttlDiscount, MacUtil.getAmtDecimal(beId)));//账户金额
    }

}
