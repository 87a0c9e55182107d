/*
 * Holds a job's schedule settings as plain fields, and nothing here checks them or computes run
 * times. By default the run is one-time (occurs "once"), with no end date and a single run on each
 * day. onceDate, startDate and endDate start null, and the two int frequencies start at 0.
 */
package com.zaldator.core.share.dto;

import java.io.Serializable;
import java.util.Date;

/** When a job runs: once (onceDate at onceTime "HH:mm"), or daily/weekly/monthly (occurs) every dayOccurFrequency days between startDate and endDate, once a day or every dayFrequency units (dayFrequencyType: hour or minute). */
public class TimeScheduleDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String occurs = "once";
    /**
     * Dates are stored and returned as given, so a caller that changes a returned Date changes
     * this schedule.
     */
    private Date onceDate;
    private String onceTime = "";
    private Date startDate;
    private Date endDate;
    private boolean noEndDate = true;
    /**
     * True by default, and per the class doc dayFrequencyType and dayFrequency only describe a run
     * when it is false.
     */
    private boolean dayOccurOnce = true;
    private String dayFrequencyType = "";
    /**
     * Zero until set. For example, 15 with dayFrequencyType minute means a run every 15 minutes
     * within a day.
     */
    private int dayFrequency;
    private int dayOccurFrequency;

    public String getOccurs() {
        return occurs;
    }

    public void setOccurs(String occurs) {
        this.occurs = occurs;
    }

    public Date getOnceDate() {
        return onceDate;
    }

    public void setOnceDate(Date onceDate) {
        this.onceDate = onceDate;
    }

    public String getOnceTime() {
        return onceTime;
    }

    public void setOnceTime(String onceTime) {
        this.onceTime = onceTime;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isNoEndDate() {
        return noEndDate;
    }

    public void setNoEndDate(boolean noEndDate) {
        this.noEndDate = noEndDate;
    }

    public boolean isDayOccurOnce() {
        return dayOccurOnce;
    }

    public void setDayOccurOnce(boolean dayOccurOnce) {
        this.dayOccurOnce = dayOccurOnce;
    }

    public String getDayFrequencyType() {
        return dayFrequencyType;
    }

    public void setDayFrequencyType(String dayFrequencyType) {
        this.dayFrequencyType = dayFrequencyType;
    }

    public int getDayFrequency() {
        return dayFrequency;
    }

    public void setDayFrequency(int dayFrequency) {
        this.dayFrequency = dayFrequency;
    }

    public int getDayOccurFrequency() {
        return dayOccurFrequency;
    }

    public void setDayOccurFrequency(int dayOccurFrequency) {
        this.dayOccurFrequency = dayOccurFrequency;
    }

}
