/*
 * Builds the print data set for quality-inspection documents. genIdsData calls the prtqc2 stored
 * procedure with the selected ids and passes the query to fillAndAdjustData. initReportStru names
 * the result sets in a fixed order starting from query 0. adjustData then adds source columns to
 * the mainqc rows, links the lookup tables and sub-reports, and sets column labels.
 * handleFieldRight ties each printed column to the field whose right governs it.
 */
package com.zaldator.erp.trdg.ireport.provider.qc;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.qc.QcJrDto;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;

import java.util.Date;

public class QcProvider extends TradeModuleProvider {

  /**
   * Registers fifteen aliases in sequence. The counter returned by each setAlias call is passed
   * into the next, and siguser and apvuser both map to the user source name.
   */
  public void initReportStru(CawReportDataSet reData) {
      int q = -1;
      reData.setQuery(0);
      q = MacReportUtil.setAlias(reData, q, "mainqc", "mainqc");
      q = MacReportUtil.setAlias(reData, q, "remqc", "remqc");
      q = MacReportUtil.setAlias(reData, q, "qct", "qct");
      q = MacReportUtil.setAlias(reData, q, "qcsumt", "qcsumt");
      q = MacReportUtil.setAlias(reData, q, "qcdt", "qcdt");
      q = MacReportUtil.setAlias(reData, q, "qcmrb", "qcmrb");
      q = MacReportUtil.setAlias(reData, q, "staff", "staff");
      q = MacReportUtil.setAlias(reData, q, "siguser", "user");
      q = MacReportUtil.setAlias(reData, q, "apvuser", "user");
      q = MacReportUtil.setAlias(reData, q, "venacc", "venacc");
      q = MacReportUtil.setAlias(reData, q, "dept", "dept");
      q = MacReportUtil.setAlias(reData, q, "virdept", "virdept");
      q = MacReportUtil.setAlias(reData, q, "pro", "pro");
      q = MacReportUtil.setAlias(reData, q, "proco", "proco");
      q = MacReportUtil.setAlias(reData, q, "qcdefect", "qcdefect");
  }

