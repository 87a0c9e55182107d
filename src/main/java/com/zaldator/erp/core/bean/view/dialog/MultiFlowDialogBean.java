/*
 * Builds a read-only table of flow targets at construction, taken from a CheckMsg supplied as the
 * EL lambda argument "message". The message's JSON maps each key to a JSON map of fields. Each
 * field becomes one row whose tarFieldNameMess is that field's value, and the key fills the id,
 * module and table-label columns. Without a CheckMsg the table keeps its columns and has no rows.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.ui.util.FacesUtil;

import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreMultiFlowDialog")
@ViewScoped
public class MultiFlowDialogBean extends ViewBean {
  private static final long serialVersionUID = 7945411281354920925L;

  private SqlTable table;

  public MultiFlowDialogBean() {
    table = new SqlTable();
    table.addField(new SqlTableField("srcBeId", Long.class));
    table.addField(new SqlTableField("srcModule", String.class));
    table.addField(new SqlTableField("tarBeId", Long.class));
    table.addField(new SqlTableField("tarModule", String.class));
    table.addField(new SqlTableField("tarTableNameMess", String.class));
    table.addField(new SqlTableField("tarFieldNameMess", String.class));

    // Read from the EL context while the bean is constructed; any value other than a CheckMsg
    // leaves the table empty.
    Object message = FacesUtil.getContext().getELContext().getLambdaArgument("message");
    if (message instanceof CheckMsg) {
      Map result = JSON.parseObject(((CheckMsg) message).getJsonStr(), Map.class);
      for (Object key : result.keySet()) {
        // The value under each key is itself a JSON string, parsed into a map of field entries.
        Map fieldMap = JSON.parseObject(ConvertLib.toString(result.get(key)), Map.class);
        for (Object field : fieldMap.keySet()) {
          table.addRow();
          // Rows are numbered from 1, so table.size() addresses the row just added.
          table.setValue(table.size(), "tarFieldNameMess", fieldMap.get(field));

          String keyField = ConvertLib.toString(key);
          // A dotted key holds five parts: for example, "12.a.34.b.t1" gives srcBeId 12, srcModule
          // a, tarBeId 34, tarModule b and the label of table t1. A key without a dot is taken as
          // a table name alone, and the ids and modules stay unset.
          if (keyField.contains(".")) {
            String[] array = keyField.split("\\.");
            table.setValue(table.size(), "srcBeId", ConvertLib.toLong(array[0]));
            table.setValue(table.size(), "srcModule", ConvertLib.toString(array[1]));
            table.setValue(table.size(), "tarBeId", ConvertLib.toLong(array[2]));
            table.setValue(table.size(), "tarModule", ConvertLib.toString(array[3]));
            table.setValue(table.size(), "tarTableNameMess", CawGlobal.getDDTable(array[4]).getMess());
          } else {
            table.setValue(table.size(), "tarTableNameMess", CawGlobal.getDDTable(keyField).getMess());
          }
        }
      }
    }

  }

  public SqlTable getTable() {
    return table;
  }

  public void setTable(SqlTable table) {
    this.table = table;
  }

}
