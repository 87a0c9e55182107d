/*
 * Behaves exactly as the base listener; prepareForData only delegates upward.
 */
package com.zaldator.erp.sho.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;

public class GeneralListener extends BaseListener {

	@Override
	public void prepareForData(ModuleAction _action) {
		super.prepareForData(_action);
	}


}
