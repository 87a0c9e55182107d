/*
 * Supplies data for the allocation print report. initReportStru names the result sets: allocation
 * headers, allotment lines, remarks and debt lines, followed by lookups. genIdsData runs the
 * prtallo procedure for the selected ids through fillAndAdjustData. adjustData computes
 * per-allocation totals, links the lookup tables and the two line tables to the header, and sets
 * column labels. handleFieldRight ties each displayed field to the id field whose access right
 * governs it.
 */
package com.zaldator.erp.ac.ireport.provider.allo;

import java.util.Objects;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.ac.share.data.ireport.allo.AlloJrDto;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;

public class AlloProvider extends MacModuleProvider {

	@Override
	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);
		
		// i is replaced by each setAlias return value, so the order of these calls fixes each
		// alias's position.
		int i = -1;
		i = MacReportUtil.setAlias(reData, i, "main", "mainarapallo");
		i = MacReportUtil.setAlias(reData, i, "allot", "arapallot");
		i = MacReportUtil.setAlias(reData, i, "rem", "remarapallo");
		i = MacReportUtil.setAlias(reData, i, "dbt", "arapallodbt");
		
		i = MacReportUtil.setAlias(reData, i, "cus", "cus");
		i = MacReportUtil.setAlias(reData, i, "ven", "ven");
		
		i = MacReportUtil.setAlias(reData, i, "staff", "staff");
		i = MacReportUtil.setAlias(reData, i, "cnDept", "dept");
		i = MacReportUtil.setAlias(reData, i, "siguser", "user");
		// Signing and approving users both use the "user" source under separate aliases.
		i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
		
		i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
	
		i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
		
	}
	
	@Override
	public void adjustData(CawReportDataSet reData) {

		// The report DTO must be an AlloJrDto, or this cast throws.
		AlloJrDto jrDto = (AlloJrDto) getReportDto();

    handleHtmlField(reData, jrDto);
		// Totals and sort orders are computed before the tables are linked and assigned as
		// subreports.
		gen_displaycode(reData.getSqlResult("main"), reData.getSqlResult("allot"), reData.getSqlResult("dbt"), jrDto);

		reData.setRelationTo("main", "alloId", "rem");		// remark table

		reData.setRelationTo("main", "dAIId", "id", "cus");
		reData.setRelationTo("main", "cAIId", "id", "ven");
		
		reData.setRelationTo("main", "staffId", "id", "staff");
		reData.setRelationTo("main", "cnDeptId", "id", "cnDept");
		// Both user aliases are matched on alloId rather than on an id column.
		reData.setRelationTo("main", "alloId", "siguser");
		reData.setRelationTo("main", "alloId", "apvuser");

		reData.setRelationTo("main", "virDeptId", "id", "virdept");
		
		// debt table
		reData.setRelationTo("dbt", "accId", "id", "chacc");
		
		// Allotment and debt lines become subreports of each header, matched on alloId; the debt
		// subreport also carries the chacc lookup.
		reData.assignSubReport("main", "allot", null, "alloId");
		reData.assignSubReport("main", "dbt", new String[] { "chacc" }, "alloId");


		// set the column name
		reData.setColumnDesc("main", new String[] { "alloId", "dTelCountry", "dTelArea", "dTel", "dFax", "dAICode", "cTelCountry",
				"cTelArea", "cTel", "cFax", "cAICode", "jlTypeCode", "jlTypeDesc", "virDeptCode", "virDeptDesc" }, new String[] { "ce01_ac.arapAllo",
						"ce01_core.telCountry", "ce01_core.telArea", "ce01_core.tel", "ce01_core.fax", "ce01_core.debtor", "ce01_core.telCountry",
						"ce01_core.telArea", "ce01_core.tel", "ce01_core.fax", "ce01_ac.creditor", "ce01_core.doctypeCode", "ce01_core.doctypeDesc",
						"ce01_core.virDeptCode", "ce01_core.virDeptDesc" }); 

		// Each field name pairs with the message code in the same position, so both arrays must
		// keep equal length and order.
		reData.setColumnDesc("allot", new String[] { "alloId", "curCode", "curDesc", "curSym", "sTranCode" }, new String[] {"ce01_ac.arapAllo",
			"ce01_core.curCode", "ce01_core.curDesc", "ce01_core.curSym", "ce01_core.sourceTransaction" });

		reData.setColumnDesc("dbt", new String[] { "alloId", "accCode", "aDesc", "curCode", "curDesc", "curSym",
			"dBkopNo", "cBkopNo"}, new String[] { "ce01_ac.arapAllo", "ce01_ac.accCode", "ce01_ac.accDesc",
				"ce01_core.curCode", "ce01_core.curDesc", "ce01_core.curSym", "ce01_ac.bkopnoDebtor", "ce01_ac.bkopnoCreditor" });		 
		
		reData.setColumnDesc("rem", "alloId", "ce01_ac.arapAllo");
		reData.setColumnDesc("staff", new String[] {"id", "code", "desc"}, new String[] {"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"}); 
		reData.setColumnDesc("cnDept", new String[] {"id", "code", "desc"}, new String[] {"ce01_core.cnDept", "ce01_core.cnDeptCode", "ce01_core.cnDeptDesc"});
		
	}
	
	
	@Override
	public void handleFieldRight(CawReportDataSet reData) {
		// The base rules are applied first, then the field-to-id mappings below are added.
		super.handleFieldRight(reData);

		// Each displayed field is governed by the id field in the same position, e.g. main.dTel
		// follows main.dAIId.
		setFieldRight(reData, new String[] {					 
				"main.dTelCountry", "main.dTelArea", "main.dTel", "main.dFax", "main.dAICode",
				"main.cTelCountry", "main.cTelArea", "main.cTel", "main.cFax", "main.cAICode",
				"main.jlTypeCode", "main.jlTypeDesc",
				"main.virDeptCode", "main.virDeptDesc"},
				new String[] {"main.dAIId", "main.dAIId", "main.dAIId", "main.dAIId", "main.dAIId",
				"main.cAIId", "main.cAIId", "main.cAIId", "main.cAIId", "main.cAIId",
				"main.jlTypeId", "main.jlTypeId",
				"main.virDeptId", "main.virDeptId"}
				);
		
		setFieldRight(reData, new String[] {
				"allot.curCode", "allot.curDesc", "allot.curSym", "allot.sTranCode", "allot.tDate"},
				new String[] {"allot.curId", "allot.curId", "allot.curId", "allot.sTranId", "allot.sTranId"}		
				);
		
		setFieldRight(reData, new String[] {
				"dbt.accCode", "dbt.aDesc", "dbt.curCode", "dbt.curDesc", "dbt.curSym", "dbt.dBkopNo", "dbt.cBkopNo"},
				new String[] {"dbt.accId", "dbt.accId", "dbt.curId", "dbt.curId", "dbt.curId", "dbt.dBkopNoId", "dbt.cBkopNoId" }		
				);
	
		// These lookup aliases are governed as a whole by a single id field of the table that
		// links to them.
		setFieldRight(reData, "staff", "main.staffId");
		setFieldRight(reData, "cus", "main.dAIId");
		setFieldRight(reData, "ven", "main.cAIId");
		setFieldRight(reData, "cnDept", "main.cnDeptId");
		setFieldRight(reData, "virdept", "main.virDeptId");
		setFieldRight(reData, "chacc", "dbt.accId");
	}

	@Override
	public CawReportDataSet genIdsData() {

		super.genIdsData();
 
		AlloJrDto jrDto = (AlloJrDto) getReportDto();
		
		
		// All selected allocation ids go to the procedure as one string argument.
		String sql = "{CALL prtallo('" + jrDto.getMainIdString() + "')}" ; 

   		MacQuery query = new MacQuery();
		query.setQuery(sql);
		
		return this.fillAndAdjustData(query);
	}
	
	/**
	 * Adds total columns to the headers and an "order" column to the allotment lines, then fills
	 * them per header. Each header row rescans every allotment and debt row, keeping only rows
	 * with the same alloId.
	 */
	protected void gen_displaycode(CawReportSqlTable query, CawReportSqlTable allot, CawReportSqlTable dbt, AlloJrDto jrDto) {

		query.addField(new SqlTableField("ttlInvAmt", Double.class));
		query.addField(new SqlTableField("ttlDepoAmt", Double.class));
		query.addField(new SqlTableField("ttlAmt", Double.class));
		query.addField(new SqlTableField("ttlDbtRec", Double.class));
		query.addField(new SqlTableField("ttlDbtPay", Double.class));
		
		// Invoice lines get order 1 and all other lines order 2, so after sorting by alloId and
		// order, invoices come first within each allocation.
		allot.addField(new SqlTableField("order", Integer.class));
		
		for (int j = 1; j <= query.size(); j ++ ) {
		String alloId = query.getValueStr(j, "alloId");
		double ttlInvAmt = 0;
		double ttlDepoAmt = 0;
		for (int i = 1; i <= allot.size(); i ++ ) {
			// Objects.equals lets a null alloId match only another null.
			if (!Objects.equals(alloId, allot.getValueStr(i, "alloId")))
				continue;
			// For an invoice line with domAmt 100 and c_d 1 and a deposit line with domAmt 40 and
			// c_d -1, ttlInvAmt is 100, ttlDepoAmt is -40 and ttlAmt is 60.
			if (MacUtil.isIn(allot.getValueStr(i, "srcType"), new String[] {"arInvoice", "apInvoice"}))  {
				ttlInvAmt += allot.getValueNum(i, "domAmt") * allot.getValueNum(i, "c_d");
				allot.setValue(i, "order", 1);
			} else {
				ttlDepoAmt += allot.getValueNum(i, "domAmt") * allot.getValueNum(i, "c_d");
				allot.setValue(i, "order", 2);
			}
		}
		
		// A header with no matching lines still gets zero totals.
		query.setValue(j, "ttlInvAmt", ttlInvAmt);
		query.setValue(j, "ttlDepoAmt", ttlDepoAmt);
		query.setValue(j, "ttlAmt", ttlInvAmt + ttlDepoAmt);
		
		double ttlDbtRec = 0;
		double ttlDbtPay = 0;
		for (int i = 1; i <= dbt.size(); i ++ ) {
			if (!Objects.equals(alloId, dbt.getValueStr(i, "alloId")))
				continue;
			// Debt amounts are summed unsigned: a positive c_d counts toward receivable, and zero
			// or negative toward payable.
			if (dbt.getInteger(i, "c_d") > 0) 
				 ttlDbtRec += dbt.getValueNum(i, "domAmt");
			else 
				 ttlDbtPay += dbt.getValueNum(i, "domAmt");
		}
		query.setValue(j, "ttlDbtRec", ttlDbtRec);
		query.setValue(j, "ttlDbtPay", ttlDbtPay);
		}
		
		
		// change order
		MacSqlTableLib.changeOrder(allot, new String[] {"alloId", "order"});
		// Debt lines are grouped by allocation, then ordered by their c_d direction.
		MacSqlTableLib.changeOrder(dbt, new String[] {"alloId", "c_d"});
		
	}
}
