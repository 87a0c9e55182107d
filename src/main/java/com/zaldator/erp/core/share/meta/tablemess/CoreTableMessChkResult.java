/*
 * Serializable holder for a Long beId, a SqlTable to show and a list of BrowseItem entries; each
 * setter stores the reference it is given as is, and each getter returns that same reference
 * without checks.
 */
package com.zaldator.erp.core.share.meta.tablemess;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.entity.BrowseItem;

import java.io.Serializable;
import java.util.List;

public class CoreTableMessChkResult implements Serializable {

  private static final long serialVersionUID = 3877175158541806122L;
  private Long beId;
  private SqlTable showTable;
  private List<BrowseItem> browseItems;

  public Long getBeId() {
    return beId;
  }

  public void setBeId(Long beId) {
    this.beId = beId;
  }

  public SqlTable getShowTable() {
    return showTable;
  }

  public void setShowTable(SqlTable result) {
    this.showTable = result;
  }

  public List<BrowseItem> getBrowseItems() {
    return browseItems;
  }

  public void setBrowseItems(List<BrowseItem> items) {
    this.browseItems = items;
  }
}
