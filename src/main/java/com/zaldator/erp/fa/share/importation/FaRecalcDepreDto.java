/*
 * A data holder with a single boolean flag, recalcRepre, which stays true until it is set
 * otherwise.
 */
package com.zaldator.erp.fa.share.importation;

public class FaRecalcDepreDto {

    private boolean recalcRepre = true;

    public boolean isRecalcRepre() {
      return recalcRepre;
    }

    public void setRecalcRepre(boolean recalcRepre) {
      this.recalcRepre = recalcRepre;
    }
}
