package com.zaldator.erp.core.share.importation;

/**
 * Defaults to false, so credit limits are kept unless set.
 */
public class ResetPostClImportDto {

    /**
     * Reset Credit Limit or Not for Import Validation
     */
    private boolean resetPostCL = false;

    public boolean isResetPostCL() {
        return resetPostCL;
    }

    public void setResetPostCL(boolean resetPostCL) {
        this.resetPostCL = resetPostCL;
    }
}
