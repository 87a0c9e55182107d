/*
 * A search slave whose before-lookup and after-lookup hooks both do nothing, so searches routed to
 * it run with their parameters and results unchanged.
 */
package com.zaldator.erp.pjm.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_pjm/LevelNoSearchSlave")
@Local(SearchSlave.class)
public class LevelNoSearchSlave extends SearchSlaveAdapter {

  @Override
  public void afterDatalookup(SearchResult searchResult, StParameter stParameter) {
  }

  @Override
  public void beforeDatalookup(StParameter stParameter) {
    //do nothing
  }


}
