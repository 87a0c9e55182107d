/*
 * Builds print data for consignment delivery notes. genIdsData calls the stored procedure
 * prtconsigncdn with the selected note ids and passes the query to fillAndAdjustData.
 * initReportStru names each returned result set. adjustData reads those names to derive printed
 * columns, link headers, lines, remarks and lookup tables by key, nest lines and material rows as
 * subreports, and attach column labels. handleFieldRight ties each derived or joined field to the
 * source field whose right governs it, and handleI18nField translates the contact person.
 */
package com.zaldator.erp.consign.ireport.provider.consigncdn;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.consign.ireport.ConsignModuleProvider;
import com.zaldator.erp.consign.share.data.ireport.consigncdn.ConsignCdnJrDto;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;

public class ConsignCdnProvider extends ConsignModuleProvider {

  public ConsignCdnProvider() {}

  @Override
  public void initReportStru(CawReportDataSet reData) {

    reData.setQuery(0);
    // i starts at -1 and is threaded through every setAlias call, so a call's position in this
    // sequence decides the index its alias gets; moving or inserting a line shifts every alias
    // after it.
    int i = -1;

    i = MacReportUtil.setAlias(reData, i, "consignmaincdn", "consignmaincdn");
    i = MacReportUtil.setAlias(reData, i, "consigncdnt", "consigncdnt");
    i = MacReportUtil.setAlias(reData, i, "consignremcdn", "consignremcdn");
    i = MacReportUtil.setAlias(reData, i, "cus", "cus");
    i = MacReportUtil.setAlias(reData, i, "cur", "cur");
    i = MacReportUtil.setAlias(reData, i, "staff", "staff");
    // The second argument is the kind of table: "ratio" is read as price data, while siguser and
    // apvuser are both read as user data.
    i = MacReportUtil.setAlias(reData, i, "ratio", "price");
    i = MacReportUtil.setAlias(reData, i, "consigncdntlot", "consigncdntlot");
    i = MacReportUtil.setAlias(reData, i, "siguser", "user");
    i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
    i = MacReportUtil.setAlias(reData, i, "cusacc", "cusacc");
    i = MacReportUtil.setAlias(reData, i, "dept", "dept");
    i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
    i = MacReportUtil.setAlias(reData, i, "pro", "pro");
    i = MacReportUtil.setAlias(reData, i, "proco", "proco");
    i = MacReportUtil.setAlias(reData, i, "loc", "loc");
    i = MacReportUtil.setAlias(reData, i, "lotcost", "lotcost");

    // A second location alias serves the header's location and is linked from
    // consignmaincdn.locId, while loc stays joined to the lines.
    i = MacReportUtil.setAlias(reData, i, "mloc", "loc");

    i = MacReportUtil.setAlias(reData, i, "consigncdnbompt", "consigncdnbompt");
    i = MacReportUtil.setAlias(reData, i, "consigncdnbomt", "consigncdnbomt");
  }

  @Override
  public void adjustData(CawReportDataSet reData) {
    ConsignCdnJrDto jrDto = (ConsignCdnJrDto) getReportDto();
    handleHtmlField(reData, jrDto);

    // displayCode is added to the lines before relations and subreports are set up, built from the
    // description and reference-code columns the procedure returned.
    gen_displaycode(reData.getSqlResult("consigncdnt"), jrDto);
    // Fills the header's total quantity fields from the lines by cdnId; handleFieldRight makes
    // ttlTranQty follow the line quantity's right.
    TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("consigncdnt"),
        reData.getSqlResult("consignmaincdn"), reData.getSqlResult("ratio"),
        jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "cdnId");
    gen_lotno_list(reData.getSqlResult("consigncdnt"), reData.getSqlResult("consigncdntlot"),
        "cdnId", "consignCdn");
    gen_dimension(reData.getSqlResult("consignmaincdn"), reData.getSqlResult("consigncdnt"),
        jrDto.isPrtDimension(), jrDto.isPrtVolume());
    gen_ctnLabelField(reData.getSqlResult("consigncdnt"));
    reData.setRelationTo("consignmaincdn", "cdnId", "consignremcdn");
    // In the four-argument form, the first column is the source table's and the second the
    // target's, so consignmaincdn.cusId joins cus.id and also the hId of cusacc.
    reData.setRelationTo("consignmaincdn", "cusId", "id", "cus");
    reData.setRelationTo("consignmaincdn", "curId", "id", "cur");
    reData.setRelationTo("consignmaincdn", "staffId", "id", "staff");
    reData.setRelationTo("consignmaincdn", "cdnId", "siguser");
    reData.setRelationTo("consignmaincdn", "cdnId", "apvuser");
    reData.setRelationTo("consignmaincdn", "cusId", "hId", "cusacc");
    reData.setRelationTo("consignmaincdn", "cnDeptId", "id", "dept");
    reData.setRelationTo("consignmaincdn", "virDeptId", "id", "virdept");
    reData.setRelationTo("consigncdnt", "proId", "id", "pro");
    reData.setRelationTo("consigncdnt", "proId", "hId", "proco");
    reData.setRelationTo("consigncdnt", "locId", "id", "loc");
    reData.setRelationTo("consigncdnt", "lotNoId", "id", "lotcost");

