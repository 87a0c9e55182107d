/*
 * Tracks a module's code (primary key) field across the view lifecycle. It turns a save into a
 * save-as when that key changed on an existing record, and enables or disables the code input from
 * code-generation settings and user rights. It also copies a brief description into an empty
 * description, and prunes footer rows from draft templates whose source records are gone or
 * completed. controllerInitialized must run first, since it binds the controller, the module and
 * the key field name that every later hook uses. The hooks share state only through controller
 * variables: primaryField, oldPrimaryKey, orgPrimaryKey and reCalcAfterDraftTemplate.
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.decorator.DraftTemplateDecorator;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleData;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.ModuleFuncRight;
import com.zaldator.erp.core.bean.decorator.ERPViewDecorator;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.util.ModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * Acts both as the view listener and, once registered in controllerInitialized, as a
 * draft-template decorator on the same controller.
 */
public class ERPViewListener implements ModuleViewListener, DraftTemplateDecorator {
  /**
   * Null until a ModuleController is bound; afterCreated and refreshCodeField check it before use.
   */
  protected ModuleController controller;
  /**
   * Name of the key column in the main table; may stay empty when the module defines none.
   */
  private String primaryField;
  private Module module;

  /**
   * Any other controller type is ignored, so the listener stays unbound and module and
   * primaryField stay null.
   */
  public void controllerInitialized(ViewController controller) {
    if (controller instanceof ModuleController) {
      this.controller = (ModuleController) controller;
      // Module must be assigned before setPrimaryField, which reads its gen-code field and main
      // table.
      module = CawGlobal.getModule(this.controller.getModule());
      setPrimaryField();
      controller.addViewDecorator(this);
    }
  }

  /**
   * Records the new record's key as the baseline that beforeSave compares against.
   */
  public void afterCreated(ModuleAction action) {
    if (this.controller != null) {
      setPrimarykey();
    }
  }

  public void afterRefresh(ModuleAction action) {
    refreshCodeField();
  }

  public void afterRead(ModuleAction action) {
    refreshCodeField();
  }

  /**
   * Only a plain save on a stored record (id not 0) with a known key field is checked. With orgKey
   * empty, loaded key "A001" and new key "A002", the save becomes a save-as. With orgKey "A001"
   * set by a failed save, a new key equal to either orgKey or oldKey keeps a normal save.
   */
  @Override
  public void beforeSave(ModuleAction action) {
    if (action.getActionType().equals(ModuleAction.ActionType.save)) {
      if (controller != null && !StringLib.isEmpty(primaryField)) {
        if (controller.getEntity().getMainData().getLong(1, "id") != 0) {
          String oldKey = ConvertLib.toString(controller.getVariable("oldPrimaryKey"));
          String orgKey = ConvertLib.toString(controller.getVariable("orgPrimaryKey"));
          String newKey = controller.getEntity().getMainData().getValueStr(1, primaryField);
          // a changed primary key on an existing record turns the save into a save-as
          boolean saveas = false;
          if (!StringLib.isEmpty(orgKey)) {
            if (!orgKey.equals(newKey)) {
              if (!oldKey.equals(newKey)) {
                EntityLib.clearPKInfo(controller.getEntity());
                EntityLib.clearSysInfo(controller.getEntity());
                saveas = true;
              }
            }
          } else {
            if (!oldKey.equals(newKey)) {
              EntityLib.clearPKInfo(controller.getEntity());
              EntityLib.clearSysInfo(controller.getEntity());
              saveas = true;
            }
          }
          if (saveas) {
            // Decorators are told before the action type changes, so they see the entity with key
            // and system info already cleared.
            controller.notifyDecorator(ERPViewDecorator.class,
                (decorator, params) -> decorator.handlerSaveAsAction());
            action.setActionType(ModuleAction.ActionType.saveAs);
          }
        }
      }
    }
  }

  /**
   * orgPrimaryKey is cleared on every save outcome. On a failed save (status FALSE), oldKey is
   * read before refreshCodeField overwrites oldPrimaryKey with the current value, so orgPrimaryKey
   * keeps the key from before that save.
   */
  public void afterSaved(ModuleAction action) {
    controller.setVariable("orgPrimaryKey", "");
    if (Boolean.FALSE.equals(action.getData(ModuleAction.ActionParam.status))) {
      String oldKey = ConvertLib.toString(controller.getVariable("oldPrimaryKey"));
      refreshCodeField();
      controller.setVariable("orgPrimaryKey", oldKey);
    }
  }

  /**
   * Only a failed delete needs the code input state and key baseline restored.
   */
  public void afterDelete(ModuleAction action) {
    if (Boolean.FALSE.equals(action.getData(ModuleAction.ActionParam.status))) {
      refreshCodeField();
    }
  }

