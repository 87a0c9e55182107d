/*
 * Fills a read-only table of documents that reference accounting periods, using a CheckMsg passed
 * as the lambda argument named message. initTable first defines the eight columns. initialized
 * then parses the message's JSON text as a list, converts each element to an AccPrdRefErrorItem,
 * and adds one row per item with a display module name, a translated period type and a combined
 * period label. Finally the edit table accPrdRefDialog is reloaded so the page shows the new rows.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.entity.AccPrdRefErrorItem;
import com.zaldator.ui.util.FacesUtil;

import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreAccPrdRefDialog")
@ViewScoped
public class AccPrdRefDialogBean extends ViewBean {

  private static final long serialVersionUID = 7945411281354920925L;
  /**
   * initTable replaces this with a fresh table, so rows from any earlier run are dropped.
   */
  private SqlTable table = new SqlTable();

  @Override
  protected void initialized() {
    // The columns must exist before rows are added and values are set further down.
    initTable();

    Object message = FacesUtil.getContext().getELContext().getLambdaArgument("message");

    // Any other kind of argument, or none at all, leaves the table empty but still triggers the
    // reload.
    if (message instanceof CheckMsg) {
      CheckMsg msg = (CheckMsg) message;

      if (!StringLib.isEmpty(msg.getJsonStr())) {
        // The JSON is parsed twice: first into generic objects, then each object is serialised and
        // read again as the typed item.
        List<JSONObject> errorItems = (List<JSONObject>) JSON.parseObject(msg.getJsonStr(), List.class);
        if (errorItems != null && errorItems.size() > 0) {
          for (JSONObject json : errorItems) {
            AccPrdRefErrorItem item =
                JSON.parseObject(json.toJSONString(), AccPrdRefErrorItem.class);
            if (item != null) {
              int newRowIndex = table.addRow();
              String moduleName = item.getModule();
              // Falls back to the raw module name when no module of that name is registered.
              String moduleNameDisplay = moduleName;
              String translatedTypes = " - ";
              String accPrdType = item.getAccPrdType();

              Module m = CawGlobal.getModule(moduleName);
              if (m != null) {
                moduleNameDisplay = CawGlobal.getMess(m.getMess());
              }

              // For example, finYear 5, accPrd 4 and extraNo 2 give 5-4-2, while an extraNo of
              // zero or less gives 5-4.
              String sumAccPrd = item.getFinYear() + "-" + item.getAccPrd();
              if (item.getExtraNo() > 0) {
                sumAccPrd += "-" + item.getExtraNo();
              }

              // Only monthly and weekly get a translated label; any other type shows the
              // placeholder " - ".
              switch (accPrdType) {
                case "monthly":
                  translatedTypes = CawGlobal.getMess("ce01_core.monthlyPeriod");
                  break;

                case "weekly":
                  translatedTypes = CawGlobal.getMess("ce01_core.weeklyPeriod");
                  break;

                default:
                  break;
              }

              // Values are written by column name, so each name here must match one added in
              // initTable.
              table.setValue(newRowIndex, "moduleNameDisplay", moduleNameDisplay);
              table.setValue(newRowIndex, "module", moduleName);
              table.setValue(newRowIndex, "code", item.getCode());
              table.setValue(newRowIndex, "tDate", item.gettDate());
              table.setValue(newRowIndex, "accPrdType", translatedTypes);
              table.setValue(newRowIndex, "accPrd", sumAccPrd);
              table.setValue(newRowIndex, "startDate", item.getStartDate());
              table.setValue(newRowIndex, "endDate", item.getEndDate());
            }
          }
        }
      }
    }

    MacWebUtil.reloadEditTable("accPrdRefDialog");
  }

  private void initTable() {
    table = new SqlTable();
    table.addField(new SqlTableField("module", String.class));
    table.addField(new SqlTableField("moduleNameDisplay", String.class));
    table.addField(new SqlTableField("code", String.class));
    table.addField(new SqlTableField("tDate", Date.class));
    table.addField(new SqlTableField("accPrdType", String.class));
    table.addField(new SqlTableField("accPrd", String.class));
    table.addField(new SqlTableField("startDate", Date.class));
    table.addField(new SqlTableField("endDate", Date.class));
  }

  public SqlTable getTable() {
    return table;
  }

  public void setTable(SqlTable table) {
    this.table = table;
  }

}
