/*
 * Produces the credit note print data. genIdsData calls prtcrn with the quoted main ID string, and
 * fillAndAdjustData passes the tables to adjustData. adjustData fills derived fields such as
 * currency wording, HTML fields, a combined displayCode and contact tel/fax. It then links the
 * header table "mainaptran" to its lookup tables and detail sub-reports. handleFieldRight ties
 * each printed field to the ID field that controls whether it may be shown.
 */
package com.zaldator.erp.ac.ireport.provider.crn;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.ac.share.data.ireport.crn.CrnJrDto;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.util.MacReportUtil;

public class CrnProvider extends MacModuleProvider {

  public void initReportStru(CawReportDataSet reData) {
    reData.setQuery(0);
    int i = -1;
    i = MacReportUtil.setAlias(reData, i, "mainaptran", "mainaptran");
    i = MacReportUtil.setAlias(reData, i, "aptrant", "aptrant");
    i = MacReportUtil.setAlias(reData, i, "aptranhp", "aptranhp");
    i = MacReportUtil.setAlias(reData, i, "remaptran", "remaptran");
    i = MacReportUtil.setAlias(reData, i, "ven", "ven");
    i = MacReportUtil.setAlias(reData, i, "cur", "cur");
    // "domcur" reuses the "cur" source, and "siguser" and "apvuser" both reuse "user", so one
    // source backs two aliases.
    i = MacReportUtil.setAlias(reData, i, "domcur", "cur");
    i = MacReportUtil.setAlias(reData, i, "staff", "staff");
    i = MacReportUtil.setAlias(reData, i, "siguser", "user");
    i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
    i = MacReportUtil.setAlias(reData, i, "dept", "dept");
    i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
    i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
    i = MacReportUtil.setAlias(reData, i, "aptrandepo", "aptrandepo");
  }

  @Override
  public void adjustData(CawReportDataSet reData) {
    // Derived fields are filled before relations are set, so displayCode and the tel/fax fields
    // already exist when the tables are linked.
    super.adjustData(reData);
    CrnJrDto jrDto = (CrnJrDto) getReportDto();
    handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());
    handleHtmlField(reData, jrDto);
    gen_displaycode(reData.getSqlResult("aptrant"), jrDto);
    gen_displayTelFax2(reData.getSqlResult("mainaptran"), reData.getSqlResult("ven"), jrDto.getLangCode());

    // A single field name links on that same column in both tables. A pair such as "curId", "id"
    // links the header column to a differently named lookup column.
    reData.setRelationTo("mainaptran", "apTranId", "remaptran");
    reData.setRelationTo("mainaptran", new String[]{"AIType", "AIId"}, new String[]{"AIType", "AIId"}, "ven");
    reData.setRelationTo("mainaptran", "curId", "id", "cur");
    reData.setRelationTo("mainaptran", "apTranId", "domcur");
    reData.setRelationTo("mainaptran", "staffId", "id", "staff");
    reData.setRelationTo("mainaptran", "apTranId", "siguser");
    reData.setRelationTo("mainaptran", "apTranId", "apvuser");
    reData.setRelationTo("mainaptran", "cnDeptId", "id", "dept");
    reData.setRelationTo("mainaptran", "virDeptId", "id", "virdept");
    reData.setRelationTo("aptrant", "accId", "id", "chacc");

    // Only the line-item sub-report carries "chacc" along, matching the aptrant-to-chacc relation
    // set above.
    reData.assignSubReport("mainaptran", "aptrant", new String[]{"chacc"}, "apTranId");
    reData.assignSubReport("mainaptran", "aptranhp", null, "apTranId");
    reData.assignSubReport("mainaptran", "aptrandepo", null, "apTranId");

