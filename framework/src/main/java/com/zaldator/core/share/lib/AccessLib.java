package com.zaldator.core.share.lib;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.dto.ge.AccessRightDto;
import com.zaldator.core.share.entity.SqlEntity;

import java.util.List;

/**
 * Access to records: how each module controls it (its accesscontrol row, cached under
 * AccessControl.CACHE_KEY by module), and the access lists of a record (the main table's
 * "_white" and "_black" footer tables: a row a role or a user).
 */
public class AccessLib {

    /**
     * Sets the record's access as the dto says: its main row's useAccess, and its white and black
     * lists rewritten with a row for each role and each user of the dto.
     */
    public static void resetAccessValue(SqlEntity entity, AccessRightDto rightDto) {
        SqlTable main = entity.getMainData();
        main.setValue(1, "useAccess", rightDto.isUseAccess());
        String mainTable = entity.getMainTableName();
        fillList(entity.getData(mainTable + "_white"), rightDto.getRoleWhiteList(), rightDto.getUserWhiteList());
        fillList(entity.getData(mainTable + "_black"), rightDto.getRoleBlackList(), rightDto.getUserBlackList());
    }

    private static void fillList(SqlTable list, List<Long> roleIds, List<Long> userIds) {
        if (list == null) {
            return;
        }
        list.clear();
        for (Long roleId : roleIds) {
            int row = list.addRow();
            list.setValue(row, "roleId", roleId);
            list.setValue(row, "userId", 0L);
        }
        for (Long userId : userIds) {
            int row = list.addRow();
            list.setValue(row, "roleId", 0L);
            list.setValue(row, "userId", userId);
        }
    }

    /**
     * How the module controls access: its row of accesscontrol, or no access control (all lists
     * off, users may fill them) when it has none. The object is the cached one, so a start hook
     * that changes it changes it for the program.
     */
    public static AccessControl getAccessControl(String moduleType) {
        if (!CawCache.isCacheExist(AccessControl.CACHE_KEY)) {
            CawCache.addSelfPopulatingCache(AccessControl.CACHE_KEY, 10000, 0, true, new CawCacheEntryFactory() {
                @Override
                public Object createEntry(Object key) {
                    return loadAccessControl(String.valueOf(key));
                }
            });
        }
        return CawCache.getObject(AccessControl.CACHE_KEY, moduleType);
    }

    private static AccessControl loadAccessControl(String moduleName) {
        AccessControl ac = new AccessControl();
        ac.setModuleName(moduleName);
        MacQuery query = new MacQuery("select * from accesscontrol where moduleName = :moduleName");
        query.addParam("moduleName", moduleName);
        SqlTable table = CawDs.getSqlResult(query);
        if (table != null && table.size() > 0) {
            ac.setUseAccess(table.getBoolean(1, "useAccess"));
            ac.setShowAccess(table.getBoolean(1, "showAccess"));
            ac.setUseWhiteListUser(table.getBoolean(1, "useWhiteListUser"));
            ac.setUseBlackListUser(table.getBoolean(1, "useBlackListUser"));
            ac.setUseWhiteListRole(table.getBoolean(1, "useWhiteListRole"));
            ac.setUseBlackListRole(table.getBoolean(1, "useBlackListRole"));
            ac.setAllowInput(table.getBoolean(1, "allowInput"));
            ac.setUseRightRule(table.getBoolean(1, "useRightRule"));
        }
        return ac;
    }
}
