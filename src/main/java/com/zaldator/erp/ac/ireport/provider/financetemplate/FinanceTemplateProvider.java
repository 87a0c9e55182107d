/*
 * Builds the print data for a finance template report whose main and footer tables are taken from
 * the module named in the report DTO. genIdsData passes the main ids, the module name and an XML
 * list of the two table names to the prtfinancetemplate procedure and hands the query to the
 * inherited fillAndAdjustData. initReportStru names the result sets in a fixed order, and
 * adjustData then adds currency i18n and HTML fields, a net amount on each main row, relations to
 * lookup tables, and the footer as a subreport keyed on udfId. When the DTO is another type or no
 * module is found, initReportStru registers no aliases and getTableName returns null.
 */
package com.zaldator.erp.ac.ireport.provider.financetemplate;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.data.ireport.financetemplate.FinanceTemplateJrDto;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.HashMap;
import java.util.Map;

public class FinanceTemplateProvider extends MacModuleProvider {

  /**
   * Looks the module up again on every call from the DTO's module name, and gives null when the
   * DTO is not a FinanceTemplateJrDto.
   */
  private Module getModule() {
    Module module = null;

    if(getReportDto() instanceof FinanceTemplateJrDto) {
      FinanceTemplateJrDto moduleReportDto = (FinanceTemplateJrDto) getReportDto();
      String moduleName = moduleReportDto.getModuleName();
      module = CawGlobal.getModule(moduleName);
    }

    return module;
  }

  public void initReportStru(CawReportDataSet reData) {
    // Selects query 0 before any alias is set; with no module the method stops right after this
    // line.
    reData.setQuery(0);

    Module module = this.getModule();
    if (module == null)
      return;

    String mainName = module.getMainTable();
    // The footer table name is read from the module parameter "mainFooter"; getTableName reads the
    // same two names, so both places must stay in step.
    String tName = ConvertLib.toString(module.getParam().get("mainFooter"));

    // Each setAlias call receives the index returned by the previous call, starting from -1, so
    // the order of these lines fixes each alias's position.
    int i = -1;
    i = MacReportUtil.setAlias(reData, i, "main", mainName);
    i = MacReportUtil.setAlias(reData, i, "t", tName);
    i = MacReportUtil.setAlias(reData, i, "cur", "cur");
    i = MacReportUtil.setAlias(reData, i, "dept", "dept");
    i = MacReportUtil.setAlias(reData, i, "staff", "staff");
    i = MacReportUtil.setAlias(reData, i, "doctype", "doctype");
    i = MacReportUtil.setAlias(reData, i, "virDept", "virdept");
    i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
    // siguser and apvuser are both aliases of the user table.
    i = MacReportUtil.setAlias(reData, i, "siguser", "user");
    i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
  }

  @Override
  public void adjustData(CawReportDataSet reData) {
    super.adjustData(reData);

    // Unlike getModule, this cast does not check the type, so a DTO of another type throws
    // ClassCastException here.
    FinanceTemplateJrDto jrDto = (FinanceTemplateJrDto) this.getReportDto();
    handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());
    handleHtmlField(reData, jrDto);

    // add field
    gen_ttlAmt(jrDto, reData.getSqlResult("main"), reData.getSqlResult("t"));

