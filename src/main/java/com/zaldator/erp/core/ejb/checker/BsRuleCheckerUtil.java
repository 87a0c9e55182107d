/*
 * Static helpers for checking business rules against the tables of a SqlEntity. Conditions are
 * evaluated per row in one of three ways: a MacCalculator formula over the column value
 * (translated to its lookup code where the column has a lookup pattern), a boolean returned by a
 * configured class method called by reflection, or a select statement returned by such a method.
 * getCondChkIndex runs these per row, runs all collected selects as one union query, combines each
 * row's statuses through chkCondition, and returns a key index of the rows that come out false.
 * Accumulation follows a fixed order: calcMapping merges each further row into an accumulated row,
 * and calcMapping_avg runs once afterwards to turn type 2 sums into averages. Other helpers
 * aggregate a result column, build show tables and compose localized messages.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.bean.general.entity.EntityCalcLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ITableMax;
import com.zaldator.erp.core.share.data.ITableMin;
import com.zaldator.erp.core.share.data.ITableSum;
import com.zaldator.erp.core.share.data.TableMaxAdapter;
import com.zaldator.erp.core.share.data.TableMinAdapter;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.entity.SumTypeField;
import com.zaldator.erp.core.share.lib.MacCalculator;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.meta.bsrule.CondType;
import com.zaldator.erp.core.share.meta.bsrule.MathOp;
import com.zaldator.erp.core.share.meta.bsrule.RetType;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BsRuleCheckerUtil {

	public static String SEPARATE = "_";//分隔符

	/**
	 * Runs the statement through CawDs and returns its rows. Any exception is logged and turned
	 * into null, so callers must test for null rather than catch.
	 */
	public static SqlTable validCondition(String SQL){
		try {
			return CawDs.getSqlResult(SQL);
		} catch(Exception e) {
			CawLog.error(e);
		}

		return null;
	}

	/**
	 * Builds a formula from the map's status values and evaluates it, returning false for a null
	 * or empty map. Each entry adds its operator in front of its term, so with "and" for a and
	 * "or" for b the text is " &&  [a] != 1 ||  [b] != 1". substring(3) strips the leading " &&",
	 * so the type of whichever entry the map yields first never appears in the formula.
	 */
	public static boolean chkCondition(Map<String, BsRuleCond> chkList) {
		//验证规则条件里的计算条件结果
		if (chkList != null && chkList.keySet().size() > 0) {
			String formula = "";
			for (String name : chkList.keySet()) {
				formula += (chkList.get(name).getParamType().trim().toLowerCase().equals("and") ? " && " : " || ") + " [" + name + "] != 1";
			}
			return ConvertLib.toBoolean(processFormula(formula.substring(3), chkList));
		}

		return false;
	}

	/**
	 * rowIndex is 1-based into the condition's table. The result is a Boolean in every case except
	 * a type S condition that yields a select statement, in which case that SQL string is
	 * returned. getCondChkIndex relies on this split.
	 */
	public static Object validCondition(int rowIndex, BsRuleCond cond, String module, String ruleName, SqlEntity entity){
		Object value = null;
		value = entity.getData(cond.getTableName()).getValue(rowIndex, cond.getColumnName());

		//是否ejb
		if (StringLib.isEmpty(cond.getType()) || StringLib.isEmpty(cond.getEjbClass()) || StringLib.isEmpty(cond.getEjbMethod())) {
			//表、字段是否存在
			DdTable dbTable = CawGlobal.getDDTable(cond.getTableName());
			if (dbTable != null) {
				DdColumn dbColumn = dbTable.getColumn().get(cond.getColumnName());
				if (dbColumn != null) {
					String code = dbColumn.getDefPattern();
					// With a lookup pattern the stored id is swapped for its lookup code. When the
					// code holds parentheses, only the text between the last "(" and the last ")"
					// is kept, so "AB(CD)" becomes "CD".
					if (!StringLib.isEmpty(code)) {
						CawPattern pattern = CawGlobal.getPattern(code);
						if ((Object) pattern instanceof LookupPattern) {
							StLookupDto dto = StLookupLib.getDto(code,(Long)value);
							if (dto != null) {
							String dtoCode = dto.getCode();
							if (dtoCode.contains("(") && dtoCode.contains(")")) {
								value = dtoCode.substring(dtoCode.lastIndexOf("(") + 1, dtoCode.lastIndexOf(")"));
							} else { value = dtoCode; }
							}
						}
					}
				}
			}
			// The formula sees the value under the condition's own name as its single parameter.
			return ConvertLib.toBoolean(processFormula(cond.getFormula(),cond.getName(),value));
		} else {
			Object result = processCond(entity,module,ruleName,cond,rowIndex);

			// Type S results count as SQL only if they start with "select " in any letter case;
			// anything else becomes false, so it marks the condition as failed instead of being
			// added to the union.
			if (cond.getType().equals(CondType.S.getKey())) {
				String SQL = ConvertLib.toString(result);
				if (!StringLib.isEmpty(SQL) && SQL.toLowerCase().startsWith("select ")) {
					return SQL;
				} else { return false; }
			} else { return ConvertLib.toBoolean(result); }
		}
	}

	/**
	 * Returns false when the module is not registered, as well as when it is registered without
	 * this flag.
	 */
	public static boolean useBe(String module) {
		boolean useBe = false;
		Module chkModule = CawGlobal.getModule(module);
		if (chkModule != null) {
			useBe = chkModule.isUseBe();
		}

		return useBe;
	}

	/**
	 * All three processFormula variants store the expression under the name mac_calc_retValue, add
	 * each parameter as its own formula, recalculate, and read that name back. A failing read is
	 * only logged; any other failure becomes a check message. Either way the result is null. Here
	 * the parameters are the condition statuses (1 or -1), keyed by condition name.
	 */
	public static Object processFormula(String formula, Map<String, BsRuleCond> chkList) {
		Object result = null;
		try {
			MacCalculator myCalculator = new MacCalculator();
			myCalculator.addFormula("mac_calc_retValue", formula.trim());
			//add parameters
			for (String name : chkList.keySet()) {
				myCalculator.addFormula(name, chkList.get(name).getStatus() + "");
			}
			myCalculator.recalculateAllFormulas();
			//get retValue
			try {
				result = myCalculator.getValue("mac_calc_retValue");
			} catch(Exception inEx) {
				CawLog.logException(inEx);
			}
		} catch(Exception e) {
			CheckMsgLib.createExcepMsg(e,null);
		}

		return result;
	}

	/**
	 * Parameter values go in through toString, so each param needs a non-null value before this
	 * call. processParam sets those values.
	 */
	public static Object processFormula(String formula, List<BsRuleParam> paramList){
		Object result = null;
		try {
			MacCalculator myCalculator = new MacCalculator();
			myCalculator.addFormula("mac_calc_retValue", formula.trim());
			//add parameters
			for(BsRuleParam param : paramList) {
				myCalculator.addFormula(param.getName(),param.getValue().toString());
			}
			myCalculator.recalculateAllFormulas();
			//get retValue
			try {
				result = myCalculator.getValue("mac_calc_retValue");
			} catch(Exception inEx) {
				CawLog.logException(inEx);
			}
		} catch(Exception e) {
			CheckMsgLib.createExcepMsg(e,null);
		}

		return result;
	}

	/**
	 * Single-parameter variant used for per-column conditions. Unlike the other two variants, it
	 * recalculates with the flag set to true.
	 */
	public static Object processFormula(String formula, String paramName, Object paramValue){
		Object result = null;
		try {
			MacCalculator myCalculator = new MacCalculator();
			myCalculator.addFormula("mac_calc_retValue", formula.trim());
			//add parameters
			myCalculator.addFormula(paramName,paramValue.toString());
			myCalculator.recalculateAllFormulas(true);
			//get retValue
			try {
				result = myCalculator.getValue("mac_calc_retValue");
			} catch(Exception inEx) {
				CawLog.logException(inEx);
			}
		} catch(Exception e) {
			CheckMsgLib.createExcepMsg(e,null);
		}

		return result;
	}

	/**
	 * Runs only when both a class name and a method name are set; otherwise the param keeps its
	 * current value. The class is created through its no-argument constructor. The method must be
	 * declared on that class itself with parameters (SqlEntity, String, int, double). Any failure
	 * leaves the value set to null.
	 */
	public static void processParam(BsRuleParam param, SqlEntity entity, String chkTable, int rowIndex, double tolerance) {
		if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
			Object ejcClass = null;
			try {
				Class<?> classz = Class.forName(param.getEjbClass());
				ejcClass = classz.newInstance();
			} catch (Exception e) {
				CawLog.logException(e);
			}

			Object result = null;
			if (ejcClass == null) {
				CawLog.error("ejcClass:" + param.getEjbClass() + " is miss!");
			} else {
				try {
					Method method = ejcClass.getClass().getDeclaredMethod(param.getEjbMethod(),SqlEntity.class,String.class,int.class,double.class);
					if (method == null) {
						CawLog.error("ejcMethod:" + param.getEjbMethod() + " is miss!");
					} else {
						result = method.invoke(ejcClass,entity,chkTable,rowIndex,tolerance);
					}
				} catch (Exception e){
					CawLog.logException(e);
				}
			}
			param.setValue(result);
		}
	}

	/**
	 * Same reflective pattern as processParam, but for conditions, with the signature (SqlEntity,
	 * String, String, BsRuleCond, int). Callers get null when the class or method cannot be
	 * created or invoked.
	 */
	public static Object processCond(SqlEntity entity, String module, String rule, BsRuleCond cond, int rowIndex) {
		Object ejcClass = null;
		try {
			Class<?> classz = Class.forName(cond.getEjbClass());
			ejcClass = classz.newInstance();
		} catch (Exception e) {
			CawLog.logException(e);
		}

		Object result = null;
		if (ejcClass == null) {
			CawLog.error("ejcClass:" + cond.getEjbClass() + " is miss!");
		} else {
			try {
				Method method = ejcClass.getClass().getDeclaredMethod(cond.getEjbMethod(), SqlEntity.class,String.class,String.class,BsRuleCond.class,int.class);
				if (method == null) {
					CawLog.error("ejcMethod:" + cond.getEjbMethod() + " is miss!");
				} else {
					result = method.invoke(ejcClass,entity,module,rule,cond,rowIndex);
				}
			} catch (Exception e) {
				CawLog.logException(e);
			}
		}

		return result;
	}

	/**
	 * Column order is fixed: retValue comes first with the rule's return type, then one column per
	 * parameter in list order. getRetValue reads the retValue column by that name.
	 */
	public static SqlTable initShowTable(String retType,List<BsRuleParam> paramList) {
		SqlTable retTable = new SqlTable();

		addShowTableField(retType,"retValue",retTable);

		for (BsRuleParam param : paramList) {
			addShowTableField(param.getType(),param.getName(),retTable);
		}

		return retTable;
	}

	/**
	 * Maps the RetType keys B, C, D and N to Boolean, String, Date and Double. Any other key falls
	 * back to an Object column rather than failing.
	 */
	public static void addShowTableField(String fieldType, String fieldName, SqlTable retTable) {
		if (fieldType.equals(RetType.B.getKey())) {
			retTable.addField(new SqlTableField(fieldName, Boolean.class));
		} else if (fieldType.equals(RetType.C.getKey())) {
			retTable.addField(new SqlTableField(fieldName, String.class));
		} else if (fieldType.equals(RetType.D.getKey())) {
			retTable.addField(new SqlTableField(fieldName, Date.class));
		} else if (fieldType.equals(RetType.N.getKey())) {
			retTable.addField(new SqlTableField(fieldName, Double.class));
		} else {
			retTable.addField(new SqlTableField(fieldName, Object.class));
		}
	}

	/**
	 * Types other than the four named ones return an empty string. A null date becomes DateLib's
	 * empty time instead of null.
	 */
	public static Object getValue(String type, Object value) {
		Object retVal = "";

		if (type.equals("char")) {
			retVal = ConvertLib.toString(value);
		} else if (type.equals("numeric")) {
			retVal = ConvertLib.toDouble(value);
		} else if (type.equals("boolean")) {
			retVal = ConvertLib.toBoolean(value);
		} else if (type.equals("date")) {
			if (value == null) {
				retVal = DateLib.getEmptyTime();
			} else {
				retVal = ConvertLib.toDate(value.toString());
			}
		}

		return retVal;
	}

	/**
	 * Aggregates the retValue column over every row, because each condition() returns true. For
	 * values 2, 4 and 9: avg gives 5, sum 15, max 9, min 2 and count 3. An unknown operation name,
	 * a null table or an empty table all give 0.
	 */
	public static double getRetValue(String retValue, SqlTable showTable) {
		double value = 0d;
		if (showTable == null || showTable.size() == 0) {
			return value;
		}

		// srcRow is the row each adapter is visiting while action() walks the table.
		if (retValue.equals(MathOp.avg.name())) {
			ITableSum sum = new TableSumAdapter(showTable) {
				@Override
				public boolean condition() {
					return true;
				}
				@Override
				public double sumExpr() {
					return showTable.getDouble(srcRow, "retValue");
				}
			};
			value = sum.action()/showTable.size();
		} else if (retValue.equals(MathOp.sum.name())) {
			ITableSum sum = new TableSumAdapter(showTable) {
				@Override
				public boolean condition() {
					return true;
				}
				@Override
				public double sumExpr() {
					return showTable.getDouble(srcRow, "retValue");
				}
			};
			value = sum.action();
		} else if (retValue.equals(MathOp.max.name())) {
			ITableMax max = new TableMaxAdapter(showTable) {
				@Override
				public boolean condition() {
					return true;
				}
				@Override
				public double maxExpr() {
					return showTable.getDouble(srcRow, "retValue");
				}
			};
			value = max.action();
		} else if (retValue.equals(MathOp.min.name())) {
			ITableMin min = new TableMinAdapter(showTable) {
				@Override
				public boolean condition() {
					return true;
				}
				@Override
				public double minExpr() {
					return showTable.getDouble(srcRow, "retValue");
				}
			};
			value = min.action();
		} else if (retValue.equals(MathOp.count.name())) {
			value = showTable.size();
		}

		return value;
	}

	/**
	 * Returns an index over the key columns of the check-table rows whose combined conditions
	 * fail, or null when there are no conditions or no such rows. keys must name columns in the
	 * check table, and each select returned by a condition must output those columns followed by a
	 * paramName equal to that condition's name.
	 */
	public static TableStaticIndexAdapter getCondChkIndex(BsRuleItem item,List<BsRuleCond> condList, SqlEntity entity, String[] keys) {
		if (condList == null || condList.size() <= 0) {
			return null;
		}

		StringBuffer sqlStr = new StringBuffer();
		SqlTable chkTable = entity.getData(item.getChkTable());
		Map<Integer,Map<String,BsRuleCond>> chkList = new HashMap<Integer,Map<String,BsRuleCond>>();//Map<Integer,Map<String,BsRuleCond>>; now.just.save.status 1~-1
		//step1.1
		for (int rec = 1; rec <= chkTable.size(); rec++) {
			Map<String,BsRuleCond> chkMap = new HashMap<String,BsRuleCond>();//Map<String,BsRuleCond>; now.just.save.status 1~-1
			for (BsRuleCond condParam : condList) {
				// A clone is used so that each row holds its own status and the shared condition
				// list is never changed.
				BsRuleCond cond = condParam.clone();
				Object value = validCondition(rec,cond,entity.getModuleType(),item.getName(),entity);//step1.2
				if (value instanceof Boolean) {
					cond.setStatus(ConvertLib.toBoolean(value) ? 1 : -1);
				} else {
					// Select results are left at the clone's initial status and are only raised to
					// 1 if the union query below returns their row.
					sqlStr.append(" union all " + ConvertLib.toString(value));
				}
				chkMap.put(cond.getName(),cond);
			}
			chkList.put(rec,chkMap);
		}

		//step1.2
		if (sqlStr.toString().length() > 0) {
			// The prefix returns no rows, because its where clause is always false, but it fixes
			// the column layout that every appended union member must follow.
			String prefixSql = getPrefixSql(item.getChkTable(), keys);
			SqlTable myTable = validCondition(prefixSql + sqlStr.toString());//step1.3
			if (myTable != null && myTable.size() > 0) {
				TableStaticIndexAdapter myChkStaticIndex = new TableStaticIndexAdapter(chkTable) {
					@Override
					public String getIndexKey() {
						return BsRuleCheckerUtil.getKeyStr(src,srcRow,keys);
					}
				};
				myChkStaticIndex.action();

				for (int index = 1; index <= myTable.size(); index++) {
					// A positive index means the returned keys matched a check row. That row's
					// condition named by paramName is then marked as passed.
					int rowIndex = myChkStaticIndex.seek(getKeyStr(myTable,index,keys));
					if (rowIndex > 0) {
						chkList.get(rowIndex).get(myTable.getString(index,"paramName")).setStatus(1);
					}
				}
			}
		}

		// Only key columns are copied, all typed as String, so the returned index can find rows
		// but carries no other data.
		SqlTable myChkTable = new SqlTable();
		for (int i = 0; i < keys.length; i++) {
			myChkTable.addField(new SqlTableField(keys[i], String.class));
		}
		for (int rec = 1; rec <= chkTable.size(); rec++) {
			//step2
			if (!chkCondition(chkList.get(rec))) {
				int rowIndex = myChkTable.addRow();
				for (int i = 0; i < keys.length; i++) {
					myChkTable.setValue(rowIndex, keys[i],chkTable.getValue(rec,keys[i]));
				}
			}
		}

		if (myChkTable != null && myChkTable.size() > 0) {
			TableStaticIndexAdapter chkStaticIndex = new TableStaticIndexAdapter(myChkTable) {
				@Override
				public String getIndexKey() {
					return BsRuleCheckerUtil.getKeyStr(src,srcRow,keys);
				}
			};
			chkStaticIndex.action();

			return chkStaticIndex;
		}

		return null;
	}

	/**
	 * Joins the key values with "^v^" after each one, so the values "1" and "X" give "1^v^X^v^".
	 * Both indexes in getCondChkIndex build keys with this method, so the two sides always match
	 * in form.
	 */
	public static String getKeyStr(SqlTable table, int row, String[] keys) {
		String keyStr = "";
		for (int i = 0; i < keys.length; i++) {
			keyStr += table.getValueStr(row,keys[i]) + "^v^";
		}

		return keyStr;
	}

	/**
	 * For table t and keys {id, code}, this gives "select id,code, 'test' as paramName from t
	 * where 1 = 2 ".
	 */
	public static String getPrefixSql(String table, String[] keys) {
		StringBuffer prefixSql = new StringBuffer();
		prefixSql.append("select ");
		for (int i = 0; i < keys.length; i++) {
			prefixSql.append(keys[i] + ",");
		}
		prefixSql.append(" 'test' as paramName");
		prefixSql.append(" from " + table);
		prefixSql.append(" where 1 = 2 ");

		return prefixSql.toString();
	}

	/**
	 * Returns true when there is no condition formula. Otherwise the formula, a JSON
	 * FilterGroupDto, is tested against a separate entity. That entity holds the main data, a copy
	 * of only row rec of the check table, and the reference tables that MacCheckerUtil derives
	 * from the formula. This makes the filter see just that row.
	 */
	public static boolean chkCondFormula(BsRuleItem item, SqlEntity entity, int rec, SqlTable chkTable) {
		if (!StringLib.isEmpty(item.getCondFormula())) {
			SqlEntity calcEntity = new SqlEntity();
			calcEntity.setMainData(entity.getMainData());
			calcEntity.setMainTableName(entity.getMainTableName());
			// When chkTable is null, refDatas is still computed, but neither it nor a check row
			// reaches the sub data.
			Map<String,SqlTable> refDatas = MacCheckerUtil.processRefTableMap(item.getCondFormula(),entity.getMainTableName(),entity.getMainData(),item.getChkTable(),chkTable);
			Map<String,SqlTable> subDatas = new HashMap<String,SqlTable>();
			if (chkTable != null) {
				subDatas.put(item.getChkTable(), SqlTableLib.copyRow(rec,chkTable));
				subDatas.putAll(MacCheckerUtil.getRefTableMap(refDatas,entity.getMainTableName(),item.getChkTable(), SqlTableLib.copyRow(rec,chkTable)));
			}
			calcEntity.setSubDatas(subDatas);
			FilterGroupDto dto = MacJSONUtil.jsonToObject(item.getCondFormula(), FilterGroupDto.class);
			if (!EntityCalcLib.isConditionPass(calcEntity,dto)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Merges row rec of chkTable into row myIndex of myTable. Mapping types from the JSON mapping
	 * info: 1 and 2 add, 3 adds one, 4 keeps the smaller value and 5 keeps the larger. Unmapped
	 * numeric columns add. Sums are rounded to 8 decimals.
	 */
	public static void calcMapping(BsRuleItem item, SqlTable myTable, int myIndex, SqlTable chkTable, int rec) {
		HashMap<String, String> mapping = new HashMap<String, String>();
		if (!StringLib.isEmpty(item.getMappingInfo())) {
			for (SumTypeField mapItem : MacJSONUtil.jsonToList(item.getMappingInfo(), SumTypeField.class)) {
				mapping.put(mapItem.getFieldName(), mapItem.getFieldType());
			}
		}

		int deci = 8;
		// A copy of the fields, as a count column may be added below.
		for (SqlTableField field : new ArrayList<>(myTable.getFields())) {
			Class<?> clazz = field.getFieldClass();
			// Only Double, BigDecimal, Float and Integer columns that the check row has are
			// accumulated. All other columns keep the first row's value; a count column is set below.
			if (!clazz.equals(Double.class) && !clazz.equals(BigDecimal.class) && !clazz.equals(Float.class) && !clazz.equals(Integer.class)
					|| !chkTable.isFieldExist(field.getName())) {
				continue;
			}

			String filedName = field.getName();
			if (mapping.containsKey(filedName)) {
				String filedType = mapping.get(filedName);
				if (filedType.equals("1") || filedType.equals("2")) {
					myTable.setValue(myIndex, filedName, MathLib.round(myTable.getValueNum(myIndex, filedName) + chkTable.getValueNum(rec, filedName), deci));
				} else if (filedType.equals("3")) {
					myTable.setValue(myIndex, filedName, MathLib.round(myTable.getValueNum(myIndex, filedName) + 1.0, deci));
				} else if (filedType.equals("4") || filedType.equals("5")) {
					// cr is true when the stored value is at least the incoming one. With stored 7
					// and incoming 3, type 4 replaces it with 3 while type 5 keeps 7.
					boolean cr = myTable.getValueNum(myIndex, filedName) >= chkTable.getValueNum(rec, filedName);
					if (cr && filedType.equals("4")) {
						myTable.setValue(myIndex, filedName, chkTable.getValueNum(rec,filedName));
					} else if (!cr && filedType.equals("5")) {
						myTable.setValue(myIndex, filedName, chkTable.getValueNum(rec,filedName));
					}
				}

				// A row's count starts at 2 on its first merge because the accumulated row already
				// held one row before it. Later merges add 1 each time.
				if (filedType.equals("2")) {
					String count = filedName + "_count";
					if (myTable.isFieldExist(count)) {
						// A row whose count is below 1, such as one that got the column through
						// another row's merge, is treated as 1 and so also reaches 2.
						myTable.setValue(myIndex, count, Math.max(myTable.getValueNum(myIndex,count), 1.0) + 1.0);
					} else {
						myTable.addField(new SqlTableField(filedName + "_count", Double.class));
						myTable.setValue(myIndex, filedName + "_count", 2);
					}
				}
			} else {
				myTable.setValue(myIndex, filedName, MathLib.round(myTable.getValueNum(myIndex, filedName) + chkTable.getValueNum(rec, filedName), deci));
			}
		}
	}

	/**
	 * Turns type 2 sums into averages by dividing by "<field>_count". If that column was never
	 * created, or a row's count is 0, no merge happened and the value stays as it is.
	 */
	public static void calcMapping_avg(BsRuleItem item, SqlTable myTable) {
		// The mapping JSON is parsed again here, so it must be the same item that was passed to
		// calcMapping. For a sum of 12 with a count of 3, the value becomes 4.
		if (StringLib.isEmpty(item.getMappingInfo())) {
			return;
		}
		List<SumTypeField> mappingList = MacJSONUtil.jsonToList(item.getMappingInfo(), SumTypeField.class);
		for (SumTypeField mapping : mappingList) {
			String filedName = mapping.getFieldName();
			String filedType = mapping.getFieldType();
			if(filedType.equals("2")) {
				if (myTable.isFieldExist(filedName + "_count")) {
					for(int myIndex = 1; myIndex <= myTable.size(); myIndex++) {
						if (myTable.getValueNum(myIndex, filedName + "_count") > 0) {
							myTable.setValue(myIndex, filedName, myTable.getValueNum(myIndex,filedName) / myTable.getValueNum(myIndex, filedName + "_count"));
						}
					}
				}
			}
		}
	}

	/**
	 * Copies each listed property into a new item one by one. Any property added to BsRuleItem is
	 * lost in the copy unless a line is added here.
	 */
	public static BsRuleItem copyBsRuleItem(BsRuleItem bsRuleItem) {
		BsRuleItem item=new BsRuleItem();
		item.setName(bsRuleItem.getName());
		item.setFormula(bsRuleItem.getFormula());
		item.setFormula1(bsRuleItem.getFormula1());
		item.setRetValue(bsRuleItem.getRetValue());
		item.setRetType(bsRuleItem.getRetType());
		item.setRetFormula(bsRuleItem.getRetFormula());
		item.setMess(bsRuleItem.getMess());
		item.setKey(bsRuleItem.getKey());
		item.setChkOrder(bsRuleItem.getChkOrder());
		item.setErrorKey(bsRuleItem.getErrorKey());
		item.setSkipFM(bsRuleItem.isSkipFM());
		item.setChkTable(bsRuleItem.getChkTable());
		item.setEjbClass(bsRuleItem.getEjbClass());
		item.setEjbMethod(bsRuleItem.getEjbMethod());
		item.setCondFormula(bsRuleItem.getCondFormula());
		item.setRequired(bsRuleItem.isRequired());
		item.setProbitted(bsRuleItem.isProbitted());
		item.setParamList(bsRuleItem.getParamList());
		item.setCondList(bsRuleItem.getCondList());

		return item;
	}
	
	/**
	 * Only the name, message and type are set. The value stays unset until processParam or a
	 * caller fills it.
	 */
	public static BsRuleParam bsRuleParam(String name, String mess, String type) {
		BsRuleParam param = new BsRuleParam();
		param.setName(name);
		param.setMess(mess);
		param.setType(type);
		
		return param;
	}
	
	/**
	 * Only for fields that MessLib marks as i18n on bsrulet, and only when the row's i18n column
	 * is not empty. The JSON in that column is searched for the key fieldName_lang, for example
	 * mess_fr for field mess and language fr. The language comes from the current user, or
	 * MessLib.sys_en when there is no user or the user has no language. Without a match, the plain
	 * column value is returned.
	 */
	public static String getI18nValueStr(SqlTable table,int rowIndex, String fieldName) {
		if (MessLib.isUseI18n("bsrulet", fieldName)) {
			if (!table.getString(rowIndex, MessLib.i18nField).isEmpty()) {
				String thisLang = MessLib.sys_en;
				UserDto user = CawContext.getUser();
				if (user != null && !StringLib.isEmpty(user.getLang())) {
					thisLang = user.getLang();
				}
				JSONObject i18nObject = JSONObject.parseObject(table.getString(rowIndex, MessLib.i18nField));
				Set<Map.Entry<String, Object>> entrySet = i18nObject.entrySet();
				for(Map.Entry<String, Object> i18nSingleItem : entrySet){
					if (i18nSingleItem.getKey().equals(fieldName + "_" + thisLang)) { 
						return i18nSingleItem.getValue().toString(); 
						}
				}
			}
		}
		
		return table.getValueStr(rowIndex, fieldName);
	}
	
	/**
	 * Adds the description of the row's beId lookup in parentheses, so "Stock low" with
	 * description "Main" becomes "Stock low (Main) ". When no lookup entry exists, the localized
	 * text is returned unchanged.
	 */
	public static String getConfMess(SqlTable table,int rowIndex, String fieldName) {
		long beId = table.getLong(rowIndex, "beId");
		String mess = BsRuleCheckerUtil.getI18nValueStr(table,rowIndex,fieldName);
		StLookupDto dto = StLookupLib.getDto("beId",beId);
		if (dto != null) {
			mess = mess + " (" + dto.getDesc() + ") ";
		}
		
		return mess;
	}
}
