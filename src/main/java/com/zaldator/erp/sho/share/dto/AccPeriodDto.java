/*
 * Holds three accounting period ids, monthly, weekly and user-defined, with plain getters and
 * setters; SHODtoFactory creates empty instances of it.
 */
package com.zaldator.erp.sho.share.dto;

public class AccPeriodDto {

    /**
     * All three ids are primitive longs, so an id that was never set reads as 0, not null.
     */
    private long monthlyPeriodId;

    private long weeklyPeriodId;

    private long udfPeriodId;

    public AccPeriodDto() {}
    public long getMonthlyPeriodId() {
        return monthlyPeriodId;
    }
    public void setMonthlyPeriodId(long monthlyPeriodId) {
        this.monthlyPeriodId = monthlyPeriodId;
    }
    public long getWeeklyPeriodId() {
        return weeklyPeriodId;
    }
    public void setWeeklyPeriodId(long weeklyPeriodId) {
        this.weeklyPeriodId = weeklyPeriodId;
    }
    public long getUdfPeriodId() {
        return udfPeriodId;
    }
    public void setUdfPeriodId(long udfPeriodId) {
        this.udfPeriodId = udfPeriodId;
    }


}