    reData.setRelationTo("consignmaincdn", "locId", "id", "mloc");

    // Material process rows join their material rows on cdnId, footerKey and ndFooterKey, paired
    // position by position.
    reData.setRelationTo("consigncdnbompt", new String[] {"cdnId", "footerKey", "ndFooterKey"},
        new String[] {"cdnId", "footerKey", "ndFooterKey"}, "consigncdnbomt");

    // Lines nest under each note header by cdnId and carry the product, product company, location
    // and lot cost joins; material rows nest under each line by cdnId and footerKey.
    reData.assignSubReport("consignmaincdn", "consigncdnt",
        new String[] {"pro", "proco", "loc", "lotcost"}, "cdnId");
    reData.assignSubReport("consigncdnt", "consigncdnbomt", new String[] {"consigncdnbompt"},
        new String[] {"cdnId", "footerKey"}, new String[] {"cdnId", "footerKey"});

    // set description for ireport xml
    reData.setColumnDesc("consignmaincdn", new String[] {"cdnId", "code", "locCode", "locDesc",
        "man", "email", "telCountry", "telArea", "tel", "faxCountry", "faxArea", "fax",
        "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc"},
        new String[] {"ce01_consign.cdnno", "ce01_consign.cdnno", "ce01_core.locNo",
            "ce01_core.locDesc", "ce01_core.contactPerson", "ce01_core.manEmail",
            "ce01_core.manTelCountry", "ce01_core.manTelArea", "ce01_core.manTel",
            "ce01_core.manFaxCountry", "ce01_core.manFaxArea", "ce01_core.manFax",
            "ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode",
            "ce01_core.virDeptDesc"});
    reData.setColumnDesc("consigncdnt",
        new String[] {"cdnId", "proCode", "unitCode", "locCode", "locDesc", "corCode", "cuspono",
            "packingUnitCode", "innerUnitCode", "sourceCliCode", "sourceCliDesc"},
        new String[] {"ce01_consign.cdnno", "ce01_core.proCode", "ce01_core.unit",
            "ce01_core.locNo", "ce01_core.locDesc", "ce01_trdg.sorno", "ce01_trdg.cuspono",
            "ce01_core.packingUnit", "ce01_core.inner_unit", "ce01_core.sourceCusCode",
            "ce01_core.sourceCusDesc"});
    reData.setColumnDesc("consignremcdn", "cdnId", "ce01_consign.cdnno");
    reData.setColumnDesc("staff", new String[] {"id", "code", "desc"},
        new String[] {"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
    reData.setColumnDesc("consigncdnbompt", new String[] {"cdnId", "pproCode", "processCode"},
        new String[] {"ce01_consign.cdnno", "ce01_core.proCode", "ce01_core.processCode"});
    reData.setColumnDesc("consigncdnbomt",
        new String[] {"cdnId", "proCode", "unitCode", "locCode", "locDesc", "processCode",
            "processDesc"},
        new String[] {"ce01_consign.cdnno", "ce01_core.material", "ce01_core.unitCode",
            "ce01_core.locNo", "ce01_core.locDesc", "ce01_core.processCode",
            "ce01_core.processDesc"});
  }

  @Override
  public void handleFieldRight(CawReportDataSet reData) {
    super.handleFieldRight(reData);
    ConsignCdnJrDto jrDto = (ConsignCdnJrDto) getReportDto();

    // The two arrays pair by position: the printed field at index k is governed by the source
    // field at index k, so both arrays must keep the same length.
    this.setFieldRight(reData,
        new String[] {"consignmaincdn.man", "consignmaincdn.telCountry",
            "consignmaincdn.telArea", "consignmaincdn.tel", "consignmaincdn.fax",
            "consignmaincdn.doctypeCode", "consignmaincdn.doctypeDesc", "consignmaincdn.locCode",
            "consignmaincdn.locDesc", "consignmaincdn.ttlTranQty", "consignmaincdn.ttlTranUnit"},
        new String[] {"consignmaincdn.manId", "consignmaincdn.cusId", "consignmaincdn.cusId",
            "consignmaincdn.cusId", "consignmaincdn.cusId", "consignmaincdn.doctypeId",
            "consignmaincdn.doctypeId", "consignmaincdn.locId", "consignmaincdn.locId",
            "consigncdnt.qty", "consigncdnt.unitId"});
    this.setFieldRight(reData,
        new String[] {"consigncdnt.proCode", "consigncdnt.unitCode", "consigncdnt.packingUnitCode",
            "consigncdnt.innerUnitCode", "consigncdnt.sourceCliCode",
            "consigncdnt.sourceCliDesc", "consigncdnt.locCode", "consigncdnt.locDesc",
            "consigncdnt.corCode", "consigncdnt.cuspono"},
        new String[] {"consigncdnt.proId", "consigncdnt.unitId", "consigncdnt.packingUnitId",
            "consigncdnt.innerUnitId", "consigncdnt.sourceCliId", "consigncdnt.sourceCliId",
            "consigncdnt.locId", "consigncdnt.locId", "consigncdnt.sourceId",
            "consigncdnt.sourceId"});
    this.setFieldRight(reData,
        new String[] {"consigncdntlot.unitCode", "consigncdntlot.lotLotno", "consigncdntlot.lotQty",
            "consigncdntlot.lotUnit"},
        new String[] {"consigncdntlot.unitId", "consigncdntlot.lotno", "consigncdntlot.qty",
            "consigncdntlot.unitId"});

    // A whole joined table is governed by the header or line key it was linked through.
    this.setFieldRight(reData, "staff", "consignmaincdn.staffId");
    this.setFieldRight(reData, "cus", "consignmaincdn.cusId");
    this.setFieldRight(reData, "cur", "consignmaincdn.curId");
    this.setFieldRight(reData, "cusacc", "consignmaincdn.cusId");
    this.setFieldRight(reData, "dept", "consignmaincdn.cnDeptId");
    this.setFieldRight(reData, "virdept", "consignmaincdn.virDeptId");
    this.setFieldRight(reData, "pro", "consigncdnt.proId");
    this.setFieldRight(reData, "proco", "consigncdnt.proId");
    this.setFieldRight(reData, "loc", "consigncdnt.locId");
    this.setFieldRight(reData, "lotcost", "consigncdnt.lotNoId");
    this.setFieldRight(reData, "mloc", "consignmaincdn.locId");

    // These flags mirror gen_displaycode's conditions: bDesc is checked when printed, dDesc only
    // when printed and not as HTML, and refCode always.
    this.setFieldRight(reData, "consigncdnt.displayCode",
        new String[] {"consigncdnt.bDesc", "consigncdnt.dDesc", "consigncdnt.refCode"},
        new boolean[] {jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml(), true});
  }

  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();
    ConsignCdnJrDto jrDto = (ConsignCdnJrDto) getReportDto();
    // The ids string sits inside a single-quoted SQL literal, so quoteLiteral escapes it before
    // concatenation.
    String sql = "{CALL prtconsigncdn('" + quoteLiteral(jrDto.getMainIdString()) + "')}";
    MacQuery query = new MacQuery();
    query.setQuery(sql);
    return this.fillAndAdjustData(query);
  }

