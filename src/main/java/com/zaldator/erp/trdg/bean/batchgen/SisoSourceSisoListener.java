/*
 * Turns outstanding footer lines of module "siso" into rows of the batch-generation show table. On
 * a "refresh" action, when the bean module is "siso" and filtering is on, actionPerformed searches
 * "sifooter" rows that pass the user's filter and a calc_outstand condition. appendSourceTable
 * then replaces each row's quantities with negated outstanding amounts and rebuilds srcLotnoTable.
 * Each row is copied into the show table with its header fields mapped, given a sub footer key,
 * and assigned lot numbers. controllerInitialized must run first, because the refresh reads
 * "genLotnoTable" from the stored controller.
 */
package com.zaldator.erp.trdg.bean.batchgen;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenSourceListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.FilterFieldData;

import java.util.Arrays;
import java.util.List;

/**
 * Source listener for module "siso". Its only working action is "refresh"; validation, value
 * change and dialog callbacks do nothing.
 */
public class SisoSourceSisoListener implements BatchGenSourceListener {

  private static final long serialVersionUID = 1L;

  /**
   * Set only by controllerInitialized. A refresh that returns rows calls controller.getVariable,
   * so it relies on this being set.
   */
  ViewController controller;
  /**
   * Lot-number data for the current refresh. It is cleared before appendSourceTable, which
   * replaces it only when getSalesFooter returns a list, and it is then passed to lot assignment
   * for every row.
   */
  private SqlTable srcLotnoTable;

  //=================================================
  // Setting
  //=================================================
  boolean filter = true;
  FilterGroupDto filterData = new FilterGroupDto();
  FilterFieldData filterFields = new FilterFieldData();


  @Override
  public ViewController getViewController() {
    return controller;
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    // The module check has an empty body, so every value is accepted.
    if (getBeanModule().equals(getSupportModule())) {
    }

    return true;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    if (getBeanModule().equals(getSupportModule())) {

    }
  }

  @Override
  public String getSupportModule() {
    return "siso";
  }

