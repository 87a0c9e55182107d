/*
 * Adds project handling to a trading document screen whose header is row 1 of the main table and
 * whose line grid is the footer table named by the controller variable mainFooterName. It hides
 * the project columns and the pjmf source option when project management is off for the business
 * entity. It narrows project, variation and cost-line lookups by document date, flow type and
 * virtual department, and fills new or looked-up footer rows from the header project. After cost
 * lines are picked, it joins them to approved products and hands them to the po or an module bean.
 * The static ejb must be set by initialzed before lookup results are assigned.
 */
package com.zaldator.erp.pjm.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.bean.view.listener.BaseListener;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlIndex;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.web.SHOWebUtil;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;
import com.zaldator.erp.trdg.bean.view.module.GoodsReceiptNoteBean;
import com.zaldator.erp.trdg.bean.view.module.PurchaseOrderBean;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.faces.component.UIComponent;

/**
 * Implements IMacCalculateHelper so the module beans called from load_account can read decimals,
 * currency and the header and footer tables through this listener.
 */
public class PjmTranListener extends BaseListener implements IMacCalculateHelper {

  private static final long serialVersionUID = 1L;

  /**
   * Static, so it is shared by every instance; it is set only in initialzed and used only when a
   * non-pjmf footer row takes lookup data.
   */
  private static PjmBaseLocal ejb;

  /**
   * Footer columns that PjmUtil marks as project fields are hidden when project management is
   * disabled for this business entity; other tables and columns use the parent's rule.
   */
  @Override
  public boolean footerCellVisible(String tableName, String columnName) {
    if (tableName.equals(getFTName())
      && !PjmUtil.enablePjm(getBeId())
      && PjmUtil.isPjmRelatedFields(columnName)) {
      return false;
    }
    return super.footerCellVisible(tableName, columnName);
  }

  /**
   * Removes the pjmf entry from the controller's sourceList when project management is off, so
   * rows cannot pick a project as source. In every other case, including an empty sourceList, it
   * returns null.
   */
  public List<OptionItem> footerGetComboOption(String tableName, int rowIndex, String columnName) {
    if (tableName.equals(getFTName()) && !PjmUtil.enablePjm(getBeId()) && "sourceType".equals(columnName)) {
      List<OptionItem> opts = (List<OptionItem>) controller.getVariable("sourceList");
      if (SHOUtil.hasData(opts)) {
        return opts.stream().filter(val -> !val.getValue().equals("pjmf")).collect(Collectors.toList());
      }
    }

    return null;
  }

  @Override
  public void prepareForData(ModuleAction action) {
    WebUtil.setRendered(PjmUtil.enablePjm(getBeId()), new String[]{"pjmPanel"});
  }

