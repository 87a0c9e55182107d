/*
 * Tracks a purchase order's deposit state against the deposit lines of payment registers.
 * manualUpdate answers whether a requested state holds, using the checks inherited from
 * DepositStatus with the payregt table. getRelatedTranList names the orders whose state must be
 * checked again after a register or an order is saved.
 */
package com.zaldator.erp.trdgac.ejb.modulestatus;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.share.interfaces.ModuleStatusHelper;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

public class PODepositStatus extends DepositStatus implements ModuleStatusHelper {
    @Override
    public boolean manualUpdate(long beId, String tranType, long tranId, String fieldName, String statusName, String refModules, String statusOption) {
        boolean retStatus = false;
        // Any other transaction type, field or state leaves the result false.
        if(tranType.equals("po") && fieldName.equals("depositStatus") && MacUtil.isIn(statusName, new String[]{"notYetPaid", "partiallyPaid", "fullyPaid"})) {
            if(statusName.equals("notYetPaid")) {
                retStatus = this.notUsed(beId, tranType, tranId, "payregt");
            } else if(statusName.equals("partiallyPaid")) {
                retStatus = this.partiallyUsed(beId, tranType, tranId, "payregt");
            } else if(statusName.equals("fullyPaid")) {
                // Full payment compares the deposit on the mainpo row with the sum paid in
                // payregt.
                retStatus = this.fullyReceived(beId, tranType, tranId, "mainpo", "payregt");
            }
        }
        return retStatus;
    }

    @Override
    public List<Long> getRelatedTranList(SqlEntity oldEntity, SqlEntity newEntity, String tranType, String refModuleName, String refFieldName, String refStatusName, String statusOption) {
        List<Long> retList = new ArrayList<Long>();
        // Deposit lines pointing at refModuleName are read from both the old and new register
        // versions. An order dropped from a line and an order newly added are therefore both
        // rechecked. An id present in both versions is listed twice.
        if(tranType.equals("payReg")) {
            if(oldEntity != null) {
                SqlTable chkTable = oldEntity.getData("payregt");
                for(int rec: chkTable) {
                    if(chkTable.getValueStr(rec, "settleType").equals("deposit") && chkTable.getValueStr(rec, "sTranType").equals(refModuleName)) {
                        retList.add(chkTable.getLong(rec, "sTranId"));
                    }
                }
            }
            if(newEntity != null) {
                SqlTable chkTable = newEntity.getData("payregt");
                for(int rec: chkTable) {
                    if(chkTable.getValueStr(rec, "settleType").equals("deposit") && chkTable.getValueStr(rec, "sTranType").equals(refModuleName)) {
                        retList.add(chkTable.getLong(rec, "sTranId"));
                    }
                }
            }
        } else if(tranType.equals("po")) {
            if(oldEntity != null) {
                retList.add(oldEntity.getMainData().getLong(1, "id"));
            }
            if(newEntity != null) {
                retList.add(newEntity.getMainData().getLong(1, "id"));
            }
        }
        return retList;
    }
}
