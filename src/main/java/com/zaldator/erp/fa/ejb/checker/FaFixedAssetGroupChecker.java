/*
 * Runs three before-save checks on a fixed asset group record. Each check reads row 1 of the
 * entity's main table and returns either null, which lets the save go on, or a CheckMsg whose
 * locators point at the offending "fafag" fields. validateValue rejects a residualRate outside 0
 * to 100 and rejects equal depreciation and impairment voucher suffixes. checkReadOnlyFields
 * compares the account set, account and suffix fields with the stored record once any famainfa row
 * references the group. checkAccCoaSet requires each of the six account ids to be a chacc row in
 * the group's coaSetId.
 */
package com.zaldator.erp.fa.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.message.CoreError;

import java.util.HashMap;
import java.util.Map;

public class FaFixedAssetGroupChecker {

	/**
	 * Returns at the first failure, so a record with both a bad rate and equal suffixes reports
	 * only the rate. The bounds are inclusive: 0 and 100 pass, while -1 or 100.5 fail.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg validateValue(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();

		// Created up front but returned only for the residual-rate failure; its message text is
		// empty, so the locator marks the field.
		CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");

		if (mainData.getDouble(1, "residualRate") < 0
				|| mainData.getDouble(1, "residualRate") > 100) {
			{
				validError.getLocators().add(new MsgLocator("fafag","residualRate"));
				return validError;
			}
		}

		// The two suffixes are compared as converted strings. When they match, both fields get a
		// locator so that both are flagged together.
		if(ConvertLib.toString(mainData.getValueStr(1,"depreVoucherSuffix")).equals(ConvertLib.toString(mainData.getValueStr(1,"impairVoucherSuffix")))){
			// The template's %field% and %field2% placeholders are replaced with the localized
			// labels of the two suffix fields.
			String mess = CawGlobal.getMess("ce01_core.fieldCannotEquals")
					.replace("%field%", CawGlobal.getMess("ce01_fa.depreVoucherSuffix"))
					.replace("%field2%", CawGlobal.getMess("ce01_fa.impairVoucherSuffix"));
			CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, mess);
			msg.setInfo_desc(mess);
			msg.getLocators().add(new MsgLocator("fafag", "depreVoucherSuffix"));
			msg.getLocators().add(new MsgLocator("fafag", "impairVoucherSuffix"));
			return msg;
		}
		// null tells the caller that the record passed both checks.
		return null;
	}

	/**
	 * Collects one locator per changed field instead of stopping at the first, so every edited
	 * locked field is reported in a single message.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
	public CheckMsg checkReadOnlyFields(SeSaveParam param) {

		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		// The message is built eagerly and is returned only if at least one locator is added
		// below.
		CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.cannotModifyReadOnlyFields"));
		msg.setInfo_desc(CawGlobal.getMess("ce01_core.cannotModifyReadOnlyFields"));

		// Only ids above 0 are compared with a stored version; any other id skips the lookup and
		// passes.
		long id = mainData.getLong(1, "id");

		if (id > 0) {
			SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
			// Any famainfa row whose faGroupId equals this group's id counts as use. The id is
			// concatenated as a long, so the condition is numeric.
			SqlTable famainfa = MacEJBLib.getMacSearchEJB().searchDataByCond("famainfa", " faGroupId = " + mainData.getLong(1, "id"));

			// account fields become read-only once the group is used by a fixed asset
			if (famainfa != null && famainfa.size() > 0) {
				// Loads the stored record by id under the same module as the save, which gives the
				// values as they were before this edit.
				SeReadParam readParam = new SeReadParam(param.getModule());
				readParam.setEntityId(id);
				SqlEntity oldEntity = curdEao.loadEntity(readParam);

				// If no stored record is found, nothing is compared and the save passes.
				if (oldEntity != null) {

					SqlTable oldMainTable = oldEntity.getMainData();

					// Ids are compared as primitive longs. For example, a stored faAccId of 501
					// against a submitted 502 adds a faAccId locator.
					if (oldMainTable.getLong(1, "coaSetId") != mainData.getLong(1, "coaSetId"))
						msg.getLocators().add(new MsgLocator("fafag", "coaSetId"));

					if (oldMainTable.getLong(1, "faAccId") != mainData.getLong(1, "faAccId"))
						msg.getLocators().add(new MsgLocator("fafag", "faAccId"));

					if (oldMainTable.getLong(1, "accDepreAccId") != mainData.getLong(1, "accDepreAccId"))
						msg.getLocators().add(new MsgLocator("fafag", "accDepreAccId"));

					if (oldMainTable.getLong(1, "depreExpAccId") != mainData.getLong(1, "depreExpAccId"))
						msg.getLocators().add(new MsgLocator("fafag", "depreExpAccId"));

					if (oldMainTable.getLong(1, "accImpairAccId") != mainData.getLong(1, "accImpairAccId"))
						msg.getLocators().add(new MsgLocator("fafag", "accImpairAccId"));

					if (oldMainTable.getLong(1, "impairAccId") != mainData.getLong(1, "impairAccId"))
						msg.getLocators().add(new MsgLocator("fafag", "impairAccId"));

					if (oldMainTable.getLong(1, "plDisposalAccId") != mainData.getLong(1, "plDisposalAccId"))
						msg.getLocators().add(new MsgLocator("fafag", "plDisposalAccId"));

					// Unlike the account ids, the suffixes are compared as strings through
					// StringLib.isEqual.
					if (!StringLib.isEqual(oldMainTable.getString(1, "depreVoucherSuffix"), mainData.getString(1, "depreVoucherSuffix")))
						msg.getLocators().add(new MsgLocator("fafag", "depreVoucherSuffix"));
					if (!StringLib.isEqual(oldMainTable.getString(1, "impairVoucherSuffix"), mainData.getString(1, "impairVoucherSuffix")))
						msg.getLocators().add(new MsgLocator("fafag", "impairVoucherSuffix"));
				}
			}
		}

		// An empty locator list means no locked field changed.
		if (msg.getLocators().size() > 0)
			return msg;
		else
			return null;
	}

	/**
	 * Fetches, in one query, every chacc row whose id is one of the six account ids and whose
	 * coaSetId equals the group's. It then flags each id that is not among the results.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg checkAccCoaSet(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();

		// The leading -1 keeps the IN list from starting with a comma. For example, ids 11 to 16
		// give "-1, 11, 12, 13, 14, 15, 16".
		StringBuffer accIds = new StringBuffer("-1");
		accIds.append(", " + mainData.getLong(1, "faAccId"));
		accIds.append(", " + mainData.getLong(1, "accDepreAccId"));
		accIds.append(", " + mainData.getLong(1, "depreExpAccId"));
		accIds.append(", " + mainData.getLong(1, "accImpairAccId"));
		accIds.append(", " + mainData.getLong(1, "impairAccId"));
		accIds.append(", " + mainData.getLong(1, "plDisposalAccId"));

		SqlTable account = MacEJBLib.getMacSearchEJB().searchDataByCond("chacc", " id in (" + accIds.toString() + ") and coaSetId = " + mainData.getLong(1, "coaSetId"));
		// Maps each returned account id to its row; only the presence of a key is used later.
		Map<Long, Integer> recMap = new HashMap<>();
		if (account != null && account.size() > 0) {
			for (int row : account) {
				recMap.put(account.getLong(row, "id"), row);
			}
		}
		
		CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_fa.accCoaSetValid"));
		msg.setInfo_desc(CawGlobal.getMess("ce01_fa.accCoaSetValid"));
		// An id that is missing from the result gets a locator, whether it is unknown or belongs
		// to another account set. All six ids are checked, so every bad field is flagged.
		if (!recMap.containsKey(mainData.getLong(1, "faAccId")))
			msg.getLocators().add(new MsgLocator("fafag", "faAccId"));

		if (!recMap.containsKey(mainData.getLong(1, "accDepreAccId")))
			msg.getLocators().add(new MsgLocator("fafag", "accDepreAccId"));

		if (!recMap.containsKey(mainData.getLong(1, "depreExpAccId")))
			msg.getLocators().add(new MsgLocator("fafag", "depreExpAccId"));

		if (!recMap.containsKey(mainData.getLong(1, "accImpairAccId")))
			msg.getLocators().add(new MsgLocator("fafag", "accImpairAccId"));

		if (!recMap.containsKey(mainData.getLong(1, "impairAccId")))
			msg.getLocators().add(new MsgLocator("fafag", "impairAccId"));

		if (!recMap.containsKey(mainData.getLong(1, "plDisposalAccId")))
			msg.getLocators().add(new MsgLocator("fafag", "plDisposalAccId"));

		if (msg.getLocators().size() > 0)
			return msg;
		else
			return null;

	}
}
