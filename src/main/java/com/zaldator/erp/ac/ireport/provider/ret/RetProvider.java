/*
 * Builds the print data for "Ret" documents and derives display totals from it. initReportStru
 * names the result tables of the query. adjustData links those tables, assigns sub-reports and
 * column labels, and then runs the calculations that add total fields to each main row. genIdsData
 * supplies the stored-procedure call that fills the tables. calc_tran_ttl_amt groups the receipt
 * lines and deposit lines by currency, and gen_ttl_amt writes each group as newline-joined
 * currency and amount strings.
 */
package com.zaldator.erp.ac.ireport.provider.ret;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.group.CalcField;
import com.zaldator.core.share.data.group.GroupType;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.erp.ac.share.data.ireport.ret.RetJrDto;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The print provider of doctypeCode "Ret".
 *
 */
public class RetProvider extends MacModuleProvider {

  // ---------------------------------
  // Report Setting
  // ---------------------------------
  public void initReportStru(CawReportDataSet reData) {
    reData.setQuery(0);

    // setAlias returns the next table index and each call takes the previous return value, so this
    // order fixes which result table gets each alias; starting at -1 gives "main" the first index.
    int nc = -1;
    nc = MacReportUtil.setAlias(reData, nc, "main", "mainrecreg");
    nc = MacReportUtil.setAlias(reData, nc, "ret", "recregt");
    nc = MacReportUtil.setAlias(reData, nc, "rem", "remrecreg");
    nc = MacReportUtil.setAlias(reData, nc, "dbt", "recregdbt");
    nc = MacReportUtil.setAlias(reData, nc, "depo", "recregdepo");
    nc = MacReportUtil.setAlias(reData, nc, "cus", "cus");
    nc = MacReportUtil.setAlias(reData, nc, "cur", "cur");
    nc = MacReportUtil.setAlias(reData, nc, "staff", "staff");
    nc = MacReportUtil.setAlias(reData, nc, "cnDept", "dept");
    nc = MacReportUtil.setAlias(reData, nc, "siguser", "user");
    // "siguser" and "apvuser" both use the "user" table name, so each needs its own alias here.
    nc = MacReportUtil.setAlias(reData, nc, "apvuser", "user");
    nc = MacReportUtil.setAlias(reData, nc, "virdept", "virdept");
    nc = MacReportUtil.setAlias(reData, nc, "chacc", "chacc");
  }

