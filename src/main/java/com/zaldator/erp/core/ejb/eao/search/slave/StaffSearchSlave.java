/*
 * Asks the "staffInfo" lookup for the id, code and desc of the linked dept and virdept records,
 * each reached through a dotted path from the staff record; other searches are left as they are.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/StaffSearchSlave")
@Local({SearchSlave.class})
public class StaffSearchSlave extends SearchSlaveAdapter {
    public void afterDatalookup(SearchResult result, StParameter param) {
    }

    public void beforeDatalookup(StParameter param) {
        if (param.getStSearch().equals("staffInfo")) {
            String tableName = "staffInfo";
            // Each path runs from staffInfo through the linking field (dept or virDeptId) to the
            // target table and its column, for example "staffInfo.virDeptId.virdept.code".
            param.addExtraField(tableName + ".dept.dept.id");
            param.addExtraField(tableName + ".dept.dept.code");
            param.addExtraField(tableName + ".dept.dept.desc");
            param.addExtraField(tableName + ".virDeptId.virdept.id");
            param.addExtraField(tableName + ".virDeptId.virdept.code");
            param.addExtraField(tableName + ".virDeptId.virdept.desc");
        }

    }
}
