/*
 * Runs two before-save checks on a purchase invoice. The first passes the settled-amount rule on
 * to the finance module checker. The second applies when virtual departments are on for the
 * business entity and the finance setting for deposit rows is enabled. It joins one query per
 * valid pidepo row into a single UNION ALL statement over each row's source record, and fails the
 * save if any source record has a different virDeptId. The checkOrder values place each check
 * among the other save checks.
 */
package com.zaldator.erp.trdgac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.checker.FinanceModuleChecker;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;

/**
 * Save-time checks on purchase invoices: the amount settled on them and deposit rows against the
 * invoice's virtual department.
 */
public class PurchaseInvoiceExtensionChecker {

	/** The invoice may not be lowered below what payments and allocations settled on it. */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 250)
	public CheckMsg checkSettledInvoice(SeSaveParam param) {
		// A fresh checker is built on each call, so nothing is kept between saves.
		return new FinanceModuleChecker().checkSettledInvoice(param);
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true, checkOrder = 113)
	public CheckMsg checkVirDept(SeSaveParam param) {
		SqlTable mainData = param.getSqlEntity().getMainData();
		// The child table name is used both to read the deposit rows and as the tableName column
		// in the query, so the locator points back at it.
		String depoName = "pidepo";
		long beId = mainData.getLong(1, "beId");
		if (VirDeptUtil.getFlag() && VirDeptUtil.enableVirDept(beId)) {
			if (mainData.isFieldExist("virDeptId")) {
				long virDeptId = mainData.getLong(1, "virDeptId");
				SqlTable depoData = param.getSqlEntity().getData(depoName);
				StringBuffer mysql = new StringBuffer();
				// When this setting is off, no query text is built and the check passes without
				// querying.
				if (FinanceUtil.useVirDeptDepo(beId)) {
					// Child rows are numbered from 1 up to size inclusive.
					for (int i = 1; i <= depoData.size(); i++) {
						String sTranType = ConvertLib.toString(depoData.getValueStr(i, "sTranType"));
						String sTranId = ConvertLib.toString(depoData.getValueStr(i, "sTranId"));
						// sTranId is put into the SQL text, so only plain numeric ids are accepted
						if (!StringLib.isEmpty(sTranType) && !StringLib.isEmpty(sTranId) && !sTranId.equals("0")
								&& sTranId.matches("\\d+")) {
							if (mysql.length() > 0) {
								mysql.append(" union all ");
							}
							Module sourceModule = CawGlobal.getModule(sTranType);
							// Each row's own number is selected as locator, so a hit maps back to
							// its deposit row. For example, valid rows 2 and 5 give two selects
							// joined by union all, returning 2, 5, or both.
							mysql.append("select " + i + " as locator, '" + depoName + "' as tableName, 'sTranId' as col ");
							// The table queried is the main table of the module named by the row's
							// sTranType.
							mysql.append("from ").append(sourceModule.getMainTable()).append(" as a ");
							mysql.append("where a.id = " + sTranId + " and a.virDeptId != " + virDeptId);
						}
					}
				}
				if (mysql.length() > 0) {
					SqlTable result = CawDs.getSqlResult(mysql.toString());
					// Only the first returned row is reported, so one deposit row is marked even
					// when several differ.
					if (result != null && result.size() > 0) {
						CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
						msg.setInfo_desc(CawGlobal.getMess("ce01_core.diffVirDept"));
						MsgLocator locator = new MsgLocator(result.getString(1, "tableName"),result.getString(1, "col"));
						locator.setRow(result.getInteger(1, "locator"));
						msg.getLocators().add(locator);
						return msg;
					}
				}
			}
		}
		return null;
	}
}
