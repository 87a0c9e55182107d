package com.zaldator.core.share.dto;

import java.util.Date;

public class TimeScheduleDto {

    public Date getEndDate() {
        throw new UnsupportedOperationException();
    }

    public void setEndDate(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public String getOccurs() {
        throw new UnsupportedOperationException();
    }

    public Date getOnceDate() {
        throw new UnsupportedOperationException();
    }

    public void setDayOccurFrequency(int arg0) {
        throw new UnsupportedOperationException();
    }

    public Date getStartDate() {
        throw new UnsupportedOperationException();
    }

    public void setDayOccurOnce(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDayFrequencyType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setOnceTime(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isNoEndDate() {
        throw new UnsupportedOperationException();
    }

    public void setOnceDate(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDayFrequency(int arg0) {
        throw new UnsupportedOperationException();
    }

    public String getOnceTime() {
        throw new UnsupportedOperationException();
    }

    public void setOccurs(String arg0) {
        throw new UnsupportedOperationException();
    }
}
