/*
 * Builds the data set for a deposit print report on sales-order tables (mainso header, sot lines,
 * sodisc discounts). genIdsData calls a stored procedure for the selected ids and fills the data
 * set, and the super call chain runs initReportStru, adjustData and handleFieldRight on it.
 * adjustData adds derived text columns to the raw tables, links lookup tables to the header and
 * line rows by key columns, and nests lines and discounts as sub-reports keyed on soId.
 * handleFieldRight ties each printable field to the id field whose access right controls it. When
 * the header has no rows, the returned data set carries a failing no-data message.
 */
package com.zaldator.erp.trdg.ireport.provider.dso;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacJRDataSourceUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.dso.DsoJrDto;

public class DepositInvoiceProvider extends TradeModuleProvider {

  /**
   * Registers one alias per result table by threading the index returned by each setAlias call
   * into the next one, starting from -1. Several aliases reuse a source name: siguser and apvuser
   * both use user, cli uses cus, ratio uses price and photo uses prophoto.
   */
  public void initReportStru(CawReportDataSet reData) {
    reData.setQuery(0);
    int i = -1;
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
  public void adjustData(CawReportDataSet reData) {
    // The base adjustment runs first. Then displayCode, dimension and the other derived columns
    // are computed on the raw tables, before any relations or sub-reports are set up.
    super.adjustData(reData);
    DsoJrDto jrDto = (DsoJrDto) getReportDto();
    handleHtmlField(reData, jrDto);
    // Localises the currency rows in the language chosen for the say-total text, not the report
    // language.
    this.handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());
    this.gen_displaycode(reData.getSqlResult("sot"), jrDto);
    this.gen_dimension(reData.getSqlResult("sot"), jrDto);
    this.gen_discCount(reData.getSqlResult("mainso"), reData.getSqlResult("sodisc"));
    // Passes the print-photo flag and the photo setting, and uses proId as the key that matches
    // photos to sot rows.
    MacJRDataSourceUtil
        .assignPhotoTable(reData, "sot", "photo", jrDto.getPrtPhoto(), jrDto.getPhoto(),
            "proId");
    TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("sot"),
        reData.getSqlResult("mainso"), reData.getSqlResult("ratio"),
        jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "soId");
    // The three-argument form names one key, soId, for both tables. The four-argument form gives a
    // source column and a target key, so mainso.cusId is matched to cli.id but to cusacc.hId.
    reData.setRelationTo("mainso", "soId", "remso");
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
    // The line and discount sub-reports take their lookup tables with them (pro and proco for sot,
    // chacc for sodisc). Both are joined to the header on soId.
    reData.assignSubReport("mainso", "sot", new String[]{"pro", "proco"}, "soId");
    reData.assignSubReport("mainso", "sodisc", new String[]{"chacc"}, "soId");
    // Column captions are message keys. soId and code share the order-number key.
    reData.setColumnDesc("mainso",
        new String[]{"soId", "code", "man", "email", "telCountry", "telArea", "tel", "faxCountry",
            "faxArea", "fax", "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc"},
        new String[]{"ce01_trdg.sorno", "ce01_trdg.sorno", "ce01_core.contactPerson",
            "ce01_core.manEmail",
            "ce01_core.manTelCountry", "ce01_core.manTelArea", "ce01_core.manTel",
            "ce01_core.manFaxCountry",
            "ce01_core.manFaxArea", "ce01_core.manFax", "ce01_core.doctypeCode",
            "ce01_core.doctypeDesc",
            "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
    reData.setColumnDesc("sot", new String[]{"soId", "proCode", "unitCode", "packingUnitCode",
        "innerUnitCode", "sourceCliCode",
        "sourceCliDesc"},
        new String[]{"ce01_trdg.sorno", "ce01_core.proCode",
            "ce01_core.unitCode",
            "ce01_core.packingUnit", "ce01_core.inner_unit",
            "ce01_core.sourceCusCode",
            "ce01_core.sourceCusDesc"});
    reData.setColumnDesc("sodisc", "soId", "ce01_trdg.sorno");
    reData.setColumnDesc("remso", "soId", "ce01_trdg.sorno");
    reData.setColumnDesc("staff", new String[]{"id", "code", "desc"},
        new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
    reData.setColumnDesc("cli", new String[]{"id", "code"},
        new String[]{"ce01_core.cus", "ce01_core.cus"});
  }

  @Override
  public void handleFieldRight(CawReportDataSet reData) {
    super.handleFieldRight(reData);
    DsoJrDto jrDto = (DsoJrDto) getReportDto();
    // The two arrays pair by position, 11 to 11. For example, the four tel and fax fields are all
    // governed by mainso.cusId, and the header totals ttlTranQty and ttlTranUnit by sot.qty and
    // sot.unitId.
    setFieldRight(reData,
        new String[]{"mainso.man", "mainso.telCountry", "mainso.telArea", "mainso.tel",
            "mainso.fax", "mainso.doctypeCode",
            "mainso.doctypeDesc", "mainso.virDeptCode", "mainso.virDeptDesc",
            "mainso.ttlTranQty", "mainso.ttlTranUnit"},
        new String[]{"mainso.manId", "mainso.cusId", "mainso.cusId", "mainso.cusId", "mainso.cusId"
            , "mainso.doctypeId", "mainso.doctypeId",
            "mainso.virDeptId", "mainso.virDeptId", "sot.qty", "sot.unitId"});
    setFieldRight(reData,
        new String[]{"sot.proCode", "sot.unitCode", "sot.packingUnitCode", "sot.innerUnitCode",
            "sot.sourceCliCode", "sot.sourceCliDesc"},
        new String[]{"sot.proId", "sot.unitId", "sot.packingUnitId", "sot.innerUnitId",
            "sot.sourceCliId", "sot.sourceCliId"});
    setFieldRight(reData, new String[]{"remso.shiptel", "remso.shipfax"},
        new String[]{"remso.shipCodeId", "mainso.shipCodeId"});
    // This form applies one id field to a whole lookup table, here every staff column under
    // mainso.staffId.
    setFieldRight(reData, "staff", "mainso.staffId");
    setFieldRight(reData, "cli", "mainso.cusId");
    setFieldRight(reData, "cur", "mainso.curId");
    setFieldRight(reData, "cusacc", "mainso.cusId");
    setFieldRight(reData, "dept", "mainso.cnDeptId");
    setFieldRight(reData, "virdept", "mainso.virDeptId");
    setFieldRight(reData, "pro", "sot.proId");
    setFieldRight(reData, "proco", "sot.proId");
    setFieldRight(reData, "chacc", "sodisc.accId");
    // The flags repeat the conditions in gen_displaycode, so displayCode only depends on the
    // fields it can actually include. refCode is true because it is appended without any print
    // flag.
    setFieldRight(reData, "sot.displayCode",
        new String[]{"sot.bDesc", "sot.dDesc", "sot.shipMark", "sot.packingDesc", "sot.refCode"},
        new boolean[]{jrDto.isPrtBDesc(), (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()),
            (jrDto.isPrtSmark() && !jrDto.isPrtTextHtml()), jrDto.isPrtPacking(),
            true});
    // length, width and height follow prtDimension and volume follows prtVolume, the same switches
    // gen_dimension uses.
    setFieldRight(reData, "sot.dimension",
        new String[]{"sot.length", "sot.width", "sot.height", "sot.volume"},
        new boolean[]{jrDto.isPrtDimension(), jrDto.isPrtDimension(), jrDto.isPrtDimension(),
            jrDto.isPrtVolume()});
  }


  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();
    CawReportDataSet dataSet;
    DsoJrDto jrDto = (DsoJrDto) this.getReportDto();
    // The id string is escaped before it is spliced into the quoted procedure argument. A null id
    // string becomes the text null inside the quotes.
    String sql = "{CALL prtdso('" + escapeSqlLiteral(jrDto.getMainIdString()) + "')}";
    MacQuery query = new MacQuery();
    query.setQuery(sql);
    dataSet = fillAndAdjustData(query);
    // An empty header result is not an error here. The data set is still returned, with a
    // REPORT_NODATA message whose pass flag is false.
    if (dataSet.getMainData().reccount() == 0) {
      CheckMsg msg = CheckMsgLib.createMsg(CoreError.REPORT_NODATA, "");
      msg.setPass(false);
      dataSet.setMessage(msg);
    }
    return dataSet;
  }

  /**
   * Doubles every backslash and every single quote, so a'b\c becomes a''b\\c. Null is returned
   * unchanged.
   */
  private static String escapeSqlLiteral(String value) {
    return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * Adds displayCode to every sot row, using the table's 1-based row indexes. Each enabled,
   * non-empty part is appended in a fixed order: bDesc, dDesc, shipMark, packingDesc, refCode.
   * bDesc and dDesc are separated by a newline only when text already precedes them, so an empty
   * bDesc with dDesc "B" gives just "B". The later parts go through gen_displayMessData with the
   * text built so far and a caption key.
   */
  protected void gen_displaycode(CawReportSqlTable query, DsoJrDto jrDto) {
    query.addField(new SqlTableField("displayCode", String.class));
    // Only an exact "richText" format turns on styled handling in br2nl; a null or any other value
    // leaves it off.
    boolean styledText = ("richText".equals(jrDto.getPrtTextFormat()));
    String mydisplay = "";
    String mytemp = "";
    for (int i = 1; i <= query.size(); i++) {
      mydisplay = "";
      if (jrDto.isPrtBDesc()) {
        mytemp = query.getString(i, "bDesc");
        if (!mytemp.isEmpty()) {
          mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
        }
      }
      // dDesc and shipMark are left out whenever text is printed as HTML, even if their own print
      // flags are on.
      if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
        mytemp = query.getString(i, "dDesc");
        if (!mytemp.isEmpty()) {
          mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "\n") + mytemp;
        }
      }
      if (jrDto.isPrtSmark() && !jrDto.isPrtTextHtml()) {
        mytemp = query.getString(i, "shipMark");
        if (!mytemp.isEmpty()) {
          mydisplay = mydisplay +
              gen_displayMessData(mydisplay, "ce01_core.shipMark", mytemp);
        }
      }
      if (jrDto.isPrtPacking()) {
        mytemp = query.getString(i, "packingDesc");
        if (!mytemp.isEmpty()) {
          mydisplay = mydisplay +
              gen_displayMessData(mydisplay, "ce01_core.packingDesc",
                  br2nl(mytemp, styledText));
        }
      }
      // refCode has no print switch and is appended whenever it is non-empty.
      mytemp = query.getString(i, "refCode");
      if (!mytemp.isEmpty()) {
        mydisplay = mydisplay +
            gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint", br2nl(mytemp, styledText));
      }
      query.setString(i, "displayCode", mydisplay);
    }
  }

