/*
 * Backs the location module, whose record is row 1 of the main data. After create, read or
 * refresh, prepareData adds a stkCount column, publishes the country list, and sets calcCost from
 * the chosen location type. enableLocType then fills stkCount from the "erp/query/locstatus"
 * service, and lookupParameter uses it to limit the location-type lookup. Validation keeps end
 * temperature and humidity at or above the start values, and checks any non-empty country code.
 * The "getGPS" action opens a search dialog, and dialogCallback writes the chosen address back.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreLoc")
@ViewScoped
public class LocBean extends MacModuleBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public LocBean() {
		super();
	}

	public void initialized() {
		super.initialized();
	}
    
	@Override
	public void afterCreated(final ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
		// The location type stays editable on new records.
		WebUtil.setReadonly(false , getMTName()+"_locTypeId");
	}

	@Override
	public void afterRead(final ModuleAction action) {
		super.afterRead(action);
        // Runs only when the action reports a true status; a missing status counts as false.
        if((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)){
            prepareData(action);
            enableLocType();
        }
	}
	
	@Override
    public void afterRefresh(final ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
        enableLocType();
    }	
	
	private void prepareData(final ModuleAction action){
		prepareUIData(action);
		setVariable("countryList" , MacBeanUtil.getISOCountryList());
		
		// A locTypeId of 0 means no type is chosen, so no lookup is made and calcCost is left as
		// it was.
		if (getMainData().getLong(1, "locTypeId") != 0) {
            final SqlTable lookupData = ErpQueryUtil.searchData("loctype", getMainData().getLong(1, "locTypeId"));

            if (lookupData != null && lookupData.size() > 0) {
            	setVariable("calcCost", lookupData.getBoolean(1, "calcCost"));
            }
		}	    
		
	}
	
	private void prepareUIData(ModuleAction action){
		// Adds a stkCount column to the main data so that enableLocType and lookupParameter can
		// read it.
		getMainData().addField(new SqlTableField("stkCount" , Integer.class));
	}
	
    public void enableLocType() {
    	// Starts at 0, so a new record (id 0) or an empty status result both leave stkCount at 0.
    	getMainData().setValue(1, "stkCount" , 0);
        if (getMainData().getLong(1, "id") != 0) {
            final SqlTable locUsed = ErpQueryUtil.getWsData("erp/query/locstatus/" + getMainData().getLong(1, "id"));

            if (locUsed != null && locUsed.size() > 0) {
            	getMainData().setValue(1, "stkCount" , locUsed.getValue(1 , "stkCount"));
            }
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        final StParameter param = (StParameter) event.getSource();
        final List<FormatCond> appendConds = param.getAppendConds();
        if ("loctype".equals(event.getLookupAction().getLookupType())) {
            final int stkCount = getMainData().getInteger(1, "stkCount");
            // When the location holds stock, only types whose calcCost equals the current one are
            // offered; the condition value is the text "true" or "false".
            if (stkCount > 0) {
                appendConds.add(ErpQueryUtil.simpleCond("calcCost", "=", ConvertLib.toBoolean(getVariable("calcCost")) + ""));
            }
        }
    }	
	
	@Override
	public boolean validateValue(ValidateEvent ve) {
		final UIComponent component = ve.getComponent();
        final String id = component.getId();
    	// For example, sTemp 5 with a new eTemp of 3 is rejected; the same rule applies to
    	// humidity.
    	if((getMTName() +"_eTemp").equals(id)){
    		return ConvertLib.toDouble(ve.getNewValue()) >= getMainData().getDouble(1, "sTemp");
    	}
    	if((getMTName() +"_eHumid").equals(id)){
    		return ConvertLib.toDouble(ve.getNewValue()) >= getMainData().getDouble(1, "sHumid");
    	}    	
        if((getMTName() +"_country").equals(id) && !ve.getNewValue().toString().isEmpty()){
        	return MacUtil.isCountryCode(ve.getNewValue().toString());
        }	
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(final ValueChangeEvent vce) {
		super.valueChange(vce);
		final String compId = vce.getComponent().getId();
		// If the stored start now exceeds the end, the end is raised to the new start; for
		// example, sTemp 10 with eTemp 8 sets eTemp to 10.
		if((getMTName() +"_sTemp").equals(compId)){
			if(getMainData().getDouble(1,"sTemp") > getMainData().getDouble(1, "eTemp")){
				getMainData().setDouble(1, "eTemp" , ConvertLib.toDouble(vce.getNewValue()));
				WebUtil.update(getMTName() + "_eTemp");
			}
		}else if((getMTName() +"_sHumid").equals(compId)){
			if(getMainData().getDouble(1,"sHumid") > getMainData().getDouble(1, "eHumid")){
				getMainData().setDouble(1, "eHumid" , ConvertLib.toDouble(vce.getNewValue()));
				WebUtil.update(getMTName() + "_eHumid");
			}
		}else if((getMTName() +"_locTypeId").equals(compId)){
            // A new type's calcCost is fetched and the loc_calcCost component is redrawn.
            final SqlTable lookupData = ErpQueryUtil.searchData("loctype", ((Long)vce.getNewValue()));

            if (lookupData != null && lookupData.size() > 0) {
            	setVariable("calcCost", lookupData.getBoolean(1, "calcCost"));
                WebUtil.update("loc_calcCost");
            }
		}
	}
	
	public void actionPerformed(ViewActionEvent vae){
		super.actionPerformed(vae);
		if(vae.getActionCommand().equals("getGPS")){
			CawDialog dialog = new CawDialog("/view/erp/core/dialog/gpsSearch" , "gpsSearch");
			SqlTable loc = getMainData();
			// Joins province, city and four address lines with spaces; if the result holds only
			// spaces, an empty string is passed instead.
			String location = loc.getString(1,"province")
					+" " + loc.getString(1 , "city")
					+" " + MacUtil.getI18nValueStr(loc , "loc" , 1 , "ad1")
					+" "+ MacUtil.getI18nValueStr(loc , "loc" , 1 , "ad2")
					+" "+ MacUtil.getI18nValueStr(loc , "loc" , 1 , "ad3")
					+" "+ MacUtil.getI18nValueStr(loc , "loc" , 1, "ad4");
			if(location.replace(" ", "").equals("")) {
				location = "";
			}
			dialog.addParam("location", location);
			dialog.addParam("rowIndex", 1);
			WebUtil.showDialog(dialog);
		}
	}
	
	public void dialogCallback(ViewActionEvent vae){
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		if ("gpsSearch".equals(dialog.getDialogName())) {
			// Only a YES close applies the result: the returned map is written to row 1's "ad"
			// address fields, then basicInfo is redrawn.
			if (DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
				HashMap<String,Object> hm = (HashMap<String,Object>) dialog.getCloseObject();
				MacBeanUtil.assignGpsSearch(getMainData(), "loc", 1, "ad", hm);
				
				WebUtil.update("basicInfo");
			}
		}
	}

}
