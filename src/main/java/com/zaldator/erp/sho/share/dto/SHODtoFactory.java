/*
 * Static factory that returns new empty AccPeriodDto instances.
 */
package com.zaldator.erp.sho.share.dto;

public class SHODtoFactory {
    public static AccPeriodDto createAccPeriodDto() {
        return new AccPeriodDto();
    }
}
