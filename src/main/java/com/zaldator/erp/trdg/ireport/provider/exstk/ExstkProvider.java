/*
 * Builds the stock document print report. It registers table aliases, fetches rows through one
 * stored procedure call, then links the result tables into a header report with detail-line and
 * lot sub-reports. genIdsData builds the call from the report DTO's main id string and passes the
 * query to fillAndAdjustData. adjustData derives a displayCode column and lot lists, then sets
 * relations, sub-reports and column labels. handleFieldRight ties each shown column or alias to
 * the id column it depends on. handleI18nField translates location text on lot rows. Every method
 * reads the same DTO, cast from getReportDto.
 */
package com.zaldator.erp.trdg.ireport.provider.exstk;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.exstk.ExstkJrDto;

public class ExstkProvider extends TradeModuleProvider {

	public void initReportStru(CawReportDataSet reData) {

		// Query index 0 is selected before any of the aliases below are registered.
		reData.setQuery(0);

		// The running index starts at -1. Each setAlias call receives the current value and
		// returns the one the next call takes, so every call passes on what the previous one
		// returned.
		int i = -1;

		// Each alias registered here is a name that adjustData, handleFieldRight and
		// handleI18nField later look up.
		i = MacReportUtil.setAlias(reData, i, "mainexstk", "mainexstk");
		i = MacReportUtil.setAlias(reData, i, "exstkt", "exstkt");
		i = MacReportUtil.setAlias(reData, i, "remexstk", "remexstk");
		i = MacReportUtil.setAlias(reData, i, "staff", "staff");
		i = MacReportUtil.setAlias(reData, i, "exstktlot", "exstktlot");

		// From here several aliases share a second name: siguser and apvuser both pass user, aloc,
		// mloc and maloc pass loc, and sublotno passes lotcost. This lets one kind of table appear
		// under distinct aliases bound to different key columns.
		i = MacReportUtil.setAlias(reData, i, "siguser", "user");
		i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
		i = MacReportUtil.setAlias(reData, i, "dept", "dept");
		i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
		i = MacReportUtil.setAlias(reData, i, "pro", "pro");
		i = MacReportUtil.setAlias(reData, i, "proco", "proco");
		i = MacReportUtil.setAlias(reData, i, "loc", "loc");
		i = MacReportUtil.setAlias(reData, i, "aloc", "loc");
		i = MacReportUtil.setAlias(reData, i, "lotcost", "lotcost");
		i = MacReportUtil.setAlias(reData, i, "mloc", "loc");
		i = MacReportUtil.setAlias(reData, i, "maloc", "loc");
		i = MacReportUtil.setAlias(reData, i, "sublotno", "lotcost");

	}

	@Override
	public void adjustData(CawReportDataSet reData) {
		// The inherited adjustments run before anything below touches the result tables.
		super.adjustData(reData);

		ExstkJrDto jrDto = (ExstkJrDto) getReportDto();

		handleHtmlField(reData, jrDto);
		// displayCode is added to the detail rows before any relation is set, driven by the DTO's
		// description print flags.
		gen_displaycode(reData.getSqlResult("exstkt"), jrDto);

		// Lot rows are gathered per detail line, matched on exstkId, with exstk as the final
		// argument.
		gen_lotno_list(reData.getSqlResult("exstkt"), reData.getSqlResult("exstktlot"), "exstkId", "exstk");

		reData.setRelationTo("mainexstk", "exstkId", "remexstk");
		// The four-argument links name both the source column and the target column, for example
		// mainexstk.staffId to staff.id.
		reData.setRelationTo("mainexstk", "staffId", "id", "staff");

		reData.setRelationTo("mainexstk", "exstkId", "siguser");
		reData.setRelationTo("mainexstk", "exstkId", "apvuser");
		// Header locations use mloc and maloc, kept apart from the loc and aloc aliases used by
		// detail lines, so header and line locations resolve independently.
		reData.setRelationTo("mainexstk", "locId", "id", "mloc");
		reData.setRelationTo("mainexstk", "alocId", "id", "maloc");
		reData.setRelationTo("mainexstk", "cnDeptId", "id", "dept");
		reData.setRelationTo("mainexstk", "virDeptId", "id", "virdept");

		reData.setRelationTo("exstkt", "proId", "id", "pro");
		// proco joins on its hId column, while pro joins on id for the same proId.
		reData.setRelationTo("exstkt", "proId", "hId", "proco");
		reData.setRelationTo("exstkt", "locId", "id", "loc");
		reData.setRelationTo("exstkt", "alocId", "id", "aloc");
		reData.setRelationTo("exstkt", "lotNoId", "id", "lotcost");

		reData.setRelationTo("exstktlot", "lotNoId", "id", "sublotno");

		// Detail lines become a sub-report of the header keyed by exstkId and carry the product,
		// location and lot aliases with them. Lot rows nest under detail lines keyed by both
		// exstkId and footerKey.
		reData.assignSubReport("mainexstk", "exstkt", new String[] { "pro", "proco", "loc", "aloc", "lotcost" },
				"exstkId");
		reData.assignSubReport("exstkt", "exstktlot", new String[] { "sublotno" },
				new String[] { "exstkId", "footerKey" });

		// Columns and label keys are paired by position, so both arrays must keep the same length
		// and order; here ten columns take ten keys.
		reData.setColumnDesc("mainexstk",
				new String[] { "exstkId", "code", "alocCode", "alocDesc", "dlocCode", "dlocDesc", "doctypeCode",
						"doctypeDesc", "virDeptCode", "virDeptDesc" },
				new String[] { "ce01_trdg.exStkQcno", "ce01_trdg.exStkQcno", "ce01_trdg.locFrom",
						"ce01_core.locDesc", "ce01_trdg.locTo", "ce01_core.locDesc", "ce01_core.doctypeCode",
						"ce01_core.doctypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc" });
		reData.setColumnDesc("exstkt", new String[] { "exstkId", "proCode", "unitCode", "alocCode", "alocDesc",
				"dlocCode", "dlocDesc" }, new String[] { "ce01_trdg.exStkQcno", "ce01_core.proCode",
						"ce01_core.unitCode", "ce01_core.locFrom", "ce01_core.locDesc", "ce01_core.locTo",
						"ce01_core.locDesc" });
		reData.setColumnDesc("remexstk", "exstkId", "ce01_trdg.exStkQcno");
		reData.setColumnDesc("staff", new String[] { "id", "code", "desc" },
				new String[] { "ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc" });
	}

