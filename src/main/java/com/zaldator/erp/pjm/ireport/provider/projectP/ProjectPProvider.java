/*
 * Produces the data set for a printed project document. genIdsData builds a stored-procedure call
 * for the requested main id and passes it to fillAndAdjustData. adjustData then formats the result
 * tables, links them to each other and nests the price and payment-term tables under the main
 * table as sub-reports. The alias names set in initReportStru, such as mainpj, pricepj and cli,
 * are the keys that adjustData, handleFieldRight and myHandlerSortOrder use to look up tables, so
 * the three lists must stay in step. myHandlerSortOrder reorders the two price tables to match the
 * sort settings in the report DTO.
 */
package com.zaldator.erp.pjm.ireport.provider.projectP;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.pjm.share.data.ireport.project.ProjectJrDto;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;

import java.util.ArrayList;

public class ProjectPProvider extends TradeModuleProvider {

  /**
   * Running index for the alias calls in initReportStru. It starts at -1, and each setAlias call
   * receives the value returned by the previous one.
   */
  private int i = -1;

  public void initReportStru(CawReportDataSet reData) {
    reData.setQuery(0);

    i = MacReportUtil.setAlias(reData, i, "mainpj", "mainpj");
    i = MacReportUtil.setAlias(reData, i, "pricepj", "pricepj");
    i = MacReportUtil.setAlias(reData, i, "pricepjc", "pricepjc");
    i = MacReportUtil.setAlias(reData, i, "pricepjdetail", "pricepjdetail");
    i = MacReportUtil.setAlias(reData, i, "paytermpj", "paytermpj");
    i = MacReportUtil.setAlias(reData, i, "rempj", "rempj");
    // The first name is the alias the later steps use and the second is the source name. Here cli
    // is backed by cus, and siguser and apvuser below are both backed by user.
    i = MacReportUtil.setAlias(reData, i, "cli", "cus");
    i = MacReportUtil.setAlias(reData, i, "cur", "cur");
    i = MacReportUtil.setAlias(reData, i, "staff", "staff");
    i = MacReportUtil.setAlias(reData, i, "siguser", "user");
    i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
    i = MacReportUtil.setAlias(reData, i, "pro", "pro");
    i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
  }

  @Override
  public void adjustData(CawReportDataSet reData) {
    // The base adjustment runs before any table here is formatted or linked.
    super.adjustData(reData);
    final ProjectJrDto jrDto = (ProjectJrDto) getReportDto();

    handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());// gen_i18n_table
    // code
    // for cur
    handleHtmlField(reData, jrDto);
    // Display codes are built for the three price tables only. The display quantity below also
    // covers paytermpj.
    gen_displaycode(reData.getSqlResult("pricepj"), jrDto);
    gen_displaycode(reData.getSqlResult("pricepjc"), jrDto);
    gen_displaycode(reData.getSqlResult("pricepjdetail"), jrDto);

    TradeJRDataSoruceUtil.gen_displayqty(
        jrDto.getBeId(), jrDto.getModuleName(), reData.getSqlResult("pricepj"), jrDto.getLangCode());
    TradeJRDataSoruceUtil.gen_displayqty(
        jrDto.getBeId(),
        jrDto.getModuleName(),
        reData.getSqlResult("pricepjc"),
        jrDto.getLangCode());
    TradeJRDataSoruceUtil.gen_displayqty(
        jrDto.getBeId(),
        jrDto.getModuleName(),
        reData.getSqlResult("paytermpj"),
        jrDto.getLangCode());
    TradeJRDataSoruceUtil.gen_displayqty(
        jrDto.getBeId(),
        jrDto.getModuleName(),
        reData.getSqlResult("pricepjdetail"),
        jrDto.getLangCode());

    // The three-argument calls join on the same column name on both sides. The four-argument calls
    // name a different target column, usually id.
    reData.setRelationTo("mainpj", "projectId", "rempj");
    reData.setRelationTo("mainpj", "cusId", "id", "cli");
    reData.setRelationTo("mainpj", "curId", "id", "cur");
    reData.setRelationTo("mainpj", "staffId", "id", "staff");
    reData.setRelationTo("mainpj", "projectId", "siguser");
    reData.setRelationTo("mainpj", "projectId", "apvuser");
    reData.setRelationTo("pricepj", "proId", "id", "pro");

    reData.setRelationTo("pricepj", "accId", "id", "chacc");
    reData.setRelationTo("pricepjc", "accId", "id", "chacc");

