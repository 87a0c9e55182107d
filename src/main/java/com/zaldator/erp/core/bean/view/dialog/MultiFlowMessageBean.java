/*
 * Turns a message's JSON payload into a table of missing required fields, with the flow id and the
 * source and target ids and modules. All the work happens in the constructor, which reads the
 * inherited msg. An empty payload goes to showAaalyzeError. Otherwise the info text becomes the
 * required-field-missing message, and once the JSON parses showDetail turns true and one row is
 * added per reported field. Getters expose these values to the view.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.message.CawMessageBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreMultiFlowMessageDialog")
@ViewScoped
public class MultiFlowMessageBean extends CawMessageBean {
  private static final long serialVersionUID = 7945411281354920925L;

  private SqlTable table;
  /**
   * Stays false unless the payload is present and parses to an object.
   */
  private boolean showDetail;
  private long flowId;
  private long srcBeId;
  private String srcModule;
  private long tarBeId;
  private String tarModule;

  public MultiFlowMessageBean() {
    table = initTable();
    showDetail = false;
    flowId = 0;
    srcBeId = 0;
    srcModule = "";
    tarBeId = 0;
    tarModule = "";

    // Uses msg from the parent class, so it must already be set when this constructor runs.
    String fkStr = msg.getJsonStr();

    if (StringLib.isEmpty(fkStr)) {
      showAaalyzeError();
    } else {
      setShowInfo(CawGlobal.getMess("msg.requiredFieldMiss"));
      JSONObject errorObj = JSON.parseObject(fkStr);
      if (errorObj != null) {
        this.showDetail = true;
        // fastjson's getLongValue yields 0 for an absent key, so missing ids read as 0.
        this.setFlowId(errorObj.getLongValue("flowId"));
        this.setSrcBeId(errorObj.getLongValue("srcBeId"));
        this.setSrcModule(errorObj.getString("srcModule"));
        this.setTarBeId(errorObj.getLongValue("tarBeId"));
        this.setTarModule(errorObj.getString("tarModule"));
        // Each element of "fields" is expected to carry rowNo, srcTableName, srcFieldName,
        // tarTableName and tarFieldName.
        JSONArray data = errorObj.getJSONArray("fields");
        for (int i = 0; i < data.size(); i++) {
          JSONObject obj = data.getJSONObject(i);
          // addRow returns the new row's index, which the following sets use.
          int index = table.addRow();
          table.setValue(index, "rowNo", obj.get("rowNo"));

          // An unknown table name leaves both label columns for that side empty; the field label
          // is set only when the table's column map holds that field name.
          DdTable srcTable = CawGlobal.getDDTable(obj.getString("srcTableName"));
          if (srcTable != null) {
            table.setValue(index, "srcTableMess", srcTable.getMess());
            String srcFieldName = obj.getString("srcFieldName");
            if (srcTable.getColumn().containsKey(srcFieldName)) {
              table.setValue(index, "srcFieldMess", srcTable.getColumn().get(srcFieldName).getMess());
            }
          }

          // The target side follows the same rules as the source side.
          DdTable tarTable = CawGlobal.getDDTable(obj.getString("tarTableName"));
          if (tarTable != null) {
            table.setValue(index, "tarTableMess", tarTable.getMess());
            String tarFieldName = obj.getString("tarFieldName");
            if (tarTable.getColumn().containsKey(tarFieldName)) {
              table.setValue(index, "tarFieldMess", tarTable.getColumn().get(tarFieldName).getMess());
            }
          }
        }
      }
    }

  }

  /**
   * Defines five string columns; rowNo is also stored as a string.
   */
  public SqlTable initTable() {
    SqlTable table = new SqlTable();
    table.addField(new SqlTableField("srcTableMess", String.class));
    table.addField(new SqlTableField("srcFieldMess", String.class));
    table.addField(new SqlTableField("tarTableMess", String.class));
    table.addField(new SqlTableField("tarFieldMess", String.class));
    table.addField(new SqlTableField("rowNo", String.class));
    return table;
  }

  public SqlTable getTable() {
    return table;
  }

  public void setTable(SqlTable table) {
    this.table = table;
  }

  public long getFlowId() {
    return flowId;
  }

  public void setFlowId(long flowId) {
    this.flowId = flowId;
  }

  public long getSrcBeId() {
    return srcBeId;
  }

  public void setSrcBeId(long srcBeId) {
    this.srcBeId = srcBeId;
  }

  public String getSrcModule() {
    return srcModule;
  }

  public void setSrcModule(String srcModule) {
    this.srcModule = srcModule;
  }

  public long getTarBeId() {
    return tarBeId;
  }

  public void setTarBeId(long tarBeId) {
    this.tarBeId = tarBeId;
  }

  public String getTarModule() {
    return tarModule;
  }

  public void setTarModule(String tarModule) {
    this.tarModule = tarModule;
  }

  public boolean isShowDetail() {
    return showDetail;
  }

  public void setShowDetail(boolean showDetail) {
    this.showDetail = showDetail;
  }

}
