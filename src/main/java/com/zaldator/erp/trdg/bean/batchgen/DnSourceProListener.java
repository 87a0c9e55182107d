/*
 * Feeds approved sales products into a batch-generation grid for the dn module.
 * controllerInitialized keeps the controller, builds the search fields and adds a criterion that
 * expired equals "false". On a "refresh" action with the filter flag on, actionPerformed turns the
 * filter group into conditions, adds product-search conditions for today, runs the
 * approvedSalesPro search and appends one grid row per result. A "langChanged" action rebuilds the
 * search fields.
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

public class DnSourceProListener implements BatchGenSourceListener {
	    private static final long serialVersionUID = 1L;
        private static final String supportModule = "dn";
		ViewController controller;
		/**
		 * Off by default, so a refresh adds no rows until setFilter(true) is called.
		 */
		boolean filter = false;
		/**
		 * controllerInitialized adds the expired criterion to whichever group is held at that
		 * moment, so a group passed to setFilterData later does not get it.
		 */
		FilterGroupDto filterData = new FilterGroupDto();
		FilterFieldData filterFields = new FilterFieldData();		
	
		public ViewController getViewController() {
			return controller;
		}
			
		public boolean validateValue(ValidateEvent ve) {
			if( this.getBeanModule().equals("dn") ) {

		    }
			return true;
		}

		public void valueChange(ValueChangeEvent vce) {
			if( this.getBeanModule().equals("dn") ) {
				
			}
		}
		
		public void lookupParameter(LookupDecorateEvent event) {
			if( this.getBeanModule().equals("dn") ) {

			}
		}

		public void actionPerformed(ViewActionEvent vae) {
			String command = vae.getActionCommand();

			// Each handler here acts only when the bean module is "dn"; events for other modules
			// pass through untouched.
			if( this.getBeanModule().equals("dn") ) {		
				if(command.equals("refresh")){
					if(this.getFilter()){

						if(this.getShowTable() != null){
							
		
							List<FormatCond> conds = StLookupLib.filter2Cond(this.getFilterData());
							// The product conditions take the current date as a string, so the
							// same filter can return different products on different days.
							conds.addAll(TradeUtil.getProductSearchCond(this.getStSearch(), DateLib.dateToString(DateLib.getCurDate())));
							SqlTable myTable = ErpQueryUtil.searchWsData(this.getBeId(), this.getStSearch(), null, conds);
							// Holds the grid indices of the rows added in this refresh, so the
							// dual-unit step below touches only those rows.
							List<Integer> rowIndexs = ListLib.newList();
							if(myTable != null && myTable.size() > 0){
								for(int rec = 1 ; rec <= myTable.size(); rec++){
									int i = this.getShowTable().addRow();
									rowIndexs.add(i);
									// Date and DateTime columns start as the empty time so a
									// column the result lacks is not left unset; same-named result
									// columns overwrite it in the next loop.
									for(String fieldName : this.getShowTable().getFieldsName()){
										SqlClassType classType = this.getShowTable().getField(fieldName).getClassType();
										if(classType.equals(SqlClassType.Date) || classType.equals(SqlClassType.DateTime)){
											this.getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
										}
									}
									
									for(String fieldName : myTable.getFieldsName()){
										if( this.getShowTable().isFieldExist(fieldName) ) 
											this.getShowTable().setValue(i, fieldName, myTable.getValue(rec, fieldName));
									}
									
									// Product rows have no source document, so sourceId is 0 and
									// sourceLot is empty; sourceType is "pro", taken from getName.
									this.getShowTable().setValue(i, "sourceType", this.getName());
									this.getShowTable().setValue(i, "sourceId", 0L);
									this.getShowTable().setValue(i, "sourceLot", "");
									
									// Product, unit and location ids come from the result's id and
									// its joined price and location lookup paths, not from the
									// name-matched copy above.
									this.getShowTable().setValue(i, "proId", myTable.getValue(rec, "id"));
									this.getShowTable().setValue(i, "unitId", myTable.getValue(rec, "salesPro.id.price.id"));
									this.getShowTable().setValue(i, "locId", myTable.getValue(rec, "salesPro.id.proco.locId.loc.id"));
									MacUtil.genSubFooterkey(i, this.getShowTable());
									
									
									TradeUtil.setI18nDescription("", this.getShowTable(), i, myTable, rec);					
								}
								
								// Runs once after the loop, over every row collected in rowIndexs.
								MacBeanUtil.assignDualUnit(this.getBeId(), this.getShowTable(), rowIndexs);
							}
						}
					}	
					
					
					
				}else if(command.equals("langChanged")){
					this.resetSearchFields();
				}
			}
			
		}

		public void dialogCallback(ViewActionEvent vae) {
			if( this.getBeanModule().equals("dn") ) {		
			}
			
		}
	
		public void controllerInitialized( ViewController controller) {
			this.controller = controller;		
			this.initSearchFields();	
			this.getFilterData().addCriteria(new FilterCriteriaDto("expired",Operators.getOperator("equal"),"false"));
		}

		
		public String getMess() {
			return CawGlobal.getMess("ce01_core.pro");
		}

		public String getName() {

			return "pro";
		}

		public String getStSearch() {
			return "approvedSalesPro";
		}

		public boolean getFilter() {
			return this.filter;
		}
		@Override
		public void setFilter(boolean filter) {
			this.filter = filter;
		}

		
		public FilterFieldData getFilterFields() {
			return this.filterFields;
		}

		public void setFilterData(FilterGroupDto filterData) {
			this.filterData = filterData;
			
		}

		public FilterGroupDto getFilterData() {
			return this.filterData;
		}


		public void setFilterFields(FilterFieldData filterFields) {
			this.filterFields = filterFields;
		}
}
