/*
 * Includes a view only when VehdUtil.isVdsTrade accepts the menu code.
 */
package com.zaldator.erp.vehd.share;

import com.zaldator.core.share.app.ViewExtension;
import com.zaldator.core.share.app.ViewFilter;
import com.zaldator.core.share.app.ViewType;
import com.zaldator.erp.vehd.share.util.VehdUtil;

public class VehdTrdgFilter implements ViewFilter {

  private static final long serialVersionUID = 6243911707377817422L;

  @Override
  public boolean isViewIncluded(ViewExtension viewItem, ViewType viewType, String menuCode) {
    // The view item and view type play no part in the decision.
    if (VehdUtil.isVdsTrade(menuCode))
      return true;
    return false;
  }
}
