/*
 * Builds a printable report whose rows are keyed by packId. genIdsData runs the prtpack stored
 * procedure for the selected main ids and returns fillAndAdjustData on that query. initReportStru
 * registers aliases in a fixed order. adjustData then derives displayCode on packt, computes
 * transaction totals, links mainpack to its lookups, nests packt as a sub-report and sets
 * captions. Last, it narrows the dimension, volume and weight print options by what the beId of
 * the first mainpack row requires. handleFieldRight and handleI18nField apply field rights and
 * language text to the same aliases, all driven by the PackJrDto from getReportDto.
 */
package com.zaldator.erp.trdg.ireport.provider.pack;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.pack.PackJrDto;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class PackProvider extends TradeModuleProvider {

	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);

		// Each setAlias call receives the index returned by the previous one, starting at -1, so
		// the order of these calls matters.
		int index = -1;
		index = MacReportUtil.setAlias(reData, index, "mainpack", "mainpack");
		index = MacReportUtil.setAlias(reData, index, "packt", "packt");
		index = MacReportUtil.setAlias(reData, index, "rempack", "rempack");

		// cli maps to the cus structure and ratio to price, and siguser and apvuser share the user
		// structure.
		index = MacReportUtil.setAlias(reData, index, "cli", "cus");
		index = MacReportUtil.setAlias(reData, index, "cur", "cur");
		index = MacReportUtil.setAlias(reData, index, "staff", "staff");
		index = MacReportUtil.setAlias(reData, index, "ratio", "price");
		index = MacReportUtil.setAlias(reData, index, "unit", "unit");
		index = MacReportUtil.setAlias(reData, index, "siguser", "user");
		index = MacReportUtil.setAlias(reData, index, "apvuser", "user");
		index = MacReportUtil.setAlias(reData, index, "cusacc", "cusacc");
		index = MacReportUtil.setAlias(reData, index, "dept", "dept");
		index = MacReportUtil.setAlias(reData, index, "virdept", "virdept");
		index = MacReportUtil.setAlias(reData, index, "pro", "pro");
		index = MacReportUtil.setAlias(reData, index, "proco", "proco");

	}

	@Override
	public void adjustData(CawReportDataSet reData) {
		super.adjustData(reData);
		PackJrDto jrDto = (PackJrDto) getReportDto();
		handleHtmlField(reData,jrDto);
		gen_displaycode(reData.getSqlResult("packt"), jrDto);
		// Runs after displayCode is added and before any relation is declared. It passes packt,
		// mainpack and ratio with the total-quantity flag, the unit type and the packId key.
		TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("packt"),
				reData.getSqlResult("mainpack"),
				reData.getSqlResult("ratio"),
				jrDto.isPrtTTLQty(),
				jrDto.getPrtUnitType(), "packId");

		reData.setRelationTo("mainpack", "packId", "rempack");
		reData.setRelationTo("mainpack", "cusId", "id", "cli");
		reData.setRelationTo("mainpack", "curId", "id", "cur");
		reData.setRelationTo("mainpack", "staffId", "id", "staff");
		reData.setRelationTo("mainpack", "packingUnitId", "id", "unit");
		reData.setRelationTo("mainpack", "packId", "siguser");
		reData.setRelationTo("mainpack", "packId", "apvuser");
		// cusacc is reached through its hId from mainpack.cusId, while cli uses id on the same
		// key.
		reData.setRelationTo("mainpack", "cusId", "hId", "cusacc");
		reData.setRelationTo("mainpack", "cnDeptId", "id", "dept");
		reData.setRelationTo("mainpack", "virDeptId", "id", "virdept");
		reData.setRelationTo("packt", "proId", "id", "pro");
		reData.setRelationTo("packt", "proId", "hId", "proco");

		// packt becomes a sub-report of mainpack keyed on packId and carries the pro and proco
		// lookups.
		reData.assignSubReport("mainpack", "packt", new String[] { "pro",
		"proco" }, "packId");

		// Names and caption keys are paired by position; packId and code share one caption.
		reData.setColumnDesc("mainpack",
				new String[] { 
				"packId", "code", "man", "email", "telCountry", "telArea", "tel", "faxCountry", "faxArea", 
				"fax", "virDeptCode", "virDeptDesc"},
				new String[] {  "ce01_trdg.packingListCode", 
						"ce01_trdg.packingListCode", "ce01_core.contactPerson", "ce01_core.manEmail",
						"ce01_core.manTelCountry", "ce01_core.manTelArea", "ce01_core.manTel",
						"ce01_core.manFaxCountry", "ce01_core.manFaxArea", "ce01_core.manFax", 
						"ce01_core.virDeptCode", "ce01_core.virDeptDesc" });
		reData.setColumnDesc("packt",
				new String[] { "packId", "packCode", "unitCode", "packingUnitCode", "sourceCliCode", "sourceCliDesc"},
				new String[] {  "ce01_trdg.packingListCode", 
						"ce01_core.packingListCode", "ce01_core.unitCode", "ce01_core.packingUnit", 
						"ce01_core.sourceCusCode", "ce01_core.sourceCusDesc"});
		reData.setColumnDesc("rempack", "packId",
				"ce01_trdg.packingListCode");

		reData.setColumnDesc("staff", new String[]{"id", "code", "desc"},
				new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
		
		// cli and unit give both id and code the same caption key.
		reData.setColumnDesc("cli", new String[]{"id", "code"},
				new String[]{"ce01_core.cus", "ce01_core.cus"});
		
		reData.setColumnDesc("unit", new String[]{"id", "code"},
				new String[]{"ce01_core.unit", "ce01_core.unit"});
		
		// Only the first mainpack row is read, so its beId decides the print options for the whole
		// report.
		long beId = reData.getSqlResult("mainpack").getLong(1, "beId");

		boolean requiredDimension = TradeUtil.isRequiredDimension(beId);
		boolean requiredWeight = TradeUtil.isRequiredWeight(beId);
		
		// Each option is combined with its requirement by AND, so these lines can only turn a
		// print option off. With requiredDimension false and prtDimension true, both dimension and
		// volume end up false.
		jrDto.setPrtDimension(requiredDimension && jrDto.isPrtDimension());
		jrDto.setPrtVolume(requiredDimension && jrDto.isPrtVolume());
		jrDto.setPrtWeight(requiredWeight && jrDto.isPrtWeight());
		
	}

	@Override
	public void handleFieldRight(CawReportDataSet reData) {
		super.handleFieldRight(reData);
		PackJrDto jrDto = (PackJrDto) getReportDto();
		
		// Names and governing id fields are paired by position. The contact fields follow cusId,
		// and the totals ttlTranQty and ttlTranUnit follow packt.qty and packt.unitId.
		setFieldRight(reData, 
				new String[] {"mainpack.man", "mainpack.telCountry", "mainpack.telArea",
					"mainpack.tel", "mainpack.fax", "mainpack.virDeptCode", "mainpack.virDeptDesc",
					"mainpack.ttlTranQty", "mainpack.ttlTranUnit"}, 
				new String[] {"mainpack.manId", "mainpack.cusId", "mainpack.cusId",
						"mainpack.cusId", "mainpack.cusId",
						"mainpack.virDeptId", "mainpack.virDeptId",
						"packt.qty", "packt.unitId"});
		// dnCode and artCode both follow packt.sourceId, and sourceCliCode and sourceCliDesc both
		// follow packt.sourceCliId.
		setFieldRight(reData,
				new String[] {"packt.proCode", "packt.unitCode", "packt.packingUnitCode",
								"packt.innerUnitCode", "packt.sourceCliCode", "packt.sourceCliDesc",
								"packt.dnCode", "packt.artCode"}, 
				new String[] {"packt.proId", "packt.unitId", "packt.packingUnitId", 
						"packt.innerUnitId", "packt.sourceCliId", "packt.sourceCliId",
						"packt.sourceId", "packt.sourceId",
				});
		setFieldRight(reData, "staff", "mainpack.staffId");
		setFieldRight(reData, "cur", "mainpack.curId");
		setFieldRight(reData, "cli", "mainpack.cusId");
		setFieldRight(reData, "cusacc", "mainpack.cusId");
		setFieldRight(reData, "dept", "mainpack.cnDeptId");
		setFieldRight(reData, "virdept", "mainpack.virDeptId");
		setFieldRight(reData, "pro", "packt.proId");
		setFieldRight(reData, "proco", "packt.proId");
		// These flags repeat the conditions gen_displaycode uses for bDesc, dDesc and shipMark.
		// refCode has no flag there and is not listed.
		setFieldRight(reData, "packt.displayCode", new String[] {"packt.bDesc", "packt.dDesc", "packt.shipMark"}, 
				new boolean[] {jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml(), jrDto.isPrtSmark() && !jrDto.isPrtTextHtml()});
	}

	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();
		PackJrDto jrDto= (PackJrDto) getReportDto();
		String sql = "{CALL prtpack('" + jrDto.getMainIdString() + "')}";
		MacQuery q = new MacQuery();
		q.setQuery(sql);
		return fillAndAdjustData(q);
	}

	/**
	 * Fills a new String column displayCode on each row from bDesc, dDesc and shipMark, each only
	 * when its print flag allows and the value is not empty. refCode is then added whenever it is
	 * not empty. bDesc and refCode pass through br2nl, with styling on only for richText. shipMark
	 * and refCode are appended through gen_displayMessData, which gets a caption key and the text
	 * built so far.
	 */
	protected void gen_displaycode(CawReportSqlTable query,PackJrDto jrDto) {
		query.addField(new SqlTableField("displayCode", java.lang.String.class));

		boolean styledText = "richText".equals(jrDto.getPrtTextFormat());

		String mydisplay = "";
		String mytemp = "";

		for (int i = 1; i <= query.size(); i++) {
			mydisplay = "";

			if (jrDto.isPrtBDesc()) {
				mytemp = query.getString(i, "bDesc");
				if (!mytemp.isEmpty()) {
					mydisplay += (mydisplay.isEmpty() ? "" : "\n")	+ br2nl(mytemp, styledText);
				}
			}

			if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
				mytemp = query.getString(i, "dDesc");
				if (!mytemp.isEmpty()) {
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
				}
			}

			// shipMark, like dDesc, is left out whenever text is printed as html.
			if (jrDto.isPrtSmark()&& !jrDto.isPrtTextHtml()) {
				mytemp = query.getString(i, "shipMark");
				if (!mytemp.isEmpty()) {
					mydisplay += gen_displayMessData(mydisplay,
							"ce01_core.shipMark", mytemp);
				}
			}

			// refCode has no print flag and is added on every row where it is not empty.
			mytemp = query.getString(i, "refCode");
			if (!mytemp.isEmpty()) {
				mydisplay += gen_displayMessData(mydisplay,
						"ce01_trdg.refCodePrint", br2nl(mytemp, styledText));
			}

			query.setString(i, "displayCode", mydisplay);
		}
	}
	
	@Override 
	public void handleI18nField(CawReportDataSet reData) {
		super.handleI18nField(reData);
		CawReportSqlTable main = reData.getSqlResult("mainpack");
		// This step is skipped unless mainpack exists and carries both man and manI18nField, so
		// data sets without these columns are left as they are here.
		if (main != null && main.isFieldExist("man") && main.isFieldExist("manI18nField")) {
			handleI18nField(getReportDto().getLangCode(), main,
					"man", "manI18nField", "cust", "man");
		}

	}
}
