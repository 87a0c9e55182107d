/*
 * Extends the view-bean helper for module beans: access to the current entity, the new-record
 * flag, the menu code and the dom current id.
 */
package com.zaldator.erp.core.bean.view;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.share.interfaces.IModuleHelper;

public interface IMacModuleBeanHelper extends IMacViewBeanHelper, IModuleHelper {

	/**
	 * Throws ClassCastException if the controller is not a ModuleController.
	 */
	default ModuleController getModuleController() {
		return (ModuleController) getController();
	}

	SqlEntity getEntity();

	boolean isNewRecord();

	String getMenuCode();

	Long getDomCurId();


}