  /**
   * Builds a dimension string per sot row. With length 2, width 3, height 4, volume 24 and
   * measUnit "cbm", it gives "2.0  x  3.0  x  4.0   =  24.0  " plus the localised cbm text and two
   * spaces.
   */
  protected void gen_dimension(CawReportSqlTable query, DsoJrDto jrDto) {
    query.addField(new SqlTableField("dimension", String.class));
    String mydisplay = "";
    for (int i = 1; i <= query.size(); i++) {
      mydisplay = "";
      if (jrDto.isPrtDimension()) {
        mydisplay =
            query.getDouble(i, "length") + "  x  " +
                query.getDouble(i, "width") + "  x  " +
                query.getDouble(i, "height") + "   ";
      }
      // Any measUnit other than "cbm" selects the cuft caption. The "=  " joiner is added only
      // when dimensions were written first, so volume alone starts the string.
      if (jrDto.isPrtVolume()) {
        String unit =
            query.getString(i, "measUnit").equals("cbm") ? "ce01_trdg.cbm" :
                "ce01_trdg.cuft";
        mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "=  ") +
            query.getDouble(i, "volume") + "  " +
            CawGlobal.getMess(jrDto.getLangCode(), unit) + "  ";
      }
      query.setString(i, "dimension", mydisplay);
    }
  }
}
