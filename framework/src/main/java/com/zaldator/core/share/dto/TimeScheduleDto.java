package com.zaldator.core.share.dto;

import java.util.Date;

public class TimeScheduleDto {

    private String occurs;
    private Date onceDate;
    private String onceTime;
    private Date startDate;
    private Date endDate;
    private boolean noEndDate;
    private int dayFrequency = 1;
    private boolean dayOccurOnce = true;
    private String dayFrequencyType;
    private int dayOccurFrequency;

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setNoEndDate(boolean noEndDate) {
        this.noEndDate = noEndDate;
    }

    public int getDayFrequency() {
        return dayFrequency;
    }

    public boolean isDayOccurOnce() {
        return dayOccurOnce;
    }

    public String getDayFrequencyType() {
        return dayFrequencyType;
    }

    public int getDayOccurFrequency() {
        return dayOccurFrequency;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date arg0) {
        this.endDate = arg0;
    }

    public String getOccurs() {
        return occurs;
    }

    public Date getOnceDate() {
        return onceDate;
    }

    public void setDayOccurFrequency(int arg0) {
        this.dayOccurFrequency = arg0;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setDayOccurOnce(boolean arg0) {
        this.dayOccurOnce = arg0;
    }

    public void setDayFrequencyType(String arg0) {
        this.dayFrequencyType = arg0;
    }

    public void setOnceTime(String arg0) {
        this.onceTime = arg0;
    }

    public boolean isNoEndDate() {
        return noEndDate;
    }

    public void setOnceDate(Date arg0) {
        this.onceDate = arg0;
    }

    public void setDayFrequency(int arg0) {
        this.dayFrequency = arg0;
    }

    public String getOnceTime() {
        return onceTime;
    }

    public void setOccurs(String arg0) {
        this.occurs = arg0;
    }
}