  /**
   * Stores the controller before building the search fields, so the later refresh can reach the
   * controller's variables.
   */
  public void controllerInitialized(ViewController controller) {
    this.controller = controller;
    initSearchFields();
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String command = vae.getActionCommand();

    if (getBeanModule().equals(getSupportModule())) {
      if (command.equals("refresh")) {
        if (getFilter() && getShowTable() != null) {
          // Plain names are footer columns; the dotted names reach the header under the "sifooter"
          // prefix, and the same strings are the column names read back from myTable below.
          List<String> tempList = Arrays.asList("hId", "proId", "bDesc", "lot", "qty",
              "unitId", "dualQty", "dualUnitId", "dDate", "footerKey",
              getStSearch() + ".hId.multisi.tDate",
              getStSearch() + ".hId.multisi.jlTypeId",
              getStSearch() + ".hId.multisi.cusId",
              getStSearch() + ".hId.multisi.cusId.cus.id.cusacc.method",
              getStSearch() + ".hId.multisi.cusId.cus.id.cusacc.cp",
              getStSearch() + ".hId.multisi.cusId.cus.id.cusacc.monthlyEnd",
              getStSearch() + ".hId.multisi.cusId.cus.id.cusacc.monthlyOption",
              getStSearch() + ".hId.multisi.curId",
              getStSearch() + ".hId.multisi.staffId",
              getStSearch() + ".hId.multisi.cnDeptId",
              getStSearch() + ".hId.multisi.rate",
              getStSearch() + ".hId.multisi.flowTypeId",
              getStSearch() + ".hId.multisi.virDeptId");

          // Copied into a growable list because Arrays.asList has a fixed size and addMoreField
          // may append.
          List<String> fieldList = ListLib.newList();
          fieldList.addAll(tempList);

          List<FormatCond> conds = StLookupLib.filter2Cond(getFilterData());
          // Adds the outstanding-quantity predicate with alias "a" and transaction id 0, so only
          // lines with something left pass.
          conds.add(ErpQueryUtil.simpleCond(
              getOutStandingSql("siso", "siso", "a", getBeId(), 0L)));

          addMoreField(fieldList);
          addMoreCond(conds);

          // The show table needs this column so the same-name copy loop carries the JSON that
          // appendSourceTable stores in myTable.
          getShowTable().addField(new SqlTableField("sourceTableDataStr", String.class));

          SqlTable myTable = ErpQueryUtil
              .searchWsData(getBeId(), getStSearch(), fieldList, conds);

          if (myTable != null && myTable.size() > 0) {
            // Cleared first so lot data from an earlier refresh is not reused if getSalesFooter
            // returns null.
            setSrcLotnoTable(null);
            appendSourceTable(myTable);
            // Rows are 1-based, and addRow returns the index of the new show-table row.
            for (int rec = 1; rec <= myTable.size(); rec++) {
              int i = getShowTable().addRow();
              //init empty date time
              for (String fieldName : getShowTable().getFieldsName()) {
                SqlClassType classType = getShowTable().getField(fieldName).getClassType();
                if (classType.equals(SqlClassType.Date) || classType.equals(
                    SqlClassType.DateTime)) {
                  getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
                }
              }
              // copy column
              for (String fieldName : myTable.getFieldsName()) {
                if (getShowTable().isFieldExist(fieldName)) {
                  getShowTable().setValue(i, fieldName, myTable.getValue(rec, fieldName));
                }
              }
              // The source key is the header id plus lot, with sourceType taken from getName().
              getShowTable().setValue(i, "sourceType", getName());
              getShowTable().setValue(i, "sourceId", myTable.getLong(rec, "hId"));
              getShowTable().setValue(i, "sourceLot", myTable.getValue(rec, "lot"));

              getShowTable().setValue(i, "jlTypeId",
                  myTable.getLong(rec, getStSearch() + ".hId.multisi.jlTypeId"));
              getShowTable().setValue(i, "tranDate",
                  myTable.getValue(rec, getStSearch() + ".hId.multisi.tDate"));
              getShowTable().setValue(i, "staffId",
                  myTable.getLong(rec, getStSearch() + ".hId.multisi.staffId"));
              getShowTable().setValue(i, "cnDeptId",
                  myTable.getLong(rec, getStSearch() + ".hId.multisi.cnDeptId"));
              getShowTable().setValue(i, "cusId",
                  myTable.getValue(rec, getStSearch() + ".hId.multisi.cusId"));
              // Monthly accounts map by monthlyOption: 1 gives "monthlyWithCp", 2 gives
              // "monthlyPlusCp", and any other option leaves method unset. "hp" also leaves it
              // unset, and any other method is copied as is.
              String method = myTable.getValueStr(rec,
                  getStSearch() + ".hId.multisi.cusId.cus.id.cusacc.method");
              if (method.equals("monthly")) {
                if (myTable.getInteger(rec,
                    getStSearch() + ".hId.multisi.cusId.cus.id.cusacc.monthlyOption") == 1) {
                  getShowTable().setValue(i, "method", "monthlyWithCp");
                } else if (myTable.getInteger(rec,
                    getStSearch() + ".hId.multisi.cusId.cus.id.cusacc.monthlyOption") == 2) {
                  getShowTable().setValue(i, "method", "monthlyPlusCp");
                }
              } else if (!method.equals("hp")) {
                getShowTable().setValue(i, "method", method);
              }
              getShowTable().setValue(i, "cp",
                  myTable.getValue(rec, getStSearch() + ".hId.multisi.cusId.cus.id.cusacc.cp"));
              getShowTable().setValue(i, "monthEndDate",
                  myTable.getValue(rec,
                      getStSearch() + ".hId.multisi.cusId.cus.id.cusacc.monthlyEnd"));
              getShowTable().setValue(i, "curId",
                  myTable.getValue(rec, getStSearch() + ".hId.multisi.curId"));
              getShowTable().setValue(i, "rate",
                  myTable.getValue(rec, getStSearch() + ".hId.multisi.rate"));
              getShowTable().setValue(i, "flowTypeId",
                  myTable.getValue(rec, getStSearch() + ".hId.multisi.flowTypeId"));

              // These columns are optional in the show table, so each is written only when it
              // exists.
              if (getShowTable().isFieldExist("ref_dDate")) {
                getShowTable().setValue(i, "ref_dDate", myTable.getValue(rec, "dDate"));
              }

              if (getShowTable().isFieldExist("virDeptId")) {
                getShowTable().setValue(i, "virDeptId",
                    myTable.getValue(rec, getStSearch() + ".hId.multisi.virDeptId"));
              }
              if (getShowTable().isFieldExist("sourceDate")) {
                getShowTable().setValue(i, "sourceDate",
                    myTable.getValue(rec, getStSearch() + ".hId.multisi.tDate"));
              }
              if (getShowTable().isFieldExist("sourceCusId")) {
                getShowTable().setValue(i, "sourceCusId",
                    myTable.getValue(rec, getStSearch() + ".hId.multisi.cusId"));
              }
              if (getShowTable().isFieldExist("sourceFlowTypeId")) {
                getShowTable().setValue(i, "sourceFlowTypeId",
                    myTable.getValue(rec, getStSearch() + ".hId.multisi.flowTypeId"));
              }
              if (getShowTable().isFieldExist("sourceCurId")) {
                getShowTable().setValue(i, "sourceCurId",
                    myTable.getValue(rec, getStSearch() + ".hId.multisi.curId"));
              }
              if (getShowTable().isFieldExist("sourceRate")) {
                getShowTable().setValue(i, "sourceRate",
                    myTable.getValue(rec, getStSearch() + ".hId.multisi.rate"));
              }
              if (getShowTable().isFieldExist("sourceDoctypeId")) {
                getShowTable().setValue(i, "sourceDoctypeId",
                    myTable.getValue(rec, getStSearch() + ".hId.multisi.jlTypeId"));
              }
              if (getShowTable().isFieldExist("sourceStaffId")) {
                getShowTable().setValue(i, "sourceStaffId",
                    myTable.getValue(rec, getStSearch() + ".hId.multisi.staffId"));
              }
              if (getShowTable().isFieldExist("sourceCnDeptId")) {
                getShowTable().setValue(i, "sourceCnDeptId",
                    myTable.getValue(rec, getStSearch() + ".hId.multisi.cnDeptId"));
              }

              // The copied key is blanked so genSubFooterkey assigns a new one for row i, while
              // the source key still goes to lot assignment from myTable.
              getShowTable().setValue(i, "footerKey", "");
              MacUtil.genSubFooterkey(i, getShowTable());

              TradeBeanUtil
                  .assignedBatchGenLotno(getBeId(), getSupportModule(), i,
                      myTable.getValueStr(rec, "footerKey"),
                      getShowTable(), (SqlTable) controller.getVariable("genLotnoTable"),
                      getSrcLotnoTable(), (getName().equals("siso") ? -1 : 1));

            }
          }
        }

      } else if (command.equals("langChanged")) {
        // A language change rebuilds the search fields instead of refreshing.
        resetSearchFields();
      }
    }

  }

