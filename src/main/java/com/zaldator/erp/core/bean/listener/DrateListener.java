/*
 * Supplies defaults and opening-rate lookups for a currency rate screen whose curt table holds
 * dated rows with open, close and average rates. A new curt row starts with an open rate of 1, and
 * close and average rates copied from the most recent close rate. getOpening scans curt for the
 * latest start date before a given date, and footerDefault calls it with an empty date so it looks
 * at all rows. The bean delegate is built once the controller is set, and edit table models come
 * from a controller variable.
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.core.bean.view.IMacBeanHelper;
import com.zaldator.erp.core.bean.view.MacBeanDelegate;
import com.zaldator.web.component.edittable.EditTableModel;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class DrateListener extends ERPViewListener implements IMacBeanHelper {

  MacBeanDelegate beanDelegate;

  @Override
  public void controllerInitialized(ViewController controller) {
    super.controllerInitialized(controller);
    // The delegate is created after super.controllerInitialized so the controller is already
    // available to it.
    beanDelegate = new MacBeanDelegate(this);
    beanDelegate.init();
  }

  @Override
  public Map<String, EditTableModel> getEditTableModels() {
    // Returns null when the cawTableModel variable has not been stored yet; otherwise the stored
    // value is cast to a name-to-model map without a check.
    Serializable tableModels =  controller.getVariable("cawTableModel");
    if (tableModels == null) {
      return null;
    }
    return (Map<String, EditTableModel>) tableModels;
  }

  @Override
  public void footerDefault(String tableName, int rowIndex) {
    SqlEntity myEntity = getEntity();
    if (myEntity != null) {
      SqlTable footer = myEntity.getData(tableName);
      if ("curt".equals(tableName)) {
        footer.setValue(rowIndex, "openRate", 1);
        // An empty date makes getOpening search up to the maximum date, so the new row copies the
        // latest close rate, or 1 if none exists.
        footer.setValue(rowIndex, "closeRate", getOpening(DateLib.getEmptyTime()));
        footer.setValue(rowIndex, "avgRate", getOpening(DateLib.getEmptyTime()));
        footer.setValue(rowIndex, "startDate", DateLib.getEmptyTime());
      }
    }
  }

  private SqlEntity getEntity() {
    if (controller != null) {
      return controller.getEntity();
    }
    return null;
  }

  public double getOpening(Date date) {
    double opening = 1;
    if (DateLib.isEmptyDate(date)) {
      // Treating an empty date as the maximum date lets every dated row qualify.
      date = DateLib.getMaxDate();
    }
    SqlEntity myEntity = getEntity();
    if (myEntity != null) {
      SqlTable footer = myEntity.getData("curt");
      // Starting from the empty time means a row is taken only when its start date is later than
      // the best found so far, so rows in any order give the same result; rows with no start date
      // are skipped, and 1 is returned if no row qualifies. Example: rows starting on the 1st
      // (close 1.2) and the 15th (close 1.3), asked for the 10th, give 1.2.
      Date lastdate = DateLib.getEmptyTime();
      // Take the close rate of the latest start date before the given date
      for (int i = 1; i <= footer.size(); i++) {
        Date curdate = (Date) footer.getValue(i, "startDate");
        if (curdate != null) {
          if (DateLib.dateDiff(lastdate, curdate, "day") > 0 && DateLib.dateDiff(date, curdate, "day") < 0) {
            lastdate = curdate;
            opening = footer.getDouble(i, "closeRate");
          }
        }
      }
    }
    return opening;
  }

}
