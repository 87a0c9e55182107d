/*
 * Rewrites columns of accdfsource and extaccdfsource rows from the source and main tables of the
 * transactions they reference. run reads each distinct rule's source table, module and
 * sourceAccMapping, and splits the mapping into type, id and optional lot field names.
 * processUpdateSql then appends one multi-table UPDATE per target table to a shared StringBuilder,
 * and the whole string goes to CawDs.runUpdate, whose result is returned. Exceptions are logged
 * and leave count at 0.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandlerLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccSourceFix extends DataFixAdapter {

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" select DISTINCT sourceTableName, module, sourceAccMapping");
            sb.append(" from accdfrule where sourceAccMapping != '' ");
            SqlTable setTable = CawDs.getSqlResult(sb.toString());
            if (setTable != null && setTable.size() > 0) {
                sb = new StringBuilder();
                for (int rec: setTable) {
                    String sourceTableName = setTable.getValueStr(rec, "sourceTableName");
                    String moduleName = setTable.getValueStr(rec, "module");
                    String sourceAccMapping = setTable.getValueStr(rec, "sourceAccMapping");
                    // The mapping is separated by ';'. For example, 'tranType;tranId;lot' gives
                    // type field tranType, id field tranId and lot field lot. A two-part mapping
                    // leaves the lot empty, and a mapping with fewer than two parts adds nothing.
                    String array[] = sourceAccMapping.split("\\;");
                    if (array.length >= 2) {
                        String tranTypeField = array[0];
                        String tranIdField = array[1];
                        String tranLotField = "";
                        if (array.length == 3) {
                            tranLotField = array[2];
                        }
                        processUpdateSql(sb, "accdfsource", sourceTableName, moduleName, tranTypeField, tranIdField, tranLotField);
                        processUpdateSql(sb, "extaccdfsource", sourceTableName, moduleName, tranTypeField, tranIdField, tranLotField);
                    }
                }
                count = CawDs.runUpdate(sb.toString());
            }
        } catch (Exception e) {
            CawLog.logException(e);
        }

        return count;
    }

    /**
     * Appends nothing unless the module exists, lists sourceTableName among its tables, and both
     * its main table and the source table have data-dictionary entries. The caller's StringBuilder
     * is the only output.
     */
    private void processUpdateSql(StringBuilder sb, String updatedTableName, String sourceTableName, String moduleName, String tranTypeField, String tranIdField, String tranLotField) {

        Module module = CawGlobal.getModule(moduleName);
        if (module == null) {
            return;
        }
        if (!module.getTable().containsKey(sourceTableName)) {
            return;
        }

        String mainTableName = module.getMainTable();
        DdTable mainTable = CawGlobal.getDDTable(mainTableName);
        if (mainTable == null) {
            return;
        }

        DdTable sourceTable = CawGlobal.getDDTable(sourceTableName);
        if (sourceTable == null) {
            return;
        }

        // The module name sets up to four flags that decide how the counterparty type and id
        // fields are filled.
        boolean sales = MacUtil.isIn(moduleName, "siso");
        boolean purchase = MacUtil.isIn(moduleName, "pi");
        boolean ar = MacUtil.isIn(moduleName, "arIni", "drIni", "arTran", "recReg");
        boolean ap = MacUtil.isIn(moduleName, "apIni", "dpIni", "apTran", "payReg");

        Map<String, String> updatedMap = new HashMap<>();
        List<String> sourceList = MappingHandlerLib.getSourceField();
        for (String fieldName: sourceList) {
            // debtorType, cusId, creditorType and venId never reach the generic column lookup
            // below. In a module matching neither flag of their pair they get no entry and stay as
            // they are. For example, in siso debtorType becomes the literal 'cus' and cusId comes
            // from m.cusId.
            if ("debtorType".equals(fieldName)) {
                if (sales) {
                    updatedMap.put(fieldName, "'cus'");
                } else if (ar) {
                    updatedMap.put(fieldName, "m.AIType");
                }
            } else if ("cusId".equals(fieldName)) {
                if (sales) {
                    updatedMap.put(fieldName, "m.cusId");
                } else if (ar) {
                    updatedMap.put(fieldName, "m.AIId");
                }
            } else if ("creditorType".equals(fieldName)) {
                if (purchase) {
                    updatedMap.put(fieldName, "'ven'");
                } else if (ap) {
                    updatedMap.put(fieldName, "m.AIType");
                }
            } else if ("venId".equals(fieldName)) {
                if (purchase) {
                    updatedMap.put(fieldName, "m.venId");
                } else if (ap) {
                    updatedMap.put(fieldName, "m.AIId");
                }
            } else {
                // Any other field is taken from source alias f when that table has the column,
                // else from main alias m, else it is left out.
                if (sourceTable.getColumn().containsKey(fieldName)) {
                    updatedMap.put(fieldName, "f." + fieldName);
                } else if (mainTable.getColumn().containsKey(fieldName)) {
                    updatedMap.put(fieldName, "m." + fieldName);
                }
            }
        }
        // With no field to set, no statement is appended, so an empty SET clause is never
        // produced.
        if (updatedMap.size() == 0) {
            return;
        }


        int i = 0;
        sb.append(" update " + updatedTableName + " a ");
        sb.append(" , " + sourceTableName + " f ");
        sb.append(" , " + mainTableName + " m ");
        sb.append(" set ");
        for (String fieldName: updatedMap.keySet()) {
            // i puts commas only between assignments. HashMap iteration leaves their order
            // unspecified.
            if (i > 0) {
                sb.append(",");
            }
            String updatedField = updatedMap.get(fieldName);
            sb.append(" a." + fieldName + " = " + updatedField);
            i ++;
        }
        sb.append(" where a.tranType = f." + tranTypeField);
        sb.append(" and a.tranId = f." + tranIdField);
        // Without a lot field, only target rows with an empty lot match.
        if (StringLib.isEmpty(tranLotField)) {
            sb.append(" and a.lot = ''");
        } else {
            sb.append(" and a.lot = f." + tranLotField);
        }
        // When the source is the main table itself, f and m are joined by id; a detail table joins
        // by its hId to the main row's id.
        if (mainTableName.equals(sourceTableName)) {
            sb.append(" and m.id = f.id");
        } else {
            sb.append(" and m.id = f.hId");
        }
        sb.append(";");
    }
}
