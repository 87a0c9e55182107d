/*
 * Prints selected cheques. genIdsData first records the print through the cheque-setting EJB, then
 * runs get_ac_cheque for the business entity. adjustData merges the user's cheque list into the
 * "query" result. It adds the columns that fields from chequeList need, copies entered values from
 * selected rows, translates lookup fields and sets column labels. getJrVar supplies the
 * cheque-specific report variables.
 */
package com.zaldator.erp.ac.ireport.provider.cheque;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.erp.ac.share.data.ireport.cheque.ChequeJrDto;
import com.zaldator.erp.ac.share.interfaces.local.ChequeSettingLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.util.ChqueJrVar;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.util.MacJrVar;
import com.zaldator.erp.core.share.util.MacReportUtil;

public class ChequeProvider extends MacModuleProvider {

  public void initReportStru(CawReportDataSet reData) {
    reData.setQuery(0);
    int i = -1;
    // The procedure's result table is exposed as "query", the name that adjustData reads.
    i = MacReportUtil.setAlias(reData, i, "query", "t");
  }

  @Override
  public void adjustData(CawReportDataSet reData) {
    ChequeJrDto jrDto = (ChequeJrDto)getReportDto();
    SqlTable chequeList = jrDto.getChequeList();
    final CawReportSqlTable query = reData.getSqlResult("query");
    // Copies only the chequeList fields that the query result lacks, so existing columns keep
    // their data.
    for (SqlTableField field : chequeList.getFields()) {
      if (!query.isFieldExist(field.getName())) {
        query.addField(field.getCopy());
      }
    }
    query.addField(new SqlTableField("code", String.class));
    query.addField(new SqlTableField("moduleMess", String.class));
    query.addField(new SqlTableField("amtWord", String.class));
    // copy the selected cheques' entered values into the query rows
    ITableAppend footerAppend = new TableAppendAuto(query, chequeList) {
      // Only chequeList rows whose selCheque flag is true are appended.
      public boolean condition() {
        return chequeList.getBoolean(incRow, "selCheque");
      }

      public void manualAppend() {
        // The original chequeNo is saved into "code" before chequeNo is overwritten with the
        // entered v_chequeNo. Swapping these lines would lose the original number.
        query.setValue(srcRow, "code", query.getValue(srcRow, "chequeNo"));
        query.setValue(srcRow, "chequeDate", query.getValue(srcRow, "v_chequeDate"));
        query.setValue(srcRow, "chequeNo", query.getValue(srcRow, "v_chequeNo"));
        query.setValue(srcRow, "payee", query.getValue(srcRow, "v_payee"));
      }
    };
    footerAppend.action();
    handleI18nField(
        jrDto.getLangCode(), query,
        new String[]{"settlemth", "staff", "dept", "doctype"},
        new String[]{"slm", "staff", "cnDept", "doctype"}
    );
    // The raw i18n helper columns are dropped once handleI18nField has used them.
    query.deleteField("acci18nField");
    query.deleteField("AIi18nField");
    reData.setColumnDesc("query",
        new String[]{"code", "amtWord", "payee", "accCode", "accName", "slmCode", "slmDesc", "curCode", "curDesc", "curSym"},
        new String[]{"code", "ce01_core.amtInWord", "ce01_core.payee", "ce01_core.accNo", "ce01_ac.accDesc", "ce01_core.slm", "ce01_core.slmDesc", "ce01_core.curCode", "ce01_core.curDesc", "ce01_core.curSym"});
  }

  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();
    ChequeJrDto jrDto = (ChequeJrDto)getReportDto();
    // The print is recorded only when the cheque-setting EJB is available, and this happens before
    // the data query runs.
    ChequeSettingLocal settingEJB = AcEJBLib.getChequeSettingEJB();
    if (settingEJB != null) {
      settingEJB.updatePrint(CawContext.getUser().getUid(), jrDto.getBeId(), jrDto.getChequeList());
    }
    String sql = "{CALL get_ac_cheque(" + jrDto.getBeId() + ",'')}";
    MacQuery query = new MacQuery();
    query.setQuery(sql);
    return fillAndAdjustData(query);
  }

  /**
   * Supplies the cheque-specific report variable wrapper in place of the default one.
   */
  public MacJrVar getJrVar(CawJrVar jrVar) {
    return new ChqueJrVar(jrVar);
  }
}
