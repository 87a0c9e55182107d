/*
 * Backs the location-type module, whose record is row 1 of the main data. calcCost defaults to
 * true while the code is empty, and it is editable on new records. After a successful read,
 * calcCost becomes read-only when the "erp/query/loctypestatus" result has a "ctn" above zero, and
 * editable when that value is zero or less.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.web.WebUtil;

import java.io.Serializable;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreLocType")
@ViewScoped
public class LocTypeBean extends MacModuleBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public LocTypeBean() {
		super();
	}

	public void initialized() {
		super.initialized();
	}
    
	@Override
	public void afterCreated(final ModuleAction action) {
		super.afterCreated(action);		
		prepareData(action);
		WebUtil.setReadonly(false , getMTName()+"_calcCost");
	}

	@Override
	public void afterRead(final ModuleAction action) {		
		super.afterRead(action);
        // Runs only when the action reports a true status; a missing status counts as false.
        if((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)){
            prepareData(action);

            final SqlTable locTypeUsed = ErpQueryUtil.getWsData("erp/query/loctypestatus/" + getMainData().getLong(1, "id"));
    		// If the status query returns null or no rows, the calcCost read-only state is left
    		// unchanged.
    		if (locTypeUsed != null && locTypeUsed.size() > 0) {
    			if(ConvertLib.toDouble(locTypeUsed.getValue(1 , "ctn")) > 0){
    				WebUtil.setReadonly(true , getMTName()+"_calcCost");
    			}else{
    				WebUtil.setReadonly(false , getMTName()+"_calcCost");
    			}
    		}
        }
	}
	
	@Override
    public void afterRefresh(final ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }	
	
	private void prepareData(final ModuleAction action){
		// An empty code marks a record that has no code yet, so calcCost is set to true; records
		// that already have a code keep their value.
		if(StringLib.isEmpty(getMainData().getString(1 , "code"))){
			getMainData().setValue(1 , "calcCost" , true);
		}
	}
}
