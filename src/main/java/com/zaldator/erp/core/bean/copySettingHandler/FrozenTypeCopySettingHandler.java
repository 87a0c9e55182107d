/*
 * Before a copy, appends the frozen types cached under erp_frozenType with key 0 to the entity's
 * frozentype table. MacBeanUtil.createI18InfoField first prepares the cached table for the
 * frozentype name.
 */
package com.zaldator.erp.core.bean.copySettingHandler;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.bean.util.MacBeanUtil;

public class FrozenTypeCopySettingHandler implements CopySettingHandler {
    @Override
    public CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity entity) {
        SqlTable frozentype = entity.getData("frozentype");
        SqlTable myfrozentype = (SqlTable) CawCache.getObject("erp_frozenType",0L);
        // A null or empty cache entry leaves frozentype unchanged, and null is still returned.
        if (myfrozentype != null && myfrozentype.size() > 0) {
            MacBeanUtil.createI18InfoField(myfrozentype,"frozentype");
            SqlTableLib.append(frozentype,myfrozentype);
        }
        return null;
    }
}
