/*
 * Builds the stock-in document print report. initReportStru registers aliases, and genIdsData
 * fetches all rows through one prtexstkin2 procedure call built from the report DTO's main id
 * string. adjustData derives displayCode and lot lists on the detail table, then links header,
 * detail and lot tables into nested sub-reports and assigns column labels. handleFieldRight binds
 * each shown column or alias to the id column it depends on. handleI18nField translates two
 * location columns on lot rows. All methods read the same DTO, cast from getReportDto.
 */
package com.zaldator.erp.trdg.ireport.provider.exstkin;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.exstkin.ExstkinJrDto;

public class ExstkinProvider extends TradeModuleProvider {

	public void initReportStru(CawReportDataSet reData) {

		// Query index 0 is selected before the aliases below are registered.
		reData.setQuery(0);

		// Starts at -1 and is threaded through every setAlias call: each call receives the value
		// the previous one returned.
		int i = -1;

		i = MacReportUtil.setAlias(reData, i, "mainexstkin", "mainexstkin");
		i = MacReportUtil.setAlias(reData, i, "exstkint", "exstkint");
		i = MacReportUtil.setAlias(reData, i, "remexstkin", "remexstkin");
		i = MacReportUtil.setAlias(reData, i, "staff", "staff");
		i = MacReportUtil.setAlias(reData, i, "exstkintlot", "exstkintlot");

		// Several aliases share a second name here: siguser and apvuser pass user, aloc, mloc and
		// maloc pass loc, and sublotno passes lotcost. One kind of table thus appears under
		// distinct aliases with different join columns.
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
		// The inherited adjustments run first, before any table below is modified.
		super.adjustData(reData);

		ExstkinJrDto jrDto = (ExstkinJrDto) getReportDto();

		handleHtmlField(reData, jrDto);

		// displayCode must exist on exstkint rows before relations and field rights refer to it.
		gen_displaycode(reData.getSqlResult("exstkint"), jrDto);

		// Lot rows are collected per detail line, matched on exstkinId, with exstkin as the final
		// argument.
		gen_lotno_list(reData.getSqlResult("exstkint"), reData.getSqlResult("exstkintlot"), "exstkinId",
				"exstkin");

		reData.setRelationTo("mainexstkin", "exstkinId", "remexstkin");
		reData.setRelationTo("mainexstkin", "staffId", "id", "staff");

		reData.setRelationTo("mainexstkin", "exstkinId", "siguser");
		reData.setRelationTo("mainexstkin", "exstkinId", "apvuser");
		// Header locations go to mloc and maloc, separate from the loc and aloc aliases that
		// detail lines use.
		reData.setRelationTo("mainexstkin", "locId", "id", "mloc");
		reData.setRelationTo("mainexstkin", "alocId", "id", "maloc");
		reData.setRelationTo("mainexstkin", "cnDeptId", "id", "dept");
		reData.setRelationTo("mainexstkin", "virDeptId", "id", "virdept");

		reData.setRelationTo("exstkint", "proId", "id", "pro");
		// proco is joined through hId, whereas pro is joined through id for the same proId.
		reData.setRelationTo("exstkint", "proId", "hId", "proco");
		reData.setRelationTo("exstkint", "locId", "id", "loc");
		reData.setRelationTo("exstkint", "alocId", "id", "aloc");
		reData.setRelationTo("exstkint", "lotNoId", "id", "lotcost");

		reData.setRelationTo("exstkintlot", "lotNoId", "id", "sublotno");

		// Detail lines nest under the header by exstkinId, carrying their product, location and
		// lot aliases. Lot rows nest under detail lines by exstkinId plus footerKey.
		reData.assignSubReport("mainexstkin", "exstkint", new String[] { "pro", "proco", "loc", "aloc", "lotcost" },
				"exstkinId");
		reData.assignSubReport("exstkint", "exstkintlot", new String[] { "sublotno" },
				new String[] { "exstkinId", "footerKey" });

		// Columns and label keys pair by position; ten columns here need ten keys in matching
		// order.
		reData.setColumnDesc("mainexstkin",
				new String[] { "exstkinId", "code", "alocCode", "alocDesc", "dlocCode", "dlocDesc", "doctypeCode",
						"doctypeDesc", "virDeptCode", "virDeptDesc" },
				new String[] { "ce01_trdg.exStkInno", "ce01_trdg.exStkInno", "ce01_trdg.locFrom", "ce01_core.locDesc",
						"ce01_trdg.locTo", "ce01_core.locDesc", "ce01_core.doctypeCode",
						"ce01_core.doctypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc" });
		reData.setColumnDesc("exstkint",
				new String[] { "exstkinId", "proCode", "unitCode", "alocCode", "alocDesc", "dlocCode", "dlocDesc" },
				new String[] { "ce01_trdg.exStkInno", "ce01_core.proCode", "ce01_core.unitCode",
						"ce01_core.locFrom", "ce01_core.locDesc", "ce01_core.locTo", "ce01_core.locDesc" });
		reData.setColumnDesc("remexstkin", "exstkinId", "ce01_trdg.exStkInno");
		reData.setColumnDesc("staff", new String[] { "id", "code", "desc" },
				new String[] { "ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc" });
	}

