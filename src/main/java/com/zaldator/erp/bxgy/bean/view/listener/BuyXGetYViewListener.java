package com.zaldator.erp.bxgy.bean.view.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.decorator.ITradingCalcDecorator;
import com.zaldator.erp.trdg.bean.view.IMacCalcDelegate;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;
import com.zaldator.erp.trdg.bean.view.listener.AutoAsbListener;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.interfaces.local.SalesLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * The unchecked casts this suppresses are of controller variables and dialog results, which come
 * back as Object and are cast to typed maps.
 */
@SuppressWarnings("unchecked")
public class BuyXGetYViewListener implements ModuleViewListener, ITradingCalcDecorator, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Set once in controllerInitialized; every setting check below uses its beId and module, so no
	 * method works before that call.
	 */
	ModuleController controller;
	/**
	 * Stays null until initBuyXGetYModule finds a "calcDelegate" controller variable;
	 * getMainFooter returns null while it is null, and most other methods dereference it directly.
	 */
	IMacCalculateHelper calcHelper;
	/**
	 * Taken from the same controller variable as calcHelper, and supplies the row level unit
	 * price, lot quantity and dual quantity refresh steps.
	 */
	IMacCalcDelegate calcDelegate;
	/**
	 * Accepts every value, so this listener never blocks an edit; the consistency work happens
	 * afterwards in valueChange.
	 */
	@Override
	public boolean validateValue(ValidateEvent ve) {
		return true;
	}
	
	/**
	 * Routes by component: the header free percent field is applied to every footer row, while a
	 * footer grid cell is handled by its column name. Each branch leaves qty, qty1 and qty2 and,
	 * with QC, the pass and scrap parts consistent for the affected row or rows.
	 */
	@Override
	public void valueChange(ValueChangeEvent vce) {
		 UIComponent component = vce.getComponent();
		 // The header field's id is built from calcHelper's main table name, so this check needs
		 // calcHelper to be set.
		 if ((calcHelper.getMTName()+"_freeQtyPer").equals(component.getId())) {
			 // The header is row 1 of the main data; its percent is copied onto each footer row so
			 // that later per-row recalculation uses the same value.
			 double freeQtyPer = getMainData().getDouble(1, "freeQtyPer");
			 SqlTable footer = getMainFooter(); 
			 for (int i = 1; i<= footer.size(); i++) {
				 footer.setValue(i, "freeQtyPer", freeQtyPer);
				 // For example, qty1 = 10 and freeQtyPer = 15 give 1.5. With 0 free decimals this
				 // rounds up to 2 or down to 1, depending on the freeQtyRound setting, so qty
				 // becomes 12 or 11. qty here is a plain sum, without any unit conversion.
				 double calQty2 = footer.getDouble(i, "qty1") * freeQtyPer/100;
				 if (isFreeQtyRound()) {
					 footer.setValue(i, "qty2", MathLib.roundCeil(calQty2, getFreeQtyDeci()));
				 } else {
					 footer.setValue(i, "qty2", MathLib.roundFloor(calQty2, getFreeQtyDeci()));
				 }
				 footer.setValue(i, "qty", MathLib.round(footer.getDouble(i, "qty1")+footer.getDouble(i, "qty2"), calcHelper.getQtyDecimal()));
				 cal_after_qty(footer, i);
			 }
			 // Each row's values changed on the server side, so the whole footer grid is redrawn
			 // rather than one row.
			 MacWebUtil.reloadEditTable("mainFooter");
         }else if (component instanceof EditTable) {
        	 EditTable eTable = (EditTable) vce.getComponent();
			 String tableName = eTable.getTableName();
	         String columnName = eTable.getCellColumnName();
	         // The row number comes from the cell's row id through the table model; SqlTable rows
	         // are counted from 1.
	         EditTableModel tableModel = getTableModel(tableName);
	         int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
	         if ("mainFooter".equals(component.getId())) {
	        	 SqlTable mainFooter = getMainFooter();	 
	        	 // A product or source cell whose lookup came back empty means the line was
	        	 // cleared, so the dual quantities and units are zeroed rather than left from the
	        	 // previous product.
	        	 if ("proId".equals(columnName) || "sourceId".equals(columnName) || "sourceType".equals(columnName)){
	        		 SqlTable proList = null;
	        		 proList = eTable.getLookupResult();
	        		 if (proList == null || proList.size() == 0) {// product cleared, reset dual qty and units
						 mainFooter.setValue(rowIndex, "qty1", 0);
						 mainFooter.setValue(rowIndex, "qty2", 0); 
						 mainFooter.setValue(rowIndex, "unit1Id", 0);
						 mainFooter.setValue(rowIndex, "unit2Id", 0);
	                   }
	        	 } else if ("qty".equals(columnName) ){
	        		 // With the feature off, qty is the only quantity the user edits. qty1 mirrors
	        		 // it and qty2 is zero, matching what beforeSave writes.
	        		 if (!isEnableBuyXGetY()) {
	        			 mainFooter.setValue(rowIndex, "qty1", mainFooter.getValue(rowIndex, "qty"));
						 
	        			 // With QC on, a typed qty is treated as all passed and none scrapped, and
	        			 // the 1 parts take the whole amount.
	        			 if (isEnableQC()) {
	        				 mainFooter.setValue(rowIndex, "passQty", mainFooter.getValue(rowIndex, "qty"));
							 mainFooter.setValue(rowIndex, "passQty1", mainFooter.getValue(rowIndex, "qty"));
							 mainFooter.setValue(rowIndex, "passQty2", 0);
							 mainFooter.setValue(rowIndex, "scrapQty", 0);
							 mainFooter.setValue(rowIndex, "scrapQty1", 0);
							 mainFooter.setValue(rowIndex, "scrapQty2", 0);
						 }
						 mainFooter.setValue(rowIndex, "qty2", 0d);
						
						 mainFooter.setValue(rowIndex, "unit1Id", mainFooter.getValue(rowIndex, "unitId"));
						 mainFooter.setValue(rowIndex, "unit2Id", mainFooter.getValue(rowIndex, "unitId"));
		
	        		 }
		        	 
		        	 
	        	 } else if ("passQty".equals(columnName) ) {
	        		 // passQty and scrapQty are editable only when the feature is off, so qty is
	        		 // rebuilt as their sum and the single unit parts mirror it.
	        		 if (!isEnableBuyXGetY()) {
						 mainFooter.setValue(rowIndex, "qty", MathLib.round(mainFooter.getDouble(rowIndex, "passQty")+ mainFooter.getDouble(rowIndex, "scrapQty"), calcHelper.getQtyDecimal()));
						 mainFooter.setValue(rowIndex, "passQty1", mainFooter.getValue(rowIndex, "passQty"));
							
						 mainFooter.setValue(rowIndex, "passQty2", 0);
						 mainFooter.setValue(rowIndex, "qty1", mainFooter.getValue(rowIndex, "qty"));
						 mainFooter.setValue(rowIndex, "qty2", 0d);
						 // needReCalcQcQty is false because the pass and scrap values were just
						 // typed, and rebuilding qty1 and qty2 from their parts would go back over
						 // them.
						 cal_after_qty(mainFooter, rowIndex,false);
					}	
					
				} else if ("scrapQty".equals(columnName)){
					if (!isEnableBuyXGetY()) {
						mainFooter.setValue(rowIndex, "qty", MathLib.round(mainFooter.getDouble(rowIndex, "passQty") + mainFooter.getDouble(rowIndex, "scrapQty"), calcHelper.getQtyDecimal()));
						 mainFooter.setValue(rowIndex, "scrapQty1", mainFooter.getValue(rowIndex, "scrapQty"));
						 mainFooter.setValue(rowIndex, "scrapQty2", 0);	
						 mainFooter.setValue(rowIndex, "qty1", mainFooter.getValue(rowIndex, "qty"));
						 mainFooter.setValue(rowIndex, "qty2", 0d);		
					     cal_after_qty(mainFooter, rowIndex, false);
					}
				 } else if ("passQty1".equals(columnName)){
					 // qty1 is first rebuilt from passQty1 + scrapQty1, which goes on through
					 // cal_item_qty, and only then is the passQty total refreshed from the 1 and 2
					 // parts.
					 re_cal_qc_qty1(mainFooter, rowIndex, false);
					 re_cal_qc_passQty(mainFooter, rowIndex);					
					
				 } else if ("scrapQty1".equals(columnName)){
					 re_cal_qc_qty1(mainFooter, rowIndex, true);
					 re_cal_qc_scrapQty(mainFooter, rowIndex);						 
					 
	        	 }  else if ("qty1".equals(columnName) ) {
	        		 // unitId follows unit1Id before cal_item_qty runs. needCalQty2 is true, so
	        		 // qty2 is fetched again from the price list or recomputed from the percent
	        		 // for the new qty1.
	        		 mainFooter.setValue(rowIndex, "unitId", mainFooter.getValue(rowIndex, "unit1Id"));
	        			 cal_item_qty(rowIndex, true);
	        			 if (isEnableQC()) // keep passQty1/scrapQty1 in line with qty1
						 {
						  re_calc_qc1(mainFooter, rowIndex);
						}
				 } else if ("freeQtyPer".equals(columnName)){
					 // A per-row percent is applied only in prorate mode; otherwise the column is
					 // hidden by isCellVisible and its value is not used here.
					 if (isCalFreeQtyInProrate()) {
						 double freeQtyPer = mainFooter.getDouble(rowIndex, "freeQtyPer");
						 double calQty2 = mainFooter.getDouble(rowIndex, "qty1")*freeQtyPer/100;
						 
						if (isFreeQtyRound()) {
							mainFooter.setValue(rowIndex, "qty2", MathLib.roundCeil(calQty2, getFreeQtyDeci()));	
						} else {
							mainFooter.setValue(rowIndex,  "qty2", MathLib.roundFloor(calQty2, getFreeQtyDeci()));
						}
						mainFooter.setValue(rowIndex,  "qty", MathLib.round(mainFooter.getDouble(rowIndex, "qty1")+mainFooter.getDouble(rowIndex, "qty2"), calcHelper.getQtyDecimal()));
	        			cal_after_qty(mainFooter, rowIndex);
						 } 
				 } else if ("passQty2".equals(columnName)){
					 // Mirrors the passQty1 case: qty2 is rebuilt from passQty2 + scrapQty2, then
					 // the passQty total follows.
					 re_cal_qc_qty2(mainFooter, rowIndex, false);				 
					 re_cal_qc_passQty(mainFooter, rowIndex);						 
					 
				 } else if ("scrapQty2".equals(columnName)){
					 re_cal_qc_qty2(mainFooter, rowIndex, true);				
					 re_cal_qc_scrapQty(mainFooter, rowIndex);						 
					 
	        	 }  else if ("qty2".equals(columnName) ) {
	        		 controller.setVariable("qty2Changed", true); // avoid re-calc of the free qty from the price list
	        		// needCalQty2 stays false, so the qty2 the user typed is kept while qty is
	        		// recomputed.
	        		cal_item_qty(rowIndex);
					 if (isEnableQC()) // keep passQty2/scrapQty2 in line with qty2
					 { 
					   re_calc_qc2(mainFooter, rowIndex);
					 }
					 // The flag is cleared right away so that later price assignments on this or
					 // other rows may fetch the free qty from the price list again.
					 controller.setVariable("qty2Changed", false);	
					 
				 } else if ("unitId".equals(columnName) ){
						 // With the feature off, a unit change moves both dual units with it and
						 // collapses the quantities onto qty1.
						 if (!isEnableBuyXGetY()) {							 
							 mainFooter.setValue(rowIndex, "qty1", mainFooter.getValue(rowIndex, "qty"));
							 mainFooter.setValue(rowIndex, "qty2", 0d);
							 mainFooter.setValue(rowIndex, "unit1Id", mainFooter.getValue(rowIndex, "unitId"));
							 mainFooter.setValue(rowIndex, "unit2Id", mainFooter.getValue(rowIndex, "unitId"));
						 }
	        	 } else if ("unit1Id".equals(columnName)) {
	        		// In prorate mode the free part is a percent of qty1, so it must be counted in
	        		// the same unit as qty1.
	        		if (isCalFreeQtyInProrate()) {
	        			mainFooter.setValue(rowIndex, "unit2Id", mainFooter.getValue(rowIndex, "unit1Id"));
	        			} 
	        		SqlTable porList = eTable.getLookupResult();
	        		// the unit the row's price is in, before unitId follows unit1Id
	        		long oldUnitId = mainFooter.getLong(rowIndex, "unitId");
	    			// qty is zeroed in both branches and rebuilt below. An empty lookup also
	    			// clears unitId, so no unit is left behind for a product that has none.
	    			if (porList == null || porList.size() == 0) {
	    				mainFooter.setValue(rowIndex, "qty", 0d);
	    				mainFooter.setValue(rowIndex, "unitId", 0L);
	    				} else {
	    					mainFooter.setValue(rowIndex, "qty", 0d);
	    					mainFooter.setValue(rowIndex, "unitId", mainFooter.getValue(rowIndex, "unit1Id"));
						}
	    			// The new value is cast to Long, and zero means the unit was cleared. In that
	    			// case the row keeps qty and unitId at zero and nothing is recalculated.
	    			if (!((Long)vce.getNewValue()==0)) {
							cal_item_qty(rowIndex, false, false, true, false); // qty only, price is reloaded below
							// reload is true, so the price is fetched again even when upOrigin is
							// PRO, because the old price was in the previous unit.
							reload_price_one_pro(true, mainFooter, rowIndex);
							// a loaded line's price, which no price list reloads, is converted to the new unit
							calcDelegate.calc_up_byUnit(rowIndex, (Long) vce.getNewValue(), oldUnitId);
							// reloadPrice is false because the price was just reloaded two steps
							// earlier.
							cal_after_qty(mainFooter, rowIndex, true, false);//will re-cal qcQty							
						}
	        		
	        	 }  else if ("unit2Id".equals(columnName) ){							
						 // An empty unit lookup zeroes qty. cal_item_qty then runs with
						 // qty2Changed set, so the price hook does not replace qty2 while the unit
						 // changes.
						 SqlTable porList = eTable.getLookupResult();
						 if (porList == null || porList.size() == 0) {
							 mainFooter.setValue(rowIndex, "qty", 0d);
							}
						 controller.setVariable("qty2Changed", true);
						 cal_item_qty(rowIndex, false); 
						 controller.setVariable("qty2Changed", false);								
	        	 }
	         }
	         }
		 }
		
	
	/**
	 * Does nothing; view actions need no dual quantity handling.
	 */
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		
	}

	/**
	 * Handles two dialogs, and only while the feature is on: a product or source pick on the
	 * footer, and the lot number table.
	 */
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		if (!isEnableBuyXGetY()) {
			return ;
			}
		CawDialog dialog = (CawDialog ) vae.getSource();
		String dialogName = dialog.getDialogName();
		
		// The product dialog's name starts with the footer table name. The returned rows are
		// paired in order with the rows in the grid's partial update list, so lookup row 1 feeds
		// the first updated row, row 2 the second, and so on.
		if (dialogName.startsWith(getFTName()+"_proId_")) {
 			if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK){
				Map<String, Object> retMap = (Map<String, Object>)dialog.getReturn().getResult();
				SqlTable lookupResult = (SqlTable) retMap.get("data");
				if(lookupResult != null && lookupResult.size() > 0) {
					EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
					EditTableModel tableModel = getTableModel(getFTName());
					List<String> rowList = eTable.getPartialUpdateList();
					// Starts at 1 because SqlTable rows are counted from 1.
					int i = 1;
	    			for ( String rowid : rowList) {
	    				int tarIndex = tableModel.getRowIndex(rowid);
	    				update_item_qty_unit(tarIndex, lookupResult, i++);
	    				}
	    		} 
    		}
		} else if ("lotNoTable".equals(dialogName)) {
			// The dialog returns the component id, footer table name and row to recalculate; the
			// footer data is fetched by that name from the entity.
			if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				Map<String, Object> retMap = (Map<String, Object>)dialog.getReturn().getResult();
				String compId = ConvertLib.toString(retMap.get("compId"));
				String footerName = ConvertLib.toString(retMap.get("footerName"));
				int rowIndex = ConvertLib.toInteger(retMap.get("rowIndex"));
				SqlTable footerTable = controller.getEntity().getData(footerName);
				// The quantities are rebuilt only when the row's lotnoOutQty is zero; otherwise
				// the row is left as the dialog set it.
				if (footerTable.getDouble(rowIndex, "lotnoOutQty") == 0D ) {
					// For a qc source in a module with QC source stock, the increase goes into
					// passQty1 and passQty2. Otherwise it goes into qty1 and qty2.
					boolean hasQcSourceStock = TradeUtil.isHasQcSourceStock(calcHelper.getModule());							
					if (hasQcSourceStock && footerTable.getValueStr(rowIndex, "sourceType").equals("qc")) {												
						re_cal_passQty1(footerTable, rowIndex);
					} else {						
						re_cal_qty1(footerTable, rowIndex);
					}
					// After the split, the unit price and then the document amount are
					// recalculated, in that order, before the row is redrawn.
					calcDelegate.calc_a_mainfooter_up(rowIndex);
					calcHelper.calc_invamt();									
					// When the component is not found, only the data changes; the grid is not
					// redrawn.
					UIComponent comp = WebUtil.findComponent(compId);
					if (comp != null) {
						((EditTable)comp).fireTableRowUpdate(getTableModel(footerName).getRowId(rowIndex));
						MacWebUtil.partialUpdateEditTable((EditTable) comp);
							}									
					}
				
				
			}
		}
	}
	
	@Override
	public void controllerInitialized(ViewController rootController) {
		// Everything below reads settings through this controller, so it must be stored before
		// anything else.
		this.controller = (ModuleController) rootController;

		// The footer's name comes from the controller variable "mainFooterName". Without a table
		// model, the inner listener is not registered, so the lookup, editability, visibility and
		// paste hooks stay inactive.
		EditTableModel tableModel = getTableModel(getFTName());
		if (tableModel != null) {
			tableModel.addListener(new BuyXGetYActionListener());
		}
	}
	
	@Override
	public void afterCreated(ModuleAction action) {
		initBuyXGetYModule();
	}

	@Override
	public void afterRead(ModuleAction action) {
		// Reinitialises only when the read action reports its status flag as true; the flag
		// defaults to false when absent.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)){
			initBuyXGetYModule();
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		initBuyXGetYModule();
	}
	@Override
	public void beforeSave(ModuleAction action) {
		// With the feature off, each row's dual fields are rewritten from qty and unitId before
		// saving, so stored rows never carry stale qty2 or second units.
		if (!isEnableBuyXGetY()) {
			SqlTable footer = getMainFooter();
			// getMainFooter is null before initialisation, and footers without a qty1 column have
			// nothing to rewrite.
			if (footer != null && footer.isFieldExist("qty1")) {
				for (int i = 1; i<=footer.size(); i++) {
					footer.setValue(i, "qty1", footer.getValue(i, "qty"));
					footer.setValue(i, "qty2", 0d);
					footer.setValue(i, "unit1Id", footer.getValue(i, "unitId"));
					footer.setValue(i, "unit2Id", footer.getValue(i, "unitId"));
					
				}
			}
		}
	}
	
	/**
	 * Publishes the feature flags as controller variables and picks up the calc helper and
	 * delegate. If "calcDelegate" is absent, the previous helper and delegate are kept, or stay
	 * null on first use.
	 */
	private void initBuyXGetYModule() {
		boolean enableBuyXGetY = isEnableBuyXGetY();
		controller.setVariable("enableBuyXGetY", enableBuyXGetY);
		if (controller.getVariable("calcDelegate") != null) {
			IMacCalcDelegate delegate = (IMacCalcDelegate) controller.getVariable("calcDelegate");
			calcHelper = delegate.getCalcHelper();
			calcDelegate = delegate;
		}
		controller.setVariable("isCalFreeQtyInProrate", isCalFreeQtyInProrate());
	}
	/**
	 * Narrows unit lookups opened from the unit1Id and unit2Id cells to units of that row's
	 * product that are not expired and are valid on the relevant date.
	 */
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		if (!isEnableBuyXGetY()) {
			return ;
		}
		StParameter param = (StParameter) event.getSource();
		List<FormatCond> appendConds = param.getAppendConds();
		if (!StringLib.isEmpty(getFTName()) && getMainFooter() != null) {
			if (!StringLib.isEmpty(event.getComponentId()) && event.getComponentId().equals("mainFooter")) {
				String columnName = event.getLookupAction().getFrom();
				int index = event.getLookupAction().getRowIndex();
				if (columnName.equals("unit1Id") || columnName.equals("unit2Id")){
					if (event.getLookupAction().getLookupType().equals("proUnit")) {
						// The product id is turned into a string and compared as text in the
						// condition.
						appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=", getMainFooter().getLong(index, "proId")+""));
						appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));
						// The document's date comes from header row 1; when it is empty, today's
						// date is used instead.
						String tDate = getMainData().getValueStr(1, "tDate");
						if (StringLib.isEmpty(tDate)) {
							tDate = DateLib.dateToString(DateLib.getCurDate());
						}
						String sourceType = ConvertLib.toString(getMainFooter().getValueStr(index, "sourceType")) ;
						// Product rows use the document's date. Rows copied from another document
						// look up that document's module so its own date can be used.
						if (sourceType.equals("pro")) {
							appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
							appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
							
						} else {
							// use the source document's date when its table has one
							String module = BsFlowUtil.getBsFlowModule(controller.getModule(), sourceType);
						    // The condition is a subquery that reads tDate from the source
						    // document's main table by the row's sourceId. The source module's
						    // table must have a tDate column; otherwise the document's date is
						    // used as for product rows.
						    String mainTableName = CawGlobal.getModule(module).getMainTable();
						    if ((CawGlobal.getDDTable(mainTableName) != null) && CawGlobal.getDDTable(mainTableName).getColumn().containsKey("tDate"))
							{
							    appendConds.add(ErpQueryUtil.simpleCond("(select tDate from "+mainTableName+" where id = "+ getMainFooter().getLong(index, "sourceId")+ ") between #proUnit#.effDate and #proUnit#.endDate"));
							}							
							else
							{
							    appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
								appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));									
							}
						}
										
						
						
					}
					
				}
			}
			
		}
	}
	
	public SqlTable getMainData(){
		// The header is always row 1 of this table.
		return controller.getEntity().getMainData();
	}
	
	public SqlTable getMainFooter(){
		// Returns null rather than failing while the helper has not been set; callers that need
		// the footer then fail on their own first access.
		if (calcHelper == null) {
			return null;
		}
		return calcHelper.getMainFooter();
	}

	public String getFTName(){
		// Returns an empty string when the variable is missing, so comparisons with a table name
		// are false rather than throwing.
		if (!StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainFooterName")))) {
			return ConvertLib.toString(controller.getVariable("mainFooterName"));
		}
		return "";
	}
	
	public SqlTable getMainLotno(){
		// The lot table's name comes from the controller variable "mainLotnoName"; without it,
		// there is no lot table.
		if (!StringLib.isEmpty(getLTName()))
			return controller.getEntity().getData(getLTName());
		return null;
		
	}
	
	public String getLTName(){
		if (!StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainLotnoName")))) {
			return ConvertLib.toString(controller.getVariable("mainLotnoName"));
		} else {
			return null;
		}
	}	
	
	public EditTableModel getTableModel(String tableName) {
		// Table models are kept in the controller variable "cawTableModel" by table name. Null is
		// returned when the map or the name is missing.
		Map<String, EditTableModel> map = (Map<String, EditTableModel>) controller.getVariable("cawTableModel");
		if(map == null){
			return null;
		} else {
			return map.get(tableName);
		}
	}
	
	 /**
	  * The overloads below fill in defaults from left to right: needCalQty2 false, updateUnit
	  * false, updateQtyOnly false, reloadPrice true.
	  */
	 public void cal_item_qty(int rec) {
		 cal_item_qty(rec, false); 			
	     }
	 public void cal_item_qty(int rec, boolean needCalQty2) {
		 cal_item_qty(rec, needCalQty2, false);
	     }
			 public void cal_item_qty(int rec, boolean needCalQty2, boolean updateUnit) {
				cal_item_qty(rec, needCalQty2, updateUnit, false, true);
			 }
			 /**
			  * Works in three steps: optionally refreshes qty2, then derives qty from qty1 and
			  * qty2 through unit ratios, then unless updateQtyOnly runs cal_after_qty. updateUnit
			  * lets it also pick unitId as the smaller of the two units.
			  */
			 public void cal_item_qty(int rec, boolean needCalQty2, boolean updateUnit,   boolean updateQtyOnly, boolean reloadPrice){
				SqlTable footer = getMainFooter(); 
				
				// qty2 is refreshed only for a positive qty1, so a zero line or a negative return
				// line keeps its qty2 unchanged.
				if (needCalQty2 && (footer.getDouble(rec, "qty1") > 0.0D)) {
					boolean updated = false;
					// In these modules, the free qty comes first from the price list.
					// cal_uplist_qty2 returns true only when upOrigin is a price list origin and a
					// free qty row came back.
					if (MacUtil.isIn(controller.getModule(), new String[] {"aso", "oldso", "dn", "siso", "sret", "asi", "po", "an", "pi", "pret"})) {
						updated = cal_uplist_qty2(footer, rec, ConvertLib.toString(controller.getVariable("upOrigin")));
						// A qty2 from the price list may no longer match passQty2 + scrapQty2, so
						// those parts are realigned in the QC modules.
						if (updated && MacUtil.isIn(controller.getModule(), new String[] {"dn",  "siso", "an", "pi"}) && isEnableQC()){
							re_calc_qc2(footer, rec);							
						}						
					}
					// When the price list gave nothing, prorate mode falls back to the row's free
					// percent of qty1.
					if (!updated && isCalFreeQtyInProrate()){
						double freeQtyPer = footer.getDouble(rec, "freeQtyPer");
						double calQty2 = footer.getDouble(rec, "qty1")*freeQtyPer/100;
						if (isFreeQtyRound()) {
							footer.setValue(rec, "qty2", MathLib.roundCeil(calQty2, getFreeQtyDeci()));
						} else {
							footer.setValue(rec,  "qty2", MathLib.roundFloor(calQty2, getFreeQtyDeci()));
						}						
					}
				}
				Long unitId = footer.getLong(rec, "unitId");
				Long unit1Id = footer.getLong(rec, "unit1Id");
				Long unit2Id = footer.getLong(rec, "unit2Id");
				// When all three units are the same, or qty2 is zero, qty is the plain sum qty1 +
				// qty2 with no unit lookup. So with qty2 zero, qty equals qty1 even when unitId
				// differs from unit1Id.
				if ((((unitId.compareTo(unit1Id) == 0) && (unitId.compareTo(unit2Id) == 0)) || (footer.getDouble(rec, "qty2") == 0.0D))) {
								footer.setValue(rec, "qty", MathLib.round(footer.getDouble(rec, "qty1")+ footer.getDouble(rec, "qty2"), calcHelper.getQtyDecimal()));
							
					}	else {
						// no conversion possible without units
						if (((updateUnit == false && unitId.longValue()==0)) || (unit1Id.longValue() == 0) || (unit2Id.longValue() == 0)) {
							return;
						}
							// The unit rows are fetched by id through the price search service.
							// With updateUnit, unitId is left out because it is about to be
							// chosen.
							Map<String, Object> headerParam = new HashMap<String, Object>();
							if (updateUnit==false){
								headerParam.put("cond", " id = " + unitId + " or id = " + unit1Id + " or id = " + unit2Id);
							} else {
								headerParam.put("cond", " id = "  + unit1Id + " or id = " + unit2Id);
							}
							
							SqlTable price = ErpQueryUtil.getWsDataWithHeaderParam("erp/search/cond/price", headerParam);
							// The index is keyed by each unit row's id string. seek gives a
							// positive row number when found; a unit that is not found keeps ratio
							// 1.
							TableStaticIndexAdapter priceStaticIndex = new TableStaticIndexAdapter(price) {
									public String getIndexKey() {
										return src.getValueStr(srcRow, "id");
									}
								};
								
							priceStaticIndex.action();
							
							double ratioN1 = 1;
							double ratioD1 = 1;
							int curIndex1 = priceStaticIndex.seek(footer.getValueStr(rec, "unit1Id"));
							if (curIndex1 > 0) {
								ratioN1 = price.getInteger(curIndex1, "ratioN");
								ratioD1 = price.getInteger(curIndex1, "ratioD");									
							} 
							
							double ratioN2 = 1;
							double ratioD2 = 1;
							int curIndex2 = priceStaticIndex.seek(footer.getValueStr(rec, "unit2Id"));
							if (curIndex2 > 0) {
								ratioN2 = price.getInteger(curIndex2, "ratioN");
								ratioD2 = price.getInteger(curIndex2, "ratioD");									
							} 
							double ratioN = 1; // with updateUnit, unitId becomes the smaller of unit1/unit2
							double ratioD = 1;
							if (updateUnit) {
								if (ratioN2/ratioD2 < ratioN1/ratioD1) { // on equal ratio unit1 is kept
									ratioN = ratioN2;
									ratioD = ratioD2;
									footer.setValue(rec,  "unitId",  unit2Id);
								} else {
									ratioN = ratioN1;
									ratioD = ratioD1;							
									footer.setValue(rec, "unitId", unit1Id);
								}
								
							} else {		
								int curIndex = priceStaticIndex.seek(footer.getValueStr(rec, "unitId"));
								if (curIndex > 0) {
									ratioN = price.getInteger(curIndex, "ratioN");
									ratioD = price.getInteger(curIndex, "ratioD");									
								} 						
							}	
							// ratioN/ratioD converts one unit into base units. Example: unit1 a
							// box of 12 (12/1), unit2 a piece (1/1), qty1 = 2, qty2 = 3 gives 27
							// base units. With unitId = piece, qty is 27; with unitId = box, it is
							// 27 × 1/12 = 2.25.
							double ttlqty=footer.getDouble(rec, "qty1") *ratioN1/ratioD1 + footer.getDouble(rec, "qty2") *ratioN2/ratioD2;
							footer.setValue(rec, "qty", MathLib.round(ttlqty*ratioD/ratioN, calcHelper.getQtyDecimal()));
		
						}
				
				// The quantity only callers skip this so that price, amounts and packing are not
				// recalculated twice.
				if (!updateQtyOnly) {
					 cal_after_qty(footer, rec, true, reloadPrice);
				}
				
			}
			
			
		/**
		 * Applies one row of a product dialog's result to a footer row. Rows sourced from qc are
		 * skipped because their quantities come from pass and scrap figures.
		 */
		public void update_item_qty_unit(int tarIndex, SqlTable lookupResult, int rowIndex) {
			SqlTable footer = getMainFooter();
			if (!footer.getValueStr(tarIndex, "sourceType").equals("qc")) {
				if (isEnableBuyXGetY()) {
					String sourceType = footer.getValueStr(tarIndex, "sourceType");
					String moduleName = controller.getModule();
					// For example, in module sret a row with sourceType aso gets -1, so an outQty1
					// of 5 becomes qty1 = -5.
					int c_d = (MacUtil.isIn(sourceType,  new String[]{"sret", "pret"}) || ("aso".equals(sourceType) && "sret".equals(moduleName)) ||( "asi".equals(sourceType) && "pret".equals(moduleName)) || (MacUtil.isIn(controller.getModule(), new String[]{"siso", "pi"}) && sourceType.equals(moduleName)))?-1:1; // -1 for return sources
					footer.setValue(tarIndex, "qty1", c_d*lookupResult.getDouble(rowIndex, "outQty1"));
					footer.setValue(tarIndex, "qty2", c_d*lookupResult.getDouble(rowIndex, "outQty2"));	
					footer.setValue(tarIndex, "unit1Id", lookupResult.getValue(rowIndex, "unit1Id"));
					footer.setValue(tarIndex, "unit2Id", lookupResult.getValue(rowIndex, "unit2Id"));
					cal_after_qty(footer, tarIndex);					
				} else {
					footer.setValue(tarIndex, "qty1", footer.getValue(rowIndex, "qty"));
					footer.setValue(tarIndex, "qty2", 0D);
					footer.setValue(tarIndex, "unit1Id", footer.getValue(rowIndex, "unitId"));
					footer.setValue(tarIndex, "unit2Id", footer.getValue(rowIndex, "unitId"));
				}
			}
		
		}
		public void cal_after_qty(SqlTable footer, int rec) {
			cal_after_qty(footer, rec, true);
		}
		
		public void cal_after_qty(SqlTable footer, int rec, boolean needReCalcQcQty) {
			cal_after_qty(footer, rec, needReCalcQcQty, true);
		}
			/**
			 * The order matters: qty first, then QC parts, lot qty, the dual qty display, price
			 * reload, unit price, row amount and finally the invoice total. Packing and assembly
			 * qty come last because both read the final qty.
			 */
			public void cal_after_qty(SqlTable footer, int rec, boolean needReCalcQcQty, boolean reloadPrice) {
			
			// In these modules, qty is simply qty1 and the free part is not added to it.
			if (MacUtil.isIn(calcHelper.getModule(), new String[]{"uplist", "oldqu", "vqu"})){
				footer.setValue(rec, "qty", footer.getValue(rec, "qty1"));
			}
			String sourceType = footer.getValueStr(rec, "sourceType") ;
			// For qc sourced rows, qty1 and qty2 are rebuilt from their pass and scrap parts. The
			// recursion through cal_item_qty stops because, once set, the sums match and no
			// further change is made.
			if (needReCalcQcQty &&  "qc".equals(sourceType))
			{
				re_cal_qc_qty(footer, rec);								
			}			
			calcDelegate.calc_a_mainfooter_lotnoOutQty(rec);
			calcDelegate.refresh_dual_qty_field(footer, rec);
			  
			 // Prices are reloaded only for rows holding a product picked directly, not for rows
			 // copied from another document.
			 if (reloadPrice && footer.getLong(rec, "proId")!= 0 && "pro".equals(sourceType)){
				 reload_price_one_pro(false, footer, rec); 
			   } 
			
			// Called with unit1Id and unitId in the same positions as the new and the old unit on
			// the unit1Id cell path, after any price reload.
			calcDelegate.calc_up_byUnit(rec, footer.getLong(rec, "unit1Id"), footer.getLong(rec, "unitId"));
			calcDelegate.calc_a_mainfooter_up(rec); 
			calcHelper.calc_invamt();	
			
			// packing
			ProPackUtil.calc_ctn(rec, footer);
			
			// keep the assembly qty in sync with qty
			if(PapdUtil.enablePapd(controller.getBeId()) && PapdUtil.checkAutoAsbModule(controller.getBeId(), controller.getModule()))
			{
			     // Only the first registered listener of that class is used.
			     ViewListener[] listeners = controller.getViewListener("com.zaldator.erp.trdg.bean.view.listener.AutoAsbListener");
			     if(listeners != null)
			     {
			         AutoAsbListener autoAsbListener = (AutoAsbListener)listeners[0];
			         // asbQty is synced only when it differs from qty. The old value is stored
			         // first so the assembly listener can rescale its sub rows from it.
			         double oldAsbQty = footer.getValueNum(rec, "asbQty");
			         if(oldAsbQty != footer.getValueNum(rec, "qty"))
			         {
			             controller.setVariable("oldAsbQty", oldAsbQty);
			             footer.setValue(rec, "asbQty", footer.getValue(rec,"qty"));
			             if(autoAsbListener.hasSubFooterData())
			                 autoAsbListener.change_base_qty(rec);						             
			             
			         }
			     }
			     
			}
			
		}				
			/**
			 * Example: qty1 = 10, passQty1 = 6, scrapQty1 = 3 gives a sum of 9 ≠ 10, so passQty1
			 * becomes 7. If qty1 = 2 with scrapQty1 = 3, passQty1 becomes 0 and scrapQty1 becomes
			 * 2, and the scrap total follows.
			 */
			public void re_calc_qc1(SqlTable footer, int rec) { // realign passQty1/scrapQty1 when they no longer add up to qty1
				
			          
							double qty1 = footer.getDouble(rec, "qty1");
							double passQty1 = footer.getDouble(rec, "passQty1");
							double scrapQty1 = footer.getDouble(rec, "scrapQty1");
							// The rounded sum is compared with qty1 as stored; any difference,
							// however small, counts as a mismatch.
							if (MathLib.round(passQty1+scrapQty1,  calcHelper.getQtyDecimal()) != qty1) {
								if (qty1 > scrapQty1) {	
									footer.setValue(rec, "passQty1", MathLib.round(qty1-scrapQty1, calcHelper.getQtyDecimal()));							
									} else {
									    footer.setValue(rec, "passQty1", 0);
										footer.setValue(rec, "scrapQty1",  MathLib.round(qty1, calcHelper.getQtyDecimal()));										  
										re_cal_qc_scrapQty(footer, rec);										 	
										}
								re_cal_qc_passQty(footer, rec);
								}				
						
			}
			
			/**
			 * Same rule as re_calc_qc1 for the free part: scrap is kept while it fits, and pass
			 * absorbs the difference.
			 */
			public void re_calc_qc2(SqlTable footer, int rec) { // realign passQty2/scrapQty2 when they no longer add up to qty2
				
			          
							double qty2 = footer.getDouble(rec, "qty2");
							double passQty2 = footer.getDouble(rec, "passQty2");
							double scrapQty2 = footer.getDouble(rec, "scrapQty2");
							if (MathLib.round(passQty2+scrapQty2,  calcHelper.getQtyDecimal()) != qty2) {
								if (qty2 > scrapQty2) {	
									footer.setValue(rec, "passQty2", MathLib.round(qty2-scrapQty2, calcHelper.getQtyDecimal()));							
									} else {
									    footer.setValue(rec, "passQty2", 0);
										footer.setValue(rec, "scrapQty2",  MathLib.round(qty2, calcHelper.getQtyDecimal()));										  
										re_cal_qc_scrapQty(footer, rec);										 	
										}
								re_cal_qc_passQty(footer, rec);
								}				
						
			}
			
			/**
			 * Applies only when QC is on for this module; rebuilds both qty1 and qty2 from their
			 * pass and scrap parts.
			 */
			public void re_cal_qc_qty(SqlTable footer, int rec)
			 {
			 	if (isEnableQC())
			 	{
			 		 re_cal_qc_qty1(footer, rec, true);
				     re_cal_qc_qty2(footer, rec, true);
			 	}
			   
			 }
			 
			 /**
			  * Works in the opposite direction to re_calc_qc1: the parts win and qty1 is set to
			  * passQty1 + scrapQty1. cal_item_qty then recomputes qty and, in prorate mode, qty2.
			  */
			 public void re_cal_qc_qty1(SqlTable footer, int rec, boolean resetPass){
                if (isEnableQC())
                {
                    double  qty1=footer.getDouble(rec,"qty1");
                    double  passQty1=footer.getDouble(rec,"passQty1");
                    double  scrapQty1=footer.getDouble(rec,"scrapQty1");
                    if (MathLib.round(passQty1 + scrapQty1, calcHelper.getQtyDecimal()) != qty1) {
                        footer.setValue(rec, "qty1", MathLib.round(passQty1+scrapQty1, calcHelper.getQtyDecimal())); 
                        cal_item_qty(rec, isCalFreeQtyInProrate());
					}
                    
                }
			 }
			 
			 /**
			  * qty2 is taken from passQty2 + scrapQty2. cal_item_qty runs without recomputing
			  * qty2, so the value just set is kept.
			  */
			 public void re_cal_qc_qty2(SqlTable footer, int rec, boolean resetPass){
					if (isEnableQC())
					{				
					    double  qty2=footer.getDouble(rec,"qty2");
					    double  passQty2=footer.getDouble(rec,"passQty2");
					    double  scrapQty2=footer.getDouble(rec,"scrapQty2");
					    if (MathLib.round(passQty2 + scrapQty2, calcHelper.getQtyDecimal()) != qty2) {
						   footer.setValue(rec, "qty2",  MathLib.round(passQty2+scrapQty2,calcHelper.getQtyDecimal()));							
						   cal_item_qty(rec, false); 
						} 
					}
			 }
			/**
			 * Sets qty1 from its parts without a QC check or any follow-up calculation; the lookup
			 * assignment uses it before lot qty is recalculated.
			 */
			public void re_cal_qc_Qty1(SqlTable footer, int rec){
				
				footer.setValue(rec, "qty1",  MathLib.round(footer.getDouble(rec, "passQty1")+footer.getDouble(rec, "scrapQty1"), calcHelper.getQtyDecimal()));
				
			}
			
			public void re_cal_qc_Qty2(SqlTable footer, int rec){
				footer.setValue(rec, "qty2",  MathLib.round(footer.getDouble(rec, "passQty2")+footer.getDouble(rec, "scrapQty2"), calcHelper.getQtyDecimal()));
								
				
			}
			
			/**
			 * The passQty total is the sum of the 1 and 2 parts, rounded to the quantity decimals.
			 */
			public void re_cal_qc_passQty(SqlTable footer, int rec){
				footer.setValue(rec, "passQty",  MathLib.round(footer.getDouble(rec, "passQty1")+footer.getDouble(rec, "passQty2"),  calcHelper.getQtyDecimal()));
                
			}
			
			public void re_cal_qc_scrapQty(SqlTable footer, int rec){
				
				footer.setValue(rec, "scrapQty", MathLib.round(footer.getDouble(rec, "scrapQty1")+footer.getDouble(rec, "scrapQty2"), calcHelper.getQtyDecimal()));
                
			}
			// spread an increase of qty over qty1 and qty2
			public void re_cal_qty1(SqlTable footer, int rec)
			{
				// qty is the target. Only an increase over qty1 + qty2 is spread; a decrease or no
				// change leaves the row as it is.
				Long unitId = footer.getLong(rec, "unitId");
				Long unit1Id = footer.getLong(rec, "unit1Id");
				Long unit2Id = footer.getLong(rec, "unit2Id");
				// Example with equal units: qty = 23, qty1 = 10, qty2 = 2 gives 11 more. With
				// freeQtyPer 20, 11 × 20/120 ≈ 1.83 goes to qty2; without prorate, 11 × 2/12 ≈
				// 1.83 goes to qty2. Rounded to 2, this leaves qty2 = 4 and qty1 = 19.
				if ((((unitId.compareTo(unit1Id) == 0) && (unitId.compareTo(unit2Id) == 0)))) {
					double moreqty =footer.getDouble(rec, "qty")-footer.getDouble(rec, "qty1")-footer.getDouble(rec, "qty2");
					if (moreqty > 0)
					{
						double calqty2 = 0d;
						if (isCalFreeQtyInProrate())
							{
						    	 calqty2 = moreqty*footer.getDouble(rec, "freeQtyPer")/(footer.getDouble(rec, "freeQtyPer")+100);				 
						    }
						else if (footer.getDouble(rec, "qty1")+ footer.getDouble(rec, "qty2") > 0)
						 {
						    calqty2 = moreqty*footer.getDouble(rec, "qty2") / (footer.getDouble(rec, "qty1")+ footer.getDouble(rec, "qty2"));
						}
						
						if (isCalFreeQtyInProrate()) {
							if (isFreeQtyRound()) {
						         calqty2 = MathLib.roundCeil(calqty2, getFreeQtyDeci());	
					        } else {
						         calqty2 = MathLib.roundFloor(calqty2, getFreeQtyDeci());
								}
						} else {
							 calqty2 = MathLib.round(calqty2, getFreeQtyDeci());
							}
						 footer.setValue(rec, "qty2",  MathLib.round(footer.getDouble(rec, "qty2")+calqty2,  getFreeQtyDeci()));
						 footer.setValue(rec, "qty1",  MathLib.round(footer.getDouble(rec, "qty1")+moreqty-calqty2, calcHelper.getQtyDecimal()));
						
						}
				}  else {
					// A row with any unit missing cannot be converted, so nothing changes.
					if ((unitId.longValue() == 0) || (unit1Id.longValue() == 0) || (unit2Id.longValue() == 0)) return;
					Map<String, Object> headerParam = new HashMap<String, Object>();					
					headerParam.put("cond", " id = " + unitId + " or id = " + unit1Id + " or id = " + unit2Id);					
					SqlTable price = ErpQueryUtil.getWsDataWithHeaderParam("erp/search/cond/price", headerParam);					
					TableStaticIndexAdapter priceStaticIndex = new TableStaticIndexAdapter(price) {
								public String getIndexKey() {
									return src.getValueStr(srcRow, "id");
								}
							};
								
					priceStaticIndex.action();
					double ratioN1 = 1;
					double ratioD1 = 1;
					int curIndex1 = priceStaticIndex.seek(footer.getValueStr(rec, "unit1Id"));
					if (curIndex1 > 0) {
								ratioN1 = price.getInteger(curIndex1, "ratioN");
								ratioD1 = price.getInteger(curIndex1, "ratioD");									
							} 
							
					double ratioN2 = 1;
					double ratioD2 = 1;
					int curIndex2 = priceStaticIndex.seek(footer.getValueStr(rec, "unit2Id"));
					if (curIndex2 > 0) {
								ratioN2 = price.getInteger(curIndex2, "ratioN");
								ratioD2 = price.getInteger(curIndex2, "ratioD");									
							} 								
					double ratioN = 1;
					double ratioD = 1;
					int curIndex = priceStaticIndex.seek(footer.getValueStr(rec, "unitId"));
					if (curIndex > 0) {
								ratioN = price.getInteger(curIndex, "ratioN");
								ratioD = price.getInteger(curIndex, "ratioD");									
							} 
							
					// Everything is in base units here. Example: a box holds 12 pieces, unitId and
					// unit1 are boxes, unit2 is pieces, qty = 3, qty1 = 2, qty2 = 4: 36 − 24 − 4 =
					// 8 more. qty2 gets round(8 × 4/6) = 5, so qty2 = 9, and qty1 gets 3/12 more,
					// so qty1 = 2.25.
					double moreqty = footer.getDouble(rec, "qty") * ratioN/ratioD -footer.getDouble(rec, "qty1")*ratioN1/ratioD1-footer.getDouble(rec, "qty2")*ratioN2/ratioD2;
					if (moreqty > 0)
					{
						double calqty2 = 0d;
						if (footer.getDouble(rec, "qty1")+ footer.getDouble(rec, "qty2") > 0)
						{
						    	// The weights are qty1 and qty2 as stored, each in its own unit,
						    	// not their base unit values.
						    	calqty2 = moreqty*footer.getDouble(rec, "qty2")/ (footer.getDouble(rec, "qty1")+ footer.getDouble(rec, "qty2"));
						 }
						
						calqty2 = MathLib.round(calqty2, getFreeQtyDeci());							
						footer.setValue(rec, "qty2",  MathLib.round(footer.getDouble(rec, "qty2")+calqty2*ratioD2/ratioN2,  calcHelper.getQtyDecimal()));
						footer.setValue(rec, "qty1",  MathLib.round(footer.getDouble(rec, "qty1")+(moreqty - calqty2)*ratioD1/ratioN1, calcHelper.getQtyDecimal()));
						
						}
				}
				
				
			}	
			
			/**
			 * Applies the re_cal_qty1 split to passQty: an increase of passQty over passQty1 +
			 * passQty2 is shared out, and then qty1 and qty2 are rebuilt from their parts.
			 */
			public void re_cal_passQty1(SqlTable footer, int rec)
			{
				Long unitId = footer.getLong(rec, "unitId");
				Long unit1Id = footer.getLong(rec, "unit1Id");
				Long unit2Id = footer.getLong(rec, "unit2Id");
				if ((((unitId.compareTo(unit1Id) == 0) && (unitId.compareTo(unit2Id) == 0)))) {
					double moreqty =footer.getDouble(rec, "passQty") - footer.getDouble(rec, "passQty1")-footer.getDouble(rec, "passQty2");
					if (moreqty > 0)
					{
						double calpassqty2 = 0d;
						if (isCalFreeQtyInProrate())
							{
							calpassqty2 = moreqty* footer.getDouble(rec, "freeQtyPer")/(footer.getDouble(rec, "freeQtyPer")+100);				 
								}
							else if (footer.getDouble(rec, "passQty1")+ footer.getDouble(rec, "passQty2") > 0)
								{
								calpassqty2 = moreqty*footer.getDouble(rec, "passQty2")/ (footer.getDouble(rec, "passQty1")+ footer.getDouble(rec, "passQty2"));
								}
						
						if (isCalFreeQtyInProrate()) {
							if (isFreeQtyRound()) {
								calpassqty2 = MathLib.roundCeil(calpassqty2, getFreeQtyDeci());	
									} else {
										calpassqty2 = MathLib.roundFloor(calpassqty2, getFreeQtyDeci());
										}
							} else {
								calpassqty2 = MathLib.round(calpassqty2, getFreeQtyDeci());
								}
					      footer.setValue(rec, "passQty2",  MathLib.round(footer.getDouble(rec, "passQty2")+calpassqty2, getFreeQtyDeci()));
					      footer.setValue(rec, "passQty1",  MathLib.round(footer.getDouble(rec, "passQty1")+moreqty-calpassqty2, calcHelper.getQtyDecimal()));
					      // These push the new pass parts into qty1 and qty2, and through
					      // cal_item_qty into qty.
					      re_cal_qc_qty1(footer, rec, false);
					      re_cal_qc_qty2(footer, rec, false);
						}
				}  else {
					if ((unitId.longValue() == 0) || (unit1Id.longValue() == 0) || (unit2Id.longValue() == 0)) return;
					Map<String, Object> headerParam = new HashMap<String, Object>();					
					headerParam.put("cond", " id = " + unitId + " or id = " + unit1Id + " or id = " + unit2Id);					
					SqlTable price = ErpQueryUtil.getWsDataWithHeaderParam("erp/search/cond/price", headerParam);
					TableStaticIndexAdapter priceStaticIndex = new TableStaticIndexAdapter(price) {
								public String getIndexKey() {
									return src.getValueStr(srcRow, "id");
								}
							};
								
					priceStaticIndex.action();
					double ratioN1 = 1;
					double ratioD1 = 1;
					int curIndex1 = priceStaticIndex.seek(footer.getValueStr(rec, "unit1Id"));
					if (curIndex1 > 0) {
								ratioN1 = price.getInteger(curIndex1, "ratioN");
								ratioD1 = price.getInteger(curIndex1, "ratioD");									
							} 
							
					double ratioN2 = 1;
					double ratioD2 = 1;
					int curIndex2 = priceStaticIndex.seek(footer.getValueStr(rec, "unit2Id"));
					if (curIndex2 > 0) {
								ratioN2 = price.getInteger(curIndex2, "ratioN");
								ratioD2 = price.getInteger(curIndex2, "ratioD");									
							} 								
					double ratioN = 1;
					double ratioD = 1;
					int curIndex = priceStaticIndex.seek(footer.getValueStr(rec, "unitId"));
					if (curIndex > 0) {
								ratioN = price.getInteger(curIndex, "ratioN");
								ratioD = price.getInteger(curIndex, "ratioD");									
							} 
							
					double moreqty = footer.getDouble(rec, "passQty") * ratioN/ratioD -footer.getDouble(rec, "passQty1")*ratioN1/ratioD1-footer.getDouble(rec, "passQty2")*ratioN2/ratioD2;
					if (moreqty > 0)
					{
						double calpassqty2 = 0d;
						if ( footer.getDouble(rec, "passQty1")+ footer.getDouble(rec, "passQty2") > 0)
								   {
								      calpassqty2 = moreqty*footer.getDouble(rec, "passQty2")/ (footer.getDouble(rec, "passQty1")+ footer.getDouble(rec, "passQty2"));
								   }
						
						   calpassqty2 = MathLib.round(calpassqty2, getFreeQtyDeci());							
						   footer.setValue(rec, "passQty2",  MathLib.round(footer.getDouble(rec, "passQty2")+calpassqty2*ratioD2/ratioN2,  calcHelper.getQtyDecimal()));
						   footer.setValue(rec, "passQty1",  MathLib.round(footer.getDouble(rec, "passQty1")+(moreqty - calpassqty2)*ratioD1/ratioN1, calcHelper.getQtyDecimal()));
						   re_cal_qc_qty1(footer, rec, false);
						   re_cal_qc_qty2(footer, rec, false);
					}
				}
				
				
			}	
			
			public boolean isEnableQC(){
			 	// QC needs both the business-level switch and one of these four modules; elsewhere
			 	// all pass and scrap logic is skipped.
			 	boolean enable = TradeUtil.isQCEnabled(controller.getBeId());
		        if(enable) enable = MacUtil.isIn(controller.getModule(), new String[]{"dn", "an", "siso", "pi"});		        
		        return enable;
		    }
			public boolean isEnableBuyXGetY() {
				// A plugin setting read per business entity on each call, not cached here.
				return  MacUtil.isBePluginSettingEnabled(controller.getBeId(), "enableBuyXGetY");
			}
			
		    public boolean isCalFreeQtyInProrate() {
				// Prorate mode counts only when the main feature is on as well.
				return isEnableBuyXGetY() && MacUtil.isBePluginSettingEnabled(controller.getBeId(), "calFreeQtyInProrate");
					}
		    /**
		     * Defaults to 0 decimals when there is no global setting or no freeQtyDeci field. The
		     * result is capped at the quantity decimals, so a setting of 4 with 2 quantity
		     * decimals gives 2.
		     */
		    public int getFreeQtyDeci() {
				int freeQtyDeci = 0;
				SqlTable beFile = MacUtil.getBeGlobalSetting(controller.getBeId());
				if (beFile != null) {
					if (beFile.isFieldExist("freeQtyDeci")) {
					    freeQtyDeci = beFile.getInteger(1, "freeQtyDeci");
		
						}
					if (freeQtyDeci > calcHelper.getQtyDecimal()) {
					    freeQtyDeci = calcHelper.getQtyDecimal();
						}
					}
				return freeQtyDeci;
					}
			
		    public boolean isFreeQtyRound() {
				return MacUtil.isBePluginSettingEnabled(controller.getBeId(), "freeQtyRound"); 
		    }	
		    
		    // re-fetch the free qty of a row from the price list
		    public boolean cal_uplist_qty2(SqlTable footer, int rowIndex, String upOrigin)
		    {
		    	// Returns true only when a free qty row came back and qty2 was written from it.
		    	boolean updated = false;
		    	if (MacUtil.isIn(upOrigin, new String[]{"UPLIST", "OLDQU", "VQU"})) {
	    		long beId = controller.getBeId();
				long refId=0l;
				// The partner passed to the free qty search is asnRefId in aso and asi, venId for
				// VQU, and cusId otherwise.
				if (MacUtil.isIn(controller.getModule(), new String[]{"aso", "asi"})) {
					refId = getMainData().getLong(1, "asnRefId");
				} else {
				    if (upOrigin.equals("VQU")) {
						refId = getMainData().getLong(1, "venId");
						} else {
						refId = getMainData().getLong(1, "cusId");
						}
					
				}
				// The header's tDate must hold a Date object for this cast.
				String tDate =DateLib.dateToString((Date) getMainData().getValue(1, "tDate"));
				long virDeptId = getMainData().getLong(1, "virDeptId");
				// Only this one row is sent. Its qty1 and unit1Id go out under the names qty and
				// unitId, so the free qty is looked up from the ordered part.
				SqlTable proTable = footer.genEmptyTable();
				SqlTableLib.copyRow(rowIndex, footer, proTable);
														
				String xmlStr = MacXMLUtil.buildXmlString(proTable, new String[]{"proId", "unit1Id", "qty1"}, new String[]{"proId", "unitId", "qty"});
				SqlTable freeTable = getFreeQty(beId, refId, xmlStr, tDate, virDeptId, upOrigin);
				if (freeTable != null && freeTable.size() > 0 ) {
					// In prorate mode, the first returned row supplies a percent, and qty2 is
					// computed from qty1 as on the other paths.
					if (isCalFreeQtyInProrate()) {	
							double freeQtyPer = freeTable.getDouble(1, "freeQtyPer");
							footer.setValue(rowIndex, "freeQtyPer", freeQtyPer); 
							double calQty2 = footer.getDouble(rowIndex, "qty1")*freeQtyPer/100;
							if (isFreeQtyRound()) {
								footer.setValue(rowIndex, "qty2", MathLib.roundCeil(calQty2, getFreeQtyDeci()));
										} else {
									footer.setValue(rowIndex,  "qty2", MathLib.roundFloor(calQty2, getFreeQtyDeci()));
										}											
										} else {
										// Otherwise qty2 is the free qty times the number of times
										// it applies. For example, 1 free per set applied 3 times
										// gives 3, and unit2Id takes the returned unit.
										double freeQty2 = freeTable.getDouble(1, "qty2");				
										freeQty2 = freeQty2*freeTable.getValueNum(1, "times");
										if (isFreeQtyRound()) {
											footer.setValue(rowIndex, "qty2", MathLib.roundCeil(freeQty2, getFreeQtyDeci()));
										} else {
											footer.setValue(rowIndex, "qty2", MathLib.roundFloor(freeQty2, getFreeQtyDeci()));
										}											
											footer.setValue(rowIndex, "unit2Id", freeTable.getValue(1, "unit2Id"));
										
								
										}
					    updated = true;
					    }
				}
		    	return updated;
		    	
		    }
		    
		    
		    
		    /**
		     * Runs after a row's unit price has been assigned from a price list. It fetches the
		     * free qty again for matching module and upOrigin pairs: UPLIST or OLDQU for the first
		     * group, VQU for the second.
		     */
		    @Override
		    public void after_mainfooter_up(IMacCalculateHelper calcHelper, int rowIndex, SqlTable srcTable, boolean fromUc, SqlTable tarTable) {
		       if (!isEnableBuyXGetY()) {
		    	   return;
		       }
		        if(tarTable != null && tarTable.size() > 0)
		        {
		            if(tarTable.isFieldExist("upOrigin"))
		            {
		                String upOrigin = tarTable.getValueStr(1, "upOrigin");
		
		                // Skipped while a qty2 or unit2Id edit is in progress, so a value the user
		                // just typed is not replaced.
		                if (!ConvertLib.toBoolean(controller.getVariable("qty2Changed")))
		                {
			                	boolean status = false;
								if (MacUtil.isIn(controller.getModule(), new String[] {"aso", "oldso", "dn", "siso", "sret"}))
								{
									if (MacUtil.isIn(upOrigin, new String[] {"UPLIST", "OLDQU"}))
									{
										status = cal_uplist_qty2(calcHelper.getMainFooter(), rowIndex, upOrigin);
										
									} 
								}
								
								else if (MacUtil.isIn(controller.getModule(), new String[] {"asi", "po","an", "pi", "pret"}))
								{
									if (MacUtil.isIn(upOrigin, new String[] {"VQU"}))
									{
										status = cal_uplist_qty2(calcHelper.getMainFooter(), rowIndex, upOrigin);
										
									}
								}
								
			                	if (status)
			            	    {
			                		// qty2 was re-calculated, realign the QC qty
			                		if (MacUtil.isIn(controller.getModule(), new String[] {"dn", "siso", "an", "pi"}) && isEnableQC())
			                    		{
			                    		re_calc_qc2(calcHelper.getMainFooter(), rowIndex);
			                    		}
			            	        // Quantity only: qty is rebuilt from the new qty2 without
			            	        // running the price chain in cal_after_qty again from inside
			            	        // this price hook.
			            	        cal_item_qty(rowIndex, false, false, true, true);   
			                		
			            	    }
		                		
		                }
		                
		            }
		        }
		    }
		    
		    public void reload_price_one_pro(boolean reload, SqlTable footer, int rowIndex)
		    {
		    	// Sales editors price from the customer side, and all other editors from the
		    	// vendor side.
		    	if(TradeUtil.isSalesEditor(controller.getModule(), controller.getBeId()))
		            reload_price_one_pro_sales(reload, footer, rowIndex);
		        else
		            reload_price_one_pro_purchase(reload, footer, rowIndex);
		    }

		    public  void reload_price_one_pro_sales(boolean reload, SqlTable footer, int rowIndex)
		    {
		        String upOrigin,descOrigin;
		        upOrigin   = controller.getVariable("upOrigin").toString();
		        descOrigin = controller.getVariable("descOrigin").toString();
		        // A price is loaded for a product row when forced, or when upOrigin is not PRO. A
		        // description is loaded when forced, or when descOrigin is neither PRO nor CUSREF.
		        boolean loadUp = (footer.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || !upOrigin.equals("PRO")));
		
		        boolean loadDesc = (footer.getValueStr(rowIndex, "sourceType").equals("pro") && (reload ||(!descOrigin.equals("PRO") && !descOrigin.equals("CUSREF"))));
		
		        if(loadUp || loadDesc)
		        {
		            long partnerId;
		            // The partner is the customer when the header has cusId, otherwise asnRefId.
		            if(getMainData().isFieldExist("cusId"))
		                partnerId = getMainData().getLong(1, "cusId");
		            else if(getMainData().isFieldExist("asnRefId"))
		                partnerId =getMainData().getLong(1, "asnRefId");
		            else
		                partnerId = getMainData().getLong(1, "cusId");
		
		            SqlTable priceList = MacPriceUtil.multi_get_price(Long.valueOf(partnerId), MacPriceUtil.buildFooterTable(footer, rowIndex, new String[0]), upOrigin, descOrigin);
		            if(priceList != null)
		            {
		            	// A header rate of zero skips the unit price. Descriptions and packing are
		            	// still handled below.
		            	double rate = getMainData().getDouble(1, "rate");
		                if(rate != 0.0D) {
		                	 if(loadUp) {
		                	 calcDelegate.efe_mainfooter_up(true, false, rowIndex, priceList, false);
		                	 calcDelegate.calc_a_mainfooter_up(rowIndex);		                	 
		                 }
		                }
		               
		                if(loadDesc) {
                		 calcDelegate.efe_mainfooter_desc(rowIndex, priceList);
                		 
                		} else if (priceList.size() > 0) {
                		    // When no description is loaded, packing is still taken from the first
                		    // price row.
                		    ProPackUtil.assignPropack(footer, rowIndex, priceList,1, calcHelper);
                		}
		               
		            }
		            // Packing is cleared when no price row exists, so the row does not keep
		            // another product's packing.
		            if(priceList == null || priceList.size() == 0) TradeBeanUtil.clearProPack(footer, rowIndex);
		        }
		    }
		    public void reload_price_one_pro_purchase(boolean reload, SqlTable footer, int rowIndex)
		    {
		        String upOrigin,descOrigin;
		        upOrigin   = controller.getVariable("upOrigin").toString();
		        descOrigin = controller.getVariable("descOrigin").toString();
		        // The purchase side has no separate description flag; one flag controls loading
		        // the whole price.
		        boolean flag = (footer.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || !upOrigin.equals("PRO")));
		
		        if(flag)
		        {
		            long partnerId;
		            if(getMainData().isFieldExist("venId"))
		                partnerId = getMainData().getLong(1, "venId");
		            else if(getMainData().isFieldExist("asnRefId"))
		                partnerId = getMainData().getLong(1, "asnRefId");
		            else
		                partnerId = getMainData().getLong(1, "venId");
		
		            SqlTable priceList = MacPriceUtil.multi_get_price(Long.valueOf(partnerId), MacPriceUtil.buildFooterTable(footer, rowIndex, new String[0]), upOrigin, descOrigin );
		            // A nonzero rate and a price list apply the unit price and its quantity based
		            // variant. Otherwise only packing is taken from the list, or cleared when the
		            // list is empty.
		            if(getMainData().getDouble(1, "rate") != 0D && priceList != null)
		            {
		                calcDelegate.efe_mainfooter_up(true,true, rowIndex, priceList, true);
		                calcDelegate.efe_update_qup(rowIndex, footer, true);
		                calcDelegate.calc_a_mainfooter_up(rowIndex);
		            } else if (priceList != null && priceList.size() != 0){ 
	                    ProPackUtil.assignPropack(footer, rowIndex, priceList, 1, calcHelper);
	                } else {
		                TradeBeanUtil.clearProPack(footer, rowIndex);
		            }
		        }
		    }

		/**
		 * Returns null when the sales service cannot be reached; cal_uplist_qty2 then treats the
		 * row as having no free qty.
		 */
		public static SqlTable getFreeQty(long beId, long refId, String proInfo, String tDate, long virDeptId, String freeType)
	    {
	        SalesLocal salesEJB = TrdgEJBLib.getSalesEJB();
	        if(salesEJB != null)
	            return salesEJB.getFreeQty(beId, refId, proInfo, tDate, virDeptId, freeType);
	        else
	            return null;
	    }
		
		
				
			/**
			 * An inner class, so it can reach the outer listener's controller, helper and
			 * settings. It is registered on the footer table model in controllerInitialized.
			 */
			class BuyXGetYActionListener implements  TableActionListener,Serializable {
				private static final long serialVersionUID = 1L;
			@Override
			public void assignedLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
				// Lookups on other tables are ignored; the dual units come from the lookup when it
				// has them, else they copy unitId.
				// A line's own cell picked or typed in the grid (its tax code, location, unit, lot) is no
				// product or source: the line keeps its quantities and units.
				EditTable grid = (EditTable) WebUtil.findComponent("mainFooter");
				// The lookup is the grid's own cell lookup, detected by object identity, and it
				// was not on proId or sourceId.
				if (grid != null && grid.getLookupResult() == lookupResult && !MacUtil.isIn(grid.getCellColumnName(), "proId", "sourceId")) {
					return;
				}
				if(tableName.equals(getFTName())) {
					// Both units come from the lookup when it carries them. Otherwise both copy a
					// non-zero unitId, and with no unitId the units stay as they were.
					if (lookupResult.isFieldExist("unit1Id") && lookupResult.isFieldExist("unit2Id"))	{	
						  getMainFooter().setValue(tarIndex, "unit1Id", lookupResult.getValue(rowIndex, "unit1Id"));	
						  getMainFooter().setValue(tarIndex, "unit2Id", lookupResult.getValue(rowIndex, "unit2Id"));
						  
					}  else {
						 if (getMainFooter().getLong(tarIndex, "unitId")!= 0l){
							getMainFooter().setValue(tarIndex, "unit1Id", getMainFooter().getValue(tarIndex, "unitId"));
							getMainFooter().setValue(tarIndex, "unit2Id", getMainFooter().getValue(tarIndex, "unitId")); 

						 }							 
					}
					
					// A lookup carrying outQty1 is an outstanding source line. Its quantities are
					// copied with the return sign, and with QC all of it counts as passed.
					if (isEnableBuyXGetY() && lookupResult.isFieldExist("outQty1"))
					{							
					  String sourceType = getMainFooter().getValueStr(tarIndex, "sourceType");
					  String moduleName = controller.getModule();
					  int c_d = (MacUtil.isIn(sourceType,  new String[]{"sret", "pret"}) || ("aso".equals(sourceType) && "sret".equals(moduleName)) ||( "asi".equals(sourceType) && "pret".equals(moduleName)) || (MacUtil.isIn(controller.getModule(), new String[]{"siso", "pi"}) && sourceType.equals(moduleName)))?-1:1; // -1 for return sources
					  getMainFooter().setValue(tarIndex, "qty1", c_d*lookupResult.getDouble(rowIndex, "outQty1"));
					  getMainFooter().setValue(tarIndex, "qty2", c_d*lookupResult.getDouble(rowIndex, "outQty2"));
					  if(isEnableQC())
                	    {
                	     getMainFooter().setValue(tarIndex, "passQty", getMainFooter().getValue(tarIndex, "qty"));
                	     getMainFooter().setValue(tarIndex, "passQty1", getMainFooter().getValue(tarIndex, "qty1"));
                	     getMainFooter().setValue(tarIndex, "passQty2", getMainFooter().getValue(tarIndex, "qty2"));
                	     getMainFooter().setValue(tarIndex, "scrapQty", 0);
                	     getMainFooter().setValue(tarIndex, "scrapQty1", 0);
                    	 getMainFooter().setValue(tarIndex, "scrapQty2", 0);
                	     
                	    }
				    } else if(isEnableQC() && getMainFooter().getValueStr(tarIndex, "sourceType").equals("qc"))
            		  {
						// For a qc source, the base unit outPass and outScrap are turned into row
						// units by ratioD1/ratioN1, with zero ratios read as 1. Example: 24 passed
						// at 12/1 gives passQty 2.
						double outPassQty = lookupResult.getDouble(rowIndex, "outPassQty");
						double outScrapQty = lookupResult.getDouble(rowIndex, "outScrapQty");
						int ratioD1=lookupResult.getInteger(rowIndex, "ratioD1");
						int ratioN1=lookupResult.getInteger(rowIndex, "ratioN1");
						if (ratioD1 == 0){
							ratioD1 = 1;
						}
						
						if (ratioN1 == 0) {
							ratioN1 = 1;
						}
						
						getMainFooter().setValue(tarIndex, "passQty", MathLib.round(outPassQty* ratioD1/ratioN1, calcHelper.getQtyDecimal())); 
						getMainFooter().setValue(tarIndex, "scrapQty", MathLib.round(outScrapQty* ratioD1/ratioN1, calcHelper.getQtyDecimal()));
						
						
						if (isEnableBuyXGetY()) 
						{
							double basicOutQty2 =  lookupResult.getDouble(rowIndex, "basicOutQty2");
							double sourceQty2 =  lookupResult.getDouble(rowIndex, "sourceQty2");
							int ratioD2=lookupResult.getInteger(rowIndex, "ratioD2");
							int ratioN2=lookupResult.getInteger(rowIndex, "ratioN2");
							
							// sourceQty2 is the free amount still available; when basicOutQty2
							// keeps it non-negative, it is added on.
							if((sourceQty2 > 0) && (MathLib.round(sourceQty2+basicOutQty2, calcHelper.getQtyDecimal()) >= 0)){
									sourceQty2 = MathLib.round(sourceQty2+basicOutQty2, calcHelper.getQtyDecimal());
									}
							
							if (sourceQty2 > 0)
							{
								
								// Scrap comes out of the free part first. Example at ratio 1:
								// sourceQty2 = 4 and outScrap = 3 give scrapQty2 = 3, leave 1 free
								// and 0 scrap. An outPass of 5 then gives passQty2 = 1 and
								// passQty1 = 4.
								if((MathLib.round(sourceQty2-outScrapQty, calcHelper.getQtyDecimal()) >= 0)){										 
									//scrap qty2
									getMainFooter().setValue(tarIndex, "scrapQty2", MathLib.round(outScrapQty*ratioD2/ratioN2, calcHelper.getQtyDecimal()));
									sourceQty2 = MathLib.round(sourceQty2-outScrapQty, calcHelper.getQtyDecimal());
									outScrapQty = 0d;
								    }else {	
									getMainFooter().setValue(tarIndex, "scrapQty2", MathLib.round(sourceQty2*ratioD2/ratioN2, calcHelper.getQtyDecimal()));
									outScrapQty = MathLib.round(outScrapQty-sourceQty2, calcHelper.getQtyDecimal());
									sourceQty2 = 0d;
									 }
							}
							if (outScrapQty >	0) {
									getMainFooter().setValue(tarIndex, "scrapQty1", MathLib.round(outScrapQty*ratioD1/ratioN1,  calcHelper.getQtyDecimal()));										
									getMainFooter().setValue(tarIndex, "passQty1", MathLib.round(outPassQty*ratioD1/ratioN1,  calcHelper.getQtyDecimal()));										
								} else if (sourceQty2 > 0) {
									if (MathLib.round(sourceQty2-outPassQty, calcHelper.getQtyDecimal()) >= 0) {
										getMainFooter().setValue(tarIndex, "passQty2", MathLib.round(outPassQty*ratioD2/ratioN2,  calcHelper.getQtyDecimal()));	
										
									}else {
										getMainFooter().setValue(tarIndex, "passQty2", MathLib.round(sourceQty2*ratioD2/ratioN2,  calcHelper.getQtyDecimal()));
										getMainFooter().setValue(tarIndex, "passQty1", MathLib.round((outPassQty-sourceQty2)*ratioD1/ratioN1,  calcHelper.getQtyDecimal()));
						            
									}
																		
								} else	if (outPassQty > 0) {
								
									getMainFooter().setValue(tarIndex, "passQty1", MathLib.round(outPassQty*ratioD1/ratioN1,  calcHelper.getQtyDecimal()));
								}							
						 // qty1 and qty2 are rebuilt from the parts without cascading; lot qty is
						 // the only follow-up, at the end.
						 re_cal_qc_Qty1(getMainFooter(), tarIndex);	//== update qty 1
						 re_cal_qc_Qty2(getMainFooter(), tarIndex);
						} else{
							// With the feature off, the qc line's quantity is a single part:
							// passed plus scrapped.
							getMainFooter().setValue(tarIndex, "qty1", MathLib.round(getMainFooter().getDouble(tarIndex, "passQty")+getMainFooter().getDouble(tarIndex, "scrapQty"), calcHelper.getQtyDecimal()));
						    getMainFooter().setValue(tarIndex, "qty2", 0.0D);
						}
						
            		  } else if (isEnableBuyXGetY() &&controller.getModule().equals("sret") && lookupResult.isFieldExist("outPassQty"))
            		  {					
						    double outPassQty = lookupResult.getDouble(rowIndex, "outPassQty");
							double outScrapQty = lookupResult.getDouble(rowIndex, "outScrapQty");
							double basicOutQty2 =  lookupResult.getDouble(rowIndex, "basicOutQty2");
							double sourceQty2 =  lookupResult.getDouble(rowIndex, "sourceQty2");
							int ratioD1=lookupResult.getInteger(rowIndex, "ratioD1");
							int ratioN1=lookupResult.getInteger(rowIndex, "ratioN1");
							int ratioD2=lookupResult.getInteger(rowIndex, "ratioD2");
							int ratioN2=lookupResult.getInteger(rowIndex, "ratioN2");
							
							// In sret, the available free amount is reduced by basicOutQty2 when
							// it stays non-negative. While that amount covers outScrapQty, qty2
							// takes outScrapQty and qty1 takes outPassQty. Otherwise qty2 takes
							// the available amount and qty1 the rest.
							if((sourceQty2 > 0) && (MathLib.round(sourceQty2 - basicOutQty2, calcHelper.getQtyDecimal()) >= 0)){
									sourceQty2 = MathLib.round(sourceQty2 - basicOutQty2, calcHelper.getQtyDecimal());
									}
							
							if (sourceQty2 > 0)
							{
							
								if((MathLib.round(sourceQty2 - outScrapQty, calcHelper.getQtyDecimal()) >= 0))
								{																				
									getMainFooter().setValue(tarIndex, "qty2", MathLib.round(outScrapQty*ratioD2/ratioN2, calcHelper.getQtyDecimal()));	
									getMainFooter().setValue(tarIndex, "qty1", MathLib.round(outPassQty*ratioD1/ratioN1, calcHelper.getQtyDecimal()));
									
								} else {	
									getMainFooter().setValue(tarIndex, "qty2", MathLib.round(sourceQty2*ratioD2/ratioN2, calcHelper.getQtyDecimal()));
									getMainFooter().setValue(tarIndex, "qty1", MathLib.round((outPassQty+outScrapQty-sourceQty2)*ratioD1/ratioN1, calcHelper.getQtyDecimal()));
								}
							} else {
					        	getMainFooter().setValue(tarIndex, "qty1", MathLib.round((outPassQty+outScrapQty)*ratioD1/ratioN1, calcHelper.getQtyDecimal()));	
						    }
							
						} else{
							// Any other lookup collapses onto the single quantity: qty1 mirrors
							// qty, qty2 is zero, and with QC everything passes.
							getMainFooter().setValue(tarIndex, "qty1", getMainFooter().getValue(tarIndex, "qty"));
						    getMainFooter().setValue(tarIndex, "qty2", 0.0D);
						    if (isEnableQC()) {
								getMainFooter().setValue(tarIndex, "passQty", getMainFooter().getValue(tarIndex, "qty"));
                    	        getMainFooter().setValue(tarIndex, "passQty1", getMainFooter().getValue(tarIndex, "qty"));
							
                    	        getMainFooter().setValue(tarIndex, "passQty2", 0);
								getMainFooter().setValue(tarIndex, "scrapQty", 0); 
								getMainFooter().setValue(tarIndex, "scrapQty1", 0);
								getMainFooter().setValue(tarIndex, "scrapQty2", 0);
							}
						}
					
					
					// Recalculated last because it reads the quantities just set.
					calcDelegate.calc_a_mainfooter_lotnoOutQty(tarIndex);
				}
			}
		
		@Override
		public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
			// qty and unitId are derived from the dual fields while the feature is on, so they are
			// locked.
			if (MacUtil.isIn(columnName, new String[] {"qty", "unitId"})) {				
				return !isEnableBuyXGetY();
			}
			// In prorate mode the free qty and its unit follow qty1, so they are locked.
			if (MacUtil.isIn(columnName, new String[] {"qty2", "unit2Id"})) {				
				return !isCalFreeQtyInProrate();
			}
			if (MacUtil.isIn(columnName, new String[] {"passQty", "scrapQty"})) {
				// Totals can be typed only on qc rows with the feature off; with it on, the 1 and
				// 2 parts are typed instead.
				return isEnableQC() && !isEnableBuyXGetY() && getMainFooter().getValueStr(rowIndex, "sourceType").equals("qc");
			}
			
			if (MacUtil.isIn(columnName, new String[] {"passQty1", "scrapQty1","passQty2", "scrapQty2"})) {
				return isEnableQC() && isEnableBuyXGetY() && getMainFooter().getValueStr(rowIndex, "sourceType").equals("qc");
			}
			if (columnName.equals("loadOutQty")) {				
				return !getMainFooter().getValueStr(rowIndex, "sourceType").equals("qc");
			}
			
			// Columns not listed stay editable.
			return true;
		}
		
		@Override
		public boolean isCellVisible(String tableName, String columnName) {
			// The dual columns are hidden when the feature is off, and the split QC columns also
			// need QC.
			if (MacUtil.isIn(columnName, new String[]{"qty1", "qty2", "unit1Id", "unit2Id"})) {
				return isEnableBuyXGetY();
			}
			if (MacUtil.isIn(columnName, new String[]{"passQty1", "scrapQty1", "passQty2", "scrapQty2"})) {
				return isEnableBuyXGetY() && isEnableQC();
			}  
			if (MacUtil.isIn(columnName, new String[] {"passQty", "scrapQty"}))
			{
				return isEnableQC();	
			}
			if ("freeQtyPer".equals(columnName)) {				
				return isCalFreeQtyInProrate();
			}			
			return true;
		}
		
		
		@Override
		public void afterAction(TableAction action) {
			EditTable table = action.getEditTable();
			// New rows take the header's free percent. A paste recalculates qty2 for the pasted
			// rows, starting at the first row in the partial update list.
			if (TableAction.ActionType.addRow.equals(action.getActionType()) ||
					TableAction.ActionType.addBeforeRow.equals(action.getActionType())) {
				footerDefault(table.getTableName(), table.getNewIndex());
			} else if (TableAction.ActionType.copyExcel.equals(action.getActionType())) {
				if(table.getPartialUpdateList().size()>0) {
					afterCopyExcel(table.getTableName(), table.getModel().getRowIndex(table.getPartialUpdateList().get(0)),
						JSON.parseObject(ConvertLib.toString(action.getRequestMap().get("extParams"))));
				}
			}
		}
		
		public void footerDefault(String tableName, int rowIndex) {
			// Copies the header's freeQtyPer so a new row starts from the document's percent.
			if (tableName.equals(getFTName()) && getMainFooter() != null){
				getMainFooter().setValue(rowIndex, "freeQtyPer", getMainData().getDouble(1, "freeQtyPer"));
			}
		}
		
		public void afterCopyExcel(String tableName, int rowIndex, JSONObject extParams) {
			// Works only for the main footer and only when the paste parameters carry both lists.
			if(tableName.equals(getFTName()) && extParams.containsKey("fieldList") && extParams.containsKey("dataList")) {
				List<String> fieldList = JSON.parseArray(extParams.getString("fieldList"), String.class);
				List<String> dataList = JSON.parseArray(extParams.getString("dataList"), String.class);
					// qty2 is recalculated only when products were pasted without a qty2 column,
					// so a pasted qty2 is kept. The pasted rows are taken as consecutive from
					// rowIndex, one per entry in dataList.
					if(fieldList.contains("proId") && !fieldList.contains("qty2")) {
						for(int rec=0; rec<dataList.size(); rec++) {
							 cal_item_qty(rowIndex+rec, true);
						}
					}
			}
		}
	}
			
}
