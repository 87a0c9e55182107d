/*
 * Prints a product disassembly document from the rows returned by the prtdsb2 stored procedure.
 * genIdsData builds the CALL from the report DTO's main id string and hands it to
 * fillAndAdjustData. initReportStru names each returned table, and adjustData derives the
 * displayCode columns, adds process-only rows, then links the tables through relations and
 * subreports. handleFieldRight ties each display column to the id field it comes from, and
 * handleI18nField localizes lot locations using the DTO's language code.
 */
package com.zaldator.erp.trdg.ireport.provider.dsb;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.dsb.DsbJrDto;

public class DsbProvider extends TradeModuleProvider {
	public DsbProvider() {
	}

	/**
	 * Each setAlias call takes the index returned by the previous one, starting from -1, so the
	 * order of these calls fixes the order of the aliases. Some aliases share a table name
	 * (siguser and apvuser use user, mloc uses loc, sublotno uses lotcost) so the same kind of
	 * data can be joined in two roles.
	 */
	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);
		int i = -1;
		i = MacReportUtil.setAlias(reData, i, "maindsb", "maindsb");

		i = MacReportUtil.setAlias(reData, i, "dsbt", "dsbt");
		i = MacReportUtil.setAlias(reData, i, "dsbbompt", "dsbbompt");
		i = MacReportUtil.setAlias(reData, i, "dsbbomt", "dsbbomt");

		i = MacReportUtil.setAlias(reData, i, "remdsb", "remdsb");
		i = MacReportUtil.setAlias(reData, i, "cur", "cur");
		i = MacReportUtil.setAlias(reData, i, "staff", "staff");

		i = MacReportUtil.setAlias(reData, i, "dsbtlot", "dsbtlot");
		i = MacReportUtil.setAlias(reData, i, "siguser", "user");
		i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
		i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
		i = MacReportUtil.setAlias(reData, i, "pro", "pro");
		i = MacReportUtil.setAlias(reData, i, "proco", "proco");
		i = MacReportUtil.setAlias(reData, i, "loc", "loc");
		i = MacReportUtil.setAlias(reData, i, "lotcost", "lotcost");
		i = MacReportUtil.setAlias(reData, i, "mloc", "loc");
		i = MacReportUtil.setAlias(reData, i, "sublotno", "lotcost");
	}

	public void adjustData(CawReportDataSet reData) {
		super.adjustData(reData);
		DsbJrDto jrDto = (DsbJrDto) getReportDto();

		// Derived columns and appended rows are built before any relation or subreport is
		// declared, so those declarations cover the final rows.
		handleHtmlField(reData, jrDto);
		gen_displaycode(reData.getSqlResult("dsbt"), jrDto);
		gen_displaycode2(reData.getSqlResult("dsbbomt"), reData.getSqlResult("dsbbompt"), jrDto);
		gen_lotno_list(reData.getSqlResult("dsbt"), reData.getSqlResult("dsbtlot"), "dsbId", "dsb");

		reData.setRelationTo("maindsb", "dsbId", "remdsb");
		reData.setRelationTo("maindsb", "curId", "id", "cur");
		reData.setRelationTo("maindsb", "staffId", "id", "staff");
		reData.setRelationTo("maindsb", "dsbId", "siguser");
		reData.setRelationTo("maindsb", "dsbId", "apvuser");
		// The process table's footerKey pairs with the material table's fdFooterKey, together with
		// dsbId and ndFooterKey.
		reData.setRelationTo("dsbbompt", new String[] { "dsbId", "footerKey", "ndFooterKey" },
				new String[] { "dsbId", "fdFooterKey", "ndFooterKey" }, "dsbbomt");
		reData.setRelationTo("maindsb", "virDeptId", "id", "virdept");
		reData.setRelationTo("dsbt", "proId", "id", "pro");
		reData.setRelationTo("dsbt", "proId", "hId", "proco");
		reData.setRelationTo("dsbt", "locId", "id", "loc");
		reData.setRelationTo("dsbt", "lotNoId", "id", "lotcost");
		reData.setRelationTo("maindsb", "locId", "id", "mloc");
		reData.setRelationTo("dsbtlot", "lotNoId", "id", "sublotno");

		// Detail lines nest under the header by dsbId; materials and lot rows nest under each
		// detail line by dsbId plus footerKey.
		reData.assignSubReport("maindsb", "dsbt", new String[] { "pro", "proco", "loc", "lotcost" }, "dsbId");
		reData.assignSubReport("dsbt", "dsbbomt", new String[] { "dsbbompt" },
				new String[] { "dsbId", "footerKey" }, new String[] { "dsbId", "fdFooterKey" });
		reData.assignSubReport("dsbt", "dsbtlot", new String[] { "sublotno" }, new String[] { "dsbId", "footerKey" });

		reData.setColumnDesc("maindsb",
				new String[] {"dsbId", "code", "locCode", "locDesc", "flowTypeCode", "flowTypeDesc", "virDeptCode", "virDeptDesc"},
				new String[] {"ce01_trdg.productDisassembly", "ce01_trdg.productDisassembly", "ce01_core.locNo", "ce01_core.locDesc", "ce01_core.flowTypeCode", "ce01_core.flowTypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
		reData.setColumnDesc("dsbt",
				new String[] {"dsbId", "proCode", "unitCode", "locCode", "locDesc"}, new String[] { "ce01_trdg.productDisassembly","ce01_core.proCode", "ce01_core.unitCode", "ce01_core.locNo", "ce01_core.locDesc"});
		reData.setColumnDesc("dsbbompt",
				new String[] {"dsbId", "pproCode", "processCode"}, new String[] { "ce01_trdg.productDisassembly","ce01_core.proCode", "ce01_core.processCode"});
		reData.setColumnDesc("dsbbomt",
				new String[] {"dsbId", "proCode", "unitCode", "locCode", "locDesc", "processCode", "processDesc"}, new String[] { "ce01_trdg.productDisassembly","ce01_core.material", "ce01_core.unitCode", "ce01_core.locNo", "ce01_core.locDesc", "ce01_core.processCode", "ce01_core.processDesc"});
		reData.setColumnDesc("remdsb", "dsbId", "ce01_trdg.productDisassembly");
		reData.setColumnDesc("staff", new String[] { "id", "code", "desc" }, new String[] { "ce01_core.staff","ce01_core.staffCode", "ce01_core.staffDesc" });
	}

	public void handleFieldRight(CawReportDataSet reData) {
		super.handleFieldRight(reData);
		DsbJrDto jrDto = (DsbJrDto) getReportDto();

		this.setFieldRight(reData, new String[] { "maindsb.locCode", "maindsb.locDesc", "maindsb.flowTypeCode",
				"maindsb.flowTypeDesc", "maindsb.virDeptCode", "maindsb.virDeptDesc" }, new String[] {
						"maindsb.locId", "maindsb.locId", "maindsb.flowTypeId", "maindsb.flowTypeId",
						"maindsb.virDeptId", "maindsb.virDeptId" });
		this.setFieldRight(reData,
				new String[] { "dsbt.proCode", "dsbt.unitCode", "dsbt.locCode", "dsbt.locDesc" }, new String[] { "dsbt.proId", "dsbt.unitId",
						"dsbt.locId",  "dsbt.locId" });
		this.setFieldRight(reData, new String[] { "dsbbompt.pproCode", "dsbbompt.processCode" },
				new String[] { "dsbbompt.pproId", "dsbbompt.processId" });
		this.setFieldRight(reData, new String[] { "dsbbomt.proCode", "dsbbomt.unitCode", "dsbbomt.locCode",
				"dsbbomt.locDesc", "dsbbomt.processCode", "dsbbomt.processDesc" }, new String[] { "dsbbomt.proId",
				"dsbbomt.unitId", "dsbbomt.locId", "dsbbomt.locId", "dsbbomt.processId", "dsbbomt.processId" });
		this.setFieldRight(reData, "staff", "maindsb.staffId");
		this.setFieldRight(reData, "cur", "maindsb.curId");
		this.setFieldRight(reData, "virdept", "maindsb.virDeptId");
		this.setFieldRight(reData, "pro", "dsbt.proId");
		this.setFieldRight(reData, "proco", "dsbt.proId");
		this.setFieldRight(reData, "loc", "dsbt.locId");
		this.setFieldRight(reData, "lotcost", "dsbt.lotNoId");
		this.setFieldRight(reData, "mloc", "maindsb.locId");
		// The flags match the expressions gen_displaycode uses to build displayCode, so the rights
		// follow the same two source fields that can feed that column.
		this.setFieldRight(reData, "dsbt.displayCode", new String[] { "dsbt.bDesc", "dsbt.dDesc" }, new boolean[] {
				jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml() });
		this.setFieldRight(reData, "dsbbomt.displayCode", new String[] { "dsbbomt.bDesc", "dsbbomt.dDesc" },
				new boolean[] { jrDto.isPrtMatBDesc(), jrDto.isPrtMatDDesc() && !jrDto.isPrtTextHtml() });
	}

	public CawReportDataSet genIdsData() {
		super.genIdsData();

		DsbJrDto jrDto = (DsbJrDto) getReportDto();
		// Wraps the main id string in single quotes as the procedure's only argument.
		String sql = "{CALL prtdsb2('" + quoteLiteral(jrDto.getMainIdString()) + "')}";
		MacQuery query = new MacQuery();
		query.setQuery(sql);
		return this.fillAndAdjustData(query);
	}

	/**
	 * Doubles each single quote so the value stays inside the quoted SQL literal; null is returned
	 * unchanged.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Adds a displayCode column to the detail table and fills it row by row, with rows indexed
	 * from 1. bDesc goes through br2nl in richText mode, and dDesc is left out when HTML text is
	 * printed. An empty description adds nothing. For example, with both flags on, bDesc "Bolt"
	 * and dDesc "M8" give "Bolt\nM8".
	 */
	protected void gen_displaycode(CawReportSqlTable query, DsbJrDto jrDto) {
		query.addField(new SqlTableField("displayCode", String.class));
		boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
		String mydisplay = "";
		String mytemp = "";
		for (int i = 1; i <= query.size(); i++) {
			mydisplay = "";
			if (jrDto.isPrtBDesc()) {
				mytemp = query.getString(i, "bDesc");
				if (!mytemp.isEmpty())
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
			}
			if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
				mytemp = query.getString(i, "dDesc");
				if (!mytemp.isEmpty())
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
			}
			query.setString(i, "displayCode", mydisplay);
		}
	}

	/**
	 * Builds displayCode for material rows in the same way, but driven by the material flags. It
	 * also marks printProcess and appends a row for each process that has no matching material
	 * row.
	 */
	protected void gen_displaycode2(CawReportSqlTable query,CawReportSqlTable dsbbompt, DsbJrDto jrDto) {
		query.addField(new SqlTableField("displayCode", String.class));
		query.addField(new SqlTableField("printProcess", Boolean.class));
		boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
		String mydisplay = "";
		String mytemp = "";
		long dsbId=0l;
		String fdFooterKey="";
		String ndFooterKey="";
		for (int i = 1; i <= query.size(); i++) {
			mydisplay = "";
			if (jrDto.isPrtMatBDesc()) {
				mytemp = query.getString(i, "bDesc");
				if (!mytemp.isEmpty())
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
			}
			if (jrDto.isPrtMatDDesc() && !jrDto.isPrtTextHtml()) {
				mytemp = query.getString(i, "dDesc");
				if (!mytemp.isEmpty())
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
			}
			query.setString(i, "displayCode", mydisplay);
			// printProcess is true only on the first row of each run of consecutive rows sharing
			// dsbId, fdFooterKey and ndFooterKey, so rows must come grouped by that key. For
			// example, keys (5,A,X), (5,A,X), (5,B,X) give true, false, true.
			if(dsbId!=query.getLong(i, "dsbId")||!fdFooterKey.equals(query.getValueStr(i, "fdFooterKey"))||!ndFooterKey.equals(query.getValueStr(i, "ndFooterKey")))
			{
				dsbId=query.getLong(i, "dsbId");
				fdFooterKey=query.getValueStr(i, "fdFooterKey");
				ndFooterKey=query.getValueStr(i, "ndFooterKey");
				query.setValue(i, "printProcess",true);
			}
			else
				query.setValue(i, "printProcess",false);
		}
		
		// The index is keyed on the same three fields and is built once, after printProcess is set
		// and before any rows are appended.
		TableStaticIndexAdapter queryIndex=new  TableStaticIndexAdapter(query) {

			@Override
			public String getIndexKey() {
				return MacUtil.getKeyStr(src, srcRow, new String[] { "dsbId", "fdFooterKey", "ndFooterKey" });
			}
		};
		queryIndex.action();
		for (int i = 1; i <= dsbbompt.size(); i++) {
			// A process row looks up its own dsbId, footerKey and ndFooterKey, where footerKey
			// plays the role of fdFooterKey.
			int index=queryIndex.seek(MacUtil.getKeyStr(dsbbompt, i, new String[] { "dsbId", "footerKey", "ndFooterKey" }) );
			// A process with no materials gets a row of its own in the material table, carrying
			// only the key and process fields, so its process details still print.
			if(index==-1)
			{
				int rec=query.addRow();
				query.setValue(rec, "printProcess", true);
				query.setValue(rec, "dsbId", dsbbompt.getValue(i, "dsbId"));
				query.setValue(rec, "fdFooterKey", dsbbompt.getValue(i, "footerKey"));
				query.setValue(rec, "ndFooterKey", dsbbompt.getValue(i, "ndFooterKey"));
				query.setValue(rec, "processId", dsbbompt.getValue(i, "processId"));
				query.setValue(rec, "processCode", dsbbompt.getValue(i, "processCode"));
				query.setValue(rec, "processDesc", dsbbompt.getValue(i, "processDesc"));
			}
		}
		// Sorts by the three key fields so each appended process row moves next to its group
		// instead of staying at the end.
		MacSqlTableLib.changeOrder(query, new String[] { "dsbId", "fdFooterKey", "ndFooterKey" });
	}

	@Override
	public void handleI18nField(CawReportDataSet reData) {
		super.handleI18nField(reData);
		// Only the loc field of the lot table is localized here, on top of whatever the superclass
		// handles.
		this.handleI18nField(this.getReportDto().getLangCode(), reData.getSqlResult("dsbtlot"),
				new String[] { "loc" }, new String[] { "loc" });
	}
}
