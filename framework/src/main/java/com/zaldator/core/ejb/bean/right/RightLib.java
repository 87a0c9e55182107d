package com.zaldator.core.ejb.bean.right;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.dto.FieldRightDto;
import com.zaldator.core.share.lib.UserLib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The users' rights on the fields of the tables, set per role (fgrightsetting: roleId; its
 * fgrightsettingdetail: tableName, columnName and the FieldRight level).
 */
public class RightLib {

    /**
     * The user's rights on the fields of the tables, through the roles the user has in the
     * business entity (in any when beId is 0): where the user's roles set a field differently,
     * the least restrictive right holds. None for an administrator.
     */
    public static List<FieldRightDto> getFieldRight(int beId, Set<String> tables, long uid) {
        List<FieldRightDto> list = new ArrayList<>();
        if (tables == null || tables.isEmpty() || UserLib.getRight(uid).isMenuAdmin()) {
            return list;
        }
        List<String> names = new ArrayList<>();
        MacQuery query = new MacQuery();
        int i = 0;
        for (String table : tables) {
            names.add(":t" + i);
            query.addParam("t" + i++, table);
        }
        query.setQuery("select d.tableName, d.columnName, min(d.fieldRight) as fieldRight"
                + " from fgrightsettingdetail d, fgrightsetting s, userrole r"
                + " where d.hId = s.id and s.roleId = r.roleId and r.hId = :uid"
                + (beId == 0 ? "" : " and r.beId = :beId")
                + " and d.tableName in (" + String.join(", ", names) + ")"
                + " group by d.tableName, d.columnName order by d.tableName, d.columnName");
        query.addParam("uid", uid);
        query.addParam("beId", beId);
        SqlTable rights = CawDs.getSqlResult(query);
        Map<String, FieldRightDto> found = new LinkedHashMap<>();
        for (int row = 1; rights != null && row <= rights.size(); row++) {
            FieldRightDto dto = new FieldRightDto();
            dto.setTableName(rights.getString(row, "tableName"));
            dto.setColumnName(rights.getString(row, "columnName"));
            dto.setFieldRight(FieldRight.getFieldRight(rights.getInteger(row, "fieldRight")));
            found.put(dto.getTableName() + "." + dto.getColumnName(), dto);
        }
        list.addAll(found.values());
        return list;
    }
}
