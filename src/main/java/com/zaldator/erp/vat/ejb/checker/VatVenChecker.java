/*
 * Validates and tidies a vendor's tax-setting rows before a save, using three annotated checks.
 * checkRequiredField removes blank ventaxsetting rows and any ventaxcond rows left unlinked. It
 * then reports missing vatBeId, taxCodeId and effDate in stages, and returns at the first stage
 * that finds errors. checkDuplicated reports repeated keys, and resetValue sorts the rows and
 * derives expDate and itemNo for each. Error locators name the "ventaxsetting" table on import
 * calls and "v_taxsetting" otherwise.
 */
package com.zaldator.erp.vat.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.erp.vat.share.util.VatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VatVenChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
  public CheckMsg checkRequiredField(SeSaveParam param) {

    CheckMsg msg = null;
    SqlTable mainTable = param.getSqlEntity().getMainData();
    SqlTable ventaxsetting = param.getSqlEntity().getData("ventaxsetting");
    List<String> fKeys = new ArrayList<>();
    // Rows are 1-based, and the loop runs backwards so that deleteRow does not shift rows still to
    // be visited. A row is dropped only when effDate is empty and both ids are zero, so a row with
    // just a taxCodeId set is kept.
    for (int i = ventaxsetting.size(); i > 0; i--) {
      if (DateLib.isEmptyDate((Date) ventaxsetting.getObject(i, "effDate")) &&
          ventaxsetting.getLong(i, "vatBeId") == 0 &&
          ventaxsetting.getLong(i, "taxCodeId") == 0) {
        ventaxsetting.deleteRow(i);
      } else {
        // The footerKeys of kept rows link them to their ventaxcond rows below.
        fKeys.add(ventaxsetting.getString(i, "footerKey"));
      }
    }
    SqlTable ventaxcond = param.getSqlEntity().getData("ventaxcond");
    for (int i = ventaxcond.size(); i > 0; i--) {
      // This deletes condition rows whose setting row was just removed or never existed.
      if (!fKeys.contains(ventaxcond.getString(i, "footerKey"))) {
        ventaxcond.deleteRow(i);
      }
    }

    // In this mode every row needs its own vatBeId. All such rows go into one message, with one
    // locator per row.
    if (!VatUtil.isBESeparate(param.getModule())) {
      for (int i : ventaxsetting) {
        if (ventaxsetting.getLong(i, "vatBeId") == 0) {
          if (msg == null) {
            msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
          }
          // A call counts as an import when import_check or import_save is present and true. A
          // missing key counts as false.
          if ((param.getJsonParam().containsKey("import_check")  && param.getJsonParam().getBooleanValue("import_check")) ||
              (param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save"))) {
            MsgLocator locator = new MsgLocator("ventaxsetting", "vatBeId");
            locator.setId(param.getEntityId());
            locator.setRow(i);
            msg.getLocators().add(locator);
          } else {
            MsgLocator locator = new MsgLocator("v_taxsetting", "vatBeId");
            locator.setTableMess("ce01_vat.venTaxSetting");
            locator.setId(param.getEntityId());
            locator.setRow(i);
            msg.getLocators().add(locator);
          }
        }
      }
    }

    // Returning here means tax codes and dates are checked only once every vatBeId is set.
    if (msg != null) {
      return msg;
    }

    if (VatUtil.isBESeparate(param.getModule())) {
      // Here the tax-code rule depends on the beId in row 1 of the main table. The empty branch
      // skips the check.
      if (!VatUtil.isRequireTaxCode(mainTable.getLong(1, "beId")) || ventaxsetting == null || ventaxsetting.size() <= 0) {
      } else {
        for (int i : ventaxsetting) {
          if (ventaxsetting.getLong(i, "taxCodeId") == 0) {
            if (msg == null) {
              msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
            }
            if ((param.getJsonParam().containsKey("import_check") && param.getJsonParam().getBooleanValue("import_check")) ||
                (param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save"))) {
              MsgLocator locator = new MsgLocator("ventaxsetting", "taxCodeId");
              locator.setId(param.getEntityId());
              locator.setRow(i);
              msg.getLocators().add(locator);
            } else {
              MsgLocator locator = new MsgLocator("v_taxsetting", "taxCodeId");
              locator.setTableMess("ce01_vat.venTaxSetting");
              locator.setId(param.getEntityId());
              locator.setRow(i);
              msg.getLocators().add(locator);
            }
          }
        }
      }
    } else {
      if (ventaxsetting == null || ventaxsetting.size() <= 0) {
      } else {
        for (int i : ventaxsetting) {
          // Otherwise each row's own vatBeId decides whether it needs a tax code. A row is flagged
          // only when one is required and taxCodeId is zero.
          if (!VatUtil.isRequireTaxCode(ventaxsetting.getLong(i, "vatBeId")) || ventaxsetting.getLong(i, "taxCodeId") != 0) {
          } else {
            if (msg == null) {
              msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
            }
            if ((param.getJsonParam().containsKey("import_check") && param.getJsonParam().getBooleanValue("import_check")) ||
                (param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save"))) {
              MsgLocator locator = new MsgLocator("ventaxsetting", "taxCodeId");
              locator.setId(param.getEntityId());
              locator.setRow(i);
              msg.getLocators().add(locator);
            } else {
              MsgLocator locator = new MsgLocator("v_taxsetting", "taxCodeId");
              locator.setTableMess("ce01_vat.venTaxSetting");
              locator.setId(param.getEntityId());
              locator.setRow(i);
              msg.getLocators().add(locator);
            }
          }
        }
      }
    }

    if (msg != null) {
      return msg;
    }

    // This is the last stage: every remaining row needs an effDate.
    for (int i : ventaxsetting) {
      if (DateLib.isEmptyDate((Date) ventaxsetting.getObject(i, "effDate"))) {
        if (msg == null) {
          msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
        }
        if ((param.getJsonParam().containsKey("import_check") && param.getJsonParam().getBooleanValue("import_check")) ||
            (param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save"))) {
          MsgLocator locator = new MsgLocator("ventaxsetting", "effDate");
          locator.setId(param.getEntityId());
          locator.setRow(i);
          msg.getLocators().add(locator);
        }
        else {
          MsgLocator locator = new MsgLocator("v_taxsetting", "effDate");
          locator.setTableMess("ce01_vat.venTaxSetting");
          locator.setId(param.getEntityId());
          locator.setRow(i);
          msg.getLocators().add(locator);
        }
      }
    }

    // A null result means every stage passed.
    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkDuplicated(SeCurdParam param) {
    // Only a save param carries the entity rows, so other params pass.
    if (!(param instanceof SeSaveParam))
      return null;

    boolean chkImport = (param.getJsonParam().containsKey("import_check") && param.getJsonParam().getBooleanValue("import_check")) ||
        (param.getJsonParam().containsKey("import_save") && param.getJsonParam().getBooleanValue("import_save"));

    SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
    CheckMsg msg = null;
    SqlTable ventaxsetting = entity.getData("ventaxsetting");
    if (ventaxsetting != null && ventaxsetting.size() > 0) {
      // When rows carry their own business entity, the duplicate key is vatBeId plus effDate.
      // Otherwise only effDate must be unique.
      if (!VatUtil.isBESeparate(param.getModule())) {
        msg = ModuleCheckerUtil.checkDupTableField(
            param.getModuleInfo(),
            ventaxsetting,
            "ventaxsetting",
            "vatBeId,effDate");
        // On a non-import call the locators are moved to the v_taxsetting table used by the form.
        if (msg != null && !chkImport) {
          for (MsgLocator l : msg.getLocators()) {
            l.setTableName("v_taxsetting");
            l.setTableMess("ce01_vat.venTaxSetting");
          }
        }
      } else {
        msg = ModuleCheckerUtil.checkDupTableField(
            param.getModuleInfo(),
            ventaxsetting,
            "ventaxsetting",
            "effDate");
        if (msg != null && !chkImport) {
          for (MsgLocator l : msg.getLocators()) {
            l.setTableName("v_taxsetting");
            l.setTableMess("ce01_vat.venTaxSetting");
          }
        }
      }
    }
    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 30)
  public CheckMsg resetValue(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable ventaxsetting = entity.getData("ventaxsetting");
    List<SortField> sortFields = new ArrayList<>();
    {
      SortField sortField = new SortField();
      sortField.setFieldName("vatBeId");
      sortField.setAscending(true);
      sortFields.add(sortField);
    }
    {
      SortField sortField = new SortField();
      sortField.setFieldName("effDate");
      sortField.setAscending(false);
      sortFields.add(sortField);
    }
    // Sorting by vatBeId ascending, then effDate descending, puts each business entity's newest
    // row first, which the expiry loop below relies on.
    SqlTableLib.sort(sortFields, ventaxsetting);

    long tempBeId = 0l;
    Date tempDate = DateLib.toEndTime(DateLib.getMaxDate());
    // Example: one vatBeId with effDates D3 > D2 > D1. The D3 row expires at the end of the max
    // date, D2 at the end of the day before D3, and D1 at the end of the day before D2. A new
    // vatBeId restarts at the max date.
    for (int i = 1; i <= ventaxsetting.size(); i++) {
      if (tempBeId != ventaxsetting.getLong(i, "vatBeId")) {
        tempBeId = ventaxsetting.getLong(i, "vatBeId");
        tempDate = DateLib.toEndTime(DateLib.getMaxDate());
      }

      ventaxsetting.setValue(i, "expDate", tempDate);
      // This sets the expiry for the next, older row of the same business entity.
      tempDate = DateLib.toEndTime(DateLib.dateAdd((Date) ventaxsetting.getValue(i, "effDate"), -1, "day"));
      // itemNo comes from the row's position after sorting, padded with StringLib.padl to width 6
      // with spaces.
      ventaxsetting.setValue(i, "itemNo", StringLib.padl(i + "", 6, ' '));
    }
    // This check only rewrites rows and never reports an error.
    return null;
  }
}
