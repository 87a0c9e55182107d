/*
 * Keeps a module's code duplicate level in step with its allowBeCodeDup flag when a module record
 * from the ce01_core application is saved. The before-save check decides whether the level must
 * flip. If the flip would allow duplicates per BE while codes already repeat across the whole main
 * table, it blocks the save instead. The after-save check then flips the level and pushes the
 * changed module to the cluster cache. The two checks share state through instance fields, so they
 * rely on running in that order on the same instance.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.cluster.CawClusterCacheDto;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;

public class AutoGenCodeChecker {

  /**
   * Set by the before-save check when the level should flip, and read by the after-save check.
   */
  private boolean resetModuleBeLevel = false;

  /**
   * Level read from the module before the save; it decides which way the later flip goes.
   */
  private String beDupLevel = "";

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 99)
  public CheckMsg checkShareCodeLevel(SeSaveParam param) {
    final String module = param.getSqlEntity().getMainData().getString(1, "code");
    if (!MacUtil.matchAppModule(module, "ce01_core")) {
      return null;
    }
    final Module m = CawGlobal.getModule(module);
    if (!(m.showBeOption() && m.isSkipSysBC()) || StringLib.isEmpty(m.getCodeDupLevel()))
      return null;

    // Only modules whose param map holds useCoreAutoGenCodeChecker as true take part; a missing
    // key leaves the level untouched.
    if (m.getParam().containsKey("useCoreAutoGenCodeChecker") && ConvertLib.toBoolean(m.getParam().get("useCoreAutoGenCodeChecker"))) {
      beDupLevel = m.getCodeDupLevel();
      // Flag on with level ALL means flip to BE. Flag off with level BE means flip to ALL, but
      // only when no code already repeats.
      if (param.getSqlEntity().getMainData().getBoolean(1, "allowBeCodeDup")) {
        if ("ALL".equals(beDupLevel)) {
          resetModuleBeLevel = true;
        }
      } else {
        if ("BE".equals(beDupLevel)) {
          final String codeField = EntityLib.getGenCodeField(m);
          final boolean dup = isExistDup(m, codeField);
          if (dup) {
            final CheckMsg msg = CheckMsgLib.createMsg(CawError.NOTALLOW_SAVE, "code.dup");
            msg.setInfo_desc(CawGlobal.getMess("ss.notallowDupCode"));
            final MsgLocator locator = new MsgLocator("autogencode", "allowBeCodeDup");
            locator.setId(param.getEntityId());
            msg.getLocators().add(locator);
            return msg;
          } else {
            resetModuleBeLevel = true;
          }
        }
      }
    }

    return null;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 99)
  public CheckMsg cleanGenCodeSettingCache(SeSaveParam param) {
    if (param.isPass() && resetModuleBeLevel) {
      final String module = param.getSqlEntity().getMainData().getString(1, "code");

      final Module m = CawGlobal.getModule(module);
      // reset
      m.setCodeDupLevel("ALL".equals(beDupLevel) ? "BE" : "ALL");

      // Broadcasts the updated module under moduleCache so other cluster nodes see the new level.
      final CawClusterCacheDto dto = new CawClusterCacheDto();
      dto.setName("moduleCache");
      dto.getCacheMap().put(module, m);
      dto.setCacheClass(Module.class);
      CawClusterLib.callCawCacheClusterEvent(dto);
    }

    return null;
  }

  private boolean isExistDup(final Module m, final String codeField) {
    final String mtn = m.getMainTable();
    boolean chkModule = false;
    final DdTable ddTable = CawGlobal.getDDTable(mtn);
    // When the main table has a ce01Module column, both sides of the duplicate query are limited
    // to rows of this module.
    if (ddTable != null && ddTable.getColumn().containsKey("ce01Module")) {
      chkModule = true;
    }
    final StringBuilder sb = new StringBuilder();
    // Selects rows with a non-blank code that another row with a different id shares. For example,
    // ids 1 and 2 both holding A001 yield two rows, so the method returns true.
    sb.append("select id, " + codeField);
    sb.append(" from " + mtn + " A");
    sb.append("  where " + codeField + " != '' ");
    if (chkModule) {
      sb.append("  and '" + m.getName() + "' = A.ce01Module ");
    }
    sb.append(" and exists(");
    sb.append(" select 1 from " + mtn + " B ");
    sb.append(" where A." + codeField + " = B." + codeField);
    sb.append(" and A.id != B.id");
    if (chkModule) {
      sb.append("  and '" + m.getName() + "' = B.ce01Module ");
    }
    sb.append(" ) ");

    final SqlTable data = CawDs.getSqlResult(sb.toString());
    if (data != null && data.size() > 0)
      return true;
    return false;
  }

}
