/*
 * Decides whether a view is included. Only a view whose type is named frame can pass. It passes
 * only when the module name derived from its view name is non-empty and is a key of the cached
 * erp_moduleStatus set.
 */
package com.zaldator.erp.core.share.filter;

import com.zaldator.core.share.app.ViewExtension;
import com.zaldator.core.share.app.ViewFilter;
import com.zaldator.core.share.app.ViewType;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.util.MacUtil;

public class ModuleStatusFilter implements ViewFilter {

	private static final long serialVersionUID = -3438161132274473207L;

	@Override
	public boolean isViewIncluded(ViewExtension viewExtension, ViewType type, String viewName) {
		// Compares the enum constant's name string exactly, so case matters.
		if (!type.name().equals("frame"))
			return false;

		String module = MacUtil.getModuleName(viewName);

		if (!StringLib.isEmpty(module))
			return ErpXmlCache.getInstance().getCacheKeySet("erp_moduleStatus").contains(module);
		return false;
	}
}
