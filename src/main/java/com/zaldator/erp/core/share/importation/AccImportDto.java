/*
 * Carries a code string and a long id; getCode and setCode read and write the coaSetCode field.
 * The defaults are empty and zero.
 */
package com.zaldator.erp.core.share.importation;

public class AccImportDto {

    private String coaSetCode = "";

    private long coaSetId = 0L;

    public String getCode() {
        return coaSetCode;
    }

    public void setCode(String code) {
        this.coaSetCode = code;
    }

    public long getCoaSetId() {
        return coaSetId;
    }

    public void setCoaSetId(long coaSetId) {
        this.coaSetId = coaSetId;
    }
}