  /**
   * Hook for subclasses to add search columns; it adds none here.
   */
  public void addMoreField(List<String> fieldList) {

  }

  /**
   * Hook for subclasses to add conditions; it adds none here.
   */
  public void addMoreCond(List<FormatCond> conds) {

  }

  @Override
  public List<String> getKeyFieldList(List<String> keyFieldList) {
    return null;
  }

  @Override
  public String getOutStandingSql(String module, String sourceModule, String keyLookupType,
      Long beId, Long tranId) {
    // Values are joined into SQL text, and only module and sourceModule are quoted. For example,
    // beId 5, both modules "siso", alias "a" and tranId 0 give calc_outstand(5, 'siso', 0, 'siso',
    // a.hId, a.proId, a.lot) > 0.
    return "calc_outstand(" + beId + ", '" + module + "', " + tranId + ", '" + sourceModule
        + "', " + keyLookupType + ".hId, " + keyLookupType + ".proId, "
        + keyLookupType + ".lot) > 0";
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    if (getBeanModule().equals(getSupportModule())) {
    }
  }

  @Override
  public String getMess() {
    return CawGlobal.getMess("ce01_trdg.salesInvoice");
  }

  @Override
  public String getName() {
    return "siso";
  }

  @Override
  public String getStSearch() {
    // Used both as the search type and as the prefix of every header column path in the refresh.
    return "sifooter";
  }