  @Override
  public void adjustData(CawReportDataSet reData) {
    // Relations tie child tables to main rows by key. The "cus" link below matches on two columns
    // at once, AIType and AIId.
    reData.setRelationTo("main", "retId", "rem");
    reData.setRelationTo("main", new String[]{"AIType", "AIId"}, new String[]{"AIType", "AIId"}, "cus");
    reData.setRelationTo("main", "curId", "id", "cur");
    reData.setRelationTo("main", "staffId", "id", "staff");
    reData.setRelationTo("main", "cnDeptId", "id", "cnDept");
    reData.setRelationTo("main", "retId", "siguser");
    reData.setRelationTo("main", "retId", "apvuser");
    reData.setRelationTo("main", "virDeptId", "id", "virdept");
    reData.setRelationTo("dbt", "accId", "id", "chacc");

    // sub-reports
    reData.assignSubReport("main", "ret", null, "retId");
    // Only the "dbt" sub-report passes an extra field, accId, besides the retId link.
    reData.assignSubReport("main", "dbt", new String[]{"accId"}, "retId");
    reData.assignSubReport("main", "depo", null, "retId");
    // sub-reports

    reData.setColumnDesc("main", new String[]{
        "retId",
        "code",
        "man",
        "email",
        "telCountry",
		"telArea",
		"tel",
		"faxCountry",
		"faxArea",
		"fax",
		"AICode",
		"multiRecCode",
        "jlTypeCode",
        "jlTypeDesc",
        "virDeptCode",
        "virDeptDesc"
	}, new String[]{
        "ce01_ac.retNo",
        "ce01_ac.retNo",
        "ce01_core.contactPerson",
        "ce01_core.manEmail",
        "ce01_core.manTelCountry",
        "ce01_core.manTelArea",
        "ce01_core.manTel",
        "ce01_core.manFaxCountry",
        "ce01_core.manFaxArea",
        "ce01_core.manFax",
        "ce01_core.debtor",
        "ce01_ac.multiRetNo",
        "ce01_core.doctypeCode",
        "ce01_core.doctypeDesc",
        "ce01_core.virDeptCode",
        "ce01_core.virDeptDesc"
    });

	// sub-reports

		reData.setColumnDesc("ret", new String[]{
          "retId",
          "curCode",
          "curDesc",
          "curSym",
          "sTranCode"
	  }, new String[]{
          "ce01_ac.retNo",
          "ce01_core.curCode",
          "ce01_core.curDesc",
          "ce01_core.curSym",
          "ce01_core.sourceTransaction"
      });
		// Labels pair positionally with resource keys, so both arrays must keep the same length
		// and order.
		reData.setColumnDesc("dbt", new String[]{
          "retId",
          "accCode",
          "aDesc",
          "curCode",
          "curDesc",
          "curSym",
          "bkopNo"
      }, new String[]{
          "ce01_ac.retNo",
          "ce01_ac.accCode",
          "ce01_ac.accDesc",
          "ce01_core.curCode",
          "ce01_core.curDesc",
          "ce01_core.curSym",
          "ce01_ac.bkopnoDebtor"
      });
		reData.setColumnDesc("depo", new String[]{
          "retId",
          "sTranCode",
          "accTrCode",
          "accTrDesc",
          "curCode",
          "curDesc",
          "curSym"
      }, new String[]{
          "ce01_ac.retNo",
          "ce01_core.sourceTransaction",
          "ce01_ac.accCode",
          "ce01_ac.accDesc",
          "ce01_core.curCode",
          "ce01_core.curDesc",
          "ce01_core.curSym"
      });
		reData.setColumnDesc("rem", "retId", "ce01_ac.retNo");
	// sub-reports

		reData.setColumnDesc("staff", new String[]{
        "id",
        "code",
        "desc"
	  }, new String[]{
        "ce01_core.staff",
        "ce01_core.staffCode",
        "ce01_core.staffDesc"
    });
		reData.setColumnDesc("cur", new String[]{
        "id",
        "code",
        "desc",
        "sym"
	  }, new String[]{
        "ce01_core.domCur",
        "ce01_core.domCurCode",
        "ce01_core.domCurDesc",
        "ce01_core.domCurSym"
    });
		reData.setColumnDesc("cnDept", new String[]{
        "id",
        "code",
        "desc"
	  }, new String[]{
        "ce01_core.cnDept",
        "ce01_core.cnDeptCode",
        "ce01_core.cnDeptDesc"
    });

    // handle I18n data
    final RetJrDto jrDto = (RetJrDto) this.getReportDto();
    // The I18n fields are set before the calculations below run.
    handleHtmlField(reData, jrDto);
    handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());

