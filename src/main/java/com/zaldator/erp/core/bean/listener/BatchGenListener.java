package com.zaldator.erp.core.bean.listener;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.RestFulLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.ApvSettingLocal;
import com.zaldator.core.share.localinterface.general.WfLocal;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenStatus;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTableModel;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Mixin for record modules filled one document per frame from a session-wide batch-generate
 * status; most defaults act only when the status names this listener's class.
 */
public interface BatchGenListener {

  long getBeId();

  /**
   * return current view controller
   *
   * @return ModuleController
   */
  ModuleController getController();

  /**
   * get current batch generate count
   *
   * @return int
   */
  int getCurCount();

  /**
   * set current batch generate count
   *
   * @param curCount current batch generate count
   */
  void setCurCount(int curCount);

  /**
   * get current frame's batch generate doing doc id
   *
   * @return doc id
   */
  long getGenId();

  /**
   * set current frame's batch generate doing doc id
   *
   * @param genId doc id
   */
  void setGenId(long genId);

  /**
   * get current frame's batch generate flag
   *
   * @return boolean
   */
  boolean getBatchGenFlag();

  /**
   * set current frame's batch generate flag
   *
   * @param batchGenFlag boolean
   */
  void setBatchGenFlag(boolean batchGenFlag);

  /**
   * load source table into current module table
   *
   * @param sourceTable source table
   * @param extraParam extra parameter for user
   */
  void loadBatchGenData(SqlTable sourceTable, JSONObject extraParam);

  /**
   * return current module main table model
   *
   * @return EditTableModel
   */
  EditTableModel getBatchGenModel();

  /**
   * clear current module main table model all data
   */
  default void clearTableData() {
    EditTableModel tableModel = getBatchGenModel();
    if (tableModel != null) {
      tableModel.clear();
    }
  }

  /**
   * return batch generate data of current session
   *
   * @return BatchGenStatus
   */
  default BatchGenStatus getBatchGenStatus() {
    Map<String, Object> sessionMap =
        FacesUtil.getSessionMap(FacesUtil.getContext());
    if (sessionMap.containsKey("BatchGenData")) {
      return (BatchGenStatus) sessionMap.get("BatchGenData");
    }
    return null;
  }

  /**
   * open a frame after current module finish
   */
  default void openFrame() {
    openFrame(false);
  }

  /**
   * open a frame after current module finish
   *
   * @param wait : wait current document finish
   */
  default void openFrame(boolean wait) {
    BatchGenStatus status = getBatchGenStatus();
    // A new frame opens only while the open-frame count is below the run limit and unfinished
    // records remain.
    if (status != null && status.getFrameCount() < status.getMaxRunCount()
        && status.getCurCount() < status.getTTLCount()) {

      // set parameter for parameter on current module
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("beId", getBeId());
      params.put("batchGenModule", true);

      // When waiting, counters are left alone and no lock count is passed, so the new frame claims
      // its own record on load.
      if (!wait) {
        status.addFrameCount();
        int lockCount = status.addCount();
        if (lockCount != -1) {
          params.put("batchLockCount", lockCount);
        }
      }

      String script = openFrame(status.getCurModule(), params, wait);

      if (!StringLib.isEmpty(script)) {
        FacesAssistant.getCurrentInstance().execute(script);
      }
    }
  }

  /**
   * open a batch generate module by menu code
   *
   * @param menuCode : menu code of batch generate module
   * @param params : parameter for new frame
   * @param wait : wait current document finish
   */
  default String openFrame(String menuCode, Map<String, Object> params,
      boolean wait) {
    String frameHash = null;
    MenuItemConfig menuItem =
        (MenuItemConfig) CawCache.getObject("menuCache", menuCode);
    if (menuItem != null) {
      // An unknown menu code yields no hash, and an empty script is returned.
      frameHash = "#" + menuCode + "/" + menuItem.getSrc();
    }
    if (frameHash != null) {
      StringBuilder scriptBuilder = new StringBuilder();
      scriptBuilder.append("if(top.myApp) {");
      if (wait) {
        // Waiting wraps the open call in a 500 ms timeout so the current document can finish
        // first.
        scriptBuilder.append("window.setTimeout(function () {");
      }
      scriptBuilder.append("top.myApp.openFrame('").append(frameHash)
          .append("'");
      if (params != null && !params.isEmpty()) {
        scriptBuilder.append(", ").append(JSONObject.toJSONString(params));
      }
      scriptBuilder.append(");");

      if (wait) {
        scriptBuilder.append("}, 500);");
      }
      scriptBuilder.append("}");

      return scriptBuilder.toString();
    }
    return "";
  }

