/*
 * Builds the data set for an assembly print report: genIdsData runs the prtasb2 stored procedure
 * for the selected main ids, and the overrides then shape the resulting tables. adjustData derives
 * extra columns, links the header, line, material, process and lot tables by key, nests them as
 * sub-reports and labels columns. handleFieldRight ties each shown field to the id field it
 * depends on, and the displayCode rules there mirror the ones used to build that column.
 * gen_displaycode2 also adds rows for processes that have no material rows and flags which row of
 * each process group prints the process.
 */
package com.zaldator.erp.trdg.ireport.provider.asb;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.asb.AsbJrDto;

public class AsbProvider extends TradeModuleProvider {

  /**
   * Registers table aliases in order, threading the running index returned by each setAlias call,
   * starting from -1.
   */
  public void initReportStru(final CawReportDataSet reData) {
    reData.setQuery(0);

    int i = -1;
    i = MacReportUtil.setAlias(reData, i, "mainasb", "mainasb");
    i = MacReportUtil.setAlias(reData, i, "asbt", "asbt");
    i = MacReportUtil.setAlias(reData, i, "asbbompt", "asbbompt");
    i = MacReportUtil.setAlias(reData, i, "asbbomt", "asbbomt");
    i = MacReportUtil.setAlias(reData, i, "remasb", "remasb");
    i = MacReportUtil.setAlias(reData, i, "cur", "cur");
    i = MacReportUtil.setAlias(reData, i, "staff", "staff");
    i = MacReportUtil.setAlias(reData, i, "asbtlot", "asbtlot");
    // siguser and apvuser both map to user, and mloc and sublotno reuse loc and lotcost, so one
    // source can be linked to the header or lot rows by different keys below.
    i = MacReportUtil.setAlias(reData, i, "siguser", "user");
    i = MacReportUtil.setAlias(reData, i, "apvuser", "user");

    i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
    i = MacReportUtil.setAlias(reData, i, "pro", "pro");
    i = MacReportUtil.setAlias(reData, i, "proco", "proco");
    i = MacReportUtil.setAlias(reData, i, "loc", "loc");
    i = MacReportUtil.setAlias(reData, i, "lotcost", "lotcost");
    i = MacReportUtil.setAlias(reData, i, "mloc", "loc");
    i = MacReportUtil.setAlias(reData, i, "sublotno", "lotcost");
  }

  @Override
  public void handleI18nField(final CawReportDataSet reData) {
    super.handleI18nField(reData);

    // Localizes the loc column of the lot table using the report language code, in addition to the
    // fields handled by the parent class.
    handleI18nField(getReportDto().getLangCode(), reData.getSqlResult("asbtlot"),
        new String[] {"loc"}, new String[] {"loc"});
  }

