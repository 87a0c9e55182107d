/*
 * Builds the printed consignment report. genIdsData runs a stored procedure for the selected ids
 * and passes the query to the inherited fillAndAdjustData. adjustData reshapes the result rows
 * into display fields, links header rows to lookup and detail tables, and sets column captions.
 * handleFieldRight ties each printed field to the source field whose right it follows. adjustData
 * and handleFieldRight look tables up by the alias names that initReportStru registers, so those
 * names have to match.
 */
package com.zaldator.erp.consign.ireport.provider.consignco;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.consign.ireport.ConsignModuleProvider;
import com.zaldator.erp.consign.share.data.ireport.consignco.ConsignCoJrDto;
import com.zaldator.erp.core.share.data.ireport.MacJRDataSourceUtil;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;

public class ConsignCoProvider extends ConsignModuleProvider {
	/**
	 * Running position passed into each MacReportUtil.setAlias call and replaced by its return
	 * value; it starts at -1 and only initReportStru changes it.
	 */
	private int aliasIndex = -1;

	@Override
	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);
		// report stru
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "consignmainco", "consignmainco");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "consigncot", "consigncot");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "consigncodisc", "consigncodisc");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "consignremco", "consignremco");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "cli", "cus");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "cur", "cur");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "staff", "staff");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "ratio", "price");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "photo", "prophoto");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "siguser", "user");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "apvuser", "user");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "cusacc", "cusacc");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "dept", "dept");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "virdept", "virdept");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "pro", "pro");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "proco", "proco");
		aliasIndex = MacReportUtil.setAlias(reData, aliasIndex, "chacc", "chacc");

	}

	@Override
	public void adjustData(CawReportDataSet reData) {

		// The cast expects the provider's report DTO to be a ConsignCoJrDto; any other type throws
		// ClassCastException. The calls below derive displayCode, dimension, carton label and
		// discount fields and photos on the raw tables before the relations and subreports are set
		// up.
		ConsignCoJrDto jrDto = (ConsignCoJrDto) getReportDto();
		// adjust html
		handleHtmlField(reData, jrDto);
		// adjust currency i18n fields
		handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());
		// display code
		gen_displaycode(reData.getSqlResult("consigncot"), jrDto);
		//组合合并长宽高体
		gen_dimension(reData.getSqlResult("consignmainco"),reData.getSqlResult("consigncot"),jrDto.isPrtDimension(),jrDto.isPrtVolume());
		// gen carton label fields
		gen_ctnLabelField(reData.getSqlResult("consigncot"));
		// set discount count
		gen_discCount(reData.getSqlResult("consignmainco"), reData.getSqlResult("consigncodisc"));
		// photo
		MacJRDataSourceUtil.assignPhotoTable(reData, "consigncot", "photo", jrDto.getPrtPhoto(), jrDto.getPhoto(), "proId");
		// calc total tran qty
		TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("consigncot"), reData.getSqlResult("consignmainco"),
				reData.getSqlResult("ratio"), jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "coId");
		// set sub tbl
		reData.setRelationTo("consignmainco", "coId", "consignremco");
		// Four-argument relations map a header column onto a lookup table column, for example
		// cusId onto cli's id. cusacc and proco join on hId rather than id.
		reData.setRelationTo("consignmainco", "cusId", "id", "cli");
		reData.setRelationTo("consignmainco", "curId", "id", "cur");
		reData.setRelationTo("consignmainco", "staffId", "id", "staff");
		// Both signing and approving user tables are linked by coId alone, like consignremco.
		reData.setRelationTo("consignmainco", "coId", "siguser");
		reData.setRelationTo("consignmainco", "coId", "apvuser");
		reData.setRelationTo("consignmainco", "cusId", "hId", "cusacc");
		reData.setRelationTo("consignmainco", "cnDeptId", "id", "dept");
		reData.setRelationTo("consignmainco", "virDeptId", "id", "virdept");
		// Product lookups hang off detail rows by proId, and the account lookup hangs off discount
		// rows by accId.
		reData.setRelationTo("consigncot", "proId", "id", "pro");
		reData.setRelationTo("consigncot", "proId", "hId", "proco");
		reData.setRelationTo("consigncodisc", "accId", "id", "chacc");

		// Detail and discount rows become subreports of each header, matched on coId, and carry
		// their lookup tables pro, proco and chacc with them.
		reData.assignSubReport("consignmainco", "consigncot", new String[] { "pro","proco" }, "coId");
		reData.assignSubReport("consignmainco", "consigncodisc", new String[] { "chacc" }, "coId");

		// set column desc
		reData.setColumnDesc("consignmainco", new String[] { "coId", "code", "man", "email", "telCountry", "telArea",
				"tel", "faxCountry", "faxArea", "fax", "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc" }, new String[] {
						"ce01_consign.corno", "ce01_consign.corno", "ce01_core.contactPerson", "ce01_core.manEmail", "ce01_core.manTelCountry",
						"ce01_core.manTelArea", "ce01_core.manTel", "ce01_core.manFaxCountry", "ce01_core.manFaxArea", "ce01_core.manFax",
						"ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc" });

		// Column keys and caption keys are paired by position; for example, packingUnitCode gets
		// ce01_core.packingUnit.
		reData.setColumnDesc("consigncot", new String[] { "coId", "proCode", "unitCode", "packingUnitCode", "innerUnitCode",
				"sourceCliCode", "sourceCliDesc" },
				new String[] { "ce01_consign.corno", "ce01_core.proCode", "ce01_core.unitCode", "ce01_core.packingUnit",
						"ce01_core.inner_unit", "ce01_core.sourceCusCode", "ce01_core.sourceCusDesc" });
		// Single-column form for a table that needs only one caption.
		reData.setColumnDesc("consigncodisc", "coId", "ce01_consign.corno");
		reData.setColumnDesc("consignremco", new String[] { "coId", "shiptel", "shipfax" },
				new String[] { "ce01_consign.corno", "ce01_trdg.shiptel", "ce01_trdg.shipfax" });
		reData.setColumnDesc("staff", new String[] { "id", "code", "desc" },
				new String[] { "ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc" });
		// id and code both get the same caption key, ce01_core.cus.
		reData.setColumnDesc("cli", new String[] { "id", "code" }, new String[] { "ce01_core.cus", "ce01_core.cus" });
	}

	@Override
	public void handleFieldRight(CawReportDataSet reData) {
		// The parent's rules are applied before the consignment-specific ones below.
		super.handleFieldRight(reData);
		ConsignCoJrDto jrDto = (ConsignCoJrDto) getReportDto();
		// Each printed header field is paired by position with its source field; for example,
		// ttlTranQty follows consigncot.qty and ttlTranUnit follows consigncot.unitId.
		setFieldRight(reData, new String[] { "consignmainco.man", "consignmainco.telCountry", "consignmainco.telArea",
				"consignmainco.tel", "consignmainco.fax", "consignmainco.doctypeCode", "consignmainco.doctypeDesc", "consignmainco.virDeptCode",
				"consignmainco.virDeptDesc", "consignmainco.ttlTranQty", "consignmainco.ttlTranUnit" }, new String[] { "consignmainco.manId",
						"consignmainco.cusId", "consignmainco.cusId", "consignmainco.cusId", "consignmainco.cusId", "consignmainco.doctypeId",
						"consignmainco.doctypeId", "consignmainco.virDeptId", "consignmainco.virDeptId", "consigncot.qty", "consigncot.unitId" });
		setFieldRight(reData, new String[] { "consigncot.proCode", "consigncot.unitCode", "consigncot.packingUnitCode", "consigncot.innerUnitCode",
				"consigncot.sourceCliCode", "consigncot.sourceCliDesc" }, new String[] { "consigncot.proId", "consigncot.unitId", "consigncot.packingUnitId",
						"consigncot.innerUnitId", "consigncot.sourceCliId", "consigncot.sourceCliId" });
		setFieldRight(reData, new String[] { "consignremco.shiptel", "consignremco.shipfax" },
				new String[] { "consignremco.shipCodeId", "consignremco.shipCodeId" });

		// Whole lookup tables follow a single header or detail key.
		setFieldRight(reData, "staff", "consignmainco.staffId");
		setFieldRight(reData, "cli", "consignmainco.cusId");
		setFieldRight(reData, "cur", "consignmainco.curId");
		setFieldRight(reData, "cusacc", "consignmainco.cusId");
		setFieldRight(reData, "dept", "consignmainco.cnDeptId");
		setFieldRight(reData, "virdept", "consignmainco.virDeptId");
		setFieldRight(reData, "pro", "consigncot.proId");
		setFieldRight(reData, "proco", "consigncot.proId");
		setFieldRight(reData, "chacc", "consigncodisc.accId");

		// These flags mirror gen_displaycode: dDesc and shipMark count only when HTML text
		// printing is off, and refCode always counts, because it is added without a flag check.
		setFieldRight(reData, "consigncot.displayCode",
				new String[] { "consigncot.bDesc", "consigncot.dDesc", "consigncot.shipMark", "consigncot.packing", "consigncot.refCode" },
				new boolean[] { jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml(), jrDto.isPrtSmark() && !jrDto.isPrtTextHtml(), jrDto.isPrtPacking(), true });
		// All four dimension parts follow the same isPrtPacking flag that gen_dimension tests.
		setFieldRight(reData, "consigncot.dimension", new String[] { "consigncot.length", "consigncot.width", "consigncot.height", "consigncot.volume" },
				new boolean[] { jrDto.isPrtPacking(), jrDto.isPrtPacking(), jrDto.isPrtPacking(), jrDto.isPrtPacking() });

	}

	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();
		ConsignCoJrDto jrDto = (ConsignCoJrDto) getReportDto();
		// The whole id string goes to prtconsignco as one quoted argument.
		String sql = "{CALL prtconsignco('" + jrDto.getMainIdString() + "')}";

		MacQuery query = new MacQuery();
		query.setQuery(sql);
		return fillAndAdjustData(query);

	}

	/**
	 * Adds a displayCode column. For each row (indices 1 to size), it joins the enabled parts in
	 * the order bDesc, dDesc, shipMark, packing, refCode.
	 */
	protected void gen_displaycode(CawReportSqlTable query, ConsignCoJrDto jrDto) {
		// add new field
		query.addField(new SqlTableField("displayCode", String.class));
		// Styled handling applies only when the format is exactly "richText", and only bDesc and
		// refCode go through br2nl.
		boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
		String mydisplay = "";
		String mytemp = "";
		for (int i = 1; i <= query.size(); i++) {
			mydisplay = "";
			if (jrDto.isPrtBDesc()) {
				mytemp = query.getString(i, "bDesc");
				// Empty values are skipped, and a newline is inserted only between parts, so the
				// text never starts with a blank line.
				if (!mytemp.isEmpty()) {
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
				}
			}
			if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
				mytemp = query.getString(i, "dDesc");
				if (!mytemp.isEmpty()) {
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
				}
			}
			if (jrDto.isPrtSmark() && !jrDto.isPrtTextHtml()) {
				mytemp = query.getString(i, "shipMark");
				if (!mytemp.isEmpty()) {
					// Labelled parts go through gen_displayMessData, which gets the text built so
					// far and a message key.
					mydisplay += gen_displayMessData(mydisplay, "ce01_core.shipMark", mytemp);
				}
			}
			if (jrDto.isPrtPacking()) {
				mytemp = query.getString(i, "packing");
				if (!mytemp.isEmpty()) {
					mydisplay += gen_displayMessData(mydisplay, "ce01_core.packing", mytemp);
				}
			}
			// refCode is appended for every row that has one, whatever the print flags say.
			mytemp = query.getString(i, "refCode");
			if (!mytemp.isEmpty()) {
				mydisplay += gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint", br2nl(mytemp, styledText));
			}
			query.setString(i, "displayCode", mydisplay);
		}
	}
	/**
	 * With packing printing on, each row reads, for example, length 1.0, width 2.0, height 3.0,
	 * volume 6.0, measUnit cbm as "1.0  x  2.0  x  3.0   =  6.0  " plus the cbm message and two
	 * spaces. With packing printing off, the row gets an empty string.
	 */
	protected void gen_dimension(CawReportSqlTable query, ConsignCoJrDto jrDto) {
		query.addField(new SqlTableField("dimension", String.class));

		String mydisplay = "";
		for (int i = 1; i <= query.size(); i++) {
			mydisplay = "";
			if (jrDto.isPrtPacking()) {
				mydisplay = query.getDouble(i, "length") + "  x  " +
						query.getDouble(i, "width") + "  x  "+
				query.getDouble(i, "height")+"   ";
			}
			// Both blocks test the same flag, so when this runs the text is already filled and "=
			// " is always added.
			if (jrDto.isPrtPacking()) {
				// Any measUnit other than exactly "cbm" gets the cubic-feet message key.
				String unit = query.getString(i, "measUnit").equals("cbm")? "ce01_trdg.cbm": "ce01_trdg.cuft";
				mydisplay += (mydisplay.isEmpty() ? "" : "=  ")+ query.getDouble(i, "volume")+ "  "+ CawGlobal.getMess(jrDto.getLangCode(),unit)+"  ";
			}
			query.setString(i, "dimension", mydisplay);
		}
	}

	@Override
	public void handleI18nField(CawReportDataSet reData) {
		super.handleI18nField(reData);

		CawReportSqlTable main = reData.getSqlResult("consignmainco");
		// The contact name is translated only when the header table exists and has both the man
		// and manI18nField columns; otherwise this step is skipped.
		if (main != null && main.isFieldExist("man") && main.isFieldExist("manI18nField")) {
			this.handleI18nField(this.getReportDto().getLangCode(), main, "man",
					"manI18nField", "cust", "man");
		}
	}
}
