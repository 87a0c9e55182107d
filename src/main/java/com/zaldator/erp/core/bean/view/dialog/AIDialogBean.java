/*
 * Backs a dialog for entering analysis item codes and built-in dimension ids for customer, vendor,
 * project, staff, cost centre and virtual department. On initialisation it copies each incoming
 * dialog parameter into a controller variable of the same name, converting ids to Long. It then
 * makes inputs read-only or hidden according to the isReadOnly, beId and showBuildIn parameters.
 * The page binds to those variables. The OK button gathers their current values into a map under
 * the same keys and returns it with OK status, while the quit button closes with CANCEL and no
 * values.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreAIDialog")
@ViewScoped
public class AIDialogBean extends MacViewBean {

  private static final long serialVersionUID = 1L;

  @Override
  public DialogController getController() {
    return (DialogController) controller;
  }

  @Override
  protected void initialized() {

    // read-only flag, used below to disable the inputs
    if (getController().getParam("isReadOnly") != null) {
      controller.setVariable("isReadOnly",
          ConvertLib.toBoolean(getController().getParam("isReadOnly")));
    } else {
      // A missing parameter defaults to false, so the later toBoolean reads of this variable
      // always find a stored flag.
      controller.setVariable("isReadOnly", false);
    }

    // input extra accounting item
    for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
      // A variable is stored for every index from 1 to numAICode, so an absent parameter still
      // stores whatever toLong returns for null.
      controller.setVariable("AI" + i, ConvertLib.toLong(getController().getParam("AI" + i)));
    }

    if (ConvertLib.toBoolean(controller.getVariable("isReadOnly"))) {
      for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
        WebUtil.setReadonly(true, new String[]{"AI" + i});
      }
    }

    // Per-code visibility is only adjusted when a business entity id is passed. The map keys are
    // code numbers, so an entry 3 -> false hides component AI3, and codes missing from the map
    // keep their default rendering.
    if (getController().getParam("beId") != null) {
      Map<Integer, Boolean> visibleMap =
          MacUtil.getIfAICodeVisible(ConvertLib.toLong(getController().getParam("beId")));
      if (visibleMap != null) {
        for (Map.Entry<Integer, Boolean> entry : visibleMap.entrySet()) {
          Integer aiCode = entry.getKey();
          Boolean show = entry.getValue();
          WebUtil.setRendered(show, new String[]{"AI" + aiCode});
        }
      }
    }

    // show build-in columns if showBuildIn flag is true
    if (getController().getParam("showBuildIn") != null) {
      controller.setVariable("showBuildIn",
          ConvertLib.toBoolean(getController().getParam("showBuildIn")));
    } else {
      controller.setVariable("showBuildIn", false);
    }

    // customer
    controller.setVariable("cusId", ConvertLib.toLong(getController().getParam("cusId")));

    // vendor
    controller.setVariable("venId", ConvertLib.toLong(getController().getParam("venId")));

    // project
    controller.setVariable("proId", ConvertLib.toLong(getController().getParam("proId")));

    // staff
    controller.setVariable("staffId", ConvertLib.toLong(getController().getParam("staffId")));

    // cost center
    controller.setVariable("cnDeptId", ConvertLib.toLong(getController().getParam("cnDeptId")));

    // vir dept
    controller.setVariable("virDeptId", ConvertLib.toLong(getController().getParam("virDeptId")));

    if (ConvertLib.toBoolean(controller.getVariable("isReadOnly"))) {
      WebUtil.setReadonly(true,
          new String[]{"cusId", "venId", "proId", "staffId", "cnDeptId", "virDeptId"});
    }

    // The flag is read back from the variable rather than the parameter, so it reflects the false
    // default stored above when showBuildIn was not passed.
    boolean showBuildIn = ConvertLib.toBoolean(controller.getVariable("showBuildIn"));
    boolean enableVirDept =
        VirDeptUtil.enableVirDept(ConvertLib.toLong(getController().getParam("beId")));

    WebUtil.setRendered(showBuildIn, new String[]{"cusId", "venId", "proId", "staffId", "cnDeptId"});
    // The virtual department input needs both conditions: with showBuildIn true but virtual
    // departments disabled for the entity, the other five ids show and virDeptId stays hidden.
    WebUtil.setRendered(showBuildIn && enableVirDept, new String[]{"virDeptId"});

  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);

    // Component ids other than the two buttons get only the superclass handling.
    if (vae.getComponent().getId().equals("btn_ok")) {
      Map<String, Object> params = new HashMap<>();
      for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
        // Keys match the variable names set in initialized, so the caller reads AI1 to AIn and the
        // dimension ids under the names it passed in.
        params.put("AI" + i, controller.getVariable("AI" + i));
      }

      params.put("cusId", controller.getVariable("cusId"));
      params.put("venId", controller.getVariable("venId"));
      params.put("proId", controller.getVariable("proId"));
      params.put("staffId", controller.getVariable("staffId"));
      params.put("cnDeptId", controller.getVariable("cnDeptId"));
      params.put("virDeptId", controller.getVariable("virDeptId"));
      getController().closeDialog(DialogObject.DialogStatus.OK, params);
    } else if (vae.getComponent().getId().equals("btn_quit")) {
      getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
    }
  }

}
