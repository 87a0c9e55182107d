/*
 * Locks and unlocks the business-entity settings fields on the form according to whether the
 * entity's data already depends on them. Before a create, read or refresh, updateBeStatus unlocks
 * a fixed set of flags. After the action, prepareData and chkBeStatus query web services, the
 * cached lot-number configuration and transaction tables, and set some fields back to read-only.
 * The coaSetUsed and currencyUsed flags are kept as controller variables, so once a lock is found
 * later calls skip the search. controllerInitialized must run before any method that reads the
 * controller field.
 */
package com.zaldator.erp.trdg.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.component.form.inputcombo.InputCombo;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

public class TrdgBeFileListener implements ModuleViewListener, Serializable {

  private static final long serialVersionUID = 1L;

	/**
	 * Set in controllerInitialized by casting the root controller, so that controller must be a
	 * ModuleController.
	 */
	ModuleController controller;
	  
  @Override
  public void controllerInitialized(ViewController rootController) {
    controller = (ModuleController) rootController;
  }

  @Override
  public void beforeCreate(ModuleAction action) {
    // Each before hook unlocks the flags so every record starts editable, and the after hooks lock
    // again whatever is in use.
    updateBeStatus();
  }

  @Override
  public void beforeRead(ModuleAction action) {
    updateBeStatus();
  }

  @Override
  public void beforeRefresh(ModuleAction action) {
    updateBeStatus();
  }

