/*
 * Reloads a business entity's cached VAT formulas when the cluster broadcasts its key.
 */
package com.zaldator.erp.vat.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;

public class ClusterVatConfigBeFormulaListener extends CawClusterListenerAdapter {

  @Override
  public void run(String key) {
    VatCacheLib.reInitVatConfigBeFormula(key);
  }

}
