package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.entity.SqlEntity;

/**
 * Changes module status either manually or automatically.
 */
public interface ModuleStatusLocal {
    /**
     * Moves a record from origStatusId to toStatusId under a status rule and returns a long.
     */
    long manualUpdate(long menuId, String code, long uId, long statusRuleId, long origStatusId, long toStatusId);

    void autoUpdateItself(SqlEntity entity, SqlEntity oldEntity, long uId);

    void autoUpdate(SqlEntity entity, SqlEntity oldEntity, long uId);
}
