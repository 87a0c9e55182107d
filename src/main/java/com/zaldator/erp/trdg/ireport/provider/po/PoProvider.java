/*
 * Prepares the data behind a printed purchase order. genIdsData runs the prtpo stored procedure on
 * the selected id list and passes the query to the inherited fillAndAdjustData. initReportStru
 * names the procedure's result tables through a chain of alias calls that depends on their order.
 * adjustData first adds derived columns such as displayCode to those tables, then links header,
 * lines, discounts and lookup tables and gives columns their label keys. handleFieldRight and
 * handleI18nField use the same aliases, so a renamed alias must change in every method.
 */
package com.zaldator.erp.trdg.ireport.provider.po;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.data.ireport.MacJRDataSourceUtil;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.po.PoJrDto;

public class PoProvider extends TradeModuleProvider {

  public PoProvider() {
  }

  public void initReportStru(CawReportDataSet reData) {
    // The counter starts at -1, and every setAlias call receives the value returned by the call
    // before it, so these calls depend on their order.
    int i = -1;
    reData.setQuery(0);
    i = MacReportUtil.setAlias(reData, i, "mainpo", "mainpo");
    i = MacReportUtil.setAlias(reData, i, "pot", "pot");
    i = MacReportUtil.setAlias(reData, i, "podisc", "podisc");
    i = MacReportUtil.setAlias(reData, i, "rempo", "rempo");
    // Here the first name differs from the second; the rest of the class refers to this table as
    // cli and never as ven.
    i = MacReportUtil.setAlias(reData, i, "cli", "ven");
    i = MacReportUtil.setAlias(reData, i, "cur", "cur");
    i = MacReportUtil.setAlias(reData, i, "staff", "staff");
    i = MacReportUtil.setAlias(reData, i, "ratio", "price");
    i = MacReportUtil.setAlias(reData, i, "photo", "prophoto");
    // siguser and apvuser both take the second name user, yet each is linked to mainpo separately
    // below, so they remain two tables.
    i = MacReportUtil.setAlias(reData, i, "siguser", "user");
    i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
    i = MacReportUtil.setAlias(reData, i, "venacc", "venacc");
    i = MacReportUtil.setAlias(reData, i, "dept", "dept");
    i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
    i = MacReportUtil.setAlias(reData, i, "pro", "pro");
    i = MacReportUtil.setAlias(reData, i, "proco", "proco");
    i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
  }