  @Override
  public void adjustData(final CawReportDataSet reData) {
    super.adjustData(reData);

    final AsbJrDto jrDto = (AsbJrDto) getReportDto();

    handleHtmlField(reData, jrDto);

    // The derived columns are built before the relations and sub-reports below are declared.
    gen_displaycode(reData.getSqlResult("asbt"), jrDto);
    gen_displaycode2(reData.getSqlResult("asbbomt"), reData.getSqlResult("asbbompt"), jrDto);
    gen_lotno_list(reData.getSqlResult("asbt"), reData.getSqlResult("asbtlot"), "asbId", "asb");

    reData.setRelationTo("mainasb", "asbId", "remasb");
    reData.setRelationTo("mainasb", "curId", "id", "cur");
    reData.setRelationTo("mainasb", "staffId", "id", "staff");
    reData.setRelationTo("mainasb", "asbId", "siguser");
    reData.setRelationTo("mainasb", "asbId", "apvuser");

    // Material rows join process rows where the process footerKey equals the material fdFooterKey,
    // with asbId and ndFooterKey matched by the same name.
    reData.setRelationTo("asbbompt", new String[] {"asbId", "footerKey", "ndFooterKey"},
        new String[] {"asbId", "fdFooterKey", "ndFooterKey"}, "asbbomt");

    reData.setRelationTo("mainasb", "virDeptId", "id", "virdept");
    reData.setRelationTo("asbt", "proId", "id", "pro");
    reData.setRelationTo("asbt", "proId", "hId", "proco");
    reData.setRelationTo("asbt", "locId", "id", "loc");
    reData.setRelationTo("asbt", "lotNoId", "id", "lotcost");
    reData.setRelationTo("mainasb", "locId", "id", "mloc");
    reData.setRelationTo("asbtlot", "lotNoId", "id", "sublotno");

    reData.assignSubReport("mainasb", "asbt", new String[] {"pro", "proco", "loc", "lotcost"},
        "asbId");
    reData.assignSubReport("asbt", "asbbomt", new String[] {"asbbompt"},
        new String[] {"asbId", "footerKey"}, new String[] {"asbId", "fdFooterKey"});
    reData.assignSubReport("asbt", "asbtlot", new String[] {"sublotno"},
        new String[] {"asbId", "footerKey"});

    reData.setColumnDesc("mainasb",
        new String[] {"asbId", "code", "locCode", "locDesc", "flowTypeCode", "flowTypeDesc",
            "virDeptCode", "virDeptDesc"},
        new String[] {"ce01_trdg.productAssembly", "ce01_trdg.productAssembly", "ce01_core.locNo",
            "ce01_core.locDesc", "ce01_core.flowTypeCode", "ce01_core.flowTypeDesc",
            "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
    reData.setColumnDesc("asbt",
        new String[] {"asbId", "proCode", "unitCode", "locCode", "locDesc"},
        new String[] {"ce01_trdg.productAssembly", "ce01_core.proCode", "ce01_core.unitCode",
            "ce01_core.locNo", "ce01_core.locDesc"});

    reData.setColumnDesc("asbbompt", new String[] {"asbId", "pproCode", "processCode"},
        new String[] {"ce01_trdg.productAssembly", "ce01_core.proCode", "ce01_core.processCode"});
    reData.setColumnDesc("asbbomt",
        new String[] {"asbId", "proCode", "unitCode", "locCode", "locDesc", "processCode",
            "processDesc"},
        new String[] {"ce01_trdg.productAssembly", "ce01_core.material", "ce01_core.unitCode",
            "ce01_core.locNo", "ce01_core.locDesc", "ce01_core.processCode",
            "ce01_core.processDesc"});

    reData.setColumnDesc("remasb", "asbId", "ce01_trdg.productAssembly");

    reData.setColumnDesc("staff", new String[] {"id", "code", "desc"}, new String[] {
        "ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
  }

  @Override
  public void handleFieldRight(final CawReportDataSet reData) {
    super.handleFieldRight(reData);

    final AsbJrDto jrDto = (AsbJrDto) getReportDto();
    setFieldRight(reData,
        new String[] {"mainasb.locCode", "mainasb.locDesc", "mainasb.flowTypeCode",
            "mainasb.flowTypeDesc", "mainasb.virDeptCode", "mainasb.virDeptDesc"},
        new String[] {"mainasb.locId", "mainasb.locId", "mainasb.flowTypeId",
            "mainasb.flowTypeId", "mainasb.virDeptId", "mainasb.virDeptId"});
    setFieldRight(reData,
        new String[] {"asbt.proCode", "asbt.unitCode", "asbt.locCode", "asbt.locDesc"},
        new String[] {"asbt.proId", "asbt.unitId", "asbt.locId", "asbt.locId"});

    setFieldRight(reData, new String[] {"asbbompt.pproCode", "asbbompt.processCode"},
        new String[] {"asbbompt.pproId", "asbbompt.processId"});
    setFieldRight(reData,
        new String[] {"asbbomt.proCode", "asbbomt.unitCode", "asbbomt.locCode", "asbbomt.locDesc",
            "asbbomt.processCode", "asbbomt.processDesc"},
        new String[] {"asbbomt.proId", "asbbomt.unitId", "asbbomt.locId", "asbbomt.locId",
            "asbbomt.processId", "asbbomt.processId"});

    setFieldRight(reData, "staff", "mainasb.staffId");
    setFieldRight(reData, "cur", "mainasb.curId");
    setFieldRight(reData, "virdept", "mainasb.virDeptId");
    setFieldRight(reData, "pro", "asbt.proId");
    setFieldRight(reData, "proco", "asbt.proId");
    setFieldRight(reData, "loc", "asbt.locId");
    setFieldRight(reData, "lotcost", "asbt.lotNoId");
    setFieldRight(reData, "mloc", "mainasb.locId");

    // These visibility flags repeat the conditions in gen_displaycode, so a change to either place
    // must be made in both.
    setFieldRight(reData, "asbt.displayCode", new String[] {"asbt.bDesc", "asbt.dDesc"},
        new boolean[] {jrDto.isPrtBDesc(), (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml())});

    setFieldRight(reData, "asbbomt.displayCode", new String[] {"asbbomt.bDesc", "asbbomt.dDesc"},
        new boolean[] {jrDto.isPrtMatBDesc(),
            (jrDto.isPrtMatDDesc() && !jrDto.isPrtTextHtml())});

  }

  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();

    final AsbJrDto jrDto = (AsbJrDto) getReportDto();
    // The main id string is placed inside one quoted literal as the procedure's only argument.
    final String sql = "{CALL prtasb2('" + jrDto.getMainIdString() + "')}";
    final MacQuery query = new MacQuery();
    query.setQuery(sql);

    return fillAndAdjustData(query);
  }

  /**
   * Adds a displayCode column to each line row by joining bDesc and dDesc with a newline, skipping
   * empty parts; for example bDesc "A" and dDesc "B" give "A\nB", and an empty bDesc gives just
   * "B".
   */
  protected void gen_displaycode(final CawReportSqlTable query, final AsbJrDto jrDto) {
    query.addField(new SqlTableField("displayCode", String.class));

    final boolean styledText = "richText".equals(jrDto.getPrtTextFormat());

    String mydisplay = "";
    String mytemp = "";

    // Rows are 1-based, so the loop runs from 1 to size inclusive.
    for (int i = 1; i <= query.size(); i++) {
      mydisplay = "";
      if (jrDto.isPrtBDesc()) {
        mytemp = query.getString(i, "bDesc");
        if (!mytemp.isEmpty()) {
          // bDesc passes through br2nl with the rich-text flag, while dDesc is appended as stored.
          mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
        }
      }

      // dDesc is left out whenever HTML text printing is on, even if detail descriptions are
      // requested.
      if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
        mytemp = query.getString(i, "dDesc");
        if (!mytemp.isEmpty()) {
          mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
        }
      }

      // A row with neither description selected or filled still gets an empty string.
      query.setString(i, "displayCode", mydisplay);
    }
  }

  /**
   * Same displayCode logic as gen_displaycode but driven by the material flags, plus a
   * printProcess flag and synthetic rows for processes without materials.
   */
  protected void gen_displaycode2(final CawReportSqlTable query,
      final CawReportSqlTable asbbompt, final AsbJrDto jrDto) {
    query.addField(new SqlTableField("displayCode", String.class));
    query.addField(new SqlTableField("printProcess", Boolean.class));

    final boolean styledText = "richText".equals(jrDto.getPrtTextFormat());

    String mydisplay = "";
    String mytemp = "";
    // The previous row's group key, compared with each row to spot where a new group begins.
    long asbId = 0;
    String fdFooterKey = "";
    String ndFooterKey = "";

    for (int i = 1; i <= query.size(); i++) {
      mydisplay = "";
      if (jrDto.isPrtMatBDesc()) {
        mytemp = query.getString(i, "bDesc");
        if (!mytemp.isEmpty()) {
          mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
        }
      }

      if (jrDto.isPrtMatDDesc() && !jrDto.isPrtTextHtml()) {
        mytemp = query.getString(i, "dDesc");
        if (!mytemp.isEmpty()) {
          mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
        }
      }

      query.setString(i, "displayCode", mydisplay);

      // only the first row of each process group prints the process
      if (asbId == query.getLong(i, "asbId")
          && fdFooterKey.equals(query.getValueStr(i, "fdFooterKey"))
          && ndFooterKey.equals(query.getValueStr(i, "ndFooterKey"))) {
        query.setValue(i, "printProcess", false);
      } else {
        asbId = query.getLong(i, "asbId");
        fdFooterKey = query.getValueStr(i, "fdFooterKey");
        ndFooterKey = query.getValueStr(i, "ndFooterKey");
        query.setValue(i, "printProcess", true);
      }
    }

    // Indexes the material rows by the same three-part key used for grouping, built before any
    // rows are appended.
    final TableStaticIndexAdapter queryIndex = new TableStaticIndexAdapter(query) {

      public String getIndexKey() {
        return MacUtil.getKeyStr(src, srcRow, new String[] { "asbId", "fdFooterKey", "ndFooterKey" });
      }

    };
    queryIndex.action();
    int index, rec;

    // add a row for each process that has no material rows
    for (int i = 1; i <= asbbompt.size(); i++) {
      index = queryIndex.seek(
          MacUtil.getKeyStr(asbbompt, i, new String[] { "asbId", "footerKey", "ndFooterKey" }));
      // -1 means no material row carries this process key, so a placeholder row is appended to
      // make the process still appear.
      if (index == -1) {
        // The appended row gets only the key, process fields and printProcess true; displayCode
        // and the material fields are not set.
        rec = query.addRow();
        query.setValue(rec, "printProcess", true);
        query.setValue(rec, "asbId", asbbompt.getValue(i, "asbId"));
        query.setValue(rec, "fdFooterKey", asbbompt.getValue(i, "footerKey"));
        query.setValue(rec, "ndFooterKey", asbbompt.getValue(i, "ndFooterKey"));
        query.setValue(rec, "processId", asbbompt.getValue(i, "processId"));
        query.setValue(rec, "processCode", asbbompt.getValue(i, "processCode"));
        query.setValue(rec, "processDesc", asbbompt.getValue(i, "processDesc"));
      }
    }

    // Called after appending, with the three group keys, so the placeholder rows are ordered among
    // the existing material rows.
    MacSqlTableLib.changeOrder(query, new String[] { "asbId", "fdFooterKey", "ndFooterKey" });
  }

}
