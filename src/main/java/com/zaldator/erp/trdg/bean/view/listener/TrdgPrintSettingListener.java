/*
 * Shows, hides and disables print options on the print-setting form according to the report
 * provider module and the business entity's trade settings. prepareData is the central step. It
 * runs when the controller is set, after a create, read or refresh, on a create command, and when
 * the provider, format, packing, OEM or entity selection changes. For the quotation, sales order,
 * vendor quotation and packing providers it toggles the packing, dimension, weight and OEM
 * options. For the barcode provider it stores useLotno and ties the expiry-date option to
 * lot-number printing. The report DTO in the reportDto variable holds the chosen options, and the
 * quotation and sales order DTOs have their OEM sub-options cleared whenever OEM printing is off.
 */
package com.zaldator.erp.trdg.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.ViewData;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.data.ireport.barcode.BarcodeJrDto;
import com.zaldator.erp.trdg.share.data.ireport.qu.QuJrDto;
import com.zaldator.erp.trdg.share.data.ireport.so.SoJrDto;
import com.zaldator.erp.trdg.share.data.ireport.vqu.VquJrDto;
import com.zaldator.erp.trdg.share.util.OemIcsUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;

import javax.faces.component.UIComponent;

public class TrdgPrintSettingListener implements ModuleViewListener {

  /**
   * A plain ViewController is enough here; controllerInitialized sets it and runs prepareData at
   * once.
   */
  ViewController controller;

  @Override
  public void controllerInitialized(ViewController controller) {
    this.controller = controller;
    prepareData();
  }

  @Override
  public void afterCreated(ModuleAction action) {
    prepareData();
  }

  @Override
  public void afterRead(ModuleAction action) {
    prepareData();
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    prepareData();
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    return true;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    UIComponent component = vce.getComponent();
    String id = component.getId();
    // A change to any of these inputs can alter which options apply, so the whole form is
    // recomputed.
    if (MacUtil.isIn(id, "printsetting_provider","providerCombo", "formatCombo", 
    		"prtPacking", "prtOEM", "beList")) {
      prepareData();
    }else if("prtLotno".equals(id)) {
    	// A lot-number change matters only for the barcode provider.
    	String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
    	if("prtbarcode".equals(providerModule)) {
    		// The business entity comes from the view data variable; without it nothing is
    		// changed.
    		Object viewDate = controller.getVariable("com.zaldator.web.viewData");
    		if(viewDate != null && viewDate instanceof ViewData) {
    			long beId = ((ViewData) viewDate).getBeId();
    			boolean prtLotno = ConvertLib.toBoolean(vce.getNewValue());
    			// The expiry date is shown only when the entity uses lot expiry dates and the new
    			// value turns lot printing on.
    			WebUtil.setRendered(TradeUtil.checkUseLotnoExpDate(beId) && prtLotno, "prtExpDate");
    			// expiry date is only printed together with the lot number
    			if(!prtLotno) {
    				// For the prtbarcode provider the report DTO is read as a BarcodeJrDto.
    				BarcodeJrDto bcJrDto = ((BarcodeJrDto)controller.getVariable("reportDto"));
        			bcJrDto.setPrtExpDate(false);
    			}
    			WebUtil.update("trdgPrintSetting");
    		}
    	}
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String command = vae.getActionCommand();
    if ("create".equals(command)) {
      prepareData();
    }
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {

  }

  private void prepareData() {
	// Reset to shown first; only the barcode branch can hide it again, so every other provider
	// leaves it visible.
	WebUtil.setRendered(true, "prtExpDate");
    String providerModule = ConvertLib.toString(controller.getVariable("providerModule"));
    // pack gets the visibility settings but no DTO update, since it matches none of the three
    // branches below.
    if (MacUtil.isIn(providerModule, "oldqu", "oldso", "vqu", "pack")) {
      Object viewDate = controller.getVariable("com.zaldator.web.viewData");
      if (viewDate != null && viewDate instanceof ViewData) {
        long beId = ((ViewData) viewDate).getBeId();
        WebUtil.setRendered(TradeUtil.isRequiredPacking(beId), "prtPacking");
        WebUtil.setRendered(TradeUtil.isRequiredDimension(beId), "prtDimension","prtVolume");
        WebUtil.setRendered(TradeUtil.isRequiredWeight(beId), "prtWeight");
        WebUtil.setRendered(OemIcsUtil.enableOemIcs(beId), "prtOEM","prtOEMBompt","prtOEMBomt");
        WebUtil.update("trdgPrintSetting");
      }

      if(providerModule.equals("oldqu")){
        updateQuPrintSetting();
      }else if(providerModule.equals("oldso")){
        updateSoPrintSetting();
      } else if (providerModule.equals("vqu")) {
    	  updateVquPrintSetting();
      }
    }else if("prtbarcode".equals(providerModule)) {
    	Object viewDate = controller.getVariable("com.zaldator.web.viewData");
        if (viewDate != null && viewDate instanceof ViewData) {
          long beId = ((ViewData) viewDate).getBeId();
          BarcodeJrDto bcJrDto = ((BarcodeJrDto)controller.getVariable("reportDto"));
          // Stores the entity's lot-number setting as a controller variable for the form.
          controller.setVariable("useLotno", TradeUtil.getUseLotno(beId));
          // Here the DTO's current prtLotno decides, while valueChange uses the event's new value.
          WebUtil.setRendered(TradeUtil.checkUseLotnoExpDate(beId) && bcJrDto.isPrtLotno(), "prtExpDate");
        }
    }
  }

  private void updateQuPrintSetting(){
    if(controller.getVariable("reportDto") != null && controller.getVariable("reportDto") instanceof QuJrDto){
      QuJrDto quJrDto = (QuJrDto)controller.getVariable("reportDto");
      // With OEM printing off, the BOM sub-options are cleared and disabled so they cannot be
      // printed on their own; the update re-renders both.
      if(!quJrDto.isPrtOEM()) {
    	  quJrDto.setPrtOEMBompt(false);
    	  quJrDto.setPrtOEMBomt(false);
      }
      WebUtil.setDisabled(!quJrDto.isPrtOEM(), "prtOEMBompt","prtOEMBomt");
      WebUtil.update("prtOEMBompt","prtOEMBomt");
    }
  }

  private void updateSoPrintSetting(){
    if(controller.getVariable("reportDto") != null && controller.getVariable("reportDto") instanceof SoJrDto){
      SoJrDto soJrDto = (SoJrDto)controller.getVariable("reportDto");
      // Same rule as for the quotation DTO.
      if(!soJrDto.isPrtOEM()) {
    	  soJrDto.setPrtOEMBompt(false);
    	  soJrDto.setPrtOEMBomt(false);
      }
      WebUtil.setDisabled(!soJrDto.isPrtOEM(), "prtOEMBompt","prtOEMBomt");
      WebUtil.update("prtOEMBompt","prtOEMBomt");
    }
  }

  private void updateVquPrintSetting() {
	  if (controller.getVariable("reportDto") != null && controller.getVariable("reportDto") instanceof VquJrDto) {
		  // no OEM print options to update for this report
	  }
  }
}