  /**
   * Accepts every value; no validation is done here.
   */
  public boolean validateValue(ValidateEvent ve) {
    return true;
  }

  /**
   * Acts only on a change to the bDesc input of the six listed modules, and never overwrites a
   * desc that already has text. When both fields are per-language, each language pair is filled
   * separately. Otherwise one pair is used, suffixed with the user's language (falling back to
   * MessLib.sys_en) only on the side that is per-language. For example, language L with
   * per-language bDesc copies bDesc_L into desc.
   */
  public void valueChange(ValueChangeEvent vce) {
    UIComponent component = vce.getComponent();

    if ((module.getMainTable() + "_bDesc").equals(component.getId()) && MacUtil.isIn(module.getName(),
        new String[]{"pTerm", "tTerm", "rem", "lTime", "packing", "shipMark"})) {
      SqlTable mainData = controller.getEntity().getMainData();
      boolean bDescUseI18n = MessLib.isUseI18n(module.getMainTable(), "bDesc");
      boolean descUseI18n = MessLib.isUseI18n(module.getMainTable(), "desc");

      if (bDescUseI18n && descUseI18n) {
        MessInfo info = MessLib.getMessInfo();

        for (MyMessLang lang : info.getI18nLangList()) {
          if (!mainData.getValueStr(1, "bDesc_" + lang.getKey()).isEmpty() && mainData.getValueStr(1,
              "desc_" + lang.getKey()).isEmpty()) {
            mainData.setValue(1, "desc_" + lang.getKey(), mainData.getValueStr(1,
                "bDesc_" + lang.getKey()));
          }
        }
      } else {
        String bDescField = "bDesc";
        String descField = "desc";
        String lang = MessLib.sys_en;
        UserDto user = CawContext.getUser();

        if (user != null && !StringLib.isEmpty(user.getLang())) {
          lang = user.getLang();
        }

        if (bDescUseI18n) {
          bDescField = "bDesc_" + lang;
        }

        if (descUseI18n) {
          descField = "desc_" + lang;
        }

        if (!mainData.getValueStr(1, bDescField).isEmpty() && mainData.getValueStr(1,
            descField).isEmpty()) {
          mainData.setValue(1, descField, mainData.getValueStr(1, bDescField));
        }
      }

      // Re-renders the desc input so a copied value shows without a full refresh.
      WebUtil.update(module.getMainTable() + "_desc");
    }
  }

  public void actionPerformed(ViewActionEvent vae) {

  }

  public void dialogCallback(ViewActionEvent vae) {

  }

  /**
   * The module's gen-code field wins. Failing that, "code" is used only if the main table's
   * dictionary has that column; otherwise the field stays unset. The result is published as the
   * primaryField variable for other view code.
   */
  private void setPrimaryField() {
    if (module != null) {
      this.primaryField = module.getGenCode_Field();
    }
    if (StringLib.isEmpty(this.primaryField) && module != null) {
      DdTable table = CawGlobal.getDDTable(module.getMainTable());
      if (table != null && table.getColumn().get("code") != null) {
        this.primaryField = "code";
      }
    }
    controller.setVariable("primaryField", this.primaryField);
  }

  /**
   * Reads row 1 of the main data, the single header row of the record.
   */
  private void setPrimarykey() {
    controller.setVariable("oldPrimaryKey", controller.getEntity().getMainData().getValueStr(1, this.primaryField));
  }

  /**
   * View data is stored by the web layer under this variable name and carries the user's rights
   * and functions.
   */
  private ModuleData getViewData() {
    return (ModuleData) controller.getVariable("com.zaldator.web.viewData");
  }

  /**
   * Returns the footer table name from the mainFooterName variable, or "" when it is unset.
   */
  public String getFTName() {
    if (!StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainFooterName")))) {
      return ConvertLib.toString(controller.getVariable("mainFooterName"));
    }
    return "";
  }

  @Override
  public void handlerDraftTemplate(SqlEntity entity, List<CheckMsg> msgList) {

  }

