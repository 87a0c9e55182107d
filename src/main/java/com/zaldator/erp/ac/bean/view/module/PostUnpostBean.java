/*
 * A view-scoped JSF bean backs a screen that lists accounting vouchers for one business entity and
 * lets the user tick rows and post or unpost them. Loading and posting each run on a background
 * thread. The thread reports to a long-request cache entry whose key is returned to the client as
 * a callback parameter, and a separate "after" action command reads that entry and refreshes the
 * grid. showTable is the grid model, written by the background threads and read by the UI
 * handlers. beId, filterData and jlDataSource decide what gets loaded. The mode stored in
 * loadUnposted decides whether doPostUnpost posts or unposts, which rows can be ticked and which
 * audit messages are written.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.AuditTrailData;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.AuditTrailLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.PostUnpostUtil;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.interfaces.local.PostUnpostLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Being view-scoped, the bean keeps showTable and the mode flags across the separate load, tick,
 * post and "after" requests of one view.
 */
@ManagedBean(name = "acPostUnpost")
@ViewScoped
public class PostUnpostBean extends MacViewBean {

  private static final long serialVersionUID = 9160460120247028273L;

  /**
   * Business entity whose vouchers are shown; initialized picks the user's default or falls back
   * to the first selectable option.
   */
  private long beId = 0l;

  /**
   * Grid model for the "postData" table, with 1-based rows as every loop here uses; its columns
   * come from initShowTable and are filled by the loadVouchers thread.
   */
  private SqlTable showTable;
  /**
   * Holds a message key, not text; afterLoadVouchers switches it between the posting and unposting
   * keys.
   */
  private String doPostUnpostLabel;
  /**
   * True while the grid holds unposted vouchers; doPostUnpost, footerCellEditable,
   * afterDoPostUnpost and the empty-selection message all branch on it.
   */
  private boolean loadUnposted;

  /**
   * Date criteria serialized to JSON and sent to PostUnpostUtil.loadPostUnpost; initFilterData
   * replaces it whenever the entity or data source changes.
   */
  FilterGroupDto filterData = new FilterGroupDto();
  FilterFieldData filterFields = new FilterFieldData();

  /**
   * Tracks the single current background job; transient so it is not serialized with the view, and
   * a new load or post interrupts the previous one if it is still alive.
   */
  private transient Thread waitThread = null;

  /**
   * Recognised values are "jl", "extjl" and "acBudget"; any other value falls back to the "maint"
   * filter fields and the "voucher" field prefix.
   */
  private String jlDataSource = "jl";

  /**
   * Initialise.
   *
   * @see com.zaldator.erp.core.bean.view.MacViewBean#initialized()
   */
  @Override
  protected void initialized() {
    super.initialized();
    // The grid columns must exist before any later handler reads or clears showTable.
    initShowTable();
    // The screen starts in unposted mode, so ticking follows the unposted rules until a posted
    // load is done.
    setLoadUnposted(true);

    // set be
    final ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
    setVariable("beList", beList);

    // The stored default entity is kept only if it appears among the options; for example, a
    // default of 5 with options 3 and 7 becomes 3, and with no options the default stays.
    beId = getDefBeId();
    if (beList != null) {
      boolean match = false;
      for (final BtnSelectOption comb : beList) {
        if (ConvertLib.toLong(comb.getValue()).longValue() == beId) {
          match = true;
          break;
        }
      }
      if (!match && beList != null && beList.size() > 0) {
        beId = ConvertLib.toLong(beList.get(0).getValue());
      }
    }

    // Initial button label; afterLoadVouchers overwrites it once vouchers are loaded.
    setDoPostUnpostLabel("ce01_ac.doPostUnpost");

    // Filter fields depend on beId, so this must follow the entity choice above.
    setFilterFields(getFilterField());

    // Sets the default date range from the chosen entity's accounting lock date.
    initFilterData();

  }

  /**
   * lookupParameter
   *
   * @param event LookupDecorateEvent
   * @see com.zaldator.erp.core.bean.view.MacViewBean#lookupParameter(com.zaldator.web.LookupDecorateEvent)
   */
  @Override
  public void lookupParameter(final LookupDecorateEvent event) {
    super.lookupParameter(event);

    final StParameter param = (StParameter) event.getSource();
    // Only searches flagged as entity-bound are narrowed to the current business entity; others
    // keep the parameters set by the superclass.
    if (MacUtil.isStSerchCheckBE(param.getStSearch())) {
      param.setBeId(getBeId());
    }
  }

