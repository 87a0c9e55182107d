/*
 * Decides whether a view extension is included. Only frame views are included, and only when the
 * module name taken from the module code is non-empty and in the configured purchase module set.
 */
package com.zaldator.erp.venrnp.share.filter;

import com.zaldator.core.share.app.ViewExtension;
import com.zaldator.core.share.app.ViewFilter;
import com.zaldator.core.share.app.ViewType;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.venrnp.share.VenrnpConfiguration;

public class VenrnpPurchaseViewFilter implements ViewFilter {

  private static final long serialVersionUID = -5599038299156368455L;

  @Override
  public boolean isViewIncluded(ViewExtension viewExtension, ViewType viewType, String moduleCode) {
    // The check compares the view type's enum name, so any other view type is excluded before the
    // module lookup.
    if (!viewType.name().equals("frame")) return false;
    String module = MacUtil.getModuleName(moduleCode);
    if (StringLib.isEmpty(module)) {
      return false;
    } else {
      VenrnpConfiguration configuration = VenrnpConfiguration.getInstance();
      return configuration.getPurchaseModules().contains(module);
    }
  }

}
