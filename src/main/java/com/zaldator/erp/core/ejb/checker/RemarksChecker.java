/*
 * Before save, fills bDesc and desc of the main record from each other, writing into the main data
 * row in place. If bDesc has text and desc is empty, bDesc is copied into desc; if bDesc is empty,
 * desc is copied into it when 1 to 100 characters long. msg is never assigned, so the method
 * always returns null and never blocks the save.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.erp.core.share.util.MacReportUtil;

public class RemarksChecker {

  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = -110)
  public CheckMsg updateDesc(SeSaveParam param) {
    CheckMsg msg = null;
    SqlTable mainData = param.getSqlEntity().getMainData();
    String mainTableName = param.getSqlEntity().getMainTableName();
    // Tables without both columns are left untouched.
    if (mainData.isFieldExist("bDesc") && mainData.isFieldExist("desc")) {
      boolean bDescUseI18n = MessLib.isUseI18n(mainTableName, "bDesc");
      boolean descUseI18n = MessLib.isUseI18n(mainTableName, "desc");
      // With both fields internationalised, each configured language's suffixed pair, such as
      // bDesc_xx and desc_xx, is synced on its own.
      if (bDescUseI18n && descUseI18n) {
        MessInfo info = MessLib.getMessInfo();
        for (MyMessLang lang : info.getI18nLangList()) {
          // desc counts as empty when it is empty after br2nl; when both have text nothing
          // changes.
          if (!mainData.getValueStr(1, "bDesc_" + lang.getKey()).isEmpty()
              && MacReportUtil.br2nl(mainData.getValueStr(1, "desc_" + lang.getKey())).isEmpty()) {
            mainData.setValue(1, "desc_" + lang.getKey(), mainData.getValueStr(1, "bDesc_" + lang.getKey()));
          } else if (mainData.getValueStr(1, "bDesc_" + lang.getKey()).isEmpty()) {
            String desc = MacReportUtil.br2nl(mainData.getValueStr(1, "desc_" + lang.getKey()));
            if (!desc.isEmpty() && desc.length() <= 100) {
              mainData.setValue(1, "bDesc_" + lang.getKey(), desc);
            }
          }
        }
      } else {
        // Otherwise only the internationalised field gets the language suffix, using the current
        // user's language or MessLib.sys_en when there is none; e.g. with only desc
        // internationalised and user language L, bDesc is paired with desc_L.
        String bDescField = "bDesc";
        String descField = "desc";
        String lang = MessLib.sys_en;
        UserDto user = CawContext.getUser();
        if (user != null && !StringLib.isEmpty(user.getLang())) {
          lang = user.getLang();
        }
        if (bDescUseI18n) {
          bDescField = "bDesc_" + lang;
        }
        if (descUseI18n) {
          descField = "desc_" + lang;
        }
        if (!mainData.getValueStr(1, bDescField).isEmpty()
            && MacReportUtil.br2nl(mainData.getValueStr(1, descField)).isEmpty()) {
          mainData.setValue(1, descField, mainData.getValueStr(1, bDescField));
        } else if (mainData.getValueStr(1, bDescField).isEmpty()) {
          String desc = MacReportUtil.br2nl(mainData.getValueStr(1, descField));
          // Longer descriptions are not copied, leaving bDesc empty.
          if (!desc.isEmpty() && desc.length() <= 100) {
            mainData.setValue(1, bDescField, desc);
          }
        }
      }
    }
    return msg;
  }

}