  /**
   * Handle Action.
   *
   * @see com.zaldator.erp.core.bean.view.MacViewBean#actionPerformed(com.zaldator.web.ViewActionEvent)
   */
  @Override
  public void actionPerformed(final ViewActionEvent vae) {
    super.actionPerformed(vae);
    final String command = vae.getActionCommand();
    // Each "load…" command starts a background job; the matching "after…" command is a separate
    // request that finishes it and refreshes the UI.
    if (command.equals("loadUnposted")) {
      loadVouchers(false);
    } else if (command.equals("loadPosted")) {
      loadVouchers(true);
    } else if (command.equals("afterLoadUnposted")) {
      afterLoadVouchers(false);
    } else if (command.equals("afterLoadPosted")) {
      afterLoadVouchers(true);
    } else if (command.equals("export")) {
      // Export runs entirely in the browser through the jqGrid excel export on the postData grid's
      // client id, so it exports the rows the grid currently shows.
      FacesAssistant.getCurrentInstance().execute("$($.CawFaces.escapeClientId(\""
          + WebUtil.findComponent("postData").getClientId() + ":jqGrid\")).jqgridTable(\"excelExport\");");
    } else if (command.equals("doPostUnpost")) {
      // Posting needs at least one ticked row; the error wording depends on whether the grid is in
      // post or unpost mode.
      if (!chkRecordSelected()) {
        if (isLoadUnposted()) {
          MessageUtil.postMessage(WebMessage.MessageType.ERROR,
              CawGlobal.getMess("ce01_ac.noSelectedDataMsgForPost"));
        } else {
          MessageUtil.postMessage(WebMessage.MessageType.ERROR,
              CawGlobal.getMess("ce01_ac.noSelectedDataMsgForUnPost"));
        }
        return;
      }
      doPostUnpost();
    } else if (command.equals("afterDoPostUnpost")) {
      afterDoPostUnpost();
    } else if (vae.getSource() instanceof EditTable) {
      final EditTable eTable = (EditTable) vae.getSource();
      final String tableName = eTable.getTableName();
      final EditTableModel tableModel = getTableModel(tableName);
      final int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

      if ("btn_view".equals(command)) {
        final Map<String, Object> paras = new HashMap<>();

        // Rows that belong to a summarised journal open the summary journal; a zero sumJLId means
        // the row stands alone and opens its own journal.
        long jlId = showTable.getLong(rowIndex, "sumJLId");
        if (jlId == 0) {
          jlId = showTable.getLong(rowIndex, "jlId");
        }
        paras.put("id", jlId);
        if ("jl".equals(showTable.getString(rowIndex, "ce01Module"))) {
          WebUtil.openFrame("jl", paras);
        } else {
          WebUtil.openFrame("viewJl", paras);
        }

      }
    } else if (command.equals("langChanged")) {
      // On a language change the filter labels and the translated module column are rebuilt; a
      // module name missing from the account module map leaves a null label.
      setFilterFields(getFilterField());

      final Map<String, String> accModuleList = FinanceUtil.getAccountModule(beId);
      if (showTable != null && showTable.size() > 0) {
        for (int i = 1; i <= showTable.size(); i++) {
          final String moduleName = showTable.getString(i, "ce01Module");
          showTable.setValue(i, "module", accModuleList.get(moduleName));
        }
      }
      // The entity option list is rebuilt only when department descriptions are translated, since
      // its labels would otherwise not change.
      if (MessLib.isUseI18n("dept", "desc")) {
        setVariable("beList", MacBeanUtil.createBeSelectList());
      }
    }
  }

  /**
   * Adds no checks of its own; validation is left entirely to the superclass.
   */
  @Override
  public boolean validateValue(final ValidateEvent ve) {
    return super.validateValue(ve);
  }

