/*
 * Lists delivery note footer lines that still have outstanding quantity as source rows for batch
 * generation under module "siso". The flow runs in order: controllerInitialized stores the
 * controller, then a "refresh" action searches footer lines together with fields of their linked
 * header. appendSourceTable then replaces quantities with outstanding amounts and rebuilds the lot
 * table held in srcLotnoTable. Each result row is copied into the controller's show table, header
 * values are mapped onto it, and lot numbers are assigned per row. The filter state and filter
 * data are kept in fields that the hosting view reads and writes through the getters and setters.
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

public class SisoSourceDnListener implements BatchGenSourceListener {

  private static final long serialVersionUID = 1L;
  /**
   * Lot table rebuilt by appendSourceTable from the fifth table the sales footer query returns, or
   * from null when fewer come back. It is cleared before each refresh and passed to lot-number
   * assignment for every added row.
   */
  private SqlTable  srcLotnoTable;
  /**
   * Set only in controllerInitialized; actionPerformed reads "genLotnoTable" from it, so a refresh
   * needs initialization to have run first.
   */
  ViewController controller;
  
  /**
   * Called during refresh after the base field list and conditions are built and before the search
   * runs; both are empty here, so they add nothing unless overridden.
   */
  public void addMoreCond(List<FormatCond> conds) {
  }
  
  public void addMoreField(List<String> fieldList) {
  }
  
  /**
   * Starts true, so refresh searches unless setFilter(false) is called.
   */
  boolean filter = true;
  FilterGroupDto filterData = new FilterGroupDto();
  FilterFieldData filterFields = new FilterFieldData();
  
  @Override
  public ViewController getViewController() {
    return controller;
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    if (this.getBeanModule().equals( getSupportModule() )) {
    }
    return true;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    if (this.getBeanModule().equals( getSupportModule() )) {
    }
  }
  
  @Override
  public String getSupportModule() {
    return "siso";
  }
  
  @Override
  public void controllerInitialized(ViewController controller) {
    this.controller = controller;
    initSearchFields();
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    
    final String command= vae.getActionCommand();

    // Each handler acts only when the hosting bean's module equals "siso"; any other module
    // ignores the event.
    if (this.getBeanModule().equals( getSupportModule() )) {
      if (command.equals("refresh")) {
        
        if (getFilter() && getShowTable() != null) {
          
  
          // Footer fields plus header fields reached through the footer's hId link. The dotted
          // paths are the exact keys read back per row below, so a path renamed here must be
          // renamed there too.
          List<String> tempList = Arrays.asList(new String[] { "hId", "proId", "bDesc",
              "lot", "qty", "unitId", "dualQty", "dualUnitId", "dDate",
              "footerKey",
              getStSearch()+".hId.multidn.tDate",
              getStSearch()+".hId.multidn.doctypeId",
              getStSearch()+".hId.multidn.cusId",
              getStSearch()+".hId.multidn.cusId.cus.id.cusacc.method",
              getStSearch()+".hId.multidn.cusId.cus.id.cusacc.cp",
              getStSearch()+".hId.multidn.cusId.cus.id.cusacc.monthlyEnd",
              getStSearch()+".hId.multidn.cusId.cus.id.cusacc.monthlyOption",
              getStSearch()+".hId.multidn.curId",
              getStSearch()+".hId.multidn.staffId",
              getStSearch()+".hId.multidn.cnDeptId",
              getStSearch()+".hId.multidn.rate",
              getStSearch()+".hId.multidn.flowTypeId",
              getStSearch()+".hId.multidn.virDeptId" });
          
          // Copied into a growable list because Arrays.asList returns a fixed-size list and
          // addMoreField may append to it.
          List<String> fieldList = ListLib.newList();
          fieldList.addAll(tempList);

          List<FormatCond> conds = StLookupLib.filter2Cond(getFilterData());
          // Keeps only footer lines with outstanding quantity, using the expression from
          // getOutStandingSql with alias "a" and transaction id 0.
          conds.add(ErpQueryUtil.simpleCond(getOutStandingSql("siso", "dn", "a", getBeId(), 0l)));
          
          addMoreField(fieldList);
          addMoreCond(conds);
          // Added before rows are filled so the JSON that appendSourceTable stores under this name
          // is carried over by the copy-by-name loop.
          getShowTable().addField(new SqlTableField("sourceTableDataStr", String.class));
          
          SqlTable myTable = ErpQueryUtil.searchWsData(getBeId(),
              getStSearch(), fieldList, conds);

          if (myTable != null && myTable.size() > 0) {
            // Cleared first so that, when appendSourceTable gets no query result, no lot data from
            // an earlier refresh remains.
            setSrcLotnoTable(null);
            // Overwrites qty and dualQty of matched rows with outstanding amounts before they are
            // copied into the show table.
            this.appendSourceTable(myTable);

            // SqlTable rows are 1-based here, so the loop runs from 1 to size inclusive.
            for (int rec = 1; rec <= myTable.size(); rec++) {

              int i = getShowTable().addRow();
              for (String fieldName : getShowTable().getFieldsName()) {

                SqlClassType classType = getShowTable().getField(fieldName)
                    .getClassType();
                // Date and date-time columns are preset to the empty time so any the search does
                // not supply still hold a value; copied values overwrite them next.
                if (classType.equals(SqlClassType.Date)
                    || classType.equals(SqlClassType.DateTime)) {
                  getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
                }
              }

              // Copies by matching column name; search columns with no counterpart, such as the
              // dotted header paths, are skipped here and mapped explicitly below.
              for (String fieldName : myTable.getFieldsName()) {
                if (getShowTable().isFieldExist(fieldName)) {
                  getShowTable().setValue(i, fieldName,
                      myTable.getValue(rec, fieldName));
                }
              }

              getShowTable().setValue(i, "sourceType", getName());
              getShowTable().setValue(i, "sourceId",
                  myTable.getLong(rec, "hId"));
              getShowTable().setValue(i, "sourceLot",
                  myTable.getValue(rec, "lot"));

              getShowTable().setValue(i, "jlTypeId", myTable.getLong(rec, getStSearch() + ".hId.multidn.doctypeId"));
              getShowTable().setValue(i, "tranDate", myTable.getValue(rec, getStSearch() + ".hId.multidn.tDate"));
              getShowTable().setValue(i, "staffId", myTable.getLong(rec, getStSearch() + ".hId.multidn.staffId"));
              getShowTable().setValue(i, "cnDeptId", myTable.getLong(rec, getStSearch() + ".hId.multidn.cnDeptId"));
              
              getShowTable().setValue(i, "cusId", myTable.getValue(rec, getStSearch() + ".hId.multidn.cusId"));
              String method = myTable.getValueStr(rec, getStSearch() + ".hId.multidn.cusId.cus.id.cusacc.method");
              // "monthly" with monthlyOption 1 writes "monthlyWithCp" and with 2 writes
              // "monthlyPlusCp". Any other option, or method "hp", leaves the method column as
              // already filled; every other method is copied unchanged.
              if (method.equals("monthly")) {
                if ( myTable.getInteger(rec, getStSearch() + ".hId.multidn.cusId.cus.id.cusacc.monthlyOption") == 1) {
                  getShowTable().setValue(i, "method", "monthlyWithCp");
                } else if ( myTable.getInteger(rec, getStSearch() + ".hId.multidn.cusId.cus.id.cusacc.monthlyOption") == 2) {
                  getShowTable().setValue(i, "method", "monthlyPlusCp");
                }
              } else if ( !method.equals("hp") ) {
                getShowTable().setValue(i, "method", method);
              }
              getShowTable().setValue(i, "cp", myTable.getValue(rec, getStSearch() + ".hId.multidn.cusId.cus.id.cusacc.cp"));
              getShowTable().setValue(i, "monthEndDate", myTable.getValue(rec, getStSearch() + ".hId.multidn.cusId.cus.id.cusacc.monthlyEnd"));
              getShowTable().setValue(i, "curId", myTable.getValue(rec, getStSearch() + ".hId.multidn.curId"));
              getShowTable().setValue(i, "rate", myTable.getValue(rec, getStSearch() + ".hId.multidn.rate"));
              getShowTable().setValue(i, "flowTypeId", myTable.getValue(rec, getStSearch() + ".hId.multidn.flowTypeId"));
              
              // The optional columns below are filled only when the show table defines them, so
              // show tables without them still work.
              if ( getShowTable().isFieldExist("ref_dDate")) {
                getShowTable().setValue(i, "ref_dDate", myTable.getValue(rec, "dDate"));
              }
              
              if ( getShowTable().isFieldExist("virDeptId")) {
                getShowTable().setValue(i, "virDeptId", myTable.getValue(rec, getStSearch()+".hId.multidn.virDeptId"));
              }
              if ( getShowTable().isFieldExist("sourceDate")) {
                getShowTable().setValue(i, "sourceDate", myTable.getValue(rec, getStSearch()+".hId.multidn.tDate"));
              }
              if ( getShowTable().isFieldExist("sourceCusId")) {
                getShowTable().setValue(i, "sourceCusId", myTable.getValue(rec, getStSearch()+".hId.multidn.cusId"));
              }
              
              if ( getShowTable().isFieldExist("sourceFlowTypeId")) {
                getShowTable().setValue(i, "sourceFlowTypeId", myTable.getValue(rec, getStSearch()+".hId.multidn.flowTypeId"));
              } 
              
              if ( getShowTable().isFieldExist("sourceCurId")) {
                getShowTable().setValue(i, "sourceCurId", myTable.getValue(rec, getStSearch()+".hId.multidn.curId"));
              }
              
              if ( getShowTable().isFieldExist("sourceRate")) {
                getShowTable().setValue(i, "sourceRate", myTable.getValue(rec, getStSearch()+".hId.multidn.rate"));
              }
              
              if ( getShowTable().isFieldExist("sourceDoctypeId")) {
                getShowTable().setValue(i, "sourceDoctypeId", myTable.getValue(rec, getStSearch()+".hId.multidn.doctypeId"));
              }
              if ( getShowTable().isFieldExist("sourceStaffId")) {
                getShowTable().setValue(i, "sourceStaffId", myTable.getValue(rec, getStSearch()+".hId.multidn.staffId"));
              }
              
              if ( getShowTable().isFieldExist("sourceCnDeptId")) {
                getShowTable().setValue(i, "sourceCnDeptId", myTable.getValue(rec, getStSearch()+".hId.multidn.cnDeptId"));
              }
              
              // footerKey was copied from the search row above; it is blanked before
              // genSubFooterkey generates a key for the new row, while the source key is still
              // read from myTable below.
              getShowTable().setValue(i, "footerKey", "");
              MacUtil.genSubFooterkey(i, getShowTable());
              
              // Assigns lot numbers from the source footer key, the controller's "genLotnoTable"
              // and the lot table from appendSourceTable. The last argument is -1 only when
              // getName() returns "siso"; with getName() returning "dn" it is 1.
              TradeBeanUtil.assignedBatchGenLotno(getBeId(), getSupportModule(), 
                  i,
                  myTable.getValueStr(rec, "footerKey"),
                  getShowTable(),
                  (SqlTable) controller.getVariable("genLotnoTable"),
                  getSrcLotnoTable(),
                  getName().equals("siso") ? -1 : 1 );
              
            }
          }
        }
      } else if (command.equals("langChanged")) {
        // Rebuilds the search fields after a language change.
        resetSearchFields();
      }
    }
    
  }

  @Override
  public List<String> getKeyFieldList(List<String> keyFieldList) {
    return null;
  }

  /**
   * Builds the condition text, for example module "siso", source "dn", alias "a", beId 5 and
   * tranId 0 give calc_outstand(5, 'siso', 0, 'dn', a.hId, a.proId, a.lot) > 0.
   */
  public String getOutStandingSql(String module,
      String sourceModule,
      String keyLookupType,
      Long beId,
      Long tranId) {
    return "calc_outstand(" + beId + ", "
           + "'" + module         + "', "
           + tranId       + ", "
           + "'" + sourceModule   + "', "
           + keyLookupType + ".hId, "
           + keyLookupType + ".proId, "
           + keyLookupType + ".lot) > 0";
  }

  @Override 
  public void dialogCallback(ViewActionEvent vae) {
    if (this.getBeanModule().equals( getSupportModule() )) {
    }
  }
  
  @Override
  public String getMess() {
    return CawGlobal.getMess("ce01_trdg.deliveryNote");
  }
  
  @Override
  public String getName() {
    return "dn";
  }
  
  @Override
  public String getStSearch() {
    return "dnfooter";  
  }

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
   * Fetches the sales footer tables for the searched rows. Matched rows get their outstanding
   * quantities and a JSON copy of the matching footer row, then the lot table is rebuilt and
   * stored.
   */
  @Override
  public void appendSourceTable(SqlTable myTable) {
    long beId = this.getBeId();
    // uId stays 0 when no user is in the context.
    long uId = 0l;
    UserDto user = CawContext.getUser();
    if (user != null) {
      uId = user.getUid();
    }
    myTable.addField(new SqlTableField("sourceTableDataStr", String.class));
    // A searched row's hId, proId and lot are matched against the footer table's orderId, proId
    // and lot, in that order.
    String[] keyFields = new String[] { "hId", "proId", "lot" };
    String[] refKeyFields = new String[] { "orderId", "proId", "lot" };
    List<SqlTable> myTables = TradeQueryUtil.getSalesFooter(
        beId,
        uId,
        getStSearch(),
        myTable,
        0l,
        0l,
        "9999-12-31",
        0l,
        getSupportModule(),
        0,
        0 );
    
    if (myTables != null) {
      SqlTable sourceProTable = myTables.get(0);
      if (sourceProTable != null && sourceProTable.size() > 0) {
        ITableStaticIndex sourceProIndex = MacUtil.getStaticIndex(
            sourceProTable, refKeyFields);
        for (int rec = 1; rec <= myTable.size(); rec++) {
          int index = sourceProIndex.seek(MacUtil.getIndexStr(myTable, rec,
              keyFields));
          // seek returns a positive row number on a match; unmatched rows keep their searched
          // quantities and get no JSON.
          if (index > 0) {
            myTable.setValue(rec, "qty",
                sourceProTable.getValue(index, "outQty"));
            myTable.setValue(rec, "dualQty",
                sourceProTable.getValue(index, "outDualQty"));
            myTable.setValue(rec, "sourceTableDataStr", MacJSONUtil
                .objectToJson(SqlTableLib.copyRow(index, sourceProTable)));
          }
        }
      }
      // The fifth list element holds lot data; with four or fewer tables null is passed to
      // reCalcLotnoInfo.
      SqlTable sourceLotnoTable = (myTables.size() > 4 ? myTables.get(4) : null);
      
      // The entity's quantity and dual quantity decimal places are passed for the recalculation.
      setSrcLotnoTable(TradeBeanUtil.reCalcLotnoInfo(sourceLotnoTable,
          TradeUtil.getQtyDecimal(beId),
          TradeUtil.getDualQtyDecimal(beId)));
    }
  }
  
  public SqlTable getSrcLotnoTable() {
    return srcLotnoTable;
  }

  public void setSrcLotnoTable(SqlTable srcLotnoTable) {
    this.srcLotnoTable = srcLotnoTable;
  }  
 
  }
