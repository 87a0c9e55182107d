/*
 * Extends the generic multi-flow run for payReg/recReg targets. After the inherited generation
 * succeeds, run gives a cus/ven AI a contact and resets currency on the debit, deposit and invoice
 * tables. It passes one rate map through all three resets. handlerHardcodeField handles the fields
 * that need logic instead of a plain copy, and delegates the AI, deposit and invoice fields to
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

public class RegMultiFactory extends FinanceMultiFactory {


    public RegMultiFactory() {

    }

    /**
     *  Run the multi-flow generation, then reset contact and currency of the target entity
     * @param sourceEntity - source entity
     * @param tarEntity - target entity
     * @return check message
     */
    @Override
    public CheckMsg run(SqlEntity sourceEntity, SqlEntity tarEntity){
        CheckMsg msg = super.run(sourceEntity, tarEntity);
        // A failing result from the inherited run stops here; a null result continues, and null is
        // also what is returned at the end.
        if(msg != null && !msg.isPass()){
            return msg;
        }
        // Any module type other than "payReg" is handled with the recreg table names.
        boolean isAp = tarEntity.getModuleType().equals("payReg");
        SqlTable mainTable = tarEntity.getMainData();
        long beId = mainTable.getLong(1, "beId");
        // Defaults to today when the main table has no tDate column; otherwise the document date
        // is used.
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
        SqlTable footerTable = tarEntity.getData((isAp? "payregdbt": "recregdbt"));
        rateMap = resetCurrency(footerTable,beId, tDate, rateMap);

        // reset deposit.
        SqlTable depositTable = tarEntity.getData((isAp? "payregdepo": "recregdepo"));
        rateMap = resetCurrency(depositTable,beId, tDate, rateMap);

        // reset invoice.
        SqlTable invoiceTable = tarEntity.getData((isAp? "payregt": "recregt"));
        rateMap = resetCurrency(invoiceTable,beId, tDate, rateMap);

        return msg;
    }

    /**
     *  Handle hardcoded field
     * @param beId - beId of target record
     * @param fieldName - 字段名稱
     * @param tarTableName - table name of record (maintable。 t/t1/t2。。。)
     * @param tarEntity - tarEntity which we want to do filed assignment
     * @param srcTableName - source table name
     * @param srcEntity - source entity
     */
    public void handlerHardcodeField(Long beId, String fieldName, String tarTableName,
            SqlEntity tarEntity, String srcTableName, SqlEntity srcEntity) {
        SqlTable tarTable = tarEntity.getData(tarTableName);
        SqlTable srcTable = srcEntity.getData(srcTableName);

        if(MacUtil.isIn(tarTableName, new String[]{"mainrecreg", "mainpayreg"})){
            if(fieldName.equals("AIType")){
                // The AI choice depends on the module type, so payReg prefers the vendor and
                // recReg prefers the customer.
                assignAIField(tarTable, tarEntity.getModuleType());
            }
            else if(fieldName.equals("manId")){

            }
        }
        else if(MacUtil.isIn(tarTableName, new String[]{"payregdbt", "recregdbt"})){
            if(fieldName.equals("c_d")){
                for(int rec = 1; rec <= srcTable.size(); rec++){
                    // Each debit row takes the negated c_d of the source row with the same number.
                    // For example, 1 becomes -1 and -1 becomes 1.
                    tarTable.setValue(rec, fieldName, -srcTable.getInteger(rec, fieldName));
                }
            }
        }
        else if(MacUtil.isIn(tarTableName, new String[]{"recregdepo", "payregdepo"})){
            if(fieldName.equals("sTranType")){
                long srcBeId = srcEntity.getMainData().getLong(1, "beId");
                // The source business entity comes from row 1 of the source main table, and beId
                // is the target's. Both are needed to translate currency and look up counterparts.
                assignDepositField(srcBeId, beId, srcTable, tarTable, tarEntity.getMainData());
            }
        }
        else if(MacUtil.isIn(tarTableName, new String[]{"recregt", "payregt"})){
            if(fieldName.equals("sTranType")){
                long srcBeId = srcEntity.getMainData().getLong(1, "beId");
                assignInvoiceField(srcBeId, beId, srcTable, tarTable, tarEntity.getMainData());
            }
            else if(fieldName.equals("settleType")){
                // Loops over target rows but reads the source row with the same number, and also
                // marks every target row as settled.
                for(int rec = 1; rec <= tarTable.size(); rec++){
                    tarTable.setValue(rec, "settle", true);
                    tarTable.setValue(rec, "settleType", srcTable.getValue(rec, "settleType"));
                }
            }
        }
    }
}
