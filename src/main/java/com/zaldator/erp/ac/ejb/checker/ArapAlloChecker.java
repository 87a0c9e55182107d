/*
 * Runs save-time checks for an AR/AP allocation whose main row holds the business entity id,
 * debtor and creditor AI ids and types, and a date, with detail tables "arapallodbt" and
 * "arapallot". Methods marked with @EntityCheck run before the save (BEFORE) or during it
 * (SAVING). Some of them fill in derived columns. Others compare each arapallot row against
 * outstanding invoice or deposit balances fetched from the AR, AP and query EJBs. Matching uses
 * composite key strings through a TableStaticIndexAdapter. The balance checks write srcAIId,
 * invRate, checkerUnusedAmt and domAmtDiff back onto arapallot rows and gather every flagged row
 * as a MsgLocator on one FAILED_SAVE message.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.ApLocal;
import com.zaldator.erp.ac.share.interfaces.local.ArLocal;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps no fields; each checker reads and changes only the tables of the entity inside the
 * SeSaveParam it is given.
 */
public class ArapAlloChecker {

	/**
	 * Sets domAmt on each arapallodbt row: crAmt when c_d is 1, drAmt otherwise, falling back to
	 * amt × rate when that is zero, then rounds to the entity's amount decimals. Example: c_d 2,
	 * drAmt 0, amt 100, rate 7.8 gives 780 at 2 decimals. Always returns null, so it never reports
	 * a message.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 3)
	public CheckMsg calDbtDomAmt(SeSaveParam param){
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		// Tables are 1-based, so row 1 of the main table is the header row whose beId sets the
		// rounding precision.
		int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));
		SqlTable arapallodbt = entity.getData("arapallodbt");
		if(arapallodbt != null && arapallodbt.size() > 0){
			for (int i = 1; i <= arapallodbt.size(); i++) {
				int c_d = arapallodbt.getInteger(i, "c_d");
				double domAmt = 0;
				if(c_d == 1){
					domAmt = arapallodbt.getDouble(i, "crAmt");
				} else {
					domAmt = arapallodbt.getDouble(i, "drAmt");
				}
				
				// Only an exact zero triggers the amt × rate fallback; a negative credit or debit
				// amount is kept as is.
				if (domAmt == 0)
					domAmt = arapallodbt.getDouble(i, "amt") * arapallodbt.getDouble(i, "rate");
				arapallodbt.setDouble(i, "domAmt", MathLib.round(domAmt, amtDecimal));
			}
		}
		return null;
	}
	
	/**
	 * Deletes arapallot rows that are unselected (only when a "select" column exists) or that have
	 * no source transaction (sTranId 0). Always returns an empty list.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public List<CheckMsg> removeEmptyAmount(SeSaveParam param){
		SqlEntity entity = param.getSqlEntity();
		List<CheckMsg> msgs=ListLib.newList();
		SqlTable arapallot = entity.getData("arapallot");
		// Walks backwards so deleting row i does not shift rows still to be visited; going
		// forward, deleting row 2 would move old row 3 into slot 2 and skip it.
		for (int i = arapallot.size(); i >= 1; i--) {
			if ((arapallot.isFieldExist("select") && !arapallot.getBoolean(i, "select")) || arapallot.getLong(i, "sTranId") == 0)
				arapallot.deleteRow(i);
		}
		return msgs;
	}
	
	/**
	 * Stamps each arapallot row with the source type derived from its sTranType and with the
	 * header's AI type and id for its side.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public List<CheckMsg> updateFooterAIId(SeSaveParam param){
		SqlEntity entity = param.getSqlEntity();
		List<CheckMsg> msgs=ListLib.newList();
		
		SqlTable mainarapallo = entity.getMainData();
		SqlTable arapallot = entity.getData("arapallot");
		
		long dAIId = mainarapallo.getLong(1, "dAIId");
		String dAIType = mainarapallo.getString(1, "dAIType");
		long cAIId = mainarapallo.getLong(1, "cAIId");
		String cAIType = mainarapallo.getString(1, "cAIType");
		
		for (int i = 1; i <= arapallot.size(); i++) {
			String sourceType = FinanceCheckerUtil.getArapAlloSourceType(arapallot.getString(i, "sTranType"));
			arapallot.setString(i, "srcType", sourceType);
			// Only rows typed exactly "debtor" take the debtor AI; any other value, including
			// null, takes the creditor AI.
			if ("debtor".equals(arapallot.getString(i, "type"))) {
				arapallot.setString(i, "AIType", dAIType);
				arapallot.setLong(i, "AIId", dAIId);
			} else {
				arapallot.setString(i, "AIType", cAIType);
				arapallot.setLong(i, "AIId", cAIId);
			}
		}
		return msgs;
	}
	
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
	public CheckMsg duplicateFooterChecking(SeSaveParam param) {
		return null;
	}

	/**
	 * Splits arapallot rows that have a source into AR and AP invoice lists and fetches each
	 * list's outstanding balances. It copies srcAIId, invRate and checkerUnusedAmt from the
	 * matching balance row, then runs the over-settlement rule with the fetched list so the query
	 * is not repeated. The AR message is passed into the AP pass, so at most one message is
	 * returned.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 2)
	public List<CheckMsg> chkOSBalance(SeSaveParam param){
		List<CheckMsg> msgs=ListLib.newList();
		
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainarapallo = entity.getMainData();
		long beId = mainarapallo.getLong(1, "beId");
		
		SqlTable arapallot = entity.getData("arapallot");
		// These lists start empty and receive only sTranId and sTranType, the two fields sent to
		// the outstanding query.
		SqlTable arInvSetList = arapallot.genEmptyTable();
		SqlTable apInvSetList = arapallot.genEmptyTable();
		
		CheckMsg overSettlement = null;
		
		/* add column to arapallot for recording balance amt */
		if (arapallot != null)
			arapallot.addField(new SqlTableField("checkerUnusedAmt", Double.class));
		