  @Override
  public void adjustData(CawReportDataSet reData) {
    // The inherited adjustment runs before any of the steps below.
    super.adjustData(reData);
    // The cast assumes the report dto is a PoJrDto; any other type throws ClassCastException here.
    final PoJrDto jrDto = (PoJrDto) getReportDto();
    handleHtmlField(reData, jrDto);
    handleCurI18nField(reData.getSqlResult("cur"),
        jrDto.getSayTotallang());
    // Adds displayCode to every pot row from its descriptions and refCode, under the print flags
    // in jrDto; see gen_displaycode.
    gen_displaycode(
        reData.getSqlResult("pot"), jrDto);
    gen_discCount(
        reData.getSqlResult("mainpo"),
        reData.getSqlResult("podisc"));
    // Photo rows are matched to pot lines through proId, with the dto's photo print setting and
    // photo value passed in.
    MacJRDataSourceUtil.assignPhotoTable(
        reData,
        "pot", "photo", jrDto.getPrtPhoto(),
        jrDto.getPhoto(), "proId");
    // Uses the pot lines, the mainpo header and the ratio table, keyed by poId, with the
    // total-quantity flag and unit type from the dto.
    TradeJRDataSoruceUtil.calc_tran_ttl_qty(
        reData.getSqlResult("pot"),
        reData.getSqlResult("mainpo"),
        reData.getSqlResult("ratio"),
        jrDto.isPrtTTLQty(),
        jrDto.getPrtUnitType(),
        "poId");
    // Passes the dto's dimension and volume print flags along with the header and line tables.
    gen_dimension(
        reData.getSqlResult("mainpo"),
        reData.getSqlResult("pot"),
        jrDto.isPrtDimension(),
        jrDto.isPrtVolume());
    gen_ctnLabelField(
        reData.getSqlResult("pot"));
    // Works on pot with the business entity id, module name and report language taken from the
    // dto.
    TradeJRDataSoruceUtil.gen_displayqty(
        jrDto.getBeId(), jrDto.getModuleName(), reData.getSqlResult("pot"),
        jrDto.getLangCode());

    // Links are declared only after all derived columns exist. In the four-argument form the child
    // column is named: mainpo.venId is matched with cli.id, while venacc and proco are matched on
    // hId instead of id.
    reData.setRelationTo("mainpo", "poId", "rempo");
    reData.setRelationTo("mainpo", "venId", "id", "cli"); // supplier
    reData.setRelationTo("mainpo", "curId", "id", "cur"); // currency
    reData.setRelationTo("mainpo", "staffId", "id", "staff"); //staff
    reData.setRelationTo("mainpo", "poId", "siguser"); // sign
    reData.setRelationTo("mainpo", "poId", "apvuser"); // approve
    reData.setRelationTo("mainpo", "venId", "hId", "venacc"); // venacc
    reData.setRelationTo("mainpo", "cnDeptId", "id", "dept");
    reData.setRelationTo("mainpo", "virDeptId", "id", "virdept");
    reData.setRelationTo("pot", "proId", "id", "pro");
    reData.setRelationTo("pot", "proId", "hId", "proco");
    reData.setRelationTo("podisc", "accId", "id", "chacc");
    // pot and podisc become subreports of mainpo keyed by poId, and each takes the lookup tables
    // linked to it above: pro and proco for lines, chacc for discounts.
    reData.assignSubReport("mainpo", "pot", new String[]{"pro", "proco"}, "poId");
    reData.assignSubReport("mainpo", "podisc", new String[]{"chacc"}, "poId");

    // Each column name is paired by position with a label key in the second array, so both arrays
    // must keep the same length and order. poId and code share the purchase order number label.
    reData.setColumnDesc("mainpo",
        new String[]{"poId", "code", "man", "email", "telCountry",
            "telArea", "tel", "faxCountry", "faxArea", "fax",
            "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc"},
        new String[]{"ce01_trdg.purchaseOrderNo", "ce01_trdg.purchaseOrderNo", "ce01_core.contactPerson", "ce01_core.manEmail",
            "ce01_core.manTelCountry", "ce01_core.manTelArea", "ce01_core.manTel",
            "ce01_core.manFaxCountry", "ce01_core.manFaxArea", "ce01_core.manFax", "ce01_core.doctypeCode",
            "ce01_core.doctypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
    reData.setColumnDesc("pot",
        new String[]{"poId", "proCode", "unitCode", "packingUnitCode", "innerUnitCode", "sourceCliCode", "sourceCliDesc"},
        new String[]{"ce01_trdg.purchaseOrderNo", "ce01_core.proCode", "ce01_core.unitCode", "ce01_core.packingUnit", "ce01_core.inner_unit", "ce01_core.sourceVenCode", "ce01_core.sourceVenDesc"});
    reData.setColumnDesc("podisc",
        new String[]{"poId", "aCode", "aDesc"},
        new String[]{"ce01_trdg.purchaseOrderNo", "ce01_trdg.accNo", "ce01_trdg.aDesc"});
    reData.setColumnDesc("rempo", "poId", "ce01_trdg.purchaseOrderNo");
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
    final PoJrDto jrDto = (PoJrDto) getReportDto();
    // Each field in the first array is paired by index with a field in the second. telCountry,
    // telArea, tel and fax all follow mainpo.venId, and the header totals follow the line fields
    // pot.qty and pot.unitId.
    setFieldRight(reData,
        new String[]{"mainpo.man", "mainpo.telCountry", "mainpo.telArea",
            "mainpo.tel", "mainpo.fax",
            "mainpo.doctypeCode", "mainpo.doctypeDesc",
            "mainpo.virDeptCode", "mainpo.virDeptDesc",
            "mainpo.ttlTranQty", "mainpo.ttlTranUnit"},
        new String[]{"mainpo.manId", "mainpo.venId", "mainpo.venId", "mainpo.venId", "mainpo.venId",
            "mainpo.doctypeId", "mainpo.doctypeId", "mainpo.virDeptId", "mainpo.virDeptId",
            "pot.qty", "pot.unitId"});
    setFieldRight(reData,
        new String[]{"pot.proCode", "pot.unitCode", "pot.packingUnitCode", "pot.innerUnitCode", "pot.sourceCliCode", "pot.sourceCliDesc"},
        new String[]{"pot.proId", "pot.unitId", "pot.packingUnitId", "pot.innerUnitId", "pot.sourceCliId", "pot.sourceCliId"});
    setFieldRight(reData,
        new String[]{"podisc.aCode", "podisc.aDesc"},
        new String[]{"podisc.accId", "podisc.accId"});
    // A bare alias such as staff pairs the whole table with one id field.
    setFieldRight(reData, "staff", "mainpo.staffId");
    setFieldRight(reData, "cli", "mainpo.venId");
    setFieldRight(reData, "cur", "mainpo.curId"); //currency
    setFieldRight(reData, "venacc", "mainpo.venId"); // Ven Acc
    setFieldRight(reData, "dept", "mainpo.cnDeptId");
    setFieldRight(reData, "virdept", "mainpo.virDeptId");
    setFieldRight(reData, "pro", "pot.proId");
    setFieldRight(reData, "proco", "pot.proId"); // proco
    setFieldRight(reData, "chacc", "podisc.accId");
    // The flags repeat the conditions gen_displaycode uses for bDesc and dDesc, so a change to one
    // must be mirrored in the other.
    setFieldRight(reData, "pot.displayCode",
        new String[]{"pot.bDesc", "pot.dDesc"},
        new boolean[]{jrDto.isPrtBDesc(), jrDto.isPrtDDesc()&&!jrDto.isPrtTextHtml()});
  }

  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();
    PoJrDto jrDto = (PoJrDto) getReportDto();
    // Example: ids 12,15 give {CALL prtpo('12,15')}, and an id string a'b is embedded as 'a''b'.
    final String mainIds = jrDto.getMainIdString();
    // escape quotes so the id list stays inside the string literal
    final String sql = "{CALL prtpo('" + (mainIds == null ? null : mainIds.replace("'", "''")) + "')}";
    final MacQuery query = new MacQuery();
    query.setQuery(sql);
    return fillAndAdjustData(query);
  }

  /**
   * Adds a String column displayCode and fills it for each row. Rows are read from 1 up to size()
   * inclusive.
   */
  protected void gen_displaycode(CawReportSqlTable query, PoJrDto jrDto) {
    query.addField(
        new SqlTableField("displayCode", String.class));
    // Only the exact value richText makes br2nl treat the text as styled. Any other format,
    // including null, does not.
    boolean styledText = "richText".equals(
        jrDto.getPrtTextFormat());
    String mydisplay = "", mytemp = "";
    for (int i = 1; i <= query.size(); i++) {
      // Reset for each row, so text never carries over from the previous line.
      mydisplay = "";
      if (jrDto.isPrtBDesc()) {
        mytemp = query.getString(i, "bDesc");
        // A newline is added only when text is already present, so the result never starts with a
        // blank line. For example, bDesc A and dDesc B give A\nB.
        if (!mytemp.isEmpty())
          mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(
              mytemp, styledText);
      }
      // dDesc is left out when the text is printed as HTML, even if its flag is set. Unlike bDesc,
      // it is not passed through br2nl.
      if (jrDto.isPrtDDesc()&&!jrDto.isPrtTextHtml()) {
        mytemp = query.getString(i, "dDesc");
        if (!mytemp.isEmpty())
          mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
      }
      // refCode is appended on every row that has one, labelled ce01_trdg.refCodePrint through
      // gen_displayMessData, which receives the text built so far.
      mytemp = query.getString(i, "refCode");
      if (!mytemp.isEmpty())
        mydisplay += gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint", br2nl(
            mytemp, styledText));
      query.setValue(i, "displayCode", mydisplay);
    }
  }

  @Override
  public void handleI18nField(CawReportDataSet reData) {
    super.handleI18nField(reData);
    final CawReportSqlTable main = reData.getSqlResult("mainpo");
    // The contact person is translated only when the header table exists and has both man and
    // manI18nField; otherwise this step is skipped.
    if (null != main && main.isFieldExist("man") && main.isFieldExist("manI18nField")) {
      handleI18nField(getReportDto().getLangCode(), main, "man", "manI18nField", "vent", "man");
    }
  }
}
