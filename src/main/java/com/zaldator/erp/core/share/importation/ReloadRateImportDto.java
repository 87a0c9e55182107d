package com.zaldator.erp.core.share.importation;

/**
 * Defaults to false, so rates stay as given unless set.
 */
public class ReloadRateImportDto {

    /**
     *  Reload Exchange Rate or Not for Import Validation
     */
    private boolean reloadRate = false;

    public boolean isReloadRate() {
        return reloadRate;
    }

    public void setReloadRate(boolean reloadRate) {
        this.reloadRate = reloadRate;
    }
}
