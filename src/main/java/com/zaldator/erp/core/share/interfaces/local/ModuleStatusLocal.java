package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.entity.SqlEntity;

/**
 * Changes module status either manually or automatically.
 */
public interface ModuleStatusLocal {
    /**
     * Updates the status field chkField of one record under configuration confId and returns the
     * status id it now holds.
     */
    long manualUpdate(long beId, String tranType, long tranId, String chkField, long curStatus, long confId);

    void autoUpdateItself(SqlEntity entity, SqlEntity oldEntity, long uId);

    void autoUpdate(SqlEntity entity, SqlEntity oldEntity, long uId);
}