	@Override
	public void handleFieldRight(CawReportDataSet reData) {
		super.handleFieldRight(reData);

		ExstkinJrDto jrDto = (ExstkinJrDto) getReportDto();
		// Display columns pair by position with the id column they depend on; each array has eight
		// entries.
		setFieldRight(reData,
				new String[] { "mainexstkin.alocCode", "mainexstkin.alocDesc", "mainexstkin.dlocCode",
						"mainexstkin.dlocDesc", "mainexstkin.doctypeCode", "mainexstkin.doctypeDesc",
						"mainexstkin.virDeptCode", "mainexstkin.virDeptDesc" },
				new String[] { "mainexstkin.alocId", "mainexstkin.alocId", "mainexstkin.locId", "mainexstkin.locId",
						"mainexstkin.doctypeId", "mainexstkin.doctypeId", "mainexstkin.virDeptId",
						"mainexstkin.virDeptId" });
		setFieldRight(reData,
				new String[] { "exstkint.proCode", "exstkint.unitCode", "exstkint.alocCode", "exstkint.alocDesc",
						"exstkint.locCode", "exstkint.locId", },
				new String[] { "exstkint.proId", "exstkint.unitId", "exstkint.alocId", "exstkint.alocId",
						"exstkint.locId", "exstkint.locId" });

		// Each alias is bound to the header or detail id column that joins it in adjustData.
		setFieldRight(reData, "staff", "mainexstkin.staffId");
		setFieldRight(reData, "dept", "mainexstkin.cnDeptId");
		setFieldRight(reData, "virdept", "mainexstkin.virDeptId");
		setFieldRight(reData, "mloc", "mainexstkin.locId");
		setFieldRight(reData, "maloc", "mainexstkin.alocId");

		setFieldRight(reData, "pro", "exstkint.proId");
		setFieldRight(reData, "proco", "exstkint.proId");
		setFieldRight(reData, "loc", "exstkint.locId");
		setFieldRight(reData, "aloc", "exstkint.alocId");
		setFieldRight(reData, "lotcost", "exstkint.lotNoId");

		// Same conditions as gen_displaycode. Detailed text counts only if its flag is set and
		// HTML text printing is off.
		setFieldRight(reData, "exstkint.displayCode", new String[] { "exstkint.bDesc", "exstkint.dDesc" },
				new boolean[] { jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml() });
	}

	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();

		ExstkinJrDto jrDto = (ExstkinJrDto) getReportDto();

		// The main id string becomes the single quoted procedure argument, giving {CALL
		// prtexstkin2('X')} for a value X.
		String sql = "{CALL prtexstkin2('" + jrDto.getMainIdString() + "')}";

		MacQuery query = new MacQuery();
		query.setQuery(sql);
		// The dataset from fillAndAdjustData is returned directly.
		return fillAndAdjustData(query);
	}

	// Builds the displayCode column from the brief and detailed descriptions, one per line.
	protected void gen_displaycode(CawReportSqlTable query, ExstkinJrDto jrDto) {

		// Added up front so every row in the loop can take a value.
		query.addField(new SqlTableField("displayCode", String.class));

		// Styled handling in br2nl is on only for the exact value richText.
		boolean styledText = "richText".equals(jrDto.getPrtTextFormat());

		String mydisplay = "";
		String mytemp = "";

		// Row indexes run from 1 to size inclusive. The value is cleared per row so no text leaks
		// between rows.
		for (int i = 1; i <= query.size(); i++) {
			mydisplay = "";

			if (jrDto.isPrtBDesc()) {
				mytemp = query.getString(i, "bDesc");
				if (!mytemp.isEmpty()) {
					// Brief text is converted by br2nl. Example: bDesc A with dDesc B and both
					// flags on gives A, newline, B.
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
				}
			}

			// HTML text printing suppresses detailed text regardless of its own flag.
			if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
				mytemp = query.getString(i, "dDesc");
				if (!mytemp.isEmpty()) {
					// When brief text was absent, detailed text begins the value without a leading
					// newline.
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
				}
			}
			// Rows with no printable description still get an empty string.
			query.setString(i, "displayCode", mydisplay);
		}
	}

	@Override
	public void handleI18nField(CawReportDataSet reData) {
		super.handleI18nField(reData);

		// The name loc is paired with both loc and aloc, so two location columns of the lot table
		// are translated.
		handleI18nField(getReportDto().getLangCode(), reData.getSqlResult("exstkintlot"),
				new String[] { "loc", "loc" }, new String[] { "loc", "aloc" });
	}
}
