/*
 * Before a search's data lookup, adds extra fields to its parameters, chosen by the search's name.
 * The after-lookup hook leaves results untouched.
 */
package com.zaldator.erp.pjm.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_pjm/ProjectSearchSlave")
@Local(SearchSlave.class)
public class ProjectSearchSlave extends SearchSlaveAdapter {

  @Override
  public void afterDatalookup(SearchResult searchResult, StParameter stParameter) {

  }

  @Override
  public void beforeDatalookup(StParameter stParameter) {
    // The constant is on the left of each equals call, so a null search name matches no branch. A
    // null name, or any name not listed, adds no fields.
    String stSearch = stParameter.getStSearch();
    if ("pjmfCostFooter".equals(stSearch)) {
      stParameter.addExtraField("codeId");
      stParameter.addExtraField("treeId");
      stParameter.addExtraField("hId");
      // Only the cost footer also asks for this nested project id path, on top of the three ids it
      // shares with the price footer.
      stParameter.addExtraField("pjmfCostFooter.pproId.pro.id");
    } else if ("pjmfPriceFooter".equals(stSearch)) {
      stParameter.addExtraField("codeId");
      stParameter.addExtraField("treeId");
      stParameter.addExtraField("hId");
    } else if ("pjmfMulti".equals(stSearch)) {
      // Both multi-select searches request the same single field.
      stParameter.addExtraField("flowTypeId");
    } else if ("voMulti".equals(stSearch)) {
      stParameter.addExtraField("flowTypeId");
    } else if ("pjmf".equals(stSearch)) {
      stParameter.addExtraField("cusId");
    }
  }
}
