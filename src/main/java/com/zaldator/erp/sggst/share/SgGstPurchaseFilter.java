/*
 * Accepts a view only when the view type name is "frame", MacUtil finds a non-empty module name
 * and SgGstUtil.isPurchaseFilterModule accepts the component id; otherwise returns false.
 */
package com.zaldator.erp.sggst.share;

import com.zaldator.core.share.app.ViewExtension;
import com.zaldator.core.share.app.ViewFilter;
import com.zaldator.core.share.app.ViewType;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sggst.share.util.SgGstUtil;

public class SgGstPurchaseFilter implements ViewFilter {


	private static final long serialVersionUID = 1L;

	@Override
	public boolean isViewIncluded(final ViewExtension viewExtension, final ViewType viewType, final String componentId) {
		if (!viewType.name().equals("frame")) {
			return false;
		} else {
			String mName = MacUtil.getModuleName(componentId);
			// Only a component id with a module name reaches the SgGstUtil test.
			if (!StringLib.isEmpty(mName)) {
				if (SgGstUtil.isPurchaseFilterModule(componentId)) {
					return true;
				}
			}
			return false;
		}
	}

}