    reData.setRelationTo("pricepj", "curId", "id", "cur");
    reData.setRelationTo("pricepjc", "curId", "id", "cur");

    reData.setRelationTo("pricepjdetail", "accId", "id", "chacc");

    // The price and payment-term tables are printed inside mainpj and matched on projectId.
    reData.assignSubReport("mainpj", "pricepj", new String[] {"pro", "proco"}, "projectId");
    reData.assignSubReport("mainpj", "pricepjc", new String[] {"pro", "proco"}, "projectId");
    reData.assignSubReport("mainpj", "paytermpj", new String[] {"pro", "proco"}, "projectId");
    // The detail rows nest under pricepjc rather than mainpj. They match on the pair projectId and
    // footerkey, so one pricepjc row gets only its own footer group.
    reData.assignSubReport("pricepjc", "pricepjdetail", null, new String[] {"projectId", "footerkey"});

    // The first array lists column names and the second lists description keys, matched by
    // position, so both arrays must have the same length. projectId and code share one key.
    reData.setColumnDesc(
        "mainpj",
        new String[] {
          "projectId",
          "code",
          "man",
          "tel",
          "fax",
          "doctypeCode",
          "doctypeDesc"
        },
        new String[] {
          "ce01_trdg.sorno",
          "ce01_trdg.sorno",
          "ce01_core.contactPerson",
          "ce01_core.tel",
          "ce01_core.fax",
          "ce01_core.doctypeCode",
          "ce01_core.doctypeDesc"
        });

    reData.setColumnDesc(
        "pricepj",
        new String[] {
          "projectId", "proCode", "unitCode", "packingUnitCode", "innerUnitCode",
          "sourceCliCode", "sourceCliDesc",
        },
        new String[] {
          "ce01_trdg.sorno", "ce01_core.proCode", "ce01_core.unitCode", "ce01_core.packingUnit",
          "ce01_core.inner_unit", "ce01_core.sourceCusCode", "ce01_core.sourceCusDesc",
        });

    reData.setColumnDesc(
        "rempj",
        new String[] {
          "projectId", "shiptel", "shipfax",
        },
        new String[] {
          "ce01_trdg.sorno", "ce01_trdg.shiptel", "ce01_trdg.shipfax",
        });

    reData.setColumnDesc(
        "staff", new String[] {"id", "code", "desc"}, new String[] {"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});

    reData.setColumnDesc(
        "cli", new String[] {"id", "code"}, new String[] {"ce01_core.cus", "ce01_core.cus"});

    reData.getSqlResult("mainpj").getLong(1, "beId");
  }

  @Override
  public void handleFieldRight(CawReportDataSet reData) {
    super.handleFieldRight(reData);
    final ProjectJrDto jrDto = (ProjectJrDto) getReportDto();
    // tmp holds display columns and tmp1 holds the columns they depend on. Each setFieldRight call
    // pairs them by index. For example, telCountry, telArea, tel and fax all depend on
    // mainpj.cusId.
    String tmp[] = null, tmp1[] = null;

    tmp =
        new String[] {
          "mainpj.man",
          "mainpj.telCountry",
          "mainpj.telArea",
          "mainpj.tel",
          "mainpj.fax",
          "mainpj.doctypeCode",
          "mainpj.doctypeDesc",
          "mainpj.virDeptCode",
          "mainpj.virDeptDesc",
          "mainpj.ttlTranQty",
          "mainpj.ttlTranUnit"
        };
    // This array has eleven entries to match tmp's eleven, and the trailing comma adds none.
    // ttlTranQty and ttlTranUnit depend on columns of pricepj rather than mainpj.
    tmp1 =
        new String[] {
          "mainpj.manId",
          "mainpj.cusId",
          "mainpj.cusId",
          "mainpj.cusId",
          "mainpj.cusId",
          "mainpj.doctypeId",
          "mainpj.doctypeId",
          "mainpj.virDeptId",
          "mainpj.virDeptId",
          "pricepj.qty",
          "pricepj.unitId",
        };
    setFieldRight(reData, tmp, tmp1);

    tmp =
        new String[] {
          "pricepj.proCode",
          "pricepj.unitCode",
          "pricepj.packingUnitCode",
          "pricepj.innerUnitCode",
          "pricepj.sourceCliCode",
          "pricepj.sourceCliDesc"
        };
    tmp1 =
        new String[] {
          "pricepj.proId",
          "pricepj.unitId",
          "pricepj.packingUnitId",
          "pricepj.innerUnitId",
          "pricepj.sourceCliId",
          "pricepj.sourceCliId"
        };
    setFieldRight(reData, tmp, tmp1);

    tmp =
        new String[] {
          "rempj.shiptel",
          "rempj.shipfax",
        };
    tmp1 =
        new String[] {
          "rempj.shipCodeId",
          "rempj.shipCodeId",
        };
    setFieldRight(reData, tmp, tmp1);

    // This form takes a whole table alias instead of a column list and ties it to one column.
    setFieldRight(reData, "staff", "mainpj.staffId");
    setFieldRight(reData, "cli", "mainpj.cusId");

    setFieldRight(reData, "cur", "mainpj.curId");

    // set right for tablesPart
    setFieldRight(reData, "pro", "pricepj.proId");

    setFieldRight(reData, "chacc", "sodisc.accId");

    setFieldRight(reData, new String[] {"sobompt.processCode"}, new String[] {"sobompt.processId"});

    setFieldRight(
        reData,
        new String[] {
          "sobomt.proCode",
          "sobomt.unitCode",
          "sobomt.processCode",
          "sobomt.matcatCode",
          "sobomt.venCode"
        },
        new String[] {
          "sobomt.proId",
          "sobomt.unitId",
          "sobomt.processId",
          "sobomt.matcatId",
          "sobomt.venId"
        });
  }

  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();
    final ProjectJrDto jrDto = (ProjectJrDto) getReportDto();

    // The main id string becomes the single quoted argument of the prtproject procedure, written
    // in JDBC call-escape syntax.
    String sql = "{CALL prtproject";
    sql += "('" + escapeLiteral(jrDto.getMainIdString()) + "')}";

    final MacQuery query = new MacQuery();
    query.setQuery(sql);

    return fillAndAdjustData(query);
  }

