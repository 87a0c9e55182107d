/*
 * Prepares the data behind a printed pret document, with lot rows and locations for each line.
 * genIdsData runs the prtpret2 stored procedure on the selected ids and passes the query to the
 * inherited fillAndAdjustData. initReportStru names the result tables through an ordered chain of
 * alias calls. adjustData adds derived columns to prett, then links header, lines, discounts, lots
 * and lookups, nesting prettlot under prett and prett under mainpret. handleFieldRight and
 * handleI18nField address the same aliases, so they must change together.
 */
package com.zaldator.erp.trdg.ireport.provider.pret;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.pret.PretJrDto;

public class PretProvider extends TradeModuleProvider {

  public PretProvider() {
  }

  public void initReportStru(CawReportDataSet reData) {
    // Each setAlias call takes the counter returned by the previous one, starting from -1, so the
    // calls depend on their order.
    int i = -1;
    reData.setQuery(0);
    i = MacReportUtil.setAlias(reData, i, "mainpret", "mainpret");
    i = MacReportUtil.setAlias(reData, i, "prett", "prett");
    i = MacReportUtil.setAlias(reData, i, "pretdisc", "pretdisc");
    i = MacReportUtil.setAlias(reData, i, "rempret", "rempret");
    i = MacReportUtil.setAlias(reData, i, "cli", "ven");
    i = MacReportUtil.setAlias(reData, i, "cur", "cur");
    i = MacReportUtil.setAlias(reData, i, "staff", "staff");
    i = MacReportUtil.setAlias(reData, i, "ratio", "price");
    // prettlot holds the lot rows that are later nested under each prett line.
    i = MacReportUtil.setAlias(reData, i, "prettlot", "prettlot");
    i = MacReportUtil.setAlias(reData, i, "siguser", "user");
    i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
    i = MacReportUtil.setAlias(reData, i, "venacc", "venacc");
    i = MacReportUtil.setAlias(reData, i, "dept", "dept");
    i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
    i = MacReportUtil.setAlias(reData, i, "pro", "pro");
    i = MacReportUtil.setAlias(reData, i, "proco", "proco");
    i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
    // loc and mloc both take the name loc, and lotcost and sublotno both take lotcost. Each copy
    // is linked from a different table below, which is why the names repeat.
    i = MacReportUtil.setAlias(reData, i, "loc", "loc");
    i = MacReportUtil.setAlias(reData, i, "lotcost", "lotcost");
    i = MacReportUtil.setAlias(reData, i, "mloc", "loc");
    i = MacReportUtil.setAlias(reData, i, "sublotno", "lotcost");
  }

