/*
 * Produces print data for an advance shipment-out document. genIdsData runs the stored procedure
 * prtaso2 for the document's main id and fills the report through fillAndAdjustData.
 * initReportStru names the result tables in order. adjustData derives footer columns and links the
 * header "mainaso" to its customer, lookup, lot cost and discount tables. handleFieldRight ties
 * derived fields to their source ids, and handleI18nField translates the header contact name.
 */
package com.zaldator.erp.trdg.ireport.provider.aso;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.aso.AsoJrDto;

public class AsoProvider extends TradeModuleProvider {

	/**
	 * The index starts at -1 and is threaded through every setAlias call, so inserting or moving a
	 * line shifts the index each later alias receives.
	 */
	public void initReportStru(CawReportDataSet reData) {
		// 设置查询编号
		reData.setQuery(0);

		// 初始化所有表或者视图
		int i = -1;
		i = MacReportUtil.setAlias(reData, i, "mainaso", "mainaso");
		i = MacReportUtil.setAlias(reData, i, "footer", "asot");
		i = MacReportUtil.setAlias(reData, i, "remaso", "remaso");
		i = MacReportUtil.setAlias(reData, i, "asotlot", "asot");
		// Here cli maps to "cus", the account table is cusacc, and lotcost is registered after
		// proco.
		i = MacReportUtil.setAlias(reData, i, "cli", "cus");
		i = MacReportUtil.setAlias(reData, i, "cur", "cur");
		i = MacReportUtil.setAlias(reData, i, "staff", "staff");
		i = MacReportUtil.setAlias(reData, i, "ratio", "price");
		i = MacReportUtil.setAlias(reData, i, "siguser", "user");
		i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
		i = MacReportUtil.setAlias(reData, i, "cusacc", "cusacc");
		i = MacReportUtil.setAlias(reData, i, "dept", "dept");
		i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
		i = MacReportUtil.setAlias(reData, i, "pro", "pro");
		i = MacReportUtil.setAlias(reData, i, "proco", "proco");
		i = MacReportUtil.setAlias(reData, i, "lotcost", "lotcost");
		i = MacReportUtil.setAlias(reData, i, "asodisc", "asodisc");
		i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
	}

