/*
 * Extends the generic multi-flow run for arTran/apTran targets. After the inherited generation
 * succeeds, run drops the hp rows unless the payment method is "hp". It then gives a cus/ven AI a
 * contact and resets currency on the tran footer and deposit tables, sharing one rate map.
 * handlerHardcodeField fills the AI fields of the main table and the deposit references through
 * FinanceMultiFactory.
 */
package com.zaldator.erp.ac.ejb.multiflow;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TranMultiFactory extends FinanceMultiFactory {


    public TranMultiFactory() {

    }

    @Override
    public CheckMsg run(SqlEntity sourceEntity, SqlEntity tarEntity){
        CheckMsg msg = super.run(sourceEntity, tarEntity);
        // Stops on a failing inherited result; a null result carries on and is returned as is.
        if(msg != null && !msg.isPass()){
            return msg;
        }
        boolean isAp = tarEntity.getModuleType().equals("apTran");
        // clear header hp data if necessary
        SqlTable mainTable = tarEntity.getMainData();
        // Rows in the hp table are kept only when the header method is exactly "hp"; any other
        // value, including empty, clears them.
        if(!mainTable.getValueStr(1, "method").equals("hp")){
            SqlTable hpTable = tarEntity.getData((isAp? "aptranhp": "artranhp"));
            hpTable.clear();
        }
        long beId = mainTable.getLong(1, "beId");
        // Uses today when the main table has no tDate column.
        Date tDate = DateLib.getCurDate();
        if(mainTable.isFieldExist("tDate")){
            tDate = (Date)mainTable.getValue(1, "tDate");
        }

        if(MacUtil.isIn(mainTable.getValueStr(1, "AIType"), new String[]{"cus", "ven"})){
            assignContact(mainTable.getValueStr(1, "AIType").equals("cus"), mainTable,
                    "AIId");
        }
        // reset ar ap tran.
        Map<Long,Double> rateMap = new HashMap<>();
        SqlTable footerTable = tarEntity.getData((isAp? "aptrant": "artrant"));
        rateMap = resetCurrency(footerTable,beId, tDate, rateMap);

        // reset deposit.
        SqlTable depositTable = tarEntity.getData((isAp? "aptrandepo": "artrandepo"));
        rateMap = resetCurrency(depositTable,beId, tDate, rateMap);

        return msg;
    }


    public void handlerHardcodeField(Long beId, String fieldName, String tarTableName,
            SqlEntity tarEntity, String srcTableName, SqlEntity srcEntity) {
        SqlTable tarTable = tarEntity.getData(tarTableName);
        SqlTable srcTable = srcEntity.getData(srcTableName);
        if(MacUtil.isIn(tarTableName, new String[]{"mainartran", "mainaptran"})){
            if(fieldName.equals("AIType")){
                // assignAIField orders vendor and customer by module type: vendor first for
                // apTran, customer first for arTran.
                assignAIField(tarTable, tarEntity.getModuleType());
            }
            else if(fieldName.equals("manId")){

            }
        }
        else if(MacUtil.isIn(tarTableName, new String[]{"artrandepo", "aptrandepo"})){
            // Deposit references are resolved once, when the sTranType field comes up. Only
            // payReg/recReg rows get counterpart values, and the target's AI field may be
            // replaced.
            if(fieldName.equals("sTranType")){
                long srcBeId = srcEntity.getMainData().getLong(1, "beId");
                assignDepositField(srcBeId, beId, srcTable, tarTable, tarEntity.getMainData());
            }
        }
    }
}
