/*
 * Loads posted fixed-asset or other module transactions for one business entity and generates
 * accounting vouchers for them in a batch, or lists vouchers already generated so they can be
 * reverted. The view-scoped bean keeps the selected entity in beId and the loaded grid in
 * showTable, while subTable holds the transactions behind each voucher. actionCommand records
 * which load ran last, and the footer, cell-editing and button rules all read it. Long commands
 * run on a background thread and store their result under a long-request key; the client then
 * sends a matching "after" command to refresh the page. The rows in updateFields carry user-chosen
 * default values that are written into grid rows on load, on edit and again before generation.
 */
package com.zaldator.erp.fa.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.util.BatchGenJlBeanUtil;
import com.zaldator.erp.ac.share.interfaces.local.VoucherLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.server.batchgenjlfield.BatchGenJlUpdateField;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.fa.share.interfaces.local.FaBatchGenJLLocal;
import com.zaldator.erp.fa.share.lib.FaEJBLib;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View-scoped JSF bean, so its fields keep their values across the ajax requests of one page view
 * and are reset only by the explicit reset paths below.
 */
@ManagedBean(name = "faBatchGenJL")
@ViewScoped
public class FaBatchGenJLBean extends MacViewBean {

  private static final long serialVersionUID = -7059596259468739717L;

  /**
   * Selected business entity. It scopes lookups, the frozen date, the available update fields and
   * every EJB load, generate and revert call.
   */
  private long beId = 0L;
  /**
   * Main grid. In transaction mode it has one row per transaction from loadTran; in voucher mode
   * it has one row per voucher from the first table that loadVoucher returns. Rows are 1-based
   * throughout.
   */
  private SqlTable showTable;
  /**
   * Transactions linked to each voucher, keyed by jlId, and filled only in voucher mode;
   * revertVoucher and viewTranList read it by jlId.
   */
  private SqlTable subTable;

  /**
   * Cleared whenever the entity or the module family changes.
   */
  private List<Long> mTranList = new ArrayList<>();
  /**
   * Criteria that getTranConds turns into EJB query conditions. updateFilterFields replaces it,
   * and defatletFilterDate seeds it with an id-in criterion.
   */
  private FilterGroupDto filterData = new FilterGroupDto();
  private FilterFieldData filterFields = new FilterFieldData();

  /**
   * Mode of the grid, either "loadTransaction" or "loadVoucher". The default puts a fresh page
   * into generate mode before any load has run.
   */
  private String actionCommand = "loadTransaction";
  /**
   * The current background worker, kept so checkWaitAction can stop it before a new one starts;
   * transient, so it is not serialized with the view state.
   */
  private transient Thread waitThread = null;

  private List<ComboOption> availableFieldList = new ArrayList<>();
  /**
   * The user's field override rows. Each has a field name, an isUpdateNeed flag and a default
   * value that is applied to grid rows whose value is empty.
   */
  private List<BatchGenJlUpdateField> updateFields = new ArrayList<>();

