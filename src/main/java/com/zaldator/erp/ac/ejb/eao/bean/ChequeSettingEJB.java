/*
 * Loads the cheque rows of one or several modules and writes cheque details or printed flags back
 * to them. Each module's ChequeSetting comes from the cache under "ac_chequeSetting" and names a
 * main table, a payee table and, optionally, a loader class and method. When that loader returns
 * no SqlTable, genSearchSql builds a select over the main table (mm), the payee table (ff) and
 * chacc (cc), which is passed to the get_ac_cheque procedure. The column list adapts to the
 * columns each table has in the data dictionary. updateData joins one update per cheque row and
 * one iRev increment per distinct transaction, and runs them all in one call.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.ChequeSettingLocal;
import com.zaldator.erp.ac.share.meta.chequeSetting.ChequeSetting;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacSearchUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_ac/ChequeSettingEJB")
@Local(ChequeSettingLocal.class)
public class ChequeSettingEJB implements ChequeSettingLocal {

	/**
	 * Passes includeNonApv as false, so only transactions with status 'Y' are returned.
	 */
	public SqlTable loadData(long uId, long beId, List<String> moduleList, List<String> formatCondList) {

		return this.loadData(uId, beId, moduleList, formatCondList, false);

	}

	/**
	 * moduleList and formatCondList are parallel lists paired by index, so formatCondList needs at
	 * least as many entries. The result takes its columns from the first non-empty table and is
	 * null when every module yields null or no rows.
	 */
	public SqlTable loadData(long uId, long beId, List<String> moduleList, List<String> formatCondList, boolean includeNonApv) {

		SqlTable result = null;
		for (int i = 0; i < moduleList.size(); i++) {

			SqlTable data = this.loadData(uId, beId, moduleList.get(i), formatCondList.get(i), includeNonApv);

			if (data == null || data.size() <= 0) {
				continue;
			}

			// For example, if module A is empty, B has 3 rows and C has 2, the result is shaped
			// from B and ends with 5 rows.
			if (result == null) {
				result = data.genEmptyTable();
			}

			SqlTableLib.append(result, data);

		}
		return result;
	}

	public SqlTable loadData(long uId, long beId, String module, String formatCond) {
		return this.loadData(uId, beId, module, formatCond, false);

	}

	/**
	 * Returns null when the module has no setting or when any step throws, since the exception is
	 * logged here and not rethrown.
	 */
	public SqlTable loadData(long uId, long beId, String module, String formatCond, boolean includeNonApv) {

		try {
			ChequeSetting setting = (ChequeSetting) CawCache.getObject("ac_chequeSetting", module);
			if (setting == null) {
				CawLog.info("Missing Configuration in ChequeSetting.xml: module(%p)", module);
				return null;
			}

			String className = setting.getEjbClass();

			// a module may supply its own loader, called reflectively
			if (!StringLib.isEmpty(className)) {
				Class<?> classz = Class.forName(className);

				// The loader class is created through its no-argument constructor.
				Object ejbClass = classz.newInstance();

				String methodName = setting.getEjbMethod();

				// The loader must declare the method itself with boxed (Long, Long, String,
				// String) parameters. uId and beId are autoboxed when it is invoked.
				Method method = ejbClass.getClass().getDeclaredMethod(methodName, Long.class, Long.class, String.class,
						String.class);
				if (method == null) {
					CawLog.error("ejbMethod:" + methodName + " is miss!");
					return null;
				}
				Object data = method.invoke(ejbClass, uId, beId, module, formatCond);

				// A null or non-SqlTable result from the loader falls through to the generated
				// SQL.
				if (data != null && data instanceof SqlTable) {
					return (SqlTable) data;
				}
			}

			// formatCond holds a JSON array of FormatCond objects.
			List<FormatCond> filterCond = MacJSONUtil.jsonToList(formatCond, FormatCond.class);

			String sql = this.genSearchSql(beId, module, setting.getMainTable(), setting.getPayeeTable(),
					setting.getFilterSearch(), filterCond,includeNonApv);

			// The quotes in sql were already doubled, so it can sit inside the single-quoted
			// argument.
			return CawDs.getResult("Call get_ac_cheque(" + beId + ",'" + sql + "')");
		} catch (Exception e) {
			CawLog.logException(e);
			return null;
		}
	}

	/**
	 * Takes the full update path, which writes chequeDate, chequeNo and the payee or payer name.
	 */
	public boolean updateData(long uId, long beId, SqlTable chequeTable) {
		return this.updateData(beId, chequeTable, true);
	}

	@Override
	public boolean updatePrint(long uId, long beId, SqlTable chequeTable) {
		return this.updateData(beId, chequeTable, false);
	}

	public String genSearchSql(long beId, String module, String mainTable, String payeeTable, String filterSearch,
							   List<FormatCond> filterCond) {
		return this.genSearchSql(beId, module, mainTable, payeeTable, filterSearch, filterCond, false);

	}

	/**
	 * A non-empty footer subquery is joined as tt on ff.id and replaces the inline conditions.
	 */
	public String genSearchSql(long beId, String module, String mainTable, String payeeTable, String filterSearch,
							   List<FormatCond> filterCond, boolean includeNonApv) {

		Map<String, DdColumn> mdColumn = CawGlobal.getDDTable(mainTable).getColumn();
		Map<String, DdColumn> pdColumn = CawGlobal.getDDTable(payeeTable).getColumn();

		String footer = genSearchSql(beId, filterSearch, filterCond);

		StringBuilder sql = new StringBuilder();
		sql.append(" select '" + module + "' as module, ff.id, mm.id as tranId, mm.code as tranCode");
		sql.append(" , ff.accId, ff.curId, ff.amt, ff.chequeDate, ff.chequeNo, ff.printed");
		// The name column is payee or payer, depending on which one the payee table defines.
		sql.append(pdColumn.containsKey("payee") ? ", ff.payee" : ", ff.payer");
		sql.append(pdColumn.containsKey("slmId") ? ", ff.slmId" : ", 0 as slmId");
		sql.append(pdColumn.containsKey("tDate") ? ", ff.tDate" : ", mm.tDate");

		// For jl, the debit and credit parties come from the payee line's debtor/cusId and
		// creditor/venId fields.
		if (module.equals("jl")) {

			sql.append(",ff.debtorType as dAIType,ff.cusId as dAIId,ff.creditorType as cAIType,ff.venId as cAIId");

		} else if (mdColumn.containsKey("AIType") && mdColumn.containsKey("AIId")) {
			// the party of a payment, an AP transaction or a multi payment is its single AIType/AIId,
			// which comes before the debtor/creditor pair that its table also holds

			String aiType = ConvertLib.toString(CawGlobal.getModule(module).getParam().get("aiType"));

			// When the module's aiType param is "debtor", the party goes on the debit side. Any
			// other value, including a missing one, puts it on the credit side.
			if ("debtor".equals(aiType)) {

				sql.append(", mm.AIType as dAIType, mm.AIId as dAIId, '' as cAIType, 0 as cAIId");

			} else {

				sql.append(", '' as dAIType, 0 as dAIId, mm.AIType as cAIType, mm.AIId as cAIId");

			}

		} else if (mdColumn.containsKey("dAIType") && mdColumn.containsKey("dAIId") && mdColumn.containsKey("cAIType")
				&& mdColumn.containsKey("cAIId")) {

			sql.append(", mm.dAIType, mm.dAIId, mm.cAIType, mm.cAIId");

		} else {
			sql.append(", '' as dAIType, 0 as dAIId, '' as cAIType, 0 as cAIId");

		}

		// staffId is taken from the payee table first, then from the main table, and is otherwise
		// 0. cnDeptId and the AI columns follow the same order.
		sql.append(pdColumn.containsKey("staffId") ? ", ff.staffId"
				: mdColumn.containsKey("staffId") ? ", mm.staffId" : ", 0 as staffId");

		sql.append(pdColumn.containsKey("cnDeptId") ? ", ff.cnDeptId"
				: mdColumn.containsKey("cnDeptId") ? ", mm.cnDeptId" : ", 0 as cnDeptId");

		// jlTypeId is given the alias doctypeId, so every module yields the same column name.
		sql.append(mdColumn.containsKey("jlTypeId") ? ", mm.jlTypeId as doctypeId"
				: mdColumn.containsKey("doctypeId") ? ", mm.doctypeId" : ", 0 as doctypeId");

		// Adds columns AI1 through AI{numAICode}.
		for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
			sql.append(pdColumn.containsKey("AI" + j) ? ", ff.AI" + j
					: mdColumn.containsKey("AI" + j) ? ", mm.AI" + j : ", 0 as AI" + j);
		}

		sql.append(" from " + mainTable + " as mm, " + payeeTable + " as ff, chacc as cc ");

		if (!StringLib.isEmpty(footer)) {
			sql.append(", (" + footer + ") as tt ");
		}

		// Only rows for this beId are kept, and only approved ones unless includeNonApv is set.
		sql.append(" where mm.beId = " + beId);
		if (!includeNonApv) {
			sql.append(" and mm.status = 'Y'");
		}
		sql.append(module.equals("jl") ? " and mm.ce01Module = 'jl' and mm.expired = 0" : " and mm.expired = 0");

		sql.append(" \tand mm.id = ff.hId");
		sql.append(" \tand ff.id != 0");
		// Keeps rows whose c_d is 1 and whose amount is non-zero.
		sql.append(" \tand ff.c_d = 1 and ff.amt != 0");
		sql.append(" \tand ff.accId = cc.id");
		// Keeps only cheques whose account is a bank account.
		sql.append(" \tand cc.bankAcc = 1");

		// The always-true term lets the appended clauses follow it inside the group.
		sql.append(" \tand (1 = 1 ");

		if (!StringLib.isEmpty(footer)) {
			sql.append(" and ff.id = tt.id");
		} else if (filterCond != null && filterCond.size() > 0) {

			for (FormatCond myCond : filterCond) {
				this.getCondition(sql, myCond, mainTable, payeeTable, module);
			}

		}
		sql.append(" ) ");
		// quotes are doubled because the SQL is passed as a string literal to get_ac_cheque
		return sql.toString().replaceAll("'", "''");
	}

	/**
	 * Returns "" unless there are conditions, a filterSearch value and an available search EJB.
	 * Otherwise it returns the search EJB's select SQL with the access check turned off.
	 */
	public String genSearchSql(long beId, String filterSearch, List<FormatCond> filterCond) {
		if (filterCond != null && filterCond.size() > 0 && !StringLib.isEmpty(filterSearch)) {
			SearchLocal searchEJB = MacEJBLib.getSearchEJB();
			if (searchEJB != null) {
				StParameter stParam = new StParameter();
				stParam.setStSearch(filterSearch);
				stParam.setCheckAccess(false);
				stParam.setBindCondSkip(false);
				stParam.setModuleSearch(true);
				stParam.setBeId(beId);
				stParam.setAppendConds(filterCond);
				return searchEJB.getSelectSql(stParam);
			}
		}
		return "";
	}

	/**
	 * For jl and arapAllo, a condition on a party field is rewritten to test both the type and the
	 * id. Take "dAICusId" in jl: AIType becomes substring(3, 6), which is "Cus" and lowercases to
	 * "cus". The field is renamed to cusId, and "ff.cusId" in the clause becomes
	 * "ff.debtorType='cus' and ff.cusId". This changes myCond's leftField in place, and only the
	 * first matching field is handled.
	 */
	public void getCondition(StringBuilder sql, FormatCond myCond, String mainTableName, String mainFooterName, String module) {

		String[] AIFields = { "dAICusId", "dAIVenId", "dAIStaffId", "dAICnDeptId", "dAIVirDeptId", "cAICusId",
				"cAIVenId",
				"cAIStaffId", "cAICnDeptId", "cAIVirDeptId" };
		if (MacUtil.isIn(module, new String[] { "jl", "arapAllo" })) {
			for (int i = 0; i < AIFields.length; i++) {
				if (myCond.getLeftField().endsWith(AIFields[i])) {
					String tarAIId = "", tarAIType = "", perfix = "";
					String AIType = AIFields[i].substring(3, AIFields[i].length() - 2).toLowerCase();
					if (module.equals("jl")) {
						tarAIId = AIFields[i].startsWith("dAI") ? "cusId" : "venId";
						tarAIType = AIFields[i].startsWith("dAI") ? "debtorType" : "creditorType";
						perfix = "ff.";
					} else {
						tarAIId = AIFields[i].startsWith("dAI") ? "dAIId" : "cAIId";
						tarAIType = AIFields[i].startsWith("dAI") ? "dAIType" : "cAIType";
						perfix = "mm.";
					}
					if (AIType.equals("virdept")) {
						// "cAIVirDeptId" yields "virdept" after lowercasing, so it is set back to
						// camel case.
						AIType = "virDept";
					}
					myCond.setLeftField(myCond.getLeftField().replace(AIFields[i], tarAIId));
					StringBuilder whereSb = new StringBuilder();
					MacSearchUtil.getCondition(whereSb, myCond, mainTableName, mainFooterName);
					sql.append(whereSb.toString().replaceAll(perfix + tarAIId,
							perfix + tarAIType + "='" + AIType + "' and " + perfix + tarAIId));
					return;
				}
			}
		}
		MacSearchUtil.getCondition(sql, myCond, mainTableName, mainFooterName);
	}

	/**
	 * A null or empty table returns true without running any SQL. A failed update is logged and
	 * returns false.
	 */
	public boolean updateData(long beId, SqlTable chequeTable, boolean updateData) {

		if (chequeTable == null || chequeTable.size() == 0) {
			return true;
		}

		HashSet<String> mainSet = new HashSet<String>();
		StringBuilder sql = new StringBuilder();

		for (int i = 1; i <= chequeTable.size(); i++) {
			// a print marks only the cheques it printed, those selected in the list
			if (!updateData && chequeTable.isFieldExist("selCheque") && !chequeTable.getBoolean(i, "selCheque")) {
				continue;
			}

			long id = chequeTable.getLong(i, "id");
			String module = chequeTable.getString(i, "module");
			ChequeSetting setting = (ChequeSetting) CawCache.getObject("ac_chequeSetting", module);

			sql.append(" update " + setting.getPayeeTable());
			if (updateData) {
				String chequeDate = DateLib.dateToString((Date) chequeTable.getObject(i, "chequeDate"));
				String chequeNo = chequeTable.getString(i, "chequeNo");
				String payee = chequeTable.getString(i, "payee");
				if (chequeNo != null) {
					chequeNo = chequeNo.replace("'", "''");
				}
				if (payee != null) {
					payee = payee.replace("'", "''");
				}

				Map<String, DdColumn> pdColumn = CawGlobal.getDDTable(setting.getPayeeTable()).getColumn();
				// The update writes to the same payee or payer column that the select reads.
				String payer = pdColumn.containsKey("payee") ? "payee" : "payer";

				sql.append(" set chequeDate = '" + chequeDate + "', chequeNo = '" + chequeNo + "'");

				sql.append(" , " + payer + " = '" + payee + "'");
			} else {
				sql.append(" set printed = 1");
			}

			sql.append(" where id = " + id + ";");

			// The key joins the table and tranId, so a transaction's iRev goes up once however
			// many cheques it has. For example, three rows where two share tranId 7 give 3 payee
			// updates and 2 iRev updates.
			String mainKey = setting.getMainTable() + "^-^" + chequeTable.getLong(i, "tranId");

			if (!mainSet.contains(mainKey)) {

				mainSet.add(mainKey);

				sql.append(" update " + setting.getMainTable());
				sql.append(" set iRev = iRev + 1");
				sql.append(" where id = " + chequeTable.getLong(i, "tranId") + ";");
			}

		}

		try {
			CawDs.runUpdate(sql.toString());
			return true;
		} catch (Exception e) {
			CawLog.error("ChequeSettingEJB updateData:" + e);
			return false;
		}
	}
}