  @Override
  public void adjustData(CawReportDataSet reData) {
      // The base adjustment runs first. The mainqc rows then gain their source columns before
      // relations and sub-reports are built on them.
      super.adjustData(reData);
      QcJrDto jrDto = (QcJrDto) getReportDto();
      handleHtmlField(reData, jrDto);
      // Only an exact "richText" print format counts as styled, because equals is called on the
      // literal. A null or other format handles dDesc with styledText false.
      boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
      handleHtmlField(reData.getSqlResult("mainqc"), new String[]{"dDesc"}, styledText);
      gen_source_info(reData.getSqlResult("mainqc"), jrDto);

      // Resolves qcDefectDesc in the qcdefect rows for the report's language code, using the
      // qcDefectI18nField column and the defect/desc pair.
      handleI18nField(getReportDto().getLangCode(), reData.getSqlResult("qcdefect"), "qcDefectDesc", "qcDefectI18nField", "defect", "desc");

      // Links are keyed off mainqc columns. A four-argument call names a different column on each
      // side, for example mainqc.staffId to staff.id.
      reData.setRelationTo("mainqc", "qcId", "remqc");
      reData.setRelationTo("mainqc", "staffId", "id", "staff");
      reData.setRelationTo("mainqc", "qcId", "siguser");
      reData.setRelationTo("mainqc", "qcId", "apvuser");
      reData.setRelationTo("mainqc", "asnRefId", "hId", "venacc");
      reData.setRelationTo("mainqc", "cnDeptId", "id", "dept");
      reData.setRelationTo("mainqc", "virDeptId", "id", "virdept");
      reData.setRelationTo("qct", "proId", "id", "pro");
      reData.setRelationTo("qct", "proId", "hId", "proco");
      // qcdefect rows match qcdt rows on a three-part key, with qcdt.qcDefectItemNo compared
      // against qcdefect.itemNo.
      reData.setRelationTo("qcdt", new String[]{"hId", "footerKey", "qcDefectItemNo"},
              new String[]{"hId", "footerKey", "itemNo"}, "qcdefect");

      // Each sub-report is fed by its detail table keyed on qcId and carries the lookup tables it
      // needs. Lines take pro and proco, defects take qcdefect, and summaries and MRB entries take
      // none.
      reData.assignSubReport("mainqc", "qct", new String[]{"pro", "proco"}, "qcId");
      reData.assignSubReport("mainqc", "qcsumt", new String[0], "qcId");
      reData.assignSubReport("mainqc", "qcdt", new String[]{"qcdefect"}, "qcId");
      reData.assignSubReport("mainqc", "qcmrb", new String[0], "qcId");

      // Column names and label keys are paired by position, so both arrays must keep the same
      // order. qcId and code share the inspection-number label.
      reData.setColumnDesc("mainqc", new String[]{"qcId", "code", "virDeptCode", "virDeptDesc", "proCode", "bDesc", "dDesc",
					"qcStaffCode", "qcStaffDesc", "qcApvCode", "qcApvDesc", "qcAuditCode", "qcAuditDesc"},
              new String[]{"ce01_trdg.inspectionNo", "ce01_trdg.inspectionNo",
                      "ce01_core.virDeptCode", "ce01_core.virDeptDesc", "ce01_core.proCode",
                      "ce01_core.proBDesc", "ce01_core.proDDesc", "ce01_trdg.qcStaff",
                      "ce01_trdg.qcStaffDesc", "ce01_trdg.qcApproved", "ce01_trdg.qcApprovedDesc",
                      "ce01_trdg.qcAudit", "ce01_trdg.qcAuditDesc"});
      reData.setColumnDesc("remqc", "qcId", "ce01_trdg.inspectionNo");
      reData.setColumnDesc("qct", new String[]{"qcId", "proCode", "unitCode"},
              new String[]{"ce01_trdg.inspectionNo", "ce01_core.proCode", "ce01_core.unitCode"});
      reData.setColumnDesc("qcsumt", new String[]{"qcId", "qcStandard", "sampleQty",
              "criticalQty", "majorQty", "minorQty", "othersQty"},
              new String[]{"ce01_trdg.inspectionNo", "ce01_trdg.qcStandard", "ce01_trdg.sampleQty",
                      "ce01_trdg.criticalDefect", "ce01_trdg.majorDefect", "ce01_trdg.minorDefect",
                      "ce01_trdg.othersDefect"});
      reData.setColumnDesc("qcdt", new String[]{"qcId", "qcTypeCode", "qcTypeDesc", "qcDefectId",
              "qcDefectCode", "qcDefectDesc", "qcDefectQty", "qcClass", "qcLevel"},
              new String[]{"ce01_trdg.inspectionNo", "ce01_trdg.qcType", "ce01_trdg.qcTypeDesc",
                      "ce01_trdg.defect", "ce01_trdg.defect", "ce01_trdg.qcDefectDesc",
                      "ce01_trdg.failQty", "ce01_trdg.qcClass", "ce01_trdg.qcLevel"});
      reData.setColumnDesc("qcmrb", new String[]{"qcId", "mrbCode", "mrbDesc", "cnDeptCode", "cnDeptDesc"},
              new String[]{"ce01_trdg.inspectionNo", "ce01_trdg.mrbCode", "ce01_trdg.mrbDesc",
                      "ce01_core.cnDept", "ce01_core.cnDeptDesc"});
      reData.setColumnDesc("staff", new String[]{"id", "code", "desc"},
              new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
  }

  @Override
  public void handleFieldRight(CawReportDataSet reData) {
      super.handleFieldRight(reData);
      // Each printed column lines up by index with a controlling field, and several columns share
      // one source, such as the three product columns under mainqc.proId.
      setFieldRight(reData, new String[]{"mainqc.virDeptCode", "mainqc.virDeptDesc", "mainqc.proCode",
              "mainqc.bDesc", "mainqc.dDesc", "mainqc.qcStaff", "mainqc.qcStaffDesc", "mainqc.qcApv",
              "mainqc.qcApvDesc", "mainqc.qcAudit", "mainqc.qcAuditDesc"},
              new String[]{"mainqc.virDeptId", "mainqc.virDeptId", "mainqc.proId", "mainqc.proId",
                      "mainqc.proId", "mainqc.qcStaff", "mainqc.qcStaff", "mainqc.qcApv", "mainqc.qcApv",
                      "mainqc.qcAudit", "mainqc.qcAudit"});
      setFieldRight(reData, new String[]{"qct.proCode", "qct.unitCode"},
              new String[]{"qct.proId", "qct.unitId"});
      // All four defect-count columns of the summary fall under qcdt.failQty, while qcStandard
      // falls under qcdt.qcPlanId.
      setFieldRight(reData, new String[]{"qcsumt.qcStandard", "qcsumt.sampleQty", "qcsumt.criticalQty",
              "qcsumt.majorQty", "qcsumt.minorQty", "qcsumt.othersQty"},
              new String[]{"qcdt.qcPlanId", "qcdt.sampleQty", "qcdt.failQty", "qcdt.failQty", "qcdt.failQty", "qcdt.failQty"});
      setFieldRight(reData, new String[]{"qcdt.qcTypeCode", "qcdt.qcTypeDesc", "qcdt.qcDefectId",
              "qcdt.qcDefectCode", "qcdt.qcDefectDesc", "qcdt.qcDefectQty"},
              new String[]{"qcdt.qcTypeId", "qcdt.qcTypeId", "qcdefectt.qcDefectId",
                      "qcdefectt.qcDefectId", "qcdefectt.qcDefectId", "qcdefectt.qty"});
      setFieldRight(reData, new String[]{"qcmrb.mrbCode", "qcmrb.mrbDesc"},
              new String[]{"qcmrb.mrbId", "qcmrb.mrbId"});
      // Whole lookup tables are governed by the mainqc or qct id that links them, so proco and pro
      // both follow qct.proId.
      setFieldRight(reData, "staff", "mainqc.staffId");
      setFieldRight(reData, "venacc", "mainqc.asnRefId");
      setFieldRight(reData, "dept", "mainqc.cnDeptId");
      setFieldRight(reData, "virdept", "mainqc.virDeptId");
      setFieldRight(reData, "pro", "qct.proId");
      setFieldRight(reData, "proco", "qct.proId");
  }

  @Override
  public CawReportDataSet genIdsData() {
      super.genIdsData();
      QcJrDto jrDto = (QcJrDto) this.getReportDto();
      // The main id string is escaped before being embedded as a quoted literal, so O'B\x is sent
      // as O''B\\x.
      String sql = "{CALL prtqc2('" + quoteLiteral(jrDto.getMainIdString()) + "')}";
      MacQuery query = new MacQuery();
      query.setQuery(sql);
      return fillAndAdjustData(query);
  }

  /**
   * Doubles every backslash and single quote so the value stays inside one SQL string literal. A
   * null value is returned as null.
   */
  private static String quoteLiteral(String value) {
      if (value == null) {
          return null;
      }
      return value.replace("\\", "\\\\").replace("'", "''");
  }

  // Adds source document code, date and (for exstk) location to each row
  protected void gen_source_info(CawReportSqlTable query, QcJrDto jrDto) {
      // Four new columns are added to every row before the loop fills them. Rows whose source type
      // has no flow item keep these columns unset.
      query.addField(new SqlTableField("sourceCode", String.class));
      query.addField(new SqlTableField("sourceTDate", Date.class));
      query.addField(new SqlTableField("locCode", String.class));
      query.addField(new SqlTableField("locDesc", String.class));
      String mydisplay = "";
      // Rows are 1-based, so the loop runs from 1 to size inclusive.
      for (int i = 1; i <= query.size(); i++) {
          String sourceType = query.getValueStr(i, "sourceType");
          long sourceId = query.getLong(i, "sourceId");
          long beId = query.getLong(i, "beId");
          BsFlowItem item = BsFlowUtil.getBsFlowItem("qc", sourceType);
          if (item != null) {
              String mess = item.getMess();
              String stSearch = item.getModuleLookupType();
              StLookupDto dto = StLookupLib.getDto(stSearch, sourceId);
              // The label is the resolved message text followed by the source's code in brackets,
              // so message text "Msg" with code "R01" gives "Msg (R01)".
              mydisplay = CawGlobal.getMess(mess) + " (" + dto.getCode() + ")";
              query.setString(i, "sourceCode", mydisplay);
              MacSearchLocal local = MacEJBLib.getMacSearchEJB();
              // Fetches the source document by the row's beId, lookup type and source id. Only its
              // first row supplies the date and, for exstk sources, the location code and
              // description.
              SqlTable sourceMain = local.searchData(beId, stSearch, sourceId);
              if (sourceMain != null && sourceMain.size() > 0) {
                  query.setValue(i, "sourceTDate", sourceMain.getValue(1, "tDate"));
                  if (sourceType.equals("exstk")) {
                      query.setValue(i, "locCode", sourceMain.getValue(1, "multiexstk.locId.loc.code"));
                      query.setValue(i, "locDesc", sourceMain.getValue(1, "multiexstk.locId.loc.desc"));
                  }
              } else {
                  // When no source document is found, the date is set to the empty time instead of
                  // being left unset.
                  query.setValue(i, "sourceTDate", DateLib.getEmptyTime());
              }
          }
      }
  }
}