  /**
   * start batch generate action
   */
  default void initBatchGenData() {
    // next is initial batch generate module
    BatchGenStatus status = getBatchGenStatus();
    if (status != null && status.getRunCount() < status.getTTLCount()) {
      // set current index
      int curCount = status.addCount();
      // A non-positive count means no record could be claimed, so nothing opens.
      if (curCount > 0) {
        // update current count on current module
        setCurCount(curCount);
        // open a new generate module
        openFrame();
      }
    }
  }

  /**
   * batch generate module load initial action
   */
  default void initBatchGenListener() {
    BatchGenStatus status = getBatchGenStatus();
    if (status != null && this.getClass().getName()
        .equals(status.getBeanListener())) {
      if (getBatchGenFlag()
          || FacesUtil.getRequestParamMap().containsKey("batchGenModule")) {
        // set batch generate flag
        setBatchGenFlag(true);

        // A lock count passed in the request means the opener already claimed this frame's record;
        // otherwise the frame claims one itself.
        if (FacesUtil.getRequestParamMap().containsKey("batchLockCount")) {
          int lockCount = ConvertLib.toInteger(
              FacesUtil.getRequestParamMap().get("batchLockCount"));
          setCurCount(lockCount);
          // open a new generate module
          openFrame();
        } else {
          // generate
          initBatchGenData();
        }
      }
    }
  }

  /***
   * is action after created action
   *
   * @param action {@link ModuleAction}
   */
  default void batchGenListenerAfterCreated(ModuleAction action) {
    BatchGenStatus status = getBatchGenStatus();
    if (status != null && this.getClass().getName()
        .equals(status.getBeanListener()) && getCurCount() > 0) {
      // A record opened in view status stops the batch rather than loading data.
      if (ConvertLib.toBoolean(getController().getVariable("viewStatus"))) {
        // stop batch generate action
        status.setRunning(false);
      } else {
        SqlTable sourceTable = status.getSourceTable(getCurCount());
        if (sourceTable != null && sourceTable.size() > 0) {
          try {
            // clear all table data
            clearTableData();
            // load data into table
            loadBatchGenData(sourceTable, status.getExtraParam());
            // set batch generate run
            status.setRunning(true);
          } catch (Exception e) {
            CawLog.error(e.getMessage());
            // stop batch generate action
            status.setRunning(false);
          }
        }
      }
    }
  }

  /***
   * is action after saved action
   *
   * @param action {@link ModuleAction}
   */
  default void batchGenListenerAfterSaved(ModuleAction action) {
    BatchGenStatus status = getBatchGenStatus();
    if (status != null && this.getClass().getName()
        .equals(status.getBeanListener()) && getCurCount() != 0) {
      long genId = 0;
      // genId stays 0 when the save failed; the completion is still recorded against the current
      // count.
      if ((boolean) action
          .getDataOrDefault(ModuleAction.ActionParam.status, false)) {
        if (getController().getId() > 0) {
          genId = getController().getId();
        } else {
          genId = ConvertLib.toLong(action.getData(ModuleAction.ActionParam.id));
        }
      }
      status.addComCount(getCurCount(), genId);

      if (status.isSubmit() && genId > 0) {
        submitRecord(getController().getModule(), genId);
      }
      // reset cur count
      setCurCount(0);

      if ((boolean) action
          .getDataOrDefault(ModuleAction.ActionParam.status, false)) {
        // After the last record, either the frame keeps the id for returning to the batch screen
        // or the next module is opened.
        if (status.getComCount() == status.getTTLCount()) {
          if (!status.changeModule()) {
            // keep the generated doc id for going back to batch generate
            setGenId(genId);
          } else {
            openFrame(true);
          }
        }
      } else {
        // A failed save ends batch mode for this frame and stops the run.
        setBatchGenFlag(false);
        status.setRunning(false);
      }
    }
  }