  @Override
  public boolean getFilter() {
    return filter;
  }

  @Override
  public void setFilter(boolean filter) {
    this.filter = filter;
  }

  public FilterFieldData getFilterFields() {
    return filterFields;
  }

  public void setFilterData(FilterGroupDto filterData) {
    this.filterData = filterData;
  }

  public FilterGroupDto getFilterData() {
    return filterData;
  }

  public void setFilterFields(FilterFieldData filterFields) {
    this.filterFields = filterFields;
  }

  public void appendSourceTable(SqlTable myTable) {
    long beId = getBeId();
    // A user id of 0 is passed when no user is in context.
    long uId = 0;
    UserDto user = CawContext.getUser();
    if (user != null) {
      uId = user.getUid();
    }
    myTable.addField(new SqlTableField("sourceTableDataStr", String.class));
    // A row's hId is matched against the source table's orderId; proId and lot must also match.
    String[] keyFields = new String[]{"hId", "proId", "lot"};
    String[] refKeyFields = new String[]{"orderId", "proId", "lot"};

    // The search results themselves are passed in, so the returned tables cover these rows; index
    // 0 holds outstanding quantities, and index 4, when present, holds lot data.
    List<SqlTable> myTables = TradeQueryUtil
        .getSalesFooter(beId, uId, this.getStSearch(), myTable, 0L, 0L, "9999-12-31", 0L,
            this.getSupportModule(), 0, 0);
    if (myTables != null) {
      // outstanding quantities of the source footer
      SqlTable sourceProTable = myTables.get(0);
      if (sourceProTable != null && sourceProTable.size() > 0) {
        ITableStaticIndex sourceProIndex = MacUtil.getStaticIndex(sourceProTable, refKeyFields);
        for (int rec = 1; rec <= myTable.size(); rec++) {
          // seek returns a positive row on a match. Rows with no match keep their original qty and
          // an empty sourceTableDataStr.
          int index = sourceProIndex.seek(MacUtil.getIndexStr(myTable, rec, keyFields));
          if (index > 0) {
            // Outstanding amounts are negated, for example outQty 3 becomes qty -3.0, and the same
            // is done for the dual quantity.
            myTable.setValue(rec, "qty", -1.0 * sourceProTable.getValueNum(index, "outQty"));
            myTable.setValue(rec, "dualQty", -1.0 * sourceProTable.getValueNum(index, "outDualQty"));
            // The whole matched source row is kept as JSON so later steps can read its data from
            // the show table.
            myTable.setValue(rec, "sourceTableDataStr",
                MacJSONUtil.objectToJson(SqlTableLib.copyRow(index, sourceProTable)));
          }
        }
      }

      // linked to lotno
      SqlTable sourceLotnoTable = myTables.size() > 4 ? myTables.get(4) : null;
      // Lot info is recalculated with the business entity's qty and dual-qty decimals;
      // sourceLotnoTable is null when fewer than five tables come back.
      setSrcLotnoTable(TradeBeanUtil.reCalcLotnoInfo(sourceLotnoTable,
          TradeUtil.getQtyDecimal(beId), TradeUtil.getDualQtyDecimal(beId)));
    }
  }

  public boolean isSourceEnabled() {
    // Enabled only when negative quantities are allowed for "siso", matching the negated
    // quantities set in appendSourceTable.
    return TradeUtil.checkAllowNegativeQty(getBeId(),"siso");
  }

  public SqlTable getSrcLotnoTable() {
    return srcLotnoTable;
  }

  public void setSrcLotnoTable(SqlTable srcLotnoTable) {
    this.srcLotnoTable = srcLotnoTable;
  }
}
