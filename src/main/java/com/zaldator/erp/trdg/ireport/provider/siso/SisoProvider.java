/*
 * Prepares the report data for this trade document: it registers table aliases, fills data through
 * a stored procedure call, derives extra fields and links the tables into main and sub reports.
 * genIdsData builds and runs the query and hands it to fillAndAdjustData. adjustData computes
 * derived columns such as displayCode and paymCount before it declares relations, sub reports and
 * column labels. handleFieldRight ties each shown field to the field whose access right governs
 * it. handleI18nField swaps text columns for the report language. Each of these reads the same
 * SisoJrDto from getReportDto.
 */
package com.zaldator.erp.trdg.ireport.provider.siso;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.siso.SisoJrDto;

public class SisoProvider extends TradeModuleProvider {


	/**
	 * Registers each report alias against the name given as the second argument, so several
	 * aliases can share one source: cur and domcur, siguser and apvuser, and lotcost and sublotno.
	 * Each setAlias call takes the previous row and returns the next one, starting from -1, so the
	 * calls must stay chained in this order.
	 */
	public void initReportStru(CawReportDataSet reData) {

		reData.setQuery(0);
		int row = -1;
		row = MacReportUtil.setAlias(reData, row, "mainsi", "maintar");
		row = MacReportUtil.setAlias(reData, row, "sit", "art");
		row = MacReportUtil.setAlias(reData, row, "sidisc", "sidisc");
		row = MacReportUtil.setAlias(reData, row, "sipaym", "sipaym");
		row = MacReportUtil.setAlias(reData, row, "sihp", "sihp");
		row = MacReportUtil.setAlias(reData, row, "remsi", "remtar");
		row = MacReportUtil.setAlias(reData, row, "cli", "cus");
		row = MacReportUtil.setAlias(reData, row, "cur", "cur");
		row = MacReportUtil.setAlias(reData, row, "domcur", "cur");
		row = MacReportUtil.setAlias(reData, row, "staff", "staff");
		row = MacReportUtil.setAlias(reData, row, "ratio", "price");
		row = MacReportUtil.setAlias(reData, row, "sitlot", "artlot");
		row = MacReportUtil.setAlias(reData, row, "siguser", "user");
		row = MacReportUtil.setAlias(reData, row, "apvuser", "user");
		row = MacReportUtil.setAlias(reData, row, "cusacc", "cusacc");
		row = MacReportUtil.setAlias(reData, row, "dept", "dept");
		row = MacReportUtil.setAlias(reData, row, "virdept", "virdept");
		row = MacReportUtil.setAlias(reData, row, "pro", "pro");
		row = MacReportUtil.setAlias(reData, row, "proco", "proco");
		row = MacReportUtil.setAlias(reData, row, "chacc", "chacc");
		row = MacReportUtil.setAlias(reData, row, "lotcost", "lotcost");
		row = MacReportUtil.setAlias(reData, row, "sibompt", "sibompt");
		row = MacReportUtil.setAlias(reData, row, "sibomt", "sibomt");
		row = MacReportUtil.setAlias(reData, row, "sublotno", "lotcost");

	}

	@Override
	public void adjustData(CawReportDataSet reData) {

		super.adjustData(reData);

		// The cast requires the report DTO to be a SisoJrDto, and every later step reads its print
		// flags.
		SisoJrDto jrDto = (SisoJrDto) getReportDto();

		handleHtmlField(reData, jrDto);

		handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());

		// Adds displayCode to every item row; handleFieldRight's displayCode rule uses the same
		// print conditions.
		gen_displaycode(reData.getSqlResult("sit"), jrDto);


		gen_discCount(reData.getSqlResult("mainsi"),
				reData.getSqlResult("sidisc"));
		
		gen_paymCount(reData.getSqlResult("mainsi"),
				reData.getSqlResult("sipaym"));

