/*
 * Prepares data for a project print report. genIdsData calls the stored procedure prtproject with
 * the selected main ids and hands the query to fillAndAdjustData. adjustData then merges product
 * codes into descriptions, links the result tables by key, nests the price tables as sub-reports
 * and sets column captions. initReportStru names the result tables through a counter that each
 * setAlias call takes and returns, and handleFieldRight ties each display field to the id field
 * whose access right governs it.
 */
package com.zaldator.erp.pjm.ireport.provider.project;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.pjm.share.data.ireport.project.ProjectJrDto;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;

public class ProjectProvider extends TradeModuleProvider {
	/**
	 * Alias counter, starting at -1, held on the instance and passed through each setAlias call.
	 */
	private int i = -1;
	
	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);
		i = MacReportUtil.setAlias(reData, i, "mainpj", "mainpj");
		i = MacReportUtil.setAlias(reData, i, "pricepj", "pricepj");
		i = MacReportUtil.setAlias(reData, i, "pricepjc", "pricepjc");
		i = MacReportUtil.setAlias(reData, i, "pricepjdetail", "pricepjdetail");
		i = MacReportUtil.setAlias(reData, i, "rempj", "rempj");
		// The signing and approving user tables both pass "user" as the second name and differ
		// only in their first name.
		i = MacReportUtil.setAlias(reData, i, "cli", "cus");
		i = MacReportUtil.setAlias(reData, i, "cur", "cur");
		i = MacReportUtil.setAlias(reData, i, "staff", "staff");
		i = MacReportUtil.setAlias(reData, i, "siguser", "user");
		i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
		i = MacReportUtil.setAlias(reData, i, "pro", "pro");
		i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
	}
	
	@Override
	public void adjustData(CawReportDataSet reData) {
		// The base trade adjustments run first, before this report's own changes.
		super.adjustData(reData);
		ProjectJrDto jrDto = (ProjectJrDto) (Object) getReportDto();
		handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());
		handleHtmlField(reData, jrDto);
		// Descriptions are rewritten for all three price tables before any relations or
		// sub-reports are built.
		gen_displaycode(reData.getSqlResult("pricepj"), jrDto);
		gen_displaycode(reData.getSqlResult("pricepjc"), jrDto);
		gen_displaycode(reData.getSqlResult("pricepjdetail"), jrDto);
		// The three-argument calls link on projectId, and the four-argument calls link a mainpj
		// field to the target's id, e.g. mainpj.cusId to cli.id.
		reData.setRelationTo("mainpj", "projectId", "rempj");
		reData.setRelationTo("mainpj", "cusId", "id", "cli");
		reData.setRelationTo("mainpj", "curId", "id", "cur");
		reData.setRelationTo("mainpj", "staffId", "id", "staff");
		reData.setRelationTo("mainpj", "projectId", "siguser");
		reData.setRelationTo("mainpj", "projectId", "apvuser");
		
		reData.setRelationTo("pricepj", "proId", "id","pro");
		reData.setRelationTo("pricepj", "accId", "id","chacc");
		
		// pricepj and pricepjc are nested under each mainpj row by projectId, with pro and proco
		// passed as the third argument.
		reData.assignSubReport("mainpj", "pricepj", new String[] {"pro","proco"}, "projectId");
		reData.assignSubReport("mainpj", "pricepjc", new String[] {"pro","proco"}, "projectId");
		
		// Detail rows are nested under pricepjc by the pair projectId and footerkey, so both
		// fields must be present.
		reData.assignSubReport("pricepjc", "pricepjdetail", null, new String[] {"projectId","footerkey"});
		
		// Each column is paired by position with a message key, so both arrays must have the same
		// length.
		reData.setColumnDesc("mainpj", new String[] {"projectId","code","man","tel","fax","doctypeCode","doctypeDesc"}, new String[] {"ce01_trdg.sorno","ce01_trdg.sorno","ce01_core.contactPerson",
				"ce01_core.tel","ce01_core.fax","ce01_core.doctypeCode","ce01_core.doctypeDesc"});
		reData.setColumnDesc("pricepj", new String[] {"projectId","proCode","unitCode","packingUnitCode","innerUnitCode",
				"sourceCliCode","sourceCliDesc"}, new String[] {"ce01_trdg.sorno","ce01_core.proCode","ce01_core.unitCode","ce01_core.packingUnit",
						"ce01_core.inner_unit","ce01_core.sourceCusCode","ce01_core.sourceCusDesc"});
		reData.setColumnDesc("rempj", new String[] {"projectId","shiptel","shipfax"}, new String[] {"ce01_trdg.sorno","ce01_trdg.shiptel","ce01_trdg.shipfax"});
		reData.setColumnDesc("staff", new String[] {"id","code","desc"}, new String[] {"ce01_core.staff","ce01_core.staffCode","ce01_core.staffDesc"});
		reData.setColumnDesc("cli", new String[] {"id","code"}, new String[] {"ce01_core.cus","ce01_core.cus"});
		reData.getSqlResult("mainpj").getLong(1, "beId");
	}
	
	@Override
	public void handleFieldRight(CawReportDataSet reData) {
		super.handleFieldRight(reData);
		ProjectJrDto jrDto = (ProjectJrDto) (Object) getReportDto();
		
		// Display fields are matched by position to the id fields that govern their rights, e.g.
		// mainpj.tel follows mainpj.cusId and mainpj.ttlTranQty follows pricepj.qty.
		setFieldRight(reData, new String[] { "mainpj.man","mainpj.telCountry","mainpj.telArea","mainpj.tel","mainpj.fax",
				"mainpj.doctypeCode","mainpj.doctypeDesc",
				"mainpj.virDeptCode","mainpj.virDeptDesc","mainpj.ttlTranQty","mainpj.ttlTranUnit"}, 
				new String[] { "mainpj.manId","mainpj.cusId","mainpj.cusId","mainpj.cusId","mainpj.cusId",
				"mainpj.doctypeId","mainpj.doctypeId",
				"mainpj.virDeptId","mainpj.virDeptId","pricepj.qty","pricepj.unitId" });
		
		setFieldRight(reData, new String[] { 
				"pricepj.proCode","pricepj.unitCode",
				"pricepj.packingUnitCode","pricepj.innerUnitCode",
				"pricepj.sourceCliCode","pricepj.sourceCliDesc"}, 
				new String[] {
				"pricepj.proId","pricepj.unitId",
				"pricepj.packingUnitId","pricepj.innerUnitId",
				"pricepj.sourceCliId","pricepj.sourceCliId"});
		
		setFieldRight(reData, new String[] {
				"rempj.shiptel","rempj.shipfax"}, 
				new String[] {
				"rempj.shipCodeId","rempj.shipCodeId"});
		
		// This form applies the right of one id field to a whole table alias, e.g. all staff
		// fields follow mainpj.staffId.
		setFieldRight(reData, "staff", "mainpj.staffId");
		setFieldRight(reData, "cli", "mainpj.cusId");
		setFieldRight(reData, "cur", "mainpj.curId");
		setFieldRight(reData, "pro", "pricepj.proId");
		setFieldRight(reData, "chacc", "sodisc.accId");
		setFieldRight(reData, new String[] {"sobompt.processCode"}, new String[] {"sobompt.processId"});
		setFieldRight(reData, new String[] { 
				"sobomt.proCode","sobomt.unitCode","sobomt.processCode",
				"sobomt.matcatCode","sobomt.venCode"}, 
				new String[] {
				"sobomt.proId","sobomt.unitId","sobomt.processId","sobomt.matcatId","sobomt.venId"});
	}
	
	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();
		ProjectJrDto jrDto = (ProjectJrDto) (Object) getReportDto();
		// All selected ids go to the procedure as a single string parameter.
		String sql = StrUtil.genSqlStrObjects("{CALL prtproject(?)}", jrDto.getMainIdString());
		MacQuery query = new MacQuery();
		query.setQuery(sql);
		return fillAndAdjustData(query);
	}
	protected void gen_displaycode(CawReportSqlTable query, ProjectJrDto jrDto) {
		boolean isRichText = "richText".equals(jrDto.getPrtTextFormat());
		String mydisplay="";
		String mytemp="";
		// Report rows are indexed from 1 to size().
		for(int i=1;i<=query.size();i++) {
			mydisplay="";
			// With price code printing on, the product code comes first; e.g. proCode "P1" and
			// bDesc "Bolt" give "P1\nBolt", and with it off the result is just "Bolt".
			if(jrDto.isPrtPriceCode()) {
				mydisplay=query.getString(i, "proCode");
				
			}
			
			
			mytemp=query.getString(i, "bDesc");
			// A newline is added only when a code was placed before the description.
			mydisplay = mydisplay + ((mydisplay.isEmpty())?"":"\n") + mytemp;
			query.setString(i, "bDesc", mydisplay);
		}
	}
	@Override
	public void handleI18nField(CawReportDataSet reData) {
		super.handleI18nField(reData);
	}
}
