/*
 * Validates and adjusts a product-supplier record before and during save. The record has a main
 * table with `proId` and detail rows in `trdgpst`. Before save, the code can compare the record's
 * code with the product's stored code. It copies the main `proId` onto every detail row, then runs
 * the duplicate, unit and default-vendor checks in a fixed order and returns the first failure.
 * While saving, on the save connection, it writes the flagged default vendor into `proco` and
 * bumps `pro.iRev` when that vendor differs from the stored one.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.util.List;

import javax.naming.NamingException;

public class PsChecker {

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
	public CheckMsg chkCodeDiff(SeSaveParam param) {
		// This check runs only when the request's JSON parameters contain the `EXTDATE_RUN_CHECK`
		// key; otherwise it always passes.
		if (!param.getJsonParam().containsKey("EXTDATE_RUN_CHECK"))
			return null;
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainps = entity.getMainData();
		long proId = mainps.getLong(1, "proId");
		// Reads the product's stored code by id; table rows are 1-based, as everywhere in this
		// class.
		SqlTable pro = CawDs.getResult("select code from pro where id = " + proId + ";");
		// Fails only when the product row exists and the codes differ, so a `proId` with no
		// matching product passes this check.
		if (pro != null && pro.size() > 0 && !mainps.getValueStr(1, "code").equals(pro.getValueStr(1, "code"))) {
			CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "ce01_trdg.psCodeDiff");
			msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.psCodeDiff"));
			// Both `code` and `proId` of `trdgmainps` get locators, so the message points at both
			// columns that take part in the mismatch.
			MsgLocator locator = new MsgLocator();
			locator.setTableName("trdgmainps");
			locator.setColName("code");
			msg.getLocators().add(locator);
			msg.getLocators().add(new MsgLocator("trdgmainps", "proId"));
			return msg;
		}
		return null;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
	public CheckMsg updateData(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainps = entity.getMainData();
		SqlTable pst = entity.getData("trdgpst");
		long proId = mainps.getLong(1, "proId");
		// Forces every detail row to the main record's product; `check_pro_unit` looks each row up
		// by its own `proId`, so it relies on these values matching. An empty `trdgpst` leaves
		// nothing to set.
		for (int pstRec = 1; pstRec <= pst.size(); pstRec++) {
			pst.setValue(pstRec, "proId", proId);
		}
		return null;
	}

	@EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, actionBreaker = true)
	public CheckMsg updateProInfo(SeSaveParam param, Connection conn) {
		boolean needUpdate = false;
		long defVen = 0;
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainps = entity.getMainData();
		SqlTable pst = entity.getData("trdgpst");
		// Takes `venId` from the first row flagged `defVen`; `defVen` stays 0 when no row is
		// flagged, and `check_def_ven` rejects more than one flagged row that has a vendor.
		for (int pstRec = 1; pstRec <= pst.size(); pstRec++) {
			if (pst.getBoolean(pstRec, "defVen")) {
				defVen = pst.getLong(pstRec, "venId");
				break;
			}
		}

		long proId = mainps.getLong(1, "proId");
		// Joins `pro` with `proco` on `hId`; only the first returned row's `venId` is compared.
		String mySql = "select a.id, b.venId from pro a, proco b where a.id = b.hId and a.id = " + proId + ";";
		SqlTable pro = CawDs.getResult(mySql);
		if (pro != null && pro.size() > 0) {
			// Without a `proco` row `needUpdate` stays false and nothing is written. Example: no
			// flagged row (`defVen` 0) and stored `venId` 5 gives an update that sets `venId` to
			// 0.
			needUpdate = defVen != pro.getLong(1, "venId");
		}
		if (needUpdate) {
			List<String> sqlList = ListLib.newList();
			StringBuilder sb = new StringBuilder();
			sb.append("update proco a set a.venId = " + defVen + " where a.hId = " + proId + ";");
			sqlList.add(sb.toString());
			sb = new StringBuilder();
			// Incrementing `iRev` records that the product row changed along with its `proco`
			// vendor.
			sb.append("update pro a set a.iRev = a.iRev + 1 where a.id = " + proId + ";");
			sqlList.add(sb.toString());
			// The statements run on the connection handed to this SAVING check. A failure is only
			// logged and flags the param as not passed; the method still returns null.
			try {
				MacCheckerUtil.runSqlList(conn, sqlList);
			} catch (Exception e) {
				param.setPass(false);
				CawLog.error("Update Product Vendor Error : " + e);
			}
		}
		return null;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200, actionBreaker = true)
	public CheckMsg checkData(SeSaveParam param) {
		CheckMsg msg = null;

		// The three checks run in this order and the first non-null message is returned, so later
		// checks are not reached after a failure.
		msg = check_dup_pro(param); //1. Product should be unique.
		if (msg != null)
			return msg;

		msg = check_pro_unit(param); //2. Purchase Unit
		if (msg != null)
			return msg;

		msg = check_def_ven( param);
		if (msg != null)
			return msg;

		return msg;
	}

	private CheckMsg check_dup_pro(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		long id = entity.getMainData().getLong(1, "id");
		long proId = entity.getMainData().getLong(1, "proId");
		// Any other `trdgmainps` row with the same `proId` counts as a duplicate; excluding the
		// record's own id lets an existing record be saved again.
		String mySql = "select * from trdgmainps a where a.id <> " + id + " and a.proId = " + proId + ";";
		SqlTable result = CawDs.getResult(mySql);
		if (result != null && result.size() > 0) {
			return CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "ce01_trdg.dupPs");
		}
		return null;
	}

	private CheckMsg check_pro_unit(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainps = entity.getMainData();

		long beId = mainps.getLong(1,"beId");
		ProLocal proLocal = getProEJB();
		// Sends the main `proId` as XML to the product service, which returns the unit list for
		// the business entity `beId`.
		String proXml = MacXMLUtil.buildXmlString(mainps, new String[] { "proId" });
		SqlTable price = proLocal.getProUnitList(beId+"", proXml);
		// The index is keyed on `proId` + `priceId`, while each detail row is sought by `proId` +
		// `purUnitId`, so a purchase unit passes only if it appears among the product's `priceId`
		// values.
		ITableStaticIndex priceIndex = MacUtil.getStaticIndex(price, new String[] { "proId", "priceId" });
		// A single message collects one row locator per bad row and is returned only if at least
		// one locator was added.
		CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID);
		SqlTable pst = entity.getData("trdgpst");
		for (int pstRec = 1; pstRec <= pst.size(); pstRec++) {
			// Rows without a vendor (`venId` 0 or less) are not unit-checked.
			if (pst.getLong(pstRec, "venId") > 0) {
				int priceRec = priceIndex.seek(MacUtil.getIndexStr(pst, pstRec, new String[] { "proId", "purUnitId" }));
				if (priceRec <= 0) {
					MsgLocator locator = new MsgLocator();
					locator.setTableName("trdgpst");
					locator.setColName("purUnitId");
					locator.setRow(pstRec);
					msg.getLocators().add(locator);
				}
			}
		}
		if (msg.getLocators().size() > 0)
			return msg;
		return null;
	}

	private CheckMsg check_def_ven(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable pst = entity.getData("trdgpst");
		int count = 0;
		for (int pstRec = 1; pstRec <= pst.size(); pstRec++) {
			// Only rows that both have a vendor and are flagged count. Example: two flagged rows
			// with vendors gives count 2 and fails; a flagged row with `venId` 0 is ignored.
			if (pst.getLong(pstRec, "venId") > 0 && pst.getBoolean(pstRec, "defVen")) {
				count++;
			}
		}
		if (count > 1) {
			CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "ce01_trdg.onlyOneDefVen");
			msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.onlyOneDefVen"));
			return msg;
		}
		return null;
	}

	//ce01_core/ProEJB
	public static ProLocal getProEJB() {
		// Looks up the product service through JNDI under `ce01_core/ProEJB`. On a
		// `NamingException` it prints the stack trace and returns null.
		ProLocal proLocal = null;
		try {
			proLocal = JNDILocator.getInstance().lookupEJB("ce01_core/ProEJB", ProLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}

		if (proLocal == null)
			return null;

		return proLocal;
	}

}
