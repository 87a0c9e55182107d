/*
 * Builds the data set for printing external journals: a header table extmaint, its line table extt
 * and the lookup tables joined to them. genIdsData loads the rows through the prtextjl stored
 * procedure. adjustData then reshapes them: it optionally merges lines, builds display text per
 * line, optionally reorders, and then declares the links between tables, the line subreport and
 * the column labels. initReportStru declares the aliases that those links and labels refer to, and
 * handleFieldRight ties each displayed column to the id field that governs access to it. All
 * options are read from the ExtJlJrDto held as the report dto.
 */
package com.zaldator.erp.ac.ireport.provider.extjl;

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
import com.zaldator.erp.ac.share.data.ireport.extjl.ExtJlJrDto;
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

public class ExtJlProvider extends MacModuleProvider {
    /**
     * Registers each alias over its base table. Some aliases share one table (domcur and t_cur
     * over cur, t_staff over staff, siguser and apvuser over user), so the header and the lines
     * can each join their own copy. The index starts at -1, and each call's returned value is
     * passed into the next call.
     */
    public void initReportStru(final CawReportDataSet reData) {
        reData.setQuery(0);
        int i = -1;
        i = MacReportUtil.setAlias(reData, i, "extmaint", "extmaint");
        i = MacReportUtil.setAlias(reData, i, "extt", "extt");
        i = MacReportUtil.setAlias(reData, i, "remextt", "remextt");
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
    public void adjustData(final CawReportDataSet reData) {
        // The cast assumes the report dto is an ExtJlJrDto. Merging and display codes run before
        // the sort, so the sort and the rebuilt id list only see lines that survived merging; all
        // three run before any relation is declared.
        final ExtJlJrDto jrDto = (ExtJlJrDto) this.getReportDto();
        this.handleHtmlField(reData, jrDto);
        gen_displaycode(reData, jrDto);
        handlerSortOrder(reData);
        // The three-argument form names only jlId. The four-argument form joins the named field to
        // the target's id column.
        reData.setRelationTo("extmaint", "jlId", "remextt");
        reData.setRelationTo("extmaint", "curId", "id", "cur");
        reData.setRelationTo("extmaint", "jlId", "domcur");
        reData.setRelationTo("extmaint", "staffId", "id", "staff");
        reData.setRelationTo("extmaint", "jlId", "siguser");
        reData.setRelationTo("extmaint", "jlId", "apvuser");
        // Customers and vendors match on two columns. A line links to a cus or ven row only when
        // both its id and its debtorType or creditorType equal that row's id and AIType.
        reData.setRelationTo("extt", new String[]{"cusId", "debtorType"}, new String[]{"id", "AIType"}, "cus");
        reData.setRelationTo("extt", new String[]{"venId", "creditorType"}, new String[]{"id", "AIType"}, "ven");
        reData.setRelationTo("extt", "proId", "id", "pro");
        reData.setRelationTo("extt", "staffId", "id", "t_staff");
        reData.setRelationTo("extt", "cnDeptId", "id", "cnDept");
        reData.setRelationTo("extt", "curId", "id", "t_cur");
        reData.setRelationTo("extt", "virDeptId", "id", "virDept");
        reData.setRelationTo("extt", "accId", "id", "chacc");
        //set SubReport
        reData.assignSubReport("extmaint", "extt",
                new String[]{"cus", "ven", "pro", "t_staff", "cnDept", "t_cur", "virDept", "chacc"}, "jlId");
        //Set desc.
        reData.setColumnDesc("extmaint",
                new String[]{"jlId", "code", "mon_period", "wee_period", "cnDeptCode", "cnDeptDesc", "doctypeCode",
                        "doctypeDesc", "virDeptCode", "virDeptDesc",},
                new String[]{"ce01_ac.jlno", "ce01_ac.jlno", "ce01_core.monthlyAccPeriod",
                        "ce01_core.weeklyAccPeriod", "ce01_core.cnDeptCode", "ce01_core.cnDeptDesc",
                        "ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode",
                        "ce01_core.virDeptDesc",});
        reData.setColumnDesc("extt", new String[]{"jlId", "mon_period", "wee_period", "accCode", "accDesc2",},
                new String[]{"ce01_ac.jlno", "ce01_core.monthlyAccPeriod", "ce01_core.weeklyAccPeriod",
                        "ce01_ac.accCode", "ce01_ac.accDesc",});
        reData.setColumnDesc("remextt", "jlId", "ce01_ac.jlno");
        reData.setColumnDesc("staff", new String[]{"id", "code", "desc",},
                new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc",});
        reData.setColumnDesc("cur", new String[]{"id", "code", "desc", "sym",},
                new String[]{"ce01_core.cur", "ce01_core.curCode", "ce01_core.curDesc", "ce01_core.curSym",});
        // domcur gets its own domestic-currency labels even though it is an alias over the same
        // table as cur.
        reData.setColumnDesc("domcur", new String[]{"id", "code", "desc", "sym",},
                new String[]{"ce01_core.domCur", "ce01_core.domCurCode", "ce01_core.domCurDesc",
                        "ce01_core.domCurSym",});
        reData.setColumnDesc("cus", new String[]{"id", "code", "desc",},
                new String[]{"ce01_core.cus", "ce01_core.cusCode", "ce01_core.cusDesc",});
        reData.setColumnDesc("ven", new String[]{"id", "code", "desc",},
                new String[]{"ce01_core.ven", "ce01_core.venCode", "ce01_core.venDesc",});
        reData.setColumnDesc("pro", new String[]{"id", "code", "desc",},
                new String[]{"ce01_core.pro", "ce01_core.proCode", "ce01_core.proDesc",});
        reData.setColumnDesc("cnDept", new String[]{"id", "code", "desc",},
                new String[]{"ce01_core.cnDept", "ce01_core.cnDeptCode", "ce01_core.cnDeptDesc",});
        reData.setColumnDesc("t_staff", new String[]{"id", "code", "desc",},
                new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc",});
        reData.setColumnDesc("t_cur", new String[]{"id", "code", "desc", "sym",},
                new String[]{"ce01_core.cur", "ce01_core.curCode", "ce01_core.curDesc", "ce01_core.curSym",});
        reData.setColumnDesc("virDept", new String[]{"id", "code", "desc",},
                new String[]{"ce01_core.virDept", "ce01_core.virDeptCode", "ce01_core.virDeptDesc",});
    }

    @Override
    public void handleFieldRight(final CawReportDataSet reData) {
        super.handleFieldRight(reData);
        // Each display column is governed by the id field it comes from, so a code and its
        // description share one right field; for example, extmaint.cnDeptCode and
        // extmaint.cnDeptDesc both follow extmaint.cnDeptId.
        this.setFieldRight(reData, new String[]{"extmaint.mon_period", "extmaint.wee_period", "extmaint.cnDeptCode",
                        "extmaint.cnDeptDesc", "extmaint.doctypeCode", "extmaint.doctypeDesc", "extmaint.virDeptCode",
                        "extmaint.virDeptDesc",},
                new String[]{"extmaint.monthlyPeriodId", "extmaint.weeklyPeriodId", "extmaint.cnDeptId",
                        "extmaint.cnDeptId", "extmaint.doctypeId", "extmaint.doctypeId", "extmaint.virDeptId",
                        "extmaint.virDeptId",});
        this.setFieldRight(reData, new String[]{"extt.mon_period", "extt.wee_period", "extt.accCode", "extt.accDesc2",},
                new String[]{"extt.monthlyPeriodId", "extt.weeklyPeriodId", "extt.accId", "extt.accId",});
        // Whole lookup aliases follow the foreign key that joins them. domcur follows
        // extmaint.curId, the same field as cur.
        this.setFieldRight(reData, "staff", "extmaint.staffId");
        this.setFieldRight(reData, "cur", "extmaint.curId");
        this.setFieldRight(reData, "domcur", "extmaint.curId");
        this.setFieldRight(reData, "cus", "extt.cusId");
        this.setFieldRight(reData, "ven", "extt.venId");
        this.setFieldRight(reData, "pro", "extt.proId");
        this.setFieldRight(reData, "t_staff", "extt.staffId");
        this.setFieldRight(reData, "cnDept", "extt.cnDeptId");
        this.setFieldRight(reData, "t_cur", "extt.curId");
        this.setFieldRight(reData, "virDept", "extt.virDeptId");
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        final ExtJlJrDto jrDto = (ExtJlJrDto) this.getReportDto();
        // A null id string is concatenated as the text null inside the quotes of the CALL
        // statement.
        final String mainIds = jrDto.getMainIdString();
        // quotes are doubled so the id list cannot break out of the SQL string literal
        final String sql = "{CALL prtextjl('" + (mainIds == null ? null : mainIds.replace("'", "''")) + "')}";
        final MacQuery query = new MacQuery();
        query.setQuery(sql);
        return this.fillAndAdjustData(query);
    }

    /**
     * Works in place on the extt table. With group printing on, it first merges lines that share
     * the group key into their first line. It then adds displayCode, AIDisplayCode and one AIjCode
     * column per AI code, and fills them row by row. Rows are 1-based throughout.
     */
    protected void gen_displaycode(CawReportDataSet reData, ExtJlJrDto jrDto) {
        final CawReportSqlTable query = reData.getSqlResult("extt");
        boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
        // Lines that agree on jlId, tDate, c_d, accId, curId and rate collapse into one. For
        // example, three such lines with amt 10, 20 and 5 leave only the first line, now holding
        // amt 35, and domAmt is summed the same way.
        if (jrDto.isPrtGroup()) {
            final String[] groupFields = new String[]{"jlId", "tDate", "c_d", "accId", "curId", "rate",};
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
            final SqlTable subTable = SqlTableLib.group(query, Arrays.asList(groupFields), calcFields);
            // Indexes the grouped rows by the same key string that is built for each line, so seek
            // finds a line's group; a result above zero means a match.
            final TableStaticIndexAdapter subTableIndex = new TableStaticIndexAdapter(subTable) {
                @Override
                public String getIndexKey() {
                    return MacUtil.getKeyStr(src, srcRow, groupFields);
                }
            };
            subTableIndex.action();
            // flag marks lines that were folded into an earlier line, and it is removed once those
            // lines are deleted.
            query.addField(new SqlTableField("flag", boolean.class));
            for (int i = 1; i <= query.size(); ++i) {
                if (!query.getBoolean(i, "flag")) {
                    final int myIndex = subTableIndex.seek(MacUtil.getKeyStr(query, i, groupFields));
                    if (myIndex > 0) {
                        query.setValue(i, "amt", subTable.getValue(myIndex, "amt"));
                        query.setValue(i, "domAmt", subTable.getValue(myIndex, "domAmt"));
                        final String keystr = MacUtil.getKeyStr(query, i, groupFields);
                        // Scans forward only while jlId stays the same, so only later lines in the
                        // same run of one journal are flagged.
                        int j = i + 1;
                        while (j <= query.size() && query.getLong(i, "jlId") == query.getLong(j, "jlId")) {
                            if (keystr.equals(MacUtil.getKeyStr(query, j, groupFields))) {
                                query.setValue(j, "flag", true);
                            }
                            ++j;
                        }
                    }
                }
            }
            // Deleting from the last row down keeps the numbers of the rows not yet visited
            // unchanged.
            for (int i = query.size(); i > 0; --i) {
                if (query.getBoolean(i, "flag")) {
                    query.deleteRow(i);
                }
            }
            query.deleteField("flag");
        }
        query.addField(new SqlTableField("displayCode", String.class));
        query.addField(new SqlTableField("AIDisplayCode", String.class));
        for (int j = 1; j <= ErpStaticVar.AICode.numAICode; ++j) {
            query.addField(new SqlTableField("AI" + j + "Code", String.class));
        }
        // header date of each journal, used to show line dates that differ from it
        Map<Long, Date> dateMap = new HashMap<>();
        CawReportSqlTable main = reData.getSqlResult("extmaint");
        for (int i = 1; i <= main.size(); ++i) {
            dateMap.put(main.getLong(i, "jlId"), (Date) main.getValue(i, "tDate"));
        }
        // The data-dictionary columns of extt supply the lookup type and the label key for each
        // non-AI setting.
        final DdTable mdTable = CawGlobal.getDDTable("extt");
        String mydisplay = "";
        String mytemp = "";
        //Store the display code
        for (int i = 1; i <= query.size(); ++i) {
            mydisplay = "";
            // Parts are joined with a newline only after the first non-empty part. The order is:
            // the account description (passed through br2nl, with styledText true for richText
            // format), then the particular text unless HTML text printing is on, then the line
            // date.
            if (jrDto.isPrtBDesc()) {
                mytemp = query.getString(i, "accDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
                }
            }
            if (jrDto.isPrtTDesc() && !jrDto.isPrtTextHtml()) {
                mytemp = query.getString(i, "particular");
                if (!mytemp.isEmpty()) {
                    mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "\n") + mytemp;
                }
            }
            // check tDate
            Date date = dateMap.get(query.getLong(i, "jlId"));
            Date tDate = (Date) query.getValue(i, "tDate");
            // The line date is added only when it differs from its journal's header date, so lines
            // dated the same as the header show no date.
            if (!date.equals(tDate)) {
                mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "\n") + DateLib.dateToString(tDate);
            }
            query.setString(i, "displayCode", mydisplay);
            // mydisplay is cleared and reused to collect the text for AIDisplayCode.
            mydisplay = "";
            if (jrDto.isPrtAI()) {
                for (int k = 0; k < jrDto.getPrtAISetting().size(); ++k) {
                    final String key = jrDto.getPrtAISetting().get(k);
                    // Settings starting with AI are handled in the AI code loop below. Other
                    // settings name extt columns whose id is looked up.
                    if (!key.startsWith("AI")) {
                        final long id = query.getLong(i, key);
                        final DdColumn col = mdTable.getColumn().get(key);
                        String stType = col.getDefPattern();
                        final String mess = col.getMess();
                        // For customer and vendor columns, the lookup type comes from the line's
                        // debtorType or creditorType rather than from the column's default
                        // pattern.
                        if (key.equals("cusId")) {
                            final String AIType = query.getString(i, "debtorType");
                            stType = AITypeUtil.getAIType(AIType).getLookupType();
                        }
                        if (key.equals("venId")) {
                            final String AIType2 = query.getString(i, "creditorType");
                            stType = AITypeUtil.getAIType(AIType2).getLookupType();
                        }
                        final StLookupDto dto = StLookupLib.getDto(stType, id);
                        // An id with no lookup entry, or with an empty description, adds nothing
                        // to the text.
                        if (dto == null || StringLib.isEmpty(dto.getDesc())) {
                            continue;
                        }
                        mydisplay += this.gen_displayMessData(mydisplay, mess, dto.getDesc());
                    }
                }
            }
            // Runs for every line, whether or not AI printing is on, so each AIjCode column is
            // filled whenever its lookup finds an entry.
            for (int j = 1; j <= ErpStaticVar.AICode.numAICode; ++j) {
                final long id2 = query.getLong(i, "AI" + j);
                final StLookupDto dto = StLookupLib.getDto("aiCode" + j, id2);
                if (dto != null) {
                    query.setValue(i, "AI" + j + "Code", dto.getCode());
                    // A description is appended only when AI printing is on, the description is
                    // non-empty and the setting list contains AIj.
                    if (!(!jrDto.isPrtAI() || StringLib.isEmpty(dto.getDesc()))) {
                        if (!jrDto.getPrtAISetting().contains("AI" + j)) {
                            continue;
                        }
                        mydisplay += this.gen_displayMessData(mydisplay, "ce01_core.AI" + j, dto.getDesc());
                    }
                }
            }
            query.setString(i, "AIDisplayCode", mydisplay);
        }
    }

    /**
     * Only the sortByJlNo batch option changes anything here. Lines are reordered by jlCode, and
     * the main id list is rebuilt from their hId values in first-seen order; for example, hId
     * values 7, 7, 3, 7 give [7, 3]. Any other value goes straight to the inherited sort.
     */
    @Override
    public void handlerSortOrder(final CawReportDataSet reData) {
        final ExtJlJrDto jrDto = (ExtJlJrDto) this.getReportDto();
        final SqlTable myTable = reData.getSqlResult("extt");
        boolean resort = false;
        final String[] fieldList = new String[1];
        final Boolean[] orderList = new Boolean[1];
        if (jrDto.getBatchPrtSort().equals("sortByJlNo")) {
            fieldList[0] = "jlCode";
            orderList[0] = true;
            resort = true;
        }
        if (resort) {
            MacSqlTableLib.changeOrder(myTable, fieldList, orderList);
            // The list is cleared and refilled in place, so any holder of the map's main list sees
            // the new order.
            final List<Long> idList = (List<Long>) jrDto.getIdListMap().get("main");
            if (myTable != null && myTable.size() > 0) {
                idList.clear();
                long id = 0L;
                // Iterating the table yields row numbers, which are read back as Integer.
                for (final Object row : myTable) {
                    final int i = (Integer) row;
                    id = myTable.getLong(i, "hId");
                    if (!idList.contains(id)) {
                        idList.add(id);
                    }
                }
            }
        }
        // The inherited sort runs in every case, after any reordering done here.
        super.handlerSortOrder(reData);
    }
}