  @Override
  public void valueChange(final ValueChangeEvent vce) {
    super.valueChange(vce);

    // Changing the entity resets filters and empties the grid, so no rows of the previous entity
    // can be posted, and stores the choice as the new default.
    if (vce.getComponent().getId().equals("beList")) {
      setBeId(ConvertLib.toLong(vce.getNewValue()));

      setFilterFields(getFilterField());
      initFilterData();

      showTable.clear();
      MacBeanUtil.setDefBeId(getBeId());
      WebUtil.update(new String[] { "postUnpostForm" });
    } else if (vce.getComponent().getId().equals("postData")) {
      final EditTable eTable = (EditTable) vce.getComponent();
      final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

      // Ticking a row that has a nonzero sumJLId ticks or unticks every row with the same summary
      // id, so a summary group is selected whole; for example, rows 2 and 5 with sumJLId 40 change
      // together.
      if (eTable.getCellColumnName().equals("select")) {
        final long sumJLId = showTable.getLong(rowIndex, "sumJLId");
        if (sumJLId != 0) {
          for (int rec = 1; rec <= showTable.size(); rec++) {
            if (showTable.getLong(rec, "sumJLId") == sumJLId) {
              showTable.setValue(rec, "select", ConvertLib.toBoolean(vce.getNewValue()));
              eTable.fireTableRowUpdate(eTable.getModel().getRowId(rec));
            }
          }
        }
      }
    } else if (vce.getComponent().getId().equals("jlDataSource")) {
      setFilterFields(getFilterField());
      initFilterData();
      WebUtil.update(new String[] { "condPanel" });
    }

  }

  private void initFilterData() {
    final FilterGroupDto filterGroupDto = new FilterGroupDto();

    // The range is lock date < tDate <= today; if the lock date is later than today, both bounds
    // use the lock date and no date lies in the range.
    Date tDate = DateLib.getCurDate();
    final SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
    if (beFile != null && beFile.size() > 0) {
      final Date lockDate = (Date) beFile.getValue(1, "lockDateAc");
      if (tDate.before(lockDate)) {
        tDate = lockDate;
      }
      filterGroupDto.addCriteria(
          new FilterCriteriaDto("tDate", Operators.LARGERTHAN, DateLib.dateToString(lockDate)));
    }

    filterGroupDto.addCriteria(
        new FilterCriteriaDto("tDate", Operators.LESSOREQUAL, DateLib.dateToString(tDate)));

    setFilterData(filterGroupDto);

  }

  private FilterFieldData getFilterField() {
    // Maps the data source to the main table whose filter fields are offered.
    String mainName = "maint";
    if (jlDataSource.equals("jl")) {
      mainName = "maint";
    } else if (jlDataSource.equals("extjl")) {
      mainName = "extmaint";
    } else if (jlDataSource.equals("acBudget")) {
      mainName = "acmainbudt";
    }
    return FinanceBeanUtil.getMaintFilterField(getBeId(), mainName);
  }

  private void initShowTable() {
    // Column names here are used by every other method and by the lookup types, so renaming one
    // needs matching changes throughout.
    showTable = new SqlTable();
    showTable.addField(new SqlTableField("select", Boolean.class));
    showTable.addField(new SqlTableField("module", String.class));
    showTable.addField(new SqlTableField("ce01Module", String.class));
    showTable.addField(new SqlTableField("jlId", Long.class));
    showTable.addField(new SqlTableField("batchNo", String.class));
    showTable.addField(new SqlTableField("accdfId", Long.class));
    showTable.addField(new SqlTableField("sTranId", Long.class));
    showTable.addField(new SqlTableField("sumJLId", Long.class));
    showTable.addField(new SqlTableField("doctypeId", Long.class));
    showTable.addField(new SqlTableField("doctypeDesc", String.class));
    showTable.addField(new SqlTableField("tDate", Date.class));
    showTable.addField(new SqlTableField("staffId", Long.class));
    showTable.addField(new SqlTableField("staffDesc", String.class));
    showTable.addField(new SqlTableField("postStatus", String.class));
    showTable.addField(new SqlTableField("apvStatus", String.class));
    showTable.addField(new SqlTableField("incAdjAcc", Boolean.class));
    showTable.addField(new SqlTableField("isDepo", Boolean.class));
    showTable.addField(new SqlTableField("jlDataSource", String.class));
  }

