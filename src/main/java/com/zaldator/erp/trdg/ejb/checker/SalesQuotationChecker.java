/*
 * Runs before a sales quotation is saved. calAmt totals the "qut" lines and the "qudisc" charges
 * and discounts into the header, and checkExpiryDate rejects an expiry earlier than the
 * transaction date. checkDupPhoto checks the "quphoto" rows for repeated footerKey and photoId
 * pairs, and validateValue defaults the expiry and checks line discounts. Failures come back as
 * CheckMsg objects whose locators point at the offending table, column and row.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;
import java.util.List;

public class SalesQuotationChecker {

	/**
	 * Each line's CIF amount is cifUp times qty less its percentage discount, rounded per line;
	 * for example, cifUp 10, qty 3 and disc 20 give 24. The qudisc charges and discounts change
	 * only amt, not ttlCfCifAmt.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
	public CheckMsg calAmt(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		SqlTable qut = entity.getData("qut");
		double totalamt = 0, ttlCharge = 0, ttlDiscount = 0;
		double ttlCfCifAmt = 0;

		int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));
		for (int i = 1; i <= qut.size(); i++) {
			totalamt += MathLib.round(qut.getDouble(i, "amt"), amtDecimal);
			ttlCfCifAmt += MathLib.round(qut.getDouble(i, "cifUp") * qut.getDouble(i, "qty")
					* (1 - qut.getDouble(i, "disc") / 100), amtDecimal);
		}
		// calculate the charge / discount 'total' amount
		SqlTable qudisc = entity.getData("qudisc");
		for (int i = 1; i <= qudisc.size(); i++) {
			// Rows with accId 0 are skipped, and any c_d other than "charge" is summed as a
			// discount.
			if (qudisc.getLong(i, "accId") != 0) {
				if (qudisc.getString(i, "c_d").equals("charge"))
					ttlCharge += qudisc.getDouble(i, "amt");
				else
					ttlDiscount += qudisc.getDouble(i, "amt");
			}
		}

		totalamt = MathLib.round(totalamt + ttlCharge - ttlDiscount, amtDecimal);
		mainData.setValue(1, "amt", totalamt);
		mainData.setValue(1, "ttlCfCifAmt", ttlCfCifAmt);
		return null;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg checkExpiryDate(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		// An empty expiry date (null or the empty date) is no expiry.
		if (!DateLib.isEmptyDate((Date) mainData.getObject(1, "expDate")) && ((Date) mainData.getObject(1, "expDate")).compareTo((Date) mainData.getObject(1, "tDate")) < 0) {
			CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE,
					CawGlobal.getMess("ce01_core.invalid_input"));
			msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.expDateInvalid"));
			MsgLocator locator = new MsgLocator(entity.getMainTableName(), "expDate");
			locator.setRow(1);
			msg.getLocators().add(locator);
			return msg;
		}
		return null;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg checkDupPhoto(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable pophoto = entity.getData("quphoto");
		return ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), pophoto, "quphoto",
				"footerKey, photoId");
	}

	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
	public List<CheckMsg> validateValue(SeSaveParam param) {

		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		String footerName = "qut";
		SqlTable footer = entity.getData(footerName);
		// Cloned so the expiry default gets its own Date object rather than sharing the header's
		// tDate instance.
		Date tDate = (Date) ((Date) mainData.getValue(1, "tDate")).clone();

		// Set the default expDate as the same as the tDate.
		if (mainData.getValue(1, "expDate") == null || mainData.getValue(1, "expDate").equals(DateLib.getEmptyTime())) {
			mainData.setValue(1, "expDate", tDate);
		}
		List<CheckMsg> msgs = ListLib.newList();
		// One message gathers a locator for every line whose discount falls outside 0 to 100, so
		// all bad rows are reported at once. It is added only if it holds at least one locator,
		// and an empty list means pass.
		CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");

		for (int i = 1; i <= footer.size(); i++) {
			if (footer.getDouble(i, "disc") < 0 || footer.getDouble(i, "disc") > 100) {
				MsgLocator locator = new MsgLocator(footerName, "disc");
				locator.setRow(i);
				validError.getLocators().add(locator);
			}
		}
		if (validError.getLocators().size() > 0) {
			msgs.add(validError);
		}

		return msgs;
	}
}