  /**
   * Two passes remove footer rows: one by business-flow source (sourceType/sourceId) and one by
   * transaction source (sTranType/sTranId). Both walk rows backward so deleteRow does not shift
   * rows still to be visited. Any deletion sets a flag asking for recalculation.
   */
  @Override
  public void handlerDraftTemplate(SqlEntity entity, List<CheckMsg> msgList, boolean isDraft) {
    if (msgList != null && msgList.size() == 0) {

    }

    SqlTable mainFooter = entity.getData(this.getFTName());

    if (mainFooter != null && mainFooter.size() > 0) {
      boolean reCalc = false;
      BsFlow flow = BsFlowCoreUtil.getBsFlow(controller.getModule());
      if (flow != null) {
        if (mainFooter.isFieldExist("sourceId") && mainFooter.isFieldExist("sourceType")) {
          // One pass per distinct sourceType present in the footer.
          SqlTable sourceList = MacSqlTableLib.selectDistinctTable(mainFooter,
              new String[]{"sourceType"});
          for (int i = 1; i <= sourceList.size(); i++) {
            BsFlowItem item = flow.getSourceTypeList()
                .get(sourceList.getValueStr(i, "sourceType"));
            if (item != null) {
              String sourceModule = item.getModule();
              // Rows whose source is the flow's skip module are neither checked nor removed.
              if (!sourceModule.equals(flow.getSkipModule())) {
                // The query lists the sourceId of every footer row, of any source type.
                SqlTable sourceData = this.getSourceData(mainFooter, item);
                if (sourceData != null) {
                  TableStaticIndexAdapter sourceDataIndex = new TableStaticIndexAdapter(
                      sourceData) {
                    public String getIndexKey() {
                      return sourceModule + "^v^" + src.getLong(srcRow, "hId") + "^v^" + src
                          .getLong(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "lot");
                    }
                  };
                  // Builds the lookup index over sourceData before any seek.
                  sourceDataIndex.action();
                  // drop footer rows whose source is gone or already completed
                  for (int index = mainFooter.size(); index >= 1; index--) {
                    if (mainFooter.getValueStr(index, "sourceType")
                        .equals(sourceList.getValueStr(i, "sourceType"))) {
                      // The seek key must match the index key built above: source module,
                      // source id, product id and lot joined by "^v^".
                      int row = sourceDataIndex
                          .seek(sourceModule + "^v^" + mainFooter
                              .getLong(index, "sourceId") + "^v^" + mainFooter
                              .getLong(index, "proId") + "^v^" + mainFooter
                              .getValueStr(index, "sourceLot"));
                      // A row is kept when its source is found and not completed, or when its
                      // sourceId is 0, meaning it is not tied to a source. For module M, sourceId
                      // 12, proId 5 and sourceLot L1, the key sought is "M^v^12^v^5^v^L1".
                      if (row <= 0 && mainFooter.getLong(index, "sourceId") != 0) {
                        mainFooter.deleteRow(index);
                        reCalc = true;
                      } else {
                        if (row > 0 && sourceData.isFieldExist("completed") && sourceData
                            .getBoolean(row, "completed")) {
                          mainFooter.deleteRow(index);
                          reCalc = true;
                        }
                      }
                    }
                  }
                }
              }
            } else {
              // A sourceType unknown to the flow removes every footer row of that type.
              for (int index = mainFooter.size(); index >= 1; index--) {
                if (mainFooter.getValueStr(index, "sourceType")
                    .equals(sourceList.getValueStr(i, "sourceType"))) {
                  mainFooter.deleteRow(index);
                  reCalc = true;
                }
              }
            }
          }
        }
      }

      if (mainFooter.isFieldExist("sTranId") && mainFooter.isFieldExist("sTranType")) {
        // Returns an empty table rather than null when no source is found.
        SqlTable sourceData = this.getSourceData(mainFooter, "sTranId", "sTranType");
        if (sourceData != null && sourceData.size() > 0) {
          TableStaticIndexAdapter sourceDataIndex = new TableStaticIndexAdapter(sourceData) {
            public String getIndexKey() {
              return src.getValueStr(srcRow, "type") + "^v^" + src.getLong(srcRow, "id");
            }
          };
          sourceDataIndex.action();
          for (int index = mainFooter.size(); index >= 1; index--) {
            int row = sourceDataIndex.seek(
                mainFooter.getValueStr(index, "sTranType") + "^v^" + mainFooter
                    .getLong(index, "sTranId"));
            // Same rule as the first pass, keyed by transaction type and id.
            if (row <= 0 && mainFooter.getLong(index, "sTranId") != 0) {
              mainFooter.deleteRow(index);
              reCalc = true;
            } else {
              if (row > 0 && sourceData.isFieldExist("completed") && sourceData
                  .getBoolean(row, "completed")) {
                mainFooter.deleteRow(index);
                reCalc = true;
              }
            }
          }
        }
      }
      if (reCalc) {
        // Set only when rows were removed, so later code can redo totals.
        controller.setVariable("reCalcAfterDraftTemplate", true);
      }
    }
  }

