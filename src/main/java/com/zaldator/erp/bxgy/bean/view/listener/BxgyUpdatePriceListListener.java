/*
 * Keeps a view flag that says whether the buy-X-get-Y plugin setting is on for the current
 * business entity, and applies it to price list saves. The flag is set as the view variable
 * bxgyEnabled when the controller starts, and set again by afterUplBEChanged when the business
 * entity changes. beforeSavePriceList reads the flag before each row is saved. Validation always
 * passes, and the other event callbacks do nothing.
 */
package com.zaldator.erp.bxgy.bean.view.listener;

import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.ViewData;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.decorator.UpdatePriceListDecorator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;

import java.io.Serializable;

public class BxgyUpdatePriceListListener implements ViewListener, UpdatePriceListDecorator, Serializable {

  private static final long serialVersionUID = 1L;

  ViewController controller;

  @Override
  public void controllerInitialized(ViewController rootController) {
    this.controller = rootController;

    Object viewDate = controller.getVariable("com.zaldator.web.viewData");
    // The flag is set only when the view data variable holds a ViewData. Otherwise bxgyEnabled
    // stays unset until afterUplBEChanged runs.
    if (viewDate != null && viewDate instanceof ViewData) {
      long beId = ((ViewData) viewDate).getBeId();

      controller.setVariable("bxgyEnabled",
          MacUtil.isBePluginSettingEnabled(beId, "enableBuyXGetY"));
    }
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    return true;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {

  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {

  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {

  }

  @Override
  public void afterUplBEChanged(long beId) {
    controller.setVariable("bxgyEnabled",
        MacUtil.isBePluginSettingEnabled(beId, "enableBuyXGetY"));
  }

  @Override
  public void afterLoadProductList(SqlTable priceList) {

  }

  @Override
  public void beforeSavePriceList(SqlEntity entity, int entityFooterRowIndex, SqlTable priceList,
      int priceListRowIndex) {
    // controllerInitialized must have run first, because it is what sets controller.
    if (ConvertLib.toBoolean(controller.getVariable("bxgyEnabled"))) {
      SqlTable footer = entity.getData("upt");
      // Example: a footer row with qty 5 and unitId 12 is saved as qty1 5, unit1Id 12, qty2 0 and
      // unit2Id 12, so both unit slots name the same unit.
      footer.setValue(entityFooterRowIndex, "qty1", footer.getValue(entityFooterRowIndex, "qty"));
      footer.setValue(entityFooterRowIndex, "unit1Id",
          footer.getValue(entityFooterRowIndex, "unitId"));
      footer.setValue(entityFooterRowIndex, "qty2", 0);
      footer.setValue(entityFooterRowIndex, "unit2Id",
          footer.getValue(entityFooterRowIndex, "unitId"));
    }
  }
}
