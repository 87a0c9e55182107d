/*
 * Checks virdept entities before they are saved. It refuses to turn an existing record's isBu flag
 * off while another record still references it through virDeptId, and it clears the virdeptship
 * rows whenever isBu is false. It also validates the ";"-separated email addresses and passes the
 * virdeptship rows to MacCheckerUtil.chkExistDefault.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;

import java.util.List;

public class VirDeptExtChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkSaveEntity(SeSaveParam param) {
    CheckMsg msg = null;
    SqlTable mainTable = param.getSqlEntity().getMainData();
    Long id = mainTable.getLong(1, "id");

    // Only a stored record (id not 0) is compared with its saved row loaded through
    // MacCheckerUtil.excuteQuery.
    if (id != 0) {
      SqlTable v_virdept = MacCheckerUtil.excuteQuery("virdept", id);
      boolean isBu = mainTable.getBoolean(1, "isBu");
      boolean v_isBu = v_virdept.getBoolean(1, "isBu");
      if (isBu != v_isBu) {
        // An error is raised only when isBu goes from true to false and checkVirDeptUsed returns
        // false; turning isBu on is always allowed.
        if (!isBu && !checkVirDeptUsed(id)) {
          msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, "");
          msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModify")
                  .replace("%xxxx%", CawGlobal.getMess("ce01_core.virDept")));
          MsgLocator locator = new MsgLocator("virdept", "isBu");
          locator.setRow(1);
          msg.getLocators().add(locator);
        }
      }
    }

    // Runs even when an error message was built above, so virdeptship is cleared whenever isBu is
    // false.
    if (!mainTable.getBoolean(1, "isBu")) {
      param.getSqlEntity().getData("virdeptship").clear();
    }
    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkEmail(SeSaveParam param) {
    String email = param.getSqlEntity().getMainData().getString(1, "email");
    if (StringLib.isEmpty(email))
      return null;

    CheckMsg msg = null;
    // The scan stops at the first trimmed, non-empty part that fails validation, and the message
    // carries a single locator for virdept.email.
    String[] emailAddrArray = email.split(";");
    for (String item : emailAddrArray) {
      email = item.trim();
      if (!StringLib.isEmpty(email) && !StringLib.isValidEmailAddress(email)) {
        msg = CheckMsgLib.createMsg(CawError.EMAILFORMATERROR, null);
        msg.addLocators(new MsgLocator("virdept", "email"));
        break;
      }
    }

    return msg;
  }

  private boolean checkVirDeptUsed(Long id) {
    // Returns false when check_fk_data reports a positive ctn for virDeptId references to this id.
    // A null result, an empty result or a ctn of 0 returns true.
    SqlTable chkTable = MacCheckerUtil.getQueryEJB().check_fk_data(id, "virdept", "virDeptId");
    if (chkTable != null && chkTable.size() > 0 && chkTable.getValueNum(1, "ctn") > 0)
      return false;

    return true;
  }

  /**************************************************
   * 验证业务数据
   **************************************************/
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public List<CheckMsg> chkValue(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable virdeptship = entity.getData("virdeptship");

    List<CheckMsg> msgs = ListLib.newList();
    msgs = MacCheckerUtil.chkExistDefault(msgs, virdeptship, "virdeptship");
    return msgs;
  }
}
