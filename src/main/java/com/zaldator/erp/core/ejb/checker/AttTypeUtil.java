/*
 * Sets cached lookup patterns as the default pattern of attribute-value columns in module main
 * tables. It loads every lookup-type attribute type and the required footer rows, limited to one
 * module when a known module name is given. The footer rows are indexed by header id. For each
 * type whose pattern core_attValue_attType_<id> is in the pattern cache, it sets that pattern on
 * the column udfAT plus the type code in each required module's main table.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;

public class AttTypeUtil {
  /**
   * Does nothing unless both queries return rows. A null, empty or unknown module name leaves the
   * footer query unfiltered, so all modules are covered.
   */
  public static void initAttValueTypePattern(String moduleName) {
    final SqlTable allAttType = CawDs.getSqlResult("select id, code from atttype where id != 0 and colType = 'lookup'; ");
    String attTypeFooterSql = "select hId, appModule, required from atttypet where id != 0 and required = 1";
    if (!StringLib.isEmpty(moduleName) && CawGlobal.getModule(moduleName) != null) {
      attTypeFooterSql += " and appModule = '"+ moduleName +"'";
    }
    
    final SqlTable allAttTypeModules = CawDs.getSqlResult(attTypeFooterSql);
    
    if (allAttType != null && allAttType.size() > 0 && allAttTypeModules != null && allAttTypeModules.size()>0) {
      // Index keys are the footer's hId as a string, which is why the lookup below passes the id
      // concatenated with an empty string.
      TableStaticIndexAdapter attTypeFooterIndex = new TableStaticIndexAdapter(allAttTypeModules) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "hId");
        }
      };
      attTypeFooterIndex.action();
      
      // Rows are numbered from 1, so the loop runs to size inclusive.
      for (int i = 1; i <= allAttType.size(); i++) {
        final long attTypeId = allAttType.getLong(i, "id");
        final String attTypeCode = allAttType.getString(i, "code");
        String patternName = "core_attValue_attType_" + attTypeId;
        if(attTypeId>0) {          
          LookupPattern patternObj = (LookupPattern) CawCache.getObject("patternCache", patternName);
          if (patternObj != null) {
            Integer[] rowIndexes = attTypeFooterIndex.seekMultiple(attTypeId+"");
            if(rowIndexes != null) {
              for (int k : rowIndexes) {
                String curModuleName = allAttTypeModules.getString(k, "appModule");
                boolean required = allAttTypeModules.getBoolean(k, "required");
                if(required && !StringLib.isEmpty(curModuleName)) {
                  Module m = CawGlobal.getModule(curModuleName);
                  if (m != null) {
                    String mainTableName = m.getMainTable();
                    DdTable ddTable = CawGlobal.getDDTable(mainTableName);
                    if(ddTable!=null) {
                      // A type without a cached pattern, or a table without this column, is left
                      // unchanged.
                      String columnName = "udfAT"+attTypeCode;
                      if(ddTable.getColumn().containsKey(columnName)) {
                        DdColumn ddc = ddTable.getColumn().get(columnName);
                        if(ddc != null) {
                          ddc.setDefPattern(patternName);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    
  }
}
