/*
 * Runs before a sales order is saved, recomputing and checking its header from the "sot" lines,
 * the "sodisc" charge and discount rows and the "sopaym" payment rows. calAmt writes the header
 * amt, and validateValue later compares the deposit against it, so the deposit rule depends on
 * calAmt having run first. Each method returns null to pass or a CheckMsg to fail, and several
 * also correct fields in place on the entity being saved.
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
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;

public class SalesOrderChecker {

	/**
	 * Each line amount is rounded to the business entity's amount decimals, charges are added,
	 * discounts are subtracted and the sum is rounded again. For example, lines of 100 and 50 with
	 * a 20 charge and a 200 discount give -30, which zeroes the deposit fields and stores -30 as
	 * amt.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
	public CheckMsg calAmt(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		SqlTable sot = entity.getData("sot");
		double totalamt = 0, ttlCharge = 0, ttlDiscount = 0;

		int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));
		// Tables are indexed from row 1 to size, here and in every loop below.
		for (int i = 1; i <= sot.size(); i++) {
			totalamt += MathLib.round(sot.getDouble(i, "amt"), amtDecimal);
		}
		// calculate the charge / discount 'total' amount
		// and reset the deposit fields when the total is negative
		SqlTable sodisc = entity.getData("sodisc");
		for (int i = 1; i <= sodisc.size(); i++) {
			// Rows without an account are ignored, and any c_d other than "charge", including
			// null, counts as a discount.
			if (sodisc.getLong(i, "accId") != 0) {
				if ("charge".equals(sodisc.getString(i, "c_d")))
					ttlCharge += sodisc.getDouble(i, "amt");
				else
					ttlDiscount += sodisc.getDouble(i, "amt");
			}
		}

		totalamt = MathLib.round(totalamt + ttlCharge - ttlDiscount, amtDecimal);
		if (totalamt < 0) {
			mainData.setValue(1, "deposit", 0);
			mainData.setValue(1, "depoRate", 0);
		}
		mainData.setValue(1, "amt", totalamt);
		return null;
	}

	/**
	 * Returns at the first failing rule, so once one fails, the later rules and line defaults are
	 * not applied.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 90)
	public CheckMsg validateValue(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		SqlTable sot = entity.getData("sot");
		String tableName = entity.getMainTableName();
		Date tDate = (Date) mainData.getValue(1, "tDate");
		// A delivery date earlier than the transaction date is raised to it rather than rejected.
		if (((Date) mainData.getValue(1, "dDate")).compareTo(tDate) < 0)
			mainData.setValue(1, "dDate", tDate);

		if (mainData.getDouble(1, "deporate") < 0 || mainData.getDouble(1, "deporate") > 100) {
			// The message text is the column's data dictionary label, so the user sees which field
			// is out of range.
			CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID,
					CawGlobal.getMess(CawGlobal.getDDTable(tableName).getColumn().get("deporate").getMess()));
			msg.setInfo_desc(CawGlobal.getMess(CawGlobal.getDDTable(tableName).getColumn().get("deporate").getMess()));
			return msg;
		} else {
			// deposit must >=0 and <= amt
			double deposit = mainData.getDouble(1, "deposit");
			if (deposit < 0) {
				CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID,
						CawGlobal.getMess(CawGlobal.getDDTable(tableName).getColumn().get("deposit").getMess()));
				msg.setInfo_desc(
						CawGlobal.getMess(CawGlobal.getDDTable(tableName).getColumn().get("deposit").getMess()));
				return msg;
			}

			// amt is the header total that calAmt stored; a deposit of 0 always passes.
			if (deposit > 0 && deposit > mainData.getDouble(1, "amt")) {
				CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID,
						CawGlobal.getMess("ce01_trdg.depoLargerThanAmt"));
				msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.depoLargerThanAmt"));
				return msg;
			}

			for (int i = 1; i <= sot.size(); i++) {
				if (sot.getDouble(i, "disc") < 0 || sot.getDouble(i, "disc") > 100) {
					CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID,
							CawGlobal.getMess(CawGlobal.getDDTable("sot").getColumn().get("disc").getMess()));
					msg.setInfo_desc(
							CawGlobal.getMess(CawGlobal.getDDTable("sot").getColumn().get("disc").getMess()));
					return msg;
				}

				if (((Date) sot.getValue(i, "dDate")).compareTo(tDate) < 0)
					sot.setValue(i, "dDate", tDate);

				// Runs after the dDate clamp above, so an empty customer date copies the already
				// corrected line date.
				if (DateLib.isEmptyDate((Date) sot.getValue(i, "cusDDate")))
					sot.setValue(i, "cusDDate", sot.getValue(i, "dDate"));
			}
		}
		return null;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg checkDupPhoto(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable sophoto = entity.getData("sophoto");
		return ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), sophoto, "sophoto", "footerKey, photoId");
	}

	/**
	 * Each payment row's domestic amount is amt times the header rate, rounded to 2 decimals; for
	 * example, 100 at rate 7.8 gives 780.0. Rows with slmId 0 keep whatever domAmt they had.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 75)
	public CheckMsg calSopaymDomAmt(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		SqlTable sopaym = entity.getData("sopaym");

		// The payment table may be absent or empty, and then there is nothing to convert.
		if (sopaym == null || sopaym.size() <= 0)
			return null;

		for (int i = 1; i <= sopaym.size(); i++) {
			if (sopaym.getLong(i, "slmId") == 0)
				continue;

			sopaym.setValue(i, "domAmt", MathLib.round(sopaym.getDouble(i, "amt") * mainData.getDouble(1, "rate"), 2));
		}
		return null;
	}
}
