package com.zaldator.erp.ac.ejb.checker.voucher;

import com.zaldator.core.ejb.bean.general.gencode.AutoGenCodeEJB;
import com.zaldator.core.ejb.bean.general.gencode.GenCodeLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.udffn.FormulaLib;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.AutoGenCodeLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandlerLib;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Helpers for building voucher SQL, formula evaluation, accounting period lookup
 * and auto-generated codes.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class VoucherLib {

	// Carries the transaction date with its monthly and weekly period ids; a period id of 0 means
	// that period kind is not enabled for the business entity.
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

	// Asks every GenerateVoucher implementation in turn and keeps the first non-zero account; 0 is
	// returned when none supplies one.
	private static Long get3pdAccount(long beId, SqlTable ruleTable, int ruleIndex, SqlTable dataTable, int dataIndex,
			SqlEntity entity) {
		long accId = 0;
		List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
		for (GenerateVoucher instance : interfaces) {
			accId = instance.get3pdAccount(beId, ruleTable, ruleIndex, dataTable, dataIndex, entity);
			if (accId != 0) {
				break;
			}
		}
		return accId;
	}

	// "table.field" reads that field from row 1 of the main or footer table; more than one dot
	// yields 0; text without a dot is converted to a number directly.
	private static Long getAccId(String formula, String mainTableName, SqlTable mainTable, String footerTableName,
			SqlTable footerTable) {
		if (formula.contains(".")) {
			String[] array = formula.split("\\.");
			if (array.length == 2) {
				return ConvertLib.toLong(getFieldValue(mainTableName, mainTable, footerTableName, footerTable, array[0],
						array[1]));
			} else {
				return 0l;
			}
		}
		return ConvertLib.toLong(formula);
	}

	// Returns null when no reference module or id is given. With chkUsed only source rows already
	// referenced in the ref-source table are returned.
	private static SqlTable getAiRefTable(String aiRefModule, Long aiRefId, String aiRefLot, boolean chkUsed,
			String accDFModule) {
		String accdfsourceName = "accdfsource";
		String accdfrefsourceName = "accdfrefsource";

		if (accDFModule.equals("accDFE")) {
			accdfsourceName = "extaccdfsource";
			accdfrefsourceName = "extaccdfrefsource";
		}
		if (StringLib.isEmpty(aiRefModule) || aiRefId == 0)
			return null;

		String Sql = "select * from " + accdfsourceName + " where tranType = '" + escapeSql(aiRefModule) + "' and tranId = "
				+ aiRefId + " and lot = '" + escapeSql(aiRefLot) + "'";
		if (chkUsed) {
			Sql = Sql + " and exists(select 1 from " + accdfrefsourceName + " where sourceType = '"
					+ escapeSql(aiRefModule) + "' and sourceId = " + aiRefId + " and sourceLot = '" + escapeSql(aiRefLot) + "')";
		}

		return CawDs.getSqlResult(Sql);

	}

	// Column order here is fixed as tranType, tranId, lot, accId followed by source mapping
	// fields; value tuples must follow the same order.
	private static String processSourceInsertSql(String tableName, String valueSql) {
		final StringBuilder sb = new StringBuilder();
		sb.append("insert into " + tableName);
		sb.append("(");
		sb.append("tranType, tranId, lot, accId");
		for (final String fieldName : MappingHandlerLib.getMappingField()) {
			if (MappingHandlerLib.isSourceField(fieldName)) {
				sb.append("," + fieldName);
			}
		}
		sb.append(")");
		sb.append("values");
		sb.append(valueSql);
		return sb.toString();

	}

	// The values group is left open: the caller must append the mapping source field values in
	// getMappingField order and the closing parenthesis, matching the column list built by
	// processSourceInsertSql.
	private static String processSourceSqlData(String sourceTranType, Long sourceTranId, String sourceTranLot,
			Long accId) {
		final StringBuilder sql = new StringBuilder();
		sql.append("(");
		sql.append("'" + escapeSql(sourceTranType) + "',");
		sql.append(sourceTranId + ",");
		sql.append("'" + escapeSql(sourceTranLot) + "',");
		sql.append(accId);
		return sql.toString();
	}

	private static String processRefSourceSqlData(String sourceTranType, Long sourceTranId, String sourceTranLot,
			String tranType, Long tranId) {
		final StringBuilder sql = new StringBuilder();
		sql.append("(");
		sql.append("'" + escapeSql(sourceTranType) + "',");
		sql.append(sourceTranId + ",");
		sql.append("'" + escapeSql(sourceTranLot) + "',");
		sql.append("'" + escapeSql(tranType) + "',");
		sql.append(tranId);
		sql.append(")");
		return sql.toString();
	}

	private static void removeOldData(boolean genModel, List<String> sqlList, String tranType, Long tranId,
			String accDFModule) {
		final String mainName = getMainTableName(genModel, accDFModule);
		final String remName = getRemTableName(genModel, accDFModule);
		final String accName = getAccTable(genModel, accDFModule);
		final String detailName = getDetailAccTable(genModel, accDFModule);
		String accdfsourceName = "accdfsource";
		String accdfrefsourceName = "accdfrefsource";
		if (accDFModule.equals("accDFE")) {
			accdfsourceName = "extaccdfsource";
			accdfrefsourceName = "extaccdfrefsource";
		}
		final String tranTypeSql = escapeSql(tranType);
		final String accDFModuleSql = escapeSql(accDFModule);
		// remove old data
		final StringBuilder sb = new StringBuilder();
		sb.append("select id from " + mainName + " where ce01Module = '" + tranTypeSql + "' and sTranId = " + tranId);
		if (!genModel) {
			sb.append(" and accDFModule ='" + accDFModuleSql + "'");
		}
		sb.append(";");
		sb.append("select id from " + accName + " where ce01Module = '" + tranTypeSql + "' and sTranId = " + tranId);
		if (!genModel) {
			sb.append(" and accDFModule ='" + accDFModuleSql + "'");
		}
		sb.append(";");
		sb.append("select a.id from " + remName + " a, " + mainName + " b where a.hId = b.id and b.ce01Module = '" + tranTypeSql
				+ "' and b.sTranId = " + tranId);
		if (!genModel) {
			sb.append(" and b.accDFModule ='" + accDFModuleSql + "'");
		}
		sb.append(";");
		if (genModel) {
			sb.append("select id from " + detailName + " where ce01Module = '" + tranTypeSql + "' and sTranId = "
					+ tranId);
			sb.append(";");
		}
		sb.append("select id from " + accdfsourceName + " where tranType = '" + tranTypeSql + "' and tranId = " + tranId);
		sb.append(";");
		sb.append("select id from " + accdfrefsourceName + " where tranType = '" + tranTypeSql + "' and tranId = " + tranId);
		sb.append(";");

		final List<SqlTable> results = CawDs.getResults(sb.toString());
		// Fewer than 4 result sets means the batch did not run as built, so nothing is queued for
		// deletion.
		if (results == null || results.size() < 4) {
			return;
		}
		final int size = results.size();

		// Results are read from the end because the detail-table query exists only in genModel, so
		// the last two positions are always the ref-source and source ids while the first three
		// are always main, account and remark. Example: genModel gives 6 results (main, acc, rem,
		// detail, source, refsource), otherwise 5.
		removeOldData(sqlList, results.get(size - 1), accdfrefsourceName);
		removeOldData(sqlList, results.get(size - 2), accdfsourceName);
		if (genModel) {
			removeOldData(sqlList, results.get(size - 3), detailName);
		}
		removeOldData(sqlList, results.get(2), remName);
		removeOldData(sqlList, results.get(1), accName);
		removeOldData(sqlList, results.get(0), mainName);
	}

	private static void removeOldData(List<String> sqlList, SqlTable chkTable, String tableName) {
		final String sql = removeOldData(chkTable, tableName);
		if (!StringLib.isEmpty(sql)) {
			sqlList.add(sql);
		}
	}

	// Builds one "delete ... where id in (...)" for every id in the table, or returns an empty
	// string when the table has no rows so the caller adds nothing. Example: ids 5 and 9 give
	// "delete from maint where id in (5,9);".
	private static String removeOldData(SqlTable chkTable, String tableName) {
		String ids = "";
		for (Iterator iterator = chkTable.iterator(); iterator.hasNext();) {
			int rec = (Integer) iterator.next();
			long id = chkTable.getLong(rec, "id");
			if (!StringLib.isEmpty(ids)) {
				ids += ",";
			}
			ids += id;
		}
		String sql = "";
		if (!StringLib.isEmpty(ids)) {
			sql = "delete from " + tableName + " where id in (" + ids + ");";
		}
		return sql;
	}

	// Only row 1 is read; an unknown table or field gives an empty string rather than null.
	private static Object getFieldValue(String mainTableName, SqlTable mainTable, String footerTableName,
			SqlTable footerTable, String fieldTable, String fieldName) {
		if (fieldTable.equals(mainTableName) && mainTable.isFieldExist(fieldName)) {
			return mainTable.getValue(1, fieldName);
		} else if (fieldTable.equals(footerTableName) && footerTable.isFieldExist(fieldName)) {
			return footerTable.getValue(1, fieldName);
		}
		return "";
	}

	private static Object calcFormula(boolean removeHtmlTags, String formula, Map<String, SqlTable> tableMap, boolean isStr) {
		return calcFormula(removeHtmlTags, formula, tableMap, isStr, isStr, 0);
	}

	// A formula that is exactly "@D_<table>_<field>" for a known table and existing field is read
	// straight from row 1 without running the formula engine. In string mode the value is cut to
	// maxLength before single quotes are doubled, so the limit counts raw characters. Example:
	// maxLength 3 and O'Brien give O'B, returned as 'O''B'.
	private static Object calcFormula(boolean removeHtmlTags, String formula, Map<String, SqlTable> tableMap, boolean isStr, boolean retStr, int maxLength) {
		for (String tableName : tableMap.keySet()) {
			if (formula.startsWith("@D_" + tableName + "_")) {
				String chkField = formula.substring(("@D_" + tableName + "_").length());
				SqlTable chkTable = tableMap.get(tableName);
				if (chkTable.isFieldExist(chkField)) {
					if (isStr) {
						String retValue = chkTable.getValueStr(1, chkField);
                        if (maxLength > 0 && maxLength < retValue.length()) {
                            retValue = retValue.substring(0, maxLength);
                        }
                        return "'" + retValue.replace("'", "''") + "'";
					} else {
						return chkTable.getValue(1, chkField);
					}
				}
			}
		}
		final Map<String, Object> formulaData = new HashMap();
		for (String tableName : tableMap.keySet()) {
			addFormulaData(removeHtmlTags, formula, formulaData, tableMap.get(tableName), tableName, tableName, true);
		}
		final FormulaDto dto = new FormulaDto();
		dto.setFormula(formula);
		dto.setData(formulaData);

		// The return type decides how the formula engine evaluates; isStr and retStr are
		// independent, so a string result can still be returned unquoted.
		if (!isStr) {
			dto.setType(FormulaReturnType.NUMBER);
		} else {
			dto.setType(FormulaReturnType.STRING);
		}
		Object value = FormulaLib.run(dto);
		if (retStr) {
			String retValue = ConvertLib.toString(value);
            if (maxLength > 0 && maxLength < retValue.length()) {
                retValue = retValue.substring(0, maxLength);
            }
            value = "'" + retValue.replace("'", "''") + "'";
		}
		return value;
	}

	// Field keys drop underscores from column names, so column be_id is matched as
	// @D_<prefix>_beid. Only columns the formula actually mentions are loaded.
	private static void addFormulaData(boolean removeHtmlTags, String formula, Map<String, Object> formulaData, SqlTable myTable,
			String myTableName, String prefix, boolean addLookup) {
		final DdTable ddTable = CawGlobal.getDDTable(myTableName);
		for (DdColumn col : ddTable.getColumn().values()) {
			String colName = col.getName().replace("_", "");
			String keyValue = prefix + "_" + colName;
			if (formula.contains("@D_" + keyValue)) {
				formulaData.put(keyValue, getFieldValue(removeHtmlTags, col, myTable.getValue(1, col.getName())));
			}
			// A key followed by "_" marks a reference into a lookup; its code and description are
			// exposed as key_c and key_d, both empty when the reference id is 0.
			if (formula.contains("@D_" + keyValue + "_")) {
				CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
				if ((Object) pattern instanceof LookupPattern && !pattern.getCode().equals("erp_import_id")) {
					long refId = myTable.getLong(1, col.getName());
					if (refId != 0) {
						StLookupDto dto = StLookupLib.getDto(pattern.getCode(), refId);
						if (dto != null) {
							formulaData.put(keyValue + "_c", dto.getCode());
							formulaData.put(keyValue + "_d", dto.getDesc());
						}
					} else {
						formulaData.put(keyValue + "_c", "");
						formulaData.put(keyValue + "_d", "");
					}
					// The referenced record's own fields are added under the current key as
					// prefix, one level deep only, because the recursive call passes addLookup
					// false.
					if (addLookup) {
						StSearchInfo stSearch = CawGlobal.getSearchInfo(pattern.getCode());
						if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
							Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
							if (chkModule != null) {
								SqlTable chkTable = CawDs.getResult("select * from " + chkModule.getMainTable()
										+ " where id =" + refId);
								if (chkTable != null && chkTable.size() > 0) {
									addFormulaData(removeHtmlTags, formula, formulaData, chkTable,
											chkModule.getMainTable(), keyValue, false);
								}
							}
						}
					}
				}
			}
		}
	}

	private static Object getFieldValue(boolean removeHtmlTags, DdColumn col, Object fieldValue) {
		if (removeHtmlTags && "html".equals(col.getDefPattern())) {
			fieldValue = StringLib.removeHtmlTags(ConvertLib.toString(fieldValue));
		}
		return fieldValue;
	}

	private static Map<String, SqlTable> getRefTableMap(Map<String, SqlTable> refDatas, String mainTableName,
			String remTableName, String sourceTableName, SqlTable sourceTable) {
		return MacCheckerUtil.getRefTableMap(refDatas, mainTableName, sourceTableName, sourceTable);
	}

	// In genModel the period check is always required; otherwise a module can turn it off with the
	// notGenVoucherNoNeedChkPrd parameter.
	private static boolean isNeedChekPrd(String moduleName, boolean genModel) {
		Module module = CawGlobal.getModule(moduleName);
		if (module != null && !genModel) {
			return !ConvertLib.toBoolean(module.getParam().get("notGenVoucherNoNeedChkPrd"));
		}
		return true;
	}

	private static Object getAccPrd(Long beId, Date tDate) {
		return getAccPrd(beId, tDate, true);
	}

	// Returns either a CheckMsg (failure) or an AccPrd (success), so callers must test the type of
	// the result. With needChekPrd false the enabled-period check is skipped but a period must
	// still resolve.
	private static Object getAccPrd(Long beId, Date tDate, boolean needChekPrd) {
		CheckMsg msg = null;
		AccPrd accPrd = null;
		SqlTable accPrdTable = MacUtil.getAccprdTable(beId, tDate);
		if (needChekPrd && !FinanceUtil.isEnablePeriodExists(beId, accPrdTable)) {
			String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(beId, accPrdTable));
			errorMsg = errorMsg.replace("%module%",
					"[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]");
			msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
			msg.setInfo_desc(errorMsg);
			return msg;
		}
		// When the erp_accPrdSetting cache region does not exist, accPrd stays null and the
		// invalid-period message is returned. A cached setting with no rows has the same result.
		if (CawCache.isCacheExist("erp_accPrdSetting")) {
			if (CawCache.getObject("erp_accPrdSetting", beId) != null) {
				// a cached period setting exists: use it to decide which periods apply
				SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
				if (accPrdSetting != null && accPrdSetting.size() > 0) {
					accPrd = new AccPrd(tDate,
							accPrdSetting.getBoolean(1, "monthlyEnable") ? accPrdTable
									.getLong(1, "monthlyPeriodId") : 0L,
							accPrdSetting.getBoolean(1, "weeklyEnable") ? accPrdTable.getLong(1, "weeklyPeriodId")
									: 0L);
				}
			} else { // no cached period setting: take the periods from the database directly
				accPrd = new AccPrd(tDate, accPrdTable.getLong(1, "monthlyPeriodId"),
						accPrdTable.getLong(1, "weeklyPeriodId"));
			}
		}
		if (accPrd == null) {
			msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.invalidAccPeriod"));
			msg.setInfo_desc(CawGlobal.getMess("ce01_core.invalidAccPeriod"));
			return msg;
		}
		return accPrd;
	}

	@Deprecated
	public static String genCode(SqlTable maint) {
		return genCode(maint, "accDF");
	}

	public static String genCode(SqlTable maint, String accDFModule) {
		if (accDFModule.equals("accDFE")) {
			return genCode("extjl", "extmaint", maint);
		} else {
			return genCode("jl", "maint", maint);
		}
	}

	// Returns null when either EJB cannot be found, auto numbering is not enabled for the module,
	// or code generation does not pass; otherwise the generated code. A temporary entity carries
	// the main data only so the code pattern can read its fields.
	public static String genCode(String moduleName, String mainTableName, SqlTable mainTable) {
		AutoGenCodeLocal autoGenCodeEJB = null;
		try {
			autoGenCodeEJB = (AutoGenCodeLocal) JNDILocator.getInstance().lookupEJB(AutoGenCodeEJB.class, AutoGenCodeLocal.class);
		} catch (NamingException e) {
			CawLog.logException(e);
		}
		if (autoGenCodeEJB == null)
			return null;
		GenCodeSetting gcs = autoGenCodeEJB.getGenCodeSetting(moduleName);
		if (gcs == null || !gcs.isUseAutoGen())
			return null;
		CawEntityCurdAction curdEJB = null;
		try {
			curdEJB = (CawEntityCurdAction) JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (curdEJB == null)
			return null;

		SeCreateParam tempCreateParam = new SeCreateParam(moduleName);
		EntityResult entityResult = curdEJB.createEntity(tempCreateParam);
		SqlEntity calcEntity = entityResult.getEntity();
		calcEntity.setMainData(mainTable);
		CheckMsg msg = GenCodeLib.genCode(calcEntity, gcs);
		if (msg != null && msg.isPass()) {
			return msg.getInfo();
		}
		return null;
	}

	protected static boolean chkAccIdEmpty(Connection conn, Long beId, String tranType, Long tranId,
			String accDFModule) {
		boolean chkStatus = true;
		final String tranTypeSql = escapeSql(tranType);
		final String accDFModuleSql = escapeSql(accDFModule);
		final StringBuilder sb = new StringBuilder();
		// accDFE checks the ext voucher tables, accDFS checks only the temporary voucher tables,
		// and every other module checks the standard tables; all three branches include the
		// temporary voucher check filtered by accDFModule.
		if (accDFModule.equals("accDFE")) {
			sb.append(" select t.id ");
			sb.append(" from extt t, chacc c, extmaint m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId + " and m.beId =" + beId);
			sb.append(" union all ");
			sb.append(" select t.id ");
			sb.append(" from extdetailt t , chacc c, extmaint m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId + " and m.beId =" + beId);
			sb.append(" union all ");
			sb.append(" select t.id ");
			sb.append(" from actempvoucheracc t , chacc c, actempvoucher m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId);
			sb.append(" and m.accDFModule = '" + accDFModuleSql + "' and m.beId =" + beId);
		} else if (accDFModule.equals("accDFS")) {
			sb.append(" select t.id ");
			sb.append(" from actempvoucheracc t , chacc c, actempvoucher m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId);
			sb.append(" and m.accDFModule = '" + accDFModuleSql + "' and m.beId =" + beId);
		} else {
			sb.append(" select t.id ");
			sb.append(" from t , chacc c, maint m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId + " and m.beId =" + beId);
			sb.append(" union all ");
			sb.append(" select t.id ");
			sb.append(" from detailt t , chacc c, maint m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId + " and m.beId =" + beId);
			sb.append(" union all ");
			sb.append(" select t.id ");
			sb.append(" from actempvoucheracc t , chacc c, actempvoucher m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId);
			sb.append(" and m.accDFModule = '" + accDFModuleSql + "' and m.beId =" + beId);
		}
		List<SqlTable> chkTable = getSqlResults(conn, sb.toString());
		// Any row from the unions means an account line either has no account (id 0) while the
		// definition requires one, or points at a group account; either case makes the check fail.
		// A result count other than one also fails it, and a null result leaves it passing.
		if (chkTable != null && (chkTable.size() != 1 || chkTable.get(0).size() > 0)) {
			chkStatus = false;
		}
		return chkStatus;
	}

	// Doubles single quotes so values can be embedded in quoted SQL literals; null passes through
	// unchanged.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
