/*
 * Hooks called around a copy from the record with fromBeId to the one with toBeId. Every method
 * has a default, so an implementation overrides only the steps it needs. The non-deprecated
 * before-hooks return null by default, the deprecated ones return true or an empty string, and
 * afterCopyAction does nothing.
 */
package com.zaldator.erp.core.bean.copySettingHandler;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.web.BeCopySetUpData;

import java.util.List;

public interface CopySettingHandler {
    @Deprecated
    default boolean beforeCopyAction(String moduleName, Long fromBeId, Long toBeId, SqlEntity entity){
        return true;
    }

    @Deprecated
    default String beforeCopyChk(String moduleName, Long fromBeId, Long toBeId, BeCopySetUpData copySetUpData){
        return "";
    }

    @Deprecated
    default String beforeCopyAction(String moduleName, Long fromBeId, Long toBeId, SqlEntity entity, BeCopySetUpData copySetUpData){
        return "";
    }

    default CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity entity){
        return null;
    }

    default CheckMsg beforeCopyCheck(String moduleName, Long fromBeId, Long toBeId, BeCopySetUpData copySetUpData){
        return null;
    }

    /**
     * The default ignores copySetUpData and does not call the four-argument beforeCopy, so an
     * implementation that wants one path must delegate explicitly, as BsFlowCopySettingHandler
     * does.
     */
    default CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity entity, BeCopySetUpData copySetUpData){
        return null;
    }

    /**
     * successIds carries the ids reported as copied, and toBeId names the target.
     */
    default void afterCopyAction(String moduleName, Long fromBeId, Long toBeId, List<Long> successIds, BeCopySetUpData copySetUpData){
    }
}
