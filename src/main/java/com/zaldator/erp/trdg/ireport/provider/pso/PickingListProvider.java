/*
 * Assembles the data set for a picking-list printout from the result tables of the stored
 * procedure prtpso. initReportStru names the tables and genIdsData runs the call. adjustData
 * derives display columns, links the header table mainso to its lookup tables, and nests the line
 * table sot and the discount table sodisc as subreports. handleFieldRight ties each printed field
 * to the source field that decides whether it shows. Every print option read here comes from the
 * PsoJrDto returned by getReportDto.
 */
package com.zaldator.erp.trdg.ireport.provider.pso;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacJRDataSourceUtil;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.pso.PsoJrDto;

public class PickingListProvider extends TradeModuleProvider {

  public void initReportStru(CawReportDataSet reData) {
    reData.setQuery(0);
    int i = -1;

    // Each setAlias call receives the running index i, which starts at -1 after setQuery(0), and
    // its return value feeds the next call; the first name is the one adjustData uses, and siguser
    // and apvuser both point at user.
    i = MacReportUtil.setAlias(reData, i, "mainso", "mainso");
    i = MacReportUtil.setAlias(reData, i, "sot", "sot");
    i = MacReportUtil.setAlias(reData, i, "sodisc", "sodisc");
    i = MacReportUtil.setAlias(reData, i, "remso", "remso");
    i = MacReportUtil.setAlias(reData, i, "cli", "cus");
    i = MacReportUtil.setAlias(reData, i, "cur", "cur");
    i = MacReportUtil.setAlias(reData, i, "staff", "staff");
    i = MacReportUtil.setAlias(reData, i, "ratio", "price");
    i = MacReportUtil.setAlias(reData, i, "photo", "prophoto");
    i = MacReportUtil.setAlias(reData, i, "siguser", "user");
    i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
    i = MacReportUtil.setAlias(reData, i, "cusacc", "cusacc");
    i = MacReportUtil.setAlias(reData, i, "dept", "dept");
    i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
    i = MacReportUtil.setAlias(reData, i, "pro", "pro");
    i = MacReportUtil.setAlias(reData, i, "proco", "proco");
    i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
  }

