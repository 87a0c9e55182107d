/*
 * Validates QR-code rules before save and drops cached QR-code data after save. The pre-save check
 * requires a label on rows whose output uses one and numbers the rows by their order. The
 * post-save step removes the module's cache entry locally and signals the other cluster nodes to
 * remove it too.
 */
package com.zaldator.erp.root.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterCacheDto;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;

public class QrCodeChecker {
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg chkQrCode(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    SqlTable qrcoderule = entity.getData("qrcoderule");
    // Stops at the first row whose label is missing; rows before it already have their priority
    // set. For type "text", a label is needed only when a text field is chosen and "textUseLabel"
    // is on; for type "vcard", it is needed whenever a vcard field is chosen.
    for(int i = 1; i <= qrcoderule.size(); i++) {
      boolean textLabelEmpty = mainData.getValueStr(1, "qrType").equals("text") && !qrcoderule.getValueStr(i, "textField").isEmpty() && qrcoderule.getBoolean(i, "textUseLabel") && qrcoderule.getValueStr(i, "textLabel").isEmpty();
      boolean vcardLabelEmpty = mainData.getValueStr(1, "qrType").equals("vcard") && !qrcoderule.getValueStr(i, "vcardAField").isEmpty() && qrcoderule.getValueStr(i, "vcardLabel").isEmpty();
      if(textLabelEmpty || vcardLabelEmpty) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.EMPTY_DATA, "");
        msg.setInfo_desc(CawGlobal.getMess("ce01_root.qrCodeWarning1"));
        MsgLocator locator = new MsgLocator("qrcoderule", textLabelEmpty ? "textLabel" : "vcardLabel");
        locator.setRow(i);
        msg.addLocators(locator);
        return msg;
      }
      // Priority equals the row position, e.g. the third row gets 3, so row order decides
      // priority.
      qrcoderule.setValue(i, "priority", i);
    }
    return null;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg cleanQrCodeCache(SeCurdParam param) {
    if(param instanceof SeSaveParam && param.isPass()) {
      SeSaveParam saveParam = (SeSaveParam) param;
      // The cache key is the saved record's "code" value.
      String module = saveParam.getSqlEntity().getMainData().getString(1, "code");
      CawCache.remove("root_qrCode", module);

      CawClusterCacheDto dto = new CawClusterCacheDto();
      dto.setName("root_qrCode");
      dto.getDeleteKeys().add(module);
      // Local removal clears only this server, so the same key is also sent as a cluster event for
      // the other nodes.
      CawClusterLib.callCawCacheClusterEvent(dto);
    }
    return null;
  }

}
