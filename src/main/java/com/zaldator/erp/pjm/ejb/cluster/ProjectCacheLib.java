/*
 * Loads rows of the main table of the pjmfile module into CawCache under the name
 * "pjm_projectSetting", one entry per row keyed by the row's beId. A key that converts to a
 * nonzero long limits the load to that row; any other key loads every row except id 0. Each cached
 * value is a new list holding one SqlTable with a copy of that single row.
 */
package com.zaldator.erp.pjm.ejb.cluster;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import java.util.ArrayList;
import java.util.List;

public class ProjectCacheLib {

    public static void reInitProjectSetting(Object key) {
        final Module module = CawGlobal.getModule("pjmfile");

        final StringBuffer mainSql = new StringBuffer();
        mainSql.append("select * from " + module.getMainTable() + " where id != 0 ");

            // For example, key "5" gives "select * from <main table> where id != 0  and id = 5;",
            // while a null or zero key leaves the filter off.
            if(ConvertLib.toLong(key) != 0L) {
                mainSql.append(" and id = " + ConvertLib.toLong(key));
            }

        mainSql.append(";");

        List<SqlTable> setting = CawDs.getSqlResults(mainSql.toString());
        // Anything other than exactly one result table returns before the cache is touched.
        if (setting == null || setting.size() != 1) {
            return;
        }

        SqlTable header = setting.get(0);

        // cache each setting row under its business entity id
        for (int rec = 1; rec <= header.size(); rec++) {
            // Rows are numbered from 1, so rec runs from 1 to header.size() inclusive.
            List<SqlTable> settingConf = new ArrayList<>();
            settingConf.add(SqlTableLib.copyRow(rec, header));
            CawCache.putObject("pjm_projectSetting", header.getLong(rec, "beId"), settingConf);
        }
    }
}