  @SuppressWarnings("unchecked")
  @Override
  protected void initialized() {
    super.initialized();
    {
      // The *Src columns receive copies of the loaded values through addDupCol, so the override
      // fields can overwrite staffId and the others while the values as loaded stay visible.
      // v_tranDate keeps the real transaction date for the lock check even after loadVoucher
      // blanks tranDate.
      showTable = new SqlTable();
      showTable.addField(new SqlTableField("select", Boolean.class));
      showTable.addField(new SqlTableField("updateIrev", Boolean.class));
      showTable.addField(new SqlTableField("module", String.class));
      showTable.addField(new SqlTableField("moduleMess", String.class));
      showTable.addField(new SqlTableField("doctypeIdSrc", Long.class));
      showTable.addField(new SqlTableField("staffIdSrc", Long.class));
      showTable.addField(new SqlTableField("cnDeptIdSrc", Long.class));
      showTable.addField(new SqlTableField("virDeptIdSrc", Long.class));
      showTable.addField(new SqlTableField("batchNoSrc", String.class));
      showTable.addField(new SqlTableField("accdfId", Long.class));
      showTable.addField(new SqlTableField("tranJlId", Long.class));
      showTable.addField(new SqlTableField("tranId", Long.class));
      showTable.addField(new SqlTableField("tranCode", String.class));
      showTable.addField(new SqlTableField("mainDate", Date.class));
      showTable.addField(new SqlTableField("tranDate", Date.class));
      showTable.addField(new SqlTableField("faFooterType", String.class));
      showTable.addField(new SqlTableField("jlId", Long.class));
      showTable.addField(new SqlTableField("jlCode", String.class));
      showTable.addField(new SqlTableField("jlDate", Date.class));
      showTable.addField(new SqlTableField("v_tranDate", Date.class));
      showTable.addField(new SqlTableField("expired", Boolean.class));

      // Adds one column per updatable field, so override values can be written into showTable by
      // field name.
      for (DdColumn ddc : FinanceUtil.getBatchGenJlUpdateFields(false)) {
        showTable.addField(new SqlTableField(ddc.getName(), BatchGenJlBeanUtil.getJavaType(ddc)));
      }
    }

    {
      subTable = new SqlTable();
      subTable.addField(new SqlTableField("module", String.class));
      subTable.addField(new SqlTableField("tranJlId", Long.class));
      subTable.addField(new SqlTableField("tranId", Long.class));
      subTable.addField(new SqlTableField("tranCode", String.class));
      subTable.addField(new SqlTableField("tranDate", Date.class));
      subTable.addField(new SqlTableField("faFooterType", String.class));
      subTable.addField(new SqlTableField("jlId", Long.class));
    }

    // If the stored default entity is not among the selectable entities, the first option is used
    // instead; a null list keeps the default unchanged.
    final ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();

    beId = getDefBeId();
    if (beList != null) {
      boolean match = false;
      for (BtnSelectOption comb : beList) {
        if (ConvertLib.toLong(comb.getValue()) == beId) {
          match = true;
          break;
        }
      }
      if (!match && beList != null && beList.size() > 0) {
        beId = ConvertLib.toLong(beList.get(0).getValue());
      }
    }

    setVariable("beList", beList);
    setVariable("tranType", "faFixedAsset");

    // The empty time and the max date leave the load range open on both ends until the user
    // narrows it.
    setVariable("sDate", DateLib.getEmptyTime());
    setVariable("eDate", DateLib.getMaxDate());
    // These option strings are compared literally in genVoucher ("latestDate", "earliestDate",
    // "specDate", "useFormat"). updateOption is passed through unchanged to the voucher EJB.
    setVariable("mergeJL", false);
    setVariable("jlCode", "");
    setVariable("jlDate", DateLib.getEmptyTime());
    setVariable("jlDateType", "latestDate");
    setVariable("jlCodeType", "addRunNo");
    setVariable("updateOption", "upEmpty");

    // ids stays empty unless the page was opened with goToBatchGenJL. In that case beId and
    // tranType come from the request, and the single tranId becomes the id filter; for example,
    // tranId=42 gives the criterion id in [42].
    Long ids[] = new Long[0];

    if (FacesUtil.getRequestParamMap().get("goToBatchGenJL") != null) {
      beId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("beId"));

      setVariable("tranType", (Serializable) FacesUtil.getRequestParamMap().get("tranType"));
      ids = new Long[1];
      ids[0] = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("tranId"));
    }

    // updateFilterFields replaces filterData, so defatletFilterDate must run after it or its
    // criterion would be lost.
    updateFilterFields();
    defatletFilterDate(ids);

    // Publishes the chosen entity as the user default, into the view data, and to the client's
    // window.beId when that variable already exists.
    MacBeanUtil.setDefBeId(beId);
    WebUtil.getViewData().setBeId(beId);
    FacesAssistant.getCurrentInstance().execute("if(window.beId){window.beId=" + beId + ";}");

    // frozenDate must be set before any row-editability check, because footerCellEditable casts
    // and compares it.
    updateFrozenDate();
    refreshBtnStatus();

    // The field list depends on beId, so it is built only after the entity is settled.
    initUpdateFieldList();
    defaultUpdateField();
  }

  /**
   * For lookup types that check the entity, both the search parameter and the lookup action are
   * pinned to the current beId.
   */
  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    final StParameter param = (StParameter) event.getSource();
    if (MacUtil.isStSerchCheckBE(event.getLookupAction().getLookupType())) {
      param.setBeId(beId);
      event.getLookupAction().setBeId(beId);
    }
  }


  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    String compId = component.getId();
    ve.getNewValue();

    if (compId.equals("sDate") || compId.equals("eDate")) {
    }
    return super.validateValue(ve);
  }

  /**
   * Dispatches on the id of the component that changed.
   */
  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    UIComponent component = vce.getComponent();
    String compId = component.getId();
    // An entity switch invalidates everything derived from the old entity: the frozen date, the
    // filter fields and filter criteria, the override rows and the loaded grid. The new beId is
    // then published in the same three places as in initialized.
    if (component.getId().equals("beList")) {
      mTranList.clear();
      updateFrozenDate();
      updateFilterFields();
      defatletFilterDate(null);

      initUpdateFieldList();
      defaultUpdateField();

      getTableModel("showTable").clear();

      MacBeanUtil.setDefBeId(beId);
      WebUtil.getViewData().setBeId(beId);
      FacesAssistant.getCurrentInstance().execute("if(window.beId){window.beId=" + beId + ";}");

      WebUtil.update("faBatchGenJLForm");
    } else if (compId.equals("tranType")) {
      // getModule maps every tranType starting with faFixedAsset to the same module. A switch
      // between two such values therefore keeps the same filter fields, and the filter is rebuilt
      // only when the family changes.
      boolean oldFaFixed = ConvertLib.toString(vce.getOldValue()).startsWith("faFixedAsset");
      boolean newFaFixed = ConvertLib.toString(vce.getNewValue()).startsWith("faFixedAsset");

      if (oldFaFixed != newFaFixed) {
        mTranList.clear();
        updateFilterFields();
        defatletFilterDate(null);
        WebUtil.update("mTranList", "condFilter");
      }
    } else if (compId.equals("mergeJL")) {
      WebUtil.update("mainHeader");
    } else if (compId.equals("eDate")) {
      // Clearing the end date restores the max date, so the range stays open-ended instead of
      // becoming empty.
      Date eDate = (Date) getVariable("eDate");
      if (DateLib.isEmptyDate(eDate)) {
        setVariable("eDate", DateLib.getMaxDate());
        WebUtil.update("eDate");
      }
    } else if (compId.equals("jlDateType")) {
      // Clearing jlDate on a date-type change keeps a stale specific date from carrying over;
      // genVoucher rejects an empty jlDate when specDate is chosen.
      setVariable("jlDate", DateLib.getEmptyTime());
      WebUtil.update("mainHeader");
    } else if (component.getId().equals("fieldName")) {
      // The iterator variable is the override row being edited. Renaming it resets its settings
      // and rebuilds the matching grid columns.
      BatchGenJlUpdateField myField =
          (BatchGenJlUpdateField) FacesUtil.getInteratorVar(vce.getComponent());
      if (myField != null) {
        String fieldName = ConvertLib.toString(vce.getNewValue());
        myField.setFieldName(fieldName);
        BatchGenJlBeanUtil.resetUpdateField(myField);
        EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
        BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "accdfId", false, null);
        WebUtil.update("showTable");
      }
      WebUtil.update("fieldAttr", vce.getComponent());
    } else if (component.getId().equals("updateNeeded")) {
      // When the tick is turned on and the default is non-empty, the default is copied into every
      // grid row and updateIrev is flagged. Turning the tick off leaves values already written in
      // place.
      BatchGenJlUpdateField myField =
          (BatchGenJlUpdateField) FacesUtil.getInteratorVar(vce.getComponent());
      if (myField != null && myField.getDdColumn() != null) {

        EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
        BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "accdfId", false, null);
        WebUtil.update("showTable");

        Object value = myField.getDfValue();
        if (myField.isUpdateNeed()
            && !FinanceUtil.isUpdateFieldEmptyValue(myField.getDdColumn().getJavaType(), value)) {
          if (getShowTable().size() > 0) {
            String fieldName = myField.getFieldName();
            boolean updateTable = false;

            for (int rec = 1; rec <= getShowTable().size(); rec++) {
              getShowTable().setValue(rec, fieldName, value);
              getShowTable().setValue(rec, "updateIrev", true);
              updateTable = true;
            }
            // updateTable is true whenever the loop ran, since the size check above guarantees at
            // least one row.
            if (updateTable) {
              MacWebUtil.reloadEditTable("showTable");
            }
          }
        }
      }
    } else if (MacUtil.isIn(component.getId(),
        new String[] {"lookupField", "comboField", "textField", "decimalField"})) {
      BatchGenJlUpdateField myField =
          (BatchGenJlUpdateField) FacesUtil.getInteratorVar(vce.getComponent());
      if (myField != null && myField.getDdColumn() != null) {
        Object value = vce.getNewValue();
        if (myField.isUpdateNeed()
            && !FinanceUtil.isUpdateFieldEmptyValue(myField.getDdColumn().getJavaType(), value)) {
          if (getShowTable().size() > 0) {
            String fieldName = myField.getFieldName();
            boolean updateTable = false;

            for (int rec = 1; rec <= getShowTable().size(); rec++) {
              getShowTable().setValue(rec, fieldName, vce.getNewValue());
              getShowTable().setValue(rec, "updateIrev", true);
              updateTable = true;
            }
            if (updateTable) {
              MacWebUtil.reloadEditTable("showTable");
            }
          }
        }
      }
    }
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);

  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String command = vae.getActionCommand();
    // After a language change the entity list is rebuilt only when department descriptions are
    // localized; the field list is always rebuilt so its labels follow the new language.
    if ("langChanged".equals(vae.getActionCommand())) {
      if (MessLib.isUseI18n("dept", "desc")) {
        setVariable("beList", MacBeanUtil.createBeSelectList());
      }

      initUpdateFieldList();
    } else


    if (isIn(command, "loadTransaction", "loadVoucher", "genVoucher", "revertVoucher")) {
      // Stops any previous worker first, so two threads never fill showTable at the same time.
      checkWaitAction();

      final String longReqKey = LongRequestLib.addLrCache();
      waitThread = new Thread(new Runnable() {
        public void run() {
          if ("loadTransaction".equals(command)) {
            loadTransaction();
            LongRequestLib.putResult(longReqKey, true);
          } else if ("loadVoucher".equals(command)) {
            loadVoucher();
            LongRequestLib.putResult(longReqKey, true);
          } else if ("genVoucher".equals(command)) {
            // On success the grid is reloaded in transaction mode, so it reflects the state after
            // generation.
            final String message = genVoucher();

            if (StringLib.isEmpty(message)) {
              loadTransaction();
            }

            LongRequestLib.putResult(longReqKey, message);
          } else if ("revertVoucher".equals(command)) {
            final String message = revertVoucher();

            if (StringLib.isEmpty(message)) {
              loadTransaction();
            }
            LongRequestLib.putResult(longReqKey, message);
          }
        }
      });
      waitThread.start();
      FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);

    } else if (isIn(command, "afterLoadTransaction", "afterLoadVoucher")) {
      WebUtil.update("showTable");
      refreshBtnStatus();

    } else if (isIn(command, "afterGenVoucher", "afterRevertVoucher")) {
      // An unknown key yields no message, but the buttons are still refreshed. A non-empty message
      // is posted as HTML because the account-period errors carry a link.
      final String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
      final LongRequestCache longReqCache = LongRequestLib.get(longReqKey);

      if (longReqCache != null) {
        final String message = ConvertLib.toString(longReqCache.getResult());
        if (StringLib.isEmpty(message)) {
          WebUtil.update("showTable");
          MessageUtil.postMessage(CawGlobal.getMess("ce01_core.completed"));
        } else {
          MessageUtil.postHtmlMessage(message);
        }
      }
      refreshBtnStatus();

    } else if (vae.getComponent() instanceof EditTable) {
      EditTable eTable = (EditTable) vae.getComponent();
      int rowIndex = eTable.getCellRow();

      if ("viewTranList".equals(command)) {
        viewTranList(rowIndex);
      } else if ("viewVoucher".equals(command)) {
        Map<String, Object> paras = new HashMap<>();
        paras.put("id", showTable.getLong(rowIndex, "jlId"));

        WebUtil.openFrame("viewJl", paras);
      }
    } else if ("addField".equals(vae.getActionCommand())) {
      // Inserts a blank override row just after the clicked one, then rebuilds the grid columns to
      // match.
      int index = FacesUtil.getInteratorIndex(vae.getComponent());

      BatchGenJlBeanUtil.addUpdateField(updateFields, "", index + 1);
      WebUtil.update("updateFields");
      EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
      BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "accdfId", false, null);
      WebUtil.update("showTable");
    } else if ("deleteField".equals(vae.getActionCommand())) {
      BatchGenJlUpdateField myField =
          (BatchGenJlUpdateField) FacesUtil.getInteratorVar(vae.getComponent());
      if (myField != null) {
        updateFields.remove(myField);
      }
      if (updateFields.size() <= 0) {
        BatchGenJlBeanUtil.addUpdateField(updateFields, "");
      }
      WebUtil.update("updateFields");
      EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
      BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "accdfId", false, null);
      WebUtil.update("showTable");
    }

  }

  /**
   * The tranId cell looks up against the row's own module, so mixed-module rows each resolve their
   * own transaction codes.
   */
  @Override
  public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
    if (tableName.equals("showTable") && columnName.equals("tranId")) {
      return showTable.getValueStr(rowIndex, "module");
    }
    return super.getFooterLookupType(tableName, rowIndex, columnName);
  }

  /**
   * Voucher-rule and footer-type columns show only in transaction mode; voucher code, date and
   * drill-down buttons show only in voucher mode.
   */
  @Override
  public boolean footerCellVisible(String tableName, String columnName) {
    if (tableName.equals("showTable")) {
      if (isIn(columnName, "accdfId", "faFooterType")) {
        return actionCommand.equals("loadTransaction");
      } else if (isIn(columnName, "jlCode", "jlDate", "viewTranList", "viewVoucher")) {
        return actionCommand.equals("loadVoucher");
      }
    }
    return super.footerCellVisible(tableName, columnName);
  }

  /**
   * A row can be selected only after a load, and only if its v_tranDate is strictly after
   * frozenDate. For example, with a frozen date of 31 Jan, a row dated 31 Jan gives before() false
   * and stays locked. The list button is enabled only for rows whose tranId is 0.
   */
  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if (tableName.equals("showTable")) {
      if (columnName.equals("select")) {
        boolean lock =
            ((Date) getVariable("frozenDate")).before((Date) showTable.getValue(rowIndex, "v_tranDate"));
        return isIn(actionCommand, "loadTransaction", "loadVoucher") && lock;
      } else if (columnName.equals("viewTranList")) {
        return showTable.getLong(rowIndex, "tranId") == 0L;
      }
    }
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  /**
   * Reads lockDateAc from the first row of the entity's global setting, falling back to
   * DateLib.getEmptyTime() when there is no setting.
   */
  public void updateFrozenDate() {
    SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
    if (beFile != null && beFile.size() > 0) {
      setVariable("frozenDate", (Date) beFile.getValue(1, "lockDateAc"));
    } else {
      setVariable("frozenDate", DateLib.getEmptyTime());
    }
  }

  /**
   * Rebuilds the filter tree for the current module: folder entries become groups and the rest
   * become fields with their pattern. Filter data and fields are reset first, so a module without
   * search info ends with an empty filter.
   */
  public void updateFilterFields() {
    setFilterData(new FilterGroupDto());
    setFilterFields(new FilterFieldData());
    String moduleName = getModule();
    if (CawGlobal.getSearchInfo(moduleName) == null) {
      return;
    }

    SearchFormatSrc formatData = StLookupLib.getFormatSrc(moduleName);
    if (formatData != null) {
      List<SearchField> fields = formatData.getCondFields();
      if (fields != null && !fields.isEmpty()) {
        FilterFieldData fieldInfo = new FilterFieldData();
        for (SearchField field : fields) {
          if (field.isFolder()) {
            fieldInfo.addField(
                FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
          } else {
            fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(),
                field.getMess(), field.getPattern()));
          }
        }
        setFilterFields(fieldInfo);
      }
    }
  }


  /**
   * A null argument is treated as an empty id list before the id-in criterion is added.
   */
  private void defatletFilterDate(Long ids[]) {
    if (ids == null) {
      ids = new Long[0];
    }
    getFilterData().addCriteria(new FilterCriteriaDto("id", Operators.getOperator("in"), ids));
  }

  /**
   * Returns an empty list when there are no criteria; otherwise it converts the whole filter
   * group.
   */
  public List<FormatCond> getTranConds() {
    List<FormatCond> conds = ListLib.newList();
    if (filterData.getCriterias().size() > 0) {
      conds = StLookupLib.filter2Cond(filterData);
    }
    return conds;
  }

  /**
   * The mode is set and the grid cleared before the EJB check, so a missing EJB leaves an empty
   * grid in transaction mode.
   */
  public void loadTransaction() {
    actionCommand = "loadTransaction";
    showTable.clear();

    final FaBatchGenJLLocal ejb = FaEJBLib.getFaBatchGenJLEJB();
    if (ejb == null) {
      return;
    }
    String tranType = ConvertLib.toString(getVariable("tranType"));

    String sDate = DateLib.dateToString((Date) getVariable("sDate"));
    String eDate = DateLib.dateToString((Date) getVariable("eDate"));

    SqlTable dataTable = ejb.loadTran(beId, tranType, getTranConds(), sDate, eDate);
    if (dataTable != null && dataTable.size() > 0) {

      // The originals are copied into the *Src columns before appending, because the override loop
      // below may overwrite doctypeId, staffId and the others.
      dataTable.addDupCol("doctypeId", "doctypeIdSrc");
      dataTable.addDupCol("staffId", "staffIdSrc");
      dataTable.addDupCol("cnDeptId", "cnDeptIdSrc");
      dataTable.addDupCol("virDeptId", "virDeptIdSrc");
      dataTable.addDupCol("batchNo", "batchNoSrc");

      SqlTableLib.append(showTable, dataTable);

      // Per row: the module caption falls back to the raw module name. faFixedAsset rows with a
      // blank type default to "A", and all other modules are forced to "P". Then each ticked
      // override with a non-empty default is written into the row and updateIrev is flagged.
      for (int i = 1; i <= showTable.size(); i++) {
        String module = showTable.getValueStr(i, "module");

        if (CawGlobal.getModule(module) != null) {
          showTable.setValue(i, "moduleMess", CawGlobal.getModule(module).getMess());
        } else {
          showTable.setValue(i, "moduleMess", module);
        }

        showTable.setValue(i, "v_tranDate", showTable.getValue(i, "tranDate"));

        if (module.equals("faFixedAsset")) {
          if (StringLib.isEmpty(showTable.getString(i, "faFooterType"))) {
            showTable.setValue(i, "faFooterType", "A");
          }
        } else {
          showTable.setValue(i, "faFooterType", "P");
        }

        for (BatchGenJlUpdateField field : updateFields) {
          if (field.getDdColumn() != null && field.isUpdateNeed()
              && !FinanceUtil.isUpdateFieldEmptyValue(field.getDdColumn().getJavaType(), field.getDfValue())) {
            String fieldName = field.getFieldName();
            showTable.setValue(i, fieldName, field.getDfValue());
            showTable.setValue(i, "updateIrev", true);
          }
        }

      }

      // Orders the grid by tranId, then tranDate, then faFooterType.
      MacSqlTableLib.changeOrder(showTable, "tranId", "tranDate", "faFooterType");
    }
  }

  /**
   * Expects at least two tables: index 0 holds voucher rows and index 1 holds linked transactions.
   * Fewer tables, or an empty first table, leave both grids empty.
   */
  public void loadVoucher() {
    actionCommand = "loadVoucher";
    showTable.clear();
    subTable.clear();

    final FaBatchGenJLLocal ejb = FaEJBLib.getFaBatchGenJLEJB();
    if (ejb == null) {
      return;
    }
    String tranType = ConvertLib.toString(getVariable("tranType"));

    String sDate = DateLib.dateToString((Date) getVariable("sDate"));
    String eDate = DateLib.dateToString((Date) getVariable("eDate"));

    List<SqlTable> results = ejb.loadVoucher(beId, tranType, getTranConds(), sDate, eDate);

    if (results != null && results.size() > 1 && results.get(0) != null && results.get(0).size() > 0) {

      SqlTable myTable = results.get(0);
      myTable.addDupCol("doctypeId", "doctypeIdSrc");
      myTable.addDupCol("staffId", "staffIdSrc");
      myTable.addDupCol("cnDeptId", "cnDeptIdSrc");
      myTable.addDupCol("virDeptId", "virDeptIdSrc");
      myTable.addDupCol("batchNo", "batchNoSrc");

      SqlTableLib.append(showTable, myTable);
      SqlTableLib.append(subTable, results.get(1));


      for (int i = 1; i <= showTable.size(); i++) {
        String module = showTable.getValueStr(i, "module");
        if (CawGlobal.getModule(module) != null) {
          showTable.setValue(i, "moduleMess", CawGlobal.getModule(module).getMess());
        } else {
          showTable.setValue(i, "moduleMess", module);
        }
        // v_tranDate is copied before tranDate is blanked for rows with tranId 0, so the lock
        // check in footerCellEditable still sees the real date.
        showTable.setValue(i, "v_tranDate", showTable.getValue(i, "tranDate"));

        if (showTable.getLong(i, "tranId") == 0) {
          showTable.setValue(i, "tranDate", DateLib.getEmptyTime());
        }
      }

      // Linked transactions get the same footer-type defaults as loadTransaction: "A" if blank for
      // faFixedAsset, "P" otherwise.
      for (int i = 1; i <= subTable.size(); i++) {
        String module = subTable.getValueStr(i, "module");

        if (module.equals("faFixedAsset")) {
          if (StringLib.isEmpty(subTable.getString(i, "faFooterType"))) {
            subTable.setValue(i, "faFooterType", "A");
          }
        } else {
          subTable.setValue(i, "faFooterType", "P");
        }
      }
    }
  }

  /**
   * Copies only the ticked rows into a table with the same columns; with no selection it returns a
   * message instead of calling the EJB.
   */
  public String genVoucher() {
    SqlTable tempTable = showTable.genEmptyTable();
    ITableAppend append = new TableAppendAuto(tempTable, showTable) {
      @Override
      public boolean condition() {
        return showTable.getBoolean(incRow, "select");
      }
    };
    append.action();

    if (tempTable.size() == 0) {
      return CawGlobal.getMess("ce01_ac.noTranSelected");
    }

    // Starting with "-1" keeps the IN list valid when no row has a linked voucher; for example,
    // tranJlIds 7 and 0 give "-1,7".
    StringBuffer jlIds = new StringBuffer("-1");

    for (int i : tempTable) {
      long jlId = tempTable.getLong(i, "tranJlId");
      if (jlId > 0) {
        jlIds.append("," + jlId);
      }


      // check accountPeriod
      Date tDate = (Date) tempTable.getObject(i, "tranDate");
      SqlTable mainAccPrd = MacUtil.getAccprdTable(beId, tDate);
      if (!FinanceUtil.isEnablePeriodExists(beId, mainAccPrd)) {
        String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(beId, mainAccPrd));
        Map<String, Object> params = new HashMap<>();
        params.put("beId", getBeId());
        params.put("postingModuleName", "faFixedAsset");
        errorMsg = errorMsg.replace("%module%",
            "<a onclick=\"top.myApp.openFrame('accountPeriod',"
                + JSONObject.toJSONString(params).replace("\"", "'") + ")\">"
                + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "</a>");
        return errorMsg;
      }

      if (tempTable.getLong(i, "staffId") == 0L) {
        return CawGlobal.getMess("ce01_ac.emptyStaff");
      }
    }

    // Detail lines of the vouchers already linked to the selected rows must also fall in enabled
    // periods, and they get the same error link.
    SqlTable detailt = ErpQueryUtil.searchDataByCond("detailt", "hId in (" + jlIds.toString() + ")");
    for (int i : detailt) {
      Date tDate = (Date) detailt.getObject(i, "tDate");
      SqlTable mainAccPrd = MacUtil.getAccprdTable(beId, tDate);
      if (!FinanceUtil.isEnablePeriodExists(beId, mainAccPrd)) {
        String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(beId, mainAccPrd));
        Map<String, Object> params = new HashMap<>();
        params.put("beId", getBeId());
        params.put("postingModuleName", "faFixedAsset");
        errorMsg = errorMsg.replace("%module%",
            "<a onclick=\"top.myApp.openFrame('accountPeriod',"
                + JSONObject.toJSONString(params).replace("\"", "'") + ")\">"
                + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "</a>");
        return errorMsg;
      }
    }

    // Distinct names of the ticked override fields, serialized as JSON into every row for the EJB.
    List<String> updateFieldsFromUI = ListLib.newList();
    tempTable.addField(new SqlTableField("updateOption", String.class));
    tempTable.addField(new SqlTableField("updateFieldsFromUI", String.class));

    for (BatchGenJlUpdateField updateField : updateFields) {
      String filedName = updateField.getFieldName();
      if (updateField.isUpdateNeed() && !updateFieldsFromUI.contains(filedName)) {
        updateFieldsFromUI.add(filedName);
      }
    }

    boolean mergeJL = ConvertLib.toBoolean(getVariable("mergeJL"));
    String updateOption = ConvertLib.toString(getVariable("updateOption"));
    // In merge mode every row gets the same jlCode and jlDate, and tranDate is overwritten with
    // jlDate. With latestDate the search starts at the empty time and keeps the maximum; with
    // earliestDate it starts at the max date and keeps the minimum. For example, rows dated 3 Mar
    // and 9 Mar give 9 Mar and 3 Mar respectively.
    if (mergeJL) {
      String jlCode = ConvertLib.toString(getVariable("jlCode"));
      Date jlDate = (Date) getVariable("jlDate");
      String jlDateType = ConvertLib.toString(getVariable("jlDateType"));

      if (jlDateType.equals("specDate") && DateLib.isEmptyDate(jlDate)) {
        return CawGlobal.getMess("msg.requiredFieldMiss");
      }
      if (jlDateType.equals("latestDate")) {
        jlDate = DateLib.getEmptyTime();
        for (int i = 1; i <= tempTable.size(); i++) {
          if (jlDate.before((Date) tempTable.getValue(i, "tranDate"))) {
            jlDate = (Date) tempTable.getValue(i, "tranDate");
          }
        }
      }
      if (jlDateType.equals("earliestDate")) {
        jlDate = DateLib.getMaxDate();
        for (int i = 1; i <= tempTable.size(); i++) {
          if (jlDate.after((Date) tempTable.getValue(i, "tranDate"))) {
            jlDate = (Date) tempTable.getValue(i, "tranDate");
          }
        }
      }
      for (int i = 1; i <= tempTable.size(); i++) {
        tempTable.setValue(i, "jlCode", jlCode);
        tempTable.setValue(i, "jlDate", jlDate);
        tempTable.setValue(i, "tranDate", jlDate);
        // Only empty cells of ticked fields take the default, so values already set on a row are
        // kept.
        for (BatchGenJlUpdateField updateField : updateFields) {
          String filedName = updateField.getFieldName();
          if (updateField.isUpdateNeed()) {
            Object value = tempTable.getValue(i, filedName);
            if (FinanceUtil.isUpdateFieldEmptyValue(updateField.getDdColumn().getJavaType(), value)) {
              tempTable.setValue(i, filedName, updateField.getDfValue());
            }
          }
        }
        tempTable.setValue(i, "updateOption", updateOption);
        tempTable.setValue(i, "updateFieldsFromUI", MacJSONUtil.objectToJson(updateFieldsFromUI));
      }
    } else {
      // Caches indVoucherFormat per accdfId, so each voucher rule table is read once per accdfId.
      Map<Long, Boolean> indMap = new HashMap<Long, Boolean>();

      String jlCodeType = ConvertLib.toString(getVariable("jlCodeType"));

      tempTable.addField(new SqlTableField("reGenJlCode", Boolean.class));

      for (int i = 1; i <= tempTable.size(); i++) {

        long accdfId = tempTable.getLong(i, "accdfId");
        boolean indVoucherFormat = false;
        if (indMap.containsKey(accdfId)) {
          indVoucherFormat = indMap.get(accdfId);
        } else {
          SqlTable mainRule = FinanceUtil.getVoucherRuleMainTable(accdfId);
          if (mainRule != null && mainRule.size() > 0) {
            indVoucherFormat = mainRule.getBoolean(1, "indVoucherFormat");
          }
          indMap.put(accdfId, indVoucherFormat);
        }

        indVoucherFormat = false;

        // With useFormat, the row is flagged for a new code and its jlCode is cleared.
        boolean reGenJlCode = jlCodeType.equals("useFormat") && !indVoucherFormat;
        if (reGenJlCode) {
          tempTable.setValue(i, "reGenJlCode", true);
          tempTable.setValue(i, "jlCode", "");
        }

        for (BatchGenJlUpdateField updateField : updateFields) {
          String filedName = updateField.getFieldName();
          if (updateField.isUpdateNeed()) {
            Object value = tempTable.getValue(i, filedName);
            if (updateField.getDdColumn() != null
                && FinanceUtil.isUpdateFieldEmptyValue(updateField.getDdColumn().getJavaType(), value)) {
              tempTable.setValue(i, filedName, updateField.getDfValue());
            }
          }
        }
        tempTable.setValue(i, "updateOption", updateOption);
        tempTable.setValue(i, "updateFieldsFromUI", MacJSONUtil.objectToJson(updateFieldsFromUI));
      }
    }

    // The EJB's message is returned as is, and the caller treats an empty string as success; with
    // no EJB the result is the save-failure message.
    final VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
    if (voucherEJB != null) {
      return voucherEJB.batchGenJLVoucher(beId, false, true, mergeJL, "ac", tempTable, false);
    } else {
      return CawGlobal.getMess("saveFail");
    }
  }

  /**
   * The selection callback also collects the selected voucher ids, so the second pass can copy
   * just the linked transactions of those vouchers from subTable.
   */
  public String revertVoucher() {
    final HashSet<Long> jlSet = new HashSet<Long>();
    SqlTable tempTable = showTable.genEmptyTable();
    ITableAppend append = new TableAppendAuto(tempTable, showTable) {
      @Override
      public boolean condition() {
        boolean status = showTable.getBoolean(incRow, "select");
        if (status) {
          jlSet.add(showTable.getLong(incRow, "jlId"));
        }
        return status;
      }
    };
    append.action();

    if (tempTable.size() == 0) {
      return CawGlobal.getMess("ce01_ac.noTranSelected");
    }

    SqlTable tempSub = subTable.genEmptyTable();
    append = new TableAppendAuto(tempSub, subTable) {
      @Override
      public boolean condition() {
        return jlSet.contains(subTable.getLong(incRow, "jlId"));
      }
    };
    append.action();


    final VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
    if (voucherEJB != null) {
      return voucherEJB.revertGenJLVoucher(beId, "ac", tempTable, tempSub);
    } else {
      return CawGlobal.getMess("deleteFail");
    }
  }

  /**
   * Shows the transactions linked to the row's voucher in a browse dialog with three columns:
   * tranId as a lookup in the row's module, the date, and the footer type as a combo.
   */
  public void viewTranList(final int rowIndex) {
    long jlId = showTable.getLong(rowIndex, "jlId");
    SqlTable tempSub = subTable.genEmptyTable();

    ITableAppend append = new TableAppendAuto(tempSub, subTable) {
      @Override
      public boolean condition() {
        return subTable.getLong(incRow, "jlId") == jlId;
      }
    };
    append.action();

    String moduleName = showTable.getValueStr(rowIndex, "module");

    List<BrowseItem> browseItems = new ArrayList<>();
    browseItems.add(new BrowseItem("tranId", "cawLookup", "ce01_core.tranCode", moduleName));
    browseItems.add(new BrowseItem("tranDate", "cawDate", "ce01_core.tranDate", "Date"));
    browseItems.add(new BrowseItem("faFooterType", "cawCombo", "ce01_ac.voucherType", "faFooterType"));

    BrowserData bData = new BrowserData();
    bData.setBrowseData(tempSub);
    bData.setBrowseItems(browseItems);

    MacWebUtil.showBrowseDialog(moduleName, bData);
  }

  // getter and setter
  public long getBeId() {
    return beId;
  }

  public void setBeId(long beId) {
    this.beId = beId;
  }

  public SqlTable getShowTable() {
    return showTable;
  }

  public void setShowTable(SqlTable showTable) {
    this.showTable = showTable;
  }

  public List<Long> getmTranList() {
    return mTranList;
  }

  public void setmTranList(List<Long> mTranList) {
    this.mTranList = mTranList;
  }

  public FilterGroupDto getFilterData() {
    return filterData;
  }

  public void setFilterData(FilterGroupDto filterData) {
    this.filterData = filterData;
  }

  public FilterFieldData getFilterFields() {
    return filterFields;
  }

  public void setFilterFields(FilterFieldData filterFields) {
    this.filterFields = filterFields;
  }

  /**
   * Any tranType starting with faFixedAsset maps to the faFixedAsset module; other values pass
   * through unchanged.
   */
  public String getModule() {
    String tranType = ConvertLib.toString(getVariable("tranType"));
    return tranType.startsWith("faFixedAsset") ? "faFixedAsset" : tranType;
  }

  /**
   * Decides whether batchNo is offered as an override field and shown in the grid.
   */
  public boolean getShowBatchNo() {
    return FinanceUtil.isEnabledBatchNo(getBeId());
  }

  /**
   * Interrupts and waits for a still-running worker. If this thread is interrupted while waiting,
   * its interrupt flag is restored.
   */
  private void checkWaitAction() {
    if (waitThread != null && waitThread.isAlive()) {
      waitThread.interrupt();
      try {
        waitThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * For displayPanel it finds the label of the current tranType among the faTranType options and
   * puts it into the condition caption; with no match the placeholder becomes an empty string. Any
   * other type returns an empty string.
   */
  public String getMess(String type) {
    if (type.equals("displayPanel")) {
      String moduleName = ConvertLib.toString(getVariable("tranType"));
      String moduleMess = "";

      CawPattern pattern = CawGlobal.getPattern("faTranType");
      if (pattern instanceof OptionsPattern) {
        final OptionsPattern myPattern = (OptionsPattern) pattern;
        final List<OptionItem> items = myPattern.getItems();
        for (OptionItem item : items) {
          if (item.getValue().equals(moduleName)) {
            moduleMess = CawGlobal.getMess(item.getLabel());
            break;
          }
        }
      }
      return CawGlobal.getMess("ce01_ac.loadModuleCond").replace("%module%", moduleMess);
    }

    return "";
  }

  public List<BatchGenJlUpdateField> getUpdateFields() {
    return updateFields;
  }

  public void setUpdateFields(List<BatchGenJlUpdateField> updateFields) {
    this.updateFields = updateFields;
  }

  public List<ComboOption> getAvailableFieldList() {
    return availableFieldList;
  }

  public void setAvailableFieldList(List<ComboOption> availableFieldList) {
    this.availableFieldList = availableFieldList;
  }

  /**
   * Refills the existing list in place, so any component holding the list object sees the new
   * options.
   */
  public void initUpdateFieldList() {
    availableFieldList.clear();
    availableFieldList.addAll(BatchGenJlBeanUtil.getUpdateFieldList(getBeId(), false));
  }

  /**
   * Resets the overrides to staffId, cnDeptId and doctypeId, plus batchNo when batch numbers are
   * enabled for the entity, then rebuilds the grid columns.
   */
  public void defaultUpdateField() {
    updateFields.clear();
    BatchGenJlBeanUtil.addUpdateField(updateFields, "staffId");
    BatchGenJlBeanUtil.addUpdateField(updateFields, "cnDeptId");
    BatchGenJlBeanUtil.addUpdateField(updateFields, "doctypeId");
    if (getShowBatchNo()) {
      BatchGenJlBeanUtil.addUpdateField(updateFields, "batchNo");
    }

    EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
    BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "accdfId", false, null);
  }

  /**
   * This and the following helpers give the page per-row editor settings for an override field by
   * delegating to BatchGenJlBeanUtil.
   */
  public int getTextLength(BatchGenJlUpdateField mf) {
    return BatchGenJlBeanUtil.getTextLength(mf);
  }

  public boolean getTextTrim(BatchGenJlUpdateField mf) {
    return BatchGenJlBeanUtil.getTextTrim(mf);
  }

  public boolean getTextUpperCase(BatchGenJlUpdateField mf) {
    return BatchGenJlBeanUtil.getTextUpperCase(mf);
  }

  public String getTextMask(BatchGenJlUpdateField mf) {
    return BatchGenJlBeanUtil.getTextMask(mf);
  }

  public boolean isType(BatchGenJlUpdateField mf, String type) {
    return BatchGenJlBeanUtil.isType(mf, type);
  }

  public List<ComboOption> getComboOption(BatchGenJlUpdateField mf) {
    return BatchGenJlBeanUtil.getComboOption(mf);
  }

  /**
   * Generate is enabled only when rows exist in transaction mode; revert is enabled only when rows
   * exist in voucher mode.
   */
  public void refreshBtnStatus() {
    boolean emptyFooter = getShowTable().size() <= 0;
    boolean laodTran = actionCommand.equals("loadTransaction");

    WebUtil.setDisabled(emptyFooter || !laodTran, "genVoucher");
    WebUtil.setDisabled(emptyFooter || laodTran, "revertVoucher");
    WebUtil.update("btnPanel");
  }
}
