/*
 * Sets up the cus variant of the handler. The constructor selects the CUS sync type and builds the
 * tree and filter fields from the cus and cust tables. It then overwrites the filter fields that
 * setAvailCCList set with getFilterField for "cus".
 */
package com.zaldator.erp.core.bean.entity;

import com.zaldator.cordchat.SyncConfig;

public class CE01CordchatCusHander extends CE01CordchatHander {

  private static final long serialVersionUID = 8693811830658629115L;

  public CE01CordchatCusHander() {
    super();
    this.setCordchatCfg(new SyncConfig(SyncType.CUS));
    String[] tables = {"cus", "cust"};
    this.setAvailCCList(tables);
    this.setFields(this.getFilterField(this.getCurModule()));
  }

  public String getCurModule() {
    return "cus";
  }
}
