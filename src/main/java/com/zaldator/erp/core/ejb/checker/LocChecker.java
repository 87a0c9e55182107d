/*
 * Holds three save-time checks for a location record; each reads row 1 of the main data and
 * returns null when it passes. The first checks that the start humidity and temperature do not
 * exceed their end values. The second stops a change to a location type whose calcCost differs
 * when chk_loc_used reports stkCount 1. The third rejects the GITS flag on any location other than
 * the one MacUtil.getGits returns for the record's beId.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

public class LocChecker {

  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
  public CheckMsg checkTempHumid(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable loc = entity.getMainData();

    // Equal start and end values pass; the check fails only when the start is strictly above the
    // end.
    if (loc.getDouble(1, "sHumid") > loc.getDouble(1, "eHumid")) {
      msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.stdHumid") + " : "
                               + CawGlobal.getMess("ce01_core.eLessThanS"));
    }
    // The msg == null guard reports at most one problem: when both ranges are reversed, only
    // humidity is reported.
    if (loc.getDouble(1, "sTemp") > loc.getDouble(1, "eTemp") && msg == null) {
      msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.stdTemp") + " : "
                       + CawGlobal.getMess("ce01_core.eLessThanS"));
    }

    return msg;
  }

  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
  public CheckMsg checkLocType(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable loc = entity.getMainData();
    // The procedure runs with the stored id; the check goes on only when its stkCount column reads
    // exactly "1".
    SqlTable locUsed = CawDs.getSqlResult("CALL chk_loc_used(" + loc.getLong(1, "id") + ")");
    if (locUsed != null && locUsed.size() > 0 && locUsed.getValueStr(1, "stkCount").equals("1")) {
      SqlTable locType = CawDs.getSqlResult("select id, calcCost from loctype where id = " + loc.getLong(1, "locTypeId") + ";");
      // Compares the calcCost the procedure returns with that of the location type now being
      // saved. For example, true from the procedure and false on the chosen type rejects the save.
      if (locType != null && locType.size() > 0 && locUsed.getBoolean(1, "calcCost") != locType.getBoolean(1, "calcCost")) {
        msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_core.locUsed"));
        msg.setInfo("ce01_core.locUsed");
      }
    }
    return msg;
  }

  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 210)
  public CheckMsg checkGITS(SeSaveParam param){
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();

    // Records without the flag pass without a lookup.
    if (mainData.getBoolean(1, "isGits")) {
      SqlTable gitsTable = MacUtil.getGits(mainData.getLong(1, "beId"));
      if (gitsTable != null && gitsTable.size() > 0){
        long gitsId = gitsTable.getLong(1 , "id");
        String gitsCode = gitsTable.getValueStr(1 , "code");
        // A lookup that returns no row lets the save through. Otherwise any record other than the
        // returned one fails, with %LOC% in the message replaced by that location's code and the
        // error placed on isGits.
        if (gitsId != mainData.getLong(1, "id")){
          String mess = CawGlobal.getMess("ce01_core.gitsInvalid").replace("%LOC%", gitsCode);
          msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, mess);
          msg.setInfo_desc(mess);
          msg.getLocators().add(new MsgLocator(entity.getMainTableName(), "isGits"));
        }
      }
    }
    return msg;
  }
}
