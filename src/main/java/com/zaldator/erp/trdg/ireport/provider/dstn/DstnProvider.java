/*
 * Builds the data set for a print report on dstn documents: header maindstn, lines aliased footer,
 * and lot rows dstntlot. genIdsData fills the data set from a stored procedure for the selected
 * ids; unlike the deposit report, no empty-result message is set. The location text on the header,
 * line and lot tables is localised. adjustData adds displayCode and the lot-number data to the
 * lines, links lookups such as product, location and lot cost, and nests lots under lines and
 * lines under the header.
 */
package com.zaldator.erp.trdg.ireport.provider.dstn;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.dstn.DstnJrDto;

public class DstnProvider extends TradeModuleProvider {

  /**
   * footer reads from dstnt. mloc and sublotno reuse the loc and lotcost sources so the header
   * location and each lot row get their own lookup tables.
   */
  public void initReportStru(CawReportDataSet reData) {
    reData.setQuery(0);
    int i = -1;
    i = MacReportUtil.setAlias(reData, i, "maindstn", "maindstn");
    i = MacReportUtil.setAlias(reData, i, "footer", "dstnt");
    i = MacReportUtil.setAlias(reData, i, "remdstn", "remdstn");
    i = MacReportUtil.setAlias(reData, i, "dstntlot", "dstntlot");
    i = MacReportUtil.setAlias(reData, i, "staff", "staff");
    i = MacReportUtil.setAlias(reData, i, "siguser", "user");
    i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
    i = MacReportUtil.setAlias(reData, i, "dept", "dept");
    i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
    i = MacReportUtil.setAlias(reData, i, "pro", "pro");
    i = MacReportUtil.setAlias(reData, i, "proco", "proco");
    i = MacReportUtil.setAlias(reData, i, "loc", "loc");
    i = MacReportUtil.setAlias(reData, i, "lotcost", "lotcost");
    i = MacReportUtil.setAlias(reData, i, "mloc", "loc");
    i = MacReportUtil.setAlias(reData, i, "sublotno", "lotcost");
  }

  @Override
  public void handleI18nField(CawReportDataSet reData) {
    super.handleI18nField(reData);
    DstnJrDto jrDto = (DstnJrDto) this.getReportDto();
    handleI18nField(jrDto.getLangCode(), reData.getSqlResult("maindstn"), new String[]{"loc"},
        new String[]{"loc"});
    handleI18nField(jrDto.getLangCode(), reData.getSqlResult("footer"), new String[]{"loc"},
        new String[]{"loc"});
    handleI18nField(getReportDto().getLangCode(), reData.getSqlResult("dstntlot"),
        new String[]{"loc"}, new String[]{"loc"});
  }

