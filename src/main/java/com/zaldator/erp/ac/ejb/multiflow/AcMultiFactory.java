/*
 * Checks and adjusts ar/ap tran entities around intercompany generation, in two hooks. The first
 * hook runs on the source entity and may block generation. The second runs on the generated target
 * entity and fills its AI fields. Both hooks find the deposit table by the table name held in the
 * module parameter "depoAppFooter", and both act only when the module is "arTran" or "apTran".
 */
package com.zaldator.erp.ac.ejb.multiflow;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.multiflow.MultiFlowFactory;
import com.zaldator.erp.core.share.util.MacUtil;

public class AcMultiFactory {

    public AcMultiFactory() {
    }


    /**
     *  Before Gen Interco Record handler; rejects ar/ap tran records that have deposit data
     */
    public CheckMsg beforeGenIntercoRecord(Module sourceModuleInfo, SqlEntity sourceEntity, String intercoType){
        // Stays null unless a deposit row is found, so any other module, or an ar/ap tran with an
        // empty or absent deposit table, passes through with a null result.
        CheckMsg msg = null;
        if(MacUtil.isIn(sourceModuleInfo.getName(), new String[]{"arTran", "apTran"})){
            // The deposit table name is looked up in the source module's parameters rather than
            // fixed, so AR and AP can each name their own footer table.
            SqlTable depoTable = sourceEntity.getData(
                    sourceModuleInfo.getParam().get("depoAppFooter"));
            if(depoTable != null &&  depoTable.size() > 0){
                // A FAILED_SAVE message with an empty description, whose info text is then
                // replaced by the localized "ce01_ac.acMultiFactoryInfo" string.
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                msg.setInfo_desc(CawGlobal.getMess(
                        "ce01_ac.acMultiFactoryInfo"));
            }
        }
        return msg;
    }

    /**
     *  After Interco Entity Gen handler; assigns AI fields and clears deposit data
     */
    public CheckMsg afterGenIntercoEntity(Module sourceModuleInfo,
            SqlEntity sourceEntity, Module tarModuleInfo, SqlEntity tarEntity) {

        if(MacUtil.isIn(tarModuleInfo.getName(), new String[]{"arTran", "apTran"})){
            SqlTable tarMainData = tarEntity.getMainData();
            String aiType = "";
            long aiId = 0;
            // The first non-zero id wins, in the order cus, ven, staff, dept, virDept, whatever
            // the target module is; if all are 0, AIType is "" and AIId is 0.
            if(tarMainData.getLong(1, "aiCusId") != 0){
                aiType = "cus";
                aiId = tarMainData.getLong(1, "aiCusId");
            }
            else if(tarMainData.getLong(1, "aiVenId") != 0){
                aiType = "ven";
                aiId = tarMainData.getLong(1, "aiVenId");
            }
            else if(tarMainData.getLong(1, "aiStaffId") != 0){
                aiType = "staff";
                aiId = tarMainData.getLong(1, "aiStaffId");
            }
            else if(tarMainData.getLong(1, "aiCnDeptId") != 0){
                aiType = "dept";
                aiId = tarMainData.getLong(1, "aiCnDeptId");
            }
            else if(tarMainData.getLong(1, "aiVirDeptId") != 0){
                aiType = "virDept";
                aiId = tarMainData.getLong(1, "aiVirDeptId");
            }

            tarMainData.setValue(1, "AIType", aiType);
            tarMainData.setValue(1, "AIId", aiId);
            // Only a customer or vendor AI gets a contact, and only when manId is still 0, so a
            // contact already set on the target is kept.
            if(MacUtil.isIn(aiType, new String[]{"cus", "ven"})){
                if(tarMainData.getLong(1, "manId") == 0){
                    MultiFlowFactory.assignContact(aiType.equals("cus"), tarMainData, "AIId");
                }
            }
            // clear depo data
            SqlTable depoTable = tarEntity.getData(
                    tarModuleInfo.getParam().get("depoAppFooter"));
            // The deposit rows copied from the source are removed from the target entity.
            depoTable.clear();
        }
        // Always returns null, so this hook never reports a failure.
        return null;
    }



}
