/*
 * Prepares the data for the goods receipt report. genIdsData calls the prtan2 procedure for the
 * selected ids and passes the query to the inherited fillAndAdjustData. initReportStru registers
 * the table aliases. adjustData derives display columns, links lookup tables, nests footer, andisc
 * and antlot as subreports, and labels columns. handleFieldRight pairs displayed fields with their
 * source fields, and handleI18nField localizes contact and lot location text. The report DTO, cast
 * to AnJrDto, supplies the print options that decide which text is built.
 */
package com.zaldator.erp.trdg.ireport.provider.an;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.data.ireport.MacJRDataSourceUtil;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.an.AnJrDto;

public class GoodsReceiptNoteProvider extends TradeModuleProvider {

	@Override
	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);
		// setAlias returns the index for the next alias, and each call takes the previous result,
		// so these lines bind aliases in the order listed.
		int i = -1;
		i = MacReportUtil.setAlias(reData, i, "mainan", "mainan");
		i = MacReportUtil.setAlias(reData, i, "footer", "ant");
		i = MacReportUtil.setAlias(reData, i, "andisc", "andisc");
		i = MacReportUtil.setAlias(reData, i, "reman", "reman");
		i = MacReportUtil.setAlias(reData, i, "cli", "ven");
		i = MacReportUtil.setAlias(reData, i, "cur", "cur");
		i = MacReportUtil.setAlias(reData, i, "staff", "staff");
		i = MacReportUtil.setAlias(reData, i, "ratio", "price");
		i = MacReportUtil.setAlias(reData, i, "photo", "prophoto");
		i = MacReportUtil.setAlias(reData, i, "antlot", "antlot");
		// siguser and apvuser are two aliases of the user table, and adjustData joins each of them
		// to mainan on anId.
		i = MacReportUtil.setAlias(reData, i, "siguser", "user");
		i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
		i = MacReportUtil.setAlias(reData, i, "venacc", "venacc");
		i = MacReportUtil.setAlias(reData, i, "dept", "dept");
		i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
		i = MacReportUtil.setAlias(reData, i, "pro", "pro");
		i = MacReportUtil.setAlias(reData, i, "proco", "proco");
		i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
		i = MacReportUtil.setAlias(reData, i, "loc", "loc");
		i = MacReportUtil.setAlias(reData, i, "lotcost", "lotcost");
		// header location, read from the loc table
		i = MacReportUtil.setAlias(reData, i, "mloc", "loc");
		// sublotno reads lotcost again but is linked to antlot rows, whereas lotcost is linked to
		// footer rows.
		i = MacReportUtil.setAlias(reData, i, "sublotno", "lotcost");
	}

	@Override
	public void adjustData(CawReportDataSet reData) {
		// Parent adjustments run first. The steps below then add footer columns before the
		// relations and subreports over them are declared.
		super.adjustData(reData);

		AnJrDto jrDto = (AnJrDto) getReportDto();

		handleHtmlField(reData, jrDto);

		// build footer.displayCode from the descriptions, order code and ref code
		gen_displaycode(reData.getSqlResult("footer"), jrDto);

		gen_discCount(reData.getSqlResult("mainan"), reData.getSqlResult("andisc"));

		// create lotLotno lotQty lotUnit lotExpDate into footer.
		gen_lotno_list(reData.getSqlResult("footer"), reData.getSqlResult("antlot"), "anId", "an");

		MacJRDataSourceUtil.assignPhotoTable(reData, "footer", "photo", jrDto.getPrtPhoto(), jrDto.getPhoto(), "proId");

		TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("footer"), reData.getSqlResult("mainan"),
				reData.getSqlResult("ratio"), jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "anId");

		// mainan supplies each footer row's measUnit, matched from the footer's hId against the
		// header id.
		gen_dimension(reData.getSqlResult("mainan"), reData.getSqlResult("footer"), jrDto.isPrtDimension(),
				jrDto.isPrtVolume());

		gen_ctnLabelField(reData.getSqlResult("footer"));
		TradeJRDataSoruceUtil.gen_displayqty(jrDto.getBeId(), jrDto.getModuleName(), reData.getSqlResult("footer"),
				jrDto.getLangCode());

		// Three-argument relations join on a column of the same name, anId here. Four-argument
		// ones join the left column to a named column of the target, such as venId to cli.id.
		reData.setRelationTo("mainan", "anId", "reman");
		reData.setRelationTo("mainan", "venId", "id", "cli");
		reData.setRelationTo("mainan", "curId", "id", "cur");
		reData.setRelationTo("mainan", "staffId", "id", "staff");
		reData.setRelationTo("mainan", "anId", "siguser");
		reData.setRelationTo("mainan", "anId", "apvuser");
		// venacc rows are matched on their hId, not their id, against the vendor id.
		reData.setRelationTo("mainan", "venId", "hId", "venacc");
		reData.setRelationTo("mainan", "cnDeptId", "id", "dept");
		reData.setRelationTo("mainan", "virDeptId", "id", "virdept");
		reData.setRelationTo("mainan", "locId", "id", "mloc");

		reData.setRelationTo("footer", "proId", "id", "pro");
		reData.setRelationTo("footer", "proId", "hId", "proco");
		reData.setRelationTo("andisc", "accId", "id", "chacc");
		reData.setRelationTo("footer", "locId", "id", "loc");
		reData.setRelationTo("footer", "lotNoId", "id", "lotcost");
		// antlot is linked to sublotno, which the antlot subreport below carries along.
		reData.setRelationTo("antlot", "lotNoId", "id", "sublotno");

		// footer becomes a subreport of mainan per anId, carrying the product, location and lot
		// lookups it links to.
		reData.assignSubReport("mainan", "footer", new String[] { "pro", "proco", "loc", "lotcost" }, "anId");
		reData.assignSubReport("mainan", "andisc", new String[] { "chacc" }, "anId");
		// antlot nests under footer on anId plus footerKey, the same pair gen_lotno_list uses to
		// stack lot lines.
		reData.assignSubReport("footer", "antlot", new String[] { "sublotno" }, new String[] { "anId", "footerKey" });
		// Column names and message keys are paired by position, so both arrays must keep the same
		// length and order. anId and code share one label.
		reData.setColumnDesc("mainan", new String[] { "anId", "code", // an
				"locCode", "locDesc", "man", "email", "telCountry", "telArea", "tel", "faxCountry", "faxArea", "fax",
				"doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc" },
				new String[] { "ce01_trdg.panno", "ce01_trdg.panno", "ce01_core.locNo", "ce01_core.locDesc",
						"ce01_core.contactPerson", "ce01_core.manEmail", "ce01_core.manTelCountry",
						"ce01_core.manTelArea", "ce01_core.manTel", "ce01_core.manFaxCountry", "ce01_core.manFaxArea",
						"ce01_core.manFax", "ce01_core.doctypeCode", "ce01_core.doctypeDesc",
						"ce01_core.virDeptCode", "ce01_core.virDeptDesc" });
		reData.setColumnDesc("andisc", new String[] { "anId", "aCode", "aDesc" }, // accLink
				new String[] { "ce01_trdg.panno", "ce01_trdg.accNo", "ce01_trdg.aDesc" });
		reData.setColumnDesc("footer",
				new String[] { "anId", "proCode", "unitCode", "locCode", "locDesc", "porCode", "packingUnitCode",
						"innerUnitCode", "sourceCliCode", "sourceCliDesc" }, // proLink or proNoLink
				new String[] { "ce01_trdg.panno", "ce01_core.proCode", "ce01_core.unitCode", "ce01_core.locNo",
						"ce01_core.locDesc", "ce01_trdg.purchaseOrder", "ce01_core.packingUnit",
						"ce01_core.inner_unit", "ce01_core.sourceVenCode", "ce01_core.sourceVenDesc" });
		reData.setColumnDesc("reman", "anId", "ce01_trdg.panno"); // reman
		reData.setColumnDesc("staff", new String[] { "id", "code", "desc" }, // stafLink
				new String[] { "ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc" });
		reData.setColumnDesc("cli", new String[] { "id", "code" }, // cliLink
				new String[] { "ce01_core.ven", "ce01_core.ven" });
	}

	@Override
	public void handleFieldRight(CawReportDataSet reData) {
		super.handleFieldRight(reData);

		AnJrDto jrDto = (AnJrDto) getReportDto();

		// Each display field is paired with the source field at the same index. The header totals
		// ttlTranQty and ttlTranUnit follow footer.qty and footer.unitId.
		setFieldRight(reData,
				new String[] { "mainan.locCode", "mainan.locDesc", "mainan.man", "mainan.telCountry", "mainan.telArea",
						"mainan.tel", "mainan.fax", "mainan.doctypeCode", "mainan.doctypeDesc", "mainan.virDeptCode",
						"mainan.virDeptDesc", "mainan.ttlTranQty", "mainan.ttlTranUnit" },
				new String[] { "mainan.locId", "mainan.locId", "mainan.manId", "mainan.venId", "mainan.venId",
						"mainan.venId", "mainan.venId", "mainan.doctypeId", "mainan.doctypeId", "mainan.virDeptId",
						"mainan.virDeptId", "footer.qty", "footer.unitId" });
		setFieldRight(reData,
				new String[] { "footer.proCode", "footer.unitCode", "footer.packingUnitCode", "footer.innerUnitCode",
						"footer.sourceCliCode", "footer.sourceCliDesc", "footer.porCode", "footer.locCode",
						"footer.locDesc" },
				new String[] { "footer.proId", "footer.unitId", "footer.packingUnitId", "footer.innerUnitId",
						"footer.sourceCliId", "footer.sourceCliId", "footer.sourceId", "footer.locId",
						"footer.locId" });
		setFieldRight(reData, new String[] { "andisc.aCode", "andisc.aDesc" },
				new String[] { "andisc.accId", "andisc.accId" });
		// Each whole lookup table is paired with the single field it is linked through in
		// adjustData.
		setFieldRight(reData, "staff", "mainan.staffId");
		setFieldRight(reData, "cli", "mainan.venId");
		setFieldRight(reData, "cur", "mainan.curId");
		setFieldRight(reData, "venacc", "mainan.venId");
		setFieldRight(reData, "dept", "mainan.cnDeptId");
		setFieldRight(reData, "virdept", "mainan.virDeptId");
		setFieldRight(reData, "pro", "footer.proId");
		setFieldRight(reData, "proco", "footer.proId");
		setFieldRight(reData, "chacc", "andisc.accId");
		setFieldRight(reData, "loc", "footer.locId");
		setFieldRight(reData, "lotcost", "footer.lotNoId");
		setFieldRight(reData, "mloc", "mainan.locId");

		// displayCode depends on its four sources under the same conditions gen_displaycode uses:
		// bDesc when printed, dDesc only when printed and not HTML, and porCode and refCode
		// always.
		setFieldRight(reData, "footer.displayCode",
				new String[] { "footer.bDesc", "footer.dDesc", "footer.porCode", "footer.refCode" },
				new boolean[] { jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml(), true, true });
	}

	@Override
	public CawReportDataSet genIdsData() {
		// The parent's returned data set is discarded; the result comes from the procedure call
		// below.
		super.genIdsData();

		AnJrDto jrDto = (AnJrDto) getReportDto();
		// The main id string becomes the single quoted argument of prtan2.
		String sql = "{CALL prtan2('" + jrDto.getMainIdString() + "')}";
		MacQuery query = new MacQuery();
		query.setQuery(sql);
		return fillAndAdjustData(query);
	}

	/***
	 * Builds footer.displayCode:
	 * <ul>
	 * <li>if jrDto.isPrtBDesc() is true, bDesc is displayed.</li>
	 * <li>if jrDto.isPrtDDesc() is true and jrDto.isPrtTextHtml() is false, dDesc is displayed.</li>
	 * <li>porCode is displayed.</li>
	 * <li>refCode is displayed.</li>
	 * </ul>
	 */
	protected void gen_displaycode(CawReportSqlTable query, AnJrDto jrDto) {
		query.addField(new SqlTableField("displayCode", String.class));
		// Only the exact format richText turns on styled handling in br2nl; any other value, or
		// null, gives false.
		boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
		String mydisplay = "";
		String mytemp = "";
		for (int i = 1; i <= query.size(); i++) {
			// Reset for each row so text never carries over from one footer row to the next.
			mydisplay = "";
			if (jrDto.isPrtBDesc()) {
				mytemp = query.getString(i, "bDesc");
				if (!mytemp.isEmpty()) {
					mydisplay = mydisplay
							+ (mydisplay.isEmpty() ? "" : "\n")
							+ br2nl(mytemp, styledText);
				}
			}

			// dDesc is appended raw, without br2nl, and is left out entirely when printing HTML
			// text.
			if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
				mytemp = query.getString(i, "dDesc");
				if (!mytemp.isEmpty()) {
					mydisplay = mydisplay
							+ (mydisplay.isEmpty() ? "" : "\n")
							+ mytemp;
				}
			}
			mytemp = query.getString(i, "porCode");
			if (!mytemp.isEmpty()) {
				// Order and reference codes go to gen_displayMessData along with the text built so
				// far and a message key for their label. For example, bDesc Bolt with porCode PO1
				// gives Bolt followed by whatever gen_displayMessData returns for PO1.
				mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_core.orderNo", br2nl(mytemp, styledText));
			}
			mytemp = query.getString(i, "refCode");
			if (!mytemp.isEmpty()) {
				mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint", br2nl(mytemp, styledText));
			}
			query.setString(i, "displayCode", mydisplay);
		}
	}

	@Override
	public void handleI18nField(CawReportDataSet reData) {
		super.handleI18nField(reData);
		// column man
		CawReportSqlTable main = reData.getSqlResult("mainan");
		// man is localized from manI18nField only when the header table has both columns.
		if (main != null && main.isFieldExist("man") && main.isFieldExist("manI18nField")) {
			handleI18nField(getReportDto().getLangCode(), main, "man", "manI18nField", "vent", "man");
		}
		// The loc column of the lot table is localized as well.
		handleI18nField(getReportDto().getLangCode(), reData.getSqlResult("antlot"),
				new String[] { "loc" }, new String[] { "loc" });
	}

}