  /**
   * Builds one "hId in (...)" condition from the sourceId of each footer row. Duplicates and zeros
   * are kept, so rows 12, 15, 12 give "12, 15, 12". The condition is run against the flow item's
   * lookup type with no extra fields.
   */
  private SqlTable getSourceData(SqlTable mainFooter, BsFlowItem item) {
    String lookUpType = item.getKeyLookupType();
    List<FormatCond> appendConds = new ArrayList<>();
    FormatCond cond = new FormatCond();
    cond.setLeftField("hId");
    cond.setOperator("in");
    StringBuffer sb = new StringBuffer();
    boolean first = true;
    for (int index = 1; index <= mainFooter.size(); index++) {
      if (first) {
        first = false;
      } else {
        sb.append(", ");
      }
      sb.append(mainFooter.getLong(index, "sourceId"));
    }
    cond.setRightField(sb.toString());
    appendConds.add(cond);
    return ErpQueryUtil
        .searchWsData(controller.getBeId(), lookUpType, new ArrayList<>(), appendConds);
  }

  /**
   * Groups ids by type, so footer rows (T1,3), (T1,7), (T2,9) become {T1:"3,7", T2:"9"}. It then
   * runs one query per type that also asks for the completed field. Each result row is copied into
   * a single table and tagged with its type, so callers can index by type and id.
   */
  private SqlTable getSourceData(SqlTable mainFooter, String keyField, String keyType) {
    Map<String, String> keyMap = new HashMap<>();
    for (int index = 1; index <= mainFooter.size(); index++) {
      long sTranId = mainFooter.getLong(index, keyField);
      String sTranType = mainFooter.getValueStr(index, keyType);
      if (keyMap.containsKey(sTranType)) {
        keyMap.put(sTranType, keyMap.get(sTranType) + "," + sTranId);
      } else {
        keyMap.put(sTranType, String.valueOf(sTranId));
      }
    }
    SqlTable returnData = new SqlTable();
    returnData.addField(new SqlTableField("id", Long.class));
    returnData.addField(new SqlTableField("type", String.class));
    returnData.addField(new SqlTableField("completed", Boolean.class));
    List<String> extraFieldList = ListLib.newList();
    extraFieldList.add("completed");
    for (Map.Entry<String, String> map : keyMap.entrySet()) {
      List<FormatCond> appendConds = new ArrayList<>();
      appendConds.add(MacUtil.simpleCond("id", "in", map.getValue()));
      SqlTable wsData = ErpQueryUtil
          .searchWsData(controller.getBeId(), map.getKey(), extraFieldList, appendConds);
      if (wsData != null && wsData.size() > 0) {
        for (int i = 1; i <= wsData.size(); i++) {
          // copyRow returns the index of the appended row, which then receives the type tag.
          int row = SqlTableLib.copyRow(i, wsData, returnData);
          returnData.setValue(row, "type", map.getKey());
        }
      }
    }
    return returnData;
  }


  /**
   * Rules apply in order and later ones win. The code input is enabled when there is no setting or
   * it is not system-assign-only, or when it is system-assign-only but this module and business
   * entity do not assign codes. It is disabled when the user lacks save-as or save-new rights, or
   * lacks save-as-other on a record created by another user. A system-assigned code leaves the
   * input's state untouched. The key baseline is reset last.
   */
  private void refreshCodeField() {
    if (controller != null) {
      GenCodeSetting gcs = ModuleUtil.getGenCodeSetting(module.getName());
      if (controller.getEntity() != null) {
        if (gcs == null || gcs.isSysAssignOnly() == false) {
          WebUtil.setDisabled(false, controller.getEntity().getMainTableName() + "_code");
        }
        if (gcs != null && gcs.isSysAssignOnly() == true && ModuleUtil
            .isCodeSysAssign(controller.getModule(), controller.getBeId()) == false) {
          WebUtil.setDisabled(false, controller.getEntity().getMainTableName() + "_code");
        }
        if (getViewData().getRight().isSaveAs() == false || getViewData().getRight().isSave_new() == false) {
          WebUtil.setDisabled(true, controller.getEntity().getMainTableName() + "_code");
        }
        if (getViewData().withFunc(ModuleFuncRight.SAVE_OTHERUSER.getValue())) {
          // The other-user check applies only when the view has the SAVE_OTHERUSER function.
          UserDto user = WebUtil.getCurrentUserInfo();
          if (getViewData().getRight().isSaveAs_other() == false && controller.getEntity().getMainData()
              .getLong(1, "createUid") != user.getUid()) {
            WebUtil.setDisabled(true, controller.getEntity().getMainTableName() + "_code");
          }
        }
        setPrimarykey();
      }
    }
  }
}