    // calculation
    gen_displaycode(reData.getSqlResult("ret"), jrDto);
    gen_discCount(reData.getSqlResult("main"),
        reData.getSqlResult("depo"));
    // Adds the invoice, deposit-settlement, deposit and debit total fields to each "main" row. It
    // reads the "ret", "depo" and "dbt" tables as they stand after the steps above.
    calc_tran_ttl_amt(reData.getSqlResult("main"),
        reData.getSqlResult("ret"),
        reData.getSqlResult("depo"),
        reData.getSqlResult("dbt"));
    gen_displayTelFax2(reData.getSqlResult("main"), reData.getSqlResult("cus"), jrDto.getLangCode());
  }

  @Override
  public void handleFieldRight(CawReportDataSet reData) {
    super.handleFieldRight(reData);

        // Each display field is paired by position with the id field that governs its access
        // right. For example, all eight contact fields depend on main.manId.
        setFieldRight(reData, new String[]{
              "main.man",
              "main.email",
              "main.telCountry",
              "main.telArea",
              "main.tel",
              "main.faxCountry",
              "main.faxArea",
              "main.fax",
              "main.AICode",
              "main.multiRecCode",
              "main.jlTypeCode",
              "main.jlTypeDesc",
              "main.virDeptCode",
              "main.virDeptDesc"
      }, new String[]{
              "main.manId",
              "main.manId",
              "main.manId",
              "main.manId",
              "main.manId",
              "main.manId",
              "main.manId",
              "main.manId",
              "main.AIId",
              "main.multiRecId",
              "main.jlTypeId",
              "main.jlTypeId",
              "main.virDeptId",
              "main.virDeptId"
      });
        setFieldRight(reData, new String[]{
              "ret.curCode",
              "ret.curDesc",
              "ret.curSym",
              "ret.sTranCode",
              "ret.tDate"
      }, new String[]{
              "ret.curId",
              "ret.curId",
              "ret.curId",
              "ret.sTranId",
              "ret.sTranId"
      });
		setFieldRight(reData, new String[]{
            "dbt.accCode",
            "dbt.aDesc",
            "dbt.curCode",
            "dbt.curDesc",
            "dbt.curSym",
            "dbt.bkopNo"
    },new String[]{
            "dbt.accId",
            "dbt.accId",
            "dbt.curId",
            "dbt.curId",
            "dbt.curId",
            "dbt.bkopNoId"
    });
		setFieldRight(reData, new String[]{
              "depo.sTranCode",
              "depo.curCode",
              "depo.curDesc",
              "depo.curSym"
        },new String[]{
              "depo.sTranId",
              "depo.curId",
              "depo.curId",
              "depo.curId"
        });
    // These calls apply a right to a whole aliased table, keyed by a single id field.
    setFieldRight(reData, "staff", "main.staffId");
    setFieldRight(reData, "cus", "main.AIId");
    setFieldRight(reData, "cur", "main.curId");
    setFieldRight(reData, "cnDept", "main.cnDeptId");
    setFieldRight(reData, "virdept", "main.virDeptId");
    setFieldRight(reData, "chacc", "dbt.accId");
  }

  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();

    final RetJrDto jrDto = (RetJrDto) this.getReportDto();

    // In MessageFormat, '{' and '}' yield literal braces and '' yields one quote. For ids "1,2"
    // the result is {CALL prtret('1,2')}.
    final String sql = MessageFormat.format("'{'CALL prtret(''{0}'')'}'", jrDto.getMainIdString());
    final MacQuery query = new MacQuery();
    query.setQuery(sql);
    return fillAndAdjustData(query);
  }

  protected void gen_displaycode(CawReportSqlTable query, RetJrDto jrDto) {
  }

  protected void calc_tran_ttl_amt(CawReportSqlTable query,
      CawReportSqlTable ret,
      CawReportSqlTable depo,
      CawReportSqlTable dbt) {
    // Summing amt per retId, settleType and curSym gives one row per receipt, settle type and
    // currency.
    List<String> groupFields = Arrays.asList("retId", "settleType", "curSym");
    List<CalcField> calcFields = new ArrayList<>();
    calcFields.add(MacSqlTableLib.genCalcField("amt", GroupType.SUM, "amt"));
    SqlTable myTable = SqlTableLib.group(ret, groupFields, calcFields);
    // genEmptyTable gives a table with myTable's structure. action() then appends only the grouped
    // rows for which condition() holds, here settleType "invoice".
    SqlTable myTable1 = myTable.genEmptyTable();
    ITableAppend footerAppend = new TableAppendAuto(myTable1, myTable) {
      public boolean condition() {
        return myTable.getValueStr(incRow, "settleType").equals("invoice");
      }
    };
    footerAppend.action();
    // Same split for "deposit" rows. Rows with any other settleType fall into neither table.
    SqlTable myTable2 = myTable.genEmptyTable();
    footerAppend = new TableAppendAuto(myTable2, myTable) {
      public boolean condition() {
        return myTable.getValueStr(incRow, "settleType").equals("deposit");
      }
    };
    footerAppend.action();
    // Deposit lines are summed per retId and currency symbol into amt.
    groupFields = Arrays.asList("retId", "curSym");
    calcFields = new ArrayList<>();
    calcFields.add(MacSqlTableLib.genCalcField("amt", GroupType.SUM, "amt"));
    SqlTable myTable3 = SqlTableLib.group(depo, groupFields, calcFields);
    // Each call adds a currency/amount string pair to the main rows from one of the three grouped
    // tables.
    gen_ttl_amt(query, myTable1, "ttlRetInvCur", "ttlRetInvAmt");
    gen_ttl_amt(query, myTable2, "ttlRetDepoCur", "ttlRetDepoAmt");
    gen_ttl_amt(query, myTable3, "ttlDepoCur", "ttlDepoAmt");
    query.addField(new SqlTableField("ttlDbtAmt", Double.class));
    // Rows are 1-based. Every main row is matched against every dbt row by retId.
    for (int j = 1; j <= query.size(); j++) {
      long retId = query.getLong(j, "retId");
      for (int i = 1; i <= dbt.size(); i++) {
        if (retId == dbt.getLong(i, "retId")) {
          // A c_d of 1 makes the amount negative and -1 makes it positive. With c_d 1, domAmt 100
          // and rate 2, this gives -100, and the line below turns it into -50 rounded.
          double domAmt = -1 * dbt.getInteger(i, "c_d") * dbt.getDouble(i, "domAmt");
          double amt = MathLib.round(domAmt / query.getValueNum(j, "rate"),
              MacUtil.getAmtDecimal(Long.valueOf(query.getLong(1, "beId"))));
          query.setValue(j, "ttlDbtAmt", query.getDouble(j, "ttlDbtAmt") + amt);
        }
      }
    }
  }

  protected void gen_ttl_amt(CawReportSqlTable query,
      SqlTable sub,
      String curField,
      String amtFiled) {
    // Both new fields hold text, because several currencies are stacked into one cell.
    query.addField(new SqlTableField(curField, String.class));
    query.addField(new SqlTableField(amtFiled, String.class));
    // The decimal count is read from row 1, so the query must have at least one row here, and
    // every row uses that one count.
    int inDecimal = MacUtil.getAmtDecimal(query.getLong(1, "beId"));

    for (int j = 1; j <= query.size(); j++) {
      long retId = query.getLong(j, "retId");
      for (int i = 1; i <= sub.size(); i++) {
        if (retId == sub.getLong(i, "retId")) {
          // Groups whose summed amount is exactly zero are left out of the display.
          if (sub.getDouble(i, "amt") != 0.0) {
            String invCur = query.getValueStr(j, curField);
            String invAmt = query.getValueStr(j, amtFiled);
            // Entries after the first start on a new line. For example, HKD 100 and EUR 20 for one
            // retId give "HKD\nEUR" and matching amount lines.
            if(!invCur.isEmpty()) {
              invCur += "\n";
              invAmt += "\n";
            }
            query.setValue(j, curField, invCur + sub.getValueStr(i, "curSym"));
            query.setValue(j, amtFiled,
                invAmt + (MacUtil.jmisNumericToString(sub.getDouble(i, "amt"), inDecimal)));
          }
        }
      }
      // When no non-zero group matched, the main row's own curSym is shown with a zero amount, so
      // the fields are never left empty.
      if (query.getValueStr(j, curField).isEmpty()) {
        query.setValue(j, curField, query.getValueStr(j, "curSym"));
        query.setValue(j, amtFiled, MacUtil.jmisNumericToString(0.0, inDecimal));
      }
    }
  }
}
