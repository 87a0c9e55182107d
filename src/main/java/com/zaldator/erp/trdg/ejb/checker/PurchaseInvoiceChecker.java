/*
 * Checks and adjusts a purchase invoice entity around save and delete. The entity has line rows in
 * `apt`, discounts and charges in `pidisc`, and deposits in `pidepo`. Before save, three
 * over-return rules run through `OverReturnChecker`, zero deposits are dropped, and header amounts
 * are recomputed. The due date and `pihp` data are then validated, and ASN source ids are copied
 * onto lines. `checkOrder` sequences several of these steps (10, 20, 50, 101). After a passed
 * save, PO and ASN id/lot columns are pushed to source-order records through `SourceOrderLocal`;
 * after a passed delete, those records are removed for the transaction.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.checker.bsrule.OverReturnChecker;
import com.zaldator.erp.trdg.share.interfaces.local.SourceOrderLocal;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PurchaseInvoiceChecker {

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg checkOverReturn(SeSaveParam param) {
		// The rule is built in code; bracketed names in the formula refer to the parameter names
		// registered in `paramList` below.
		BsRuleItem item = new BsRuleItem();
		item.setName("overReturn(Pi)");
		item.setChkTable("apt");
		item.setRetType("numeric");
		item.setRetValue("max");
		// Example: `curQty` 100 and `tolerance` 5 breach when approved plus unapproved returned
		// quantity exceeds 105.
		item.setFormula("[pretQtyApv] + [pretQtyNApv] > (1+[tolerance]/100) * [curQty]");
		item.setRetFormula("[pretQtyApv] + [pretQtyNApv] > (1+[tolerance]/100) * [curQty]");
		item.setMess("ce01_core.bsrule_overReturn(pi)");
		item.setErrorKey("ce01_core_103000");

		List<BsRuleParam> paramList = ListLib.newList();
		paramList.add(BsRuleCheckerUtil.bsRuleParam("curQty", "ce01_trdg.curQty", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("pretQtyApv", "ce01_trdg.retQtyApv", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("pretQtyNApv", "ce01_trdg.retQtyNApv", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("tolerance", "ce01_core.tolerance", "numeric"));

		OverReturnChecker checker = new OverReturnChecker();
		BsRuleChkResult result = checker.overReturn(item, paramList, null, param.getSqlEntity(), 0.0);
		// A null result or a true status means the rule passed.
		if (result != null && !result.isStatus()) {
			CheckMsg chkMsg = new CheckMsg();
			chkMsg.setPass(false);
			chkMsg.setInfo(CawGlobal.getMess(item.getMess()));
			chkMsg.setInfo_desc(CawGlobal.getMess(item.getMess()));
			chkMsg.setKey(item.getErrorKey());
			// The failing result is serialised to JSON on the message, so the caller receives the
			// rule's result details along with the text.
			chkMsg.setJsonStr(MacJSONUtil.objectToJson(result));
			return chkMsg;
		}
		return null;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg checkOverReturnPi(SeSaveParam param) {
		// Same formula, message and error key as `checkOverReturn` under the rule name
		// `overPiReturn`; both are registered for the same save phase.
		BsRuleItem item = new BsRuleItem();
		item.setName("overPiReturn");
		item.setChkTable("apt");
		item.setRetType("numeric");
		item.setRetValue("max");
		item.setFormula("[pretQtyApv] + [pretQtyNApv] > (1+[tolerance]/100) * [curQty]");
		item.setRetFormula("[pretQtyApv] + [pretQtyNApv] > (1+[tolerance]/100) * [curQty]");
		item.setMess("ce01_core.bsrule_overReturn(pi)");
		item.setErrorKey("ce01_core_103000");

		List<BsRuleParam> paramList = ListLib.newList();
		paramList.add(BsRuleCheckerUtil.bsRuleParam("curQty", "ce01_trdg.curQty", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("pretQtyApv", "ce01_trdg.retQtyApv", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("pretQtyNApv", "ce01_trdg.retQtyNApv", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("tolerance", "ce01_core.tolerance", "numeric"));

		OverReturnChecker checker = new OverReturnChecker();
		BsRuleChkResult result = checker.overReturn(item, paramList, null, param.getSqlEntity(), 0.0);
		if (result != null && !result.isStatus()) {
			CheckMsg chkMsg = new CheckMsg();
			chkMsg.setPass(false);
			chkMsg.setInfo(CawGlobal.getMess(item.getMess()));
			chkMsg.setInfo_desc(CawGlobal.getMess(item.getMess()));
			chkMsg.setKey(item.getErrorKey());
			chkMsg.setJsonStr(MacJSONUtil.objectToJson(result));
			return chkMsg;
		}
		return null;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg checkOverSourcePiReturnPi(SeSaveParam param) {
		BsRuleItem item = new BsRuleItem();
		item.setName("overSourcePiReturn");
		item.setChkTable("apt");
		item.setRetType("numeric");
		item.setRetValue("max");
		// `curQty` is negated, so a negative current quantity adds to the returned total. Example:
		// `anQty` 100, `curQty` -30, returned 60, `tolerance` 0 gives 90 and passes; returned 80
		// gives 110 and fails.
		item.setFormula("[curQty] * -1 + [pretQtyApv] + [pretQtyNApv] > (1+[tolerance]/100) * [anQty]");
		item.setRetFormula("[curQty] * -1 + [pretQtyApv] + [pretQtyNApv] > (1+[tolerance]/100) * [anQty]");
		item.setMess("ce01_core.bsrule_overReturn(pi)");
		item.setErrorKey("ce01_core_103000");

		List<BsRuleParam> paramList = ListLib.newList();
		paramList.add(BsRuleCheckerUtil.bsRuleParam("curQty", "ce01_trdg.curQty", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("anQty", "ce01_trdg.billedQty", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("pretQtyApv", "ce01_trdg.retQtyApv", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("pretQtyNApv", "ce01_trdg.retQtyNApv", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("tolerance", "ce01_core.tolerance", "numeric"));

		OverReturnChecker checker = new OverReturnChecker();
		BsRuleChkResult result = checker.overReturn(item, paramList, null, param.getSqlEntity(), 0.0);
		if (result != null && !result.isStatus()) {
			CheckMsg chkMsg = new CheckMsg();
			chkMsg.setPass(false);
			chkMsg.setInfo(CawGlobal.getMess(item.getMess()));
			chkMsg.setInfo_desc(CawGlobal.getMess(item.getMess()));
			chkMsg.setKey(item.getErrorKey());
			chkMsg.setJsonStr(MacJSONUtil.objectToJson(result));
			return chkMsg;
		}
		return null;
	}

	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
	public List<CheckMsg> removeEmptyAmount(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		List<CheckMsg> msgs = ListLib.newList();
		SqlTable pidepo = entity.getData("pidepo");
		// Rows are walked from last to first so deleting row `i` does not shift rows not yet
		// visited. The returned list is always empty.
		for (int i = pidepo.size(); i >= 1; i--) {
			//is pidepo amount empty?
			if (pidepo.getDouble(i, "depoAmt") == 0) {
				pidepo.deleteRow(i);
			}
		}
		return msgs;
	}

	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 10)
	public CheckMsg calNetArAmt(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		SqlTable apt = entity.getData("apt");
		SqlTable pidisc = entity.getData("pidisc");
		SqlTable pidepo = entity.getData("pidepo");

		// Every running total below is rounded to the business entity's amount decimals after each
		// addition.
		int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));
		double rate = mainData.getDouble(1, "rate");
		long curId = mainData.getLong(1, "curId");

		// Cal
		double ttlamt = 0;
		double ttlDomamt = 0;
		for (int i = 1; i <= apt.size(); i++) {
			// Lines without a product are left out. `ttlDomamt` sums the same `amt` column;
			// conversion to domestic happens later by multiplying by `rate`.
			if (apt.getLong(i, "proId") != 0L) {
				ttlamt = MathLib.round(ttlamt + apt.getDouble(i, "amt"), amtDecimal);
				ttlDomamt = MathLib.round(ttlDomamt + apt.getDouble(i, "amt"), amtDecimal);
			}
		}

		double ttlCharge = 0;
		double ttlDiscount = 0;
		double ttlDomCharge = 0;
		double ttlDomDiscount = 0;

		for (int i = 1; i <= pidisc.size(); i++) {
			if (pidisc.getLong(i, "accId") != 0) {
				// A `c_d` of "discount" is treated as a discount; any other value is treated as a
				// charge. Rows without `accId` are skipped.
				if ("discount".equals(pidisc.getString(i, "c_d"))) {
					ttlDiscount = MathLib.round(ttlDiscount + pidisc.getDouble(i, "amt"), amtDecimal);
					ttlDomDiscount = MathLib.round(ttlDomDiscount + pidisc.getDouble(i, "domAmt"), amtDecimal);
				} else {
					ttlCharge = MathLib.round(ttlCharge + pidisc.getDouble(i, "amt"), amtDecimal);
					ttlDomCharge = MathLib.round(ttlDomCharge + pidisc.getDouble(i, "domAmt"), amtDecimal);
				}
			}
		}

		double ttlDepoAmt = 0;
		double ttlDomDepoAmt = 0;
		double ttlCurDomDepoAmt = 0;
		// Deposits are summed only when `rate` is non-zero because foreign-currency deposits are
		// divided by it; with `rate` 0 all deposit totals stay 0.
		if (pidepo != null && pidepo.size() > 0 && rate != 0) {
			for (int i = 1; i <= pidepo.size(); i++) {
				if (pidepo.getLong(i, "sTranId") != 0 && pidepo.getLong(i, "curId") != 0) {
					// A deposit in the invoice currency adds `depoAmt` directly. Otherwise its
					// domestic amount is converted. Example: `domDepoAmt` 780 at `rate` 7.8 adds
					// 100.
					if (pidepo.getLong(i, "curId") == curId) {
						ttlDepoAmt = MathLib.round(ttlDepoAmt + pidepo.getDouble(i, "depoAmt"), amtDecimal);
					} else {
						ttlDepoAmt = MathLib.round(ttlDepoAmt + pidepo.getDouble(i, "domDepoAmt") / rate, amtDecimal);
					}

					ttlDomDepoAmt = MathLib.round(ttlDomDepoAmt + pidepo.getDouble(i, "domDepoAmt"), amtDecimal);
					ttlCurDomDepoAmt = MathLib.round(ttlCurDomDepoAmt + pidepo.getDouble(i, "curDomDepoAmt"), amtDecimal);
				}
			}
		}

		mainData.setValue(1, "depoAmt", ttlDepoAmt);
		// The header `domDepoAmt` takes the `curDomDepoAmt` total.
		mainData.setValue(1, "domDepoAmt", ttlCurDomDepoAmt);

		double amt = MathLib.round(ttlamt + ttlCharge - ttlDiscount - ttlDepoAmt, amtDecimal);
		double ttlCurDomAmt = MathLib.round((ttlDomamt * rate) + ttlDomCharge - ttlDomDiscount - ttlCurDomDepoAmt, amtDecimal);
		double ttlAmtInDom = MathLib.round((ttlamt + ttlCharge - ttlDiscount - ttlDepoAmt) * rate, amtDecimal);
		double domAmtDiff = MathLib.round(ttlAmtInDom - ttlCurDomAmt, amtDecimal);

		mainData.setValue(1, "amt", amt);
		mainData.setValue(1, "domAmt", ttlAmtInDom);
		mainData.setValue(1, "domAmtDiff", domAmtDiff);

		return null;
	}

	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 20)
	public CheckMsg checkDueDate(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		Date tDate = (Date) mainData.getObject(1, "tDate");
		Date cpDate = (Date) mainData.getObject(1, "cpDate");

		// A due date before `tDate` fails; the same date passes.
		if (cpDate.compareTo(tDate) < 0) {
			CheckMsg errorMsg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_core.dueDateInvalid"));
			errorMsg.setInfo_desc(CawGlobal.getMess("ce01_core.dueDateInvalid"));
			return errorMsg;
		}
		return null;
	}

	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 50)
	public List<CheckMsg> checkHpInfo(SeSaveParam param) {
		// Delegates to the shared helper with table `pihp` and a false flag.
		return MacCheckerUtil.checkHpInfo(param, "pihp", false);
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101)
	public CheckMsg resetNotice( //1. reset the ASN id & lot columns
			SeSaveParam param) {
		SqlTable footer = param.getSqlEntity().getData("apt");
		for (Iterator iterator = footer.iterator(); iterator.hasNext();) {
			// The iterator yields record numbers, which are used as row indexes.
			int rec = (Integer) iterator.next();
			//when the source type is ASN, then set the id & lot columns with value
			if ("asi".equals(footer.getValueStr(rec, "sourceType"))) {
				footer.setValue(rec, "asnId", footer.getValue(rec, "sourceId"));
				footer.setValue(rec, "asnLot", footer.getValue(rec, "sourceLot"));
			}
		}
		return null;
	}

	@EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 101)
	public CheckMsg upAsnPoId( //update the PO & ASN id & lot columns
			SeSaveParam param) {
		// Source records are updated only when the save passed.
		if (!param.isPass()) {
			return null;
		}

		Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
		Long tranId = param.getSqlEntity().getMainData().getLong(1, "id");
		String tranType = param.getModule();

		SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
		if (sourceOrderEJB == null) {
			return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
		}

		SqlTable footer = param.getSqlEntity().getData("apt");
		// The same lines are sent twice: once with the PO columns for the PO record update, and
		// once with the ASN columns for the ASN record update.
		sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, //update PO id & lot for porecord table
				"poId", "poLot", "upporecord_multi");

		sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId,//update ASN id & lot for asirecord table
				"asnId", "asnLot", "upasirecord_multi");

		return null;
	}

	@EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE, checkOrder = 101)
	public CheckMsg deleteSourceRecord( //delete the record of this tran in porecord & asirecord
			SeDeleteParam param) {
		// Runs after delete and does nothing when the delete did not pass.
		if (param == null || !param.isPass()) {
			return null;
		}

		String tranType = param.getModule();
		Long tranId = param.getEntityId();

		// Without a module name or a positive entity id there is no transaction to match, so no
		// record is deleted.
		if (tranType.isEmpty() || tranId <= 0) {//skip deleting the record when did not provide tranType or tranId
			return null;
		}

		SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
		if (sourceOrderEJB == null) {
			return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
		}

		//delete porecord & asirecord under tran_type & tran_id
		sourceOrderEJB.deleteSourceOrderRecord("porecord", tranType, tranId);

		// Both the PO and ASN record tables are cleared for this transaction type and id.
		sourceOrderEJB.deleteSourceOrderRecord("asirecord", tranType, tranId);

		return null;
	}

}