  @Override
  public void adjustData(CawReportDataSet reData) {
    super.adjustData(reData);
    // The cast assumes a PretJrDto; any other dto type throws ClassCastException.
    final PretJrDto jrDto = (PretJrDto) getReportDto();
    handleHtmlField(reData, jrDto);
    handleCurI18nField(reData.getSqlResult("cur"),
        jrDto.getSayTotallang());
    // Fills displayCode on each prett row before any link is declared; see gen_displaycode.
    gen_displaycode(
        reData.getSqlResult("prett"), jrDto);
    gen_discCount(
        reData.getSqlResult("mainpret"),
        reData.getSqlResult("pretdisc"));
    // Passes the line table, its lot table, the key column pretId and the module name pret to
    // gen_lotno_list.
    gen_lotno_list(
        reData.getSqlResult("prett"),
        reData.getSqlResult("prettlot"),
        "pretId",
        "pret");
    // Totals are worked from prett, mainpret and ratio keyed by pretId, with the dto's
    // total-quantity flag and unit type.
    TradeJRDataSoruceUtil.calc_tran_ttl_qty(
        reData.getSqlResult("prett"),
        reData.getSqlResult("mainpret"),
        reData.getSqlResult("ratio"),
        jrDto.isPrtTTLQty(),
        jrDto.getPrtUnitType(),
        "pretId");

    TradeJRDataSoruceUtil.gen_displayqty(
        jrDto.getBeId(), jrDto.getModuleName(), reData.getSqlResult("prett"),
        jrDto.getLangCode());
    reData.setRelationTo("mainpret", "pretId", "rempret");
    reData.setRelationTo("mainpret", "venId", "id", "cli"); // supplier
    reData.setRelationTo("mainpret", "curId", "id", "cur"); // currency
    reData.setRelationTo("mainpret", "staffId", "id", "staff"); //staff
    reData.setRelationTo("mainpret", "pretId", "siguser"); // sign
    reData.setRelationTo("mainpret", "pretId", "apvuser"); // approve
    reData.setRelationTo("mainpret", "venId", "hId", "venacc"); // venacc
    reData.setRelationTo("mainpret", "cnDeptId", "id", "dept");
    reData.setRelationTo("mainpret", "virDeptId", "id", "virdept");
    reData.setRelationTo("prett", "proId", "id", "pro");
    reData.setRelationTo("prett", "proId", "hId", "proco");
    reData.setRelationTo("pretdisc", "accId", "id", "chacc");
    // loc and lotcost are looked up from each line, mloc from the header's locId, and sublotno
    // from each lot row, so the same source appears at three levels under different aliases.
    reData.setRelationTo("prett", "locId", "id", "loc");
    reData.setRelationTo("prett", "lotNoId", "id", "lotcost");
    reData.setRelationTo("mainpret", "locId", "id", "mloc");
    reData.setRelationTo("prettlot", "lotNoId", "id", "sublotno");
    // Lines carry their location and lot lookups along with the product ones.
    reData.assignSubReport("mainpret", "prett", new String[]{"pro", "proco", "loc", "lotcost"}, "pretId");
    reData.assignSubReport("mainpret", "pretdisc", new String[]{"chacc"}, "pretId");
    // The lot subreport is keyed on both pretId and footerKey, not on pretId alone as the other
    // subreports are.
    reData.assignSubReport("prett", "prettlot", new String[]{"sublotno"}, new String[]{"pretId", "footerKey"});

    // Labels are paired by position with the column names. pretId and code share the
    // ce01_trdg.preno key, and locCode and locDesc label the header location.
    reData.setColumnDesc("mainpret",
        new String[]{"pretId", "code", "locCode", "locDesc", "man", "email", "telCountry",
            "telArea", "tel", "faxCountry", "faxArea", "fax",
            "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc"},
        new String[]{"ce01_trdg.preno", "ce01_trdg.preno", "ce01_core.locNo", "ce01_core.locDesc", "ce01_core.contactPerson", "ce01_core.manEmail",
            "ce01_core.manTelCountry", "ce01_core.manTelArea", "ce01_core.manTel",
            "ce01_core.manFaxCountry", "ce01_core.manFaxArea", "ce01_core.manFax", "ce01_core.doctypeCode",
            "ce01_core.doctypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
    // porCode on a line is labelled with ce01_trdg.purchaseOrder.
    reData.setColumnDesc("prett",
        new String[]{"pretId", "proCode", "unitCode", "locCode", "locDesc", "porCode", "sourceCliCode", "sourceCliDesc"},
        new String[]{"ce01_trdg.preno", "ce01_core.proCode", "ce01_core.unitCode", "ce01_core.locNo", "ce01_core.locDesc", "ce01_trdg.purchaseOrder", "ce01_core.sourceVenCode", "ce01_core.sourceVenDesc"});
    reData.setColumnDesc("pretdisc",
        new String[]{"pretId", "aCode", "aDesc"},
        new String[]{"ce01_trdg.preno", "ce01_trdg.accNo", "ce01_trdg.aDesc"});
    reData.setColumnDesc("rempret", "pretId", "ce01_trdg.preno");
    reData.setColumnDesc("staff",
        new String[]{"id", "code", "desc"},
        new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
    reData.setColumnDesc("cli",
        new String[]{"id", "code"},
        new String[]{"ce01_core.ven", "ce01_core.ven"});
  }

  @Override
  public void handleFieldRight(CawReportDataSet reData) {
    super.handleFieldRight(reData);
    final PretJrDto jrDto = (PretJrDto) getReportDto();
    // Each display field is paired with the id field at the same index. The header location fields
    // follow mainpret.locId, and the totals follow prett.qty and prett.unitId.
    setFieldRight(reData,
        new String[]{"mainpret.locCode", "mainpret.locDesc", "mainpret.man",
            "mainpret.telCountry", "mainpret.telArea", "mainpret.tel",
            "mainpret.fax", "mainpret.doctypeCode", "mainpret.doctypeDesc",
            "mainpret.virDeptCode", "mainpret.virDeptDesc",
            "mainpret.ttlTranQty", "mainpret.ttlTranUnit"},
        new String[]{"mainpret.locId", "mainpret.locId", "mainpret.manId",
            "mainpret.venId", "mainpret.venId", "mainpret.venId", "mainpret.venId",
            "mainpret.doctypeId", "mainpret.doctypeId",
            "mainpret.virDeptId", "mainpret.virDeptId",
            "prett.qty", "prett.unitId"});
    // prett.porCode is paired with prett.sourceId, and both source vendor fields are paired with
    // prett.sourceCliId.
    setFieldRight(reData,
        new String[]{"prett.proCode", "prett.unitCode", "prett.sourceCliCode",
            "prett.sourceCliDesc", "prett.locCode", "prett.locDesc", "prett.porCode"},
        new String[]{"prett.proId", "prett.unitId", "prett.sourceCliId",
            "prett.sourceCliId", "prett.locId", "prett.locId", "prett.sourceId"});
    setFieldRight(reData,
        new String[]{"pretdisc.aCode", "pretdisc.aDesc"},
        new String[]{"pretdisc.accId", "pretdisc.accId"});
    setFieldRight(reData, "staff", "mainpret.staffId");
    setFieldRight(reData, "cli", "mainpret.venId");
    setFieldRight(reData, "cur", "mainpret.curId"); //currency
    setFieldRight(reData, "venacc", "mainpret.venId"); // Ven Acc
    setFieldRight(reData, "dept", "mainpret.cnDeptId");
    setFieldRight(reData, "virdept", "mainpret.virDeptId");
    setFieldRight(reData, "pro", "prett.proId");
    setFieldRight(reData, "proco", "prett.proId"); // proco
    setFieldRight(reData, "chacc", "pretdisc.accId");
    // The location and lot lookups follow the line ids, while mloc follows the header's locId.
    setFieldRight(reData, "loc", "prett.locId");
    setFieldRight(reData, "lotcost", "prett.lotNoId");
    setFieldRight(reData, "mloc", "mainpret.locId");
    // The five flags match the parts of displayCode in gen_displaycode: bDesc, dDesc unless the
    // text is HTML, and lotno by its flag. porCode and refCode are always true, because those two
    // are appended on every row that has them.
    setFieldRight(reData, "prett.displayCode",
        new String[]{"prett.bDesc", "prett.dDesc", "prett.lotno", "prett.porCode",
            "prett.refCode"},
        new boolean[]{jrDto.isPrtBDesc(), jrDto.isPrtDDesc()&&!jrDto.isPrtTextHtml(),
            jrDto.isPrtLotno(), true, true});
  }

  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();
    PretJrDto jrDto = (PretJrDto) getReportDto();
    // Example: ids 7,9 produce {CALL prtpret2('7,9')}; any quote inside the list is doubled before
    // it is embedded.
    final String mainIds = jrDto.getMainIdString();
    // escape quotes so the id list stays inside the string literal
    final String sql = "{CALL prtpret2('" + (mainIds == null ? null : mainIds.replace("'", "''")) + "')}";
    final MacQuery query = new MacQuery();
    query.setQuery(sql);
    return fillAndAdjustData(query);
  }

  /**
   * Builds displayCode for each row in a fixed order: bDesc, dDesc, lot number, order number,
   * reference code. The last three each go through gen_displayMessData with their own label key.
   */
  protected void gen_displaycode(CawReportSqlTable query, PretJrDto jrDto) {
    query.addField(
        new SqlTableField("displayCode", String.class));
    boolean styledText = "richText".equals(
        jrDto.getPrtTextFormat());
    String mydisplay = "", mytemp = "";
    for (int i = 1; i <= query.size(); i++) {
      mydisplay = "";
      if (jrDto.isPrtBDesc()) {
        mytemp = query.getString(i, "bDesc");
        if (!mytemp.isEmpty())
          mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(
              mytemp, styledText);
      }
      if (jrDto.isPrtDDesc()&&!jrDto.isPrtTextHtml()) {
        mytemp = query.getString(i, "dDesc");
        if (!mytemp.isEmpty())
          mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
      }
      if (jrDto.isPrtLotno()) {
        mytemp = query.getString(i, "lotno");
        // A lot number is added only when its print flag is on, the row's lotno is non-empty and
        // the row's useLotno is true. For example, lotno L1 with useLotno false adds nothing.
        if (!mytemp.isEmpty() && query.getBoolean(i, "useLotno"))
          mydisplay += gen_displayMessData(mydisplay, "ce01_core.lotno", br2nl(
              mytemp, styledText));
      }
      // porCode and refCode are appended whenever the row has them, regardless of print flags.
      mytemp = query.getString(i, "porCode");
      if (!mytemp.isEmpty())
        mydisplay += gen_displayMessData(mydisplay, "ce01_core.orderNo", br2nl(
            mytemp, styledText));
      mytemp = query.getString(i, "refCode");
      if (!mytemp.isEmpty())
        mydisplay += gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint", br2nl(
            mytemp, styledText));
      // Stores the text built for this row, which is empty when no part applied.
      query.setString(i, "displayCode", mydisplay);
    }
  }

  @Override
  public void handleI18nField(CawReportDataSet reData) {
    super.handleI18nField(reData);
    final CawReportSqlTable main = reData.getSqlResult("mainpret");
    // The contact person translation is skipped unless the header exists with both man and
    // manI18nField.
    if (null != main && main.isFieldExist("man") && main.isFieldExist("manI18nField")) {
      handleI18nField(getReportDto().getLangCode(), main, "man", "manI18nField", "vent", "man");
    }
    // Lot rows then have their loc field translated into the report language.
    CawReportSqlTable prettlot = reData.getSqlResult("prettlot");
    handleI18nField(getReportDto().getLangCode(), prettlot, new String[]{"loc"}, new String[]{"loc"});

  }
}
