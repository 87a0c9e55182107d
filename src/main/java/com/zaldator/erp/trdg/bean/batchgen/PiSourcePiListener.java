/*
 * Supplies purchase-invoice footer lines as the source rows of a batch-generation screen, and acts
 * only while the bean module equals "pi". On a "refresh" action it builds a field list and
 * conditions from the current filter, adds an outstanding-quantity condition and queries the
 * "pifooter" search. appendSourceTable then replaces each row's quantities with the negated
 * outstanding amounts from the purchase footer data and stores a lot-number table. Each row is
 * then copied into the controller's show table: header, vendor-account and optional source columns
 * are mapped to target names, and lot numbers are assigned per row. controllerInitialized must run
 * before any refresh because it stores the controller that the refresh reads "genLotnoTable" from.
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

public class PiSourcePiListener implements BatchGenSourceListener {

  private static final long serialVersionUID = 1L;

  @Override
  public void addMoreCond(List<FormatCond> conds) {

  }

  @Override
  public void addMoreField(List<String> fieldList) {

  }

  /**
   * Null until controllerInitialized runs; the refresh branch of actionPerformed dereferences it
   * when it assigns lot numbers.
   */
  ViewController controller;

  @Override
  public ViewController getViewController() {
    return controller;
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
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
    return "pi";
  }

  @Override
  public void controllerInitialized(ViewController controller) {
    this.controller = controller;
    initSearchFields();
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String command = vae.getActionCommand();
    if (getBeanModule().equals(getSupportModule())) {
      if (command.equals("refresh")) {
        // Nothing is loaded when filtering is switched off or the controller has no show table.
        if (getFilter() && getShowTable() != null) {
          // The prefixed paths walk from the footer to its "multipi" header and then to the
          // vendor's account settings; the loop below reads the same strings back as column names
          // of the result.
          List<String> tempList =
              Arrays.asList("hId", "proId", "bDesc", "lot",
                  "qty", "unitId", "dualQty", "dualUnitId", "dDate", "footerKey",
                  getStSearch() + ".hId.multipi.tDate",
                  getStSearch() + ".hId.multipi.jlTypeId",
                  getStSearch() + ".hId.multipi.venId",
                  getStSearch() + ".hId.multipi.venId.ven.id.venacc.method",
                  getStSearch() + ".hId.multipi.venId.ven.id.venacc.cp",
                  getStSearch() + ".hId.multipi.venId.ven.id.venacc.monthlyEnd",
                  getStSearch() + ".hId.multipi.venId.ven.id.venacc.monthlyOption",
                  getStSearch() + ".hId.multipi.curId",
                  getStSearch() + ".hId.multipi.staffId",
                  getStSearch() + ".hId.multipi.cnDeptId",
                  getStSearch() + ".hId.multipi.rate",
                  getStSearch() + ".hId.multipi.flowTypeId",
                  getStSearch() + ".hId.multipi.virDeptId");
          List<String> fieldList = ListLib.newList();
          fieldList.addAll(tempList);

          // The filter conditions come first; the outstanding check is appended with alias "a" and
          // transaction id 0, e.g. beId 5 gives "calc_outstand(5, 'pi', 0, 'pi', a.hId, a.proId,
          // a.lot) > 0".
          List<FormatCond> conds = StLookupLib.filter2Cond(getFilterData());

          conds.add(ErpQueryUtil.simpleCond(
              getOutStandingSql(getSupportModule(), "pi", "a", getBeId(), 0L)));
          // Both hooks change the lists in place and do nothing here, so only the fields and
          // conditions built above are used.
          addMoreField(fieldList);
          addMoreCond(conds);

          // appendSourceTable adds the same column to the query result, so the by-name copy below
          // carries the JSON of the matched footer row.
          this.getShowTable().addField(new SqlTableField("sourceTableDataStr", String.class));

          SqlTable myTable =
              ErpQueryUtil.searchWsData(getBeId(), getStSearch(), fieldList, conds);

          if (myTable != null && myTable.size() > 0) {

            // Clears the previous refresh's lot table; if the footer query returns no tables it
            // stays null.
            setSrcLotnoTable(null);
            appendSourceTable(myTable);



            // SqlTable rows are 1-based, so rec runs from 1 to size inclusive.
            for (int rec = 1; rec <= myTable.size(); rec++) {
              int i = getShowTable().addRow();
              /* Clear all the Date Fields */
              for (String fieldName : getShowTable().getFieldsName()) {
                SqlClassType classType = getShowTable().getField(fieldName).getClassType();
                if (classType.equals(SqlClassType.Date)
                    || classType.equals(SqlClassType.DateTime)) {
                  // Every date column starts as the empty time; source columns copied next
                  // overwrite it where the show table has the same name.
                  getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
                }
              }
              /* AssignValue from the application TableDto */

              for (String fieldName : myTable.getFieldsName()) {
                // Only columns present in both tables are copied, matched by name.
                if (getShowTable().isFieldExist(fieldName)) {
                  getShowTable().setValue(i, fieldName,
                      myTable.getValue(rec, fieldName));
                }
              }

              getShowTable().setValue(i, "sourceType", getName());
              // The footer's header id becomes the source document id of the generated row.
              getShowTable().setValue(i, "sourceId", myTable.getLong(rec, "hId"));
              getShowTable().setValue(i, "sourceLot", myTable.getValue(rec, "lot"));
              getShowTable().setValue(i, "jlTypeId",
                  myTable.getLong(rec, getStSearch() + ".hId.multipi.jlTypeId"));
              getShowTable().setValue(i, "tranDate",
                  myTable.getValue(rec, getStSearch() + ".hId.multipi.tDate"));
              getShowTable().setValue(i, "staffId",
                  myTable.getLong(rec, getStSearch() + ".hId.multipi.staffId"));
              getShowTable().setValue(i, "cnDeptId",
                  myTable.getLong(rec, getStSearch() + ".hId.multipi.cnDeptId"));
              getShowTable().setValue(i, "venId",
                  myTable.getValue(rec, getStSearch() + ".hId.multipi.venId"));
              String method = myTable.getValueStr(rec,
                  getStSearch() + ".hId.multipi.venId.ven.id.venacc.method");
              // "monthly" maps to "monthlyWithCp" when monthlyOption is 1 and to "monthlyPlusCp"
              // when it is 2; any other option, and the value "hp", leave the method column as the
              // copy loop set it, while other values are copied as they are.
              if (method.equals("monthly")) {
                if (myTable.getInteger(rec,
                    getStSearch() + ".hId.multipi.venId.ven.id.venacc.monthlyOption") == 1) {
                  getShowTable().setValue(i, "method", "monthlyWithCp");
                } else if (myTable.getInteger(rec, getStSearch()
                    + ".hId.multipi.venId.ven.id.venacc.monthlyOption") == 2) {
                  getShowTable().setValue(i, "method", "monthlyPlusCp");
                }
              } else if (!method.equals("hp")) {
                getShowTable().setValue(i, "method", method);
              }

              getShowTable().setValue(i, "cp",
                  myTable.getValue(rec, getStSearch() + ".hId.multipi.venId.ven.id.venacc.cp"));
              getShowTable().setValue(i, "monthEndDate", myTable.getValue(rec, getStSearch()
                  + ".hId.multipi.venId.ven.id.venacc.monthlyEnd"));
              getShowTable().setValue(i, "curId",
                  myTable.getValue(rec, getStSearch() + ".hId.multipi.curId"));
              getShowTable().setValue(i, "rate",
                  myTable.getValue(rec, getStSearch() + ".hId.multipi.rate"));
              getShowTable().setValue(i, "flowTypeId",
                  myTable.getValue(rec, getStSearch() + ".hId.multipi.flowTypeId"));

              // Each column below is written only when the show table defines it.
              if (getShowTable().isFieldExist("ref_dDate")) {
                getShowTable().setValue(i, "ref_dDate", myTable.getValue(rec, "dDate"));
              }

              if (getShowTable().isFieldExist("virDeptId")) {
                getShowTable().setValue(i, "virDeptId",
                    myTable.getValue(rec, getStSearch() + ".hId.multipi.virDeptId"));
              }

              if (getShowTable().isFieldExist("sourceDate")) {
                getShowTable().setValue(i, "sourceDate",
                    myTable.getValue(rec, getStSearch() + ".hId.multipi.tDate"));
              }

              if (getShowTable().isFieldExist("sourceVenId")) {
                getShowTable().setValue(i, "sourceVenId",
                    myTable.getValue(rec, getStSearch() + ".hId.multipi.venId"));
              }

              if (getShowTable().isFieldExist("sourceFlowTypeId")) {
                getShowTable().setValue(i, "sourceFlowTypeId",
                    myTable.getValue(rec, getStSearch() + ".hId.multipi.flowTypeId"));
              }

              if (getShowTable().isFieldExist("sourceCurId")) {
                getShowTable().setValue(i, "sourceCurId",
                    myTable.getValue(rec, getStSearch() + ".hId.multipi.curId"));
              }

              if (getShowTable().isFieldExist("sourceRate")) {
                getShowTable().setValue(i, "sourceRate",
                    myTable.getValue(rec, getStSearch() + ".hId.multipi.rate"));
              }

              if (getShowTable().isFieldExist("sourceDoctypeId")) {
                getShowTable().setValue(i, "sourceDoctypeId",
                    myTable.getValue(rec, getStSearch() + ".hId.multipi.jlTypeId"));
              }

              if (getShowTable().isFieldExist("sourceStaffId")) {
                getShowTable().setValue(i, "sourceStaffId",
                    myTable.getValue(rec, getStSearch() + ".hId.multipi.staffId"));
              }

              if (getShowTable().isFieldExist("sourceCnDeptId")) {
                getShowTable().setValue(i, "sourceCnDeptId",
                    myTable.getValue(rec, getStSearch() + ".hId.multipi.cnDeptId"));
              }
              // The copied footer key is cleared so genSubFooterkey can give row i its own key;
              // the source row's key is passed separately to the lot assignment.
              getShowTable().setValue(i, "footerKey", "");
              MacUtil.genSubFooterkey(i, getShowTable());

              // getName returns "pi" in this class, so the direction argument is -1, matching the
              // negated quantities set in appendSourceTable.
              TradeBeanUtil.assignedBatchGenLotno(getBeId(), getSupportModule(), i,
                  myTable.getValueStr(rec, "footerKey"), getShowTable(),
                  (SqlTable) controller.getVariable("genLotnoTable"), getSrcLotnoTable(),
                  getName().equals("pi") ? -1 : 1);
            }
          }

        }

      } else if (command.equals("langChanged")) {
        // After a language change the search fields are rebuilt.
        resetSearchFields();
      }
    }
  }



  @Override
  public List<String> getKeyFieldList(List<String> keyFieldList) {

    // The passed list is ignored and null is returned.
    return null;
  }

  @Override
  public String getOutStandingSql(String module, String sourceModule, String keyLookupType,
      Long beId, Long tranId) {
    // keyLookupType is the table alias whose hId, proId and lot are passed to calc_outstand; the
    // condition keeps rows whose outstanding amount is positive.
    return "calc_outstand(" + beId + ", '" + module + "', " + tranId + ", '" + sourceModule + "', "
        + keyLookupType + ".hId, " + keyLookupType + ".proId, " + keyLookupType + ".lot) > 0";
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    if (getBeanModule().equals(getSupportModule())) {
    }
  }

  @Override
  public String getMess() {
    return CawGlobal.getMess("ce01_trdg.purchaseInvoice");
  }

  @Override
  public String getName() {
    return "pi";
  }

  @Override
  public String getStSearch() {
    return "pifooter";
  }

  /**
   * Filtering starts on, so a refresh queries as soon as the controller has a show table.
   */
  boolean filter = true;
  FilterGroupDto filterData = new FilterGroupDto();
  FilterFieldData filterFields = new FilterFieldData();

  @Override
  public boolean getFilter() {
    return filter;
  }

  @Override
  public void setFilter(boolean filter) {
    this.filter = filter;
  }

  @Override
  public FilterFieldData getFilterFields() {
    return filterFields;
  }

  @Override
  public void setFilterData(FilterGroupDto filterData) {
    this.filterData = filterData;
  }

  @Override
  public FilterGroupDto getFilterData() {
    return filterData;
  }

  @Override
  public void setFilterFields(FilterFieldData filterFields) {
    this.filterFields = filterFields; 
  }

  /**
   * Looks up the purchase-footer data for the rows of mainTable, writes each matched row's negated
   * outstanding quantities and its JSON into mainTable, and stores a recalculated lot-number table
   * for the caller.
   */
  public void appendSourceTable(SqlTable mainTable) {
    long beId = getBeId();
    // Stays 0 when the context has no logged-in user.
    long uId = 0L;
    UserDto user = CawContext.getUser();
    if (user != null) {
      uId = user.getUid();
    }

    mainTable.addField(new SqlTableField("sourceTableDataStr", String.class));
    // Main rows are keyed by their header id, product and lot, and matched against the source
    // table's orderId, proId and lot in the same order.
    String[] keyFields = new String[] {"hId", "proId", "lot"};
    String[] refKeyFields = new String[] {"orderId", "proId", "lot"};

    List<SqlTable> myTables = TradeQueryUtil.getPurchaseFooter(beId, uId, this.getStSearch(),
        mainTable, 0L, 0L, "9999-12-31", 0L, this.getSupportModule(), 0, 0);

    if (myTables != null) {
      SqlTable sourceProTable = myTables.get(0);

      if (sourceProTable != null && sourceProTable.size() > 0) {
        // The index is built once over the source table, so each main row needs a single seek
        // instead of a scan.
        ITableStaticIndex sourceProIndex = MacUtil.getStaticIndex(sourceProTable, refKeyFields);

        for (int rec = 1; rec <= mainTable.size(); rec++) {
          // seek gives a positive row index on a hit; rows with no match keep the quantities
          // returned by the search.
          int index = sourceProIndex.seek(MacUtil.getIndexStr(mainTable, rec, keyFields));
          if (index > 0) {
            // Outstanding amounts are negated, e.g. outQty 12 becomes qty -12 and outDualQty 3
            // becomes dualQty -3.
            mainTable.setValue(rec, "qty", -1d * sourceProTable.getValueNum(index, "outQty"));
            mainTable.setValue(rec, "dualQty",
                -1d * sourceProTable.getValueNum(index, "outDualQty"));
            // The whole matched source row is stored as JSON in the column added above.
            mainTable.setValue(rec, "sourceTableDataStr",
                MacJSONUtil.objectToJson(SqlTableLib.copyRow(index, sourceProTable)));
          }

        }
      }
      // The lot table is the fifth result when there are more than four tables; otherwise null is
      // passed on.
      SqlTable sourceLotnoTable = myTables.size() > 4 ? myTables.get(4) : null;
      // Lot data is recalculated with the business entity's quantity and dual-quantity decimal
      // places before it is stored.
      setSrcLotnoTable(TradeBeanUtil.reCalcLotnoInfo(sourceLotnoTable,
          TradeUtil.getQtyDecimal(beId), TradeUtil.getDualQtyDecimal(beId)));
    }

  }

  @Override
  public boolean isSourceEnabled() {
    // The source is offered only when negative quantities are allowed for "pi" in this business
    // entity.
    return TradeUtil.checkAllowNegativeQty(getBeId(), "pi");
  }

  /**
   * Written by appendSourceTable and the reset at the start of a refresh, then read by the per-row
   * lot assignment in actionPerformed.
   */
  private SqlTable srcLotnoTable;


  public SqlTable getSrcLotnoTable() {
    return srcLotnoTable;
  }

  public void setSrcLotnoTable(SqlTable srcLotnoTable) {
    this.srcLotnoTable = srcLotnoTable;
  }

}
