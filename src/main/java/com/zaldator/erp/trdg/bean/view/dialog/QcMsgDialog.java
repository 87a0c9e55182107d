/*
 * Shows QC check results in two grids. The constructor takes the message from the EL lambda
 * argument as a CheckMsg or, failing that, from a JSON request parameter. It decodes the message
 * into a list of tables, using the first as the main table and the second as the detail table, and
 * takes beId from the first main row. Initialization attaches a listener to each grid so a row's
 * sourceId lookup follows its own sourceType.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgQcMsgDialog")
@ViewScoped
public class QcMsgDialog extends ViewBean {

  private static final long serialVersionUID = 7945411281354920925L;

  /**
   * Both tables start empty so they remain usable when no message is found or it holds fewer than
   * two tables.
   */
  private SqlTable table = new SqlTable();
  private SqlTable detailTable = new SqlTable();
  /**
   * Defaults to 0, which getQtyDecimal uses when the main table lacks a beId column.
   */
  private Long beId = 0L;

  public QcMsgDialog() {
    List<SqlTable> msgResults = null;
    Object message = FacesUtil.getContext().getELContext().getLambdaArgument("message");
    if (message instanceof CheckMsg) {
      msgResults = MacJSONUtil.jsonToList(((CheckMsg) message).getJsonStr(), SqlTable.class);
    }
    // The request parameter is tried only when there is no lambda argument; it holds a whole
    // CheckMsg as JSON whose jsonStr in turn holds the table list.
    if (message == null && FacesUtil.getRequestParamMap().containsKey("message")) {
      message = FacesUtil.getRequestParamMap().get("message");
      {
        CheckMsg msg = MacJSONUtil
            .jsonToObject(ConvertLib.toString(message), CheckMsg.class);
        if (msg != null) {
          msgResults = MacJSONUtil.jsonToList(msg.getJsonStr(), SqlTable.class);
        }
      }
    }
    if (msgResults != null) {
      // With fewer than two tables both stay empty; any tables beyond the second are ignored.
      if (msgResults.size() >= 2) {
        table = msgResults.get(0);
        detailTable = msgResults.get(1);
      }
    }
    if (table != null && table.size() > 0 && table.isFieldExist("beId")) {
      // Row 1 is the first row, since rows are 1-based.
      beId = table.getLong(1, "beId");
    }
  }

  @Override
  protected void initialized() {
    // Each grid gets its own listener instance, and a grid missing from the view is skipped.
    EditTableModel model = getTableModel("qcCheckTable");
    if (model != null) {
      model.addListener(new DefaultActionListener());
    }
    model = getTableModel("qcDetailTable");
    if (model != null) {
      model.addListener(new DefaultActionListener());
    }
  }


  class DefaultActionListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String getLookupType(String tableName, int rowIndex, String colName) {
      // The row's sourceType is read from whichever table backs the grid, so the main and detail
      // grids each use their own data.
      if (tableName.equals("qcCheckTable") && colName.equals("sourceId")) {
        return getTable().getValueStr(rowIndex, "sourceType");
      } else if (tableName.equals("qcDetailTable") && colName.equals("sourceId")) {
        return getDetailTable().getValueStr(rowIndex, "sourceType");
      }
      return "";
    }

  }

  public SqlTable getTable() {
    return table;
  }

  public void setTable(SqlTable table) {
    this.table = table;
  }

  public SqlTable getDetailTable() {
    return detailTable;
  }

  public void setDetailTable(SqlTable detailTable) {
    this.detailTable = detailTable;
  }

  public int getQtyDecimal() {
    return TradeUtil.getQtyDecimal(beId);
  }

}
