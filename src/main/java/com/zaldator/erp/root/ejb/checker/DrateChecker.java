/*
 * Validates and normalizes exchange-rate records and their dated rate lines ("curt") before they
 * are saved. The checkers reject a second rate for the same currency pair, require average and
 * closing rates on dated lines, and, for imports, guard the fixed self-rate of a currency against
 * itself. They also rewrite the lines so that each gets a contiguous end date, an item number and
 * an opening rate.
 */
package com.zaldator.erp.root.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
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
import com.zaldator.core.share.server.CawGlobal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DrateChecker {
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkDuplicated(SeCurdParam param) {
    if (!(param instanceof SeSaveParam)) {
      return null;
    }
    SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
    CheckMsg msg = null;
    SqlTable drate  = entity.getMainData();
    // The record's own id is excluded from the search, so saving an existing rate again does not
    // count as a duplicate of itself.
    long id = drate.getLong(1, "id");
    long curId = drate.getLong(1, "curId");
    long domCurId = drate.getLong(1, "domCurId");
	SqlTable dupDrate = CawDs.getResult("select 1 from drate where curId = " + curId + " and domCurId = "
			+ domCurId + " and id <> " + id + ";");
    if (dupDrate != null && dupDrate.size() > 0) {
      msg = CheckMsgLib.createMsg(CawError.DUP_TABLE_FIELD, "ce01_root.dupDrate");
      msg.setInfo_desc(CawGlobal.getMess("ce01_root.dupDrate"));
      return msg;
    }


    SqlTable curt = entity.getData("curt");
    if (curt != null && curt.size() > 0) {
      // Once the currency pair is unique, the lines are checked for repeated "startDate" values.
      return ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), curt,"curt", "startDate");
    }
    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 30)
  public CheckMsg resetValue(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable curt  = entity.getData("curt");

    List<SortField> sortFields = new ArrayList<>();
    SortField sortField = new SortField();
    sortField.setFieldName("startDate");
    sortField.setAscending(false);
    sortFields.add(sortField);
    SqlTableLib.sort(sortFields, curt);

    Date tempDate = DateLib.toEndTime(DateLib.getMaxDate());
    for (int i = 1; i <= curt.size(); i++) {
      curt.setValue(i, "endDate", tempDate);
      tempDate = DateLib.toEndTime(DateLib.dateAdd((Date) curt.getValue(i, "startDate"), -1, "day"));
      curt.setValue(i, "itemNo", StringLib.padl(i+"", 6, ' '));
    }

    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg assignOpenRate(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();

    SqlTable curt = entity.getData("curt");
    if(curt != null && curt.size() > 0) {
      for(int i=1; i<=curt.size(); i++) {
        curt.setValue(i, "openRate", curt.getValue(i, "avgRate"));
      }
    }
    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 20, actionBreaker = true)
  public CheckMsg checkEmpty(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable curt = entity.getData("curt");

    CheckMsg msg = null;
    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
    for(int i=1; i<= curt.size(); i++) {
    	double avgRate = curt.getDouble(i, "avgRate");
    	double closeRate = curt.getDouble(i, "closeRate");
    	Date startDate = (Date) curt.getObject(i, "startDate");

    	if(!DateLib.isEmptyDate(startDate)) {
	      if(avgRate == 0) {
	          MsgLocator locator = new MsgLocator("curt", "avgRate");
	          locator.setRow(i);
	          msg.getLocators().add(locator);
	      }

	      if(closeRate == 0) {
	          MsgLocator locator = new MsgLocator("curt", "closeRate");
	          locator.setRow(i);
	          msg.getLocators().add(locator);
	      }
    	}
    }

    if(msg.getLocators().size() > 0) {
      return msg;
    }
    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 40)
  public CheckMsg checkImportData(SeSaveParam param) {
    // Applies only to data arriving through an import check or an import save; normal edits pass
    // straight through.
    if(!param.getJsonParam().getBooleanValue("import_check") && !param.getJsonParam().getBooleanValue("import_save")) {
        return null;
    }
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    SqlTable curt = entity.getData("curt");
    // A currency quoted against itself (a non-zero curId equal to domCurId) may only carry exactly
    // one line with average and closing rates of 1 and the fixed start date built below. Any extra
    // line, other rate or other date rejects the import.
    if(curt != null && mainData.getLong(1, "curId") == mainData.getLong(1, "domCurId") && mainData.getLong(1, "curId") != 0) {
      boolean isModify = false;
      if(curt.size() != 1) {
        isModify = true;
      } else if(curt.getDouble(1, "avgRate") != 1 || curt.getDouble(1, "closeRate") != 1 || !DateLib.isEqualsDate(DateLib.createDateWithFormat("19800101", "yyyyMMdd"), (java.util.Date)curt.getValue(1, "startDate"))) {
        isModify = true;
      }
      if(isModify) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_root.errModifyDrate"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_root.errModifyDrate"));
        return msg;
      }
    }
    return null;
  }
}
