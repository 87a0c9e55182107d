/*
 * Two abstract operations that share module, type, source status, target status and source code
 * parameters.
 */
package com.zaldator.erp.core.share.interfaces;

import com.zaldator.core.share.entity.SqlEntity;

import java.util.List;

/**
 * Module Status
 */
public interface ModuleStatusHelper {

    /**
     * Keyed by beId and masterId; returns a boolean.
     */
    boolean manualUpdate(long beId, String module, long masterId, String type,
                         String sourceStatus, String targetStatus, String sourceCode);

    /**
     * Takes destination and source entities and returns a list of Long ids.
     */
    List<Long> getRelatedTranList(SqlEntity destEntity, SqlEntity sourceEntity, String module, String type,
                                  String sourceStatus, String targetStatus, String sourceCode);

}
