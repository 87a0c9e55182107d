/*
 * Holds two import options, one for the price origin and one for the description origin, both off
 * until set.
 */
package com.zaldator.erp.trdg.share.importation;

public class TrdgPriceDescOriginImportDto {

    /**
     * The two flags are independent, so setting one leaves the other unchanged.
     */
    private boolean usePriceOrigin = false;

    private boolean useDescOrigin = false;

    public boolean isUsePriceOrigin() {
        return usePriceOrigin;
    }

    public void setUsePriceOrigin(boolean usePriceOrigin) {
        this.usePriceOrigin = usePriceOrigin;
    }

    public boolean isUseDescOrigin() {
        return useDescOrigin;
    }

    public void setUseDescOrigin(boolean useDescOrigin) {
        this.useDescOrigin = useDescOrigin;
    }
}
