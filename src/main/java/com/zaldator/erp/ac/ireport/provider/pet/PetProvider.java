/*
 * Builds the data for a payment print report from the result sets of the prtpet stored procedure.
 * initReportStru names each result set with an alias, and genIdsData runs the procedure for the
 * selected payment ids and passes the query to fillAndAdjustData. adjustData then links the alias
 * tables by key fields and attaches the pet, dbt and depo rows as sub-reports of main. It also
 * sets the labels and adds derived columns: per-currency invoice, deposit and prepayment totals, a
 * debit total and vendor invoice numbers. handleFieldRight pairs each shown field with the id
 * field that controls its access right.
 */
package com.zaldator.erp.ac.ireport.provider.pet;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.group.CalcField;
import com.zaldator.core.share.data.group.GroupType;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.data.ireport.pet.PetJrDto;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PetProvider extends MacModuleProvider {

	/**
	 * Each setAlias call takes the running index i and returns the next one, starting from -1, so
	 * the order of these lines sets the position each alias gets; siguser and apvuser both point
	 * at the same user source.
	 */
	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);
		int i = -1;
		i = MacReportUtil.setAlias(reData, i, "main", "mainpayreg");
		i = MacReportUtil.setAlias(reData, i, "pet", "payregt");
		i = MacReportUtil.setAlias(reData, i, "rem", "rempayreg");
		i = MacReportUtil.setAlias(reData, i, "dbt", "payregdbt");
		i = MacReportUtil.setAlias(reData, i, "depo", "payregdepo");
		i = MacReportUtil.setAlias(reData, i, "ven", "ven");
		i = MacReportUtil.setAlias(reData, i, "cur", "cur");
		i = MacReportUtil.setAlias(reData, i, "staff", "staff");
		i = MacReportUtil.setAlias(reData, i, "cnDept", "dept");
		i = MacReportUtil.setAlias(reData, i, "siguser", "user");
		i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
		i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
		i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
	}

	@Override
	public void adjustData(CawReportDataSet reData) {
		// This overload gives only one field name, so petId is used as the key on both sides.
		reData.setRelationTo("main", "petId", "rem");

		// Vendor rows are matched on the pair AIType plus AIId, not on a single id.
		reData.setRelationTo("main", new String[] { "AIType", "AIId" }, new String[] { "AIType", "AIId" }, "ven");
		reData.setRelationTo("main", "curId", "id", "cur");
		reData.setRelationTo("main", "staffId", "id", "staff");

		reData.setRelationTo("main", "cnDeptId", "id", "cnDept");
		reData.setRelationTo("main", "petId", "siguser");
		reData.setRelationTo("main", "petId", "apvuser");
		reData.setRelationTo("main", "virDeptId", "id", "virdept");
		reData.setRelationTo("dbt", "accId", "id", "chacc");
		// Pet, dbt and depo rows are split per payment by petId; dbt also carries its chacc
		// relation into the sub-report.
		reData.assignSubReport("main", "pet", null, "petId");
		reData.assignSubReport("main", "dbt", new String[] {"chacc"}, "petId");
		reData.assignSubReport("main", "depo", null, "petId");

		// Field names and label keys are paired by position, so both arrays must stay the same
		// length; petId and code share the same payNo label.
		reData.setColumnDesc("main",
				new String[] { "petId", "code", "man", "email", "telCountry", "telArea", "tel", "faxCountry", "faxArea", "fax", "AICode",
						"jlTypeCode", "jlTypeDesc", "virDeptCode", "virDeptDesc" },
				new String[] { "ce01_ac.payNo", "ce01_ac.payNo", "ce01_core.contactPerson", "ce01_core.manEmail", "ce01_core.manTelCountry",
						"ce01_core.manTelArea", "ce01_core.manTel", "ce01_core.manFaxCountry", "ce01_core.manFaxArea", "ce01_core.manFax",
						"ce01_core.creditor", "ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode",
						"ce01_core.virDeptDesc" });
		reData.setColumnDesc("pet", new String[] { "petId", "curCode", "curDesc", "curSym", "sTranCode" },
				new String[] { "ce01_ac.payNo", "ce01_core.curCode", "ce01_core.curDesc", "ce01_core.curSym", "ce01_core.sourceTransaction" });
		reData.setColumnDesc("dbt", new String[] { "petId", "accCode", "aDesc", "curCode", "curDesc", "curSym", "bkopNo" },
				new String[] { "ce01_ac.payNo", "ce01_ac.accCode", "ce01_ac.accDesc", "ce01_core.curCode", "ce01_core.curDesc", "ce01_core.curSym",
						"ce01_ac.bkopnoCreditor" });
		reData.setColumnDesc("depo", new String[] { "petId", "sTranCode", "accTrCode", "accTrDesc", "curCode", "curDesc", "curSym" },
				new String[] { "ce01_ac.payNo", "ce01_core.sourceTransaction", "ce01_ac.accCode", "ce01_ac.accDesc", "ce01_core.curCode",
						"ce01_core.curDesc", "ce01_core.curSym" });
		reData.setColumnDesc("rem", "petId", "ce01_ac.payNo");
		reData.setColumnDesc("staff", new String[] { "id", "code", "desc" },
				new String[] { "ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc" });
		reData.setColumnDesc("cur", new String[] { "id", "code", "desc", "sym" },
				new String[] { "ce01_core.domCur", "ce01_core.domCurCode", "ce01_core.domCurDesc", "ce01_core.domCurSym" });
		reData.setColumnDesc("cnDept", new String[] { "id", "code", "desc" },
				new String[] { "ce01_core.cnDept", "ce01_core.cnDeptCode", "ce01_core.cnDeptDesc" });
		// The report dto must be a PetJrDto, or this cast throws.
		PetJrDto jrDto = (PetJrDto) this.getReportDto();
		this.handleHtmlField(reData, jrDto);
		this.handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());
		// The derived-column steps run after the labels are set; genVenInvNo runs last and adds
		// its own venInvNo column to pet.
		gen_displaycode(reData.getSqlResult("pet"),jrDto);
		this.gen_discCount(reData.getSqlResult("main"), reData.getSqlResult("depo"));
		this.calc_tran_ttl_amt(reData.getSqlResult("main"), reData.getSqlResult("pet"), reData.getSqlResult("depo"), reData.getSqlResult("dbt"));
		this.gen_displayTelFax2(reData.getSqlResult("main"), reData.getSqlResult("ven"), jrDto.getLangCode());
		genVenInvNo(reData.getSqlResult("pet"));
	}

	@Override
	public void handleFieldRight(CawReportDataSet reData) {
		super.handleFieldRight(reData);
		// Each shown field is paired by position with the id field that governs its right: the
		// eight contact fields all follow manId, for 13 entries in each array.
		this.setFieldRight(reData,
				new String[] { "main.man", "main.email", "main.telCountry", "main.telArea", "main.tel", "main.faxCountry", "main.faxArea",
						"main.fax", "main.AICode", "main.jlTypeCode", "main.jlTypeDesc", "main.virDeptCode", "main.virDeptDesc" },
				new String[] { "main.manId", "main.manId", "main.manId", "main.manId", "main.manId", "main.manId", "main.manId", "main.manId",
						"main.AIId", "main.jlTypeId", "main.jlTypeId", "main.virDeptId", "main.virDeptId" });
		// The transaction date tDate is governed by the source transaction id, not by a date
		// field.
		this.setFieldRight(reData, new String[] { "pet.curCode", "pet.curDesc", "pet.curSym", "pet.sTranCode", "pet.tDate" },
				new String[] { "pet.curId", "pet.curId", "pet.curId", "pet.sTranId", "pet.sTranId" });
		this.setFieldRight(reData, new String[] { "dbt.accCode", "dbt.aDesc", "dbt.curCode", "dbt.curDesc", "dbt.curSym", "dbt.bkopNo" },
				new String[] { "dbt.accId", "dbt.accId", "dbt.curId", "dbt.curId", "dbt.curId", "dbt.bkopNoId" });
		this.setFieldRight(reData, new String[] { "depo.sTranCode", "depo.curCode", "depo.curDesc", "depo.curSym" },
				new String[] { "depo.sTranId", "depo.curId", "depo.curId", "depo.curId" });
		// These overloads apply a single main or dbt id field to every column of a whole alias
		// table.
		this.setFieldRight(reData, "staff", "main.staffId");
		this.setFieldRight(reData, "ven", "main.AIId");
		this.setFieldRight(reData, "cur", "main.curId");
		this.setFieldRight(reData, "cnDept", "main.cnDeptId");
		this.setFieldRight(reData, "virdept", "main.virDeptId");
		this.setFieldRight(reData, "chacc", "dbt.accId");
	}

	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();
		PetJrDto jrDto = (PetJrDto) this.getReportDto();
		// The id string goes inside a single-quoted literal of a JDBC CALL escape, so it is
		// escaped first.
		String sql = "{CALL prtpet('" + toSqlLiteralContent(jrDto.getMainIdString()) + "')}";
		MacQuery query = new MacQuery();
		query.setQuery(sql);
		return fillAndAdjustData(query);
	}

	/**
	 * Null gives an empty literal; backslashes are doubled, then quotes, so a'b\c becomes a''b\\c.
	 */
	private static String toSqlLiteralContent(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Empty here; adjustData still calls it, so a subclass can override it to fill display codes
	 * on pet rows.
	 */
	protected void gen_displaycode(CawReportSqlTable query,PetJrDto jrDto){
	};

	// Totals per payment: invoice, deposit and prepayment amounts by currency, plus the debit total in transaction currency
	protected void calc_tran_ttl_amt(CawReportSqlTable query, CawReportSqlTable pet, CawReportSqlTable depo, CawReportSqlTable dbt) {
		// Pet amounts are summed per payment, settle type and currency symbol before being split
		// by settle type.
		List<String> groupFields = Arrays.asList(new String[] { "petId", "settleType", "curSym" });
		List<CalcField> calcFields = new ArrayList<CalcField>();
		calcFields.add(MacSqlTableLib.genCalcField("amt", GroupType.SUM, "amt"));
		SqlTable myTable = SqlTableLib.group(pet, groupFields, calcFields);
		SqlTable myTable1 = myTable.genEmptyTable();
		// The anonymous subclass supplies condition(), which reads settleType of the source row at
		// incRow, so action() fills myTable1 with the invoice groups only.
		ITableAppend footerAppend = new TableAppendAuto(myTable1, myTable) {
			public boolean condition() {
				return myTable.getValueStr(this.incRow, "settleType").equals("invoice");
			}
		};
		footerAppend.action();
		// The same copy with deposit fills myTable2; groups of any other settle type go into
		// neither table.
		SqlTable myTable2 = myTable.genEmptyTable();
		footerAppend = new TableAppendAuto(myTable2, myTable) {
			public boolean condition() {
				return myTable.getValueStr(this.incRow, "settleType").equals("deposit");
			}
		};
		footerAppend.action();
		// Deposit rows are summed per payment and currency only, since they carry no settle type
		// split.
		groupFields = Arrays.asList(new String[] { "petId", "curSym" });
		calcFields = new ArrayList<CalcField>();
		calcFields.add(MacSqlTableLib.genCalcField("depoAmt", GroupType.SUM, "amt"));
		SqlTable myTable3 = SqlTableLib.group(depo, groupFields, calcFields);
		// Each call adds a text currency column and a text amount column to main, filled from one
		// of the three grouped tables.
		gen_ttl_amt(query, myTable1, "ttlPetInvCur", "ttlPetInvAmt");
		gen_ttl_amt(query, myTable2, "ttlPetDepoCur", "ttlPetDepoAmt");
		gen_ttl_amt(query, myTable3, "ttlDepoCur", "ttlDepoAmt");
		// The debit total is summed row by row in the nested loop below, over every dbt row with
		// the same petId.
		query.addField(new SqlTableField("ttlDbtAmt", Double.class));
		for (int j = 1; j <= query.size(); j++) {
			long petId = query.getLong(j, "petId");
			for (int i = 1; i <= dbt.size(); i++) {
				if (petId == dbt.getLong(i, "petId")) {
					// c_d gives the sign; the domestic amount is divided by the main row's rate
					// and rounded to the amount decimals of the first row's beId, e.g. c_d -1,
					// domAmt 780, rate 7.8 gives -100.
					double domAmt = dbt.getInteger(i, "c_d") * dbt.getDouble(i, "domAmt");
					double amt = MathLib.round(domAmt / query.getValueNum(j, "rate"), MacUtil.getAmtDecimal(Long.valueOf(query.getLong(1, "beId"))));
					query.setValue(j, "ttlDbtAmt", query.getDouble(j, "ttlDbtAmt") + amt);
				}
			}
		}
	}

	// Writes one line per currency into curField/amtFiled; falls back to the payment currency with a zero amount
	protected void gen_ttl_amt(CawReportSqlTable query, SqlTable sub, String curField, String amtFiled) {
		// Both columns are text, since one cell can hold several newline-joined entries.
		query.addField(new SqlTableField(curField, String.class));
		query.addField(new SqlTableField(amtFiled, String.class));
		// The decimal count comes from the first main row's beId and is used for every row.
		int inDecimal = MacUtil.getAmtDecimal(query.getLong(1, "beId"));
		for (int j = 1; j <= query.size(); j++) {
			long petId = query.getLong(j, "petId");
			for (int i = 1; i <= sub.size(); i++) {
				// Groups whose sum is zero are skipped, so they add no line.
				if (petId == sub.getLong(i, "petId") && sub.getDouble(i, "amt") != 0) {
					String invCur = query.getValueStr(j, curField);
					String invAmt = query.getValueStr(j, amtFiled);
					// A newline goes between entries, e.g. groups in $ and € give "$\n€" with the
					// matching amounts on the same lines.
					if (!invCur.isEmpty()) {
						invCur += "\n";
						invAmt += "\n";
					}
					query.setValue(j, curField, invCur + sub.getValueStr(i, "curSym"));
					query.setValue(j, amtFiled, invAmt + MacUtil.jmisNumericToString(sub.getDouble(i, "amt"), inDecimal));
				}
			}
			// A payment with no non-zero group shows its own currency symbol and a zero amount
			// formatted to inDecimal places.
			if (query.getValueStr(j, curField).isEmpty()) {
				query.setValue(j, curField, query.getValueStr(j, "curSym"));
				query.setValue(j, amtFiled, MacUtil.jmisNumericToString(0.0, inDecimal));
			}
		}
	}

	// Looks up the vendor invoice number of each settled invoice in its source module's main table
	private void genVenInvNo(CawReportSqlTable pet) {
		// venInvNo starts empty and is only set where a match is found below.
		pet.addField(new SqlTableField("venInvNo", String.class));
		// Each source type maps to a comma-joined list of its ids, e.g. two invoices of one type
		// with ids 5 and 9 give "5,9".
		Map<String, String> moduleIdsMap = new HashMap<String, String>();
		for (int i : pet) {
			if (pet.getValueStr(i, "settleType").equals("invoice")) {
				String sTranType = pet.getValueStr(i, "sTranType");
				long sTranId = pet.getLong(i, "sTranId");
				// Rows with no source type or a non-positive source id are left out of the lookup.
				if (!sTranType.isEmpty() && sTranId > 0) {
					String ids = ConvertLib.toString(moduleIdsMap.get(sTranType));
					if (!ids.isEmpty())
						ids += ",";
					ids += sTranId + "";
					moduleIdsMap.put(sTranType, ids);
				}
			}
		}
		if (moduleIdsMap.size() > 0) {
			StringBuffer sql = new StringBuffer();
			// One select is added per source type whose module's main table has a venInvNo column,
			// and the selects are joined with union all into one query.
			for (String sTranType : moduleIdsMap.keySet()) {
				String ids = ConvertLib.toString(moduleIdsMap.get(sTranType));
				if (!ids.isEmpty()) {
					Module module = CawGlobal.getModule(sTranType);
					if (module != null) {
						String mainTableName = module.getMainTable();
						DdTable ddt = CawGlobal.getDDTable(mainTableName);
						if(ddt != null && ddt.getColumn().containsKey("venInvNo")) {
							if(!sql.toString().isEmpty())
								sql.append(" union all ");
							// The ids are joined from long values, and ce01Module is renamed to
							// sTranType so the result can be matched on the same two keys as pet.
							sql.append(" select ce01Module as sTranType, id as sTranId, venInvNo from " + mainTableName + " where id in (" + ids + ") ");
						}
					}
				}
			}
			if(!sql.toString().isEmpty()) {
				SqlTable venInvNoInfo = CawDs.getSqlResult(sql.toString());
				if(venInvNoInfo != null && venInvNoInfo.size() > 0) {
					// The result is indexed on type plus id, so each pet row is found by one seek
					// instead of a scan.
					TableStaticIndexAdapter venInvNoInfoIndex = MacUtil.getStaticIndex(venInvNoInfo, new String[] {"sTranType", "sTranId"});
					for (int i : pet) {
						if (pet.getValueStr(i, "settleType").equals("invoice")) {
							int venInvNoInfoRec = venInvNoInfoIndex.seek(MacUtil.getIndexStr(pet, i, new String[] {"sTranType", "sTranId"}));
							// A seek result above zero is the matching row.
							if(venInvNoInfoRec > 0) {
								pet.setValue(i, "venInvNo", venInvNoInfo.getValue(venInvNoInfoRec, "venInvNo"));
							}
						}
						// sTranCode is replaced with the looked-up code on every row that has a
						// source, invoice or not, but only when the union query returned rows.
						String sTranType = pet.getValueStr(i, "sTranType");
						long sTranId = pet.getLong(i, "sTranId");
						if (!sTranType.isEmpty() && sTranId > 0) {
							pet.setValue(i, "sTranCode", StLookupLib.getDto(sTranType, sTranId).getCode());
						}
					}
				}
			}
		}
	}
}
