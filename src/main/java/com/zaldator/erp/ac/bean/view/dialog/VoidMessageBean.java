/*
 * Backs a dialog that lists the entries carried by a CheckMsg. The message comes from the EL
 * lambda argument "message", and its JSON string is parsed into a SqlTable. Each parsed row is
 * copied into the display table with a moduleMess column added. moduleMess holds the module's
 * message text when CawGlobal knows the ce01Module code, and the code itself otherwise. A listener
 * on the "voidMessage" edit table takes the moduleId column's lookup type from the row's
 * ce01Module value.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;
import java.util.Date;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acVoidMessageBean")
@ViewScoped
public class VoidMessageBean extends ViewBean {

  private static final long serialVersionUID = 4233668191032882236L;
  private SqlTable table;

  @Override
  protected void initialized() {
    initTable();
    // If the argument is not a CheckMsg, or the parsed table is null or empty, the table stays
    // empty.
    Object message = FacesUtil.getContext().getELContext().getLambdaArgument("message");
    if (message instanceof CheckMsg) {
      CheckMsg msg = (CheckMsg) message;
      SqlTable chkTable = MacJSONUtil.jsonToObject(msg.getJsonStr(),
          SqlTable.class);
      if (chkTable != null && chkTable.size() > 0) {
        for (int rec : chkTable) {
          // The returned index is used as the row in table, so moduleMess is written to the copied
          // row rather than at rec.
          int i = SqlTableLib.copyRow(rec, chkTable, table);
          String moduleMess = chkTable.getValueStr(rec, "ce01Module");
          Module module = CawGlobal.getModule(moduleMess);
          if (module != null) {
            moduleMess = module.getMess();
          }
          table.setValue(i, "moduleMess", moduleMess);
        }
      }
    }

    EditTable eTable = (EditTable) WebUtil.findComponent("voidMessage");
    if (eTable != null) {
      EditTableModel tableModel = eTable.getModel();
      if (tableModel != null) {
        tableModel.addListener(new DefaultActionListener());
      }
    }
  }

  private void initTable() {
    table = new SqlTable();
    table.addField(new SqlTableField("moduleId", Long.class));
    table.addField(new SqlTableField("ce01Module", String.class));
    table.addField(new SqlTableField("moduleMess", String.class));
    table.addField(new SqlTableField("tDate", Date.class));
    table.addField(new SqlTableField("expiredDate", Date.class));
  }

  public SqlTable getTable() {
    // If the page reads the table before initialized has run, initialization runs here.
    if (table == null) {
      initialized();
    }
    return table;
  }

  public void setTable(SqlTable table) {
    this.table = table;
  }

  class DefaultActionListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String getLookupType(String tableName, int rowIndex, String columnName) {
      if ("moduleId".equals(columnName)) {
        return table.getValueStr(rowIndex, "ce01Module");
      }
      // Every column other than moduleId gets an empty lookup type.
      return "";
    }
  }
}
