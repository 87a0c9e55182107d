/*
 * Stops an existing record from being saved when fields reported as locked have changed.
 * checkLockedField calls the chk_iaf_lock_rec procedure with the record's beId, id and module
 * name. It groups the returned mapField entries into a map from table name to field names. It then
 * reloads each table's stored rows and compares them with the incoming data on just those fields.
 * A difference produces a LOCK_REC message with one locator per locked field of the first
 * differing table.
 */
package com.zaldator.erp.sggst.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.erp.sggst.share.message.IafGenRecError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IafGenRecChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
    public CheckMsg checkLockedField(SeSaveParam param){
        CheckMsg msg = null;

        // check new record
        if (param.getEntityId() == 0) {
            // A record with id 0 has no stored copy to compare against, so no field can be locked.
            return null;
        }

        Module cawModule = param.getModuleInfo();
        SqlTable mainTable = param.getSqlEntity().getMainData();

        // chkIafLockRec
        StringBuilder sb = new StringBuilder();
        sb.append("call chk_iaf_lock_rec(");
        sb.append("" + mainTable.getLong(1, "beId"));
        sb.append("," + param.getEntityId() + ",'" + param.getModule() + "');");
        SqlTable chkLockTable = CawDs.getResult(sb.toString());

        // list of tableName and fields
        Map<String, List<String>> lockMap = new HashMap<>();

        // loop result
        for(int i : chkLockTable) {
            // field locked
            String mapField = chkLockTable.getString(i, "mapField");
            // mapField is split on dots. A plain value such as "table.field" is a header field
            // keyed by its first part. A first part containing '#' marks a grid field instead.
            String[] split = mapField.split("[.]");
            String tableName = split[0];
            if (tableName.contains("#")) {
                // grid field
                String[] array = tableName.split("#");
                if (array.length == 2) {
                    // For a grid entry, the text before '#' must split on '_' into exactly two
                    // pieces, the table and the field. For example, "detail_qty#x" adds qty under
                    // detail. Entries with any other piece count are dropped without notice.
                    String[] sourceArray = array[0].split("_");
                    if (sourceArray.length == 2) {
                        String sourceTableName = sourceArray[0];
                        String sourceFieldName = sourceArray[1];
                        if (lockMap.containsKey(sourceTableName)) {
                            lockMap.get(sourceTableName).add(sourceFieldName);
                        } else {
                            List<String> mList = new ArrayList<>();
                            mList.add(sourceFieldName);
                            lockMap.put(sourceTableName, mList);
                        }
                    }
                }
            } else {
                // header field
                String fieldName = split[1];
                if (lockMap.containsKey(tableName)) {
                    lockMap.get(tableName).add(fieldName);
                } else {
                    List<String> mList = new ArrayList<>();
                    mList.add(fieldName);
                    lockMap.put(tableName, mList);
                }
            }
        }

        // loop
        for (Map.Entry<String, List<String>> entry : lockMap.entrySet()) {
            String chkTableName = entry.getKey();
            List<String> chkFields = entry.getValue();

            // The module's main table is matched on its own id against the header data. Any other
            // table is treated as a grid: its stored rows are selected by hId and compared with
            // the entity's data of the same name.
            if (chkTableName.equals(cawModule.getMainTable())) {
                // header
                String chkSql = "select * from " + chkTableName + " where id = " + param.getEntityId();
                SqlTable histTable = CawDs.getResult(chkSql);
                // The msg == null test lets only the first differing table build the message.
                // Tables examined later still run their query but add no locators.
                if (SqlTableLib.isTableDiff(mainTable, histTable, null, chkFields) && msg == null) {
                    msg = CheckMsgLib.createMsg(IafGenRecError.LOCK_REC);
                    for (String chkField : chkFields) {
                        msg.getLocators().add(new MsgLocator(chkTableName, chkField));
                    }
                }
            } else {
                // grid
                String chkSql = "select * from " + chkTableName + " where hId = " + param.getEntityId();
                SqlTable histTable = CawDs.getResult(chkSql);
                SqlTable srcTable = param.getSqlEntity().getData(chkTableName);
                if (SqlTableLib.isTableDiff(srcTable, histTable, null, chkFields) && msg == null) {
                    msg = CheckMsgLib.createMsg(IafGenRecError.LOCK_REC);
                    for (String chkField : chkFields) {
                        msg.getLocators().add(new MsgLocator(chkTableName, chkField));
                    }
                }
            }
        }
        return msg;
    }
}
