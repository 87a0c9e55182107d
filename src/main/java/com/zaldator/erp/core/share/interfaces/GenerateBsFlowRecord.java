/*
 * Five hooks, all default: four do nothing and beforeSaveRecord returns null. An implementation
 * overrides only the steps it needs.
 */
package com.zaldator.erp.core.share.interfaces;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import java.util.List;

public interface GenerateBsFlowRecord {

    /**
     * Receives a mutable list that implementations may add entries to; the default leaves it
     * unchanged.
     */
    default void initSkipList(String menuCode, JSONObject jsonParam, List<String> skipList) {
    }

    default void beforeCopyData(SqlEntity myEntity, JSONObject entity) {
    }

    default void afterCopyData(SqlEntity myEntity, JSONObject entity) {
    }

    default void applySpecialFunction(SqlEntity myEntity, JSONObject entity) {
    }

    /**
     * The default returns null rather than a CheckMsg instance, so callers must null-check the
     * result.
     */
    default CheckMsg beforeSaveRecord(SqlEntity myEntity, JSONObject entity) {
        return null;
    }
}
