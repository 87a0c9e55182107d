package com.zaldator.erp.core.bean.entity;

import com.zaldator.cordchat.SyncConfig;

/**
 * Sets up the ven variant of the handler. The constructor selects the VEN sync type and builds the
 * tree and filter fields from the ven and vent tables. It then overwrites the filter fields that
 * setAvailCCList set with getFilterField for "ven".
 */
public class CE01CordchatVenHander extends CE01CordchatHander {

  private static final long serialVersionUID = 3253462432848051676L;

  public CE01CordchatVenHander() {
    super();
    this.setCordchatCfg(new SyncConfig(SyncType.VEN));

    String[] tables = {"ven", "vent"};
    this.setAvailCCList(tables);
    this.setFields(this.getFilterField(this.getCurModule()));
  }


  public String getCurModule() {
    return "ven";
  }

}
