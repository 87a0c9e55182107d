/*
 * Builds a printable report whose rows are keyed by osId. genIdsData runs the prtos2 stored
 * procedure for the selected main ids and returns the result of fillAndAdjustData on that query.
 * initReportStru registers the table aliases in a fixed order. adjustData then derives a
 * displayCode column on ost, builds lot lists from ostlot, links the header table mainos to its
 * lookup tables, nests ost and ostlot as sub-reports and sets column captions. handleFieldRight
 * and handleI18nField apply field rights and language-specific text to the same aliases, each
 * reading its options from the OsJrDto returned by getReportDto.
 */
package com.zaldator.erp.trdg.ireport.provider.os;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.os.OsJrDto;

public class OsProvider extends TradeModuleProvider {

	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);

		// The index starts at -1, and each setAlias call receives the value returned by the
		// previous one, so reordering these calls changes what each alias is given.
		int index = -1;
		index = MacReportUtil.setAlias(reData, index, "mainos", "mainos");
		index = MacReportUtil.setAlias(reData, index, "ost", "ost");
		index = MacReportUtil.setAlias(reData, index, "remos", "remos");

		index = MacReportUtil.setAlias(reData, index, "cur", "cur");
		index = MacReportUtil.setAlias(reData, index, "staff", "staff");

		index = MacReportUtil.setAlias(reData, index, "ostlot", "ostlot");
		// siguser and apvuser both map to the user structure, and mloc below maps to loc, so one
		// structure can serve several aliases.
		index = MacReportUtil.setAlias(reData, index, "siguser", "user");
		index = MacReportUtil.setAlias(reData, index, "apvuser", "user");
		index = MacReportUtil.setAlias(reData, index, "dept", "dept");
		index = MacReportUtil.setAlias(reData, index, "virdept", "virdept");
		index = MacReportUtil.setAlias(reData, index, "pro", "pro");
		index = MacReportUtil.setAlias(reData, index, "proco", "proco");
		index = MacReportUtil.setAlias(reData, index, "loc", "loc");

		index = MacReportUtil.setAlias(reData, index, "lotcost", "lotcost");

		index = MacReportUtil.setAlias(reData, index, "mloc", "loc");
		index = MacReportUtil.setAlias(reData, index, "sublotno", "lotcost");

	}

	@Override
	public void handleI18nField(CawReportDataSet reData) {
		super.handleI18nField(reData);
		OsJrDto jrDto = (OsJrDto) getReportDto();
		// Only the loc field of ostlot gets language-specific text here, using the language code
		// from the report options.
		handleI18nField(jrDto.getLangCode(), reData.getSqlResult("ostlot"),
				new String[] { "loc" }, new String[] { "loc" });
	}

	@Override
	public void adjustData(CawReportDataSet reData) {
		super.adjustData(reData);
		OsJrDto jrDto = (OsJrDto) getReportDto();
		handleHtmlField(reData,jrDto);
		// The displayCode column is added to ost here, before ost is linked to its lookups and
		// nested below mainos.
		gen_displaycode(reData.getSqlResult("ost"), jrDto);
		gen_lotno_list(reData.getSqlResult("ost"), reData.getSqlResult("ostlot"), "osId", "os");

		// The three-argument form links by one key name (mainos.osId to remos), while the
		// four-argument form names the key on each side, as mainos.curId to cur.id.
		reData.setRelationTo("mainos", "osId", "remos");
		reData.setRelationTo("mainos", "curId", "id", "cur");
		reData.setRelationTo("mainos", "staffId", "id", "staff");
		reData.setRelationTo("mainos", "osId", "siguser");
		reData.setRelationTo("mainos", "osId", "apvuser");
		reData.setRelationTo("mainos", "cnDeptId", "id", "dept");
		reData.setRelationTo("mainos", "virDeptId", "id", "virdept");

		reData.setRelationTo("ost", "proId", "id", "pro");
		// pro and proco are both reached from ost.proId, pro through its id and proco through its
		// hId.
		reData.setRelationTo("ost", "proId", "hId", "proco");

		reData.setRelationTo("ost", "locId", "id", "loc");
		reData.setRelationTo("ost", "lotNoId", "id", "lotcost");

		reData.setRelationTo("mainos", "locId", "id", "mloc");
		reData.setRelationTo("ostlot", "lotNoId", "id", "sublotno");
		
		// ost becomes a sub-report of mainos keyed on osId and carries the pro, proco, loc and
		// lotcost lookups. ostlot nests under ost keyed on both osId and footerKey.
		reData.assignSubReport("mainos", "ost", new String[] { "pro", "proco", "loc", "lotcost" }, "osId");
		reData.assignSubReport("ost", "ostlot", new String[] { "sublotno" }, new String[] { "osId", "footerKey" });

		// Column names and caption keys are paired by position, so both arrays must keep the same
		// length and order; osId and code share one caption.
		reData.setColumnDesc("mainos", new String[]{"osId", "code", "locCode", "locDesc", 
				"doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc"},
				new String[]{"ce01_trdg.openingStockNo", "ce01_trdg.openingStockNo", "ce01_core.locNo",
						"ce01_core.locDesc", "ce01_core.doctypeCode", "ce01_core.doctypeDesc", 
						"ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
		reData.setColumnDesc("ost", new String[]{"osId", "proCode", "unitCode", "locCode", "locDesc"},
				new String[]{"ce01_trdg.openingStockNo", "ce01_core.proCode", 
						"ce01_core.unitCode", "ce01_core.locNo", "ce01_core.locDesc"});
		reData.setColumnDesc("remos", "osId",
				"ce01_trdg.openingStockNo");
		reData.setColumnDesc("staff", new String[]{"id", "code", "desc"},
				new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
	}

	@Override
	public void handleFieldRight(CawReportDataSet reData) {
		super.handleFieldRight(reData);
		OsJrDto jrDto = (OsJrDto) getReportDto();
		// Each display field is paired by position with the id field whose right governs it, so a
		// code and its description follow the same id.
		setFieldRight(reData, new String[] {"mainos.locCode", "mainos.locDesc", "mainos.doctypeCode", 
				"mainos.doctypeDesc", "mainos.virDeptCode", "mainos.virDeptDesc"}, 
				new String[] {"mainos.locId", "mainos.locId", "mainos.doctypeId", 
						"mainos.doctypeId", "mainos.virDeptId", "mainos.virDeptId"});
		setFieldRight(reData, new String[] {"ost.proCode", "ost.unitCode", "ost.locCode", "ost.locDesc"}, 
				new String[] {"ost.proId", "ost.unitId", "ost.locId", "ost.locId"});
		setFieldRight(reData, "staff", "mainos.staffId");
		setFieldRight(reData, "cur", "mainos.curId");
		setFieldRight(reData, "dept", "mainos.cnDeptId");
		setFieldRight(reData, "virdept", "mainos.virDeptId");
		setFieldRight(reData, "pro", "ost.proId");
		setFieldRight(reData, "proco", "ost.proId");
		setFieldRight(reData, "loc", "ost.locId");
		setFieldRight(reData, "lotcost", "ost.lotNoId");
		setFieldRight(reData, "mloc", "mainos.locId");
		// These flags repeat the conditions gen_displaycode uses for bDesc and dDesc, so the
		// rights check covers only the parts that can appear in displayCode.
		setFieldRight(reData, "ost.displayCode", new String[] {"ost.bDesc", "ost.dDesc"}, 
				new boolean[] {jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()});
	}

	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();
		OsJrDto jrDto= (OsJrDto) getReportDto();
		// The main id string is embedded between single quotes in the procedure call text.
		String sql = "{CALL prtos2('" + jrDto.getMainIdString() + "')}";

		MacQuery q = new MacQuery();
		q.setQuery(sql);

		return fillAndAdjustData(q);

	}

	/**
	 * Adds a String column displayCode and fills it on every row. bDesc is added first after
	 * passing through br2nl, with styling on only for the richText format. dDesc follows. Each
	 * part is included only when its print flag is on and its value is not empty. A newline is
	 * inserted only when text precedes it, so an empty bDesc with dDesc "X" gives "X". A row with
	 * no enabled, non-empty part gets the empty string.
	 */
	protected void gen_displaycode(CawReportSqlTable query,OsJrDto jrDto) {

		query.addField(new SqlTableField("displayCode", java.lang.String.class));

		boolean styledText = "richText".equals(jrDto.getPrtTextFormat());

		String mydisplay = "";
		String mytemp = "";

		// Rows are addressed from 1 to size inclusive.
		for (int i = 1; i <= query.size(); i++) {
			mydisplay = "";

			if (jrDto.isPrtBDesc()) {
				mytemp = query.getString(i, "bDesc");
				if (!mytemp.isEmpty()) {
					mydisplay += (mydisplay.isEmpty() ? "" : "\n")	+ br2nl(mytemp, styledText);
				}
			}

			// dDesc is left out whenever text is printed as html, even if its own flag is on.
			if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
				mytemp = query.getString(i, "dDesc");
				if (!mytemp.isEmpty()) {
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
				}
			}

			query.setString(i, "displayCode", mydisplay);
		}
	}
}
