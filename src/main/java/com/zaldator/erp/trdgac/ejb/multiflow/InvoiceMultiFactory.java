/*
 * Handles one hardcoded field when data is copied from a source entity to a target entity. Only
 * sTranType on the deposit tables "pidepo" and "sidepo" is handled. That case is passed to
 * FinanceMultiFactory together with the source entity's beId.
 */
package com.zaldator.erp.trdgac.ejb.multiflow;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.ac.ejb.multiflow.FinanceMultiFactory;
import com.zaldator.erp.core.share.util.MacUtil;

public class InvoiceMultiFactory {

    public void handlerHardcodeField(Long beId, String fieldName, String tarTableName, SqlEntity tarEntity, String srcTableName, SqlEntity srcEntity ){
        SqlTable tarTable = tarEntity.getData(tarTableName);
        SqlTable srcTable = srcEntity.getData(srcTableName);

        // For "sidepo" the customer field cusId is passed, otherwise venId. Every other table or
        // field leaves the target unchanged.
        if(MacUtil.isIn(tarTableName, "pidepo", "sidepo") && fieldName.equals("sTranType")){
            long srcBeId = srcEntity.getMainData().getLong(1, "beId");
            FinanceMultiFactory.assignDepositField(srcBeId, beId, srcTable, tarTable, tarEntity.getMainData(), tarTableName.equals("sidepo") ? "cusId" : "venId");
        }
    }

}
