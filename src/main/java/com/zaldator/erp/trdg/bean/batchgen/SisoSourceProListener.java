/*
 * Lists approved, non-expired products as source rows for batch generation under module "siso",
 * with no source document behind them. controllerInitialized stores the controller, sets up the
 * search fields and adds an "expired equal false" criterion to the filter data. A "refresh" action
 * turns the filter data and product search conditions into a search, and copies each product into
 * the controller's show table. Dual units are then assigned to all added rows in one call.
 * Filtering starts off, so refresh does nothing until setFilter(true) is called.
 */
package com.zaldator.erp.trdg.bean.batchgen;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenSourceListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.FilterFieldData;

import java.util.List;

public class SisoSourceProListener implements BatchGenSourceListener {

  private static final long serialVersionUID = 1L;
  private static final String supportModule = "siso";
  
  ViewController controller;
  
  /**
   * Starts false: refresh searches nothing until setFilter(true) is called.
   */
  boolean filter = false;
  FilterGroupDto filterData = new FilterGroupDto();
  FilterFieldData filterFields = new FilterFieldData();
  
  @Override
  public ViewController getViewController() {
    return controller;
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    if (this.getBeanModule().equals( supportModule )) {
      
    }
    return true;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    if (this.getBeanModule().equals( supportModule )) {
      
    }
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    if (this.getBeanModule().equals( supportModule )) {
      
    }
  }
  
  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String command = vae.getActionCommand();
    // Handlers act only when the hosting bean's module equals "siso".
    if (this.getBeanModule().equals( supportModule )) {
      if (command.equals("refresh")) {
        if(getFilter() && getShowTable() != null) {
          
          List<FormatCond> conds = StLookupLib.filter2Cond(getFilterData());

          // Adds product search conditions for the current date, passed as text from dateToString.
          conds.addAll(TradeUtil.getProductSearchCond(
              getStSearch(), 
              DateLib.dateToString(DateLib.getCurDate()))
          );
        
          // Passes no field list, unlike the delivery note listener, which names its columns.
          SqlTable myTable = ErpQueryUtil.searchWsData(getBeId(), getStSearch(),
              null, conds);
        
          if (myTable != null && myTable.size() > 0) {
            // Show-table row numbers of the added rows, collected so dual units are assigned once
            // after the loop.
            List<Integer> rowIndexs = ListLib.newList();
            for ( int rec=1; rec <= myTable.size(); rec++ ) {
              int i = getShowTable().addRow();
              rowIndexs.add(i);
              
              // Date and date-time columns are preset to the empty time before matching columns
              // are copied over them.
              for (String fieldName : getShowTable().getFieldsName()) {
                SqlClassType classType = getShowTable().getField(fieldName).getClassType();
                if (classType.equals(SqlClassType.Date)
                    || classType.equals(SqlClassType.DateTime)) {
                  getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
                }
              }
              for (String fieldName : myTable.getFieldsName()) {
                if (getShowTable().isFieldExist(fieldName)) {
                  getShowTable().setValue(i, fieldName,
                      myTable.getValue(rec, fieldName));
                }
              }
              // Product rows have no source document, so sourceId is 0 and sourceLot is empty.
              // proId comes from the product's own id and unitId from the "purPro.id.price.id"
              // path.
              getShowTable().setValue(i, "sourceType", getName());
              getShowTable().setValue(i, "sourceId", 0L);
              getShowTable().setValue(i, "sourceLot", "");
              getShowTable().setValue(i, "proId", myTable.getValue(rec, "id"));
              getShowTable().setValue(i, "unitId", myTable.getValue(rec, "purPro.id.price.id"));
              
              MacUtil.genSubFooterkey(i, getShowTable());
              // Fills the row's description from the searched product for the current language.
              TradeUtil.setI18nDescription("",getShowTable(),i,myTable,rec);
              
            }
            MacBeanUtil.assignDualUnit(getBeId(), getShowTable(), rowIndexs);
          }
        }
      } else if (command.equals("langChanged")) {
        resetSearchFields();
      }
    }
  }

  @Override 
  public void dialogCallback(ViewActionEvent vae) {
    if (this.getBeanModule().equals( supportModule )) {
        
    }
  }
  
  @Override
  public void controllerInitialized(ViewController controller) {
    this.controller = controller;
    // The expired criterion below is added after this call; every later refresh turns it into a
    // search condition through filter2Cond.
    initSearchFields();
    
    // only offer products that are not expired
    getFilterData().addCriteria(new FilterCriteriaDto("expired", Operators.getOperator("equal"), "false"));
    
  }
  
  @Override
  public String getMess() {
    return CawGlobal.getMess("ce01_core.pro");
  }
  
  @Override
  public String getName() {
    return "pro";
  }
  
  @Override
  public String getStSearch() {
    return "approvedPurPro";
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

}
