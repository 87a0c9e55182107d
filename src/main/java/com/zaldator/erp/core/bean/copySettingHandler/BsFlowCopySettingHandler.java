/*
 * Runs shared copy hooks. Before a copy it hands the entity to BsFlowCoreUtil.beforeCopyAction and
 * reports no check message. The five-argument beforeCopy ignores the setup data and reuses the
 * four-argument one. After a copy it passes the target id and the copied ids to
 * BsFlowCoreUtil.afterCopyAction.
 */
package com.zaldator.erp.core.bean.copySettingHandler;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.web.BeCopySetUpData;

import java.util.List;

public class BsFlowCopySettingHandler implements CopySettingHandler {

  @Override
  public CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity entity) {
    BsFlowCoreUtil.beforeCopyAction(entity);
    return null;
  }

  @Override
  public CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity entity, BeCopySetUpData copySetUpData){
    return beforeCopy(moduleName, fromBeId, toBeId, entity);
  }

  @Override
  public void afterCopyAction(String moduleName, Long fromBeId, Long toBeId, List<Long> successIds, BeCopySetUpData copySetUpData) {
    BsFlowCoreUtil.afterCopyAction(toBeId, successIds);
  }
}
