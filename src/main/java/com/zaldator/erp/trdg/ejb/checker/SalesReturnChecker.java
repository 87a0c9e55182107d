/*
 * Runs around saving and deleting a sales return whose lines sit in "srett". Before save, two
 * over-return rules limit the returned quantities, and resetNotice copies source references into
 * asnId and asnLot. After a successful save, upAsnSoId passes those fields and the soId fields to
 * the source order service. After a successful delete, deleteSourceRecord removes the link records
 * for the transaction, so upAsnSoId relies on resetNotice having filled asnId first.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.ejb.checker.bsrule.OverReturnChecker;
import com.zaldator.erp.trdg.share.interfaces.local.SourceOrderLocal;

import java.util.List;

public class SalesReturnChecker {

	/**
	 * The rule fails when the current quantity plus the approved and unapproved returned
	 * quantities exceeds the delivered quantity raised by the tolerance percentage. With dnQty 100
	 * and tolerance 5 the limit is 105, so 60 + 30 + 20 = 110 fails.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
	public CheckMsg checkOverReturn(SeSaveParam param) {
		BsRuleItem item = new BsRuleItem();
		item.setName("overReturn");
		item.setChkTable("srett");
		item.setRetType("numeric");
		item.setRetValue("max");
		item.setFormula("[curQty] + [sretQtyApv] + [sretQtyNApv] > (1+[tolerance]/100) * [dnQty]");
		item.setRetFormula("[curQty] + [sretQtyApv] + [sretQtyNApv] > (1+[tolerance]/100) * [dnQty]");
		item.setMess("ce01_core.bsrule_overReturn(dn)");
		item.setErrorKey("ce01_core_103000");

		List<BsRuleParam> paramList = ListLib.newList();
		paramList.add(BsRuleCheckerUtil.bsRuleParam("curQty", "ce01_trdg.curQty", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("dnQty", "ce01_trdg.dnQty", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("sretQtyApv", "ce01_trdg.retQtyApv", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("sretQtyNApv", "ce01_trdg.retQtyNApv", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("tolerance", "ce01_core.tolerance", "numeric"));

		// A null result or a true status passes. On failure, the rule result is serialised to JSON
		// on the message alongside the localized text and the error key.
		OverReturnChecker checker = new OverReturnChecker();
		BsRuleChkResult result = checker.overReturn(item, paramList, null, param.getSqlEntity(), 0);
		if ((result != null) && !result.isStatus()) {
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

	/**
	 * Same formula as checkOverReturn, but the dnQty placeholder is labelled with the billed
	 * quantity and the message key ends in (si), so the same limit is checked against billed
	 * rather than delivered quantity.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
	public CheckMsg checkOverReturnSi(SeSaveParam param) {
		BsRuleItem item = new BsRuleItem();
		item.setName("overReturn(Si)");
		item.setChkTable("srett");
		item.setRetType("numeric");
		item.setRetValue("max");
		item.setFormula("[curQty] + [sretQtyApv] + [sretQtyNApv] > (1+[tolerance]/100) * [dnQty]");
		item.setRetFormula("[curQty] + [sretQtyApv] + [sretQtyNApv] > (1+[tolerance]/100) * [dnQty]");
		item.setMess("ce01_core.bsrule_overReturn(si)");
		item.setErrorKey("ce01_core_103000");

		List<BsRuleParam> paramList = ListLib.newList();
		paramList.add(BsRuleCheckerUtil.bsRuleParam("curQty", "ce01_trdg.curQty", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("dnQty", "ce01_trdg.billedQty", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("sretQtyApv", "ce01_trdg.retQtyApv", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("sretQtyNApv", "ce01_trdg.retQtyNApv", "numeric"));
		paramList.add(BsRuleCheckerUtil.bsRuleParam("tolerance", "ce01_core.tolerance", "numeric"));

		OverReturnChecker checker = new OverReturnChecker();
		BsRuleChkResult result = checker.overReturn(item, paramList, null, param.getSqlEntity(), 0);
		if ((result != null) && !result.isStatus()) {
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

	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 101)
	public CheckMsg resetNotice(SeSaveParam param) {
		// Iterating the table yields row indices, so rec is used directly as the row number.
		SqlTable footer = param.getSqlEntity().getData("srett");
		// lines sourced from an advance shipment notice keep it as their notice reference
		for (int rec : footer) {
			if ("aso".equals(footer.getValueStr(rec, "sourceType"))) {
				footer.setValue(rec, "asnId", footer.getValue(rec, "sourceId"));
				footer.setValue(rec, "asnLot", footer.getValue(rec, "sourceLot"));
			}
		}
		return null;
	}

	/**
	 * Does nothing unless the save passed, since it writes link records keyed by the saved id.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.AFTER, checkOrder = 101)
	public CheckMsg upAsnSoId(SeSaveParam param) {
		if (!param.isPass()) {
			return null;
		}
		Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
		Long tranId = param.getSqlEntity().getMainData().getLong(1, "id");
		String tranType = param.getModule();

		SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
		// A missing service is reported as a failure message instead of being dereferenced.
		if (sourceOrderEJB == null) {
			return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
		}

		SqlTable footer = param.getSqlEntity().getData("srett");

		// The first call links the soId and soLot fields and the second links the asnId and asnLot
		// fields that resetNotice filled, each through its own update name.
		sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "soId", "soLot", "upsorecord_multi");
		sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "asnId", "asnLot", "upasorecord_multi");

		return null;
	}

	/**
	 * Nothing is removed unless the delete passed, the module name is non-empty and the id is
	 * positive.
	 */
	@EntityCheck(type = CheckType.DELETE, range = CheckRange.AFTER, checkOrder = 101)
	public CheckMsg deleteSourceRecord(SeDeleteParam param) {
		if ((param != null) && param.isPass()) {
			String tranType = param.getModule();
			Long tranId = param.getEntityId();

			if (!tranType.isEmpty() && (tranId > 0)) {
				SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
				if (sourceOrderEJB == null) {
					return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
				}

				// Rows for this transaction type and id are removed from both sorecord and
				// asorecord.
				sourceOrderEJB.deleteSourceOrderRecord("sorecord", tranType, tranId);
				sourceOrderEJB.deleteSourceOrderRecord("asorecord", tranType, tranId);
			}
		}

		return null;
	}
}
