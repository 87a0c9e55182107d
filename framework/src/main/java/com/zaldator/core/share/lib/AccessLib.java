package com.zaldator.core.share.lib;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.dto.ge.AccessRightDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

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

    /**
     * The SQL condition on a record's id (idSql, as the caller's SQL names it) that leaves out the module's records
     * that their access lists close to the current user: where the record uses access (its useAccess, where its main
     * table has one), a black list that names the user or one of his roles, and a white list that has rows and names
     * neither, each list as far as the module's access control uses it by user and by role. "" for an administrator,
     * a super user of the module and a module without access control.
     */
    public static String getAccessCond(String module, String idSql) {
        UserDto user = CawContext.getUser();
        Module def = module == null || module.isEmpty() || user == null || user.isAdmin() ? null : CawGlobal.getModule(module);
        DdTable main = def == null ? null : CawGlobal.getDDTable(def.getMainTable());
        AccessControl ac = main == null ? null : getAccessControl(module);
        if (ac == null || !ac.isUseAccess() || ac.getSuperUsers().contains(user.getUid())) {
            return "";
        }
        String used = main.getColumn().containsKey("useAccess")
                ? " join " + main.getName() + " acm on acm.id = acl.hId and acm.useAccess = 1" : "";
        StringBuilder cond = new StringBuilder("1 = 1");
        String black = listMatch(ac.isUseBlackListUser(), ac.isUseBlackListRole(), user.getUid());
        if (black != null && CawGlobal.getDDTable(main.getName() + "_black") != null) {
            cond.append(" and ").append(idSql).append(" not in (select acl.hId from ").append(main.getName())
                    .append("_black acl").append(used).append(" where ").append(black).append(")");
        }
        String white = listMatch(ac.isUseWhiteListUser(), ac.isUseWhiteListRole(), user.getUid());
        if (white != null && CawGlobal.getDDTable(main.getName() + "_white") != null) {
            cond.append(" and ").append(idSql).append(" not in (select acl.hId from ").append(main.getName())
                    .append("_white acl").append(used).append(" where ")
                    .append(listMatch(ac.isUseWhiteListUser(), ac.isUseWhiteListRole(), 0))
                    .append(" group by acl.hId having max(").append(white).append(") = 0)");
        }
        return cond.toString();
    }

    /** A list row (acl) of the kinds used that names the user (uid) or one of his roles; for uid 0 any row of those kinds. */
    private static String listMatch(boolean byUser, boolean byRole, long uid) {
        if (!byUser && !byRole) {
            return null;
        }
        String userRow = uid == 0 ? "acl.userId <> 0" : "acl.userId = " + uid;
        String roleRow = uid == 0 ? "acl.roleId <> 0"
                : "acl.roleId <> 0 and acl.roleId in (select roleId from userrole where hId = " + uid + ")";
        return "(" + (byUser ? userRow : "0") + " or " + (byRole ? roleRow : "0") + ")";
    }

    /** Whether the current user may reach the module's record: any but a stored one that getAccessCond keeps from him. */
    public static boolean isAccessible(String module, long id) {
        String cond = id <= 0 ? "" : getAccessCond(module, "acr.id");
        if (cond.isEmpty()) {
            return true;
        }
        MacQuery query = new MacQuery("select acr.id from " + CawGlobal.getModule(module).getMainTable()
                + " acr where acr.id = :id and not (" + cond + ")");
        query.addParam("id", id);
        SqlTable table = CawDs.getSqlResult(query);
        return table != null && table.size() == 0;
    }
}