		/* 
		 * get the arInvoice and apInvoice list 
		 */
		int arRow = 0;
		int apRow = 0;
		if (arapallot != null && arapallot.size() > 0) {
			for (int i = 1; i <= arapallot.size(); i++) {
				String sourceType = FinanceCheckerUtil.getArapAlloSourceType(arapallot.getString(i, "sTranType"));
				
				if ("arInvoice".equals(sourceType) && arapallot.getLong(i, "sTranId") != 0) {
					arRow = arInvSetList.addRow();
					arInvSetList.setLong(arRow, "sTranId", arapallot.getLong(i, "sTranId"));
					arInvSetList.setString(arRow, "sTranType", arapallot.getString(i, "sTranType"));
				} else if ("apInvoice".equals(sourceType) && arapallot.getLong(i, "sTranId") != 0) {
					apRow = apInvSetList.addRow();
					apInvSetList.setLong(apRow, "sTranId", arapallot.getLong(i, "sTranId"));
					apInvSetList.setString(apRow, "sTranType", arapallot.getString(i, "sTranType"));
				}
			}
		}

		/* 
		 * get outstanding invoices
		 */
		if (arInvSetList != null && arInvSetList.size() > 0) {
			// osList may be null or empty; the over-settlement call at the end of this block still
			// runs and then queries by itself.
			SqlTable osList = getOutstandingInvoice(entity, arInvSetList, param.getModule(), "arInvoice");

			if (osList != null && osList.size() > 0) {
				// Keys each outstanding row by sTranId and sTranType joined with "^v^", the same
				// text built for the lookup below, so seek returns the matching osList row or -1.
				TableStaticIndexAdapter osListIndex = new TableStaticIndexAdapter(osList) {

					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "sTranId") + "^v^"
								+ src.getValueStr(srcRow, "sTranType");
					}

				};
				osListIndex.action();