  /**
   * Doubles each backslash and each single quote, so a'b\c becomes a''b\\c; null comes back as
   * null.
   */
  private static String quoteLiteral(String value) {
    if (value == null)
      return null;
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * Adds a String column displayCode and fills rows 1 to size with the brief description, the
   * detailed description and the labelled reference code, joined by line breaks. With bDesc "A"
   * and dDesc "B" both printed, a row starts as "A\nB". Each getString value must be non-null,
   * since isEmpty is called on it.
   */
  protected void gen_displaycode(CawReportSqlTable query, ConsignCdnJrDto jrDto) {
    query.addField(new SqlTableField("displayCode", String.class));
    // Only the "richText" format asks br2nl for styled output; the detailed description goes in as
    // it stands.
    boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
    String mydisplay = "";
    String mytemp = "";
    for (int i = 1; i <= query.size(); i++) {
      mydisplay = "";
      if (jrDto.isPrtBDesc()) {
        mytemp = query.getString(i, "bDesc");
        if (!mytemp.isEmpty())
          mydisplay += ((mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText));
      }
      if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
        mytemp = query.getString(i, "dDesc");
        if (!mytemp.isEmpty())
          mydisplay += ((mydisplay.isEmpty() ? "" : "\n") + mytemp);
      }
      // The reference code is added regardless of the print flags, and gen_displayMessData gets
      // the text so far plus a label key, so the separator and label come from that helper.
      mytemp = query.getString(i, "refCode");
      if (!mytemp.isEmpty())
        mydisplay += gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint",
            br2nl(mytemp, styledText));
      query.setString(i, "displayCode", mydisplay);
    }
  }

  @Override
  public void handleI18nField(CawReportDataSet reData) {
    super.handleI18nField(reData);
    String langCode = getReportDto().getLangCode();

    // translate the contact person only when its i18n field is present
    CawReportSqlTable main = reData.getSqlResult("consignmaincdn");
    // Skips a missing header table, or one lacking either column, so the translation never reads
    // an absent field.
    if (main != null && main.isFieldExist("man")
        && main.isFieldExist("manI18nField")) {
      this.handleI18nField(langCode, main, "man", "manI18nField", "cust", "man");
    }
  }
}