  /**
   * submit record
   *
   * @param tranType : transaction Type
   * @param tranId : tranasction Id
   */
  default void submitRecord(String tranType, long tranId) {
    // Submission failures are only logged, so a failed approval submit never blocks the save flow.
    try {
      ApvSettingLocal apvEJB = JNDILocator.getInstance()
          .lookupEJB("ApvSettingEJB", ApvSettingLocal.class);
      SqlEntity apvSetting = apvEJB.getApvSetting(tranType);
      if (apvSetting != null) {
        boolean needApv =
            apvSetting.getMainData().getBoolean(1, "needApv");
        String apvDocSource =
            apvSetting.getMainData().getString(1, "apvDocSource");
        // Records whose approval source is "chgNoteOnly" are not submitted.
        if (needApv && !apvDocSource.equals("chgNoteOnly")) {
          WfLocal wfEjb =
              JNDILocator.getInstance().lookupEJB("WfEJB",
                  WfLocal.class);
          Response res = wfEjb.submitRecord(tranType, tranId, "", "", "");
          if (!RestFulLib.isResponseOK(res)) {
            CawLog.info("SubmitRecord " + tranType + "(" + tranId + ") :"
                + RestFulLib.getFirstMsgStr(res));
          }
        }
      }
    } catch (Exception e) {
      CawLog.info(e.getMessage());
    }
  }

  /**
   * handle view action
   *
   * @param vae {@link ViewActionEvent}
   */
  default void batchGenListenerActionPerformed(ViewActionEvent vae) {
    BatchGenStatus status = getBatchGenStatus();
    if (status != null && this.getClass().getName()
        .equals(status.getBeanListener())) {
      String command = vae.getActionCommand();
      if (command.equals("backToBatchGen")) {
        // show batch generate module
        FacesAssistant.getCurrentInstance()
            .execute("top.myApp.activeFrame('" + status.getFrameKey() + "')");
        getController().setVariable("showBackBtn", false);
        setGenId(0);
        WebUtil.update(new String[] {"toolbar"});
      }
    }
  }

  /**
   * run javascript on current module
   */
  default void runJSScript() {
    BatchGenStatus status = getBatchGenStatus();
    if (status != null && this.getClass().getName()
        .equals(status.getBeanListener())) {
      // A claimed record is saved by clicking the save button; otherwise a finished frame returns
      // to the batch screen.
      if (getCurCount() != 0) {
        // save current data
        StringBuilder sb = new StringBuilder();
        sb.append("if( $(\"button[data-action='save']\").length>0 )");
        sb.append("{ $(\"button[data-action='save']\").trigger('click'); }");
        FacesAssistant.getCurrentInstance().execute(sb.toString());
      } else if (getGenId() != 0) {
        // show batch generate module
        StringBuilder sb = new StringBuilder();
        sb.append(
            "if( $(\"button[data-action='backToBatchGen']\").length>0 )");
        sb.append(
            "{$(\"button[data-action='backToBatchGen']\").trigger('click'); }");
        FacesAssistant.getCurrentInstance().execute(sb.toString());
      }

      // Only the frame that fills the last run slot claims the next record and creates a new one
      // in place.
      if (getBatchGenFlag() && getCurCount() == 0
          && status.getCurCount() < status.getTTLCount()
          && status.getMaxRunCount() == status.getFrameCount()) {
        initBatchGenData();
        if (getCurCount() != 0) {
          getController().createRecord();
        }
      }
    }
    getController().setVariable("showBackBtn", getGenId() != 0);
  }

}