				for (int i = 1; i <= arapallot.size(); i++) {
					String sourceType = FinanceCheckerUtil.getArapAlloSourceType(arapallot.getString(i, "sTranType"));
					if ("arInvoice".equals(sourceType) && arapallot.getLong(i, "sTranId") != 0) {
						// Reset before the lookup so rows with no match, or rows that settle only
						// part of the balance, keep a difference of 0.
						arapallot.setValue(i, "domAmtDiff", 0);
						
						long tranId = arapallot.getLong(i, "sTranId");
						String sTranType = arapallot.getString(i, "sTranType");
						String key = tranId + "^v^" + sTranType;
						int rec = osListIndex.seek(key);
						if (rec != -1) {
							arapallot.setLong(i, "srcAIId", osList.getLong(rec, "AIId"));
							arapallot.setValue(i, "invRate", osList.getValue(rec, "rate"));
							arapallot.setValue(i, "checkerUnusedAmt", osList.getDouble(rec, "balAmt"));
							// When the row settles the whole remaining amount (amt equals balAmt
							// at 2 decimals), domAmtDiff gets the invoice's remaining domestic
							// balance minus the row's domAmt. Example: balInvDomAmt 780.40, domAmt
							// 780.00 gives 0.40.
							if (MathLib.round(arapallot.getDouble(i, "amt") - osList.getDouble(rec, "balAmt"), 2) == 0) {
								arapallot.setValue(i, "domAmtDiff", MathLib.round(osList.getValueNum(rec, "balInvDomAmt") - arapallot.getValueNum(i, "domAmt"), MacUtil.getAmtDecimal(beId)));
							}
						}
					}
				}
			}
			// Receives the message built so far (null here) and returns either it or a new message
			// with this pass's flagged rows.
			overSettlement = chkOverSettlement(param, overSettlement, osList, "arInvoice");
		}

		
		
		// Same steps as the AR block; getOutstandingInvoice uses the creditor AI and the AP EJB
		// for this type.
		if (apInvSetList != null && apInvSetList.size() > 0) {
			SqlTable osList = getOutstandingInvoice(entity, apInvSetList, param.getModule(), "apInvoice");

			if (osList != null && osList.size() > 0) {
				TableStaticIndexAdapter osListIndex = new TableStaticIndexAdapter(osList) {

					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "sTranId") + "^v^"
								+ src.getValueStr(srcRow, "sTranType");
					}

				};
				osListIndex.action();

				for (int i = 1; i <= arapallot.size(); i++) {
					String sourceType = FinanceCheckerUtil.getArapAlloSourceType(arapallot.getString(i, "sTranType"));
					if ("apInvoice".equals(sourceType) && arapallot.getLong(i, "sTranId") != 0) {
						arapallot.setValue(i, "domAmtDiff", 0);
						
						long tranId = arapallot.getLong(i, "sTranId");
						String sTranType = arapallot.getString(i, "sTranType");
						String key = tranId + "^v^" + sTranType;
						int rec = osListIndex.seek(key);
						if (rec != -1) {
							arapallot.setLong(i, "srcAIId", osList.getLong(rec, "AIId"));
							arapallot.setValue(i, "invRate", osList.getValue(rec, "rate"));
							arapallot.setValue(i, "checkerUnusedAmt", osList.getDouble(rec, "balAmt"));
							if (MathLib.round(arapallot.getDouble(i, "amt") - osList.getDouble(rec, "balAmt"), 2) == 0) {
								arapallot.setValue(i, "domAmtDiff", MathLib.round(osList.getValueNum(rec, "balInvDomAmt") - arapallot.getValueNum(i, "domAmt"), MacUtil.getAmtDecimal(beId)));
							}
						}
					}
				}
			}
			// Passing the AR result in makes AP locators land on the same message object.
			overSettlement = chkOverSettlement(param, overSettlement, osList, "apInvoice");
		}
		
		if (overSettlement != null) {
			msgs.add(overSettlement);
		}
		
		return msgs;
	}
	
	/**
	 * Runs the rule during the save for AR and then AP, each with a null outstanding list, so each
	 * pass queries balances itself. It returns one combined message, or null when neither pass
	 * finds a problem.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.SAVING)
	public CheckMsg chkOverSettlement(SeSaveParam param) {
		CheckMsg overSettlement = null;
		overSettlement = chkOverSettlement(param, overSettlement, null, "arInvoice");
		overSettlement = chkOverSettlement(param, overSettlement, null, "apInvoice");
		return overSettlement;
	}
	
	/**
	 * The invoice over-settlement rule for one source type ("arInvoice" or "apInvoice"). The
	 * caller can pass in a message, and locators from each call are added to that same message, so
	 * flagged rows from the AR pass and the AP pass end up in one error. The method returns that
	 * message if this pass found an over-settlement or a message was passed in, and null otherwise.
	 */
	public CheckMsg chkOverSettlement(SeSaveParam param, CheckMsg overSettlement, SqlTable osList, String mySourceType) {
		// msg keeps the caller's message; the local overSettlement is replaced by a fresh message
		// only when none was passed, and it is returned only if this pass flags something.
		CheckMsg msg = overSettlement;
		SqlEntity entity = param.getSqlEntity();
		SqlTable arapallot = entity.getData("arapallot");
		SqlTable invSetList = arapallot.genEmptyTable();
		
		boolean isOverSettlement = false;
		if (overSettlement == null) {
			overSettlement = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.overSettlement"));
			overSettlement.setInfo_desc(CawGlobal.getMess("ce01_ac.overSettlement"));
		}
		
		/* 
		 * get the invoice list 
		 */
		int row = 0;
		if (arapallot != null && arapallot.size() > 0) {
			for (int i = 1; i <= arapallot.size(); i++) {
				String sourceType = FinanceCheckerUtil.getArapAlloSourceType(arapallot.getString(i, "sTranType"));
				
				if (mySourceType.equals(sourceType) && arapallot.getLong(i, "sTranId") != 0) {
					row = invSetList.addRow();
					invSetList.setLong(row, "sTranId", arapallot.getLong(i, "sTranId"));
					invSetList.setString(row, "sTranType", arapallot.getString(i, "sTranType"));
				}
			}
		}
		
		// Queries only when the caller supplied no balances and there is at least one row of this
		// source type.
		if (osList == null && invSetList != null && invSetList.size() > 0) {
			osList = getOutstandingInvoice(entity, invSetList, param.getModule(), mySourceType);
		}
		
		// With no rows of this source type nothing is flagged, and the caller's message (possibly
		// null) is returned unchanged.
		if (invSetList != null && invSetList.size() > 0) {
			if (osList != null && osList.size() > 0) {
				TableStaticIndexAdapter osListIndex = new TableStaticIndexAdapter(osList) {

					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "sTranId") + "^v^"
								+ src.getValueStr(srcRow, "sTranType");
					}

				};
				osListIndex.action();
				
				for (int i = 1; i <= arapallot.size(); i++) {
					long tranId = arapallot.getLong(i, "sTranId");
					String sTranType = arapallot.getString(i, "sTranType");
					// Rows whose transaction type belongs to a module that turns off
					// checkOverSettlement are skipped before any source-type test.
					if (!checkOverSettlement(sTranType)) continue;
					boolean needHighlight = false;
					String sourceType = FinanceCheckerUtil.getArapAlloSourceType(sTranType);
			
					if (mySourceType.equals(sourceType) && tranId != 0) {
						String key = tranId + "^v^" + sTranType;
						int rec = osListIndex.seek(key);
						if (rec != -1) {
							// Compares magnitudes so negative amounts are checked the same way.
							// Example: amt −120 against balAmt −100 gives 20 > 0 and is flagged,
							// while 100 against 100.004 rounds to 0 and is not.
							if (MathLib.round(MathLib.abs(arapallot.getDouble(i, "amt")) 
											- MathLib.abs(osList.getDouble(rec, "balAmt")), 2) > 0) {
								isOverSettlement = true;
								needHighlight = true;
							}
						} else {
							// A row whose invoice has no outstanding balance row is treated as
							// over-settled and highlighted.
							isOverSettlement = true;
							needHighlight = true;
						}
					}
					
					if (needHighlight) {
						MsgLocator locator = new MsgLocator("arapallot", "sTranId");
						locator.setRow(i);
						overSettlement.getLocators().add(locator);
					}
				}
			} else {
				// Rows exist but the query returned nothing, so the pass fails without pointing at
				// any row.
				isOverSettlement = true;
			}
		}
		
		if (isOverSettlement) {
			msg = overSettlement;
		}
		
		return msg;
	}
	
	/**
	 * Sends the sTranId/sTranType list as XML to the AR EJB for "arInvoice", using the debtor AI.
	 * Any other type goes to the AP EJB with the creditor AI. Returns null when the list is null
	 * or empty, or when the result is not a List.
	 */
	public SqlTable getOutstandingInvoice(SqlEntity entity, SqlTable invSetList, String moduleFrom, String type) {
		SqlTable mainData = entity.getMainData();
		if (invSetList != null && invSetList.size() > 0) {
			String invList = MacXMLUtil.buildXmlString(invSetList, new String[] { "sTranId", "sTranType" },
					new String[] { "sTranId", "sTranType" });

			long beId = mainData.getLong(1, "beId");
			// uId is always sent as 0.
			long uId = 0;
			long sourceId = mainData.getLong(1, "id");
			long AIId = 0;
			String AIType = "";
			
			// Document dates run from the empty time up to the header's tDate; due dates span from
			// the empty time to the maximum date.
			String sDate = DateLib.dateToString(DateLib.getEmptyTime());
			String eDate = DateLib.dateToString((Date) mainData.getValue(1, "tDate"));
			String sDDate = DateLib.dateToString(DateLib.getEmptyTime());
			String eDDate = DateLib.dateToString(DateLib.getMaxDate());
			// Both the receivable and the payable invoice type lists are passed, joined with a
			// comma, whichever side is queried.
			String sTranType = BsFlowAccUtil.getInvoiceList(beId, "recReg") + "," + BsFlowAccUtil.getInvoiceList(beId, "payReg");
			String sTranTypeXML = FinanceUtil.getsTranTypeXMLString(sTranType);
			
			Object result = null;
			if ("arInvoice".equals(type)) {
				AIId = mainData.getLong(1, "dAIId");
				AIType = mainData.getString(1, "dAIType");
				ArLocal arQuery = FinanceCheckerUtil.getArEJB();
				result = arQuery.getOsInvoice(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId, sourceId, 0L, 
						sDate, eDate, sDDate, eDDate, "", "",
						1, invList, sTranTypeXML, moduleFrom, true);
			} else {
				AIId = mainData.getLong(1, "cAIId");
				AIType = mainData.getString(1, "cAIType");
				ApLocal apQuery = FinanceCheckerUtil.getApEJB();
				result = apQuery.getOsInvoice(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId, sourceId, 0L,
						sDate, eDate, sDDate, eDDate, "", "",
						1, invList, sTranTypeXML, moduleFrom, true);
			}
			
			// Only a List result is used, and its first table is taken as the outstanding
			// balances.
			if (result != null && result instanceof java.util.List) {
				return ((List<SqlTable>) result).get(0);
			}
		}
		return null;
	}
	
	/**
	 * Deposit version of the balance check: rows are matched on sTranType, sTranId, refType, sorId
	 * and lot. checkerUnusedAmt, invRate, domAmtDiff and srcAIId (when that column exists) are
	 * filled in. A row is flagged when its amount exceeds the deposit balance or the deposit has
	 * no balance row. AR and AP deposit problems share one message; otherwise the list is empty.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 2)
	public List<CheckMsg> chkDepoOSBalance(SeSaveParam param){
		List<CheckMsg> msgs=ListLib.newList();
		
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainarapallo = entity.getMainData();
		long beId = mainarapallo.getLong(1, "beId");
		
		SqlTable arapallot = entity.getData("arapallot");
		// No allocation rows means nothing to check, and the empty list is returned before the
		// checker column is added.
		if (arapallot == null || arapallot.size() <= 0) 
			return msgs; 
		
		/* add column to arapallot for recording balance amt */
		arapallot.addField(new SqlTableField("checkerUnusedAmt", Double.class));

		SqlTable arDepoList = arapallot.genEmptyTable();
		SqlTable apDepoList = arapallot.genEmptyTable();

		int arRow = 0;
		int apRow = 0;
		
		for (int i = 1; i <= arapallot.size(); i++) {
			// Rows with no source transaction are left out of both deposit lists and are never
			// flagged.
			if (arapallot.getLong(i, "sTranId") == 0) continue;
			
			String sourceType = FinanceCheckerUtil.getArapAlloSourceType(arapallot.getString(i, "sTranType"));
			if ("arDepo".equals(sourceType)) {
				arRow = arDepoList.addRow();

				arDepoList.setString(arRow, "sTranType", arapallot.getString(i, "sTranType"));
				arDepoList.setLong(arRow, "sTranId", arapallot.getLong(i, "sTranId"));
				arDepoList.setLong(arRow, "sorId", arapallot.getLong(i, "sorId"));
				arDepoList.setString(arRow, "lot", arapallot.getString(i, "lot"));
				arDepoList.setString(arRow, "refType", arapallot.getString(i, "refType"));
			} else if ("apDepo".equals(sourceType)) {
				apRow = apDepoList.addRow();

				apDepoList.setString(apRow, "sTranType", arapallot.getString(i, "sTranType"));
				apDepoList.setLong(apRow, "sTranId", arapallot.getLong(i, "sTranId"));
				apDepoList.setLong(apRow, "sorId", arapallot.getLong(i, "sorId"));
				apDepoList.setString(apRow, "lot", arapallot.getString(i, "lot"));
				apDepoList.setString(apRow, "refType", arapallot.getString(i, "refType"));
			}
		}
		
		boolean isOverApplication = false;
		
		// Created up front so both the AR and the AP blocks add locators to it; it is reported
		// only when isOverApplication is set.
		CheckMsg overApplication = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.overDepoApplication"));
		overApplication.setInfo_desc(CawGlobal.getMess("ce01_ac.overDepoApplication"));

		if (arDepoList != null && arDepoList.size() > 0) {
			String orderList = MacXMLUtil.buildXmlString(arDepoList,
					new String[] { "sTranType", "sTranId", "refType", "sorId", "lot" },
					new String[] { "sTranType", "sTranId", "refType", "sorId", "lot" });			
	
			SqlTable osDepo = getOSDepo(entity, orderList, param.getModule(), "arDepo");
			if (osDepo != null && osDepo.size() > 0) {
				// The five-part key must match the one built at the lookup below field by field
				// and in the same order, or every seek returns -1 and each row is flagged.
				TableStaticIndexAdapter osDepoIndex = new TableStaticIndexAdapter(osDepo) {

					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "sTranType") + "^v^"
							+ src.getValueStr(srcRow, "sTranId") + "^v^"
							+ src.getValueStr(srcRow, "refType") + "^v^"
							+ src.getValueStr(srcRow, "sorId") + "^v^"
							+ src.getValueStr(srcRow, "lot");
					}

				};
				osDepoIndex.action();

				for (int i = 1; i <= arapallot.size(); i++) {
					boolean needHighlight = false;
					String sourceType = FinanceCheckerUtil.getArapAlloSourceType(arapallot.getString(i, "sTranType"));
					
					if (arapallot.getLong(i, "sTranId") != 0 && "arDepo".equals(sourceType)) {
						arapallot.setValue(i, "domAmtDiff", 0);
						
						String tranType = arapallot.getString(i, "sTranType");
						long tranId = arapallot.getLong(i, "sTranId");
						String refType = arapallot.getString(i, "refType");
						long sorId = arapallot.getLong(i, "sorId");
						String lot = arapallot.getString(i, "lot");
						String key = tranType + "^v^" + tranId + "^v^" + refType + "^v^" + sorId + "^v^" + lot;
						int rec = osDepoIndex.seek(key);
						if (rec != -1) {
							// Unlike the invoice path, srcAIId is written only when the column
							// exists on arapallot.
							if (arapallot.isFieldExist("srcAIId"))
								arapallot.setLong(i, "srcAIId", osDepo.getLong(rec, "AIId"));
							arapallot.setValue(i, "invRate", osDepo.getValue(rec, "rate"));
							arapallot.setValue(i, "checkerUnusedAmt", osDepo.getDouble(rec, "balAmt"));
							if (MathLib.round(arapallot.getDouble(i, "amt") - osDepo.getDouble(rec, "balAmt"), 2) == 0) {
								// Same full-settlement rule as for invoices, but it uses the
								// deposit's balDomAmt.
								arapallot.setValue(i, "domAmtDiff", MathLib.round(osDepo.getValueNum(rec, "balDomAmt") - arapallot.getValueNum(i, "domAmt"), MacUtil.getAmtDecimal(beId)));
							}
							// A plain comparison of raw doubles, without the 2-decimal rounding
							// used just above.
							if (arapallot.getDouble(i, "amt") > osDepo.getDouble(rec, "balAmt")) {
								isOverApplication = true;
								needHighlight = true;
							}
						} else {
							// A deposit row missing from the outstanding result counts as
							// over-applied and is highlighted.
							isOverApplication = true;
							needHighlight = true;
						}
					}
					
					if (needHighlight) {
						MsgLocator locator = new MsgLocator("arapallot", "sTranId");
						locator.setRow(i);
						overApplication.getLocators().add(locator);
					}
				}
			} else {
				// The query returned no deposits for the AR list, so the check fails without row
				// locators.
				isOverApplication = true;
			}
		} 
		
		// Same steps as the AR deposit block; getOSDepo uses the creditor AI for "apDepo".
		if (apDepoList != null && apDepoList.size() > 0) {
			String orderList = MacXMLUtil.buildXmlString(apDepoList,
					new String[] { "sTranType", "sTranId", "refType", "sorId", "lot" },
					new String[] { "sTranType", "sTranId", "refType", "sorId", "lot" });			
	
			SqlTable osDepo = getOSDepo(entity, orderList, param.getModule(), "apDepo");
		
			if (osDepo != null && osDepo.size() > 0) {
				TableStaticIndexAdapter osDepoIndex = new TableStaticIndexAdapter(osDepo) {

					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "sTranType") + "^v^"
							+ src.getValueStr(srcRow, "sTranId") + "^v^"
							+ src.getValueStr(srcRow, "refType") + "^v^"
							+ src.getValueStr(srcRow, "sorId") + "^v^"
							+ src.getValueStr(srcRow, "lot");
					}

				};
				osDepoIndex.action();

				for (int i = 1; i <= arapallot.size(); i++) {
					boolean needHighlight = false;
					String sourceType = FinanceCheckerUtil.getArapAlloSourceType(arapallot.getString(i, "sTranType"));
					
					if (arapallot.getLong(i, "sTranId") != 0 && "apDepo".equals(sourceType)) {
						arapallot.setValue(i, "domAmtDiff", 0);
						
						String tranType = arapallot.getString(i, "sTranType");
						long tranId = arapallot.getLong(i, "sTranId");
						String refType = arapallot.getString(i, "refType");
						long sorId = arapallot.getLong(i, "sorId");
						String lot = arapallot.getString(i, "lot");
						String key = tranType + "^v^" + tranId + "^v^" + refType + "^v^" + sorId + "^v^" + lot;
						int rec = osDepoIndex.seek(key);
						if (rec != -1) {
							if (arapallot.isFieldExist("srcAIId"))
								arapallot.setLong(i, "srcAIId", osDepo.getLong(rec, "AIId"));
							arapallot.setValue(i, "invRate", osDepo.getValue(rec, "rate"));
							arapallot.setValue(i, "checkerUnusedAmt", osDepo.getDouble(rec, "balAmt"));
							if (MathLib.round(arapallot.getDouble(i, "amt") - osDepo.getDouble(rec, "balAmt"), 2) == 0) {
								arapallot.setValue(i, "domAmtDiff", MathLib.round(osDepo.getValueNum(rec, "balDomAmt") - arapallot.getValueNum(i, "domAmt"), MacUtil.getAmtDecimal(beId)));
							}
							if (arapallot.getDouble(i, "amt") > osDepo.getDouble(rec, "balAmt")) {
								isOverApplication = true;
								needHighlight = true;
							}
						} else {
							isOverApplication = true;
							needHighlight = true;
						}
					}

					if (needHighlight) {
						MsgLocator locator = new MsgLocator("arapallot", "sTranId");
						locator.setRow(i);
						overApplication.getLocators().add(locator);
					}
				}
			} else {
				isOverApplication = true;
			}
		}
		
		if (isOverApplication) {
			msgs.add(overApplication);	
		}
		
		return msgs;
	}
	
	/**
	 * Fetches outstanding deposits for the given XML key list and returns the first table from the
	 * query EJB. It returns null for an empty list, for a resolved AI id of 0, or for a null
	 * result.
	 */
	public SqlTable getOSDepo(SqlEntity entity, String orderList, String moduleName, String type) {
		SqlTable mainData = entity.getMainData();
		
		if (!"".equals(orderList)) {
			long uId = 0;
			long beId = mainData.getLong(1, "beId");
			long srcId = mainData.getLong(1, "id");
			long AIId = 0;
			String AIType = "";
			// A single document date is passed, taken from the header's tDate.
			String tDate = DateLib.dateToString((Date) mainData.getObject(1, "tDate"));
			
			if ("arDepo".equals(type)) {
				AIId = mainData.getLong(1, "dAIId");
				AIType = mainData.getString(1, "dAIType");
			} else if ("apDepo".equals(type)) {
				AIId = mainData.getLong(1, "cAIId");
				AIType = mainData.getString(1, "cAIType");
			}
			
			// A type other than "arDepo" or "apDepo" leaves AIId at 0 and also returns null here.
			if (AIId==0) return null;

			List<SqlTable> myTables = MacEJBLib.getQueryEJB().getDepositReceipt(beId, uId, AITypeUtil.getAITypeXMLString(AIType),
					AIId, srcId, tDate, orderList, moduleName, true, type);
			
			if (myTables != null ) {
				return myTables.get(0);
			}
		}
		return null;
	}
	
	/**
	 * Returns null when there is no entity or when other AR/AP is enabled for the business entity.
	 * Otherwise it checks the debtor and then the creditor AI type field of the header and
	 * collects any non-null messages. The list is empty when both pass.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
	public List<CheckMsg> checkDefOtherARAP(SeSaveParam param) {
		List<CheckMsg> msgs = new ArrayList<>();
		final SqlEntity sqlEntity = param.getSqlEntity();
		if (sqlEntity == null)
			return null;

		SqlTable mainData = sqlEntity.getMainData();
		long beId = mainData.getLong(1, "beId");
		// 为 启用其他应收应付
		if (FinanceUtil.isEnabledOtherARAP(beId)) {
			return null;
		}
		// The same header table as mainData, fetched again under the name the AI type check
		// reports against.
		SqlTable mainarapallo = sqlEntity.getMainData();
		CheckMsg msg = AITypeUtil.checkDefOtherARAP(beId, mainarapallo, "mainarapallo", "dAIType");
		if (msg != null) {
			msgs.add(msg);
		}
		msg = AITypeUtil.checkDefOtherARAP(beId, mainarapallo, "mainarapallo", "cAIType");
		if (msg != null) {
			msgs.add(msg);
		}
		return msgs;
	}
	
	/**
	 * Defaults to checking. Only a module registered for the transaction type that has a
	 * "checkOverSettlement" parameter can turn it off, through that parameter's boolean value; a
	 * missing module or parameter keeps the check on.
	 */
	private boolean checkOverSettlement(String sTranType) {
		boolean check = true;
		Module module = CawGlobal.getModule(sTranType);
		if (module != null && module.getParam().containsKey("checkOverSettlement")) {
			check = ConvertLib.toBoolean(module.getParam().get("checkOverSettlement"));
		}
		return check;
	}

}