  @Override
  public void afterCreated(ModuleAction action) {
    // A created record gets prepareData but not chkBeStatus, so the flags unlocked before creation
    // stay editable.
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
	  // The status parameter defaults to false when absent, so a read reruns the checks only when
	  // the action reports it as true.
	  if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
		  prepareData(action);
		  chkBeStatus();
	  }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
	// Unlike afterRead, a refresh always reruns both steps, without checking the status parameter.
	prepareData(action);
	chkBeStatus();
  }
  
  private void prepareData(ModuleAction action) {
	updateCOASetStatus();
	updateEntityCurrencyStatus();
	updateBxgyStatus();
  }
  
  // Buy X Get Y settings
  private void updateBxgyStatus() {
	// Unlocked first so that a record with the option off or unused stays editable after viewing
	// one that was locked.
	WebUtil.setReadonly(false, "befile_enableBuyXGetY");
	// A record with id 0 gets neither the lock nor the free-quantity decimal options.
	if(controller.getId() != 0) {
		SqlTable beFile = controller.getEntity().getMainData();
		if(beFile.getBoolean(1, "enableBuyXGetY")) {
			// only lock when buy X get Y is enabled and already in use
			SqlTable bgxystatus = ErpQueryUtil.getWsData("erp/trdg/common/bgxystatus/"+controller.getBeId());
			if(bgxystatus != null && bgxystatus.size() > 0) {
				WebUtil.setReadonly(true, "befile_enableBuyXGetY");
			}
		}
		// free quantity decimal options, limited by the quantity decimal
		ArrayList<ComboOption> freeQtyDp = new ArrayList<>();
		int qtyDeci = TradeUtil.getQtyDecimal(controller.getBeId(), controller.getModule());
		// The bound is inclusive: a quantity decimal of 3 gives the options 0, 1, 2 and 3.
		for(int i=0;i<=qtyDeci;i++) {
			ComboOption option = new ComboOption();
			option.setValue(i);
			option.setLabel(String.valueOf(i));
			option.setType("option");
			freeQtyDp.add(option);
		}
		UIComponent component = WebUtil.findComponent("befile_freeQtyDeci");
		if(component != null) {
			((InputCombo) component).setDataOption(freeQtyDp);
		}
		if(beFile != null && beFile.size() > 0) {
			// Clamps a stored value above the new limit, for example a stored 4 with qtyDeci 2
			// becomes 2.
			if(beFile.getInteger(1, "freeQtyDeci") > qtyDeci) {
				beFile.setValue(1, "freeQtyDeci", qtyDeci);
			}
		}
	}
  }
  
  /**
   * befile_enableQC and befile_usePapd are not in this list; chkBeStatus sets them both ways from
   * the bestatus service instead.
   */
  private void updateBeStatus() {
	WebUtil.setReadonly(false, new String[]{"befile_useLotno", "befile_enableVirDept", 
            "befile_enableGroupCo", "befile_enableMultiFlow", 
            "befile_enableDualUnit", "befile_enableCatchWeight"});
  }
  
  private void chkBeStatus() {
	  if(controller.getId() != 0) {
		  SqlTable beFile = controller.getEntity().getMainData();
		  
		  // stock status is not checked when the lot number table is in use
		  boolean checkStock = true;
		  // If any configuration row has useLotnoTable set, useLotno is locked and the
		  // stock-status check below is skipped.
		  if(beFile.getBoolean(1, "useLotno")) {
    		  List<SqlTable> lotnoConf = (List<SqlTable>) CawCache.getObject("trdg_lotnoConf", beFile.getLong(1, "beId"));
    		  if(lotnoConf != null && lotnoConf.size() > 0) {
					  SqlTable conf = lotnoConf.get(1);
						if(conf != null && conf.size() > 0) {
							// SqlTable rows are 1-based here, so rec runs from 1 to size
							// inclusive.
							for(int rec=1;rec<=conf.size();rec++) {
								if(conf.getBoolean(rec, "useLotnoTable")) { 
									checkStock = false;
									WebUtil.setReadonly(true, "befile_useLotno");
								}
							}
						}
    		  }
		  }
		  if(checkStock) {
			  SqlTable qtyDeci = ErpQueryUtil.getWsData("erp/trdg/common/qtydecistatus/"+controller.getBeId());
			  if(qtyDeci != null && qtyDeci.size() > 0) {
				  // Readonly takes the service flag itself, so these calls can also unlock a
				  // field.
				  WebUtil.setReadonly(qtyDeci.getBoolean(1, "phyStockStatus"), "befile_useLotno");
				  WebUtil.setReadonly(qtyDeci.getBoolean(1, "dualUnitStatus"), "befile_enableDualUnit");
			  }
		  }else {
			  // With the stock check skipped, dual unit is consulted only when it is enabled;
			  // otherwise it stays as updateBeStatus left it, editable.
			  if(beFile.getBoolean(1, "enableDualUnit")) {
				  SqlTable qtyDeci = ErpQueryUtil.getWsData("erp/trdg/common/qtydecistatus/"+controller.getBeId());
				  if(qtyDeci != null && qtyDeci.size() > 0) {
					  WebUtil.setReadonly(qtyDeci.getBoolean(1, "dualUnitStatus"), "befile_enableDualUnit");
				  }
			  }
		  }
		  
		  SqlTable bestatus = ErpQueryUtil.getWsData("erp/trdg/common/bestatus/"+controller.getBeId());
		  if(bestatus != null && bestatus.size() > 0) {
			  // Virtual department and group company are only ever locked here, never unlocked, so
			  // they rely on updateBeStatus running before each action.
			  if(bestatus.getBoolean(1, "virDeptStatus")) {
				  WebUtil.setReadonly(true, "befile_enableVirDept");
			  }
			  if(bestatus.getBoolean(1, "sourceCliStatus")) {
				  WebUtil.setReadonly(true, "befile_enableGroupCo");
			  }
			  WebUtil.setReadonly(bestatus.getBoolean(1, "multiFlowStatus"), 
					  "befile_enableMultiFlow");
			  WebUtil.setReadonly(bestatus.getBoolean(1, "qcStatus"), 
					  "befile_enableQC");
			  WebUtil.setReadonly(bestatus.getBoolean(1, "papdStatus"), 
					  "befile_usePapd");
		  }
		  
		// Catch weight is editable only while dual unit is enabled, the same rule valueChange
		// applies when dual unit is toggled.
		WebUtil.setReadonly(!beFile.getBoolean(1, "enableDualUnit"), "befile_enableCatchWeight");
	  }
  }
  
  @Override
  public boolean validateValue(ValidateEvent ve) {
    return true;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    UIComponent component = vce.getComponent();
    String compId = component.getId();
    
    // catch weight requires dual unit
    if("befile_enableDualUnit".equals(compId)) {
    	SqlTable beFile = controller.getEntity().getMainData();
    	boolean enableDualUnit = beFile.getBoolean(1, "enableDualUnit");
    	// The stored flag is cleared as well as the field locked, so the record cannot keep catch
    	// weight on with dual unit off.
    	if(!enableDualUnit) {
    		beFile.setValue(1, "enableCatchWeight", false);
    	}
    	WebUtil.setReadonly(!enableDualUnit, "befile_enableCatchWeight");
    	// Re-renders the catch-weight field so the new value and lock show without a full refresh.
    	WebUtil.update("befile_enableCatchWeight");
    }
  }
  
  // lock the COA set once any of these tables holds an account for this entity
  private void updateCOASetStatus() {
	  // Maps each table name to the account column that must be non-zero for the table to count as
	  // using the COA set.
	  Map<String, String> checkTables = new HashMap<String, String>();
	  checkTables.put("sodisc", "accId");
	  checkTables.put("podisc", "accId");
	  checkTables.put("andisc", "accId");
	  checkTables.put("dndisc", "accId");
	  
	  checkTables.put("pretdisc", "accId");
	  checkTables.put("sretdisc", "accId");
	  
	  checkTables.put("pidisc", "accId");
	  checkTables.put("sidisc", "accId");
	  
	  checkTables.put("qudisc", "accId");
	  
	  checkTables.put("sopaym", "accId");
	  checkTables.put("sipaym", "accId");
	  
	  for(Map.Entry<String, String> entry : checkTables.entrySet()) {
		  // The flag is checked before every table, so once any call has set it, no further
		  // queries run for this controller.
		  if(ConvertLib.toBoolean(controller.getVariable("coaSetUsed"))) {
			  break;
		  }
		  // A line table without a business entity of its own has no rows to find by beId.
		  if(!CawGlobal.getDDTable(entry.getKey()).getColumn().containsKey("beId")) {
			  continue;
		  }
		  // Asks for rows of this entity, excluding id 0, whose account column is non-zero.
		  SqlTable testRecord = ErpQueryUtil.searchDataByCond(entry.getKey(), 
				  "A.id != 0 AND A.beId = " + controller.getBeId() + 
				  		" AND "+entry.getValue()+" != 0 ", 1);
			
		  if(testRecord != null && testRecord.size() > 0) {
			  // Stored on the controller so that later reads and refreshes skip the whole search;
			  // nothing in this listener resets it.
			  controller.setVariable("coaSetUsed", true);
			  WebUtil.setReadonly(true, "befile_coaSetId");
			  break;
		  }
	  }
  }
  
  /**
   * Check all entity currency fields status.
   */
  private void updateEntityCurrencyStatus() {
      List<String> checkTables = new ArrayList<>();
      if (checkTables != null && checkTables.size() > 0) {
        for (String tableName : checkTables) {
          // Same pattern as the COA-set check: once currencyUsed is set, searching stops and
          // befile_domCurId stays locked.
          if (ConvertLib.toBoolean(controller.getVariable("currencyUsed"))) {
            break;
          }
          SqlTable testRecord = ErpQueryUtil.searchDataByCond(tableName, 
				  "A.id != 0 AND A.beId = " + controller.getBeId(), 1);

          if (testRecord != null && testRecord.size() > 0) {
            controller.setVariable("currencyUsed", true);
            WebUtil.setReadonly(true, "befile_domCurId");
            break;
          }
        }
      }
  }

  /**
   * These three accessors pass straight through to the controller set in controllerInitialized.
   */
  public long getBeId() {
	  return this.controller.getBeId();
  }

  public void setVariable(String key, Serializable variable) {
    this.controller.setVariable(key, variable);
  }

  public Serializable getVariable(String key) {
    return this.controller.getVariable(key);
  }
  
  @Override
  public void actionPerformed(ViewActionEvent vae) {
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
  }
}