  /**
   * Doubles backslashes first and then single quotes, so the inserted text cannot close the
   * literal. For example, a'b\c becomes a''b\\c, giving {CALL prtproject('a''b\\c')}.
   * String.valueOf turns a null id into the text null.
   */
  private static String escapeLiteral(String value) {
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * Called by adjustData once each for pricepj, pricepjc and pricepjdetail, after handleHtmlField
   * and before the quantity formatting.
   */
  protected void gen_displaycode(final CawReportSqlTable query, ProjectJrDto jrDto) {
    "richText".equals(jrDto.getPrtTextFormat());
    String mydisplay = "";
    String mytemp = "";
  }

  @Override
  public void handleI18nField(CawReportDataSet reData) {
    super.handleI18nField(reData);
  }

  /**
   * Each entry of sortOrderValues holds an index into sortOrderFields and a direction. The first
   * string of the chosen field entry must contain a dot, because only the part after the first dot
   * is used as the column name.
   */
  public void myHandlerSortOrder(CawReportDataSet reData) {
    MacModuleReportDto jrDto = (MacModuleReportDto) getReportDto();

    ArrayList<String[]> sortOrderFields = jrDto.getSortOrderFields();
    ArrayList<Integer[]> sortOrderValues = jrDto.getSortOrderValues();
    String fields[] = null;
    Integer values[] = null;

    if (sortOrderValues != null && sortOrderValues.size() > 0) {
      // There is one extra slot because hId is always the first key, ascending, so rows stay
      // grouped by it before the user's keys apply.
      String[] fieldList = new String[sortOrderValues.size() + 1];
      Boolean[] orderList = new Boolean[sortOrderValues.size() + 1];
      fieldList[0] = "hId";
      orderList[0] = true;

      for (int i = 0; i < sortOrderValues.size(); i++) {
        values = sortOrderValues.get(i);
        fields = sortOrderFields.get(values[0]);
        String[] splits = fields[0].split("\\.");
        fieldList[i + 1] = splits[1];
        // A direction of 0 gives true. For example, value {2, 1}, where field 2 is pricepj.qty,
        // yields fieldList [hId, qty] and orderList [true, false].
        orderList[i + 1] = values[1] == 0;
      }
      SqlTable myTable = reData.getSqlResult("pricepj");
      SqlTable myTablec = reData.getSqlResult("pricepjc");
      // The same key list is applied to both tables. Each column named in it therefore has to
      // exist in pricepj and in pricepjc.
      MacSqlTableLib.changeOrder(myTable, fieldList, orderList);
      MacSqlTableLib.changeOrder(myTablec, fieldList, orderList);
    }
  }
}
