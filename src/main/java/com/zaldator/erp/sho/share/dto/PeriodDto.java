/*
 * Holds a year, month and week, and can only be built from outside through the static of method.
 */
package com.zaldator.erp.sho.share.dto;

public class PeriodDto {

    private int year;

    private int month;

    private int week;

    /**
     * Both constructors are private, so of is the only way for outside code to create an instance.
     */
    private PeriodDto() {}

    private PeriodDto(int year, int month, int day, int week) {
        this.year = year;
        this.month = month;
        this.week = week;
    }

    /**
     * Fills the fields through the setters and applies no range checks, so of(2024, 13, 0) is
     * stored as given; the public setters leave instances mutable.
     */
    public static PeriodDto of(int year, int month, int week) {
        final PeriodDto dto = new PeriodDto();
        dto.setYear(year);
        dto.setMonth(month);
        dto.setweek(week);
        return dto;
    }

    public int getYear() {
        return year;
    }
    public void setYear(int year) {
        this.year = year;
    }
    public int getMonth() {
        return month;
    }
    public void setMonth(int month) {
        this.month = month;
    }

    public int getweek() {
        return week;
    }

    public void setweek(int week) {
        this.week = week;
    }



}