	@Override
	public void handleFieldRight(CawReportDataSet reData) {
		super.handleFieldRight(reData);

		ExstkJrDto jrDto = (ExstkJrDto) getReportDto();
		// Each display column is paired by position with the id column it depends on; both arrays
		// hold eight entries.
		setFieldRight(reData,
				new String[] { "mainexstk.alocCode", "mainexstk.alocDesc", "mainexstk.dlocCode",
						"mainexstk.dlocDesc", "mainexstk.doctypeCode", "mainexstk.doctypeDesc",
						"mainexstk.virDeptCode", "mainexstk.virDeptDesc" },
				new String[] { "mainexstk.alocId", "mainexstk.alocId", "mainexstk.locId", "mainexstk.locId",
						"mainexstk.doctypeId", "mainexstk.doctypeId", "mainexstk.virDeptId",
						"mainexstk.virDeptId" });
		setFieldRight(reData, new String[] { "exstkt.proCode", "exstkt.unitCode", "exstkt.alocCode",
				"exstkt.alocDesc", "exstkt.locCode", "exstkt.locId", },
				new String[] { "exstkt.proId", "exstkt.unitId", "exstkt.alocId", "exstkt.alocId", "exstkt.locId",
						"exstkt.locId" });

		// Whole aliases are tied to the header id column that joins them, matching the relations
		// set in adjustData.
		setFieldRight(reData, "staff", "mainexstk.staffId");
		setFieldRight(reData, "dept", "mainexstk.cnDeptId");
		setFieldRight(reData, "virdept", "mainexstk.virDeptId");
		setFieldRight(reData, "mloc", "mainexstk.locId");
		setFieldRight(reData, "maloc", "mainexstk.alocId");

		// Detail-line aliases follow the same pattern against exstkt id columns.
		setFieldRight(reData, "pro", "exstkt.proId");
		setFieldRight(reData, "proco", "exstkt.proId");
		setFieldRight(reData, "loc", "exstkt.locId");
		setFieldRight(reData, "aloc", "exstkt.alocId");
		setFieldRight(reData, "lotcost", "exstkt.lotNoId");

		// These flags repeat the conditions in gen_displaycode. bDesc counts when brief
		// descriptions print. dDesc counts only when detailed descriptions print and HTML text
		// printing is off.
		setFieldRight(reData, "exstkt.displayCode", new String[] { "exstkt.bDesc", "exstkt.dDesc" },
				new boolean[] { jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml() });
	}

	@Override
	public CawReportDataSet genIdsData() {

		super.genIdsData();

		ExstkJrDto jrDto = (ExstkJrDto) getReportDto();

		// The main id string is wrapped in single quotes as the only procedure argument, so a
		// value X yields {CALL prtexstk2('X')}.
		String sql = "{CALL prtexstk2('" + jrDto.getMainIdString() + "')}";

		MacQuery query = new MacQuery();
		query.setQuery(sql);
		return fillAndAdjustData(query);
	}

	// Builds the displayCode column from the brief and detailed descriptions, one per line.
	protected void gen_displaycode(CawReportSqlTable query, ExstkJrDto jrDto) {

		// The column is added before the loop so setString can fill it on every row.
		query.addField(new SqlTableField("displayCode", String.class));

		// Only the exact value richText turns on styled handling in br2nl; any other value, null
		// included, leaves it false.
		boolean styledText = "richText".equals(jrDto.getPrtTextFormat());

		String mydisplay = "";
		String mytemp = "";

		// Rows run from index 1 through size inclusive. mydisplay is reset on each pass so text
		// never carries into the next row.
		for (int i = 1; i <= query.size(); i++) {
			mydisplay = "";

			if (jrDto.isPrtBDesc()) {
				mytemp = query.getString(i, "bDesc");
				if (!mytemp.isEmpty()) {
					// Only brief text passes through br2nl. Example: with both flags on, bDesc A
					// and dDesc B give A, newline, B.
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
				}
			}

			// Detailed text is skipped whenever HTML text printing is on, even if its own flag is
			// set.
			if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
				mytemp = query.getString(i, "dDesc");
				if (!mytemp.isEmpty()) {
					// If bDesc was empty or not printed, the detailed text starts the value with
					// no leading newline.
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
				}
			}
			// A row with nothing to show still receives an empty string.
			query.setString(i, "displayCode", mydisplay);
		}
	}

	@Override
	public void handleI18nField(CawReportDataSet reData) {
		super.handleI18nField(reData);

		// Only the lot table is translated here, pairing the name loc with its loc column.
		handleI18nField(getReportDto().getLangCode(), reData.getSqlResult("exstktlot"), new String[] { "loc" },
				new String[] { "loc" });
	}
}
