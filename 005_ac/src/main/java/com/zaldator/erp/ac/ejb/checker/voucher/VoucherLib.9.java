package com.zaldator.erp.ac.ejb.checker.voucher;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class VoucherLib {

	// 回傳第一個借貸不平衡的日期; 全部平衡時回傳空日期.
	protected static Date checkDateBalance(Connection conn, Long beId, String tranType, Long tranId, String accDFModule) {
		Date retDate = DateLib.getEmptyTime();
		StringBuilder sb = new StringBuilder();
		String tranTypeSql = getUpdateString(tranType);
		String accDFModuleSql = getUpdateString(accDFModule);

		// accDFModule must be non-null here, since equals is called on it. "accDFE" reads ext
		// tables, "accDFS" reads only the temp voucher, and any other value reads the main
		// t/detailt tables.
		if(accDFModule.equals("accDFE")){
			sb.append(" select t.tDate ");
			sb.append(" from (");
			sb.append(" select t.tDate, t.virDeptId, t.domAmt, t.c_d ");
			sb.append(" from extt t, extmaint m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			// Values are joined into the SQL text. Strings go through getUpdateString, which
			// doubles single quotes; the Long ids are appended as numbers, and a null id becomes
			// the word null.
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId + " and m.beId =" + beId);

			// union all keeps duplicate rows, so two equal lines from different tables are both
			// summed.
			sb.append(" union all ");

			sb.append(" select t.tDate, t.virDeptId, t.domAmt, t.c_d ");
			sb.append(" from extdetailt t , extmaint m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId + " and m.beId =" + beId);

			sb.append(" union all ");

			sb.append(" select t.tDate, t.virDeptId, t.domAmt, t.c_d ");
			sb.append(" from actempvoucheracc t , actempvoucher m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			// The temp voucher branch also filters on accDFModule, so staged lines from another
			// module are not mixed into this balance.
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId);
			sb.append(" and m.accDFModule = '"+ accDFModuleSql + "' and m.beId =" + beId);

			sb.append(" ) t");

			sb.append(" group by t.tDate");

			// Only dates whose signed total, domAmt times c_d, is nonzero are returned; e.g. debit
			// 100 with c_d 1 and credit 100 with c_d -1 sum to 0, so that date is dropped.
			sb.append(" having sum(t.domAmt * t.c_d) != 0");
		}else if(accDFModule.equals("accDFS")){
			sb.append(" select t.tDate ");

			sb.append(" from actempvoucheracc t , actempvoucher m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId);
			sb.append(" and m.accDFModule = '"+ accDFModuleSql + "' and m.beId =" + beId);

			sb.append(" group by t.tDate");

			sb.append(" having sum(t.domAmt * t.c_d) != 0");
		}else {
			sb.append(" select t.tDate ");
			sb.append(" from (");
			sb.append(" select t.tDate, t.virDeptId, t.domAmt, t.c_d ");
			sb.append(" from t , maint m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId + " and m.beId =" + beId);

			sb.append(" union all ");

			sb.append(" select t.tDate, t.virDeptId, t.domAmt, t.c_d ");
			sb.append(" from detailt t , maint m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId + " and m.beId =" + beId);

			sb.append(" union all ");

			sb.append(" select t.tDate, t.virDeptId, t.domAmt, t.c_d ");
			sb.append(" from actempvoucheracc t , actempvoucher m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId);
			sb.append(" and m.accDFModule = '"+ accDFModuleSql + "' and m.beId =" + beId);

			sb.append(" ) t");

			sb.append(" group by t.tDate");

			sb.append(" having sum(t.domAmt * t.c_d) != 0");
		}

		List<SqlTable> chkTable = getSqlResults(conn, sb.toString());

		// A result that is null, holds no table, or whose first table is empty means every date
		// balances, so the empty time from DateLib is returned.
		if (chkTable != null && chkTable.size() > 0 && chkTable.get(0).size() > 0) {
			// Only the first unbalanced date is read; row index 1 is the first row here.
			retDate = (Date)chkTable.get(0).getValue(1, "tDate");
		}

		return retDate;
	}

	protected static List<SqlTable> getSqlResults(Connection conn, String sql) {
		return getSqlResults(conn, new MacQuery(sql));
	}

	protected static List<SqlTable> getSqlResults(Connection conn, MacQuery query) {
		return MacCheckerUtil.getSqlResults(conn, query);
	}

	public static boolean runSqlList(Connection conn, List<String> sqlList) throws Exception{
		return MacCheckerUtil.runSqlList(conn, sqlList);
	}

	// 逐條執行 SQL, 出錯時關閉 statement 並把例外拋出.
	public static void runSqlException(Connection conn, List<String> sqlList) throws Exception {
		PreparedStatement state = null;
		try {
			// Empty or null strings in the list are skipped and not run.
			for (String sql : sqlList) {
				if (!StringLib.isEmpty(sql)) {
					CawLog.info(sql);
					state = CawDs.prepareStatement_Conn(conn, sql);
					state.execute();
					// Each statement is closed once it has run, so only the one that failed can
					// still be open in finally.
					state.close();
				}
			}
		}
		catch (Exception e) {
			// The exception is thrown again unchanged; statements already executed are not undone
			// here.
			throw e;
		} finally {
			try{
				if(state != null && !state.isClosed()) state.close();
			}catch (SQLException e){
			}
		}
	}

	static class AccPrd implements Serializable {
		private static final long serialVersionUID = -1622510331874363381L;

		Date tDate;
		Long monthlyPeriodId;
		Long weeklyPeriodId;

		public AccPrd(Date tDate, Long monthlyPeriodId, Long weeklyPeriodId) {
			this.tDate = tDate;
			this.monthlyPeriodId = monthlyPeriodId;
			this.weeklyPeriodId = weeklyPeriodId;
		}

		public Date gettDate() {
			return tDate;
		}

		public Long getMonthlyPeriodId() {
			return monthlyPeriodId;
		}

		public Long getWeeklyPeriodId() {
			return weeklyPeriodId;
		}
	}
	// 若 sumMethod 為 excludeAiCode, 回傳要排除的欄位 (含所有 AI 欄位); 否則回傳空 List.
	private static List<String> getSumMethodExcludeFields(String sumMethod) {
		List<String> excludeFields = ListLib.newList();
		// sumMethod must be non-null. Besides the fixed fields, AI1..AIn are added, where n is
		// numAICode; e.g. n = 3 adds AI1, AI2, AI3.
		if (sumMethod.equals("excludeAiCode")) {
			excludeFields.add("proId");
			excludeFields.add("cusId");
			excludeFields.add("venId");
			excludeFields.add("staffId");
			excludeFields.add("cnDeptId");
			excludeFields.add("virDeptId");

			for (int i=1; i<= ErpStaticVar.AICode.numAICode.intValue(); i++)
				excludeFields.add("AI" + i);
		}
		return excludeFields;
	}

	private static void updateDataToReGenJl(String moduleName, SqlEntity entity, SqlTable tranList,int rec){
		// Without an updateOption column nothing changes. Only "upJlOnly" copies values into the
		// entity's main table.
		if (tranList.isFieldExist("updateOption")) {
			String updateOption = tranList.getValueStr(rec, "updateOption");
			String updateFieldsFromUIJson = tranList.getValueStr(rec, "updateFieldsFromUI");

			List<String> updateFieldsFromUI = MacJSONUtil.jsonToList(updateFieldsFromUIJson, String.class);
			if (MacUtil.isIn(updateOption, new String[]{"upJlOnly"})) {
				List<DdColumn> updateFields = FinanceUtil.getBatchGenJlUpdateFields(true);
				DdTable mainDdt = CawGlobal.getDDTable(CawGlobal.getModule(moduleName).getMainTable());
				SqlTable mainTable = entity.getMainData();
				for (DdColumn updateField : updateFields) {
					String fieldName = updateField.getName();
					String tranListField = fieldName;
					String mainField = fieldName;
					// When tranList has no jlDoctypeId column, doctypeId itself is read, but the
					// value is still written to jlTypeId.
					if (fieldName.equals("doctypeId")) { // doctypeId is read from jlDoctypeId and written to jlTypeId
						if (tranList.isFieldExist("jlDoctypeId"))
							tranListField = "jlDoctypeId";
						mainField = "jlTypeId";
					}
					// A field is copied only if the UI listed it, the source column exists in
					// tranList, and the main table's data dictionary has the target column; the
					// value always goes to row 1 of the main data.
					if (updateFieldsFromUI.contains(tranListField) && tranList.isFieldExist(tranListField) &&
							mainDdt.getColumn().containsKey(mainField))
						mainTable.setValue(1, mainField, tranList.getValue(rec, tranListField));
				}
			}
		}
	}

	// 將確認了的更新欄位加入 sb 字串中.
	public static void loadTranAddBatchUpdateFields(StringBuilder sb, String[] skipField, Map<String, DdColumn> aliasColMap, String alias) {
		for (DdColumn ddc : FinanceUtil.getBatchGenJlUpdateFields(true)) {
			String name = ddc.getName();
			// Fields in skipField, or not in aliasColMap, are left out. Each remaining field adds
			// a leading comma, so sb must already end with a select item.
			if (MacUtil.isIn(name, skipField)) continue;
			if (!aliasColMap.containsKey(name)) continue;
			sb.append(" , " + alias + "." + name + " ");
		}
	}

	private static String getUpdateString(Object obj) {
		// Doubling single quotes lets the value sit inside a quoted SQL literal.
		return ConvertLib.toString(obj).replace("'", "''");
	}

	private static CheckMsg chkAcFrozenDate(Long beId,Date tDate, String tableName, String columnName) {
		CheckMsg msg = null;
		// Only the first frozen date of the type with code '03' for this beId is used; with no row
		// the method returns null, meaning no block.
		SqlTable myTable = CawDs.getSqlResult("select * from frozendate where beId = "+ beId + " and frozenTypeId in (select id from frozentype f where f.code = '03')" );
		if(myTable != null && myTable.size() > 0) {
			Date frozenDate = (Date)myTable.getValue(1, "frozenDate");
			long frozentypeId = myTable.getLong(1, "frozenTypeId");
			// A date on or before the frozen date fails; only dates strictly after it pass.
			if (!tDate.after(frozenDate)) {
				msg = CheckMsgLib.createMsg(CawError.FAILED, "");

				JSONObject dateList = new JSONObject();
				JSONObject fieldList = new JSONObject();
				JSONObject fieldMaxDateList = new JSONObject();

				dateList.put("frozenDate",CawGlobal.getMess("ce01_core.frozenType_03")+ " : " +MacUtil.formatDate(frozenDate));
				DdTable table = (DdTable)CawCache.getObject("ddCache", tableName);
				// table is taken from the cache without a null check. When the column is missing,
				// fieldList stays empty but fieldMaxDateList still records the date.
				DdColumn column = (DdColumn)table.getColumn().get(columnName);

				if(column != null){
					fieldList.put(tableName +"^v^" + columnName, CawGlobal.getMess(table.getMess()) + "-" + CawGlobal.getMess(column.getMess()) + " : "+ MacUtil.formatDate(tDate));
				}
				fieldMaxDateList.put(tableName +"^v^" + columnName, tDate);

				JSONObject showInfo = new JSONObject();
				showInfo.put("dateList", dateList);
				showInfo.put("fieldList", fieldList);
				showInfo.put("frozentypeId", frozentypeId);
				showInfo.put("maxFrozenDate", frozenDate);
				showInfo.put("fieldMaxDateList", fieldMaxDateList);
				msg.setJsonStr(MacJSONUtil.objectToJson(showInfo));
			}
		}
		return msg;
	}
}
