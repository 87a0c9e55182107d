/*
 * Applies batch-number changes sent as JSON. Each row names a module, a transaction id, the old
 * batch number and the new one. A row without an old number gets an insert statement and any other
 * row an update, and every row also gets a statement that sets the transaction's own batch number.
 * All statements are concatenated and run in one CawDs call, and the reply is a one-row JSON
 * status table.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.UpdateBatchNoLocal;
import com.zaldator.erp.ac.share.interfaces.restful.UpdateBatchNoRestful;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_ac/UpdateBatchNoEJB")
@Local({UpdateBatchNoLocal.class, UpdateBatchNoRestful.class})
public class UpdateBatchNoEJB implements UpdateBatchNoLocal, UpdateBatchNoRestful {

  @Override
  public Response wsUpdateBatchNo(long beId, String updateTableJson) {
    SqlTable resultTable = new SqlTable();
    resultTable.addField(new SqlTableField("status", Boolean.class));
    resultTable.addField(new SqlTableField("message", String.class));
    resultTable.addRow();
    resultTable.setValue(1, "status", true);

    // A null parse result gets status false and the invalid-input message. An empty table still
    // runs the empty script and reports success.
    SqlTable updateTable = JSON.parseObject(updateTableJson, SqlTable.class);

    if (updateTable != null) {
      String genSql = "";
      if (!MacSqlTableLib.isEmptyTable(updateTable)) {

        String curModuleName, oriBatchNo, curNewBatchNo;
        long curTranId;

        for (int i = 1; i <= updateTable.size(); i++) {
          curModuleName = updateTable.getString(i, "module");
          curTranId = updateTable.getLong(i, "tranId");
          oriBatchNo = updateTable.getString(i, "oriBatchNo");
          curNewBatchNo = updateTable.getString(i, "NewBatchNo");

          // An empty oriBatchNo chooses the insert statement and any other value the update; both
          // calls pass true as the last argument.
          if (StringLib.isEmpty(oriBatchNo)) {
            genSql += FinanceUtil.genInsertBatchNoSql(beId, curModuleName, curTranId, curNewBatchNo, true);
          } else {
            genSql += FinanceUtil.genUpdateBatchNoSql(beId, curModuleName, curTranId, curNewBatchNo, true);
          }

          // Runs for every row, after the insert or update, so the row's statements stay together
          // in the script.
          genSql += FinanceUtil.genUpdateTranBatchNoSql(beId, curModuleName, curTranId, curNewBatchNo);
        }
      }

      CawDs.getSqlResult(genSql);

      resultTable.setValue(1, "message", CawGlobal.getMess("ce01_core.updateSuccess"));
    } else {
      resultTable.setValue(1, "status", false);
      resultTable.setValue(1, "message", CawGlobal.getMess("ce01_core.invalidDataInput"));
    }

    return Response.ok(MacJSONUtil.objectToJson(resultTable)).build();
  }

}
