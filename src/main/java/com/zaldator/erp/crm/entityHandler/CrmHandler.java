/*
 * Converts between contact codes and ids for the manId field of crmoppt records in the ce01_crm
 * module, during import and export. Both methods pick the contact search from row 1 of the
 * entity's main data. They use salesMan when cusId is set, otherwise prospectMan when prospectId
 * is set. They then query the search EJB for that type. Any other module, table or field returns
 * null.
 */
package com.zaldator.erp.crm.entityHandler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrmHandler extends EntityHandlerAdapter {

    @Override
    public Map<String, Long> getIdByCode(String searchType, String moduleType, Collection<String> codeList, long beId, Map<String, Map<String, Long>> lookupCaches, SqlEntity entity, String tableName, String fieldName, int sqlTableRow) {
        // A supplied entity's module type takes precedence over the moduleType argument.
        if (entity != null) {
            moduleType = entity.getModuleType();
        }

        //忽略不是 ce01_crm 的数据
        if (!MacUtil.matchAppModule(moduleType, "ce01_crm")) {
            return null;
        }

        if (fieldName == null) {
            return null;
        }

        if (tableName.equals("crmoppt") && fieldName.equals("manId")) {
            Map<String, Long> retMap = new HashMap<>();
            long AIId = 0;
            String lookupType = "";
            //根据 cusId 或 prospectId 决定查询类型
            if (entity.getMainData().getLong(1, "cusId") != 0) {
                lookupType = "salesMan";
                AIId = entity.getMainData().getLong(1, "cusId");
            }
            else if (entity.getMainData().getLong(1, "prospectId") != 0) {
                lookupType = "prospectMan";
                AIId = entity.getMainData().getLong(1, "prospectId");
            }
            // A record with neither id returns null, not an empty map.
            if (AIId == 0 || lookupType.isEmpty()) { //找不到查询类型
                return null;
            }

            //按 code 和 hId 查询联系人 id
            for (String curManIdCode : codeList) {
                List<FormatCond> appendConds = new ArrayList<>();
                FormatCond cond = new FormatCond();
                cond.setLeftField("code");
                cond.setOperator("=");
                cond.setRightField(curManIdCode);
                appendConds.add(cond);
                //cus/pro
                FormatCond aiCond = new FormatCond();
                aiCond.setLeftField("hId");
                aiCond.setOperator("=");
                aiCond.setRightField(AIId + "");
                appendConds.add(aiCond);

                SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, lookupType, null, appendConds);
                if (myTable != null && myTable.size() > 0) {
                    // If several rows match one code, the id from the last row overwrites the
                    // earlier ones. Codes with no match are simply absent from the map.
                    for (int i = 1; i <= myTable.size(); ++i) {
                        retMap.put(curManIdCode, ConvertLib.toLong(myTable.getValue(i, "id")));
                    }
                }
            }

            // The map can be empty, for example when codeList is empty or no code matched.
            return retMap;
        }

        return null;
    }

    @Override
    public String getCodeById(String searchType, String moduleType, String menuCode, long id, long beId, SqlEntity entity, String tableName, String fieldName, int sqlTableRow) {
        if (entity != null) {
            moduleType = entity.getModuleType();
        }

        //忽略不是 ce01_crm 的数据
        if (!MacUtil.matchAppModule(moduleType, "ce01_crm")) {
            return null;
        }

        if (StringLib.isEmpty(fieldName)) {
            return null;
        }

        // The table, field and lookup-type choice mirrors getIdByCode, so an id found there can be
        // turned back into its code here.
        if (tableName.equals("crmoppt") && fieldName.equals("manId")) {
            //1.找到顾客主表
            String lookupType = "";
            //根据 cusId 或 prospectId 决定查询类型
            if (entity.getMainData().getLong(1, "cusId") != 0) {
                lookupType = "salesMan";
            }
            else if (entity.getMainData().getLong(1, "prospectId") != 0) {
                lookupType = "prospectMan";
            }
            if (lookupType.isEmpty()) { //找不到顾客主表
                return null;
            }

            // An id of 0 skips the search and falls through to null. Otherwise the code from the
            // first matching row is returned.
            if (id != 0) {
                List<FormatCond> appendConds = new ArrayList<>();
                appendConds.add(MacUtil.simpleCond("id", "=", String.valueOf(id)));
                SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, lookupType, null, appendConds);
                if (myTable != null && myTable.size() > 0) {
                    return myTable.getValueStr(1, "code");
                }
            }
        }
        return null;
    }
}
