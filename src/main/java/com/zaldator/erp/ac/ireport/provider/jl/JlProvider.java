/*
 * Produces the print data for jl documents. genIdsData calls the prtjl procedure with the selected
 * main ids, and initReportStru names the result sets in order: maint, t, remt, then the lookup
 * tables. adjustData post-processes them: HTML fields, then gen_displaycode (which can merge t
 * lines and builds display text), handlerSortOrder (which can reorder t and rewrite the DTO's main
 * id list), localised account text, relations, a subreport of t lines under maint, and column
 * labels. handleFieldRight ties each printed column or lookup alias to the id field whose access
 * right controls it.
 */
package com.zaldator.erp.ac.ireport.provider.jl;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.group.CalcField;
import com.zaldator.core.share.data.group.GroupType;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.data.ireport.jl.JlJrDto;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JlProvider extends MacModuleProvider {

  /**
   * The alias order fixes each result set's position; cur, domcur and t_cur all map to the cur
   * table, and staff and t_staff both map to staff.
   */
  public void initReportStru(CawReportDataSet reData) {
    reData.setQuery(0);

    int i = -1;
    i = MacReportUtil.setAlias(reData, i, "maint", "maint");
    i = MacReportUtil.setAlias(reData, i, "t", "t");
    i = MacReportUtil.setAlias(reData, i, "remt", "remt");
    i = MacReportUtil.setAlias(reData, i, "cur", "cur");
    i = MacReportUtil.setAlias(reData, i, "domcur", "cur");
    i = MacReportUtil.setAlias(reData, i, "staff", "staff");
    i = MacReportUtil.setAlias(reData, i, "cus", "cus");
    i = MacReportUtil.setAlias(reData, i, "ven", "ven");
    i = MacReportUtil.setAlias(reData, i, "pro", "pro");
    i = MacReportUtil.setAlias(reData, i, "t_staff", "staff");
    i = MacReportUtil.setAlias(reData, i, "cnDept", "dept");
    i = MacReportUtil.setAlias(reData, i, "t_cur", "cur");
    i = MacReportUtil.setAlias(reData, i, "virDept", "virdept");
    i = MacReportUtil.setAlias(reData, i, "siguser", "user");
    i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
    i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
  }

  @Override
  public void adjustData(CawReportDataSet reData) {

    JlJrDto jrDto = (JlJrDto) this.getReportDto();

    handleHtmlField(reData, jrDto);

    // Runs before the relations and subreport are set, so any grouping and deleted t rows are
    // already in place when they are built.
    gen_displaycode(reData, jrDto);

    handlerSortOrder(reData);

    // Fills t.accDesc2 with the account description for the report language, looked up through the
    // chacc desc column; accDesc2 is the column labelled and right-checked below.
    handleI18nField(this.getReportDto().getLangCode(), reData.getSqlResult("t"), "accDesc2", "acci18nField", "chacc", "desc");

    // These maint relations name only jlId, while the ones with an "id" argument join a foreign
    // key to the lookup's id.
    reData.setRelationTo("maint", "jlId", "remt");
    reData.setRelationTo("maint", "curId", "id", "cur");
    reData.setRelationTo("maint", "jlId", "domcur");
    reData.setRelationTo("maint", "staffId", "id", "staff");
    reData.setRelationTo("maint", "jlId", "siguser");
    reData.setRelationTo("maint", "jlId", "apvuser");
    // Customers and vendors are matched on both id and AI type, so a line joins a party only under
    // its debtorType or creditorType.
    reData.setRelationTo("t", new String[] { "cusId", "debtorType" }, new String[] { "id", "AIType" }, "cus");
    reData.setRelationTo("t", new String[] { "venId", "creditorType" }, new String[] { "id", "AIType" }, "ven");
    reData.setRelationTo("t", "proId", "id", "pro");
    reData.setRelationTo("t", "staffId", "id", "t_staff");
    reData.setRelationTo("t", "cnDeptId", "id", "cnDept");
    reData.setRelationTo("t", "curId", "id", "t_cur");
    reData.setRelationTo("t", "virDeptId", "id", "virDept");
    reData.setRelationTo("t", "accId", "id", "chacc");

    // t lines are printed as a subreport of their maint row matched on jlId, carrying the listed
    // lookups with them.
    reData.assignSubReport("maint", "t", new String[] { "cus", "ven", "pro", "t_staff", "cnDept", "t_cur", "virDept", "chacc" },
        "jlId");

    // The two arrays pair up by position: each column gets the message key at the same index, and
    // code and jlId share the same jl number label.
    reData.setColumnDesc("maint", new String[] { "jlId", "code", "mon_period", "wee_period", "cnDeptCode", "cnDeptDesc", "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc" },
        new String[] { "ce01_ac.jlno", "ce01_ac.jlno", "ce01_core.monthlyAccPeriod", "ce01_core.weeklyAccPeriod", "ce01_core.cnDeptCode", "ce01_core.cnDeptDesc", "ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode",
            "ce01_core.virDeptDesc" });
    reData.setColumnDesc("t", new String[] { "jlId", "mon_period", "wee_period", "accCode", "accDesc2" },
        new String[] { "ce01_ac.jlno", "ce01_core.monthlyAccPeriod", "ce01_core.weeklyAccPeriod", "ce01_ac.accCode", "ce01_ac.accDesc" });

    reData.setColumnDesc("remt", "jlId", "ce01_ac.jlno");
    reData.setColumnDesc("staff", new String[] { "id", "code", "desc" }, new String[] { "ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc" });
    reData.setColumnDesc("cur", new String[] { "id", "code", "desc", "sym" },
        new String[] { "ce01_core.cur", "ce01_core.curCode", "ce01_core.curDesc", "ce01_core.curSym" });
    reData.setColumnDesc("domcur", new String[] { "id", "code", "desc", "sym" },
        new String[] { "ce01_core.domCur", "ce01_core.domCurCode", "ce01_core.domCurDesc", "ce01_core.domCurSym" });
    reData.setColumnDesc("cus", new String[] { "id", "code", "desc" }, new String[] { "ce01_core.cus", "ce01_core.cusCode", "ce01_core.cusDesc" });
    reData.setColumnDesc("ven", new String[] { "id", "code", "desc" }, new String[] { "ce01_core.ven", "ce01_core.venCode", "ce01_core.venDesc" });
    reData.setColumnDesc("pro", new String[] { "id", "code", "desc" }, new String[] { "ce01_core.pro", "ce01_core.proCode", "ce01_core.proDesc" });
    reData.setColumnDesc("cnDept", new String[] { "id", "code", "desc" }, new String[] { "ce01_core.cnDept", "ce01_core.cnDeptCode", "ce01_core.cnDeptDesc" });
    reData.setColumnDesc("t_staff", new String[] { "id", "code", "desc" }, new String[] { "ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc" });
    reData.setColumnDesc("t_cur", new String[] { "id", "code", "desc", "sym" },
        new String[] { "ce01_core.cur", "ce01_core.curCode", "ce01_core.curDesc", "ce01_core.curSym" });
    reData.setColumnDesc("virDept", new String[] { "id", "code", "desc" },
        new String[] { "ce01_core.virDept", "ce01_core.virDeptCode", "ce01_core.virDeptDesc" });
  }

  @Override
  public void handleFieldRight(CawReportDataSet reData) {
    super.handleFieldRight(reData);
    // Columns and controlling id fields pair up by position; a code and its description share one
    // id, so both are governed by the same right.
    setFieldRight(reData,
        new String[] { "maint.mon_period", "maint.wee_period", "maint.cnDeptCode", "maint.cnDeptDesc",
            "maint.doctypeCode", "maint.doctypeDesc", "maint.virDeptCode", "maint.virDeptDesc" },
        new String[] { "maint.monthlyPeriodId", "maint.weeklyPeriodId", "maint.cnDeptId", "maint.cnDeptId",
            "maint.doctypeId", "maint.doctypeId", "maint.virDeptId", "maint.virDeptId" });

    setFieldRight(reData, new String[] { "t.mon_period", "t.wee_period", "t.accCode", "t.accDesc2" }, new String[] { "t.monthlyPeriodId", "t.weeklyPeriodId", "t.accId", "t.accId" });
    // For a lookup alias, the whole table is governed by the maint or t field that points to it.
    setFieldRight(reData, "staff", "maint.staffId");
    setFieldRight(reData, "cur", "maint.curId");
    setFieldRight(reData, "domcur", "maint.curId");
    setFieldRight(reData, "cus", "t.cusId");
    setFieldRight(reData, "ven", "t.venId");
    setFieldRight(reData, "pro", "t.proId");
    setFieldRight(reData, "t_staff", "t.staffId");
    setFieldRight(reData, "cnDept", "t.cnDeptId");
    setFieldRight(reData, "t_cur", "t.curId");
    setFieldRight(reData, "virDept", "t.virDeptId");

  }

  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();

    JlJrDto jrDto = (JlJrDto) this.getReportDto();
    // Only the main id string is passed; the procedure returns every result set named in
    // initReportStru.
    String sql = "{CALL prtjl('" + jrDto.getMainIdString() + "')}";
    MacQuery query = new MacQuery();

    query.setQuery(sql);
    return fillAndAdjustData(query);
  }

  /**
   * When prtGroup is set, t lines sharing jlId, tDate, c_d, accId, curId and rate are merged into
   * the first such line, with amt and domAmt summed. Each remaining line then gets displayCode
   * (account description, particular and a differing line date), AIDisplayCode (descriptions of
   * the selected AI fields), and one AI<n>Code column per AI code.
   */
  protected void gen_displaycode(CawReportDataSet reData, JlJrDto jrDto) {
    CawReportSqlTable query = reData.getSqlResult("t");
    // Only the text format "richText" counts as styled, and it changes how br2nl converts the
    // account description.
    boolean styledText = "richText".equals(jrDto.getPrtTextFormat());

    if (jrDto.isPrtGroup()) {
      final String[] groupFields = { "jlId", "tDate", "c_d", "accId", "curId", "rate" };
      List<CalcField> calcFields = new ArrayList<>();
      CalcField cf = new CalcField();
      cf.setCalcField("amt");
      cf.setFieldName("amt");
      cf.setCalcType(GroupType.SUM);
      cf.setFieldType(SqlClassType.Num);
      calcFields.add(cf);
      cf = new CalcField();
      cf.setCalcField("domAmt");
      cf.setFieldName("domAmt");
      cf.setCalcType(GroupType.SUM);
      cf.setFieldType(SqlClassType.Num);
      calcFields.add(cf);
      // Produces one row per distinct key with amt and domAmt summed, for example two lines of 10
      // and 15 with the same key give a single total row of 25.
      SqlTable subTable = SqlTableLib.group(query, Arrays.asList(groupFields), calcFields);

      // Indexes the grouped rows by the same key string used to look them up, so seek on a t row
      // finds its group total.
      TableStaticIndexAdapter subTableIndex = new TableStaticIndexAdapter(subTable) {
        @Override
        public String getIndexKey() {
          return MacUtil.getKeyStr(this.src, this.srcRow, groupFields);
        }
      };
      subTableIndex.action();

      /**
       * Marks rows merged into an earlier grouped row, for deletion
       */
      query.addField(new SqlTableField("flag", boolean.class));

      for (int i = 1; i <= query.size(); i++) {

        if (!query.getBoolean(i, "flag")) {

          // A result above 0 is the matching grouped row; otherwise the line is left unchanged.
          int myIndex = subTableIndex.seek(MacUtil.getKeyStr(query, i, groupFields));
          if (myIndex > 0) {
            query.setValue(i, "amt", subTable.getValue(myIndex, "amt"));
            query.setValue(i, "domAmt", subTable.getValue(myIndex, "domAmt"));

            String keystr = MacUtil.getKeyStr(query, i, groupFields);

            // The scan stops at the first row with another jlId, so duplicates are found only when
            // a jlId's rows are contiguous in t.
            for (int j = i + 1; j <= query.size() && ((query.getLong(i, "jlId") == query.getLong(j, "jlId"))); j++) {

              if (keystr.equals(MacUtil.getKeyStr(query, j, groupFields)))
                query.setValue(j, "flag", true);
            }

          }
        }
      }

      // Deletion runs from the last row backwards, so removing a row does not shift the rows still
      // to be checked.
      for (int i = query.size(); i > 0; i--) {
        if (query.getBoolean(i, "flag"))
          query.deleteRow(i);
      }

      query.deleteField("flag");
    }

    query.addField(new SqlTableField("displayCode", String.class));
    query.addField(new SqlTableField("AIDisplayCode", String.class));

    for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++)
      query.addField(new SqlTableField("AI" + j + "Code", String.class));

    // Maps each jlId to its header tDate, so a line prints its own date only when it differs from
    // its header date.
    Map<Long, Date> dateMap = new HashMap<Long, Date>();
    CawReportSqlTable main = reData.getSqlResult("maint");

    for (int i = 1; i <= main.size(); i++)
      dateMap.put(main.getLong(i, "jlId"), (Date) main.getValue(i, "tDate"));

    // The column metadata of table "t" supplies each AI setting key's lookup type (the default
    // pattern) and its message.
    DdTable mdTable = CawGlobal.getDDTable("t");
    String mydisplay = "";
    String mytemp = "";
    for (int i = 1; i <= query.size(); i++) {
      mydisplay = "";
      // Parts are joined with newlines, for example "Cash", "Petty float" and a different line
      // date give "Cash\nPetty float\n" followed by the date text.
      if (jrDto.isPrtBDesc()) {
        mytemp = query.getString(i, "accDesc");
        if (!mytemp.isEmpty())
          mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
      }

      // The particular text is left out when text is printed as HTML.
      if (jrDto.isPrtTDesc() && !jrDto.isPrtTextHtml()) {
        mytemp = query.getString(i, "particular");
        if (!mytemp.isEmpty())
          mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "\n") + mytemp;
      }

      Date date = dateMap.get(query.getLong(i, "jlId"));
      Date tDate = (Date) query.getValue(i, "tDate");
      if (!date.equals(tDate))
        mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "\n") + DateLib.dateToString(tDate);

      query.setString(i, "displayCode", mydisplay);
      // mydisplay is reset and reused to build AIDisplayCode.
      mydisplay = "";

      if (jrDto.isPrtAI()) {
        String key, mess;
        long id;
        // Setting keys that do not start with "AI" are t column names resolved through a lookup;
        // AI code keys are handled in the loop below.
        for (int k = 0; k < jrDto.getPrtAISetting().size(); k++) {

          key = jrDto.getPrtAISetting().get(k);

          if (!key.startsWith("AI")) {

            id = query.getLong(i, key);
            DdColumn col = mdTable.getColumn().get(key);
            String stType = col.getDefPattern();
            mess = col.getMess();

            // For cusId and venId, a non-empty debtorType or creditorType replaces the column's
            // default lookup type with that AI type's lookup.
            if (key.equals("cusId")) {
              String AIType1 = query.getString(i, "debtorType");

              if (!StringLib.isEmpty(AIType1))
                stType = AITypeUtil.getAIType(AIType1).getLookupType();
            }

            if (key.equals("venId")) {
              String AIType1 = query.getString(i, "creditorType");

              if (!StringLib.isEmpty(AIType1))
                stType = AITypeUtil.getAIType(AIType1).getLookupType();
            }

            StLookupDto dto = StLookupLib.getDto(stType, id);
            if (dto != null && !StringLib.isEmpty(dto.getDesc()))
              mydisplay = mydisplay + gen_displayMessData(mydisplay, mess, dto.getDesc());

          }
        }
      }

      // Every AI code found by lookup stores its code in AI<n>Code; its description is added to
      // the display only when AI printing is on and "AI<n>" is among the settings.
      for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
        long id = query.getLong(i, "AI" + j);
        StLookupDto dto = StLookupLib.getDto("aiCode" + j, id);
        if (dto != null) {
          query.setValue(i, "AI" + j + "Code", dto.getCode());

          if (jrDto.isPrtAI() && !StringLib.isEmpty(dto.getDesc()) && jrDto.getPrtAISetting().contains("AI" + j))
            mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_core.AI" + j, dto.getDesc());
        }
      }

      query.setString(i, "AIDisplayCode", mydisplay);

    }
  }

  /**
   * Only the "sortByJlNo" batch sort reorders t, by jlCode with the order flag set to true. It
   * then rebuilds the DTO's "main" id list in place from t's hId values in the new order, keeping
   * each id once at its first position. Other sort values leave t and the list untouched before
   * the inherited sort runs.
   */
  @Override
  public void handlerSortOrder(CawReportDataSet reData) {

    JlJrDto jrDto = (JlJrDto) this.getReportDto();
    SqlTable myTable = reData.getSqlResult("t");
    boolean resort = false;
    String[] fieldList = new String[1];
    Boolean[] orderList = new Boolean[1];

    // getBatchPrtSort must not be null here, because equals is called on its result.
    if (jrDto.getBatchPrtSort().equals("sortByJlNo")) {
      fieldList[0] = "jlCode";
      orderList[0] = true;
      resort = true;
    }
    if (resort) {
      MacSqlTableLib.changeOrder(myTable, fieldList, orderList);

      List<Long> idList = (List<Long>) jrDto.getIdListMap().get("main");
      if (myTable != null && myTable.size() > 0) {
        idList.clear();
        // Iterating the table yields row numbers, which are used to read hId.
        for (int i : myTable) {
          long id = myTable.getLong(i, "hId");
          if (!idList.contains(id)) {
            idList.add(id);
          }
        }
      }

    }

    super.handlerSortOrder(reData);
  }
}
