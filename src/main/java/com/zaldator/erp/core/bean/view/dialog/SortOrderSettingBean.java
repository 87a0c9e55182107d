/*
 * Lets the user pick up to three sort keys, each ascending or descending, from fields the caller
 * supplies. Each key is an index into sortOrderFields, with -1 meaning none. Each direction is 0
 * or 1, matching the order of ascendingOptions. validateValue rejects the same field in two slots.
 * On confirm, the caller's sortOrderValues list is cleared, refilled with {field, direction} pairs
 * for the set slots, and returned as the dialog result.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "sortOrderSetting")
@ViewScoped
public class SortOrderSettingBean extends ViewBean implements DialogViewListener {

  private static final long serialVersionUID = 1L;

  /**
   * -1 means the slot is empty; any other value is a position in sortOrderFields.
   */
  private int sortOrder1 = -1;
  private int sortOrder2 = -1;
  private int sortOrder3 = -1;

  /**
   * 0 is ascending and 1 is descending, following the option order built in updateOptions.
   */
  private int ascending1 = 0;
  private int ascending2 = 0;
  private int ascending3 = 0;

  private ArrayList<ComboOption> sortOrderOptions;
  private ArrayList<ComboOption> ascendingOptions;

  /**
   * Element [1] of each entry is a message key for the option label; the entry's list position is
   * its option value.
   */
  private ArrayList<String[]> sortOrderFields;
  /**
   * Each entry is {field index, direction}; only the first three entries are read.
   */
  private ArrayList<Integer[]> sortOrderValues;

  @Override
  public void initialized() {
    sortOrderFields = (ArrayList<String[]>) getController().getParam("sortOrderFields");
    sortOrderValues = (ArrayList<Integer[]>) getController().getParam("sortOrderValues");
    // Slots with no matching entry keep their defaults of -1 and 0.
    if (sortOrderValues.size() > 0) {
      sortOrder1 = sortOrderValues.get(0)[0];
      ascending1 = sortOrderValues.get(0)[1];
    }
    if (sortOrderValues.size() > 1) {
      sortOrder2 = sortOrderValues.get(1)[0];
      ascending2 = sortOrderValues.get(1)[1];
    }
    if (sortOrderValues.size() > 2) {
      sortOrder3 = sortOrderValues.get(2)[0];
      ascending3 = sortOrderValues.get(2)[1];
    }
    updateOptions();
  }

  private DialogController getController() {
    return (DialogController) controller;
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    String compId = component.getId();
    // Applies to every component whose id starts with "sortOrder". The new value is compared with
    // the other two slots, and -1 is always accepted, so several slots may be empty. For example,
    // with sortOrder1 at 2, choosing 2 in sortOrder3 posts the duplicate message and is rejected.
    if (compId.startsWith("sortOrder")) {
      int value = ConvertLib.toInteger(ve.getNewValue());
      if (value != -1 && ((!compId.equals("sortOrder1") && value == sortOrder1)
              || (!compId.equals("sortOrder2") && value == sortOrder2)
              || (!compId.equals("sortOrder3") && value == sortOrder3))) {
        MessageUtil.postMessage(CawGlobal.getMess("ce01_core.dup"));
        return false;
      }
    }
    return true;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {

  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String command = vae.getActionCommand();
    if ("confirm".equals(command)) {
      // The same list object passed in is cleared and refilled. Empty slots are skipped, so
      // setting only slots 1 and 3 gives two entries.
      sortOrderValues.clear();
      if (sortOrder1 != -1)
        sortOrderValues.add(new Integer[] {sortOrder1, ascending1});
      if (sortOrder2 != -1)
        sortOrderValues.add(new Integer[] {sortOrder2, ascending2});
      if (sortOrder3 != -1)
        sortOrderValues.add(new Integer[] {sortOrder3, ascending3});
      getController().closeDialog(DialogObject.DialogStatus.OK, sortOrderValues);
      return;
    } else if ("cancel".equals(command)) {
      getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
      return;
    } else if ("langChanged".equals(command)) {
      updateOptions();
    }
  }

  public void updateOptions() {
    sortOrderOptions = new ArrayList<>();
    ascendingOptions = new ArrayList<>();

    // The "--" option carries -1 so that picking it empties the slot.
    ComboOption option = new ComboOption();
    option.setLabel("--");
    option.setValue(-1);
    option.setType("option");
    sortOrderOptions.add(option);

    for (int i = 0; i < sortOrderFields.size(); i++) {
      option = new ComboOption();
      option.setLabel(CawGlobal.getMess(sortOrderFields.get(i)[1]));
      // The option value is the field's position in sortOrderFields.
      option.setValue(i);
      option.setType("option");
      sortOrderOptions.add(option);
    }

    // The order here fixes ascending as 0 and descending as 1.
    String[] strs = new String[] {"ce01_core.ascending", "ce01_core.descending"};
    for (int i = 0; i < strs.length; i++) {
      option = new ComboOption();
      option.setLabel(CawGlobal.getMess(strs[i]));
      option.setValue(i);
      option.setType("option");
      ascendingOptions.add(option);
    }
  }

  @Override
  public boolean beforeClose(DialogObject returnObject) {
    // Closing is never blocked; the result is set by actionPerformed.
    return true;
  }

  public int getSortOrder1() {
    return sortOrder1;
  }

  public void setSortOrder1(int sortOrder1) {
    this.sortOrder1 = sortOrder1;
  }

  public int getSortOrder2() {
    return sortOrder2;
  }

  public void setSortOrder2(int sortOrder2) {
    this.sortOrder2 = sortOrder2;
  }

  public int getSortOrder3() {
    return sortOrder3;
  }

  public void setSortOrder3(int sortOrder3) {
    this.sortOrder3 = sortOrder3;
  }

  public int getAscending1() {
    return ascending1;
  }

  public void setAscending1(int ascending1) {
    this.ascending1 = ascending1;
  }

  public int getAscending2() {
    return ascending2;
  }

  public void setAscending2(int ascending2) {
    this.ascending2 = ascending2;
  }

  public int getAscending3() {
    return ascending3;
  }

  public void setAscending3(int ascending3) {
    this.ascending3 = ascending3;
  }

  public ArrayList<ComboOption> getSortOrderOptions() {
    return sortOrderOptions;
  }

  public void setSortOrderOptions(ArrayList<ComboOption> sortOrderOptions) {
    this.sortOrderOptions = sortOrderOptions;
  }

  public ArrayList<ComboOption> getAscendingOptions() {
    return ascendingOptions;
  }

  public void setAscendingOptions(ArrayList<ComboOption> ascendingOptions) {
    this.ascendingOptions = ascendingOptions;
  }
}
