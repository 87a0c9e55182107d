/*
 * Prepares the print data for an up document: it names the tables returned by the prtup stored
 * procedure, fetches them for the selected ids, adds per-line displayCode and netup columns, and
 * links the header, line, remark, lookup and photo tables together. initReportStru declares the
 * aliases, genIdsData runs the query and passes the result to fillAndAdjustData, adjustData
 * reshapes the filled tables, and handleFieldRight pairs printed fields with source fields.
 * adjustData, handleFieldRight and genIdsData each cast getReportDto to UpJrDto and read their
 * print options from it.
 */
package com.zaldator.erp.trdg.ireport.provider.up;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.data.ireport.MacJRDataSourceUtil;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.up.UpJrDto;

public class upProvider extends TradeModuleProvider  {
	@Override
	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);
        // The running index starts at -1, and each setAlias call returns the index to pass to the
        // next call, so the aliases are registered one after another in this order. The second
        // argument is the alias used below and the third a table name: cli maps to ven, ratio to
        // price, and siguser and apvuser both to user.
        int i = -1;
		i = MacReportUtil.setAlias(reData, i, "mainup", "mainup");
		i = MacReportUtil.setAlias(reData, i, "upt", "upt");
		i = MacReportUtil.setAlias(reData, i, "remup", "remup");
		i = MacReportUtil.setAlias(reData, i, "cli", "ven");
		i = MacReportUtil.setAlias(reData, i, "cur", "cur");
		i = MacReportUtil.setAlias(reData, i, "staff", "staff");
		i = MacReportUtil.setAlias(reData, i, "dept", "dept");
		i = MacReportUtil.setAlias(reData, i, "pricetype", "pricetype");
		i = MacReportUtil.setAlias(reData, i, "ratio", "price");
		i = MacReportUtil.setAlias(reData, i, "photo", "prophoto");
		i = MacReportUtil.setAlias(reData, i, "siguser", "user");
		i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
		i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
		i = MacReportUtil.setAlias(reData, i, "pro", "pro");
		i = MacReportUtil.setAlias(reData, i, "proco", "proco");
	}
	

	@Override
	public void adjustData(CawReportDataSet reData) {
		// The base adjustment runs first, so this provider's columns and links are added to data
		// it has already processed.
		super.adjustData(reData);
		UpJrDto jrDto = (UpJrDto) getReportDto();
		
		handleHtmlField(reData, jrDto);
		
		// Both derived columns are added to the line table before its relations and sub report are
		// declared below.
		gen_displaycode(reData.getSqlResult("upt"), jrDto);
		gen_netup(reData.getSqlResult("upt"), jrDto);
		
    	// Line rows are matched to photos by proId, using the DTO's prtPhoto and photo options.
    	MacJRDataSourceUtil.assignPhotoTable(reData, "upt", "photo", jrDto.getPrtPhoto(), jrDto.getPhoto(), "proId");
    	TradeJRDataSoruceUtil.gen_displayqty(jrDto.getBeId(), jrDto.getModuleName(), reData.getSqlResult("upt"), jrDto.getLangCode());
        // The three-argument form links by the single key field upId; the four-argument form pairs
        // a source field with a field of the target, such as mainup.curId with cur.id.
        reData.setRelationTo("mainup", "upId", "remup");
        reData.setRelationTo("mainup", "curId", "id", "cur");
        reData.setRelationTo("mainup", "staffId", "id", "staff");
        reData.setRelationTo("mainup", "cnDeptId", "id", "dept");
        reData.setRelationTo("mainup", "upTypeId", "id", "pricetype");
        reData.setRelationTo("mainup", "upId", "siguser");
        reData.setRelationTo("mainup", "upId", "apvuser");
        reData.setRelationTo("mainup", "virDeptId", "id", "virdept");
        reData.setRelationTo("upt", "proId", "id", "pro");
        reData.setRelationTo("upt", "proId", "hId", "proco");
        // Makes the upt lines, together with their pro and proco tables, a sub report of mainup,
        // keyed on upId.
        reData.assignSubReport("mainup", "upt", new String[]{ "pro", "proco" }, "upId");
		// Column names and message keys pair up by position, so both arrays must keep the same
		// length and order.
		reData.setColumnDesc("mainup",
				new String[] { "upId", "code", "man", "tel", "fax", "doctypeCode", "doctypeDesc", "virDeptCode",
						"virDeptDesc" },
				new String[] { "ce01_trdg.upno", "ce01_trdg.upno", "ce01_core.contactPerson", "ce01_core.tel",
						"ce01_core.fax", "ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode",
						"ce01_core.virDeptDesc" });
		reData.setColumnDesc("upt",
	            new String[]{"upId", "proCode", "unitCode", "packingUnitCode", "innerUnitCode"},
	            new String[]{"ce01_trdg.upno", "ce01_core.proCode", "ce01_core.unitCode", "ce01_core.packingUnit", "ce01_core.inner_unit"});
		reData.setColumnDesc("remup", "upId", "ce01_trdg.upno");
		reData.setColumnDesc("staff",
				new String[] { "id", "code", "desc" },
				new String[] { "ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc" });
		reData.setColumnDesc("dept",
				new String[] { "id", "code", "desc" },
				new String[] { "ce01_core.cnDept", "ce01_core.cnDeptNo", "ce01_core.cnDeptDesc" });
		reData.setColumnDesc("pricetype",
				new String[] { "id", "code", "desc" },
				new String[] { "ce01_core.priceType", "ce01_core.priceTypeCode", "ce01_core.priceTypeDesc" });
		
	}

	@Override
	public void handleFieldRight(CawReportDataSet reData) {
		super.handleFieldRight(reData);
		UpJrDto jrDto = (UpJrDto) getReportDto();
		
		// Fields pair by position with the second array; the header totals ttlTranQty and
		// ttlTranUnit are paired with the line fields upt.qty and upt.unitId.
		setFieldRight(reData, new String[] { "mainup.man", "mainup.tel", "mainup.fax", "mainup.doctypeCode",
				"mainup.doctypeDesc", "mainup.virDeptCode", "mainup.virDeptDesc", "mainup.ttlTranQty",
				"mainup.ttlTranUnit" },
				                new String[] { "mainup.manId", "mainup.cusId", "mainup.cusId", "mainup.doctypeId", "mainup.doctypeId", "mainup.virDeptId", "mainup.virDeptId", "upt.qty", "upt.unitId" });
		setFieldRight(reData, new String[] { "upt.proCode", "upt.unitCode" }, new String[] { "upt.proId", "upt.unitId" });
		setFieldRight(reData, "staff", "mainup.staffId");
		setFieldRight(reData, "cur", "mainup.curId");
		setFieldRight(reData, "cli", "upt.venId");
		setFieldRight(reData, "dept", "mainup.cnDeptId");
		setFieldRight(reData, "pricetype", "mainup.upTypeId");
		setFieldRight(reData, "virdept", "mainup.virDeptId");
		setFieldRight(reData, "pro", "upt.proId" );
		setFieldRight(reData, "proco", "upt.proId" );
		// The flags repeat the conditions gen_displaycode uses, so displayCode is tied to bDesc
		// and dDesc only when that description was actually included.
		setFieldRight(reData, "upt.displayCode", new String[] { "upt.bDesc", "upt.dDesc" },
				new boolean[] { jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml() });
		// netup is tied to both of its inputs in gen_netup.
		setFieldRight(reData, "upt.netup", new String[] { "upt.up", "upt.disc" }, new boolean[] { true, true });

	}

	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();
    	UpJrDto jrDto = (UpJrDto) getReportDto();
        
        // The id string is escaped before it is placed inside the quoted literal of the procedure
        // call.
        String sql = "{CALL prtup('" + escapeLiteral(jrDto.getMainIdString()) + "')}";
        MacQuery query = new MacQuery();
        query.setQuery(sql);
        return fillAndAdjustData(query);
	}

	/**
	 * Doubles each backslash and each single quote, so a value a'b becomes a''b. A null value
	 * becomes the text null through String.valueOf.
	 */
	private static String escapeLiteral(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Builds displayCode for every line from bDesc and dDesc, joined by a newline. For example,
	 * bDesc Bolt and dDesc M6 steel give Bolt, a newline, then M6 steel. If bDesc is empty, only
	 * M6 steel is kept, with no leading newline.
	 */
	protected void gen_displaycode(CawReportSqlTable query , UpJrDto jrDto ) {
		query.addField(new SqlTableField("displayCode", String.class));

		// Only the format richText switches br2nl into its styled mode for bDesc.
		boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
		String mydisplay = "";
		String mytemp = "";
		// Rows are numbered from 1 up to size.
		for (int i = 1; i <= query.size(); i++) {
			mydisplay = "";
			if (jrDto.isPrtBDesc()) {
				mytemp = query.getString(i,"bDesc");  
				if (!mytemp.isEmpty())  
					mydisplay = (mydisplay.isEmpty() ? "" : mydisplay + "\n") + br2nl(mytemp, styledText );
			}
			// dDesc is skipped when the HTML text option is on.
			if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
			   mytemp = query.getString(i,"dDesc");  
			   if (!mytemp.isEmpty())  
				   mydisplay = (mydisplay.isEmpty() ? "" : mydisplay + "\n") + mytemp;
			}
			query.setString(i, "displayCode", mydisplay);
		}
	}

	protected void gen_netup(CawReportSqlTable query , UpJrDto jrDto) {
		query.addField(new SqlTableField("netup", Double.class));

		Double netup = 0.0;
		for (int i = 1; i <= query.size(); i++) {
			// disc is taken as a percentage, so up 50 with disc 10 gives 50 * 90 / 100 = 45.0, and
			// disc 0 leaves up unchanged.
			netup = query.getDouble(i, "up")*(100.00 - query.getDouble(i, "disc"))/100;
			query.setValue(i, "netup", netup);
		}
	}

}
