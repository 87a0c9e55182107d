/*
 * Validates and adjusts ven entities around saving and deleting through @EntityCheck hooks. The
 * BEFORE-save methods return CheckMsg values or lists to report input errors, and some also
 * rewrite the entity: blank item numbers, installment rows and child inactive flags.
 * checkCordchatInfo and sendCordchatInvite work together through the save's JSON parameters.
 * Before the save, the first records whether the ven is new and which vent contacts were stored;
 * after the save, the second compares that with the saved rows and sends invites or kick-offs
 * through CE01CordchatLib. After a save, upGroupCo refreshes group-company data, and after a
 * delete, every contact is kicked off.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.CE01CordchatLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VenChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkDuplicatedPay(SeSaveParam param) {
    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 109, overrideMethod = "ModuleChecker.resolveItemNo")
  public CheckMsg resolveItemNo(SeSaveParam param) {
    // Does nothing unless MacUtil.matchAppModule accepts "ce01_core" for the module or the menu is
    // a UDF editor.
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_core") && !MacUtil.isUdfEditor(param.getMenuCode()))
      return null;

    SqlEntity entity = param.getSqlEntity();
    SqlTable subData;
    // Walks every sub-table of the entity, skipping those that have no itemNo column.
    for (Map.Entry<String, SqlTable> entry : entity.getSubDatas().entrySet()) {
      subData = entry.getValue();

      if (!subData.isFieldExist("itemNo"))
        continue;

      for (int i = 1; i <= subData.size(); ++i) {
        if (subData.isFieldExist("itemNo") &&
                subData.getInteger(i, "itemNo") == 0
        ) {
          // A row whose itemNo is 0 gets its own row number, left-padded with spaces to width 6;
          // for example, row 3 becomes "     3".
          subData.setValue(i, "itemNo", StringLib.padl(i + "", 6, ' '));
        }
      }
    }

    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 5, overrideMethod = "ModuleChecker.checkIRevOfSaveData")
  public CheckMsg checkIRevOfSaveData(SeCurdParam param) {
    // Skipped entirely when the JSON parameters flag the save as an import check or an import
    // save.
    return param.getJsonParam().getBooleanValue("import_check") || param.getJsonParam().getBooleanValue("import_save") ? null : MacCheckerUtil.checkIRevOfSaveData(param);
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkEmail(SeSaveParam param) {
    // A single message collects the locators; it is returned only if at least one locator was
    // added.
    CheckMsg msg = CheckMsgLib.createMsg(CawError.EMAILFORMATERROR, null);

    SqlEntity entity = param.getSqlEntity();
    String email = entity.getMainData().getString(1, "email");
    if (!StringLib.isEmpty(email)) {
      String[] emailAddrArray = email.split(";");
      for (String item : emailAddrArray) {
        email = item.trim();
        if (!StringLib.isEmpty(email) && !StringLib.isValidEmailAddress(email)) {
          msg.getLocators().add(new MsgLocator("ven", "email"));
          break;
        }
      }
    }

    // An error on the main email returns at once, so vent rows are checked only when the main
    // address passes.
    if (msg.getLocators().size() > 0)
      return msg;

    SqlTable vent = entity.getData("vent");
    if (vent != null && vent.size() > 0) {
      // Each vent row adds at most one locator, because of the break, but every invalid row is
      // reported with its row number.
      for (int i = 1; i <= vent.size(); ++i) {
        String emails = vent.getString(i, "email");
        if (!StringLib.isEmpty(emails)) {
          String[] emailAddrArray = emails.split(";");
          for (String item : emailAddrArray) {
            emails = item.trim();
            if (!StringLib.isEmpty(emails) && !StringLib.isValidEmailAddress(emails)) {
              MsgLocator locator = new MsgLocator("vent", "email");
              locator.setRow(i);
              msg.getLocators().add(locator);
              break;
            }
          }
        }
      }
    }

    if (msg.getLocators().size() > 0)
      return msg;

    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public List<CheckMsg> chkValue(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable ven = entity.getMainData();
    SqlTable venacc = entity.getData("venacc");
    SqlTable venhp = entity.getData("venhp");
    SqlTable vent = entity.getData("vent");
    SqlTable venchild = entity.getData("venchild");
    List<CheckMsg> msgs = ListLib.newList();
    CheckMsg msg = null;

    // The end value is compared only when ePostCl is positive; for example, iPostCl 30 with
    // ePostCl 10 is an error, while ePostCl 0 passes.
    if (venacc.getValueNum(1, "ePostCl") > 0 && venacc.getValueNum(1, "ePostCl") < venacc.getValueNum(1, "iPostCl")) {
      msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.moreThanIPostCl"));
      msg.addLocators(new MsgLocator("venacc", "ePostCl"));
      msg.getLocators().get(0).setRow(1);
      msgs.add(msg);
    }

    //hpSetting
    if (venacc.getString(1, "method").equals("hp") && venacc.getInteger(1, "installNo") != venhp.size()) {
      // Reached when the method is "hp" and installNo does not match the number of venhp rows, for
      // example installNo 3 with 2 rows.
      msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.invalid_input"));
      msg.addLocators(new MsgLocator("venacc", "installNo"));
      msg.getLocators().get(0).setRow(1);
      msgs.add(msg);
    }

    //子公司
    if (!ven.getBoolean(1, "groupCo") && venchild.size() > 0) {
      msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
      msg.setInfo_desc(CawGlobal.getMess("core.readOnly"));
      msg.addLocators(new MsgLocator("venchild", "childCoId"));
      msgs.add(msg);
    }

    // The messages gathered so far are passed to MacCheckerUtil.chkExistDefault together with the
    // vent rows, and its result is what gets returned.
    msgs = MacCheckerUtil.chkExistDefault(msgs, vent, "vent");
    return msgs;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkHpSetting(SeCurdParam param) {
    // Only save parameters carry an entity, so any other kind of parameter passes unchecked.
    if (!(param instanceof SeSaveParam))
      return null;

    SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
    SqlTable venhp = entity.getData("venhp");
    SqlTable venacc = entity.getData("venacc");
    int total_count = 0;
    CheckMsg msg = null;

    // With the "hp" method, the venhp rows must form a valid installment plan; with any other
    // method, they are removed.
    if (venacc.getString(1, "method").equals("hp")) {
      double total_hprate = 0;
      List<MsgLocator> locators = ListLib.newList();

      int hpSize = venhp.size();


      // When hpSetting is "dayAfterInv", aInvDay must rise strictly from each row to the next. The
      // first violation returns at once and points at the later row; for example, values 30 and 30
      // flag row 2.
      boolean checkAInvDay = venacc.getString(1,"hpSetting").equals("dayAfterInv");

      for (int i = 1; i <= hpSize; i++) {

        if (checkAInvDay && i != hpSize) {
          if (venhp.getInteger(i, "aInvDay") >= venhp.getInteger(i + 1, "aInvDay")) {
            MsgLocator locator = new MsgLocator("venhp", "aInvDay");
            locator.setRow(i + 1);
            msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_core.aInvDayTooSmall"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.aInvDayTooSmall"));
            msg.getLocators().add(locator);
            return msg;
          }
        }
        double hpRate = venhp.getDouble(i, "hpRate");
        if (hpRate > 0) {
          // Only positive rates are summed and counted, with rounding to 2 decimals after each
          // addition; for example, 33.33 + 33.33 + 33.34 gives 100. Each non-positive rate adds a
          // locator instead.
          total_hprate = MathLib.round(total_hprate + hpRate, 2);
          total_count++;
        } else {
          MsgLocator locator = new MsgLocator("venhp", "hpRate");
          locator.setRow(i);
          locators.add(locator);
          continue;
        }

      }
      // The count of positive rates must equal installNo; when it does not, the locators of the
      // non-positive rows are attached to the message.
      if (total_count != entity.getData("venacc").getInteger(1, "installNo")) {
        msg = CheckMsgLib.createMsg(CoreError.HP_INSTALL_INVALID, "ce01_core.hpErrorMess3");
        msg.getLocators().addAll(locators);
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.hpErrorMess3"));
        return msg;
      }
      // The rounded total has to be exactly 100.
      if (total_hprate != 100) {
        msg = CheckMsgLib.createMsg(CoreError.HP_INVALID, "ce01_core.hpErrorMess2");
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.hpErrorMess2"));
        return msg;
      }
    } else {
      // For a method other than "hp", every installment row is deleted and installNo is reset to
      // 0.
      while (venhp.size() > 0) {
        venhp.deleteRow();
      }
      entity.getData("venacc").setValue(1, "installNo", 0);
    }

    // Reached only when the installment checks above passed; a negative periodNo or installNo is
    // then reported, with a locator for each.
    msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
    if (venacc.getInteger(1, "periodNo") < 0)
      msg.addLocators(new MsgLocator("venacc", "periodNo"));
    if (venacc.getInteger(1, "installNo") < 0)
      msg.addLocators(new MsgLocator("venacc", "installNo"));
    if (msg.getLocators().size() > 0)
      return msg;

    // An expired ven marks every one of its venchild rows inactive before the save.
    if (entity.getMainData().getBoolean(1, "expired")) {
      SqlTable venchild = entity.getData("venchild");
      for (int i = 1; i <= venchild.size(); ++i) {
        venchild.setValue(i, "inactive", true);
      }
    }

    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public List<CheckMsg> checkValid(SeSaveParam param) {
    List<CheckMsg> msgs = ListLib.newList();
    SqlEntity entity = param.getSqlEntity();
    SqlTable ven = entity.getMainData();
    // Applies only to a ven that is already stored (its id is not 0) and is not a group company.
    if (ven.getLong(1, "id") != 0 && !ven.getBoolean(1, "groupCo")) {
      //验证被选供应商是否存在在 激活的 子公司列表中
      long id = ven.getLong(1, "id");
      long groupCoId = ven.getLong(1, "groupCoId");
      // A match is an active venchild row naming this ven as child under a header other than its
      // own groupCoId; any such row produces a message without a locator.
      String sql = "select hId, childCoId from venchild where childCoId = " + id + " and hId <> " + groupCoId + " and inactive = 0 ";
      SqlTable child = CawDs.getSqlResult(sql);
      if (child != null && child.size() > 0) {
        CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.existsActiveChildCo"));
        msgs.add(msg);
      }
    }
    return msgs;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 100)
  public CheckMsg checkDeadLoop(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    // Runs at checkOrder 100 and passes the main data together with the venchild rows to
    // GroupCoTreeUtil.checkDeadLoop, returning its result.
    return GroupCoTreeUtil.checkDeadLoop("ven", entity.getMainData(), entity.getData("venchild"));
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 300)
  public void upGroupCo(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable ven = entity.getMainData();
    // Runs after the save at checkOrder 300 and calls the up_group_ven stored procedure with the
    // saved id and groupCoId.
    String sql = "call up_group_ven(" + ven.getLong(1, "id") + ", " + ven.getLong(1, "groupCoId") + ")";
    CawDs.getSqlResult(sql);
    // The tree update through GroupCoTreeUtil.runUpdateThreed is skipped when the JSON parameters
    // contain EXTDATE_RUN_CHECK.
    if (!param.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) {
      GroupCoTreeUtil.runUpdateThreed("ven", ven.getLong(1, "beId"));
    }
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101)
  public CheckMsg checkCordchatInfo(SeSaveParam param) {
    //判断是否新创建的数据，目前只有新创建的数据是没有id的
    SqlEntity entity = param.getSqlEntity();
    SqlTable ven = entity.getMainData();
    long venId = ven.getLong(1,"id");
    if(venId == 0){
      param.getJsonParam().put("isNewCreated",true);
    }else{
      // For an existing ven, loads the vent rows as stored before this save and keeps them under
      // "cordchat_vent", where sendCordchatInvite compares them with the saved rows; if there are
      // none, no key is set.
      SqlTable vent = CawDs.getResult("select * from vent where hId = " + venId);
      if(vent != null && vent.size() > 0){
        param.getJsonParam().put("cordchat_vent",vent);
      }
    }
    return null;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg sendCordchatInvite(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    String cordchatVenConfig = "";
    // The cordchat configuration stays an empty string when there is no global option row.
    SqlTable globalOption = MacUtil.getGlobalOption();
    if(globalOption != null && globalOption.size() > 0){
      cordchatVenConfig = globalOption.getValueStr(1,"cordchatVenConfig");
    }
    SqlTable vent = entity.getData("vent");
    // For a new vendor every contact is invited. Otherwise only rows that were not stored before
    // the save, which are new contacts (the save has given them their ids), get an invite.
    if(param.getJsonParam().getBooleanValue("isNewCreated")){
      for(int ve : vent){
        SqlTable tempvent  = SqlTableLib.copyRow(ve,vent);

        SqlEntity tempEntity = getTempEntity(entity,tempvent);
        CE01CordchatLib.handleSendInvite(tempEntity,cordchatVenConfig);

      }
    }else{
      List<Long> ids = new ArrayList<>();
      List<Long> storedIds = new ArrayList<>();
      SqlTable stored = (SqlTable)param.getJsonParam().get("cordchat_vent");
      // The null test in the loop condition leaves storedIds empty when no stored contacts were
      // recorded.
      for(int t = 1; stored != null && t <= stored.size(); t++){
        storedIds.add(stored.getLong(t,"id"));
      }
      // Each vent row is copied into a one-row table and wrapped by getTempEntity, so every invite
      // covers a single contact. For example, with stored ids {5, 6} and saved ids {5, 9}, contact
      // 9 is invited and 5 is added to ids.
      for(int ve : vent){
        if(!storedIds.contains(vent.getLong(ve,"id"))){
          SqlTable tempvent  = SqlTableLib.copyRow(ve,vent);
          SqlEntity tempEntity = getTempEntity(entity,tempvent);
          CE01CordchatLib.handleSendInvite(tempEntity,cordchatVenConfig);
        }else{
          // ids holds the stored contacts that are still present; in the example, it ends as {5}.
          ids.add(vent.getLong(ve,"id"));
        }
      }

      //kick off contacts saved before but no longer present
      if(param.getJsonParam().containsKey("cordchat_vent")){
        SqlTable tempt = (SqlTable)param.getJsonParam().get("cordchat_vent");
        for(int t : tempt){
          long venId = tempt.getLong(t,"id");
          if(!ids.contains(venId)){
            SqlTable tempvent = SqlTableLib.copyRow(t,tempt);
            SqlEntity tempEntity = getTempEntity(entity,tempvent);
            CE01CordchatLib.handleKickOff(tempEntity,cordchatVenConfig);
          }
        }
      }

    }

    return null;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
  public CheckMsg kickCordchatOff(SeDeleteParam param) {

    // The deleted entity is read from the "sqlEntity" key in the JSON parameters, not from a save
    // entity.
    SqlEntity entity = (SqlEntity)param.getJsonParam().get("sqlEntity");
    String cordchatVenConfig = "";
    SqlTable globalOption = MacUtil.getGlobalOption();
    if(globalOption != null && globalOption.size() > 0){
      cordchatVenConfig = globalOption.getValueStr(1,"cordchatVenConfig");
    }
    SqlTable vent = entity.getData("vent");
    // Every contact of the deleted ven gets a kick-off, each one wrapped as its own one-row
    // entity.
    for(int ve : vent){
      SqlTable tempvent = SqlTableLib.copyRow(ve,vent);
      SqlEntity tempEntity = getTempEntity(entity,tempvent);
      CE01CordchatLib.handleKickOff(tempEntity,cordchatVenConfig);
    }

    return null;
  }


  /**
   * Builds an entity with the given entity's main data and main table name whose only sub-table,
   * "vent", holds the given rows, so the cordchat calls see one ven together with the chosen
   * contacts.
   */
  private SqlEntity getTempEntity(SqlEntity entity, SqlTable vent) {
    SqlEntity calcEntity = new SqlEntity();
    calcEntity.setMainData(entity.getMainData());
    calcEntity.setMainTableName(entity.getMainTableName());
    Map<String, SqlTable> subDatas = new HashMap<>();
    subDatas.put("vent", vent);
    calcEntity.setSubDatas(subDatas);
    return calcEntity;
  }
}
