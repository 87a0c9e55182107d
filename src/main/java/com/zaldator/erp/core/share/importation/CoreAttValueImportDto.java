package com.zaldator.erp.core.share.importation;

/**
 * Carries the attribute type id; it is 0 until set.
 */
public class CoreAttValueImportDto {

    /**
     *  Att Type ID used for import validation
     */
    private long attTypeId = 0L;

    public long getAttTypeId() {
        return attTypeId;
    }

    public void setAttTypeId(long attTypeId) {
        this.attTypeId = attTypeId;
    }
}
