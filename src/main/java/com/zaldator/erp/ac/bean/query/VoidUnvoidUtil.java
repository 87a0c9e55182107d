/*
 * Void and unvoid helpers for vouchers. Some calls go through REST, to paths under
 * "erp/ac/voidunvoid" that carry beId, uId and sTranId in the path and the other inputs as header
 * parameters. The others call VoucherUtil, and the CheckMsg it returns becomes a success or
 * warning message posted to the page. It can also fetch a generated code over REST GET and check
 * an entity against a frozen period through LockDateUtil. The REST methods return null when the
 * response is not OK.
 */
package com.zaldator.erp.ac.bean.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.VoucherUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.LockDateUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.WebMessage;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;

public class VoidUnvoidUtil {
  @Deprecated
  public static List<SqlTable> doVoid(long beId, long uId, long sTranId,String voidDate,
      String moduleName, String mainTableName, String reverseCode, boolean reverseNegAmt) {
    StringBuffer path = new StringBuffer();
    // beId 1, uId 2 and sTranId 3 give "erp/ac/voidunvoid/doVoid/1/2/3". The void date travels as
    // a string header.
    path.append("erp/ac/voidunvoid").append("/doVoid/").append(beId).append("/").append(uId).append("/").append(sTranId);
    RestfulWs ws = WsFactory.createWS(path.toString(), WsType.post);
    ws.addHeaderParam("voidDate",voidDate);
    ws.addHeaderParam("moduleName",moduleName);
    ws.addHeaderParam("mainTableName",mainTableName);
    ws.addHeaderParam("reverseCode",reverseCode);
    ws.addHeaderParam("reverseNegAmt",reverseNegAmt);

    HttpResponse response = ws.sendRequest();
    if (WsFactory.isResponseOK(response)) {
      String info = WsFactory.resolveResponse(response);
      return MacJSONUtil.jsonToList(info, SqlTable.class);
    }
    return null;
  }

  @Deprecated
  public static List<SqlTable> doUnvoid(long beId, long uId, long sTranId,
      String moduleName, String mainTableName) {
    StringBuffer path = new StringBuffer();
    // Works like doVoid but sends only moduleName and mainTableName as headers, with no date or
    // reverse settings.
    path.append("erp/ac/voidunvoid").append("/doUnvoid/").append(beId).append("/").append(uId).append("/").append(sTranId);
    RestfulWs ws = WsFactory.createWS(path.toString(), WsType.post);
    ws.addHeaderParam("moduleName",moduleName);
    ws.addHeaderParam("mainTableName",mainTableName);

    HttpResponse response = ws.sendRequest();
    if (WsFactory.isResponseOK(response)) {
      String info = WsFactory.resolveResponse(response);
      return MacJSONUtil.jsonToList(info, SqlTable.class);
    }
    return null;
  }

  @Deprecated
  public static boolean voidRecord(long uId, long beId, SqlEntity myEntity, SqlTable mainData,
      String mainTableName, String moduleName) {
    // Passes a null voidDate to the full overload.
    return voidRecord(uId, beId, myEntity, mainData, mainTableName, moduleName, null);
  }

  @Deprecated
  public static boolean voidRecord(long uId, long beId, SqlEntity myEntity, SqlTable mainData,
      String mainTableName, String moduleName, Date voidDate) {
    CheckMsg msg = VoucherUtil.voidVoucher(uId, beId, myEntity, moduleName, voidDate);

    // Clears old messages first, so only this action's outcome is shown.
    MessageUtil.clearMessage();
    if (msg.isPass()) {
      MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_ac.voidSuccess"),false, true);
    } else {
      // Failure shows the CheckMsg description text as HTML.
      MessageUtil.postHtmlMessage(WebMessage.MessageType.WARNING, msg.getInfo_desc(),false, true);
    }

    return msg.isPass();
  }

  @Deprecated
  public static boolean unvoidRecord(long uId, long beId, SqlEntity myEntity, SqlTable mainData,
      String mainTableName, String moduleName) {
    CheckMsg msg = VoucherUtil.unVoidVoucher(uId, beId, myEntity, moduleName);
    MessageUtil.clearMessage();
    if (msg.isPass()) {
      MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_ac.unvoidSuccess"),false, true);
    } else {
      // Unlike voidRecord, the failure message is built from the whole CheckMsg, with the same
      // no-auto-close, closable and HTML settings.
      ActionMessage am = MessageUtil.createMessage(msg);
      am.setAutoClose(false);
      am.setClosable(true);
      am.setHtmlMessage(true);
      MessageUtil.postMessage(am);
    }
    return msg.isPass();
  }

  public static String getGenCode(long beId, String moduleName) {
    StringBuffer path = new StringBuffer();
    path.append("erp/ac/voidunvoid").append("/getGenCode/").append(beId);
    RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
    // moduleName is sent as a header rather than in the path, and the JSON body is decoded as a
    // single String.
    ws.addHeaderParam("moduleName",moduleName);
    HttpResponse response = ws.sendRequest();
    if (WsFactory.isResponseOK(response)) {
      String info = WsFactory.resolveResponse(response);
      return MacJSONUtil.jsonToObject(info, String.class);
    }
    return null;
  }

  public static CheckMsg checkFrozenPeriod(String moduleName, SqlEntity entity) {
    // Passes CoreError.FROZENSAVEERROR as the error for LockDateUtil to report when the entity
    // falls in a frozen period.
    return LockDateUtil.checkEntity(moduleName, entity, CoreError.FROZENSAVEERROR);
  }
}