  /**
   * Adds filters to lookups before they run; the header lookups and each footer lookup type are
   * matched by component id and lookup type.
   */
  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    StParameter param = (StParameter) event.getSource();
    List<FormatCond> appendConds = param.getAppendConds();
    String compId = event.getComponentId();
    SqlTable main = getMainData();
    // Header project lookup: only projects dated on or before the document date, and of the same
    // flow type and virtual department when those are set. The department filter applies only when
    // TradeUtil enables it for this entity.
    if (compId.equals(this.getMTName() + "_pjId")) {
      appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) main.getValue(1, "tDate"))));
      long flowTypeId = main.getLong(1, "flowTypeId");
      if (flowTypeId != 0) {
        appendConds.add(ErpQueryUtil.simpleCond("flowTypeId", "=", flowTypeId + ""));
      }
      long virDeptId = main.getLong(1, "virDeptId");
      if (TradeUtil.useVirDeptSourceId(getBeId())) {
        if (virDeptId != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
        }
      }
    } else if (compId.equals(this.getMTName() + "_voId")) {
      appendConds.add(ErpQueryUtil.simpleCond("pjId", "=", main.getLong(1, "pjId") + ""));
      long flowTypeId = main.getLong(1, "flowTypeId");
      if (flowTypeId != 0) {
        appendConds.add(ErpQueryUtil.simpleCond("flowTypeId", "=", flowTypeId + ""));
      }
      appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) main.getValue(1, "tDate"))));
    } else if (compId.equals(this.getMTName() + "_costpjId")) {
      if (main.getLong(1, "pjId") != 0) {
        appendConds.add(ErpQueryUtil.simpleCond("a.hId", "=", main.getLong(1, "pjId") + ""));
      } else {
        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
      }
      appendConds.add(ErpQueryUtil.simpleCond("b.tDate", "<=", DateLib.dateToString(((Date) main.getValue(1, "tDate")))));
      long virDeptId = main.getLong(1, "virDeptId");
      if (TradeUtil.useVirDeptSourceId(this.controller.getBeId())) {
        if (virDeptId != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("b.virDeptId", "=", virDeptId + ""));
        }
      }
    } else if ("mainFooter".equals(compId)) {
      int index = event.getLookupAction().getRowIndex();
      if ("pjmfMulti".equals(event.getLookupAction().getLookupType())) {
        appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) main.getValue(1, "tDate"))));
        long flowTypeId = main.getLong(1, "flowTypeId");
        if (flowTypeId != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("flowTypeId", "=", flowTypeId + ""));
        }
        long virDeptId = main.getLong(1, "virDeptId");
        if (TradeUtil.useVirDeptSourceId(getBeId())) {
          if (virDeptId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
          }
        }
      } else if ("voMulti".equals(event.getLookupAction().getLookupType())) {
        if (getMainFooter().getLong(index, "sourceId") != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("pjId", "=", getMainFooter().getLong(index, "sourceId") + ""));
          long flowTypeId = main.getLong(1, "flowTypeId");
          if (flowTypeId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond("flowTypeId", "=", flowTypeId + ""));
          }
        } else {
          appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
        }
      } else if ("pjmfCostFooter".equals(event.getLookupAction().getLookupType())) {
        // The cost-footer search exposes the project's date and department through this prefixed
        // path, so those filters must carry the prefix while hId does not.
        String prefix = "pjmfCostFooter.hId.pjmfMulti.";
        if (getMainFooter().getLong(index, "sourceId") != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
        } else {
          appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
        }
        appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
        long virDeptId = getMainData().getLong(1, "virDeptId");
        if (TradeUtil.useVirDeptSourceId(getBeId())) {
          if (virDeptId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
          }
        }
      }
    }
    // Runs after the branches above, so clearing here throws away every condition already added.
    // It happens only on the business-flow lookup, for a pjmf row whose column is the flow's skip
    // module name plus Id.
    if (compId.equals(BsFlowUtil.getBsFlowCompId(this.getModule())) && getMainFooter() != null && getMainFooter().isFieldExist("sourceType")) {
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      String sourceType = getMainFooter().getValueStr(index, "sourceType");
      BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
      if (item != null && columnName.equals(BsFlowUtil.getBsFlow(this.getModule()).getSkipModule() + "Id") && getMainFooter().getString(index, "sourceType").equals("pjmf")) {
        appendConds.clear();
      }
    }
  }

  /**
   * The EJB is fetched before the parent initialises, so it is ready before any table event can
   * reach assignedLookupData.
   */
  @Override
  public void initialzed() {
    ejb = PjmEJBLib.getProjectBaseEJB();
    super.initialzed();
  }

  @Override
  public void controllerInitialized(ViewController rootController) {
    // The parent is set up first so the footer table model can be found. With no footer model no
    // table listener is registered, and none of the row defaults below apply.
    super.controllerInitialized(rootController);
    EditTableModel tableModel = getTableModel(getFTName());
    if (tableModel != null) {
      tableModel.addListener(new TableActionListener() {
        @Override
        public boolean beforeAction(TableAction action) {
          return TableActionListener.super.beforeAction(action);
        }

        public void afterAction(TableAction action) {
          addDefaultProjectInfo(action);
        }

        // Copies the header project settings into a footer row added by the user. Example: header
        // pjId 12 and a new row with pjId 0 gives pjId 12, sourceType pjmf and sourceId 12.
        private void addDefaultProjectInfo(TableAction action) {
          if (StrUtil.isIn(action.getActionType().name(), TableAction.ActionType.addRow.name(), TableAction.ActionType.addBeforeRow.name())) {
            boolean isFooterAddRowAction = false;
            Map<String, String> reqMap = action.getRequestMap();
            // Row adds whose request carries no addRow or addBeforeRow value are left untouched.
            if (SHOUtil.hasData(reqMap)) {
              for (String key : reqMap.keySet()) {
                if (reqMap.get(key).equals("addRow") || reqMap.get(key).equals("addBeforeRow")) {
                  isFooterAddRowAction = true;
                  break;
                }
              }
            }
            if (!isFooterAddRowAction) {
              return;
            }
            // The new row's index comes from the edit table, so for addBeforeRow it is the
            // inserted position.
            int index = action.getEditTable().getNewIndex();
            SqlTable footer = getMainFooter();
            SqlTable main = getMainData();
            // set pjId & sourceType & sourceId
            if (footer.getLong(index, "pjId") <= 0 && main.getLong(1, "pjId") != 0L) {
              footer.setValue(index, "pjId", main.getLong(1, "pjId"));
              footer.setString(index, "sourceType", "pjmf");
              footer.setLong(index, "sourceId", getMainData().getLong(1, "pjId"));
            }
            // set voId
            if (footer.getLong(index, "voId") <= 0L && main.getLong(1, "voId") != 0L) {
              footer.setValue(index, "voId", main.getLong(1, "voId"));
            }
            // set costpjId & proId
            if (footer.isFieldExist("costpjId") && footer.getLong(index, "costpjId") <= 0L && main.isFieldExist("costpjId") && main.getLong(1, "costpjId") != 0L && footer.getLong(index, "pjId") == main.getLong(1, "pjId")) {
              footer.setValue(index, "costpjId", main.getLong(1, "costpjId"));
              footer.setValue(index, "costpjIdLevelNo", main.getLong(1, "costpjIdLevelNo"));
              // For a pjmf row with no product, the cost line is looked up by its id and
              // load_account fills the product and account data in the same row.
              if (footer.isFieldExist("sourceType") && footer.getValueStr(index, "sourceType").equals("pjmf") && footer.isFieldExist("proId") && footer.getLong(index, "proId") <= 0) {
                List<FormatCond> appendConds = new ArrayList<>();
                FormatCond cond = new FormatCond();
                cond.setCondString("a.id = " + footer.getLong(index, "costpjId"));
                appendConds.add(cond);
                SqlTable myTable = ErpQueryUtil.searchWsData(Long.valueOf(getBeId()), "pjmfCostFooter", null, appendConds, true);
                if (SHOUtil.hasData(myTable)) {
                  EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                  load_account(index, myTable, eTable);
                }
              }
            }
          }
        }

        // Applies a lookup result row to the footer row at tarIndex. Both costpjId and
        // costpjIdLevelNo get the lookup's costpjId, as valueChange does for the header.
        public void assignedLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
          if (tableName.equals(getFTName())) {
            SqlTable footer = getMainFooter();
            String sourceType = footer.getString(tarIndex, "sourceType");
            boolean sourcePjm = sourceType.equals("pjmf");
            if (lookupResult.isFieldExist("costpjId")) {
              footer.setLong(tarIndex, "costpjId", lookupResult.getLong(rowIndex, "costpjId"));
              footer.setLong(tarIndex, "costpjIdLevelNo", lookupResult.getLong(rowIndex, "costpjId"));
            }
            // For non-project sources, the project fields are taken from the earlier transaction
            // given by source type, source id, lot and product. This happens only when type, lot
            // and id are all present; row 1 of the EJB result is copied.
            if (!sourcePjm) {
              long sourceId = footer.getLong(tarIndex, "sourceId");
              String lot = footer.getString(tarIndex, "sourceLot");
              long proId = footer.getLong(tarIndex, "proId");
              if (!StringLib.isEmpty(sourceType) && !StringLib.isEmpty(lot) && sourceId != 0) {
                SqlTable result = ejb.getPreTranPjInfo(sourceType, sourceId, lot, proId);
                if (SHOUtil.hasData(result)) {
                  SqlTableUtil.copyRowByFields(1, tarIndex, PjmStaticVar.pjmTranFields, result, footer);
                }
              }
            } else {
              if (lookupResult.isFieldExist("sourceId")) {
                footer.setLong(tarIndex, "sourceId", lookupResult.getLong(rowIndex, "sourceId"));
                footer.setLong(tarIndex, "pjId", lookupResult.getLong(rowIndex, "sourceId"));
              }
            }
          }
        }

        @Override
        public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
          return true;
        }

        // Chooses the lookup used by a footer cell. sourceId follows the business flow for the
        // row's source type; proId has a lookup only for pro or pjmf rows; voId always uses the
        // multi-variation lookup.
        @Override
        public String getLookupType(String tableName, int rowIndex, String columnName) {
          if (!StringLib.isEmpty(getFTName()) && getMainFooter() != null && tableName.equals(getFTName())) {
            if (columnName.equals("sourceId")) {
              String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
              return getSourceTranLookupType(sourceType);
            } else if (columnName.equals("proId")) {
              String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
              if (sourceType.equals("pro") || sourceType.equals("pjmf")) {
                return getSourceKeyLookupType(sourceType);
              }
            } else if (columnName.equals("voId")) {
              return "voMulti";
            }
            return "";
          }
          return "";
        }
      });
    }
  }

  /**
   * Handles the changeProject dialog. Yes keeps the new header project and drops footer lines that
   * do not belong to it; any other answer puts back the pjId saved in the oldPjId variable and
   * refreshes that field.
   */
  public void dialogCallback(ViewActionEvent vae) {
    CawDialog dialog = (CawDialog) vae.getSource();

    if ("changeProject".equals(dialog.getDialogName())) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        clearUnmatchProjectFooter();
      } else {
        getMainData().setLong(1, "pjId", (Long) getVariable("oldPjId"));
        WebUtil.update(this.getMTName() + "_pjId");
      }
    }
  }

  /**
   * Keeps only footer rows whose source is pjmf and whose sourceId equals the header pjId.
   * Example: header pjId 12 with rows (pjmf, 12), (pjmf, 9) and (pro, 12) keeps only the first
   * row.
   */
  public void clearUnmatchProjectFooter() {
    long pjId = getMainData().getLong(1, "pjId");
    SqlTable mainFooter = getMainFooter();
    EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
    // Nothing is deleted when the mainFooter component cannot be found on the page.
    if (eTable != null) {
      SqlTableUtil.deleteByCond(mainFooter,
        rec -> !mainFooter.getString(rec, "sourceType").equals("pjmf") || mainFooter.getLong(rec, "sourceId") != pjId);
      // If every row was removed, one blank row is added through the table model so the grid stays
      // editable and row listeners run.
      if (!SHOUtil.hasData(mainFooter)) {
        this.getTableModel(getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
      }
      MacWebUtil.reloadEditTable("mainFooter");
    }
  }

  @Override
  public void beforeSave(ModuleAction action) {
    super.beforeSave(action);
  }

  /**
   * When several projects are picked at once for a footer sourceId, the choice is rejected with a
   * warning if BsFlowUtil finds a flow-type conflict among their flowTypeId values. Other edits go
   * to the parent's validation.
   */
  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    if (component instanceof EditTable) {
      EditTable eTable = (EditTable) component;
      String columnName = eTable.getCellColumnName();
      if (columnName.equals("sourceId")) {
        if (StrUtil.isIn(getVarSourceIdLookupType(), "pjmfMulti")) { // Source is Project
          SqlTable pjList = eTable.getLookupResult();
          if (pjList != null && pjList.size() > 0) {
            if (BsFlowUtil.checkDuplicateFlowType(getModule(),
              getMainFooter().getValueStr(
                eTable.getModel().getRowIndex(eTable.getCellRowid()),
                "sourceType"),
              pjList,
              "flowTypeId")) {
              MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
              return false;
            }
          }
        }
      }
    }
    return super.validateValue(ve);
  }

  /**
   * 清空項目交易欄位（保留 pjId，isVoId 時亦保留 voId）
   */
  private void clearAllCostFields(SqlTable main, boolean isVoId, int index) {
    SqlTableUtil.clearFields(main,
      Arrays.asList(PjmStaticVar.pjmTranFields).stream().filter(
        field -> !StrUtil.isIn(field, "pjId", isVoId ? "voId" : "")).collect(Collectors.toList()), index);
  }

  public void valueChange(ValueChangeEvent vce) {
    UIComponent component = vce.getComponent();

    String id = component.getId();
    SqlTable main = getMainData();
    // On the header project field, the project cost fields are cleared only when the id really
    // changes, then all of them are refreshed on screen. This is skipped when the header has no
    // costpjId field.
    if (id.equals(this.getMTName() + "_pjId")) {
      if (main.isFieldExist("costpjId")) {
        boolean isVoId = id.equals(this.getMTName() + "_voId");
        long pjIdNew = ConvertLib.toLong(vce.getNewValue());
        long pjIdOld = ConvertLib.toLong(vce.getOldValue());
        if (pjIdNew != pjIdOld) {
          clearAllCostFields(main, isVoId, 1);
        }
        SHOWebUtil.update(getMTName(), PjmStaticVar.pjmTranFields);
      }
    } else if (id.equals(this.getMTName() + "_costpjId")) {
      main.setLong(1, "costpjIdLevelNo", ConvertLib.toLong(vce.getNewValue()));
      WebUtil.update(this.getMTName() + "_costpjIdLevelNo");
    }
    if (vce.getComponent() instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      SqlTable myTable = eTable.getLookupResult();
      SqlTable footer = getMainFooter();
      // Switching a row to a non-project source removes its project values so no stale project
      // stays on it.
      if (eTable.getCellColumnName().equals("sourceType")) {
        String sourceType = footer.getValueStr(rowIndex, "sourceType");
        boolean sourcePjm = sourceType.equals("pjmf");
        if (!sourcePjm) {
          SqlTableUtil.clearFields(footer, PjmStaticVar.pjmTranFields, rowIndex);
        }
        eTable.fireTableRowUpdate(eTable.getCellRowid());
      } else if (eTable.getCellColumnName().equals("sourceId")) {
        SqlTable lookupList = eTable.getLookupResult();
        String lookupType = getVarSourceIdLookupType();
        //Project multi select
        if (StrUtil.isIn(lookupType, "pjmfMulti") && SHOUtil.hasData(lookupList)) {

          // When the header has no flow type yet, it is taken from the chosen projects and the
          // source module names are worked out again from it.
          if (main.isFieldExist("flowTypeId") && main.getLong(1, "flowTypeId") == 0L && lookupList.isFieldExist("flowTypeId")) {
            Long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), lookupType, lookupList, "flowTypeId");
            if (flowTypeId != 0) {
              main.setValue(1, "flowTypeId", flowTypeId);
              this.setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(flowTypeId, getModule()));
              WebUtil.update(this.getMTName() + "_flowTypeId");
            }
          }

          // The current row's project values are cleared before the first project is written, so
          // nothing from the old selection is kept.
          SqlTableUtil.clearFields(footer, PjmStaticVar.pjmTranFields, rowIndex);
          for (int i = 1; i <= lookupList.size(); i++) {
            if (i != 1) {
              boolean flag = this.getTableModel(getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
              // A refused addRow skips that project, so fewer rows than selections can result.
              if (!flag) {
                continue;
              }
              rowIndex = eTable.getNewIndex();
            }

            footer.setValue(rowIndex, "sourceType", "pjmf");
            footer.setValue(rowIndex, "sourceId", lookupList.getValue(i, "id"));
            // Each row then goes through assignedLookupData with its own lookup row i, as if it
            // had been looked up one by one.
            this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupList, i);
          }
          return;
        }
      } else if (eTable.getCellColumnName().equals("costpjId")) {
        // Picking cost lines loads product and account data into the row; clearing the pick blanks
        // every project field of that row.
        if (SHOUtil.hasData(myTable)) {
          load_account(rowIndex, myTable, eTable);
        } else {
          SqlTableUtil.clearFields(footer, PjmStaticVar.pjmTranFields, rowIndex);
        }
        eTable.fireTableRowUpdate(eTable.getCellRowid());
      } else if (eTable.getCellColumnName().equals("voId")) {
        // The variation is the first lookup row's id, or 0 when the lookup was cleared.
        footer.setLong(rowIndex, "voId", SHOUtil.hasData(myTable) ? myTable.getLong(1, "id") : 0L);
        eTable.fireTableRowUpdate(eTable.getCellRowid());
      }
    }
  }

  /**
   * Turns selected project cost lines into footer lines. The cost line id moves into costpjId, and
   * id is replaced by the matching approved product's id, or 0 if none is found.
   */
  public void load_account(int rowIndex, SqlTable sourcelist, EditTable eTable) {
    // Distinct non-zero product ids from the cost lines, used when the row has no product yet.
    // Example: pproId values 5, 5, 0 and 7 give [5, 7].
    List<Long> proIds = Arrays.stream(sourcelist.getLongArray("pproId")).distinct().filter(value -> value != 0).boxed().collect(Collectors.toList());
    long proId = getMainFooter().getLong(rowIndex, "proId");
    String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");

    long sourceId = (getMainFooter().getLong(rowIndex, "sourceId"));

    // Makes sure the columns written below exist in the lookup table before any row is set.
    SqlTableUtil.createLongFields(sourcelist, new String[]{"purPro.id.price.id", "sourceId", "costpjId"});
    SqlTableUtil.createStringFields(sourcelist, new String[]{"bDesc", "dDesc", "sourceType", "flag"});
    SqlTable prolist;
    // A product already on the footer row wins: only that product is fetched, and it is applied to
    // every cost line.
    if (proId > 0) {
      prolist = ErpQueryUtil.searchData("approvedPurPro", proId);
    } else {
      prolist = ErpQueryUtil.searchData("approvedPurPro", proIds);
    }

    // Indexes the products by id as text, so each cost line finds its product without a nested
    // scan.
    SqlIndex seekindex = SqlTableUtil.generateIndex(prolist, rec -> prolist.getLong(rec, "id") + "");

    for (int rec : sourcelist) {
      sourcelist.setValue(rec, "flag", "true");
      sourcelist.setValue(rec, "sourceType", sourceType);
      sourcelist.setLong(rec, "sourceId", sourceId);
      sourcelist.setLong(rec, "costpjId", sourcelist.getLong(rec, "id"));


      // Reset before matching, so a cost line with no approved product does not keep its cost line
      // id as a product id.
      sourcelist.setLong(rec, "id", 0);
      if (seekindex != null) {
        int row = 0;
        if (proId > 0) {
          row = seekindex.seek(proId + "");
        } else {
          row = seekindex.seek(sourcelist.getLong(rec, "pjmfCostFooter.pproId.pro.id") + "");
        }
        // A positive row means a product was found; the tables are one-based.
        if (row > 0) {
          sourcelist.setLong(rec, "purPro.id.price.id", prolist.getLong(row, "purPro.id.price.id"));
          sourcelist.setValue(rec, "bDesc", prolist.getString(row, "bDesc"));
          sourcelist.setValue(rec, "dDesc", prolist.getValue(row, "dDesc"));
          sourcelist.setLong(rec, "id", prolist.getLong(row, "id"));
        }
      }
    }
    //add account.
    if (getModule().equals("po")) {
      PurchaseOrderBean bs = (PurchaseOrderBean) SHOWebUtil.getJSFBean("trdgPurchaseOrder");
      bs.load_pro_code(rowIndex, sourcelist, eTable, true);
    } else if (getModule().equals("an")) {
      GoodsReceiptNoteBean bs = (GoodsReceiptNoteBean) SHOWebUtil.getJSFBean("trdgGoodsReceiptNote");
      bs.load_pro_code(rowIndex, eTable, sourcelist, true);
    }
  }

  public void calc_adisc() {
    // do nothing.
  }

  public void calc_invamt() {
    // do nothing.
  }

  public SqlTable getADisc() {
    return null;
  }

  /**
   * Decimal places for amounts are set per business entity; quantity decimals below also depend on
   * the module.
   */
  public int getAmtDecimal() {
    return MacUtil.getAmtDecimal(getBeId());
  }

  public long getBeId() {
    return controller.getBeId();
  }

  public Long getDomCurId() {
    return MacUtil.getDomCurId(getBeId());
  }

  /**
   * Reads the footer table name from the controller variable mainFooterName; other methods compare
   * against it before touching footer data.
   */
  public String getFTName() {
    if (!StringLib.isEmpty(ConvertLib.toString(this.controller.getVariable("mainFooterName")))) {
      return ConvertLib.toString(this.controller.getVariable("mainFooterName"));
    }
    return "";
  }

  /**
   * Returns the entity's main table name, which prefixes header component ids such as the pjId
   * field; no entity gives an empty name.
   */
  public String getMTName() {
    if (this.controller.getEntity() == null) {
      return "";
    }
    return this.controller.getEntity().getMainTableName();
  }

  @Override
  public SqlTable getMainData() {
    return this.controller.getEntity().getMainData();
  }

  public SqlTable getMainFooter() {
    return this.controller.getEntity().getData(getFTName());
  }

  public SqlTable getMainLotno() {
    return null;
  }

  public String getModule() {
    return controller.getModule();
  }

  public int getQtyDecimal() {
    return TradeUtil.getQtyDecimal(getBeId(), getModule());
  }

  public int getUpDecimal() {
    return TradeUtil.getUpDecimal(getBeId());
  }

  public Serializable getVariable(String key) {
    return controller.getVariable(key);
  }

  public void setVariable(String key, Serializable value) {
    controller.setVariable(key, value);
  }

  public String getSourceTranLookupType(String sourceType) {
    return BsFlowUtil.getSourceTranLookupType(getModule(), sourceType);
  }

  public String getSourceKeyLookupType(String sourceType) {
    return BsFlowUtil.getSourceKeyLookupType(getModule(), sourceType);
  }

  /**
   * Lookup types are kept per footer in controller variables. If the footer is named mainFooter,
   * the key is mainFooter_sourceId_lookupType.
   */
  public String getVarSourceIdLookupType() {
    return ConvertLib.toString(getVariable(getFTName() + "_sourceId_lookupType"));
  }

  public String getVarProIdLookupType() {
    return ConvertLib.toString(getVariable(getFTName() + "_proId_lookupType"));
  }

  @Override
  public void afterFooterDelete(String tableName) {
    super.afterFooterDelete(tableName);
  }

  /**
   * Variation and cost-line cells are editable only on pjmf rows; other footer cells follow the
   * parent's rule.
   */
  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())) {
      if (MacUtil.isIn(columnName, new String[]{"voId", "costpjId", "costpjIdLevelNo"})) {
        return getMainFooter().getString(rowIndex, "sourceType").equals("pjmf") ? true : false;
      }
    }
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

}