  @Override
  public void adjustData(final CawReportDataSet reData) {
    // The base adjustment runs first, and the derived columns are added before any relations or
    // subreports are declared over the tables.
    super.adjustData(reData);
      final PsoJrDto jrDto = (PsoJrDto)this.getReportDto();
      this.handleHtmlField(reData, jrDto);
      this.handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());
      this.gen_displaycode(reData.getSqlResult("sot"), jrDto);
      this.gen_dimension(reData.getSqlResult("sot"), jrDto);
      this.gen_discCount(reData.getSqlResult("mainso"), reData.getSqlResult("sodisc"));
      MacJRDataSourceUtil.assignPhotoTable(reData, "sot", "photo", jrDto.getPrtPhoto(), jrDto.getPhoto(), "proId");
      // Total transaction quantities are worked out from the sot lines per soId with the ratio
      // table, gated by the print-total flag and the print unit type.
      TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("sot"), reData.getSqlResult("mainso"), reData.getSqlResult("ratio"), jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "soId");
      reData.setRelationTo("mainso", "soId", "remso");
      // The four-argument form names the key field in the target table, either id or hId; the
      // three-argument form gives only soId.
      reData.setRelationTo("mainso", "cusId", "id", "cli");
      reData.setRelationTo("mainso", "curId", "id", "cur");
      reData.setRelationTo("mainso", "staffId", "id", "staff");
      reData.setRelationTo("mainso", "soId", "siguser");
      reData.setRelationTo("mainso", "soId", "apvuser");
      reData.setRelationTo("mainso", "cusId", "hId", "cusacc");
      reData.setRelationTo("mainso", "cnDeptId", "id", "dept");
      reData.setRelationTo("mainso", "virDeptId", "id", "virdept");
      reData.setRelationTo("sot", "proId", "id", "pro");
      reData.setRelationTo("sot", "proId", "hId", "proco");
      reData.setRelationTo("sodisc", "accId", "id", "chacc");
      final String[] proTables = { "pro", "proco" };
      // Line rows and discount rows print as nested subreports under each mainso row, matched by
      // soId, and each carries its own lookup tables.
      reData.assignSubReport("mainso", "sot", proTables, "soId");
      reData.assignSubReport("mainso", "sodisc", new String[] { "chacc" }, "soId");
      // Column names are paired by position with message keys, so both arrays must keep the same
      // length and order; soId and code share one key.
      reData.setColumnDesc("mainso", new String[] { "soId", "code", "man", "email", "telCountry", "telArea", "tel", "faxCountry", "faxArea", "fax", "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc" }, new String[] { "ce01_trdg.sorno", "ce01_trdg.sorno", "ce01_core.contactPerson", "ce01_core.manEmail", "ce01_core.manTelCountry", "ce01_core.manTelArea", "ce01_core.manTel", "ce01_core.manFaxCountry", "ce01_core.manFaxArea", "ce01_core.manFax", "ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc" });
      reData.setColumnDesc("sot", new String[] { "soId", "proCode", "unitCode", "packingUnitCode", "innerUnitCode", "sourceCliCode", "sourceCliDesc" }, new String[] { "ce01_trdg.sorno", "ce01_core.proCode", "ce01_core.unitCode", "ce01_core.packingUnit", "ce01_core.inner_unit", "ce01_core.sourceCusCode", "ce01_core.sourceCusDesc" });
      reData.setColumnDesc("sodisc", "soId", "ce01_trdg.sorno");
      reData.setColumnDesc("remso", "soId", "ce01_trdg.sorno");
      reData.setColumnDesc("staff", new String[] { "id", "code", "desc" }, new String[] { "ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc" });
      reData.setColumnDesc("cli", new String[] { "id", "code" }, new String[] { "ce01_core.cus", "ce01_core.cus" });
  }

  @Override
  public void handleFieldRight(final CawReportDataSet reData) {
    super.handleFieldRight(reData);
    final PsoJrDto jrDto = (PsoJrDto)this.getReportDto();
    // Each printed field is paired by position with the source field whose right decides it, so
    // all the telephone parts follow mainso.cusId.
    this.setFieldRight(reData, new String[] { "mainso.man", "mainso.telCountry", "mainso.telArea", "mainso.tel", "mainso.fax", "mainso.doctypeCode", "mainso.doctypeDesc", "mainso.virDeptCode", "mainso.virDeptDesc", "mainso.ttlTranQty", "mainso.ttlTranUnit" }, new String[] { "mainso.manId", "mainso.cusId", "mainso.cusId", "mainso.cusId", "mainso.cusId", "mainso.doctypeId", "mainso.doctypeId", "mainso.virDeptId", "mainso.virDeptId", "sot.qty", "sot.unitId" });
    this.setFieldRight(reData, new String[] { "sot.proCode", "sot.unitCode", "sot.packingUnitCode", "sot.innerUnitCode", "sot.sourceCliCode", "sot.sourceCliDesc" }, new String[] { "sot.proId", "sot.unitId", "sot.packingUnitId", "sot.innerUnitId", "sot.sourceCliId", "sot.sourceCliId" });
    this.setFieldRight(reData, new String[] { "remso.shiptel", "remso.shipfax" }, new String[] { "remso.shipCodeId", "mainso.shipCodeId" });
    this.setFieldRight(reData, "staff", "mainso.staffId");
    this.setFieldRight(reData, "cli", "mainso.cusId");
    this.setFieldRight(reData, "cur", "mainso.curId");
    this.setFieldRight(reData, "cusacc", "mainso.cusId");
    this.setFieldRight(reData, "dept", "mainso.cnDeptId");
    this.setFieldRight(reData, "virdept", "mainso.virDeptId");
    this.setFieldRight(reData, "pro", "sot.proId");
    this.setFieldRight(reData, "proco", "sot.proId");
    this.setFieldRight(reData, "chacc", "sodisc.accId");
    // The flags repeat the conditions in gen_displaycode and gen_dimension, so only the source
    // fields that actually feed the combined text are checked.
    this.setFieldRight(reData, "sot.displayCode", new String[] { "sot.bDesc", "sot.dDesc" }, new boolean[] { jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml() });
    this.setFieldRight(reData, "sot.dimension", new String[] { "sot.length", "sot.width", "sot.height", "sot.volume" }, new boolean[] { jrDto.isPrtDimension(), jrDto.isPrtDimension(), jrDto.isPrtDimension(), jrDto.isPrtVolume() });
  }

  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();
    final PsoJrDto jrDto = (PsoJrDto)this.getReportDto();
    // The id string is quoted and escaped before it is placed in the JDBC call escape; the value
    // returned by the base genIdsData is not used.
    final String sql = "{CALL prtpso(" + toSqlLiteral(jrDto.getMainIdString()) + ")}";
    final MacQuery query = new MacQuery();
    query.setQuery(sql);
    return this.fillAndAdjustData(query);
  }

  private static String toSqlLiteral(final String value) {
    final String text = String.valueOf(value);
    // Backslashes are doubled and single quotes are doubled, so O'Neil\x becomes 'O''Neil\\x'; a
    // null id becomes the quoted text null.
    return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
  }

  protected void gen_displaycode(final CawReportSqlTable query, final PsoJrDto jrDto) {
    query.addField(new SqlTableField("displayCode", String.class));
    // The richText format decides how br2nl treats the line breaks in bDesc; dDesc is copied
    // unchanged.
    final boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
    String mydisplay = "";
    String mytemp = "";
    for (int i = 1; i <= query.size(); ++i) {
      mydisplay = "";
      if (jrDto.isPrtBDesc()) {
        mytemp = query.getString(i, "bDesc");
        if (!mytemp.isEmpty()) {
          // With both descriptions printed, a bDesc of A and a dDesc of B give A, a newline, then
          // B; an empty part adds no newline.
          mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
        }
      }
      if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
        mytemp = query.getString(i, "dDesc");
        if (!mytemp.isEmpty()) {
          mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
        }
      }
      query.setString(i, "displayCode", mydisplay);
    }
  }

  protected void gen_dimension(final CawReportSqlTable query, final PsoJrDto jrDto) {
    query.addField(new SqlTableField("dimension", String.class));
    String mydisplay = "";
    for (int i = 1; i <= query.size(); ++i) {
      mydisplay = "";
      if (jrDto.isPrtDimension()) {
        // The doubles print through string concatenation, so a length of 10, width of 20 and
        // height of 30 give 10.0  x  20.0  x  30.0 followed by three spaces.
        mydisplay = query.getDouble(i, "length") + "  x  " + query.getDouble(i, "width") + "  x  " + query.getDouble(i, "height") + "   ";
      }
      if (jrDto.isPrtVolume()) {
        // Only the exact text cbm picks the cbm message key; any other value picks the cuft key.
        final String unit = query.getString(i, "measUnit").equals("cbm") ? "ce01_trdg.cbm" : "ce01_trdg.cuft";
        // The equals sign is added only after a dimension string, so a volume of 6 printed alone
        // gives 6.0, two spaces, the translated unit and two more spaces.
        mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "=  ") + query.getDouble(i, "volume") + "  " + CawGlobal.getMess(jrDto.getLangCode(), unit) + "  ";
      }
      query.setString(i, "dimension", mydisplay);
    }
  }

  @Override
  public void handleI18nField(final CawReportDataSet reData) {
    super.handleI18nField(reData);
    final CawReportSqlTable main = reData.getSqlResult("mainso");
    // The man field is translated only when mainso exists and carries both man and its
    // manI18nField companion, using the report's language.
    if (main != null && main.isFieldExist("man") && main.isFieldExist("manI18nField")) {
      this.handleI18nField(this.getReportDto().getLangCode(), main, "man", "manI18nField", "cust", "man");
    }
  }
}
