/*
 * Three before-save hooks for a report whose acrepcnt detail rows and acrepcnacct account rows are
 * linked by footerKey. checkEntityValue refreshes group field positions when the extension check
 * applies or the save is a batch update. updateEntityData copies coaSetId and alignment down to
 * the detail rows and deletes account rows whose footerKey matches no detail row. checkData
 * (checkOrder 10) reports detail rows that have a footerKey but no account rows, and detail rows
 * that share a groupFieldId.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.ExtDataChecker;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.AcRepUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;

public class AcrepcnChecker {

	/**
	 * Update the position list of the detail rows' group fields.
	 *
	 * @param param
	 * @return List<CheckMsg>
	 */
	@EntityCheck(range = CheckRange.BEFORE,type = CheckType.SAVE)
	public List<CheckMsg> checkEntityValue(SeSaveParam param) {
		if (ExtDataChecker.runExtCheck(param) || ExtDataChecker.isBatchUpdate(param)) {
			SqlEntity entity = param.getSqlEntity();
			SqlTable acrepcnt = entity.getData("acrepcnt");
			AcRepUtil.updateCnUdfPositionList(acrepcnt);
		}
		return null;
	}

	/**
	 * Lock coaSetId, set alignment for single column and remove account rows without a matching footerKey
	 * @param param
	 * @return List<CheckMsg>
	 */
	@EntityCheck(range = CheckRange.BEFORE,type = CheckType.SAVE)
	public List<CheckMsg> updateEntityData(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable acmainrepcn = entity.getMainData();
		SqlTable acrepcnt = entity.getData("acrepcnt");
		// singleColumn is true only when columnType is exactly "left"; in that case every detail
		// row's alignment is forced to left.
		boolean singleColumn = acmainrepcn.getValueStr(1,"columnType").equals("left");
		long coaSetId = entity.getMainData().getLong(1, "coaSetId");
		for (int i : acrepcnt) {
			acrepcnt.setValue(i, "coaSetId", coaSetId);
			if(singleColumn)
				acrepcnt.setValue(i, "alignment", "left");
		}
		// Indexes the detail rows by footerKey. The code treats a seek result of 0 or less as "no
		// row with this key".
		TableStaticIndexAdapter acrepcntIndex = MacUtil.getStaticIndex(acrepcnt
				, new String[]{"footerKey"});
		SqlTable acrepcnacct = entity.getData("acrepcnacct");
		// The delete adapter removes each acrepcnacct row for which condition() returns true. Here
		// that is every row whose footerKey has no detail row, with src and srcRow naming the row
		// under test.
		new TableDeleteAdapter(acrepcnacct) {
			@Override
			public boolean condition() {

				return acrepcntIndex.seek(src.getValueStr(srcRow
						, "footerKey")) <= 0;
			}
		}.action();


		return null;
	}

	/**
	 * 行数据check，不能重复
	 *
	 * @param param SeSaveParam
	 * @return Error Msg
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
	public CheckMsg checkData(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		String groupField = entity.getMainData().getValueStr(1, "groupField");
		// groupFieldMess is a message key. It is resolved through getMess to name the group field
		// inside the duplicate message.
		String groupFieldMess = AcRepUtil.getCnGroupFieldMess(groupField);

		SqlTable acrepcnt = entity.getData("acrepcnt");
		SqlTable acrepcnacct = entity.getData("acrepcnacct");

		TableStaticIndexAdapter acrepcnacctIndex = MacUtil.getStaticIndex(acrepcnacct
				, new String[]{"footerKey"});

		// Both error messages are built before the scan and collect locators during it. Each is
		// returned only if it gathered at least one locator.
		String mess = CawGlobal.getMess("ce01_core.emptyInput") + CawGlobal.getMess("ce01_ac.accCode");
		CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID
				, mess);

		CheckMsg dupMsg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID
				, CawGlobal.getMess("ce01_core.duplicated_key").replaceAll("%dupMess%", CawGlobal.getMess(groupFieldMess)));

		for (int i : acrepcnt) {
			String footerKey = acrepcnt.getValueStr(i, "footerKey");
			// An empty footerKey is exempt. Any other key must have at least one matching account
			// row, or the row's formula button is flagged.
			if(!footerKey.isEmpty() && acrepcnacctIndex.seek(footerKey) <= 0) {
				MsgLocator locator = new MsgLocator("acrepcnt","formulaBtn");
				locator.setColMess("core.formula");
				locator.setRow(i);
				msg.getLocators().add(locator);
			}
			long groupFieldId = acrepcnt.getLong(i, "groupFieldId");

			// Compares each row only with the rows after it, so every duplicate pair is flagged
			// once with both rows located. If rows 1, 2 and 3 share a groupFieldId, the pairs
			// (1,2), (1,3) and (2,3) add six locators. A groupFieldId of 0 is compared like any
			// other value.
			for (int j = i + 1; j <= acrepcnt.size(); j++) {
				if(groupFieldId == acrepcnt.getLong(j, "groupFieldId")) {
					MsgLocator locator = new MsgLocator("acrepcnt","groupFieldId");
					locator.setRow(i);
					dupMsg.getLocators().add(locator);
					locator = new MsgLocator("acrepcnt","groupFieldId");
					locator.setRow(j);
					dupMsg.getLocators().add(locator);
				}
			}
		}

		// Missing-account errors take precedence. Duplicate groupFieldId errors are returned only
		// when every footerKey has account rows.
		if(msg.getLocators().size() > 0)
			return msg;

		// groupFieldId 不能重复
		if (dupMsg.getLocators().size() > 0)
			return dupMsg;

		return null;
	}
}
