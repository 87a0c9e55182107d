/*
 * Validates a report currency record before save, working on the first main-table row. When the
 * report currency equals the domestic currency, it clears the account, resets the date range to
 * empty and maximum, and empties acrepextrate. Otherwise it requires accId. In both cases it then
 * deletes rate rows whose two rates are zero, and returns the collected messages, which is an
 * empty list when the record is valid.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;

import java.util.List;

public class AcrepextChecker {
	/**
	 * 报表货币与本位币相同时清空会计科目、日期及汇率，否则会计科目必填
	 * 
	 * @param param
	 * @return 错误信息 CheckMsg
	 */
	@EntityCheck(range = CheckRange.BEFORE,type = CheckType.SAVE)
	public List<CheckMsg> validateValue(SeSaveParam param) {
		List<CheckMsg> msgs = ListLib.newList();
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		String mainTable = entity.getMainTableName();
		// repCurId is read as a long and held as a double. The comparison with domCurId widens the
		// long and stays exact for ids below 2^53.
		double repCurId = mainData.getLong(1, "repCurId");
		long domCurId = mainData.getLong(1, "domCurId");

		if(repCurId == domCurId){
			mainData.setValue(1,"accId",0L);
			mainData.setValue(1,"sDate", DateLib.getEmptyTime());
			mainData.setValue(1,"eDate", DateLib.getMaxDate());
			// Once acrepextrate is cleared, the delete pass below has no rows to examine.
			entity.getData("acrepextrate").clear();
		}
		else if(mainData.getLong(1, "accId") == 0){
			// The message text is empty; the locator on accId marks the missing field.
			CheckMsg msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");

            MsgLocator locator = new MsgLocator(mainTable, "accId");
            msg.getLocators().add(locator);
			msgs.add(msg);
		}
		SqlTable acrepextrate = entity.getData("acrepextrate");
		new TableDeleteAdapter(acrepextrate) {
			@Override
			public boolean condition() {
				// A rate row is dropped only when rate1 and rate2 are both exactly zero; a row
				// with either rate non-zero is kept.
				return acrepextrate.getDouble(srcRow,"rate1") == 0 && acrepextrate.getDouble(srcRow,"rate2") == 0;
			}
		}.action();

		return msgs;
	}



}
