/*
 * Reads AI type definitions from the "ac_aiType" cache, where getAIType looks entries up by module
 * name. The other read methods walk every cache key to build type and name lists, a handler
 * instance or an XML listing. checkDefOtherARAP checks a debtor or creditor type column against a
 * fixed value, but only when the business entity has not enabled other receivables and payables.
 * It gathers one locator per offending row into a single message.
 */
package com.zaldator.erp.ac.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.aitype.AITypeHandler;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Ehcache;

public class AITypeUtil {

	/**
	 * Returns null when nothing is cached under the name.
	 */
	public static AIType getAIType(String moduleName) {
		Object ai = CawCache.getObject("ac_aiType", moduleName);
		if (ai != null) {
			return (AIType) ai;
		}
		return null;
	}

	public static List<AIType> getAllAIType() {
		// A missing cache yields an empty list rather than null.
		List<AIType> aiTypeList = new ArrayList<AIType>();
		if (CawCache.isCacheExist("ac_aiType")) {
			Ehcache cache = CawCache.getCache("ac_aiType");
			for (Object obKey : cache.getKeys()) {
				AIType aiType = (AIType) CawCache.getObject("ac_aiType", obKey.toString());
				aiTypeList.add(aiType);
			}
		}
		return aiTypeList;
	}

	public static List<String> getAllAITypeName() {
		List<String> aiTypeNameList = new ArrayList<String>();
		if (CawCache.isCacheExist("ac_aiType")) {
			Ehcache cache = CawCache.getCache("ac_aiType");
			for (Object obKey : cache.getKeys()) {
				AIType aiType = (AIType) CawCache.getObject("ac_aiType", obKey.toString());
				aiTypeNameList.add(aiType.getModule());
			}
		}
		return aiTypeNameList;
	}

	/**
	 * Builds the full name list on each call, so every check walks all cached entries.
	 */
	public static boolean isAITypeExists(String aiTypeName) {
		return getAllAITypeName().contains(aiTypeName);
	}

	/**
	 * Falls back to a plain AITypeHandler when the type is unknown or has no handler class. It
	 * also falls back when creating or casting the handler instance throws. The result is never
	 * null.
	 */
	public static AITypeHandler getAITypeHandler(String aiTypeName) {
		AIType ai = getAIType(aiTypeName);
		if (ai != null && ai.getHandler() != null) {
			try {
				return (AITypeHandler) ai.getHandler().newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				return new AITypeHandler();
			}
		} else {
			return new AITypeHandler();
		}
	}

	public static String getAITypeXMLString(String aiTypeName) {
		SqlTable tempAITypeTable = new SqlTable();
		tempAITypeTable.addField(new SqlTableField("aiType", String.class));

		// "all" in any letter case, or an empty name, lists every cached type. Any other name
		// produces one row holding that name, whether or not such a type is cached.
		if ("all".equals(aiTypeName.toLowerCase()) || StringLib.isEmpty(aiTypeName)) {
			List<AIType> aiTypeList = AITypeUtil.getAllAIType();
			if (aiTypeList != null && aiTypeList.size() > 0) {
				for (int i = 0; i < aiTypeList.size(); i++) {
					// Rows are numbered from 1, so size() right after addRow() is the index of the
					// new row.
					tempAITypeTable.addRow();
					tempAITypeTable.setString(tempAITypeTable.size(), "aiType", aiTypeList.get(i).getModule());
				}
			}
		} else {
			tempAITypeTable.addRow();
			tempAITypeTable.setString(tempAITypeTable.size(), "aiType", aiTypeName);
		}

		String aiTypes = "";
		// With no rows, e.g. an "all" request while the cache is empty, the result is an empty
		// string rather than XML.
		if (tempAITypeTable != null && tempAITypeTable.size() > 0) {
			aiTypes = MacXMLUtil.buildXmlString(tempAITypeTable, new String[] { "aiType" }, new String[] { "aiType" });
		}

		return aiTypes;
	}
	
	/**
	 * check debit other/credit other has defined other debtort/creditor
	 * return CheckMsg, or null if there has define other debtort or creditor.
	 * 
	 * */
	public static CheckMsg checkDefOtherARAP(long beId, SqlTable table, String tableName, String colName) {
		// A non-positive entity id, or an entity with other receivables and payables enabled,
		// skips the check and returns null.
		if (beId <= 0) {
			return null;
		}
		
		if (FinanceUtil.isEnabledOtherARAP(beId)) {
			return null;
		}
		
		if (table != null && table.size() > 0 && table.isFieldExist(colName)) {
			CheckMsg msg = null;
			DdTable dd = CawGlobal.getDDTable(tableName);
			if (dd != null && dd.getColumn() != null) {
				DdColumn col = CawGlobal.getDDTable(tableName).getColumn().get(colName);
				if (col != null) {
					String defValue = "";
					String errorMsg = "";
					// The column's default pattern picks the expected value: "dAIType" columns
					// must hold "cus" and "cAIType" columns "ven". Any other pattern leaves
					// defValue empty, so no row is checked and null is returned.
					if (col.getDefPattern().equals("dAIType")) {
						defValue = "cus";
						errorMsg = CawGlobal.getMess("ce01_ac.incorrectDebtorType");
					}
					if (col.getDefPattern().equals("cAIType")) {
						defValue = "ven";
						errorMsg = CawGlobal.getMess("ce01_ac.incorrectCreditorType");
					}
					
					if (!StringLib.isEmpty(defValue)) {
						// Blank cells pass. For example, rows holding "cus", "" and "ven" in a
						// "dAIType" column flag only row 3. The message is created at the first
						// failing row, and each later failure only adds a locator.
						for (int i = 1; i <= table.size(); i++) {
							String curValue = table.getString(i, colName);
							if (!StringLib.isEmpty(curValue) && !curValue.equals(defValue)) {
								if (msg == null) {
									msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
									msg.setInfo_desc(errorMsg);
								}
								MsgLocator locator = new MsgLocator(tableName, colName);
								locator.setRow(i);
								msg.getLocators().add(locator);
							}
						}
					}
				}
			}
			
			return msg;
		}
		return null;
	}
	
}