		// The item, main and price-ratio tables are grouped by siId here, and the printed total
		// quantity depends on the DTO's total-quantity flag and unit type.
		TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("sit"),
				reData.getSqlResult("mainsi"), reData.getSqlResult("ratio"),
				jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "siId");
		
		

		gen_lotno_list(reData.getSqlResult("sit"),
				reData.getSqlResult("sitlot"), "siId", "siso");

		gen_dimension(reData.getSqlResult("mainsi"),
				reData.getSqlResult("sit"), jrDto.isPrtDimension(),
				jrDto.isPrtVolume());

		gen_ctnLabelField(reData.getSqlResult("sit"));


		// 處理displayQty相關欄位
		TradeJRDataSoruceUtil.gen_displayqty(jrDto.getBeId(),
				jrDto.getModuleName(), reData.getSqlResult("sit"),
				jrDto.getLangCode());

		// set relation
		reData.setRelationTo("mainsi", "siId", "remsi");
		// The four-argument form maps a field of mainsi to a field of the target; here
		// mainsi.cusId meets cli.id.
		reData.setRelationTo("mainsi", "cusId", "id", "cli");
		reData.setRelationTo("mainsi", "curId", "id", "cur");
		reData.setRelationTo("mainsi", "siId", "domcur");
		reData.setRelationTo("mainsi", "staffId", "id", "staff");
		reData.setRelationTo("mainsi", "siId", "siguser");
		reData.setRelationTo("mainsi", "siId", "apvuser");

		// cusacc is matched on its hId rather than id, as proco is below.
		reData.setRelationTo("mainsi", "cusId", "hId", "cusacc");
		reData.setRelationTo("mainsi", "cnDeptId", "id", "dept");
		reData.setRelationTo("mainsi", "virDeptId", "id", "virdept");
		reData.setRelationTo("sit", "proId", "id", "pro");
		reData.setRelationTo("sit", "proId", "hId", "proco");
		// Item rows carry a lot id that links them to the lotcost alias, while lot sub rows link
		// through the separate sublotno alias.
		reData.setRelationTo("sit", "lotNoId", "id", "lotcost");

		reData.setRelationTo("sidisc", "accId", "id", "chacc");

		// 下階層
		reData.setRelationTo("sibompt", new String[] { "siId", "footerKey",
				"ndFooterKey" }, new String[] { "siId", "footerKey",
				"ndFooterKey" }, "sibomt");
		// use sitlot's field
		reData.setRelationTo("sitlot", "lotNoId", "id", "sublotno");

		// 建立上階表之間的關係
		reData.assignSubReport("mainsi", "sit", new String[] { "pro", "proco",
				"lotcost" }, "siId");
		// Each sub report carries the listed related tables with it, so discount rows bring their
		// chacc row along.
		reData.assignSubReport("mainsi", "sidisc", new String[] { "chacc" },
				"siId");
		reData.assignSubReport("mainsi", "sipaym", null, "siId");
		reData.assignSubReport("mainsi", "sihp", null, "siId");

		// 建立下階表之間的關係
		reData.assignSubReport("sit", "sitlot", new String[] { "sublotno" },
				new String[] { "siId", "footerKey" });

		// The bill-of-material sub report is matched on both siId and footerKey, so one item's
		// components never appear under another item of the same document.
		reData.assignSubReport("sit", "sibomt", new String[] { "sibompt" },
				new String[] { "siId", "footerKey" }, new String[] { "siId",
						"footerKey" });


		// desription on column
		reData.setColumnDesc("mainsi", new String[] { "siId", "code", "man",
				"email", "telCountry", "telArea", "tel", "faxCountry",
				"faxArea", "fax", "jlTypeCode", "jlTypeDesc", "virDeptCode",
				"virDeptDesc" }, new String[] {
				"ce01_trdg.sinno",// siCode
				"ce01_trdg.sinno", // siCode
				"ce01_core.contactPerson", // contactPerson
				"ce01_core.manEmail", // manEmail
				"ce01_core.manTelCountry", // manTelCountry
				"ce01_core.manTelArea", // manTelArea
				"ce01_core.manTel", // manTel
				"ce01_core.manFaxCountry", // manFaxCountry
				"ce01_core.manFaxArea", // manFaxArea
				"ce01_core.manFax", // manFax
				"ce01_core.doctypeCode", // doctypeCode
				"ce01_core.doctypeDesc", // doctypeDesc
				"ce01_core.virDeptCode", // virdeptCode
				"ce01_core.virDeptDesc" }); // virdeptDesc
		reData.setColumnDesc("sit", new String[] { "siId", "proCode",
				"unitCode", "sorCode", "dnCode", "sretCode", "cuspono",
				"packingUnitCode", "innerUnitCode",
				"sourceCliCode","sourceCliDesc" }, new String[] { 
				"ce01_trdg.sinno", // siCode
				"ce01_core.proCode", // proCode
				"ce01_core.unitCode", // unitCode
				"ce01_trdg.sorno", // sorCode
				"ce01_trdg.dnno", // dnCode
				"ce01_trdg.sreno", // sretCode
				"ce01_trdg.cuspono", // cuspono
				"ce01_core.packingUnit", // packingUnitCode
				"ce01_core.inner_unit", // innerUnitCode
				"ce01_core.sourceCusCode", // sourceCliCode
				"ce01_core.sourceCusDesc" }); // sourceCliDesc
		reData.setColumnDesc("sidisc", "siId", "ce01_trdg.sinno"); // siCode
		reData.setColumnDesc("sipaym", "siId", "ce01_trdg.sinno"); // siCode
		reData.setColumnDesc("sihp", "siId", "ce01_trdg.sinno"); // siCode
		reData.setColumnDesc("remsi", new String[] { "siId", "shiptel",
				"shipfax" }, new String[] { 
				"ce01_trdg.sinno", // siCode
				"ce01_trdg.shiptel", // shiptel
				"ce01_trdg.shipfax" }); // shipfax
		reData.setColumnDesc("staff", new String[] { "id", "code", "desc" },
				new String[] {
						"ce01_core.staff", // staffId
						"ce01_core.staffCode",// staffCode
						"ce01_core.staffDesc" });// staffCodeDesc
		reData.setColumnDesc("domcur", new String[] { "id", "code", "desc" },
				new String[] {
						"ce01_core.domCur", // domCurId
						"ce01_core.domCurCode", // domCurCode
						"ce01_core.domCurDesc" });// domCurDesc
		// The id and code columns of cli share one label.
		reData.setColumnDesc("cli", new String[] { "id", "code" }, new String[] {
				"ce01_core.cus", "ce01_core.cus" });
		// This description set for "sibompt" is followed by one for "sibomt"; both
		// repeat siId and processCode.
		reData.setColumnDesc("sibompt", new String[] { "siId", "pproCode",
				"processCode" }, new String[] {
				"ce01_trdg.sinno",
				"ce01_core.proCode", // proCode
				"ce01_core.processCode" });
		reData.setColumnDesc("sibomt", new String[] {"siId", "proCode",
				"unitCode", "locCode", "locDesc", "processCode",
				"processDesc" }, new String[] { "ce01_trdg.sinno",
				"ce01_core.material", // proCode
				"ce01_core.unitCode", "ce01_core.locNo", "ce01_core.locDesc",
				"ce01_core.processCode", // processCode
				"ce01_core.processDesc", });


	}

	@Override
	public void handleFieldRight(CawReportDataSet reData) {

		// The parent's rights are applied first and the rules below add to them.
		super.handleFieldRight(reData);

		SisoJrDto jrDto = (SisoJrDto) getReportDto();

		// The two arrays are paired by position, so mainsi.tel follows mainsi.cusId and ttlTranQty
		// follows sit.qty. Both lists must keep the same length and order.
		setFieldRight(
				reData,
				new String[] {
						"mainsi.man",
						"mainsi.telCountry",
						"mainsi.telArea",
						"mainsi.tel",
						"mainsi.fax",
						"mainsi.jlTypeCode",
						"mainsi.jlTypeDesc",
						"mainsi.virDeptCode",
						"mainsi.virDeptDesc",
						"mainsi.ttlTranQty",
						"mainsi.ttlTranUnit" }, new String[] { "mainsi.manId",
						"mainsi.cusId", "mainsi.cusId", "mainsi.cusId",
						"mainsi.cusId", "mainsi.jlTypeId", "mainsi.jlTypeId",
						"mainsi.virDeptId", "mainsi.virDeptId", "sit.qty",
						"sit.unitId" });
		// The source document codes sorCode, dnCode, sretCode and cuspono all depend on
		// sit.sourceId.
		setFieldRight(reData, new String[] { "sit.proCode", "sit.unitCode",
				"sit.packingUnitCode", "sit.innerUnitCode","sit.sourceCliCode","sit.sourceCliDesc","sit.sorCode", "sit.dnCode","sit.sretCode", "sit.cuspono" },
				new String[] { "sit.proId", "sit.unitId", "sit.packingUnitId",
						"sit.innerUnitId", "sit.sourceCliId","sit.sourceCliId", "sit.sourceId", "sit.sourceId","sit.sourceId", "sit.sourceId" });
		setFieldRight(reData, new String[] { "remsi.shiptel", "remsi.shipfax" },
				new String[] { "remsi.shipCodeId", "remsi.shipCodeId" });
		setFieldRight(reData, new String[] { "sitlot.unitCode","sitlot.lotLotno","sitlot.lotQty", "sitlot.lotUnit"},
						new String[] { "sitlot.unitId","sitlot.lotno","sitlot.qty", "sitlot.unitId"});

		// The whole alias is governed by one field, so staff is visible only where mainsi.staffId
		// is.
		setFieldRight(reData, "staff", "mainsi.staffId");
		setFieldRight(reData, "cli", "mainsi.cusId");
		setFieldRight(reData, "cur", "mainsi.curId");
		// The domestic currency alias uses the same right as the document currency, mainsi.curId.
		setFieldRight(reData, "domcur", "mainsi.curId");
		setFieldRight(reData, "cusacc", "mainsi.cusId");
		setFieldRight(reData, "dept", "mainsi.cnDeptId");
		setFieldRight(reData, "virdept", "mainsi.virDeptId");
		setFieldRight(reData, "pro", "sit.proId");
		setFieldRight(reData, "proco", "sit.proId");
		setFieldRight(reData, "chacc", "sidisc.accId");
		setFieldRight(reData, "lotcost", "sit.lotNoId");

		// displayCode is built from these fields, each only when printed
		setFieldRight(reData, "sit.displayCode", new String[] {
				"sit.bDesc",
				"sit.dDesc",
				"sit.shipMark",
				"sit.sorCode",
				"sit.dnCode",
				"sit.sretCode",
				"sit.refCode",
				"sit.cuspono"	},
				new boolean[] {
				jrDto.isPrtBDesc(),
				jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml(),
				jrDto.isPrtSmark() && !jrDto.isPrtTextHtml(),   
				true,
				jrDto.isPrtDnno(),
				jrDto.isPrtDnno(),
				true,
				true
				});

	}

	@Override
	public CawReportDataSet genIdsData() {

		super.genIdsData();

		SisoJrDto jrDto = (SisoJrDto) getReportDto();

		String mainIds = jrDto.getMainIdString();
		if (mainIds != null) {
			mainIds = mainIds.replace("'", "''");
		}
		// Doubling each single quote keeps the whole id list inside one SQL string literal, so
		// prtsiso2 receives it as a single argument.
		String sql = "{CALL prtsiso2('" + mainIds + "')}";

		MacQuery query = new MacQuery();
		query.setQuery(sql);

		return fillAndAdjustData(query);
	}

	/**
	 * Builds displayCode for each item row by joining the printable text parts in a fixed order.
	 * Empty parts are skipped. bDesc and dDesc are joined with a newline only when text already
	 * comes before them, so bDesc "A" and dDesc "B" give "A\nB", and dDesc alone gives "B". The
	 * parts from shipMark onward go through gen_displayMessData with a label key and the text
	 * built so far.
	 */
	protected void gen_displaycode(CawReportSqlTable query, SisoJrDto jrDto) {

		query.addField(new SqlTableField("displayCode", String.class));
		// When this is true, br2nl is told the text is rich text; otherwise it handles it as plain
		// text.
		boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
		
		String mydisplay = "";
		String mytemp = "";
		// Rows are numbered from 1 to size.
		for (int i = 1; i <= query.size(); i++) {

			// Reset for each row, so no text carries over from the row before.
			mydisplay = "";
			
			if(jrDto.isPrtBDesc()) {
				mytemp = query.getString(i, "bDesc");
				if (!mytemp.isEmpty()) {
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") 
							+ br2nl(mytemp, styledText);
				}
			}
			
			// dDesc and shipMark are left out when HTML text printing is on, even if their own
			// flags are set.
			if(jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
				mytemp = query.getString(i, "dDesc");
				if (!mytemp.isEmpty()) {
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") 
							+ mytemp;
				}
			}
			
			if(jrDto.isPrtSmark() && !jrDto.isPrtTextHtml()) {
				mytemp = query.getString(i, "shipMark");
				if (!mytemp.isEmpty()) {
					mydisplay += gen_displayMessData(mydisplay, "ce01_core.shipMark", mytemp);
				}
			}
			
			// The order code, refCode and cuspono are added whenever they are non-empty; no print
			// flag applies to them.
			mytemp = query.getString(i, "sorCode");
			if (!mytemp.isEmpty()) {
				mydisplay += gen_displayMessData(mydisplay,   
						"ce01_core.orderNo"  ,
						br2nl(mytemp, styledText));
			}
			
			// dnCode and sretCode share the isPrtDnno flag.
			if(jrDto.isPrtDnno()) {
				mytemp = query.getString(i, "dnCode");
				if (!mytemp.isEmpty()) {
					mydisplay += gen_displayMessData(mydisplay,   
							"ce01_trdg.dnno"  ,
							br2nl(mytemp, styledText));
				}
				mytemp = query.getString(i, "sretCode");
				if (!mytemp.isEmpty()) {
					mydisplay += gen_displayMessData(mydisplay,   
							"ce01_trdg.sreno"  ,
							br2nl(mytemp, styledText));
				}
			}
			
			mytemp = query.getString(i, "refCode");
			if (!mytemp.isEmpty()) {
				mydisplay += gen_displayMessData(mydisplay,   
						"ce01_trdg.refCodePrint"  ,
						br2nl(mytemp, styledText));
			}
			
			mytemp = query.getString(i, "cuspono");
			if (!mytemp.isEmpty()) {
				mydisplay += gen_displayMessData(mydisplay,   
						"ce01_trdg.cuspono"  ,
						br2nl(mytemp, styledText));
			}
 
			query.setString(i, "displayCode", mydisplay);
		}
	}
	
	@Override
	public void handleI18nField(CawReportDataSet reData) {

		super.handleI18nField(reData);

		// The payment term description is translated only when the table and both of its text and
		// i18n columns are present.
		CawReportSqlTable sipaym = reData.getSqlResult("sipaym");
		if(sipaym != null &&
				sipaym.isFieldExist("slmDesc") &&
				sipaym.isFieldExist("i18nField")) {
			
			this.handleI18nField(getReportDto().getLangCode(),
					sipaym, "slmDesc", "i18nField", "settlemth", "desc");
			
		}
		
		CawReportSqlTable main = reData.getSqlResult("mainsi");
		if (main != null &&
				main.isFieldExist("man") && 
				main.isFieldExist("manI18nField")) {
			
			this.handleI18nField(getReportDto().getLangCode(),
					main, "man", "manI18nField", "cust", "man");
		}
		
		// Translates the loc column of the lot rows with the same language code.
		this.handleI18nField(getReportDto().getLangCode(), 
					reData.getSqlResult("sitlot"), 
					new String[]{"loc"},new String[]{"loc"});
	}

	/**
	 * Sets paymCount on each main row to 1 when at least one payment row has an hId equal to that
	 * row's id, and to 0 otherwise. Several payments still give 1, not a count.
	 */
	protected void gen_paymCount(CawReportSqlTable query, CawReportSqlTable paym) {

		// The index is keyed on each payment row's hId, so a main row's id can be looked up in it.
		TableStaticIndexAdapter paymIndex = new TableStaticIndexAdapter(paym) {

			public String getIndexKey() {
				return src.getValueStr(srcRow, "hId");
			}
		};

		// The index must be built here, before any seek below.
		paymIndex.action();

		query.addField(new SqlTableField("paymCount", Integer.class));

		int i, mainRow;
		for (i = 1; i <= query.size(); i++) {

			mainRow = paymIndex.seek(query.getValueStr(i, "id"));
			// A positive row from seek means a matching payment was found.
			if (mainRow > 0) {
				query.setInteger(i, "paymCount", 1);

			}
			else {
				query.setInteger(i, "paymCount", 0);
			}

		}

	}



}
