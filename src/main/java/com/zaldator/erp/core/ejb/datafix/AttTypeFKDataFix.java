/*
 * Turns off the foreign-key flag on required lookup-type attribute fields, then drops the database
 * indexes on those columns. For each matching attribute type it builds udffield updates for the
 * module's main table and for each template module with duplicated fields. At the same time it
 * collects an OR-joined list of table/column pairs. The updates run as one batch, and the pair
 * list then drives an information_schema.STATISTICS lookup whose rows become one drop-index batch.
 * Any exception is logged and 0 is still returned.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.CawDsInfo;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttTemplateUtil;
import com.zaldator.logging.CawLog;

import java.util.List;

public class AttTypeFKDataFix  extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.Before_Db_StruFix;
    }

    @Override
    public int run() {
        try{
            StringBuilder sb = new StringBuilder();
            sb.append(" select a.`code`, b.appModule ");
            sb.append(" from atttype a, atttypet b ");
            // Joins atttype to atttypet on hid to pick required lookup attributes, together with
            // the module each belongs to.
            sb.append(" where a.id = b.hid and b.required = 1 and a.colType = 'lookup'");

            final SqlTable chkTable = CawDs.getResult(sb.toString());
            if(chkTable != null && chkTable.size() > 0){
                sb = new StringBuilder();
                String fieldGroup = "";
                // Iterating a SqlTable yields row indexes, which are then passed to getValueStr.
                for(int rec: chkTable) {
                    final String fieldName = MacUtil.getUDFAttFieldName(chkTable.getValueStr(rec, "code"));
                    final String moduleName = chkTable.getValueStr(rec, "appModule");

                    // When the module is unknown, its main table is skipped, but its template
                    // modules below are still processed.
                    Module module = CawGlobal.getModule(moduleName);
                    if(module != null) {
                        sb.append(" update udffield");
                        sb.append(" set enableFk = 0");
                        sb.append(" where tableSrc = '" + module.getMainTable() + "'");
                        sb.append(" and `code` = '" + fieldName + "'");
                        sb.append(" and colType = 'lookup'");
                        sb.append(" ;");

                        // ' or ' is added only between entries, so the first pair has no leading
                        // operator.
                        if (!StringLib.isEmpty(fieldGroup))
                            fieldGroup += " or ";
                        fieldGroup += " (TABLE_NAME = '" + module.getMainTable() + "' and COLUMN_NAME ='" + fieldName + "')";
                    }

                    List<String> udfList = UdfAttTemplateUtil.getUdfList(moduleName);
                    for(String udfModule: udfList){
                        module = CawGlobal.getModule(udfModule);
                        if(module != null){
                            // duplicated udf fields carry the suffixes A, B, C
                            int dupCount = ConvertLib.toInteger(module.getParam().get("dupCount"));
                            // Counts down, so dupCount 3 produces suffixes C, then B, then A. Any
                            // value other than 2 or 3 uses A, and 0 or less adds nothing.
                            while(dupCount > 0){
                                String suffix = "A";
                                if(dupCount == 2) 
                                    suffix = "B";
                                else if (dupCount == 3)
                                    suffix = "C";

                                sb.append(" update udffield");
                                sb.append(" set enableFk = 0");
                                sb.append(" where tableSrc = '" + module.getMainTable() + "'");
                                sb.append(" and `code` = '" + fieldName + suffix + "'");
                                sb.append(" and colType = 'lookup'");
                                sb.append(" ;");

                                if (!StringLib.isEmpty(fieldGroup))
                                    fieldGroup += " or ";
                                fieldGroup += " (TABLE_NAME = '" + module.getMainTable() + "' and COLUMN_NAME ='" + fieldName + suffix + "')";
                                dupCount--;

                            }

                        }

                    }
                }
                // sb holds only updates at this point. It stays empty when no module resolved, and
                // then no update runs.
                if(!StringLib.isEmpty(sb.toString()))
                    CawDs.runUpdate(sb.toString());

                if(!StringLib.isEmpty(fieldGroup)){
                    sb = new StringBuilder();
                    sb.append(" select table_name, index_name");
                    sb.append(" from information_schema.STATISTICS ");
                    sb.append(" where  (" + fieldGroup + ")");
                    // Restricting to CawDsInfo.dbName keeps indexes from other schemas with the
                    // same table names out of the result.
                    sb.append(" and  table_schema = '" + CawDsInfo.dbName + "'");

                    final SqlTable indexTable = CawDs.getResult(sb.toString());
                    if(indexTable != null && indexTable.size() > 0) {
                        sb = new StringBuilder();
                        for(int rec: indexTable) {
                            final String tableName = indexTable.getValueStr(rec, "table_name");
                            final String indexName = indexTable.getValueStr(rec, "index_name");
                            // One drop statement is built per returned row, and all of them run
                            // together as a single batch.
                            sb.append(" alter table "+ tableName + " drop index " + indexName + ";");
                        }
                        CawDs.runUpdate(sb.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged; run still returns 0, so a failure here does not show in the
            // return value.
            CawLog.logException(e);
        }

        return 0;
    }
}