  /**
   * Loads the vouchers in a background thread via PostUnpostUtil.loadPostUnpost.
   *
   * @param isPosted boolean; whether to load the posted vouchers
   */
  public void loadVouchers(final boolean isPosted) {
    // Only the thread is interrupted; the new job starts regardless, and the old one stops adding
    // rows at its next interrupt check.
    if (waitThread != null && waitThread.isAlive()) {
      waitThread.interrupt();
    }
    // The cache key is created on the request thread so it can be returned at once while the work
    // continues.
    final String longReqKey = LongRequestLib.addLrCache();
    waitThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // The grid is cleared inside the job, so the old rows stay visible until the new load
        // starts running.
        showTable.clear();

        final long beId = getBeId();
        final long uId = 0l;
        // The current filter is read when the thread runs, not when the load was requested.
        final String voucherFilterData = JSON.toJSONString(filterData);

        final SqlTable myResult = PostUnpostUtil.loadPostUnpost(beId, uId, isPosted, voucherFilterData,
            jlDataSource);

        // Prefix of the joined description and lookup columns in the result, chosen by the same
        // data sources as getFilterField.
        String stPrefix = "voucher";
        if (jlDataSource.equals("jl")) {
          stPrefix = "voucher";
        } else if (jlDataSource.equals("extjl")) {
          stPrefix = "extvoucher";
        } else if (jlDataSource.equals("acBudget")) {
          stPrefix = "acbudgetvoucher";
        }

        if (myResult != null && myResult.size() > 0) {
          final Map<String, List<Long>> sTranIdListMap = new HashMap<String, List<Long>>();
          for (int i = 1; i <= myResult.size(); i++) {
            // An interrupted load keeps the rows already added and still stores its result below.
            if (Thread.currentThread().isInterrupted()) {
              break;
            }
            final int row = showTable.addRow();

            showTable.setLong(row, "jlId", myResult.getLong(i, "id"));
            showTable.setLong(row, "sumJLId", myResult.getLong(i, "sumJLId"));
            showTable.setLong(row, "doctypeId", myResult.getLong(i, "doctypeId"));
            showTable.setLong(row, "staffId", myResult.getLong(i, "staffId"));
            showTable.setLong(row, "accdfId", myResult.getLong(i, "accdfId"));
            showTable.setValue(row, "incAdjAcc", myResult.getValue(i, "incAdjAcc"));
            showTable.setValue(row, "isDepo", myResult.getValue(i, "isDepo"));
            showTable.setValue(row, "apvStatus", myResult.getValue(i, "status"));
            showTable.setBoolean(row, "select", false);
            showTable.setLong(row, "sTranId", myResult.getLong(i, "sTranId"));
            showTable.setValue(row, "ce01Module", myResult.getString(i, "ce01Module"));

            // For journal-type modules the source transaction is the voucher itself, so sTranId is
            // replaced with the voucher id.
            if (myResult.getString(i, "ce01Module").equals("jl")
                || myResult.getString(i, "ce01Module").equals("extjl")
                || myResult.getString(i, "ce01Module").equals("acBudget")) {
              showTable.setLong(row, "sTranId", myResult.getLong(i, "id"));
            }

            showTable.setValue(row, "module",
                MacBeanUtil.getModuleMess(myResult.getString(i, "ce01Module")));

            // The language-specific description column is preferred; if neither column exists the
            // description stays empty.
            if (myResult.isFieldExist(stPrefix + ".doctypeId.doctype.desc__lang")) {
              showTable.setString(row, "doctypeDesc", myResult.getString(i, stPrefix + ".doctypeId.doctype.desc__lang"));
            } else if (myResult.isFieldExist(stPrefix + ".doctypeId.doctype.desc")) {
              showTable.setString(row, "doctypeDesc", myResult.getString(i, stPrefix + ".doctypeId.doctype.desc"));
            }
            showTable.setValue(row, "tDate", myResult.getValue(i, "tDate"));
            if (myResult.isFieldExist(stPrefix + ".staffId.staff.desc__lang")) {
              showTable.setString(row, "staffDesc", myResult.getString(i, stPrefix + ".staffId.staff.desc__lang"));
            } else if (myResult.isFieldExist(stPrefix + ".staffId.staff.desc")) {
              showTable.setString(row, "staffDesc", myResult.getString(i, stPrefix + ".staffId.staff.desc"));
            }
            showTable.setString(row, "postStatus", myResult.getString(i, "postStatus"));
            showTable.setString(row, "batchNo", myResult.getString(i, "batchNo"));
            showTable.setString(row, "jlDataSource", jlDataSource);

            // ce01Module is set above before this call because getFooterLookupType picks "jl" or
            // "viewJl" from it.
            String sTranLookup = getFooterLookupType("postData", row, "jlId");
            setLookupShow(true, sTranLookup, myResult, i, "");
            setLookupShow(true, "staff", myResult, i, stPrefix + ".staffId.staff.");
            setLookupShow(true, "doctype", myResult, i, stPrefix + ".doctypeId.doctype.");
            if (MacUtil.isIn(jlDataSource, new String[] { "jl", "extjl" })) {
              setLookupShow(true, "allAccDf", myResult, i,
                  stPrefix + ".accdfId.mainaccdf.");
            }

            // Source transaction ids are grouped by lookup type, skipping ids already cached and
            // duplicates; for example, recReg rows with ids 11, 11 and 12 give one list [11, 12].
            sTranLookup = getFooterLookupType("postData", row, "sTranId");
            List<Long> idList = sTranIdListMap.get(sTranLookup);
            if (idList == null) {
              idList = ListLib.newList();
            }

            final long sTranId = showTable.getLong(row, "sTranId");
            if (!MacUtil.containsDtoKey(sTranLookup, sTranId)) {
              if (!idList.contains(sTranId)) {
                idList.add(sTranId);
              }
            }
            sTranIdListMap.put(sTranLookup, idList);
          }

          // One search per lookup type fetches the missing transactions, and each result row is
          // registered for display.
          for (final String sTranLookup : sTranIdListMap.keySet()) {
            final List<Long> idList = sTranIdListMap.get(sTranLookup);
            if (idList != null && idList.size() > 0) {
              final SqlTable sTranInfo = ErpQueryUtil.searchData(Long.valueOf(beId), sTranLookup, idList);
              if (sTranInfo != null && sTranInfo.size() > 0) {
                for (final int i : sTranInfo) {
                  setLookupShow(false, sTranLookup, sTranInfo, i, "");
                }
              }
            }
          }
        }
        // The result is always true, even for an empty or interrupted load; afterLoadVouchers only
        // needs the job to have finished.
        LongRequestLib.putResult(longReqKey, true);
      }
    });
    waitThread.start();
    // The client receives the key and passes it back with the "after" command.
    FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
  }

  /**
   * afterLoadVouchers
   *
   * @param isPosted boolean, whether the posted vouchers were loaded
   */
  public void afterLoadVouchers(final boolean isPosted) {
    // The request parameter longReqKey is the key returned by loadVouchers.
    final String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
    LongRequestLib.get(longReqKey);

    // A posted load switches the screen to unpost mode and an unposted load to post mode.
    if (isPosted) {
      setLoadUnposted(false);
      setDoPostUnpostLabel("ce01_ac.unposting");
    } else {
      setDoPostUnpostLabel("ce01_ac.posting");
      setLoadUnposted(true);
    }
    // Both the grid and the action button are re-rendered so the new label and editable rules
    // show.
    WebUtil.update(new String[] { "postData", "doPostUnpost" });
  }

  public void doPostUnpost() {
    MessageUtil.clearMessage();
    // The interrupt does not stop an earlier post job, since its run method never checks the flag.
    if (waitThread != null && waitThread.isAlive()) {
      waitThread.interrupt();
    }
    final String longReqKey = LongRequestLib.addLrCache();
    waitThread = new Thread(new Runnable() {
      @Override
      public void run() {
        final SqlTable selectedList = new SqlTable();
        selectedList.addField(new SqlTableField("ce01Module", String.class));
        selectedList.addField(new SqlTableField("jlId", Long.class));
        selectedList.addField(new SqlTableField("sTranId", Long.class));
        selectedList.addField(new SqlTableField("sortOrder", Integer.class));
        selectedList.addField(new SqlTableField("batchNo", String.class));
        selectedList.addField(new SqlTableField("jlDataSource", String.class));

        // Holds the row index just added to selectedList.
        int j = 0;
        for (int i = 1; i <= showTable.size(); i++) {
          if (showTable.getBoolean(i, "select")) {
            j = selectedList.addRow();
            selectedList.setString(j, "ce01Module", showTable.getString(i, "ce01Module"));
            selectedList.setLong(j, "jlId", showTable.getLong(i, "jlId"));
            selectedList.setLong(j, "sTranId", showTable.getLong(i, "sTranId"));
            selectedList.setValue(j, "batchNo", showTable.getString(i, "batchNo"));
            selectedList.setValue(j, "jlDataSource", showTable.getString(i, "jlDataSource"));

            // deposits first, receipt/payment registers last
            if (showTable.getBoolean(i, "isDepo")) {
              selectedList.setValue(j, "sortOrder", 1);
            } else if (MacUtil.isIn(showTable.getString(i, "ce01Module"),
                new String[] { "recReg", "payReg" })) {
              selectedList.setValue(j, "sortOrder", 3);
            } else {
              selectedList.setValue(j, "sortOrder", 2);
            }
          }
        }
        // Sorting by sortOrder then module name gives, for example, a deposit (1), then a jl row
        // (2), then a recReg row (3).
        MacSqlTableLib.changeOrder(selectedList, new String[] { "sortOrder", "ce01Module" });

        // If no EJB is found the status stays empty and afterDoPostUnpost shows no message.
        SqlTable status = new SqlTable();
        final PostUnpostLocal ejb = AcEJBLib.getPostUnpostEJB();
        if (ejb != null) {
          // The loaded mode decides the action: true posts the selected rows, false unposts them.
          status = ejb.doPost(beId, isLoadUnposted(), selectedList, jlDataSource);
        }
        LongRequestLib.putResult(longReqKey, status);
      }
    });
    waitThread.start();

    FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);

  }

  public void afterDoPostUnpost() {
    // The key is the one returned to the client by doPostUnpost.
    final String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
    final LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
    if (longReqCache != null) {
      final SqlTable status = (SqlTable) longReqCache.getResult();
      // Only the first status row is read; it carries the overall "status" flag and the "message"
      // text.
      if (status != null && status.size() > 0) {
        final boolean isSuccess = status.getBoolean(1, "status");
        if (isLoadUnposted()) {
          // The audit trail is written before updateSelectedRecord because both read the select
          // flags and updateSelectedRecord clears them.
          addAuditTrail(true, isSuccess);
          if (isSuccess) {
            // Post Success
            updateSelectedRecord(true);
            MacWebUtil.reloadEditTable("postData");
          }
        } else {
          addAuditTrail(false, isSuccess);
          if (isSuccess) {
            // Unpost Success
            updateSelectedRecord(false);
            MacWebUtil.reloadEditTable("postData");
          }
        }
        // The message is shown for failure as well as success; on failure the ticks and statuses
        // are left unchanged.
        MessageUtil.postMessage(status.getValueStr(1, "message"), isSuccess, true);
      }
    }
  }

  /**
   * Stops at the first ticked row; an empty grid gives false.
   */
  public boolean chkRecordSelected() {
    boolean isSelected = false;
    for (int i = 1; i <= showTable.size(); i++) {
      if (showTable.getBoolean(i, "select")) {
        isSelected = true;
        break;
      }
    }
    return isSelected;
  }

  /**
   * Marks ticked rows "P" or "U" in the grid without reloading, and unticks them so they are not
   * acted on twice.
   */
  public void updateSelectedRecord(final boolean isPost) {
    for (int i = 1; i <= showTable.size(); i++) {
      if (showTable.getBoolean(i, "select")) {
        showTable.setString(i, "postStatus", isPost ? "P" : "U");
        showTable.setBoolean(i, "select", false);
      }
    }
  }

  /**
   * In post mode only rows with postStatus "U" and apvStatus "Y" can be ticked; in unpost mode
   * only rows with postStatus "P". Rows just posted therefore become locked until the next load.
   */
  @Override
  public boolean footerCellEditable(final String tableName, final int rowIndex, final String columnName) {
    if (tableName.equals("postData") && isIn(columnName, new String[] { "select" })) {
      if (loadUnposted) {
        return showTable.getString(rowIndex, "postStatus").equals("U")
            && showTable.getString(rowIndex, "apvStatus").equals("Y");
      } else {
        return showTable.getString(rowIndex, "postStatus").equals("P");
      }
    }
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  /**
   * For jlId the type is "jl" or "viewJl"; for sTranId the module name itself is the lookup type.
   * Any other table or column gives an empty string without asking the superclass.
   */
  @Override
  public String getFooterLookupType(final String tableName, final int rowIndex, final String columnName) {
    if (tableName.equals("postData")) {
      if (columnName.equals("jlId")) {
        if ("jl".equals(showTable.getString(rowIndex, "ce01Module"))) {
          return "jl";
        } else {
          return "viewJl";
        }
      } else if (columnName.equals("sTranId")) {
        return showTable.getString(rowIndex, "ce01Module");
      }
    }
    return "";
  }

  public SqlTable getShowTable() {
    return showTable;
  }

  public void setShowTable(final SqlTable showTable) {
    this.showTable = showTable;
  }

  public FilterGroupDto getFilterData() {
    return filterData;
  }

  public void setFilterData(final FilterGroupDto filterData) {
    this.filterData = filterData;
  }

  public FilterFieldData getFilterFields() {
    return filterFields;
  }

  public void setFilterFields(final FilterFieldData filterFields) {
    this.filterFields = filterFields;
  }

  public long getBeId() {
    return beId;
  }

  public void setBeId(final long beId) {
    this.beId = beId;
  }

  /**
   * Grid rows come only from loadVouchers; the user cannot add them.
   */
  @Override
  public boolean beforeFooterAddRow(final String tableName, final int rowIndex) {
    if (tableName.equals("postData")) {
      return false;
    }
    return super.beforeFooterAddRow(tableName, rowIndex);
  }

  /**
   * The user cannot delete grid rows either.
   */
  @Override
  public boolean beforeFooterDelete(final String tableName, final int rowIndex) {
    if (tableName.equals("postData")) {
      return false;
    }
    return super.beforeFooterDelete(tableName, rowIndex);
  }

  public String getDoPostUnpostLabel() {
    return doPostUnpostLabel;
  }

  public void setDoPostUnpostLabel(final String doPostUnpostLabel) {
    this.doPostUnpostLabel = doPostUnpostLabel;
  }

  public boolean isLoadUnposted() {
    return loadUnposted;
  }

  public void setLoadUnposted(final boolean loadUnposted) {
    this.loadUnposted = loadUnposted;
  }

  /**
   * Whether the batch number column is shown depends on the entity's batch setting.
   */
  public boolean getShowBatchNo() {
    return FinanceUtil.isEnabledBatchNo(getBeId());
  }

  /**
   * One audit record is made per ticked row, tagged with the module and the code of its source
   * transaction, with a fixed execution time of 10. Nothing is written if no row is ticked.
   */
  public void addAuditTrail(final boolean isPost, final boolean isSuccess) {
    final String menuCode = "postUnpost";
    final List<AuditTrailData> datas = new ArrayList<>();
    AuditTrailData data;
    StLookupDto dto = null;
    String code = "";
    for (int i = 1; i <= showTable.size(); i++) {
      if (showTable.getBoolean(i, "select")) {
        // Relies on the lookup data registered during loadVouchers for this module and sTranId.
        dto = getLookupDto(showTable.getString(i, "ce01Module"), showTable.getLong(i, "sTranId"));
        code = dto.getCode();
        data = new AuditTrailData();
        data.setCode(code);
        data.setExeTime(10l);
        data.setMenuCode(menuCode);
        data.setModuleName(showTable.getString(i, "ce01Module"));
        if (isPost) {
          data.setOperationDesc(isSuccess ? "ce01_ac.postingSuccess" : "ce01_ac.postingFail");
          data.setOperation("ce01_ac.posting");
        } else {
          data.setOperationDesc(isSuccess ? "ce01_ac.unpostingSuccess" : "ce01_ac.unpostingFail");
          data.setOperation("ce01_ac.unposting");
        }
        datas.add(data);
      }
    }
    if (datas.size() > 0) {
      AuditTrailLib.addAuditTrail(datas);
    }
  }

  public String getJlDataSource() {
    return jlDataSource;
  }

  /**
   * Only stores the value; valueChange rebuilds the filters when the "jlDataSource" component
   * changes.
   */
  public void setJlDataSource(final String jlDataSource) {
    this.jlDataSource = jlDataSource;
  }

}
