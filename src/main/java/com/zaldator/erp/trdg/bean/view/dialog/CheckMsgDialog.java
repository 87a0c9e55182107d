/*
 * Shows a table of check messages taken from a CheckMsg JSON payload. The payload can come from an
 * EL lambda argument or a request parameter when the bean is built, or later from a dialog
 * parameter. initialized adds readable transaction type text, takes beId and the lot-number flags
 * from the first row or from trade settings, and publishes the flags as controller variables. A
 * row's open button opens that transaction's frame, and getDecimal picks decimal places from a
 * field name.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgCheckMsgDialog")
@ViewScoped
public class CheckMsgDialog extends ViewBean {

  private static final long serialVersionUID = 7945411281354920925L;

  /**
   * Starts empty and is replaced by the deserialized table. Later code checks for null because the
   * replacement may be null.
   */
  private SqlTable table = new SqlTable();

  private Long beId = 0L;

  /**
   * The lambda argument is tried first. The request parameter is used only when that argument is
   * null, so a non-null argument of another type loads nothing.
   */
  public CheckMsgDialog() {
    Object message = FacesUtil.getContext().getELContext().getLambdaArgument("message");

    if (message instanceof CheckMsg) {
      table = MacJSONUtil.jsonToObject(((CheckMsg) message).getJsonStr(),
          SqlTable.class);
    }

    if (message == null && FacesUtil.getRequestParamMap().containsKey("message")) {
      message = FacesUtil.getRequestParamMap().get("message");

      CheckMsg msg = MacJSONUtil.jsonToObject(ConvertLib.toString(message),
          CheckMsg.class);
      if (msg != null) {
        table = MacJSONUtil.jsonToObject(msg.getJsonStr(), SqlTable.class);
      }
    }
  }

  @Override
  public void initialized() {
    // A dialog "message" parameter replaces whatever the constructor loaded.
    if (controller instanceof DialogController) {
      DialogController dc = (DialogController) controller;
      if (dc.getParams().containsKey("message")) {
        Object message = dc.getParams().get("message");

        CheckMsg msg = MacJSONUtil.jsonToObject(ConvertLib.toString(message),
            CheckMsg.class);
        if (msg != null) {
          table = MacJSONUtil.jsonToObject(msg.getJsonStr(), SqlTable.class);
        }
      }
    }

    // tranTypeMess holds the module's message text, or the raw tranType code when no module
    // matches.
    if (table != null && table.size() > 0 && table.isFieldExist("tranType")) {
      table.addField(new SqlTableField("tranTypeMess", String.class));

      for (int rec = 1; rec <= table.size(); rec++) {
        Module module = CawGlobal.getModule(table.getValueStr(rec, "tranType"));
        if (module != null) {
          table.setValue(rec, "tranTypeMess", CawGlobal.getMess(module.getMess()));
        } else {
          table.setValue(rec, "tranTypeMess", table.getValueStr(rec, "tranType"));
        }
      }
    }
    // Both flags default to true and stay true when the table is null or empty.
    boolean useLotno = true;
    boolean useLotnoLot = true;

    if (table != null && table.size() > 0) {
      if (table.isFieldExist("beId")) {
        // Only the first row is read for beId and the lot-number flags.
        beId = table.getLong(1, "beId");
      }

      if (table.isFieldExist("useLotno")) {
        useLotno = table.getBoolean(1, "useLotno");
        if (table.isFieldExist("useLotnoLot")) {
          useLotnoLot = table.getBoolean(1, "useLotnoLot");
        }
        // useLotnoLot is forced to false whenever useLotno is false.
        if (!useLotno) {
          useLotnoLot = useLotno;
        }
      } else {
        // With no useLotno column, the flags come from trade settings, and only when a nonzero
        // beId was found.
        if (beId != 0) {
          useLotno = getUseLotno();
          useLotnoLot = getUseLotnoLot();
        }

      }
    }
    controller.setVariable("useLotno", useLotno);
    controller.setVariable("useLotnoLot", useLotnoLot);
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    if (vae.getComponent() instanceof EditTable) {
      EditTable eTable = (EditTable) vae.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

      if ("openButton".equals(vae.getActionCommand())) {
        Map<String, Object> paras = new HashMap<>();
        // Opens the frame named by the row's tranType and passes that row's tranId as "id".
        paras.put("id", table.getLong(rowIndex, "tranId"));
        WebUtil.openFrame(table.getString(rowIndex, "tranType"), paras);
      }
    }
  }

  public SqlTable getTable() {
    return table;
  }

  public void setTable(SqlTable table) {
    this.table = table;
  }

  /**
   * Matches lowercase substrings in the order qty, stk, amt, up, uc, and the first match wins. For
   * example, "stkQty" contains "qty", so it uses the calc quantity decimal. A name with no match
   * returns 0.
   */
  public int getDecimal(String field) {
    if (field.toLowerCase().contains("qty")) {
      return TradeUtil.getCalcQtyDecimal(beId);
    } else if (field.toLowerCase().contains("stk")) {
      return TradeUtil.getQtyStkDecimal(beId);
    } else if (field.toLowerCase().contains("amt")) {
      return MacUtil.getAmtDecimal(beId);
    } else if (field.toLowerCase().contains("up")) {
      return TradeUtil.getUpDecimal(beId);
    } else if (field.toLowerCase().contains("uc")) {
      return TradeUtil.getUcDecimal(beId);
    }

    return 0;
  }

  public boolean getAllowNs() {
    return TradeUtil.isAllowNs(beId);
  }

  public boolean getUseLotno() {
    return TradeUtil.getUseLotno(beId);
  }

  public boolean getUseLotnoLot() {
    return TradeUtil.checkUseLotnoLot(beId);
  }
}
