/*
 * Runs a before-save check, marked as an action breaker, on the "dstnt" rows whose sourceType is
 * "defstkreg" and whose proId is positive. It gathers the key tuples of those rows into one
 * IN-list query against defstkregt and indexes the records found. It adds a locId locator for each
 * row with no match and returns the message if any row failed, otherwise null.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;

public class DstnChecker {

  @EntityCheck(
      type = CheckType.SAVE,
      range = CheckRange.BEFORE,
      checkOrder = 100,
      actionBreaker = true)
  public CheckMsg checkSourceLoc(SeSaveParam saveParam) {
    SqlEntity sqlEntity = saveParam.getSqlEntity();
    SqlTable dstnTable = sqlEntity.getData("dstnt");
    StringBuffer conditions = new StringBuffer();
    List<Integer> rows = ListLib.newList();
    // Each qualifying row adds one tuple in column order sourceId, proId, quoted sourceLot, locId,
    // for example (12,5,'L1',3),(12,6,'L2',3), and its row number is kept for later lookup.
    for (int i : dstnTable) {
      if ("defstkreg".equals(dstnTable.getValueStr(i, "sourceType"))
          && dstnTable.getLong(i, "proId") > 0l) {
        // A comma is added only before the second and later tuples.
        if (!conditions.toString().isEmpty()) {
          conditions.append(",");
        }
        conditions.append(
            "("
                + dstnTable.getLong(i, "sourceId")
                + ","
                + dstnTable.getLong(i, "proId")
                + ",'"
                + escapeSqlLiteral(dstnTable.getValueStr(i, "sourceLot"))
                + "',"
                + dstnTable.getLong(i, "locId")
                + ")");
        rows.add(i);
      }
    }
    // When no row qualifies, no query is built, which avoids an empty IN list.
    if (rows.size() > 0) {
      CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
      msg.setInfo_desc(
          CawGlobal.getMess("ce01_trdg.diffSrcLoc")
              .replace("%loc%", CawGlobal.getMess("ce01_trdg.defStkLoc")));

      SqlTable defstkRegTable =
          CawDs.getResult(
              "select hId, proId, lot, alocId from defstkregt where (hId, proId, lot, alocId) in ("
                  + conditions.toString()
                  + ")");
      TableStaticIndexAdapter regTabIndex = null;
      if (defstkRegTable != null && defstkRegTable.size() > 0) {
        // The index keys follow the same column order as the key built for each dstnt row below,
        // so sourceId lines up with hId, sourceLot with lot and locId with alocId.
        regTabIndex = MacUtil.getStaticIndex(defstkRegTable, new String[] {"hId", "proId", "lot", "alocId"});
      }

      // A row passes only when seek returns a positive result. If the query found nothing, the
      // index stays null and every collected row gets a locator.
      for (int i : rows) {
        if (regTabIndex != null
            && regTabIndex.seek(MacUtil.getIndexStr(dstnTable, i, new String[] {"sourceId", "proId", "sourceLot", "locId"}))
                > 0) {
          continue;
        }
        MsgLocator loc = new MsgLocator("dstnt", "locId");
        loc.setRow(i);
        msg.getLocators().add(loc);
      }
      // The message is returned only when at least one row is unmatched.
      if (msg.getLocators().size() > 0) {
        return msg;
      }
    }
    return null;
  }

  // Escapes a value for use inside a single-quoted SQL literal; null is passed through unchanged.
  private static String escapeSqlLiteral(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled and single quotes are doubled, so O'B\x becomes O''B\\x.
    return value.replace("\\", "\\\\").replace("'", "''");
  }
}