	@Override
	public void adjustData(CawReportDataSet reData) {
		super.adjustData(reData);
		AsoJrDto jrDto =  (AsoJrDto)getReportDto();
		// 将HTML字符串转换为文本（HTML字符串适合于UI、邮件、FAX）
		handleHtmlField(reData, jrDto);
		// 需要处理明细输出项目，回写displayCode
		gen_displaycode(reData.getSqlResult("footer"), jrDto);
		// 需要处理明细折扣计算
		gen_discCount(reData.getSqlResult("mainaso"), reData.getSqlResult("asodisc"));
		// Lot-number data for footer rows comes from "asotlot", which shares the name "asot" with
		// the footer, and is matched through the "asoId" key.
		gen_lotno_list(reData.getSqlResult("footer"), reData.getSqlResult("asotlot"), "asoId",
				"aso");
		// 计算交易单位数量
		TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("footer"), reData.getSqlResult("mainaso"),
				reData.getSqlResult("ratio"), jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(),
				"asoId");
		// 生成尺寸及体积字段
		gen_dimension(reData.getSqlResult("mainaso"), reData.getSqlResult("footer"), jrDto.isPrtDimension(), jrDto.isPrtVolume());
		// 生成箱唛字段
		gen_ctnLabelField(reData.getSqlResult("footer"));
		// 追加产品显示数量
		TradeJRDataSoruceUtil.gen_displayqty(jrDto.getBeId(),jrDto.getModuleName(),reData.getSqlResult("footer"),jrDto.getLangCode());
		// 关联父子表
		reData.setRelationTo("mainaso", "asoId", "remaso");
		reData.setRelationTo("mainaso", "asnRefId", "id", "cli");
		reData.setRelationTo("mainaso", "curId", "id", "cur");
		reData.setRelationTo("mainaso", "staffId", "id", "staff");
		reData.setRelationTo("mainaso", "asoId", "siguser");
		reData.setRelationTo("mainaso", "asoId", "apvuser");
		reData.setRelationTo("mainaso", "asnRefId", "hId", "cusacc");
		reData.setRelationTo("mainaso", "cnDeptId", "id", "dept");
		reData.setRelationTo("mainaso", "virDeptId", "id","virdept");
		reData.setRelationTo("footer", "proId", "id", "pro");
		reData.setRelationTo("footer", "proId", "hId", "proco");
		// Each footer row's lotNoId links to lotcost.id, and lotcost is then carried into the
		// footer sub-report together with pro and proco.
		reData.setRelationTo("footer", "lotNoId", "id", "lotcost");
		reData.setRelationTo("asodisc", "accId", "id", "chacc");
		reData.assignSubReport("mainaso", "footer", new String[] { "pro", "proco",
				"lotcost" }, "asoId");
		reData.assignSubReport("mainaso", "asodisc", new String[] { "chacc" }, "asoId");
		// 设置列描述
		reData.setColumnDesc("mainaso", new String[] { "asoId", "code",
				"man", "email", "telCountry", "telArea", "tel", "faxCountry",
				"faxArea", "fax", "doctypeCode", "doctypeDesc", "virDeptCode",
				"virDeptDesc" }, new String[] {
				"ce01_trdg.advancedShipOut", "ce01_trdg.advancedShipOut",
				"ce01_core.contactPerson", "ce01_core.manEmail",
				"ce01_core.manTelCountry", "ce01_core.manTelArea",
				"ce01_core.manTel", "ce01_core.manFaxCountry",
				"ce01_core.manFaxArea", "ce01_core.manFax",
				"ce01_core.doctypeCode", "ce01_core.doctypeDesc",
				"ce01_core.virDeptCode", "ce01_core.virDeptDesc" });
		reData.setColumnDesc("footer", new String[] { "asoId",
				"proCode", "unitCode", "porCode", "packingUnitCode",
				"innerUnitCode" }, new String[] {
				"ce01_trdg.advancedShipOut", "ce01_core.proCode",
				"ce01_core.unitCode", "ce01_trdg.purchaseOrder",
				"ce01_core.packingUnit", "ce01_core.inner_unit" });
		reData.setColumnDesc("remaso", "asoId",
				"ce01_trdg.advancedShipOut");
		reData.setColumnDesc("staff", new String[] { "id",
				"code", "desc" }, new String[] { "ce01_core.staff",
				"ce01_core.staffCode", "ce01_core.staffDesc" });
		reData.setColumnDesc("cli", new String[] { "id", "code" },
				new String[] { "ce01_core.cus", "ce01_core.cus" });
		reData.setColumnDesc("asodisc", "asoId", "ce01_trdg.advancedShipOut");
	}

	@Override
	public void handleFieldRight(CawReportDataSet reData) {
		super.handleFieldRight(reData);
		AsoJrDto dto = (AsoJrDto) getReportDto();
		// Fields and sources are matched by index: mainaso.doctypeCode pairs with
		// mainaso.doctypeId, and mainaso.ttlTranUnit pairs with footer.unitId.
		setFieldRight(reData, new String[] { "mainaso.man",
				"mainaso.telCountry", "mainaso.telArea", "mainaso.tel",
				"mainaso.fax", "mainaso.doctypeCode", "mainaso.doctypeDesc",
				"mainaso.virDeptCode", "mainaso.virDeptDesc",
				"mainaso.ttlTranQty", "mainaso.ttlTranUnit", }, new String[] {
				"mainaso.asnRefId", "mainaso.asnRefId", "mainaso.asnRefId",
				"mainaso.asnRefId", "mainaso.asnRefId", "mainaso.doctypeId",
				"mainaso.doctypeId", "mainaso.virDeptId", "mainaso.virDeptId",
				"footer.qty", "footer.unitId" });
		setFieldRight(reData, new String[] { "footer.proCode",
				"footer.unitCode", "footer.packingUnitCode",
				"footer.innerUnitCode", "footer.porCode" }, new String[] {
				"footer.proId", "footer.unitId", "footer.packingUnitId",
				"footer.innerUnitId", "footer.sourceId" });
		setFieldRight(reData, "staff", "mainaso.staffId");
		setFieldRight(reData, "cli", "mainaso.asnRefId");
		setFieldRight(reData, "cur", "mainaso.curId");
		setFieldRight(reData, "cusacc",
				"mainaso.asnRefId");
		setFieldRight(reData, "dept",
				"mainaso.cnDeptId");
		setFieldRight(reData, "virdept",
				"mainaso.virDeptId");
		setFieldRight(reData, "pro", "footer.proId");
		setFieldRight(reData, "proco", "footer.proId");
		setFieldRight(reData, "lotcost", "footer.lotNoId");
		// Here displayCode lists footer.sorCode as its third source, matching the column
		// gen_displaycode reads in this class. Its flag is true because a non-empty sorCode is
		// always included.
		setFieldRight(reData, "footer.displayCode", new String[]{"footer.bDesc","footer.dDesc","footer.sorCode"},
				new boolean[]{dto.isPrtBDesc(),(dto.isPrtDDesc() && !dto.isPrtTextHtml()),true});
		setFieldRight(reData,"chacc", "asodisc.accId");
	}

	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();
		AsoJrDto jrDto =  (AsoJrDto)getReportDto();
		// The main id string is placed inside quotes in the call text. The result of
		// fillAndAdjustData is what this method returns.
		String sql = "{CALL prtaso2('" + jrDto.getMainIdString() + "')}";
		MacQuery query = new MacQuery();
		query.setQuery(sql);
		return fillAndAdjustData(query);
	}

	/**
	 * Rebuilds displayCode for every footer row from 1 through size. With the rich-text format
	 * selected, br2nl gets styledText true for bDesc and sorCode; dDesc is appended as read. For
	 * example, with only bDesc printed, "Nut" plus a non-empty sorCode gives "Nut" followed by
	 * whatever gen_displayMessData returns for that order number.
	 */
	protected void gen_displaycode(CawReportSqlTable query,
			AsoJrDto jrDto) {
		query.addField(new SqlTableField("displayCode", String.class));
		boolean styledText = "richText"
				.equals(jrDto.getPrtTextFormat());
		String mydisplay = "";
		String mytemp = "";
		for (int i = 1; i <= query.size(); i++) {
			// Cleared for each row so one row's text never leaks into the next.
			mydisplay = "";
			if(jrDto.isPrtBDesc()){
				mytemp = query.getString(i, "bDesc");
				if(!mytemp.isEmpty()){
					mydisplay = mydisplay+(mydisplay.isEmpty()?"":"\n")+ br2nl(mytemp,styledText);
				}
			}
			// dDesc is left out whenever HTML text printing is on, even if isPrtDDesc is true.
			if(jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml() ){
				mytemp = query.getString(i, "dDesc");
				if(!mytemp.isEmpty()){
					mydisplay = mydisplay+(mydisplay.isEmpty()?"":"\n")+ mytemp;
				}
			}

			mytemp = query.getString(i, "sorCode");
			if(!mytemp.isEmpty()){
				// Any separator before the order number comes from gen_displayMessData, which
				// receives the current text; this line adds none.
				mydisplay = mydisplay+ gen_displayMessData(mydisplay,"ce01_core.orderNo",br2nl(mytemp,styledText));
			}
			query.setString(i, "displayCode", mydisplay);
		}
	}


	@Override
	public void handleI18nField(CawReportDataSet reData) {
		super.handleI18nField(reData);
		//处理主表多语种翻译
		CawReportSqlTable main = reData.getSqlResult("mainaso");
		// Returns without translating when mainaso is missing or lacks the man or manI18nField
		// column.
		if (main == null || !main.isFieldExist("man") ||  !main.isFieldExist("manI18nField")) {
			return;
		}
		// Translates the header man column for the report language, passing "cust" and "man" as
		// the remaining arguments.
		handleI18nField(getReportDto().getLangCode(), main ,
				"man", "manI18nField", "cust", "man");

	}
}