  @Override
  public void adjustData(CawReportDataSet reData) {
    super.adjustData(reData);
    DstnJrDto jrDto = (DstnJrDto) getReportDto();
    handleHtmlField(reData, jrDto);
    this.gen_displaycode(reData.getSqlResult("footer"), jrDto);
    // Runs on the raw line and lot tables before any relations or sub-reports are set, using
    // dstnId as the key and "dstn" as the last argument.
    this.gen_lotno_list(reData.getSqlResult("footer"), reData.getSqlResult("dstntlot"), "dstnId",
        "dstn");
    reData.setRelationTo("maindstn", "dstnId", "remdstn");
    reData.setRelationTo("maindstn", "staffId", "id", "staff");
    reData.setRelationTo("maindstn", "dstnId", "siguser");
    reData.setRelationTo("maindstn", "dstnId", "apvuser");
    reData.setRelationTo("maindstn", "cnDeptId", "id", "dept");
    reData.setRelationTo("maindstn", "virDeptId", "id", "virdept");
    reData.setRelationTo("footer", "proId", "id", "pro");
    reData.setRelationTo("footer", "proId", "hId", "proco");
    // Line locations join to loc and the header location joins to mloc, so the two are kept in
    // separate tables.
    reData.setRelationTo("footer", "locId", "id", "loc");
    reData.setRelationTo("footer", "lotNoId", "id", "lotcost");
    reData.setRelationTo("maindstn", "locId", "id", "mloc");
    reData.setRelationTo("dstntlot", "lotNoId", "id", "sublotno");
    reData
        .assignSubReport("maindstn", "footer", new String[]{"pro", "proco", "loc", "lotcost"},
            "dstnId");
    // Lot rows are matched to a line on both dstnId and footerKey, which places each lot under its
    // own line within a document.
    reData
        .assignSubReport("footer", "dstntlot", new String[]{"sublotno"},
            new String[]{"dstnId", "footerKey"});
    reData.setColumnDesc("maindstn",
        new String[]{"dstnId", "code", "locCode", "locDesc", "doctypeCode", "doctypeDesc",
            "virDeptCode", "virDeptDesc"},
        new String[]{"ce01_trdg.dstn", "ce01_trdg.dstn", "ce01_trdg.dstnLocCode",
            "ce01_trdg.dstnLocDesc",
            "ce01_core.doctypeCode", "ce01_core.doctypeDesc",
            "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
    reData.setColumnDesc("footer",
        new String[]{"dstnId", "proCode", "unitCode", "locCode", "locDesc"},
        new String[]{"ce01_trdg.dstn", "ce01_core.proCode", "ce01_core.unitCode",
            "ce01_trdg.dstnLocCode", "ce01_trdg.dstnLocDesc"});
    reData.setColumnDesc("remdstn", "dstnId", "ce01_trdg.dstn");
    reData.setColumnDesc("staff", new String[]{"id", "code", "desc"},
        new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
  }

  @Override
  public void handleFieldRight(CawReportDataSet reData) {
    super.handleFieldRight(reData);
    DstnJrDto jrDto = (DstnJrDto) getReportDto();
    setFieldRight(reData,
        new String[]{"maindstn.locCode", "maindstn.locDesc", "maindstn.doctypeCode",
            "maindstn.doctypeDesc", "maindstn.virDeptCode", "maindstn.virDeptDesc"},
        new String[]{"maindstn.locId", "maindstn.locId", "maindstn.doctypeId",
            "maindstn.doctypeId", "maindstn.virDeptId", "maindstn.virDeptId"});
    setFieldRight(reData,
        new String[]{"footer.proCode", "footer.unitCode", "footer.locCode", "footer.locDesc"},
        new String[]{"footer.proId", "footer.unitId", "footer.locId", "footer.locId"});
    setFieldRight(reData, "staff", "maindstn.staffId");
    setFieldRight(reData, "dept", "maindstn.cnDeptId");
    setFieldRight(reData, "virdept", "maindstn.virDeptId");
    setFieldRight(reData, "pro", "footer.proId");
    setFieldRight(reData, "proco", "footer.proId");
    setFieldRight(reData, "loc", "footer.locId");
    setFieldRight(reData, "lotcost", "footer.lotNoId");
    setFieldRight(reData, "mloc", "maindstn.locId");
    // The flags repeat the two conditions used in gen_displaycode for bDesc and dDesc.
    setFieldRight(reData, "footer.displayCode",
        new String[]{"footer.bDesc", "footer.dDesc"},
        new boolean[]{jrDto.isPrtBDesc(), (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml())});
  }


  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();
    DstnJrDto jrDto = (DstnJrDto) this.getReportDto();
    // The main id string is escaped before it is placed inside the quoted procedure argument, and
    // the filled data set is returned as is, even when it is empty.
    String sql = "{CALL prtdstn2('" + escapeSqlLiteral(jrDto.getMainIdString()) + "')}";
    MacQuery query = new MacQuery();
    query.setQuery(sql);
    return fillAndAdjustData(query);
  }

  /**
   * Doubles backslashes and single quotes, so a'b\c becomes a''b\\c. Null stays null.
   */
  private static String escapeSqlLiteral(String value) {
    return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * Adds displayCode to every line row. bDesc (run through br2nl) and dDesc are joined with a
   * newline only when both are present, so an empty bDesc with dDesc "B" gives "B". dDesc is left
   * out when text is printed as HTML.
   */
  protected void gen_displaycode(CawReportSqlTable query, DstnJrDto jrDto) {
    query.addField(new SqlTableField("displayCode", String.class));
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
      if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
        mytemp = query.getString(i, "dDesc");
        if (!mytemp.isEmpty()) {
          mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "\n") + mytemp;
        }
      }
      query.setString(i, "displayCode", mydisplay);
    }
  }
}
