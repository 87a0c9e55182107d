/*
 * Base listener for batch-generation screens that fill in and check the rows of the table returned
 * by getShowTable() for one module, which a subclass names through getSupportModule(). Every event
 * handler first compares getBeanModule() with that module and does nothing on a mismatch. On
 * "refresh" it defaults each row's dates, staff and department, and on edit it rejects a tranDate
 * earlier than the row's source document date. refreshVenScore picks vendors from a scoring
 * service, after which assignVen, assignCus and assignRate fill curId and rate.
 */
package com.zaldator.erp.trdg.bean.batchgen;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenModuleListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.IMacBeanHelper;
import com.zaldator.erp.core.bean.view.MacBeanDelegate;
import com.zaldator.erp.core.bean.view.module.BatchGenSettingBean;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.erp.trdg.share.interfaces.local.VenScoreLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.meta.venscore.ModuleScore;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class GenModuleListener implements BatchGenModuleListener, IMacBeanHelper {

  private static final long serialVersionUID = 1L;
  /**
   * Set only by controllerInitialized and null until then, so getViewController and
   * getEditTableModels depend on that call having run first.
   */
  ViewController controller;
  /**
   * Created in controllerInitialized with this listener as its helper and initialised straight
   * away.
   */
  MacBeanDelegate beanDelegate;

  /**
   * Module key this listener serves. It is compared with getBeanModule() by each handler, used as
   * the key into the option parameters and the vendor-score cache, and passed to the scoring
   * service.
   */
  public abstract String getSupportModule();

  @Override
  public ViewController getViewController() {
    return controller;
  }

  @Override
  public void controllerInitialized(ViewController controller) {
    this.controller = controller;
    beanDelegate = new MacBeanDelegate(this);
    beanDelegate.init();
  }

  public BatchGenSettingBean getBean() {
    // Looks up the batch-generation settings bean by its registered name. refreshVenScore
    // tolerates a null result.
    return (BatchGenSettingBean) MacBeanUtil.getCurrentBeanInstance("coreBatchGenSetting");
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    if (getBeanModule().equals(getSupportModule())) {
      // Only edits to the tranDate cell of showTable are checked. The cell's row id is turned into
      // the row index that SqlTable accessors take.
      if (ve.getComponent().getId().equals("showTable")) {
        EditTable eTable = (EditTable) ve.getComponent();
        String columnName = eTable.getCellColumnName();
        int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
        if (columnName.equals("tranDate")) {
          Date newDate = (Date) ve.getNewValue();
          if (!DateLib.isEmptyDate(newDate)) {
            if (this.getShowTable() != null) {
              // The source date comes from the row's sourceDate column when the table has one, and
              // otherwise from the source document through getSourceDate.
              Date sourceDate = DateLib.getEmptyTime();
              if (this.getShowTable().isFieldExist("sourceDate")) {
                sourceDate = (Date) this.getShowTable().getValue(rowIndex, "sourceDate");
              } else {
                sourceDate = getSourceDate(this.getShowTable(), rowIndex);
              }
              // Rejects the edit only when a source date is set and is later than the new date, so
              // an equal date passes. For example, source day 10 and new day 9 posts the error
              // message and returns false.
              if (!DateLib.isEmptyDate(sourceDate) && sourceDate.after(newDate)) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                    CawGlobal.getMess("ce01_core.batchGenDateError"), false, true);
                return false;
              }
            }
          }
        }
      }
    }
    return true;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    if (getBeanModule().equals(getSupportModule())) {
      // do nothing
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String command = vae.getActionCommand();
    if (getBeanModule().equals(getSupportModule())) {
      if (command.equals("refresh")) {
        // An empty table needs no defaults and skips the staff lookup.
        if (this.getShowTable().size() == 0) {
          return;
        }
        // The default staff and its department are fetched once, before the loop. The department
        // query only runs when the table has a cnDeptId column, otherwise cnDeptId stays 0.
        long staffId = MacUtil.getDefStaffId();
        long cnDeptId = 0;
        if (this.getShowTable().isFieldExist("cnDeptId")) {
          SqlTable staffInfo = ErpQueryUtil.searchData("staffInfo", staffId);
          if (staffInfo != null && staffInfo.size() > 0) {
            cnDeptId = staffInfo.getLong(1, "staffInfo.dept.dept.id");
          }
        }
        for (int rec = 1; rec <= this.getShowTable().size(); ++rec) {

          // tranDate starts as today and is written only when the row's value is empty. Otherwise
          // the row's own date is kept and used in the comparison below.
          Date tranDate = DateLib.getCurDate();
          Date sourceDate = DateLib.getEmptyTime();
          if (DateLib.isEmptyDate((Date) this.getShowTable().getValue(rec, "tranDate"))) {
            this.getShowTable().setValue(rec, "tranDate", tranDate);
          } else {
            tranDate = (Date) this.getShowTable().getValue(rec, "tranDate");
          }
          // An empty sourceDate is filled from the source document and written back, so later
          // validateValue calls read it from the column instead of querying.
          if (this.getShowTable().isFieldExist("sourceDate")) {
            if (DateLib.isEmptyDate((Date) this.getShowTable().getValue(rec, "sourceDate"))) {
              sourceDate = getSourceDate(this.getShowTable(), rec);
            } else {
              sourceDate = (Date) this.getShowTable().getValue(rec, "sourceDate");
            }
            this.getShowTable().setValue(rec, "sourceDate", sourceDate);
            // A tranDate before the source date is raised to the source date, which is the same
            // rule validateValue enforces on edits.
            if (!DateLib.isEmptyDate(sourceDate) && tranDate.before(sourceDate)) {

              this.getShowTable().setValue(rec, "tranDate", sourceDate);
            }
          }
          // staffId and cnDeptId are filled only where they are 0, so values already entered
          // survive a refresh.
          if (this.getShowTable().isFieldExist("staffId")) {
            if (this.getShowTable().getLong(rec, "staffId") == 0) {
              this.getShowTable().setValue(rec, "staffId", staffId);
            }
          }
          if (this.getShowTable().isFieldExist("cnDeptId")) {
            if (this.getShowTable().getLong(rec, "cnDeptId") == 0) {
              this.getShowTable().setValue(rec, "cnDeptId", cnDeptId);
            }
          }
        }
      }
    }
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    if (getBeanModule().equals(getSupportModule())) {
      // do nothing
    }
  }

  @Override
  public Map<String, EditTableModel> getEditTableModels() {
    // Returns whatever the controller holds under cawTableModel, cast without a check.
    return (Map<String, EditTableModel>) controller.getVariable("cawTableModel");
  }

  @Override
  public List<String> getKeyFields() {
    // Identifies a row by source type, source id, source lot and product, plus pproId only when
    // the show table has that column.
    List<String> keyFields = new ArrayList<>();
    keyFields.add("sourceType");
    keyFields.add("sourceId");
    keyFields.add("sourceLot");
    keyFields.add("proId");
    if (this.getShowTable().isFieldExist("pproId")) {
      keyFields.add("pproId");
    }
    return keyFields;
  }

  /**
   * Reads tDate from the row's source document, where sourceType names the module and sourceId is
   * the id in its main table. It returns the empty time when the module is unknown or is "pro",
   * when its main table has no tDate column, or when no record matches.
   */
  public Date getSourceDate(SqlTable myTable, int rowIndex) {
    Date sourceDate = DateLib.getEmptyTime();
    String sourceType = myTable.getValueStr(rowIndex, "sourceType");
    long tranId = myTable.getLong(rowIndex, "sourceId");
    Module sourceModule = CawGlobal.getModule(sourceType);
    if (sourceModule != null && !sourceModule.getName().equals("pro")) {
      DdTable ddTable = CawGlobal.getDDTable(sourceModule.getMainTable());
      if (ddTable != null && ddTable.getColumn().containsKey("tDate")) {
        SqlTable sourceTable = ErpQueryUtil.searchDataByCond(sourceModule.getMainTable(),
            "id = " + tranId);
        if (sourceTable != null && sourceTable.size() > 0) {
          sourceDate = (Date) sourceTable.getValue(1, "tDate");
        }
      }
    }
    return sourceDate;
  }

  /**
   * Takes the score name from the settings bean's option parameters, in the entry keyed by this
   * module, field venScore. A missing bean, entry or key leaves the name empty.
   */
  public void refreshVenScore(boolean forceUpdate) {

    String scoreName = "";
    BatchGenSettingBean bean = getBean();
    if (bean != null) {
      JSONObject obj = bean.getOptionParam().getJSONObject(getSupportModule());
      if (obj != null) {
        if (obj.containsKey("venScore")) {
          scoreName = obj.getString("venScore");
        }
      }
    }
    refreshVenScore(forceUpdate, scoreName);
  }

  /**
   * These columns group rows for scoring and match the scored results back to rows. Both sides
   * build their keys from these fields in this order.
   */
  public String[] getVenScroreKeyFields() {
    return new String[] {"proId", "unitId", "qty", "tranDate"};
  }

  /**
   * Runs only when the cached score settings for this module contain scoreName and the scoring
   * bean is available. When forceUpdate is true, every matched row's venId is overwritten; when
   * false, only rows whose venId is 0 are filled.
   */
  public void refreshVenScore(boolean forceUpdate, String scoreName) {

    ModuleScore moduleSetting = (ModuleScore) CawCache.getObject("trdg_venScore",
        getSupportModule());

    if (moduleSetting != null && moduleSetting.containsKey(scoreName)) {
      final String[] keyFields = getVenScroreKeyFields();
      // Sends only distinct combinations of product, unit, qty and tranDate, so identical rows are
      // scored once. The scoring date is today.
      SqlTable proTable = MacSqlTableLib.selectDistinctTable(this.getShowTable(), keyFields);
      VenScoreLocal venScoreEJB = TrdgEJBLib.getVenScoreEJB();
      if (venScoreEJB != null) {
        SqlTable venScoreTable = venScoreEJB.getVenScore(getSupportModule(), scoreName, getBeId(),
            DateLib.getCurDate(), proTable, "");
        if (venScoreTable != null && venScoreTable.size() > 0) {
          // Indexes the show table by the key fields, each value followed by "^v^". A row with
          // values a, b, c, d gets the key "a^v^b^v^c^v^d^v^", and score results build the same
          // key below.
          ITableStaticIndex disStaticIndex = new TableStaticIndexAdapter(this.getShowTable()) {
            @Override
            public String getIndexKey() {
              String indexKey = "";
              for (String fieldName : keyFields) {
                indexKey += src.getValueStr(srcRow, fieldName) + "^v^";
              }
              return indexKey;
            }
          };
          disStaticIndex.action();
          for (int rec = 1; rec <= venScoreTable.size(); ++rec) {
            String indexKey = "";
            for (String fieldName : keyFields) {
              indexKey += venScoreTable.getValueStr(rec, fieldName) + "^v^";
            }
            // seekMultiple gives every row with that key, so all rows sharing a combination get
            // the same vendor. null means no row matched.
            Integer[] tempIndex = disStaticIndex.seekMultiple(indexKey);
            if (tempIndex != null) {
              for (Integer index : tempIndex) {
                if (forceUpdate || this.getShowTable().getLong(index, "venId") == 0) {
                  this.getShowTable().setValue(index, "venId", venScoreTable.getValue(rec, "venId"));
                  // assignVen then sets curId and rate from the vendor's account currency.
                  assignVen(venScoreTable.getLong(rec, "venId"), index);
                }
                // virDeptId is copied to every matched row whenever VirDeptUtil.enableVirDept is
                // true for this beId, regardless of forceUpdate.
                if (VirDeptUtil.enableVirDept(getBeId())) {
                  this.getShowTable().setValue(index, "virDeptId",
                      venScoreTable.getValue(rec, "virDeptId"));
                }
              }
            }
          }
        }
      }
    }
  }

  public void assignCus(long cusId, int rowIndex) {
    assignCus(this.getShowTable(), getBeId(), cusId, rowIndex);
  }

  /**
   * A cusId of 0, or a customer that is not found, leaves the row untouched. Otherwise the
   * customer account currency becomes curId and the rate is recomputed.
   */
  public static void assignCus(SqlTable myTable, long beId, long cusId, int rowIndex) {
    if (cusId != 0) {
      SqlTable cusInfo = ErpQueryUtil.searchData("salesCus", cusId);
      if (cusInfo != null && cusInfo.size() > 0) {
        long curId = cusInfo.getLong(1, "salesCus.id.cusacc.curId.cur.id");
        myTable.setValue(rowIndex, "curId", curId);
        assignRate(myTable, beId, curId, rowIndex);
      }
    }
  }

  public void assignVen(long venId, int rowIndex) {
    assignVen(this.getShowTable(), getBeId(), venId, rowIndex);
  }

  /**
   * Works the same way as assignCus, but takes the currency from the vendor account.
   */
  public static void assignVen(SqlTable myTable, long beId, long venId, int rowIndex) {
    if (venId != 0) {
      SqlTable venInfo = ErpQueryUtil.searchData("salesVen", venId);
      if (venInfo != null && venInfo.size() > 0) {
        long curId = venInfo.getLong(1, "salesVen.id.venacc.curId.cur.id");
        myTable.setValue(rowIndex, "curId", curId);
        assignRate(myTable, beId, curId, rowIndex);
      }
    }
  }

  public void assignRate(long curId, int rowIndex) {
    assignRate(this.getShowTable(), getBeId(), curId, rowIndex);
  }

  /**
   * Sets the rate to 1 when curId equals MacUtil.getDomCurId(beId). Otherwise it uses openRate
   * from getRateInfo for curId against that currency on the row's tranDate, or 0 when no rate is
   * found, so tranDate should be set before this runs, as the refresh handlers do.
   */
  public static void assignRate(SqlTable myTable, long beId, long curId, int rowIndex) {
    if (curId == MacUtil.getDomCurId(beId).longValue()) {
      myTable.setValue(rowIndex, "rate", 1);
    } else {
      SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, MacUtil.getDomCurId(beId),
          myTable.getValueStr(rowIndex, "tranDate"));
      if (rateInfo != null && rateInfo.size() > 0) {
        myTable.setValue(rowIndex, "rate", rateInfo.getValue(1, "openRate"));

      } else {
        myTable.setValue(rowIndex, "rate", 0);
      }
    }
  }
}
