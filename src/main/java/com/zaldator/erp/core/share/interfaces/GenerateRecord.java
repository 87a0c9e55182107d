/*
 * Two default hooks: beforeCopyData does nothing, and beforeSaveRecord returns true unless
 * overridden.
 */
package com.zaldator.erp.core.share.interfaces;

import com.zaldator.core.share.entity.SqlEntity;

public interface GenerateRecord {

    default void beforeCopyData(SqlEntity fromEntity, SqlEntity entity, String jsonParam){
    }

    default boolean beforeSaveRecord(SqlEntity fromEntity, SqlEntity entity, String jsonParam) {
        return true;
    }
}