    reData.setColumnDesc("mainaptran",
        new String[]{"apTranId", "code", "man", "email", "telCountry", "telArea", "tel", "faxCountry", "faxArea", "fax", "jlTypeCode", "jlTypeDesc", "virDeptCode", "virDeptDesc"},
        new String[]{"ce01_trdg.sinno", "ce01_trdg.sinno", "ce01_core.contactPerson", "ce01_core.manEmail", "ce01_core.manTelCountry", "ce01_core.manTelArea", "ce01_core.manTel", "ce01_core.manFaxCountry", "ce01_core.manFaxArea", "ce01_core.manFax", "ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
    reData.setColumnDesc("aptrant", "apTranId", "ce01_trdg.sinno");
    reData.setColumnDesc("aptranhp", "apTranId", "ce01_trdg.sinno");
    reData.setColumnDesc("remaptran", "apTranId", "ce01_trdg.sinno");
    reData.setColumnDesc("staff", new String[]{"id", "code", "desc"}, new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
    reData.setColumnDesc("domcur", new String[]{"id", "code", "desc"}, new String[]{"ce01_core.domCur", "ce01_core.domCurCode", "ce01_core.domCurDesc"});
    reData.setColumnDesc("ven", new String[]{"id", "code"}, new String[]{"ce01_core.ven", "ce01_core.ven"});
  }

  @Override
  public void handleFieldRight(CawReportDataSet reData) {
    super.handleFieldRight(reData);
    // The two arrays are parallel, with 13 entries each. For example, the eight contact fields
    // from man to fax all depend on manId.
    setFieldRight(reData, new String[]{"mainaptran.man", "mainaptran.email", "mainaptran.telCountry", "mainaptran.telArea", "mainaptran.tel", "mainaptran.faxCountry", "mainaptran.faxArea", "mainaptran.fax", "mainaptran.AICode",
        "mainaptran.jlTypeCode", "mainaptran.jlTypeDesc", "mainaptran.virDeptCode", "mainaptran.virDeptDesc"}, new String[]{"mainaptran.manId", "mainaptran.manId", "mainaptran.manId", "mainaptran.manId", "mainaptran.manId", "mainaptran.manId", "mainaptran.manId", "mainaptran.manId", "mainaptran.AIId",
        "mainaptran.jlTypeId", "mainaptran.jlTypeId", "mainaptran.virDeptId", "mainaptran.virDeptId"});
    setFieldRight(reData, "staff", "mainaptran.staffId");
    setFieldRight(reData, "ven", "mainaptran.AIId");
    setFieldRight(reData, "cur", "mainaptran.curId");
    setFieldRight(reData, "domcur", "mainaptran.curId");
    setFieldRight(reData, "dept", "mainaptran.cnDeptId");
    setFieldRight(reData, "virdept", "mainaptran.virDeptId");
    setFieldRight(reData, "chacc", "aptrant.accId");
    // displayCode is tied to the three source fields it is built from.
    setFieldRight(reData, "aptrant.displayCode", new String[]{"aptrant.sorCode", "aptrant.refCode", "aptrant.cuspono"}, new boolean[]{true, true, true});
  }

  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();
    CrnJrDto jrDto = (CrnJrDto)getReportDto();
    // The ID string is escaped by quoteLiteral because it is placed inside a single-quoted
    // procedure argument.
    String sql = "{CALL prtcrn('" + quoteLiteral(jrDto.getMainIdString()) + "')}";
    MacQuery query = new MacQuery();
    query.setQuery(sql);
    return fillAndAdjustData(query);
  }

  /**
   * Doubles backslashes and single quotes. For example, a'b\c becomes a''b\\c. A null value
   * becomes the text null, which the caller then wraps in quotes.
   */
  private static String quoteLiteral(String value) {
    if (value == null) {
      return "null";
    }
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * Adds displayCode and fills it for each row by joining the formatted non-empty values of
   * sorCode, refCode and cuspono, in that order.
   */
  protected void gen_displaycode(CawReportSqlTable query, CrnJrDto jrDto) {
    query.addField(new SqlTableField("displayCode", String.class));
    
    // combine order no., vendor ref. code and customer PO no. into one display field
    String mydisplay = "";
    String mytemp = "";
    // Rows are read with indexes from 1 to size.
    for(int i=1;i<=query.size();i++){
      mydisplay = "";

      mytemp = query.getString(i, "sorCode");
      if(!mytemp.isEmpty())
        mydisplay = mydisplay + gen_displayMessData(mydisplay,"ce01_core.orderNo", mytemp);
      
      mytemp = query.getString(i, "refCode");
      if(!mytemp.isEmpty())
        mydisplay = mydisplay + gen_displayMessData(mydisplay,"ce01_trdg.venRefCode", mytemp);
      mytemp = query.getString(i, "cuspono");
      if(!mytemp.isEmpty())
        mydisplay = mydisplay + gen_displayMessData(mydisplay,"ce01_trdg.cuspono", mytemp);

      query.setString(i, "displayCode", mydisplay);
    }    
  }  
}
