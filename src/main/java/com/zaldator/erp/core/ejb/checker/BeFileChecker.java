/*
 * Guards saving and deleting of BE file records and refreshes BE-level caches after a save. Before
 * a save, checkData stops multi-flow from being switched off while the BE still uses it. It also
 * stops domCurId or coaSetId from changing once the BE status query reports counts, and
 * chkBeConfigUnique runs through a shared helper. After a save, the main data and the aiCode
 * visibility map are cached per beId and announced to the cluster, and a befileinfo row is created
 * for the BE when missing. Every delete is refused.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.cluster.ErpCacheLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.MultiFlowUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class BeFileChecker {
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkData(final SeSaveParam param) {
    final SqlTable mainTable = param.getSqlEntity().getMainData();
    final Long beId = mainTable.getLong(1, "beId");

    // Turning enableMultiFlow off is refused while MultiFlowUtil reports flows in use for this BE.
    if (!mainTable.getBoolean(1, "enableMultiFlow") && MultiFlowUtil.checkFlowUsed(beId)) {
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.enableMultiFlowStatusError"));
      msg.getLocators().add(new MsgLocator(param.getSqlEntity().getMainTableName(), "enableMultiFlow"));
      return msg;
    }

    // Loads the stored befile row for this BE; a new BE has none, so the field-change checks are
    // skipped.
    SqlTable v_mainTable = MacCheckerUtil.excuteQuery("befile", "beId = " + beId);
    if (v_mainTable != null && v_mainTable.size() > 0) {
      SqlTable beUsed = MacCheckerUtil.getQueryEJB().check_be_status(beId);
      if (beUsed != null && beUsed.size() > 0) {
        // When deciCount is non-zero, a changed domCurId is rejected, with its column label put
        // into the sayFieldValueChanged text. An unchanged value falls through to the coaSetId
        // check.
        if (beUsed.getLong(1, "deciCount") != 0L) {
          DdTable table = (DdTable) CawCache.getObject("ddCache", "befile");
          CheckMsg msg = new CheckMsg();
          msg.setPass(false);
          msg.setId(CoreError.FIELDCHANGEDERROR.getErrorId());
          String messcode = "";
          if (!mainTable.getValue(1, "domCurId").equals(v_mainTable.getValue(1, "domCurId"))) {
            messcode = table.getColumn().get("domCurId").getMess();
          }
          if (!messcode.isEmpty()) {
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.sayFieldValueChanged").replace("%field%", CawGlobal.getMess(messcode)));
            return msg;
          }
        }
        // The same rule applies to coaSetId whenever coaCount is non-zero.
        if (beUsed.getLong(1, "coaCount") != 0L) {
          DdTable table = (DdTable) CawCache.getObject("ddCache", "befile");
          CheckMsg msg = new CheckMsg();
          msg.setPass(false);
          msg.setId(CoreError.FIELDCHANGEDERROR.getErrorId());
          String messcode = "";
          if (!mainTable.getValue(1, "coaSetId").equals(v_mainTable.getValue(1, "coaSetId"))) {
            messcode = table.getColumn().get("coaSetId").getMess();
          }
          if (!messcode.isEmpty()) {
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.sayFieldValueChanged").replace("%field%", CawGlobal.getMess(messcode)));
            return msg;
          }
        }
      }
    }


    return null;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg checkCache(final SeSaveParam param) {

    final SqlTable mainData = param.getSqlEntity().getMainData();

    // The cache key is the beId; the cluster event carries it as a string for other nodes.
    CawCache.putObject("erp_beGlobalSetting", mainData.getLong(1, "beId"), mainData);
    CawClusterLib.callClusterEvent(ErpClusterEvent.COREGLOBALSETTING, mainData.getValueStr(1, "beId"));

    final Map<Integer, Boolean> showAICodeMapping = new HashMap<>();
    final SqlTable myTable = param.getSqlEntity().getData("beaicodesetting");
    if (myTable != null && myTable.size() > 0) {
      // Rows are 1-based; a repeated aiCode keeps the showUI value of its last row.
      for (int i = 1; i <= myTable.size(); i++) {
        int aiCode = myTable.getInteger(i, "aiCode");
        boolean show = myTable.getBoolean(i, "showUI");
        showAICodeMapping.put(aiCode, show);
      }
    }

    ErpCacheLib.reInitShowAICode();

    // An absent or empty beaicodesetting table still stores an empty map for the BE.
    CawCache.putObject("erp_beShowAICode", mainData.getLong(1, "beId"), showAICodeMapping);
    CawClusterLib.callClusterEvent(ErpClusterEvent.COREBESHOWAICODESETTING, mainData.getValueStr(1, "beId"));

    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
  public CheckMsg forbidDelete(final SeDeleteParam param) {
    // Returned unconditionally, so no BE file can be deleted; the module's label followed by the
    // notAllowDelete text forms both the message and its description.
    final CheckMsg msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, CawGlobal.getMess(param.getModuleInfo().getMess()) + CawGlobal.getMess("core.notAllowDelete"));
    msg.setInfo_desc(CawGlobal.getMess(param.getModuleInfo().getMess()) + CawGlobal.getMess("core.notAllowDelete"));
    return msg;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg addBefileInfo(final SeSaveParam param) {
    final SqlTable mainData = param.getSqlEntity().getMainData();

    long id = mainData.getLong(1, "id");
    // Copies the beId of the saved befile into befileinfo only when befileinfo has no row for it
    // yet, so repeated saves add nothing.
    String sql = "insert into befileinfo(beId) select beId from befile where id = " + id + " and beId not in (select beId from befileinfo);";

    try {
      CawDs.runUpdate(sql);
    } catch (SQLException e) {
      e.printStackTrace();
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      msg.setInfo_desc(e.getMessage());
      return msg;
    }

    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1000)
  public CheckMsg chkBeConfigUnique(final SeSaveParam param) {
    return MacCheckerUtil.chkBeConfigUnique(param);
  }
}