    // Each main foreign key column is joined to the id of its lookup alias; the udfId relations
    // below name only the main key.
    reData.setRelationTo("main", "curId", "id", "cur");
    reData.setRelationTo("main", "cnDeptId", "id", "dept");
    reData.setRelationTo("main", "staffId", "id", "staff");
    reData.setRelationTo("main", "doctypeId", "id", "doctype");
    reData.setRelationTo("main", "virDeptId", "id", "virDept");
    reData.setRelationTo("main", "udfId", "siguser");
    reData.setRelationTo("main", "udfId", "apvuser");
    reData.setRelationTo("t", "accId", "id", "chacc");
    // Footer rows become a subreport of each main row matched on udfId, and they carry the chacc
    // account lookup with them.
    reData.assignSubReport("main", "t", new String[] { "chacc" }, "udfId");
  }

  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();

    // main and sub table names
    SqlTable tableName = getTableName();
    // Serialises the two rows as XML with the tableType and tableName columns, which tells the
    // procedure which physical tables stand behind "main" and "t".
    String tableNameStr = MacXMLUtil.buildXmlString(tableName, new String[] { "tableType", "tableName" });

    FinanceTemplateJrDto jrDto = (FinanceTemplateJrDto) this.getReportDto();
    // The ids, module name and XML are embedded as single-quoted literals in the CALL text.
    String sql = "{CALL prtfinancetemplate('" + jrDto.getMainIdString() + "', '" + jrDto.getModuleName() + "', '" + tableNameStr + "')}";
    MacQuery query = new MacQuery();

    query.setQuery(sql);
    return fillAndAdjustData(query);
  }

  /**
   * Returns a two-row table, "main" mapped to the module's main table and "t" mapped to its
   * "mainFooter" table, or null when no module resolves.
   */
  private SqlTable getTableName() {

    Module module = this.getModule();
    if (module == null)
      return null;

    String mainName = module.getMainTable();
    String tName = ConvertLib.toString(module.getParam().get("mainFooter"));
    SqlTable tableName = new SqlTable();

    tableName.addField(new SqlTableField("tableType", String.class));
    tableName.addField(new SqlTableField("tableName", String.class));

    int rec = tableName.addRow();
    tableName.setValue(rec, "tableType", "main");
    tableName.setValue(rec, "tableName", mainName);

    rec = tableName.addRow();
    tableName.setValue(rec, "tableType", "t");
    tableName.setValue(rec, "tableName", tName);

    return tableName;
  }

  /**
   * Sums footer amounts per udfId into charges (c_d of -1) and discounts (any other c_d), skipping
   * rows whose accId is 0. It then writes charge minus discount into main.amt. Each amount is
   * rounded to the business entity's amount decimals before it is added. Example with 2 decimals
   * for udfId 7: a c_d -1 row of 100.004 and a c_d 1 row of 20 give 100.00 - 20.00 = 80.00.
   */
  protected void gen_ttlAmt(FinanceTemplateJrDto jrDto, CawReportSqlTable main, CawReportSqlTable t) {
    long beId = jrDto.getBeId();
    Map<Long, Double> ttlChargeMap = new HashMap<>();
    Map<Long, Double> ttlDiscountMap = new HashMap<>();
    // Report tables are 1-based, so rows run from 1 to size().
    for (int i = 1; i <= t.size(); i++) {
      long udfId = t.getLong(i, "udfId");
      if (t.getLong(i, "accId") != 0) {
        if (t.getInteger(i, "c_d") == -1) {
          double ttlCharge = 0;
          if (ttlChargeMap.containsKey(udfId))
            ttlCharge = ConvertLib.toDouble(ttlChargeMap.get(udfId));
          ttlCharge = ttlCharge + MathLib.round(t.getDouble(i, "amt"), MacUtil.getAmtDecimal(beId));
          ttlChargeMap.put(udfId, ttlCharge);
        } else {
          double ttlDiscount = 0;
          if (ttlDiscountMap.containsKey(udfId))
            ttlDiscount = ConvertLib.toDouble(ttlDiscountMap.get(udfId));
          ttlDiscount = ttlDiscount + MathLib.round(t.getDouble(i, "amt"), MacUtil.getAmtDecimal(beId));
          ttlDiscountMap.put(udfId, ttlDiscount);
        }
      }
    }

    boolean needAddAmt = false;

    // amt is filled only when this method had to create the column; if main already has amt, its
    // values are left as they are.
    if (!main.isFieldExist("amt")) {
      main.addField(new SqlTableField("amt", Double.class));
      needAddAmt = true;
    }
    // A main row with no matching footer rows gets 0 - 0 = 0.
    for (int i = 1; i <= main.size(); i++) {
      long udfId = main.getLong(i, "udfId");
      double ttlCharge = 0;
      if (ttlChargeMap.containsKey(udfId))
        ttlCharge = ConvertLib.toDouble(ttlChargeMap.get(udfId));

      double ttlDiscount = 0;
      if (ttlDiscountMap.containsKey(udfId))
        ttlDiscount = ConvertLib.toDouble(ttlDiscountMap.get(udfId));

      if (needAddAmt)
        main.setValue(i, "amt", MathLib.round(ttlCharge - ttlDiscount, MacUtil.getAmtDecimal(beId)));

    }
  }

}
